package com.sydalia.api.sharedutil.configuration;

import org.jdom.Element;

/**
 * Creates Conf objects from their sources.
 */
public class ConfFactory {

	/** Name of the signature element of a Conf read from an XML file. */
	static final String XML_SIGNATURE = "xml-conf";
	static final String FILE = "file";

	/**
	 * Reads the XML file and returns a Conf of its root element. The Conf can be reloaded
	 * through RefreshableConf.
	 */
	public static Conf createXMLConf(String fileName) {
		Element signature = new Element(XML_SIGNATURE);
		signature.setAttribute(FILE, fileName);
		return new Conf(signature);
	}
}
