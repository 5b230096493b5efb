package com.sydalia.api.sharedutil.configuration;

import org.jdom.Element;

/**
 * Creates Conf objects from their sources.
 */
public class ConfFactory {

	/** Name of the signature element of a Conf read from an XML file. */
	static final String XML_SIGNATURE = "xml-conf";
	/**
	 * Attribute of the XML signature that holds the file name read by Conf.load.
	 */
	static final String FILE = "file";
	/** Name of the signature element of a Conf read from the I3 registry. */
	static final String I3_REGISTRY_SIGNATURE = "i3-registry-conf";
	/**
	 * Attribute of the registry signature that holds the registry path.
	 */
	static final String PATH = "path";

	/**
	 * Reads the XML file and returns a Conf of its root element. The Conf can be reloaded
	 * through RefreshableConf.
	 */
	public static Conf createXMLConf(String fileName) {
		Element signature = new Element(XML_SIGNATURE);
		signature.setAttribute(FILE, fileName);
		// The constructor reads the source immediately, so an unreadable source throws
		// ConfigurationException here.
		return new Conf(signature);
	}

	/**
	 * Reads the tree under the registry path, e.g. "/registry/products/infrastructure/controller/settings",
	 * and returns a Conf of its root element.
	 */
	public static Conf createI3RegistryConf(String registryPath) {
		Element signature = new Element(I3_REGISTRY_SIGNATURE);
		signature.setAttribute(PATH, registryPath);
		return new Conf(signature);
	}
}
