package com.sydalia.javaperf.j2c.rmi.plugin;

import com.sydalia.javaperf.j2c.rmi.XMLResultWrapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Wraps command output in a result element and unwraps it again. The stored xml must hold a single
 * root, because it is parsed as a document.
 */
public class XMLResultWrapperImpl implements XMLResultWrapper {

    /**
     * the xml content of the result
     */
    protected String xml;

    /*
     ******************************************************
     * Public methods.
     ******************************************************
     */

    /**
     * Create a new instance
     * @param xml the the xml content of the result (must have one root)
     */
    public XMLResultWrapperImpl(String xml) {
        super();
        this.xml = xml;
        if (this.xml != null) {
            this.xml = this.xml.trim();
        }
    }

    /**
     * Create a new instance
     * @param in the stream holding the xml content of the result
     */
    public XMLResultWrapperImpl(InputStream in) throws IOException {
        // The whole stream is read here, so a large reply is held in memory as one string.
        this(XMLResultWrapperImpl.readStream(in));
    }

    /**
     * Wrap an xml command result
     * @param result the type of the command
     * @param desc the description of the result
     * @return a valid xml structure for the result
     * @throws Exception in case of an error
     */
    public String wrap(String result, String desc) throws Exception {
    	// The type and description are escaped, so a quote or angle bracket in either one still
    	// yields xml that unwrap can read.
    	StringBuffer sb = new StringBuffer("<result type=\"").append(escapeXml(result)).append("\" description=\"").append(escapeXml(desc)).append("\">");
    	// Blank content gives an empty result element, e.g. wrap("OK","done") gives <result
    	// type="OK" description="done"></result>.
    	if (xml != null && xml.trim().length() > 0) {
    		sb.append(xml);
    	}
    	sb.append("</result>");
        return sb.toString();
    }

    /**
     * unwrap the xml message
     * @return a XMLResultWrapper result
     * @throws Exception in case of an error
     */
	public Result unwrap() throws Exception {
		// Parse with this class's loader as the context class loader.
		ClassLoader ccl = Thread.currentThread().getContextClassLoader();
		// The parser factory is found through the context loader, so this class's loader is set
		// first; the finally block always restores the earlier loader.
		Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
		try {
	    	XmlResultUnwrapperHandler handler = new XmlResultUnwrapperHandler();
	        SAXParserFactory saxFactory = SAXParserFactory.newInstance();
	        // External entities are turned off, so the parser loads no outside content while
	        // reading the reply.
	        saxFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        saxFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        
	        SAXParser parser = saxFactory.newSAXParser();
	        // A null xml fails inside the parser; only a parse error is turned into an ERROR
	        // result.
	        parser.parse(new InputSource(new StringReader(this.xml)), handler);
	
	        return new ResultImpl(handler.getXml(), handler.getResultType(), handler.getResultText());
        } catch (SAXParseException spe) {
        	// The raw text is returned unchanged, along with the ERROR type, so the caller can
        	// still see what arrived.
        	return new ResultImpl(this.xml, "ERROR", "Attempted to unwrap invalid XML");
        } finally {
			Thread.currentThread().setContextClassLoader(ccl);
		}
	}

    /*
     ******************************************************
     * Helpers.
     ******************************************************
     */

    /**
     * Build a result element around the given content.
     */
    protected String createResultXml(String type, String description, String content) {
        // Unlike wrap, this leaves out the description attribute when it is null and adds no
        // content when that is null.
        StringBuffer sb = new StringBuffer();
        sb.append("<result type=\"").append(type).append("\"");
        if (description != null) {
            sb.append(" description=\"").append(description).append("\"");
        }
        sb.append(">");
        if (content != null) {
            sb.append(content);
        }
        sb.append("</result>");
        return sb.toString();
    }


	/**
	 * Escape a value for use inside a double-quoted xml attribute.
	 */
	private static String escapeXml(String s) {
	    if (s == null) {
	        return s;
	    }
	    StringBuffer sb = new StringBuffer();
	    for (int i = 0; i < s.length(); i++) {
	        char c = s.charAt(i);
	        if (c == '&') {
	            sb.append("&amp;");
	        } else if (c == '<') {
	            sb.append("&lt;");
	        } else if (c == '>') {
	            sb.append("&gt;");
	        } else if (c == '"') {
	            sb.append("&quot;");
	        } else {
	            sb.append(c);
	        }
	    }
	    return sb.toString();
	}

