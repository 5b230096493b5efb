/*
 * Carries a single resource change (code, text, language code, product code) to a proxy as a
 * serialized object and applies it there. sendToProxy writes this object into the request. The
 * receiving side calls produce to read it back, then saveInProxyJvm to store the text.
 */
package com.sydalia.shared.util.ui;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.streams.EnhancedObjectStream;

import java.io.InputStream;
import java.io.Serializable;

public class ResourceUpdater implements Serializable
{
	static final long serialVersionUID = 6235981782355160162L;
	
	private String m_code;
	private String m_text;
	/**
	 * Kept as a plain language code and turned into a UiLanguage only when saving. A null code
	 * becomes the default language at that point.
	 */
	private String m_language;
	private String m_productCode;
	
	public ResourceUpdater(String code, String text, String language, String productCode)
	{
		m_code = code;
		m_text = text;
		m_language = language;
		m_productCode = productCode;
	}
	
	public void sendToProxy(DbProxy dbProxy) throws PssInternalException
	{
		Requestor requestor = new Requestor(
				"in-main-simple-handler-with-user", 
				new StringBuffer().append("/proxy/").append(dbProxy.getId()).toString());
		requestor.addRequest("update-ui-resource");
		requestor.sendRequests(EnhancedObjectStream.getObjectAsStream(this));
	}
	
	public static ResourceUpdater produce(InputStream in) throws PssInternalException
	{
		ResourceUpdater updater = (ResourceUpdater)EnhancedObjectStream.getObjectFromStream(in);
		return updater;
	}
	
	public void saveInProxyJvm() throws PssInternalException
	{
		new UiMessageConstants(new UiLanguage(m_language)).
		setConstantOnLocalProxy(m_productCode, m_code, m_text);
	}
}
