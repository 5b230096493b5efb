package mic.detector.utils;

import java.io.ByteArrayInputStream;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import talvinex.IOUtils;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

public class XMLParser implements DetectorProperties {

    /**
     * replace tokenized path with a path in a file system.
     */
    private static String changeToken(String fileName, Hashtable htable)
	    throws Exception {
	if (!fileName.startsWith("$"))
	    return fileName;

	StringBuffer buf = new StringBuffer();
	StringTokenizer st = new StringTokenizer(fileName, "/\\", false);

	String token = st.nextToken();

	// The first segment is taken to be a token wrapped as "${name}": the first two and the last
	// character are dropped to get the table key, so "${HOME}" looks up "HOME". A segment shorter
	// than three characters throws.
	String replacement =
		(String) htable.get(token.substring(2, token.length() - 1));
	if (replacement == null) {
	    throw new Exception("Unable to replace token " + fileName);
	}

	// The replacement may itself start with "$", so it is expanded again recursively. A table
	// entry that refers back to itself never ends.
	buf.append(changeToken(replacement, htable));

	// The remaining segments are joined with the platform separator, whichever of '/' or '\' the
	// input used. Empty segments are dropped, so "a//b" yields "a" + separator + "b".
	while (st.hasMoreTokens()) {
	    buf.append(File.separator);
	    buf.append(st.nextToken());
	}

	return buf.toString();
    }

    /**
     * Convert tokenized file name to an absolute path name.
     */
    protected static String getAbsoluteName(String filename, Hashtable tokens) {
	try {
	    if (filename.startsWith("$")) {
		StringBuffer buf = new StringBuffer();
		StringTokenizer st =
			new StringTokenizer(filename, "/\\", false);

		// Only the first segment is expanded. The rest is appended after it as in changeToken.
		String replacement = changeToken(st.nextToken(), tokens);
		buf.append(replacement);

		while (st.hasMoreTokens()) {
		    buf.append(File.separator);
		    buf.append(st.nextToken());
		}
		filename = buf.toString();
	    }
	    return filename;

	}
	catch (Exception e) {
	    System.err.println(e.getMessage());
	    e.printStackTrace();
	    // A missing token or bad input is reported here, and the caller gets null in place of an
	    // exception.
	    return null;
	}
    }

    /**
     * Get a deep subelement of an element. Assuming there is only one sub-
     * element satisfying the name.
     * 
     * @return a subelement iff there is one.
     */
    protected static Element getDeepSubElement(Element elem, String name) {
	Element sub = elem;
	// The name is a dotted path, e.g. "a.b.c", resolved one level at a time. Each step takes the
	// first matching descendant at any depth, not only a direct child.
	StringTokenizer st = new StringTokenizer(name, ".");
	while (st.hasMoreTokens()) {
	    sub = getSubElement(sub, st.nextToken());
	    if (sub == null)
		return null;
	}
	return sub;
    }

    /**
     * @return <code>Document</code> type object from the given
     *         <code>InputStream</code> or <code>File</code>.
     */
    protected static Document getDocument(Object xml, String desc) {
	if (DEBUG_XML) {
	    if( xml instanceof File){
	    System.out.println("Parsing XML: "+((File)xml).getPath());
	      } 
	    else if( xml instanceof InputStream){
		    System.out.println("Parsing XML: "+desc);
		      }
	}
	if (xml == null) {
	    System.out.println("XMLParser.getDocument : xml object is null.");
	    return null;
	}

	Document doc = null;
	try {
        DOMParser parser = new DOMParser();
        try {
            // These features turn off validation, DTD loading and external entities. A failure to
            // set one is only printed, and parsing goes on with the parser defaults.
            parser.setFeature("http://apache.org/xml/features/allow-java-encodings", true);
            parser.setFeature("http://xml.org/sax/features/validation", false);
            parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception ex) {
            System.out.println("exception - " +ex.getMessage());
        }

	    if( xml instanceof InputStream ){
	  	  parser.parse(new InputSource((InputStream) xml));
	    }
	    else if( xml instanceof File ){
	  	  parser.parse(((File)xml).getAbsolutePath() );
	    }
        // Any parse failure below is printed and swallowed, so callers must treat a null document
        // as the failure signal.
        doc = parser.getDocument();

	} catch (SAXParseException e) {
	    System.out.println("** Parsing error" + ", line "
			     + e.getLineNumber() + ", uri " + e.getSystemId());
	    System.out.println("XMLParser.getDocument (1) :"+e.getMessage());
	    e.printStackTrace();
	} catch (SAXException e) {
	    Exception x = e.getException();
	    System.out.println("XMLParser.getDocument (2) :"+e);
            ((x == null) ? e : x).printStackTrace();
	} catch (Exception e) {
	    System.out.println("XMLParser.getDocument (3) :"+e);
	    e.printStackTrace();
	}
	return doc;
    }

    /**
     * Get the first subelement of an element. Note: Forget about the multiple
     * subelements satisfying the name.
     * 
     * @return a subelement iff there is one.
     */
    protected static Element getSubElement(Element elem, String name) {
	Element sub = null;
	// getElementsByTagName searches all descendants in document order, so the first match may be
	// nested deeper than a sibling with the same name.
	NodeList nodeList = elem.getElementsByTagName(name);
	if (nodeList == null) {
	    return null;
	}

	for (int i = 0; i < nodeList.getLength(); i++) {
	    Node aNode = nodeList.item(i);
	    if (aNode.getNodeType() == Node.ELEMENT_NODE) {
		sub = (Element) aNode;
		break;
	    }
	}

	return sub;
    }

