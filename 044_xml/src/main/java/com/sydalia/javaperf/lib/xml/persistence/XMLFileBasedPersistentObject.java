package com.sydalia.javaperf.lib.xml.persistence;

import java.io.IOException;
import java.io.Reader;
import java.util.LinkedList;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * File-based object whose XML content is handed to the subclass element by element. The context
 * is the path of the element from the document element, e.g. "/servers/server/name".
 * processXMLContext is called when an element starts, processXMLAttribute for each of its
 * attributes, and processXMLValue when it ends, with its own text trimmed.
 */
public abstract class XMLFileBasedPersistentObject extends FileBasedPersistentObject {

   protected XMLFileBasedPersistentObject() {
   }

   /**
    * External entities are not resolved where the parser allows it. IO errors become PersistenceIOException and anything
    * else PersistenceException.
    */
   protected void load0(java.io.File file, Reader reader) throws PersistenceException {
      try {
         SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
         // Attributes are looked up by namespace URI and local name.
         saxParserFactory.setNamespaceAware(true);
         // parsers lacking these features are used as they are, as in XPathFactory
         try {
            saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         } catch (Exception ignored) {
         }
         // The handler's callbacks run inside this call, so every subclass hook has seen the whole
         // document before load0 returns.
         saxParserFactory.newSAXParser().parse(new InputSource(reader), new Handler());
      } catch (IOException cause) {
         throw new PersistenceIOException(cause);
      } catch (PersistenceException cause) {
         // A PersistenceException thrown from a subclass hook passes through without being wrapped
         // again.
         throw cause;
      } catch (Throwable cause) {
         // Throwable, so Errors raised by hooks are wrapped as well.
         throw new PersistenceException(cause);
      }
   }

   protected void processXMLBegin() {
   }

   protected abstract void processXMLContext(String context, Attributes attributes);

   protected void processXMLAttribute(String context, String name, String value) {
   }

   protected abstract void processXMLValue(String context, String value);

   protected void processXMLEnd() {
   }

   private class Handler extends DefaultHandler {
      private final StringBuffer context = new StringBuffer();
      private final LinkedList texts = new LinkedList();

      public void startDocument() {
         processXMLBegin();
      }

      public void startElement(String namespaceURI, String localName, String name, Attributes attributes) {
         // The qualified name when the parser reports one, else the local name; prefixes therefore
         // stay in the path.
         context.append('/').append(name.length() > 0 ? name : localName);
         // One text buffer per open element, so a parent's text is not mixed with its children's.
         texts.addLast(new StringBuffer());
         String path = context.toString();
         processXMLContext(path, attributes);
         for (int i = 0; i < attributes.getLength(); i++) {
            // Reported by qualified name, after processXMLContext has already received the full
            // attribute set.
            processXMLAttribute(path, attributes.getQName(i), attributes.getValue(i));
         }
      }

      /**
       * Text goes to the innermost open element only; it may arrive in several chunks.
       */
      public void characters(char[] chars, int offset, int length) {
         ((StringBuffer) texts.getLast()).append(chars, offset, length);
      }

      public void endElement(String namespaceURI, String localName, String name) {
         processXMLValue(context.toString(), texts.removeLast().toString().trim());
         // Cuts the last segment, e.g. "/servers/server" back to "/servers"; ending the root
         // leaves an empty path.
         context.setLength(context.lastIndexOf("/"));
      }

      public void endDocument() {
         processXMLEnd();
      }
   }
}
