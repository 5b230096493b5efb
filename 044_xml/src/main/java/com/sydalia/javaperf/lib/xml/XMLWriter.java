/*
 * Turns a sequence of start, setAttribute, write and end calls into SAX events delivered to an
 * XMLWriterContext, and can splice in events from a parsed file or an XPath node. As a
 * PrintWriter, its print and println output reaches the write overrides, and those overrides send
 * the text into the currently open node instead of to a stream. Open nodes form a chain of Element
 * objects: start returns the new child and end returns its parent. Each node's start event is
 * deferred until its first text, its first child or its end, so attributes must be set before any
 * of those. close ends every open node, the document node last.
 */
package com.sydalia.javaperf.lib.xml;

import com.sydalia.javaperf.lib.io.NullWriter;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

public class XMLWriter
    extends PrintWriter {
    /**
     * The root node uses the document handler and has no parent, so ending it yields null;
     * startDocument is not sent until the first write, start or end reaches it.
     */
    public XMLWriter(XMLWriterContext xmlWriterContext) {
        // Anything reaching PrintWriter's own sink is discarded; the write overrides below route
        // all text to current instead.
        super(new NullWriter());
        this.xmlWriterContext = xmlWriterContext;
        current = new Element(documentHandler);
    }

    /**
     * Accepts "{uri}prefix:local", "{uri}local", "prefix:local" or a bare local name. For example,
     * "{urn:a}p:item" finds the brace at 6 and the colon at 8, which gives namespace "urn:a",
     * prefix "p" and local name "item". The colon search starts at the brace so that colons inside
     * the URI are not taken as the prefix separator. The length check keeps charAt from failing on
     * an empty name.
     */
    public void start(String name) {
        String namespaceURI = null;
        String prefix = null;
        String localName = name;
        if (name.length() > 0 && name.charAt(0) == '{') {
            int indexOfBrace = name.indexOf("}");
            int indexOfColon = name.indexOf(":", indexOfBrace);
            if (indexOfBrace >= 0) {
                namespaceURI = name.substring(1, indexOfBrace);
                localName = name.substring(indexOfBrace + 1);
            }
            if (indexOfColon >= 0) {
                prefix = name.substring(indexOfBrace + 1, indexOfColon);
                localName = name.substring(indexOfColon + 1);
            }
        }
        else {
            int indexOfColon = name.indexOf(":");
            if (indexOfColon >= 0) {
                prefix = name.substring(0, indexOfColon);
                localName = name.substring(indexOfColon + 1);
            }
        }
        start(namespaceURI, localName, prefix);
    }

    /**
     * Only the first colon splits the name, so "p:item" gives prefix "p" and local name "item";
     * with no colon the prefix stays null and is resolved later from namespace declarations.
     */
    public void start(String namespaceURI, String name) {
        String prefix = null;
        String localName = name;
        int indexOfColon = name.indexOf(":");
        if (indexOfColon >= 0) {
            prefix = name.substring(0, indexOfColon);
            localName = name.substring(indexOfColon + 1);
        }
        start(namespaceURI, localName, prefix);
    }

    /**
     * The current node's pending start event fires inside Element.start before the child is set
     * up, so the parent's start always precedes the child's.
     */
    public void start(String namespaceURI, String localName, String prefix) {
        current = current.start(elementHandler, namespaceURI, localName,
                                prefix);
    }

    /**
     * A CDATA node has no name; text written until the matching end is reported as characters
     * between startCDATA and endCDATA.
     */
    public void startCDATA() {
        current = current.start(cdataHandler, null, null, null);
    }

    /**
     * The comment handler emits nothing at start or end, and each write becomes its own comment
     * event, so text written in several pieces yields several comments.
     */
    public void startComment() {
        current = current.start(commentHandler, null, null, null);
    }

    /**
     * Attributes are handed to the context when the element's start event fires, so this must come
     * before any write, nested start or end on that element. A declaration such as "xmlns:p" is
     * stored like any other attribute, with qualified name "xmlns:p". Later prefix lookups on this
     * node and its descendants read these stored declarations. Repeated names are appended, not
     * replaced.
     */
    public void setAttribute(String name, String value) {
        String prefix = null;
        String localName = name;
        int indexOfColon = name.indexOf(":");
        if (indexOfColon >= 0) {
            prefix = name.substring(0, indexOfColon);
            localName = name.substring(indexOfColon + 1);
        }
        current.setAttribute(null, localName, prefix, value);
    }

    public void setAttribute(String namespaceURI, String name, String value) {
        String prefix = null;
        String localName = name;
        int indexOfColon = name.indexOf(":");
        if (indexOfColon >= 0) {
            prefix = name.substring(0, indexOfColon);
            localName = name.substring(indexOfColon + 1);
        }
        current.setAttribute(namespaceURI, localName, prefix, value);
    }

    /**
     * The qualified name is computed now, from the prefix or from the namespace declarations
     * visible at this moment.
     */
    public void setAttribute(String namespaceURI, String localName,
                             String prefix, String value) {
        current.setAttribute(namespaceURI, localName, prefix, value);
    }

    /**
     * The current node's start event is fired first, so the embedded events land inside it. The
     * node then replays itself through the adapter below, which forwards each event to the same
     * context. Any Throwable from setup or replay is rethrown as an unchecked XMLWriterException.
     */
    public void embed(XPath node) throws XMLWriterException {
        current.start0();

        try {
            SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
            SAXParser saxParser = saxParserFactory.newSAXParser();

            node.write(
                new DefaultHandler() {
                // An IOException or SAXException from the context becomes a null result, which
                // under SAX asks for default resolution.
                public InputSource resolveEntity(String publicID,
                                                 String systemID) {
                    InputSource source = null;
                    try {
                        source = xmlWriterContext.resolveEntity(publicID, systemID);
                    }
                    catch (IOException cause) {
                    }
                    catch (SAXException cause) {
                    }
                    return source;
                }

                @Override
                public void notationDecl(String name, String publicID,
                                         String systemID) throws SAXException {
                    xmlWriterContext.notationDecl(name, publicID, systemID);
                }

                @Override
                public void unparsedEntityDecl(String name, String publicID,
                                               String systemID, String notationName) throws
                    SAXException {
                    xmlWriterContext.unparsedEntityDecl(name, publicID, systemID,
                        notationName);
                }

                // The locator is dropped, and so are the embedded start and end of document below,
                // so the context sees no second document start or end inside the open one.
                @Override
                public void setDocumentLocator(Locator locator) {
                }

                @Override
                public void startDocument() throws SAXException {
                }

                @Override
                public void processingInstruction(String target, String data) throws
                    SAXException {
                    xmlWriterContext.processingInstruction(target, data);
                }

                @Override
                public void startPrefixMapping(String prefix, String namespaceURI) throws
                    SAXException {
                    xmlWriterContext.startPrefixMapping(prefix, namespaceURI);
                }

                @Override
                public void startElement(String namespaceURI, String localName,
                                         String name, Attributes attributes) throws
                    SAXException {
                    xmlWriterContext.startElement(namespaceURI, localName, name,
                                                  attributes);
                }

                @Override
                public void characters(char[] chars, int offset, int length) throws
                    SAXException {
                    xmlWriterContext.characters(chars, offset, length);
                }

                @Override
                public void ignorableWhitespace(char[] chars, int offset,
                                                int length) throws SAXException {
                    xmlWriterContext.ignorableWhitespace(chars, offset, length);
                }

                @Override
                public void skippedEntity(String name) throws SAXException {
                    xmlWriterContext.skippedEntity(name);
                }

                @Override
                public void endElement(String namespaceURI, String localName,
                                       String name) throws SAXException {
                    try {
                        xmlWriterContext.endElement(namespaceURI, localName, name);
                    }
                    catch (SAXException e) {
                        throw e;
                    }
                }

                @Override
                public void endPrefixMapping(String prefix) throws SAXException {
                    xmlWriterContext.endPrefixMapping(prefix);
                }

                @Override
                public void endDocument() throws SAXException {
                }

                @Override
                public void fatalError(SAXParseException cause) throws
                    SAXException {
                    xmlWriterContext.fatalError(cause);
                }

                @Override
                public void error(SAXParseException cause) throws SAXException {
                    xmlWriterContext.error(cause);
                }

                @Override
                public void warning(SAXParseException cause) throws SAXException {
                    xmlWriterContext.warning(cause);
                }
            }
            );
        }
        catch (Throwable cause) {
            // Wraps every failure, including parse errors reported through the context's error
            // methods.
            throwXMLWriterException(cause);
        }
    }

    /**
     * The embedded file's document element is kept.
     */
    public void embed(File file) throws XMLWriterException {
        embed(file, false);
    }

    /**
     * Parses the file and splices its events into the current node. When discardDocumentElement is
     * true, only the start and end of the root element are dropped, so its children appear
     * directly inside the current node.
     */
    public void embed(File file, boolean discardDocumentElement) throws
        XMLWriterException {
        current.start0();

        try {
            SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
            // external entities are not resolved; parsers lacking these features are used as they are
            try {
                saxParserFactory.setFeature(
                    "http://xml.org/sax/features/external-general-entities", false);
                saxParserFactory.setFeature(
                    "http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch (ParserConfigurationException cause) {
            }
            catch (SAXException cause) {
            }
            // External entities disabled above mean entity references are not fetched during this
            // parse, unless the parser ignored those features.
            SAXParser saxParser = saxParserFactory.newSAXParser();

            saxParser.parse(file,
                            new DefaultHandler() {
                public InputSource resolveEntity(String publicID,
                                                 String systemID) {
                    InputSource source = null;
                    try {
                        source = xmlWriterContext.resolveEntity(publicID, systemID);
                    }
                    catch (IOException cause) {
                    }
                    catch (SAXException cause) {
                    }
                    return source;
                }

                @Override
                public void notationDecl(String name, String publicID,
                                         String systemID) throws SAXException {
                    xmlWriterContext.notationDecl(name, publicID, systemID);
                }

                @Override
                public void unparsedEntityDecl(String name, String publicID,
                                               String systemID, String notationName) throws
                    SAXException {
                    xmlWriterContext.unparsedEntityDecl(name, publicID, systemID,
                        notationName);
                }

                @Override
                public void setDocumentLocator(Locator locator) {
                }

                @Override
                public void startDocument() throws SAXException {
                }

                @Override
                public void processingInstruction(String target, String data) throws
                    SAXException {
                    xmlWriterContext.processingInstruction(target, data);
                }

                @Override
                public void startPrefixMapping(String prefix, String namespaceURI) throws
                    SAXException {
                    xmlWriterContext.startPrefixMapping(prefix, namespaceURI);
                }

                // Count of open elements in the parsed file; the root element is depth 1.
                private int depth;

                @Override
                public void startElement(String namespaceURI, String localName,
                                         String name, Attributes attributes) throws
                    SAXException {
                    // The increment comes before the test so that the root is depth 1. For
                    // "<root><a/></root>" with discarding on, root is skipped at depth 1, a is
                    // forwarded at depth 2, and the ends mirror this as depth returns to 0. Text
                    // directly inside the root is still forwarded.
                    ++depth;
                    if (discardDocumentElement && depth <= 1) {
                        return;
                    }
                    xmlWriterContext.startElement(namespaceURI, localName, name,
                                                  attributes);
                }

                @Override
                public void characters(char[] chars, int offset, int length) throws
                    SAXException {
                    xmlWriterContext.characters(chars, offset, length);
                }

                @Override
                public void ignorableWhitespace(char[] chars, int offset,
                                                int length) throws SAXException {
                    xmlWriterContext.ignorableWhitespace(chars, offset, length);
                }

                @Override
                public void skippedEntity(String name) throws SAXException {
                    xmlWriterContext.skippedEntity(name);
                }

                @Override
                public void endElement(String namespaceURI, String localName,
                                       String name) throws SAXException {
                    // The decrement sits in finally so depth stays matched to startElement on the
                    // early return for the root and when the context throws.
                    try {
                        if (discardDocumentElement && depth <= 1) {
                            return;
                        }
                        xmlWriterContext.endElement(namespaceURI, localName, name);
                    }
                    finally {
                        --depth;
                    }
                }

                @Override
                public void endPrefixMapping(String prefix) throws SAXException {
                    xmlWriterContext.endPrefixMapping(prefix);
                }

                @Override
                public void endDocument() throws SAXException {
                }

                @Override
                public void fatalError(SAXParseException cause) throws
                    SAXException {
                    xmlWriterContext.fatalError(cause);
                }

                @Override
                public void error(SAXParseException cause) throws SAXException {
                    xmlWriterContext.error(cause);
                }

                @Override
                public void warning(SAXParseException cause) throws SAXException {
                    xmlWriterContext.warning(cause);
                }
            }
                );
        }
        catch (Throwable cause) {
            throwXMLWriterException(cause);
        }
    }

    /**
     * Always writes "\n" rather than the platform line separator, and it goes through write to the
     * current node like any other text.
     */
    @Override
    public void println() {
        write(newline);
    }

    @Override
    public void println(boolean value) {
        print(value);
        println();
    }

    @Override
    public void println(char value) {
        print(value);
        println();
    }

    @Override
    public void println(char[] chars) {
        print(chars);
        println();
    }

    @Override
    public void println(double value) {
        print(value);
        println();
    }

    @Override
    public void println(float value) {
        print(value);
        println();
    }

    @Override
    public void println(int value) {
        print(value);
        println();
    }

    @Override
    public void println(long value) {
        print(value);
        println();
    }

    @Override
    public void println(Object value) {
        print(value);
        println();
    }

    @Override
    public void println(String value) {
        print(value);
        println();
    }

    /**
     * Reuses a one-element buffer rather than allocating per character. As SAX allows for
     * characters arrays, the buffer is overwritten by the next call.
     */
    @Override
    public void write(int ch) {
        chars1[0] = (char)ch;
        write(chars1, 0, 1);
    }

    @Override
    public void write(char[] chars) {
        // A null array is passed on with length 0 instead of failing here, and the node's pending
        // start event still fires.
        int length = chars != null ? chars.length : 0;
        write(chars, 0, length);
    }

    @Override
    public void write(char[] chars, int offset, int length) {
        current.write(chars, offset, length);
    }

    @Override
    public void write(String chars) {
        // A null string fails with NullPointerException on toCharArray.
        char[] nchars = chars.toCharArray();
        write(nchars);
    }

    @Override
    public void write(String chars, int offset, int length) {
        // Offset and length index the copied array exactly as they would the string.
        char[] nchars = chars.toCharArray();
        write(nchars, offset, length);
    }

    /**
     * Nothing is buffered in this class, because every write is delivered to the context before it
     * returns.
     */
    @Override
    public void flush() {
    }

    /**
     * endComment, endCDATA and end all pop the same way and none of them checks the node kind, so
     * the caller must pair each start with its matching end.
     */
    public void endComment() {
        current = current.end();
    }

    public void endCDATA() {
        current = current.end();
    }

    /**
     * Ending the document node sets current to null, and after that any further call on this
     * writer fails with NullPointerException.
     */
    public void end() {
        current = current.end();
    }

    /**
     * Ends open nodes innermost first and finishes with the document node, which sends
     * endDocument. If nothing was written, that node's deferred startDocument still fires just
     * before it. PrintWriter's own close is not called.
     */
    public void close() {
        while (current != null) {
            current = current.end();
        }
    }

    /**
     * One open node of the chain. Each Element keeps a single child instance and reuses it for
     * every later child, so each depth allocates one Element, and starting a sibling overwrites
     * the previous sibling's state.
     */
    private class Element {
        Element(Handler handler) {
            this.handler = handler;
            parent = null;
        }

        /**
         * A child gets its handler and name from initialize each time it is reused.
         */
        Element(Element parent) {
            this.parent = parent;
        }

        public Element start(Handler handler, String namespaceURI,
                             String localName, String prefix) {
            start0();
            // The child is allocated once, on first use, and reused after that.
            if (child == null) {
                child = new Element(this);
            }
            child.initialize(handler, namespaceURI, localName, prefix);
            return child;
        }

        /**
         * Clears the start flag and attributes so a reused node begins clean. Its own cached child
         * is kept for reuse.
         */
        private void initialize(Handler handler, String namespaceURI,
                                String localName, String prefix) {
            this.start0Called = false;
            this.handler = handler;
            this.namespaceURI = namespaceURI;
            this.localName = localName;
            this.prefix = prefix;
            this.attributes.clear();
        }

        public void setAttribute(String namespaceURI, String localName,
                                 String prefix, String value) {
            // Every attribute is typed "CDATA", and its qualified name is fixed now using
            // declarations already on this node and its ancestors.
            this.attributes.addAttribute(namespaceURI, localName,
                                         getQualifiedName(namespaceURI,
                                             localName, prefix), "CDATA", value);
        }

        /**
         * Idempotent: the flag makes the handler's start fire once per initialize, whichever of
         * write, start or end triggers it first.
         */
        private void start0() {
            if (start0Called) {
                return;
            }
            start0Called = true;
            if (handler != null) {
                handler.start(xmlWriterContext, this);
            }
        }

        public String getNamespaceURI() {
            return namespaceURI;
        }

        public String getLocalName() {
            return localName;
        }

        public String getPrefix() {
            return prefix;
        }

        public String getQualifiedName() {
            return getQualifiedName(namespaceURI, localName, prefix);
        }

        public Attributes getAttributes() {
            return attributes;
        }

        /**
         * A non-empty prefix is used as given. Otherwise the prefix is looked up from the xmlns
         * declarations, and the default namespace ("") or no match yields the bare local name. For
         * example, with xmlns:p="urn:a" on an ancestor, ("urn:a", "item", null) gives "p:item".
         */
        public String getQualifiedName(String namespaceURI, String localName,
                                       String prefix) {
            if (prefix == null || "".equals(prefix)) {
                prefix = resolvePrefixFromNamespaceURI(namespaceURI);
                if (prefix == null || "".equals(prefix)) {
                    return localName;
                }
            }
            return new StringBuffer().append(prefix).append(":").append(
                localName).toString();
        }

        /**
         * Scans this node's attributes in order, and the first matching declaration wins before
         * the parents are searched. "xmlns" maps to the empty prefix, and "xmlns:p" yields "p" by
         * cutting the six characters of "xmlns:".
         */
        public String resolvePrefixFromNamespaceURI(String namespaceURI) {
            String prefix = null;
            int length = attributes.getLength();
            for (int iattribute = 0; prefix == null && iattribute < length;
                 ++iattribute) {
                String qname = attributes.getQName(iattribute);
                if (qname == null) {
                    continue;
                }
                String value = attributes.getValue(iattribute);
                if (qname.equals("xmlns") && equals(namespaceURI, value)) {
                    prefix = "";
                }
                else if (qname.startsWith("xmlns:") &&
                         equals(namespaceURI, value)) {
                    prefix = qname.substring(6);
                }
            }
            if (prefix == null && parent != null) {
                prefix = parent.resolvePrefixFromNamespaceURI(namespaceURI);
            }
            return prefix;
        }

        /**
         * Builds the declaration name to look for: "xmlns" for a null or empty prefix, otherwise
         * "xmlns:" plus the prefix, so "p" becomes "xmlns:p". It then searches this node and its
         * ancestors for that name.
         */
        public String resolveNamespaceURIFromPrefix(String prefix) {
            String qname = "xmlns";
            if (prefix != null && !"".equals(prefix)) {
                qname = new StringBuffer().append("xmlns:").append(prefix).
                    toString();
            }
            return resolveNamespaceURIFromPrefix0(qname);
        }

        private String resolveNamespaceURIFromPrefix0(String qname) {
            String namespaceURI = null;
            int length = attributes.getLength();
            for (int iattribute = 0; namespaceURI == null &&
                 iattribute < length; ++iattribute) {
                String qnameOfCandidate = attributes.getQName(iattribute);
                if (equals(qnameOfCandidate, qname)) {
                    namespaceURI = attributes.getValue(iattribute);
                }
            }
            if (namespaceURI == null && parent != null) {
                namespaceURI = parent.resolveNamespaceURIFromPrefix0(qname);
            }
            return namespaceURI;
        }

        /**
         * Null-safe equality, where two nulls count as equal.
         */
        private boolean equals(Object lhs, Object rhs) {
            return lhs == rhs || (lhs != null && lhs.equals(rhs));
        }

        /**
         * The pending start event fires before the text, so characters always follow their
         * element's start.
         */
        public void write(char[] chars, int offset, int length) {
            start0();
            if (handler != null) {
                handler.write(xmlWriterContext, this, chars, offset, length);
            }
        }

        /**
         * An element that received no text or children still gets its start event before its end.
         * The returned parent becomes the writer's current node.
         */
        public Element end() {
            start0();
            if (handler != null) {
                handler.end(xmlWriterContext, this);
            }
            return parent;
        }

        /**
         * This same object is handed to the context at start, and it is cleared when the node is
         * reused for a later sibling, so a context that keeps it must copy it.
         */
        private final AttributesImpl attributes = new AttributesImpl();
        private final Element parent;
        private Handler handler;
        private boolean start0Called;
        private Element child;
        private String localName;
        private String prefix;
        private String namespaceURI;
    }

    /**
     * Maps node events to context calls by node kind. The instances hold no state and are shared
     * by every writer.
     */
    private static abstract class Handler {
        protected Handler() {
        }

        public abstract void start(XMLWriterContext xmlWriterContext, Element element);

        public abstract void write(XMLWriterContext xmlWriterContext, Element element,
                                   char[] chars, int offset, int length);

        public abstract void end(XMLWriterContext xmlWriterContext, Element element);
    }
    /**
     * Maps a named element to startElement, characters and endElement, passing the resolved
     * qualified name.
     */
    private static class ElementHandler
        extends Handler {
        ElementHandler() {
        }

        @Override
        public void start(XMLWriterContext xmlWriterContext, Element element) {
            // With no context, every event is silently dropped. Each handler below does the same.
            if (xmlWriterContext == null) {
                return;
            }
            try {
                xmlWriterContext.startElement(element.getNamespaceURI(),
                                              element.getLocalName(),
                                              element.
                                              getQualifiedName(),
                                              element.getAttributes());
            }
            catch (SAXException cause) {
                // SAXException is rethrown as an unchecked XMLWriterException, since the
                // PrintWriter-style methods declare no checked exceptions.
                throwXMLWriterException(cause);
            }
        }

        @Override
        public void write(XMLWriterContext xmlWriterContext, Element element,
                          char[] chars, int offset, int length) {
            if (xmlWriterContext == null) {
                return;
            }
            try {
                xmlWriterContext.characters(chars, offset, length);
            }
            catch (SAXException cause) {
                throwXMLWriterException(cause);
            }
        }

        @Override
        public void end(XMLWriterContext xmlWriterContext, Element element) {
            if (xmlWriterContext == null) {
                return;
            }
            try {
                xmlWriterContext.endElement(element.getNamespaceURI(),
                                            element.getLocalName(),
                                            element.
                                            getQualifiedName());
            }
            catch (SAXException cause) {
                throwXMLWriterException(cause);
            }
        }
    }

    private static class CDATAHandler
        extends Handler {
        CDATAHandler() {
        }

        @Override
        public void start(XMLWriterContext xmlWriterContext, Element element) {
            if (xmlWriterContext == null) {
                return;
            }
            try {
                xmlWriterContext.startCDATA();
            }
            catch (SAXException cause) {
                throwXMLWriterException(cause);
            }
        }

        @Override
        public void write(XMLWriterContext xmlWriterContext, Element element,
                          char[] chars, int offset, int length) {
            if (xmlWriterContext == null) {
                return;
            }
            try {
                xmlWriterContext.characters(chars, offset, length);
            }
            catch (SAXException cause) {
                throwXMLWriterException(cause);
            }
        }

        @Override
        public void end(XMLWriterContext xmlWriterContext, Element element) {
            if (xmlWriterContext == null) {
                return;
            }
            try {
                xmlWriterContext.endCDATA();
            }
            catch (SAXException cause) {
                throwXMLWriterException(cause);
            }
        }
    }

    private static class CommentHandler extends Handler {
        CommentHandler() {
        }

        @Override
        public void start(XMLWriterContext xmlWriterContext, Element element) {
        }

        @Override
        public void write(XMLWriterContext xmlWriterContext, Element element,
                          char[] chars, int offset, int length) {
            if (xmlWriterContext == null) {
                return;
            }
            try {
                xmlWriterContext.comment(chars, offset, length);
            }
            catch (SAXException cause) {
                throwXMLWriterException(cause);
            }
        }

        @Override
        public void end(XMLWriterContext xmlWriterContext, Element element) {
        }
    }

    /**
     * The root node: text written before any start is reported as document-level characters, and
     * ending the root sends endDocument.
     */
    private static class DocumentHandler extends Handler {
        DocumentHandler() {
        }

        @Override
        public void start(XMLWriterContext xmlWriterContext, Element element) {
            if (xmlWriterContext == null) {
                return;
            }
            try {
                xmlWriterContext.startDocument();
            }
            catch (SAXException cause) {
                throwXMLWriterException(cause);
            }
        }

        @Override
        public void write(XMLWriterContext xmlWriterContext, Element element,
                          char[] chars, int offset, int length) {
            if (xmlWriterContext == null) {
                return;
            }
            try {
                xmlWriterContext.characters(chars, offset, length);
            }
            catch (SAXException cause) {
                throwXMLWriterException(cause);
            }
        }

        @Override
        public void end(XMLWriterContext xmlWriterContext, Element element) {
            if (xmlWriterContext == null) {
                return;
            }
            try {
                xmlWriterContext.endDocument();
            }
            catch (SAXException cause) {
                throwXMLWriterException(cause);
            }
        }
    }

    /**
     * Always throws; initCause returns the same exception, so the cast holds.
     */
    private static void throwXMLWriterException(Throwable cause) {
        throw (XMLWriterException) new XMLWriterException().initCause(cause);
    }

    private final char[] chars1 = new char[1];
    private Element current;
    private final XMLWriterContext xmlWriterContext;
    private static final String newline = "\n";
    /**
     * The handlers are static and stateless, shared across all writers.
     */
    private static final DocumentHandler documentHandler = new DocumentHandler();
    private static final ElementHandler elementHandler = new ElementHandler();
    private static final CDATAHandler cdataHandler = new CDATAHandler();
    private static final CommentHandler commentHandler = new CommentHandler();
}