    public static String locateToken(String xml, String key) {
	String val = null;

	// open the file
	File file = new File(xml);
	if (!file.exists()) {
	    System.out.println("XMLParser.locateToken: Failed to open " + xml);
	    return null;
	}

	// parse the xml
	Document doc = getDocument(file, xml);
	if (doc == null) {
	    System.out.println("XMLParser.locateToken: "
		    + "Failed to parse ejb-jar.xml");
	    return null;
	}

	Element elem = doc.getDocumentElement();
	if (DEBUG_XML) {
	    System.out.println("ROOT=" + elem.getTagName());
	}

	// A key that begins with the root tag name has its first dotted segment removed, since the
	// search already starts at the root. For example, "root.a.b" becomes "a.b".
	if (key.startsWith(elem.getNodeName())) {
	    key = key.substring(key.indexOf(".") + 1);
	}
	elem = getDeepSubElement(elem, key);
	if (elem == null) {
	    System.out.println("XMLParser.locateToken: Failed to find " + key);
	    return null;
	}

	// This takes the first child's value, which is the text only when the element starts with a
	// text node. An empty element makes getFirstChild() null and throws.
	val = elem.getFirstChild().getNodeValue();
	return val;
    }

    //
    // Transforms the input xml readable stream using the xsl stream as the guide
    // and returns the result as an input stream.
    //
    private static InputStream parse(InputStream xml, InputStream xsl)
	    throws Exception {

	CharArrayWriter caw = new CharArrayWriter();
	StreamResult result = new StreamResult(caw);

	SAXParserFactory factory = SAXParserFactory.newInstance();
	factory.setNamespaceAware(true);
	SAXParser saxParser = factory.newSAXParser();
	XMLReader xmlReader = saxParser.getXMLReader();
	try {
	    // The feature settings here match those in getDocument, so transformed input is read under
	    // the same rules.
	    xmlReader.setFeature("http://apache.org/xml/features/allow-java-encodings", true);
	    xmlReader.setFeature("http://xml.org/sax/features/validation", false);
	    xmlReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	    xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	} catch (Exception ex) {
	    System.out.println("exception - " +ex.getMessage());
	} 


	InputSource inputSource = new InputSource(xml);
	SAXSource source = new SAXSource(xmlReader, inputSource);

	StreamSource stylesheet = new StreamSource(xsl);

	TransformerFactory tFactory = TransformerFactory.newInstance();
	Transformer transformer = tFactory.newTransformer(stylesheet);

	// to change any error messages printed by the transformer so we can
	// customize the errors as needed
	transformer.setErrorListener(new ParserErrorHandler());

	// Calls the transformation
	transformer.transform(source, result);
	char[] chars = caw.toCharArray();
	// The path separators in the output characters are rewritten in place before encoding.
	DetectUtils.changePathSeparator(chars);

	// convert to bytes and create input stream
	byte[] bytes = new String(chars).getBytes();
	return new ByteArrayInputStream(bytes);
    }

    //
    // Transforms the input xml readable stream using the xsl stream as the guide
    // and returns a Properties object after transforming the input stream.
    //
    public static Properties parse(InputStream xml, String xslName)
	    throws Exception {
	InputStream ins = parseGeneric(xml, xslName);

	// here you convert the text into a Properties object.
	Properties props = new Properties();
	// Properties.load reads the stream as ISO-8859-1, so non-Latin-1 characters encoded with a
	// different default charset may not round-trip.
	props.load(ins);

	return props;
    }

    //
    // Transforms the input xml readable stream using the xsl stream as the guide
    // and
    // returns an input stream after transforming the input stream
    //
    public static InputStream parseGeneric(InputStream xml, String xslName)
	    throws Exception {
	// Stylesheets are looked up under "xsl/" on the classpath.
	File xslPath = IOUtils.lookupFileInClasspath("xsl/" + xslName);
	if (xslPath == null) {
	    throw new Exception(xslName + "is not found.");
	}

	InputStream xsl = new FileInputStream(xslPath);

	InputStream ins = parse(xml, xsl);

	if (DEBUG_XML) {
	    try {
		// write the transformed contents to a file for debugging
		if (ins.markSupported()) {
		    // The stream is a ByteArrayInputStream, so mark/reset is supported. The read limit is
		    // ignored by that class, so the whole output can be replayed after the debug copy.
		    ins.mark(10000);
		}

		File outFile = new File(xslName + ".debug.properties");
		FileOutputStream outs = new FileOutputStream(outFile);
		byte[] buf = new byte[10000];
		// available() on a ByteArrayInputStream is the remaining byte count, so this loop copies
		// everything.
		while (ins.available() > 0) {
		    int n = ins.read(buf);
		    outs.write(buf, 0, n);
		}
		outs.close();
		if (ins.markSupported()) {
		    ins.reset();
		}

		return ins;
		// end debug code
	    }
	    catch (Exception e) {
		e.printStackTrace();
	    }
	}

	return ins;
    }

    /**
     * If string has more than 1 token, return the first token. Otherwise return
     * the string itself.
     * 
     */
    protected static String trim(String s) {
	// This splits on default whitespace. An empty or blank string has no token and is returned
	// unchanged.
	StringTokenizer st = new StringTokenizer(s);
	if ((st.hasMoreTokens())) {
	    s = st.nextToken();
	}
	return s;
    }

}
