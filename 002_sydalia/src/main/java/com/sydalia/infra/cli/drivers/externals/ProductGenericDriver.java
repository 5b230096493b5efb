/*
 * Runs one external CLI action. The driver description is looked up by the action argument, and
 * parameters from the command line and from any parameters file are merged. One request per target
 * alias is then sent to the driver's service, and each first response is printed. Main drivers
 * target the fixed alias /main; other drivers target /proxy/<id> plus the product-and-code path,
 * for each proxy the proxy identifier selects. The description is resolved lazily and cached in
 * m_driver because both addValidArguments and doWork need it.
 */
package com.sydalia.infra.cli.drivers.externals;

import com.sydalia.infra.cli.drivers.ScriptDriver;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.ParametersXml;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.resources.Resource;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessages;

import java.util.HashSet;

import org.jdom.Element;

public class ProductGenericDriver extends ScriptDriver
	{
	private ExternalDriver	m_driver = null;
	
	@Override
	public void doWork() throws PssInternalException
		{
		getDriver();
		Parameters parameters = getArguments().toParameters();
		addParametersFile(parameters);
		
		if (m_driver.isMain())
			runDriver("/main", parameters);
		else
			{
			HashSet<String> proxiesAlias = new HashSet<String>();
			setProxies(proxiesAlias, parameters);
			
			// With proxy id 3 and product-and-code /product_n_code/Billing/FP, the alias becomes
			// /proxy/3/product_n_code/Billing/FP. The set ensures each proxy is addressed once, in
			// no fixed order.
			for (String alias : proxiesAlias)
				{
				alias = new StringBuffer().append(alias).append(m_driver.getProductAndCode()).toString();
				runDriver(alias, parameters);
				}
			}
		}

	private void runDriver(String alias, Parameters parameters) throws PssInternalException
		{
		// Sends a single request, named by the driver's request id, whose body is a parameters
		// element holding the merged parameters. Only the first response's messages are printed,
		// in the default language.
		Requestor	requestor = new Requestor(m_driver.getServiceId(), alias);
		requestor.addRequest(m_driver.getRequestId(), new Element("parameters").addContent(ParametersXml.toXml(parameters)));
		requestor.sendRequests();
		UiMessages	messages = new UiMessages(requestor.getFirstResponse(), true, null, null);
		System.out.println(messages.getText(UiLanguage.DEFAULT, false));
		}

	/**
	 * Local takes the proxy from DbProxy.loadFirst, and all adds every proxy. Otherwise the type
	 * decides which lookup turns the named argument into a proxy id. Any other type adds no alias,
	 * so doWork sends nothing.
	 */
	private void setProxies(HashSet<String> proxiesAlias, Parameters parameters) throws PssInternalException
		{
		if (m_driver.getProxyIdentifier().equals(ProxyIdentifier.PROXY_IDENTIFIER_LOCAL))
			proxiesAlias.add(new StringBuffer().append(getProxyAlias()).append(DbProxy.loadFirst().getId()).toString());
		else
			if (m_driver.getProxyIdentifier().equals(ProxyIdentifier.PROXY_IDENTIFIER_ALL))
				addAllProxies(proxiesAlias);
			else
				if (m_driver.getProxyIdentifier().getType().equals("server"))
					proxiesAlias.add(new StringBuffer().append(getProxyAlias()).append(getProxyIdFromServer(parameters)).toString());
				else
					if (m_driver.getProxyIdentifier().getType().equals("proxy"))
						proxiesAlias.add(new StringBuffer().append(getProxyAlias()).append(getProxyIdFromProxy(parameters)).toString());
					else
						if (m_driver.getProxyIdentifier().getType().equals("environment"))
							proxiesAlias.add(new StringBuffer().append(getProxyAlias()).append(getProxyIdFromEnvironment(parameters)).toString());
		}

	private void addAllProxies(HashSet<String> proxiesAlias) throws PssInternalException
		{
		DbProxies proxies = DbProxies.loadAll(true);
		
		for (DbProxy proxy : proxies)
			proxiesAlias.add(new StringBuffer().append(getProxyAlias()).append(proxy.getId()).toString());
		}


		
	private String getProxyAlias() throws PssInternalException
		{
		return "/proxy/";
		}

	private int getProxyIdFromServer(Parameters parameters) throws PssInternalException
		{
		String serverName = getIdentifierValue(parameters);
		
		// When no server is returned for the name, the proxy-alias argument names the proxy
		// instead.
		DbServer	dbServer = DbServer.loadByNameIfOnlyOne(serverName, false, true);
		
		if (dbServer != null)
			return dbServer.getProxy().getId();
		
		String proxyAlias = parameters.getParameterValue("proxy-alias", true);
		
		return DbProxy.loadByAlias(proxyAlias, true).getId();
		}

	private int getProxyIdFromProxy(Parameters parameters) throws PssInternalException
		{
		return DbProxy.loadByAlias(getIdentifierValue(parameters), true).getId();
		}
	
	private int getProxyIdFromEnvironment(Parameters parameters) throws PssInternalException
		{
		return DbEnvironment.loadByName(getIdentifierValue(parameters), true).getProxy().getId();
		}
	
	/**
	 * Reads the argument whose name the proxy-identifier element set as its parameter.
	 */
	private String getIdentifierValue(Parameters parameters) throws PssInternalException
		{
		return parameters.getParameterValue(m_driver.getProxyIdentifier().getParameterName(), true);
		}
	private void addParametersFile(Parameters argumentsParameters) throws PssInternalException
		{
		Parameters parameters = getParameters(getArguments());

		argumentsParameters.setParameters(parameters);
		}
	/**
	 * Permission checks are switched off for these drivers, and the permission and resource
	 * getters below return null.
	 */
	@Override
	protected boolean isPermissionsCheckRequired()
		{
		return false;
		}

	@Override
	protected Permission getRequiredPermission()
		{
		return null;
		}

	@Override
	protected Resource<?> getRequiredResource() throws PssInternalException
		{
		return null;
		}

	
	/**
	 * The generic arguments are registered and the argument list is fixed first. The product's own
	 * valid parameters come next, then those of the superclass.
	 */
	@Override
	protected void addValidArguments() throws PssInternalException
		{
		getArguments().addValidArgument("parametersfile");
		getArguments().addValidArgument("parameter");
		getArguments().fixArgumentsByValidArguments();
		addProductValidArguments();
		
		super.addValidArguments();
		}
	
	private void addProductValidArguments() throws PssInternalException
		{
		getDriver();
		
		for (String validArgument : m_driver.getValidParameters())
			getArguments().addValidArgument(validArgument);
		}

	private void getDriver() throws PssInternalException
		{
		if (m_driver == null)
			m_driver = ExternalDrivers.getDriver(getArguments().getArgument("action", true));
		}
	}
