/*
 * Builds three cascading selection lists for picking an agent: nodes (proxies), the servers of the
 * chosen node, and the products installed on the chosen server. doWork stores the requested node,
 * server and product in fields, then calls the three list builders in order, and each builder
 * reads or adjusts those fields. getNodes can replace m_node, and fillServers can clear m_server.
 * A later list is therefore only filled when every earlier choice resolved, and each choice also
 * becomes that list's default value.
 */
package com.sydalia.infra.logger.requests;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.ProductsCodes;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;

import org.jdom.Element;

public class RequestGetAgents implements InterfaceRequestXml
{
	public static final String   REQUEST_TYPE = "get-agents";
	public static final String   NODE         = "node";
	public static final String   SERVER       = "server";
	public static final String   PRODUCT      = "product";
	
    /**
     * Holds the node id from the request. getNodes overwrites it with the chosen proxy's id, and
     * while it is null the server and product lists stay empty.
     */
    private Integer              m_node;
    /**
     * Holds the server id from the request. It is reset to null when that server belongs to a
     * different node, which leaves the product list empty.
     */
    private Integer              m_server;
    private String               m_product;

	public InputStream getReturnedStream() throws Throwable
	{
		return null;
	}
	
	public void doWork(Element request, Element response) throws Throwable
	{
		MainThread.setMainThread(true);
		
		m_node    = XmlUtility.getChildTextAsInteger(request, "node");
		m_server  = XmlUtility.getChildTextAsInteger(request, "server");
		m_product = request.getChildText("product");
		
		// This order is required: getServers and getProducts depend on the values that getNodes
		// and fillServers leave in m_node and m_server.
		response.addContent(getNodes());
		response.addContent(getServers());
		response.addContent(getProducts());
	}

	private Element getNodes() throws PssInternalException
	{
		ComplexParameter cp1;
		String[]         names;
		DbProxies        proxies;
		Parameters       defaults;
		DbProxy          proxy;
		Element          outEl;
		
		cp1     = new ComplexParameter(NODE,"");
		names   = new String[]{NODE,"node-display"};
		
		proxies = DbProxies.loadAll(true);
		// Every proxy becomes one option, with its id as the value and its alias as the display
		// text.
		for (DbProxy prox: proxies)
			cp1.addSubParameter(names, Integer.toString(prox.getId()), prox.getAlias());
		
		defaults = new Parameters();
		proxy    = null;
		// A single proxy is chosen even when the request named no node. For example, if the only
		// proxy has id 7, m_node becomes 7 and the server list is then filled for it.
		if (proxies.size() == 1)
			proxy = proxies.getFirst();
		else if (m_node != null)
			proxy = DbProxy.loadById(m_node.intValue(), true);
			
		if (proxy != null)
		{
			// m_node is written back so that fillServers and fillProducts use the same node that
			// is shown as the default here.
			m_node    = Integer.valueOf(proxy.getId());
			
			defaults.setParameter(NODE,m_node.intValue());
			defaults.setParameter("node-display",proxy.getAlias());
		}
		
		outEl = cp1.toCollectionXmlFormat(defaults,false,names,true);
		
		return outEl;
	}

	private Element getServers() throws PssInternalException
	{
		ComplexParameter cp1;
		String[]         names;
		Parameters       defaults;
		Element          outEl;
		
		cp1      = new ComplexParameter(SERVER,"");
		names    = new String[]{SERVER,"server-display"};
		
		defaults = new Parameters();
		fillServers(cp1,defaults,names);
		
		outEl = cp1.toCollectionXmlFormat(defaults,false,names,true);    	

		return outEl;
	}
	
	private void fillServers(ComplexParameter cp1,Parameters defaults,String[] names) throws PssInternalException
	{
		DbProxy   proxy;
		DbServers servers;
		DbServer  server;
		
		// With no node chosen, the server list stays empty and no default is set.
		if (m_node == null) return;
		
		proxy   = DbProxy.loadById(m_node.intValue(),true);		
		servers = DbServers.loadByProxy(proxy, true, false);
		for (DbServer serv: servers)
			cp1.addSubParameter(names, Integer.toString(serv.getId()), serv.getName());
    
	    // Without a requested server, the list is filled but no default is chosen.
	    if (m_server == null) return;
	    
	    server = DbServer.loadById(m_server.intValue(), true);
	    
	    // A requested server that belongs to another node is dropped, so that fillProducts later
	    // returns before listing anything.
	    if (! server.getProxy().equals(proxy))
	    {
	    	m_server = null; //From another proxy, bye bye
	    	return;
	    }
	    
	    defaults.setParameter(SERVER,server.getId());
	    defaults.setParameter("server-display",server.getName());
	}

	private Element getProducts() throws PssInternalException
	{
		ComplexParameter cp1;
		String[]         names;
		Parameters       defaults;
		Element          outEl;
		
		cp1      = new ComplexParameter("product","");
		names    = new String[]{"product","product-display"};
		
		defaults = new Parameters();
		fillProducts(cp1,defaults,names);
		
		outEl = cp1.toCollectionXmlFormat(defaults,false,names,true);
		
		return outEl;
	}
	
	private void fillProducts(ComplexParameter cp1,Parameters defaults,String[] names) throws PssInternalException
	{
		DbServer      server;
		ProductsCodes products;
		ProductCode   prodCode1;
		
		// Products are only listed when both a node and a server have been resolved.
		if (m_node == null) return;
		if (m_server == null) return;
		
		server   = DbServer.loadById(m_server.intValue(), true);
	    products = getProducts(server);
	    
		for (ProductCode prodCode: products.getList())
			cp1.addSubParameter(names, prodCode.getCode(), prodCode.getResourceText());
    
		// A default is only set when a product was requested and its code is among the ones
		// installed on this server.
		if (new EnhancedString(m_product).isEmptyOrNull()) return;
	    prodCode1 = RegisteredProducts.getInstance().produceProduct(m_product);
	    if (! products.contains(prodCode1)) return;
	    
	    defaults.setParameter("product",prodCode1.getCode());
	    defaults.setParameter("product-display",prodCode1.getResourceText());
	}

	private ProductsCodes getProducts(DbServer server) throws PssInternalException
	{
		ProductsCodes products;
		ProductCode   prodCode;
		
		products = new ProductsCodes();
		
		// Collects product codes across the server's installations and skips codes that are
		// already present, so a product installed twice is listed once.
		for (DbInstallation inst: server.getInstallations(false))
		{
			prodCode = inst.getProduct().getProductCode();
			if (! products.contains(prodCode))
				products.add(prodCode);
		}
		
		return products;
	}
}