	/**
	 * Read the whole stream into one string, dropping line breaks.
	 */
	protected static String readStream(InputStream in) throws IOException {

	    StringBuffer xml = new StringBuffer();

	    // Uses the platform default charset. readLine drops the line breaks, so any text that
	    // spanned lines is joined with no separator.
	    BufferedReader br = new BufferedReader(new InputStreamReader(in));
	    String s;
	    while((s = br.readLine()) != null) {
	        xml.append(s);
	    }

	    return xml.toString();

	}

    /*
     ******************************************************
     * Help classes
     ******************************************************
     */

    /**
     * Implement a Result
     */
    static class ResultImpl implements XMLResultWrapper.Result {

		/**
		 * Create a new instance
		 * @param xml
		 * @param resultType
		 * @param resultText
		 */
		ResultImpl(String xml, String resultType, String resultText) {
			this.xml = xml;
			this.resultType = resultType;
			this.resultText = resultText;
		}
		
    	public String getXml() {
			return this.xml;
		}

		public String getResultType() {
			return this.resultType;
		}

		public String getResultDescription() {
			return this.resultText;
		}

		protected String xml;
		protected String resultType;
		protected String resultText;

    }

    /*
     ******************************************************
     * Inner classes
     ******************************************************
     */

    /**
     * utility class
     */
    private static class XmlResultUnwrapperHandler extends DefaultHandler {
    	
 
    	/**
    	 * Rebuilds the inner content of the outer result element as text; the element's own type
    	 * and description are kept apart.
    	 */
    	public String getXml() {
			return this.xml.toString();
		}

		public String getResultType() {
			return this.resultType;
		}

		public String getResultText() {
			return this.resultText;
		}

    	public void endDocument() throws SAXException {
    	}

    	public void startDocument() throws SAXException {
    	}

    	/**
    	 * Text holding a quote, an angle bracket or an ampersand is put in CDATA so it parses
    	 * again. Text that already contains "]]>" would still break.
    	 */
    	public void characters(char[] ch, int start, int length) throws SAXException {
    		String cdata = new String(ch,start,length);
    		if (cdata.indexOf("\"") > -1
    			|| cdata.indexOf(">") > -1
    			|| cdata.indexOf("<") > -1
    			|| cdata.indexOf("&") > -1) {
    			cdata = new StringBuffer().append("<![CDATA[").append(cdata).append("]]>").toString();
    		}
    		xml.append(cdata);
    	}

    	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
    	}

    	public void endPrefixMapping(String prefix) throws SAXException {
    	}

    	public void skippedEntity(String name) throws SAXException {
    	}

    	public void setDocumentLocator(Locator locator) {
    	}

    	/**
    	 * Processing instructions are kept, with a single space placed between target and data.
    	 */
    	public void processingInstruction(String target, String data) throws SAXException {
    		xml.append("<?").append(target).append(" ").append(data).append("?>");
    	}

    	public void startPrefixMapping(String prefix, String uri) throws SAXException {
    	}

    	/**
    	 * tagCount drops below zero only at the outer result element, so its closing tag is never
    	 * written.
    	 */
    	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
    		this.tagCount--;
    		if (this.tagCount >= 0) {
    			this.xml.append("</");
    			// The namespace URI is written where a prefix belongs, so namespaced output is not
    			// reparsed to the same names.
    			if (namespaceURI != null && namespaceURI.trim().length() > 0) {
    				this.xml.append(namespaceURI).append(":");
    			}
    			this.xml.append(qName).append(">");
    		}
    	}

    	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
    		// Only a result element at depth zero is unwrapped; a nested or non-result root is
    		// copied through unchanged.
    		if (!this.unwrapped && this.tagCount == 0 && "result".equals(qName)) {
    			this.unwrapped = true;
    			this.resultType = atts.getValue("type");
    			this.resultText = atts.getValue("description");
    		} else {
    			this.tagCount++;
    			this.xml.append("<");
    			if (namespaceURI != null && namespaceURI.trim().length() > 0) {
    				this.xml.append(namespaceURI).append(":");
    			}
    			this.xml.append(qName);
    			
    			for (int i = 0; i < atts.getLength(); i++) {
    				// Attribute values are escaped when written back, so a value holding a
    				// quote keeps the rebuilt xml valid.
    				this.xml.append(" ").append(atts.getQName(i)).append("=\"").append(escapeXml(atts.getValue(i))).append("\"");
    			}
    			this.xml.append(">");
    		}
    	}

		protected StringBuffer xml = new StringBuffer();
		protected String resultType;
		protected String resultText;
    	/**
    	 * Depth of copied elements; it stays at zero while the outer result element is open.
    	 */
    	protected int tagCount = 0;
    	private boolean unwrapped = false;

    }
}
