package com.sydalia.autodiscovery.shared.util;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

public class XMLUtils
{

    /**
     * Get the text value of the first child element (matching the specified
     * element name)
     * 
     * @param element
     * @param childName
     * @return
     */
    public static String getChildTextValue(Element element, String childName)
    {
        String retVal = null;

        if (element != null) {
            retVal = getTextValue(element.getChild(childName));
        }

        return retVal;
    }

    /**
     * Returns the text value of the element
     * 
     * @param element
     * @return
     */
    public static String getTextValue(Element element)
    {
        String retVal = null;

        if (element != null) {
            retVal = element.getText();
        }
        return retVal;
    }

    /**
     * Get the list of text values for the specified children elements
     * 
     * @param parentElement -
     *            parent element
     * @param ChildrenElementName -
     *            children element names
     * @return List of text values
     */
    public static List<String> getChildrenTextList(Element parentElement, String ChildrenElementName)
    {
        List<String> childTextList = new ArrayList<String>();

        if (parentElement != null) {
            List<Element> childList = XmlUtility.getChildren(parentElement, ChildrenElementName);
            Iterator<Element> iter = childList.iterator();
            while (iter.hasNext()) {
                childTextList.add(getTextValue(iter.next()));
            }
        }
        return childTextList;
    }

    /**
     * load XML file specified by the file name and return the file root elemenet
     * 
     * @param fileName
     * @return
     * @throws JDOMException
     * @throws IOException
     */
    public static Element loadElementFromFile(String fileName)
            throws JDOMException, IOException
    {
        File xmlFile = new File(fileName);

        Element rootElement = loadElementFromFile(xmlFile);
        return rootElement;
    }

    /**
     * load the specified XML file and return the file root elemenet
     * 
     * @param xmlFile
     * @return
     * @throws JDOMException
     * @throws IOException
     */
    public static Element loadElementFromFile(File xmlFile)
            throws JDOMException, IOException
    {

        Document xmlDoc = null;
        Element rootElement = null;

        SAXBuilder builder = new SAXBuilder();
        // do not resolve external entities
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

        // The missing-file case is reported as IOException naming only the file's name, not its
        // full path.
        if (xmlFile.exists() == false) {
            throw new IOException("File " + xmlFile.getName() + " does not exists.");
        }
        else {
            xmlDoc = builder.build(xmlFile);
        }

        if (xmlDoc != null) {
            rootElement = xmlDoc.getRootElement();
        }

        return rootElement;
    }

    /**
     * Write XML Element to file having the specified File name
     * 
     * @param xmlElement
     * @param fileName
     * @throws IOException
     */
    public static void writeXMLToFile(Element xmlElement, String fileName)
            throws IOException
    {
        if ((fileName == null) || (xmlElement == null)) {
            throw new IOException("unable to write xml Element to file. "
                    + "Either file name or xmlElement are null");
        }
        else {
            XMLOutputter xmlOutput = new XMLOutputter();
            // The element is written with no XML declaration, so readers take it as UTF-8; the
            // writer encodes as UTF-8 to match.
            OutputStreamWriter fw = new OutputStreamWriter(new FileOutputStream(fileName), "UTF-8");
            try {
                xmlOutput.output(xmlElement, fw);
            } finally {
                fw.close();
            }
        }
    }

    /**
     * Loads an XML element from registry.
     * This method will look for the file named by: 
     * {@code rootElementName}.xml in the registry under the auto-discovery product path.
     * 
     * @param rootElementName the root element name, also used as the file name part
     * 
     * @return an XML Element  
     * 
     * @throws Exception in case there is a registry problem
     */
    public static Element getConfigXMLRootElement(String rootElementName)
            throws Exception
    {
        Element rootElement = null;
        String fileName = rootElementName + XML_SUFFIX;

        try {
            // Registry paths are built from this fixed product prefix plus the root name and
            // ".xml"; "agents" becomes "/registry/products/auto-discovery/agents.xml".
            fileName = new StringBuffer("/registry/products/auto-discovery/").
                append(fileName).toString();

            rootElement = I3Util
                .loadElementFromRegistry(fileName, rootElementName);
        } catch (InfraException ex) {
            // Only InfraException is wrapped; other failures from the load pass through unchanged.
            throw new Exception(
                    "Unable to load configuration for file: " + rootElementName + 
                        " due to registry exception", ex);
        }

        return rootElement;
    }

    
    /**
     * load XML contents from a string and return the string root elemenet
     * 
     * @param xmlString
     * @return
     * @throws JDOMException
     * @throws IOException
     */
    public static Element loadElementFromString(String xmlString)
            throws JDOMException, IOException
    {
        return loadElementFromString(xmlString, false);
    }

    /**
     * load XML contents from a string and return the string root elemenet
     * 
     * @param xmlString
     * @param ignoreDTDs
     * @return
     * @throws JDOMException
     * @throws IOException
     */
    public static Element loadElementFromString(String xmlString, boolean ignoreDTDs)
            throws JDOMException, IOException
    {
        Element rootElement = null;
		SAXBuilder builder = new SAXBuilder();
		// do not resolve external entities
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

		if (ignoreDTDs)
		{
			// This feature is parser-specific and applies only when the underlying parser
			// recognizes it; it stops the DTD being fetched, which also skips defaults it would
			// supply.
			builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}
		// A null string throws here; a malformed document raises JDOMException.
		rootElement = builder.build(new StringReader(xmlString)).getRootElement();

        return rootElement;
    }

    private static final String XML_SUFFIX = ".xml";
    
}
