package com.sydalia.alerts.settings.handlers;

import com.sydalia.infra.message.entities.JaxbRowset;
import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Document;
import org.jdom.Element;

/**
 * A request that changes settings: absorb applies the change in the main, distributeToProxies
 * sends it on to the proxies, then buildResponse answers.
 */
public abstract class AlertsGUIRequestUpdateHandler extends AlertsGUIRequestGetHandler
{
	public abstract void absorb(JaxbRowset responseRowset) throws PssInternalException;

	public abstract void distributeToProxies() throws PssInternalException;

	/**
	 * @return the request that the proxies get, or null for a change that the proxies don't get
	 */
	protected abstract Document prepareProxyRequestDocument() throws PssInternalException;

	/**
	 * The main absorbs the change before it is sent to the proxies. If absorb throws, nothing is
	 * distributed and no response is built.
	 */
	protected void handle(JaxbRowset responseRowset) throws PssInternalException
	{
		absorb(responseRowset);
		distributeToProxies();
		buildResponse(responseRowset);
	}

	/**
	 * @return a new document with the root of the GUI's document (its attributes and login user)
	 * and a copy of the request in hand, which a handler may then change
	 */
	protected Document prepareInitialProxyRequestDocument()
	{
		Element guiRoot = getRequestDocument().getRootElement();
		Element root = new Element(guiRoot.getName());
		for (Object attribute : guiRoot.getAttributes())
		{
			// Attributes and elements are cloned because a JDOM node may have only one parent.
			// Adding the GUI document's own nodes would fail.
			root.setAttribute((org.jdom.Attribute) ((org.jdom.Attribute) attribute).clone());
		}
		Element user = guiRoot.getChild("login-user-id");
		// A GUI document without login-user-id gives a root without one.
		if (user != null)
		{
			root.addContent((Element) user.clone());
		}
		root.addContent((Element) getRequestElement().clone());
		return new Document(root);
	}
}
