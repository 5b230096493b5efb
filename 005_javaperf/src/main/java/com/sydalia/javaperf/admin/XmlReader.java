/*
 * Reads a single element's text from an XML file with a SAX parser. The constructor runs the whole
 * parse at once, so getValue can be called straight after construction. The parse callbacks share
 * a flag that is switched on while the sought element is open, and the text callback stores
 * whatever arrives while that flag is set. Parse problems are printed to the console rather than
 * thrown to the caller.
 */
package com.sydalia.javaperf.admin;

import com.sydalia.javaperf.util.io.Path;

import java.io.InputStream;

import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

public class XmlReader implements ContentHandler, ErrorHandler
{
    private Locator _locator;
    /**
     * Stays null if the element is never found or the parse fails. It is overwritten on every text
     * chunk, so a repeated element leaves the text of its last occurrence.
     */
    private String _theValue;
    private String _theParameter;
    /**
     * True between the start and end tags of the sought element, including any text of elements
     * nested inside it.
     */
    private boolean _trap;
    private boolean debug;

    public XmlReader(String theFile, String in)
    {
        _theParameter = in;
        // Copied once at construction, so later changes to CommandProcessor.debug do not affect
        // this reader.
        debug = CommandProcessor.debug;
        if(debug)
        {
            System.out.println("XmlReader is seeking: " + _theParameter);
        }
        // Parses synchronously, so _theValue is final once the constructor returns.
        process(theFile);
    }

    public String getValue()
    {
        return _theValue;
    }

    public void process(String theFile)
    {
	// Every exception is caught and printed, so the caller can only tell that the parse failed by
	// a null or partial value.
	try
        {
            Path file = new Path(theFile);

            XMLReader parser = (XMLReader) new SAXParser();

            // All four features share one try block, so if one is not recognized, the features
            // after it are left at the parser's defaults.
            try
            {
                parser.setFeature("http://xml.org/sax/features/validation", false);
                // With namespaces off, element names reach startElement and endElement through
                // rawName, which is why both compare rawName rather than localName.
                parser.setFeature("http://xml.org/sax/features/namespaces", false);
                // external entities are never resolved
                parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
                parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch(SAXNotRecognizedException e)
            {
                System.err.println("Installed XML parser cannot validate; " + "checking for well-formedness instead...");
            }

            parser.setContentHandler(this);
            parser.setErrorHandler(this);
            InputStream is = file.createInputStream();
            parser.parse(new InputSource(is));
        }
        catch(SAXParseException err)
        {
            // Reached when error or fatalError rethrows, so the same problem is printed a second
            // time here in a shorter form.
            System.out.println("** Parsing error" + ", line " + err.getLineNumber() + ", uri " + err.getSystemId());
            System.out.println("   " + err.getMessage());

        }
        catch(SAXException e)
        {
            e.printStackTrace();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public void setDocumentLocator(Locator locator)
    {
        _locator = locator;
    }

    public Locator getDocumentLocator()
    {
        return _locator;
    }

    public void startDocument() throws SAXException
    {
    }

    public void processingInstruction(String directive, String extra ) throws SAXException
    {
    }

    public void startPrefixMapping(String prefix, String uri) throws SAXException
    {
    }

    public void endPrefixMapping(String prefix) throws SAXException
    {
    }

    public void startElement(String namespaceURI, String localName, String rawName, Attributes atts) throws SAXException
    {
        // The match ignores case, so a search for "port" also traps <Port> and <PORT>.
        if (rawName.equalsIgnoreCase(_theParameter))
        {
            _trap = true;
        }
    }

    public void characters( char[] characters,  int start, int length ) throws SAXException
    {
        if (_trap)
        {
            // Each call replaces the value instead of appending to it, so text delivered in
            // several chunks keeps only the final chunk.
            _theValue = new String (characters, start, length);
        }
    }

    public void endElement( String namespaceURI, String localName, String rawName ) throws SAXException
    {
        if (rawName.equalsIgnoreCase(_theParameter))
        {
            _trap = false;
        }
    }

    public void endDocument() throws SAXException
    {
    }

    public void ignorableWhitespace(char[] characters, int start,  int length) throws SAXException
    {
    }

    public void skippedEntity( String name ) throws SAXException
    {
    }

    public void reportWarning( String message ) throws SAXException
    {
        // Wraps the message with the current locator so that warning can print a line number and
        // URI.
        warning(new SAXParseException(message, getDocumentLocator()));
    }

    public void reportException(Exception err) throws SAXException
    {
        reportException(null, err);
    }

    public void reportException(String message, Exception err) throws SAXException
    {
        error(new SAXParseException(message, getDocumentLocator(), err));
    }

    public void warning(SAXParseException exception) throws SAXException
    {
        System.out.println("**Parsing Warning**\n"
                     + "  Line:    " + exception.getLineNumber() + "\n"
                     + "  URI:     " + exception.getSystemId() + "\n"
                     + "  Message: " + exception.getMessage());

    }

    public void error(SAXParseException exception) throws SAXException
    {
        System.out.println("**Parsing Error**\n"
                     + "  Line:    " + exception.getLineNumber() + "\n"
                     + "  URI:     " + exception.getSystemId() + "\n"
                     + "  Message: " + exception.getMessage());
        // Rethrowing stops the parse, so a recoverable error still ends reading and leaves
        // whatever value was trapped up to that point.
        throw exception;
    }

    public void fatalError(SAXParseException exception) throws SAXException
    {
        System.out.println("**Parsing Fatal Error**\n"
                     + "  Line:    " + exception.getLineNumber() + "\n"
                     + "  URI:     " + exception.getSystemId() + "\n"
                     + "  Message: " + exception.getMessage());
        throw exception;
    }
}
