package com.sydalia.shared.util.communication;

import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

/**
 * holds the ports data of the products, read from the listener ports file in the config folder
 * <br> The running product ports are also written to a port file per product in the config folder
 */
public class PortsData
{
	/**
	 * Error number set on the exception thrown by loadProductPort when the product's port file
	 * cannot be opened.
	 */
	public static final int ERROR_PORT_FILE_NOT_FOUND = 17593;
	private static final String ELEMENT_PORTS = "ports";
	private static final String ELEMENT_PORT = "port";
	/**
	 * Shared by all instances and keyed by product code; holds the ports of the products that
	 * registered a running port through addProductPort.
	 */
	private static volatile Hashtable<String, LinkedList<Integer>> m_productsPorts = new Hashtable<String, LinkedList<Integer>>();

	private String m_product = null;

	private LinkedList<Integer> m_ports = null;

	public PortsData()
	{
	}

	/**
	 * Uses the ports already registered for the product if there are any, otherwise reads the
	 * configured ports from listener_ports.xml.
	 */
	public PortsData(String product) throws CommunicationException
	{
		m_product = product;
		m_ports = m_productsPorts.get(m_product);
		if (m_ports == null)
		{
			m_ports = getConfiguredPorts(m_product);
		}
	}

	/**
	 * Throws NoSuchElementException when the product has no configured non-zero port, since
	 * getFirst is called on an empty list.
	 */
	public static int getConfiguredPort(String productCode) throws CommunicationException
	{
		//get the configured first port
		return getConfiguredPorts(productCode).getFirst();
	}

	/**
	 * Reads listener_ports.xml fresh on every call and caches nothing. A missing product element
	 * gives an empty list rather than an error.
	 */
	private static LinkedList<Integer> getConfiguredPorts(String productCode) throws CommunicationException
	{
		String filePath =
			new StringBuffer()
				.append(CommunicationConsts.PATH_CONFIG)
				.append(File.separator)
				.append("listener_ports.xml")
				.toString();
		Document doc;
		try
		{
			doc = (new XmlBuilder(filePath)).getDocument();
		}
		catch (Exception e)
		{
			throw new CommunicationException(new StringBuffer()
				.append("error reading ports file (")
				.append(filePath)
				.append(")")
				.toString(),
				e);
		}
		Element portsElement = doc.getRootElement().getChild(ELEMENT_PORTS);
		if (portsElement == null)
		{
			throw new CommunicationException(new StringBuffer()
				.append("can't find ports elements in ports file (")
				.append(filePath)
				.append(")")
				.toString());
		}

		LinkedList<Integer> ports = new LinkedList<Integer>();
		Element productElement = portsElement.getChild(productCode);
		if (productElement == null)
		{
			return ports;
		}

		List<?> portList = productElement.getChildren(ELEMENT_PORT);
		Iterator<?> portIterator = portList.iterator();
		// The loop runs on the list size and the iterator advances once per pass, so the two stay
		// in step.
		for (int i = 0; i < portList.size(); i++)
		{
			Element portElement = (Element)portIterator.next();
			// A non-numeric port text throws NumberFormatException, which is not wrapped in
			// CommunicationException.
			int port = new Integer(portElement.getText()).intValue();
			// if the port value als 0 is configured, it must be ignored and not used as a port
			if (port != 0)
			{
				ports.add(port);
			}
		}
		return ports;
	}

	/**
	 * removes the product from the ports table and deletes its port file, doesn't throw exception if nothing is found
	 */
	synchronized void removeProduct()
	{
		// The port file is only deleted when the product is in the table, so a file left without a
		// table entry is kept.
		if (!m_productsPorts.containsKey(m_product))
		{
			return;
		}
		deletePortFile(m_product);
		m_productsPorts.remove(m_product);
	}

	/**
	 * Adds the product port
	 * @param product the product of the port
	 * @param port    the port to add
	 */
	public static void addProductPort(String product, int port) throws CommunicationException
	{
		LinkedList<Integer> ports = new LinkedList<Integer>();
		// The list from the table is changed in place, so PortsData instances holding the same
		// list see the new port.
		ports = m_productsPorts.get(product);
		if (ports == null)
		{
			ports = new LinkedList<Integer>();
			m_productsPorts.put(product, ports);
		}
		
		// if the port value als 0 is configured, it must be ignored and not used as a port
		if(port == 0)
		{
			return;
		}	
		ports.add(port);

		// Each call overwrites the product's port file, so it holds only the last port added, e.g.
		// adding 4000 and then 4001 leaves only 4001 in the file.
		writePortFile(product, port);
	}

