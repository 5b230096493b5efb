/*
 * Loads listener_ports.xml from the config folder under the communication root at construction and
 * looks up a product's port under ports/<product>/port. Updating one port rewrites the whole file.
 * Each instance keeps its own copy of the document, so changes made elsewhere are seen only by a
 * newly built instance.
 */
package com.sydalia.shared.util.communication;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.File;

import org.jdom.Element;

public class ListenerPortsData {
	private static final String ELEMENT_PORTS = "ports";
	private static final String ELEMENT_PORT = "port";

	private Element m_root = null;
	
	public ListenerPortsData() throws PssInternalException {
		load();		
	}
	
	private void load() throws PssInternalException {
		String configFile = CommunicationRootFolder.getFullPath(CommunicationConsts.PATH_RELATIVE_CONFIG
				+ File.separator + "listener_ports.xml");
		XmlBuilder builder = new XmlBuilder(configFile);
		m_root = builder.getRoot();
	}
	
	public Element toXml() {
		return m_root;		
	}
	
	/**
	 * Throws InfraException when the ports or product element is missing; a missing or non-numeric
	 * port text makes Integer.parseInt throw NumberFormatException.
	 */
	public int getProductPort(String product) throws PssInternalException {
		Element ports = m_root.getChild(ELEMENT_PORTS);
		if (ports == null)  {
			throw new InfraException(null, "The " + "listener_ports.xml" + "configuration file may be corrupted.");
		}
		
		Element productElement = ports.getChild(product);
		if (productElement == null)  {
			throw new InfraException(null, "product " + product + " port is missing in the "
					+ "listener_ports.xml" + "configuration file.");
		}
		
		String port = productElement.getChildText(ELEMENT_PORT);
		return Integer.parseInt(port);
	}
	
	/**
	 * Changes the in-memory tree first, then prints the whole root back to the same path that load
	 * reads.
	 */
	public void updateProductPort(String product, int port) throws PssInternalException {
		Element ports = m_root.getChild(ELEMENT_PORTS);
		if (ports == null)  {
			throw new InfraException(null, "The " + "listener_ports.xml" + "configuration file may be corrupted.");
		}
		
		Element productElement = ports.getChild(product);
		productElement.getChild(ELEMENT_PORT).setText(String.valueOf(port));
		
		XmlPrinter printer = new XmlPrinter(m_root);
		String configFile = CommunicationRootFolder.getFullPath(CommunicationConsts.PATH_RELATIVE_CONFIG
				+ File.separator + "listener_ports.xml");
		
		printer.print(configFile);
	}
}
