/*
 * Carries the addressing data for a request sent to a proxy: a message code, an optional message
 * type, a product code, an installation code and a timeout. The shorter constructors delegate to
 * the full one, filling in an empty message type and a default timeout of 3600000. The string
 * methods join the product and installation codes in different formats, which other classes use as
 * keys and labels.
 */
package com.sydalia.infra.main.core.dispatch;

import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;

import java.io.Serializable;

public class ClientRequestorParameters implements Serializable{
	
	private static final long serialVersionUID = -8520201018614904557L;
	
	/**
	 * The only field with a setter. Changing it does not affect getAlias or getClientRequestorId,
	 * because those use the product and installation codes alone.
	 */
	private String m_messageCode;
	private String m_messageType;
	
	private ProductCode m_productCode;
	private InstallationCode m_installationCode;
	private int m_requestTimeout;
	
	public ClientRequestorParameters(
			String messageCode, 
			ProductCode productCode,
			InstallationCode installationCode, 
			int requestTimeout){
		this(
			messageCode,
			"",
			productCode,
			installationCode,
			requestTimeout
			);
	}
	
	public ClientRequestorParameters(
			String messageCode,
			String messageType, 
			ProductCode productCode,
			InstallationCode installationCode, 
			int requestTimeout){

		m_productCode = productCode;
		m_installationCode = installationCode;
		m_messageCode = messageCode;
		m_requestTimeout = requestTimeout;
		m_messageType = messageType;
	}

	
	public ClientRequestorParameters(String messageCode, ProductCode productCode, InstallationCode installationCode){
		this(messageCode, productCode, installationCode, 3600000);
	}
	

	public String getMessageCode() {
		return m_messageCode;
	}
	
	public void setMessageCode(String serviceId){
		m_messageCode = serviceId;
	}

	public int getRequestTimeout() {
		return m_requestTimeout;
	}

	public ProductCode getProductCode() {
		return m_productCode;
	}

	public InstallationCode getInstallationCode() {
		return m_installationCode;
	}
	
	public String getAlias(){
		return new StringBuffer()
			.append(m_productCode.getCode())
			.append("/")
			.append(m_installationCode.getCode())
			.toString();
	}
	
	public String toString(){
		return new StringBuffer()
			.append(m_messageCode)
			.append("@")
			.append(m_productCode.getCode())
			.append("/")
			.append(m_installationCode.getCode())
			.toString();
	}
	
	/**
	 * Joins the codes with a dash, e.g. "P-I". ProxyRequestQueueFactory prefixes this with the
	 * proxy id to key each queue thread and to name its backup file.
	 */
	public String getClientRequestorId(){
		return new StringBuffer()
			.append(getProductCode().getCode())
			.append("-")
			.append(getInstallationCode().getCode())
			.toString();
	}

	public String getMessageType() {
		return m_messageType;
	}
	
}
