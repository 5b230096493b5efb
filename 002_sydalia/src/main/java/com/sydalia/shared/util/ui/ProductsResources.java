/*
 * Collects UI resource texts grouped by product code and carries them between JVMs by
 * serialization. add fills the groups. attach asks a proxy for its resources, receives a
 * ProductsResources object in reply, and saves that object's entries into the local
 * default-language constants, skipping any constant already defined.
 */
package com.sydalia.shared.util.ui;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.parameters.Parameter;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.streams.EnhancedObjectStream;

import java.io.Serializable;
import java.util.HashMap;

public class ProductsResources implements Serializable
{
	static final long serialVersionUID = -6393712036465713928L;
	private HashMap<String, Parameters> /*Parameters indexed by product code*/ m_productsResources;
	
	public ProductsResources()
	{
		m_productsResources = new HashMap<String, Parameters>();
	}
	
	/**
	 * Creates the product's Parameters group on first use. A later add with the same product and
	 * code passes the new Parameter to setParameter on that existing group.
	 */
	public void add(String productCode, String code, String text) throws PssInternalException
	{
		Parameters messages = m_productsResources.get(productCode);
		if (messages == null)
		{
			messages = new Parameters();
			m_productsResources.put(productCode, messages);
		}
		messages.setParameter(new Parameter(code, text));		
	}
	
	public String toString()
	{
		return m_productsResources.toString();
	}	
	
	public void attach(DbProxy dbProxy) throws PssInternalException
	{
		Requestor requestor = new Requestor("in-main-simple-handler-with-user", dbProxy.getFullName(), dbProxy.getPort());
		requestor.addRequest("attach-get-proxy-updates-resources");
		requestor.sendRequests();
		// The object received from the proxy is the one saved, not this instance.
		ProductsResources proxyResources = 
			(ProductsResources)EnhancedObjectStream.getObjectFromStream(requestor.getResponseStream());
		proxyResources.save();
	} 
	
	public void updateProxySdkResources(DbProxy dbProxy) throws PssInternalException
	{
		Requestor requestor = new Requestor("in-main-simple-handler-with-user", dbProxy.getFullName(), dbProxy.getPort());
		requestor.addRequest("attach-updates-proxy-sdk-resources");
		// Only sends the request; no response is read.
		requestor.sendRequests();
	}
	
	private void save() throws PssInternalException
	{
		for (String product : m_productsResources.keySet())
		{
			Parameters resources = m_productsResources.get(product);
			for (Parameter resource : resources.getParameters().values())
			{
				saveParameter(product, resource);
			}
		}
	}
	
	private void saveParameter(String product, Parameter resource) throws PssInternalException
	{
		// Drops the first character of the stored name to get the constant name, so an empty name
		// makes substring throw StringIndexOutOfBoundsException.
		String constName = resource.getName().substring(1);
		// Existing default-language constants win: the proxy's text is written only when no
		// constant by that name is found.
		if (new UiMessageConstants(UiLanguage.DEFAULT).getConstantNotSafe(constName) != null)
		{
			return;
		}
		new UiMessageConstants(UiLanguage.DEFAULT).setConstantOnLocalProxy(product, constName, resource.getValue());
	}
}