	/**
	 * write the port to the port file
	 * @param product the product of the file
	 * @param port        the port to write
	 * @throws CommunicationException
	 */
	private static void writePortFile(String product, int port) throws CommunicationException
	{
		String filename = getProductPortFile(product);
		FileOutputStream out;
		try
		{
			// FileOutputStream truncates an existing file. If printing fails, the stream is not
			// closed.
			out = new FileOutputStream(filename);
		}
		catch (IOException e)
		{
			throw new CommunicationException(new StringBuffer().append("error writing port file (").append(filename).append(")").toString(), e);
		}
		String productPort = new Integer(port).toString();
		Element ports = new Element(product);
		Element portE = (new Element(ELEMENT_PORT)).setText(productPort);
		ports.addContent(portE);

		// The pid element is always written as 0.
		Element pid = (new Element("pid")).setText("0");
		ports.addContent(pid);
		try
		{
			(new XmlPrinter(new Document(ports))).print(out);
			out.close();
		}
		catch (Exception e)
		{
			throw new CommunicationException(new StringBuffer().append("error writing port file (").append(filename).append(")").toString(), e);
		}
	}
	/**
	 * delete the port file, doesn't throw exception if nothing is found
	 * @param product the product to delete
	 */
	void deletePortFile(String product)
	{
		String filename = getProductPortFile(product);
		(new File(filename)).delete();
	}
	/**
	 * get the products port file name
	 * @param product the product
	 * @return the port file
	 */
	private static String getProductPortFile(String product)
	{
		return new StringBuffer().append(CommunicationConsts.PATH_CONFIG).append(File.separator).append("port_").append(product).append(".xml").toString();
	}

	/**
	 * returns a copy of the ports belonging to the product
	 * @return the product ports
	 * @throws CommunicationException
	 */
	public LinkedList<Integer> getPorts() throws CommunicationException
	{
		if (m_product == null)
		{
			throw new CommunicationException("product ports not initialized");
		}
		if (m_ports == null)
		{
			throw new CommunicationException("ports is null, this can be caused of starting listener twice");
		}
		LinkedList<Integer> ports = new LinkedList<Integer>();
		ports.addAll(m_ports);
		return ports;
	}

	/**
	 * returns true if the port represents a local product
	 * 
	 * @param port
	 *            the port to check
	 * @return true if its a local port
	 */
	public boolean isLocalPort(int port)
	{
		// Checks the ports of every registered product, not just this instance's product.
		for (String s : m_productsPorts.keySet())
		{
			for (Integer p : m_productsPorts.get(s))
			{
				if (port == p.intValue())
				{
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * returns the port of the product
	 * @param product the product name
	 * @return the product port
	 * @throws CommunicationException 
	 */
	public synchronized int getProductPort(String product) throws CommunicationException
	{
		LinkedList<Integer> ports = m_productsPorts.get(product);
		if (ports != null && !ports.isEmpty())
		{
			// The in-memory table is used first. The port file is read only when the product has
			// no registered port.
			return ports.getFirst().intValue();
		}
		return loadProductPort(product);
	}

	private synchronized int loadProductPort(String product) throws CommunicationException
	{
		String filename = getProductPortFile(product);
		FileInputStream in;

		try
		{
			in = new FileInputStream(filename);
		}
		catch (FileNotFoundException e)
		{
			CommunicationException ce =
				new CommunicationConnectException(
					new StringBuffer().append("cannot open product port file (").append(filename).append("). ").append("This might be caused since the product is down.").toString(),
					e);
			ce.setErrorNumber(ERROR_PORT_FILE_NOT_FOUND);
			ce.setParameter("product", product);
			ce.setLogData("1000011", new Object[] { product });
			throw ce;
		}
		Document doc;
		try
		{
			doc = (new XmlBuilder(in)).getDocument();
		}
		catch (Exception e)
		{
			throw new CommunicationException(new StringBuffer().append("cannot build xml from product port file (").append(filename).append(")").toString(), e);
		}
		try
		{
			in.close();
		}
		catch (IOException e)
		{
			throw new CommunicationException(new StringBuffer().append("cannot close product port file (").append(filename).append(")").toString(), e);
		}

		// Throws NullPointerException if the root has no port element, and NumberFormatException
		// if its text is not numeric.
		Integer port = new Integer(doc.getRootElement().getChild("port").getText());
		return port.intValue();
	}
}
