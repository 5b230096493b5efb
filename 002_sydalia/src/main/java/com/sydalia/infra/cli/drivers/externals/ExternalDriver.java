/*
 * Builds the description of one externally defined CLI action from its XML registry element. The
 * constructor first sets defaults derived from the element name and from its grandparent product
 * element, then lets optional child elements override them. Request id, service id and valid
 * parameter names are always read. Product-and-code and proxy-identifier are read only for
 * non-main drivers, which are sent to a fixed alias instead.
 */
package com.sydalia.infra.cli.drivers.externals;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.HashSet;

import org.jdom.Element;

public class ExternalDriver
	{
	private static final String REQUEST_ID = "request-id";
	private static final String SERVICE_ID = "service-id";
	private static final String PROXY_IDENTIFIER = "proxy-identifier";
	private static final String PROXY_IDENTIFIER_TYPE = "type";
	private static final String PROXY_IDENTIFIER_PARAMETER = "parameter";
	private static final String PRODUCT_AND_CODE = "product-and-code";
	private static final String MAIN = "main";

	private static final String VALID_PARAMETERS = "valid-parameters";
	private static final String INFRA_HANDLER = "-infra-handler";
	
	private String 							m_name;
	private String							m_requestId;
	private String							m_serviceId;
	private String							m_productAndCode;
	private ProxyIdentifier					m_proxyIdentifier;
	private HashSet<String>					m_validParameters = new HashSet<String>();
	private boolean							m_isMain;
	
	public ExternalDriver(Element driverDetail) throws PssInternalException
		{
		m_name = driverDetail.getName();
		// The grandparent is the product element, since drivers sit under the product's actions
		// element. For a product element Billing and an action restart, the defaults are request
		// id restart, service id EnhancedString.lower of Billing followed by -infra-handler, and
		// product-and-code /product_n_code/Billing/FP.
		String productCode = driverDetail.getParentElement().getParentElement().getName();
		m_requestId = m_name;
		m_serviceId = new StringBuffer().append(EnhancedString.lower(productCode)).append(INFRA_HANDLER).toString();
		m_productAndCode = new StringBuffer().append("/product_n_code/").append(productCode).append("/FP").toString();
		// Local stays the identifier for main drivers and for non-main drivers whose XML has no
		// proxy-identifier element or has an empty type.
		m_proxyIdentifier = ProxyIdentifier.PROXY_IDENTIFIER_LOCAL;
		setRequestId(driverDetail);
		setServiceId(driverDetail);
		setValidParameters(driverDetail);
		m_isMain = XmlUtility.getChildTextAsBooleanWithDefault(driverDetail, MAIN, false);
		if (!m_isMain)
			{
			setProductAndCode(driverDetail);
			setProxyIdentifier(driverDetail);
			}
		}

	public String getName()
		{
		return m_name;
		}

	public String getRequestId()
		{
		return m_requestId;
		}

	public String getServiceId()
		{
		return m_serviceId;
		}

	public String getProductAndCode()
		{
		return m_productAndCode;
		}

	public ProxyIdentifier getProxyIdentifier()
		{
		return m_proxyIdentifier;
		}

	/**
	 * Returns the field itself, so anything a caller adds changes this driver's set.
	 */
	public HashSet<String> getValidParameters()
		{
		return m_validParameters;
		}

	private void setRequestId(Element driverDetail) throws PssInternalException
		{
		if (driverDetail.getChild(REQUEST_ID) != null)
			m_requestId = XmlUtility.getChildTextMandatory(driverDetail, REQUEST_ID);
		}

	private void setServiceId(Element driverDetail) throws PssInternalException
		{
		if (driverDetail.getChild(SERVICE_ID) != null)
			m_serviceId = XmlUtility.getChildTextMandatory(driverDetail, SERVICE_ID);
		}

	/**
	 * A non-empty explicit value gets only the /product_n_code/ prefix and no /FP suffix, so the
	 * XML must carry any suffix itself. An empty value clears the path, so proxy aliases get
	 * nothing appended.
	 */
	private void setProductAndCode(Element driverDetail) throws PssInternalException
		{
		if (driverDetail.getChild(PRODUCT_AND_CODE) != null)
			{
			m_productAndCode = XmlUtility.getChildTextMandatory(driverDetail, PRODUCT_AND_CODE);
			
			if (!m_productAndCode.equals(""))
				m_productAndCode = new StringBuffer().append("/product_n_code/").append(m_productAndCode).toString();
			else
				m_productAndCode = "";				
			}
		}

	private void setProxyIdentifier(Element driverDetail) throws PssInternalException
		{
		Element proxyIdentifier = driverDetail.getChild(PROXY_IDENTIFIER);
		
		if (proxyIdentifier != null)
			{
			String type = XmlUtility.getChildTextMandatory(proxyIdentifier, PROXY_IDENTIFIER_TYPE);
			if (type.equals(""))
				return;
			// The parameter child is optional; when it is absent or empty, the one-argument
			// ProxyIdentifier constructor is used.
			String parameter = proxyIdentifier.getChildText(PROXY_IDENTIFIER_PARAMETER);
			if (parameter != null && !parameter.equals(""))
				m_proxyIdentifier = new ProxyIdentifier(type, parameter);
			else
				m_proxyIdentifier = new ProxyIdentifier(type);
			}
		}

	/**
	 * Collects the text of every child of valid-parameters, with duplicates dropped by the set. A
	 * server entry also admits proxy-alias, which ProductGenericDriver reads when the server name
	 * yields no server.
	 */
	private void setValidParameters(Element driverDetail) throws PssInternalException
		{
		Element validParameters = driverDetail.getChild(VALID_PARAMETERS);
		
		if (validParameters != null)
			for (Element parameter : XmlUtility.getChildren(validParameters))
				{
				m_validParameters.add(parameter.getText());
				if (parameter.getText().equals("server"))
					m_validParameters.add("proxy-alias");
				}
		}
	public boolean isMain()
		{
		return m_isMain;
		}
	}
