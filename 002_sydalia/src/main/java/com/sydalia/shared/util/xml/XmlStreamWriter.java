/*
 * Builds XML fragments as strings by plain concatenation, and the print variants write those
 * strings to a PrintStream. Each element is assembled from getXmlTagStart, the value text and
 * getXmlTagEnd. The typed overloads turn their value into a string and delegate to the
 * four-argument getXmlElement. Names, attribute values and text are inserted verbatim.
 */
package com.sydalia.shared.util.xml;

import com.sydalia.shared.util.collection.Code;

import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Iterator;

public class XmlStreamWriter {

	/**
	 * Writes only the opening tag; the caller must later call printXmlTagEnd with the same name,
	 * since nothing tracks nesting.
	 */
	public static void printXmlTagStart(PrintStream out, String name, Hashtable<String,String> attributes) {

		out.print(getXmlTagStart(name, attributes));

	}

	public static void printXmlTagEnd(PrintStream out, String name) {

		out.print(getXmlTagEnd(name));

	}

	/**
	 * spit out simple text xml element 
	 */	
	public static void printXmlElement(PrintStream out, String name, String value, 
									   Hashtable<String,String> attributes) {

		// Text is written without a CDATA wrapper.
		out.print(getXmlElement(name, value, attributes, false));

	}

	/**
	 * spit out simple text xml element 
	 */	
	public static void printXmlElement(PrintStream out, String name, String value, 
									   Hashtable<String,String> attributes, boolean textAsCdata) {

		out.print(getXmlElement(name, value, attributes, textAsCdata));

	}

	/**
	 * spit out int xml element 
	 */	
	public static void printXmlElement(PrintStream out, String name, int value, 
									   Hashtable<String,String> attributes) {

		out.print(getXmlElement(name, String.valueOf(value), attributes, false));					

	}

	/**
	 * spit out boolean xml element 
	 */	
	public static void printXmlElement(PrintStream out, String name, boolean value, 
									   Hashtable<String,String> attributes) {

		out.print(getXmlElement(name, String.valueOf(value), attributes, false));					

	}

	/**
	 * A null attribute map yields a bare tag such as <item>; otherwise each pair becomes a space
	 * plus name="value", so {id=7} gives <item id="7">. Attributes follow the Hashtable's key
	 * iteration order, not insertion order.
	 */
	public static String getXmlTagStart(String name, Hashtable<String,String> attributes) {
		StringBuffer buffer = new StringBuffer();

		buffer.append(new StringBuffer().append("<").append(name).toString());
		// set the attributes
		if (attributes != null){
			Iterator<String> attributesNames = attributes.keySet().iterator();
			while(attributesNames.hasNext()){
				String attributeName = attributesNames.next();
				String attributeValue = attributes.get(attributeName);
				// A null attribute value is appended by StringBuffer as the text null.
				buffer.append(new StringBuffer().append(" ").append(attributeName).append("=\"").append(attributeValue).append("\"").toString());
			}
		}
		buffer.append(">");

		return buffer.toString();
	}

	public static String getXmlTagEnd(String name) {
		return new StringBuffer().append("</").append(name).append(">").toString();				
	}

	public static String getXmlElement(String name, boolean value, Hashtable<String,String> attributes) {
		return getXmlElement(name, Boolean.toString(value), attributes, false);
	}

	/**
	 * The value must be non-null, because getCode is called on it directly.
	 */
	public static String getXmlElement(String name, Code value, Hashtable<String,String> attributes) {
		return getXmlElement(name, value.getCode(), attributes, false);
	}

	public static String getXmlElement(String name, int value, Hashtable<String,String> attributes) {
		return getXmlElement(name, Integer.toString(value), attributes, false);
	}

	public static String getXmlElement(String name, long value, Hashtable<String,String> attributes) {
		return getXmlElement(name, Long.toString(value), attributes, false);				
	}

	/**
	 * A null value produces an empty element such as <a></a>, with no CDATA wrapper even when
	 * textAsCdata is true. Name "a", value "x<y" and true give <a><![CDATA[x<y]]></a>.
	 */
	public static String getXmlElement(String name, String value, Hashtable<String,String> attributes, boolean textAsCdata) {
		StringBuffer buffer = new StringBuffer();

		buffer.append(getXmlTagStart(name, attributes));
		if (value != null){
			if( textAsCdata )	buffer.append("<![CDATA[");
			buffer.append(value);
			if( textAsCdata )	buffer.append("]]>");
		}
		buffer.append(getXmlTagEnd(name));

		return buffer.toString();
	}

}
