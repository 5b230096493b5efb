/*
 * Holds where an alias routes to and carries it as XML: toXml writes four child elements under an
 * "alias" root, and the Document constructor reads them back by the same names, so both must keep
 * using the shared element-name constants. The two static lookups strip a known alias prefix, load
 * a proxy from the infra database, and route to that proxy's listener.
 */
package com.sydalia.shared.util.communication;

import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlUtility;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Where an alias routes to: the server (alias and address), its listener port and the product.
 */
public class TargetRouterData
{
	private static final String ELEMENT_SERVER_ALIAS = "server-alias";
	private static final String ELEMENT_HOST = "host";
	private static final String ELEMENT_PRODUCT = "product";
	private static final String ELEMENT_PORT = "communication-port";

	private String m_product;
	private String m_serverAlias;
	private String m_address;
	private int m_mainPort;

	public TargetRouterData(String product, String serverAlias, String address, int mainPort)
	{
		m_product = product;
		m_serverAlias = serverAlias;
		m_address = address;
		m_mainPort = mainPort;
	}

	/**
	 * Reads the form that toXml writes.
	 */
	public TargetRouterData(Document doc) throws PssInternalException
	{
		Element root = doc.getRootElement();
		// Each of the four elements is read with the mandatory XmlUtility variant, and the port is
		// read as an int.
		m_product = XmlUtility.getChildTextMandatory(root, ELEMENT_PRODUCT);
		m_serverAlias = XmlUtility.getChildTextMandatory(root, ELEMENT_SERVER_ALIAS);
		m_address = XmlUtility.getChildTextMandatory(root, ELEMENT_HOST);
		m_mainPort = XmlUtility.getChildTextMandatoryAsInt(root, ELEMENT_PORT);
	}

	/**
	 * The route of "/proxy/<proxy id>", as its callers build it: the proxy's listener.
	 */
	public static TargetRouterData getRouterDataByAliasProxy(String alias) throws PssInternalException
	{
		// The text after the prefix must be a number: for ALIAS_PROXY followed by "12", proxyId is
		// "12" and the proxy with id 12 is loaded. A non-numeric rest makes parseInt throw
		// NumberFormatException.
		String proxyId = alias.substring(CommunicationConsts.ALIAS_PROXY.length());
		return toProxy(DbProxy.loadById(Integer.parseInt(proxyId), true));
	}

	/**
	 * The route of "/application_name/<name>": the listener of the proxy that the application
	 * belongs to.
	 */
	public static TargetRouterData getRouterDataByAliasApplicationName(String alias) throws PssInternalException
	{
		String name = alias.substring(CommunicationConsts.ALIAS_APPLICATION_NAME.length());
		// The application's environment is looked up by name, and that environment's proxy becomes
		// the target.
		return toProxy(DbEnvironment.loadByName(name, true).getProxy());
	}

	private static TargetRouterData toProxy(DbProxy proxy) throws PssInternalException
	{
		// The product is always the infra code, whatever the alias named.
		return new TargetRouterData(CommunicationConsts.PRODUCTCODE_INFRA, proxy.getAlias(), proxy.getFullName(), proxy.getPort());
	}

	public Document toXml()
	{
		Element root = new Element("alias");
		root.addContent(new Element(ELEMENT_PRODUCT).setText(m_product));
		root.addContent(new Element(ELEMENT_SERVER_ALIAS).setText(m_serverAlias));
		root.addContent(new Element(ELEMENT_HOST).setText(m_address));
		root.addContent(new Element(ELEMENT_PORT).setText(Integer.toString(m_mainPort)));
		return new Document(root);
	}

	public String getProduct()
	{
		return m_product;
	}

	public String getServerAlias()
	{
		return m_serverAlias;
	}

	public String getAddress()
	{
		return m_address;
	}

	public int getMainPort()
	{
		return m_mainPort;
	}
}
