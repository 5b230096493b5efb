package com.sydalia.shared.util.cli;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.ParametersXml;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.ui.UiMessages;

import java.io.InputStream;

import org.jdom.Element;

/**
 * A command line action of a product, run as a request: the request's parameters and user are
 * read, the user's permission is verified, the action runs, and the messages it added are the
 * answer.
 */
public abstract class ProductCliAction implements InterfaceRequestXml
{
	private Parameters m_parameters;
	private UserPermissionsManager m_userPermissionsManager;
	/**
	 * Never reset, so a second doWork on the same object answers the earlier messages as well.
	 */
	private UiMessages m_messages = new UiMessages();

	protected abstract void verifyPermission() throws PssInternalException;

	protected abstract void doCli() throws PssInternalException;

	public void doWork(Element request, Element response) throws Throwable
	{
		// Parameters and permissions are set before verifyPermission and doCli run. Before doWork,
		// both getters return null.
		m_parameters = ParametersXml.produce(request, false);
		m_userPermissionsManager = new UserPermissionsManager(request);
		// An exception here stops the action before doCli runs, and no messages are added to the
		// response.
		verifyPermission();
		doCli();
		// Messages reach the response only after doCli returns; if it throws, none are added.
		response.addContent(m_messages.toXml());
	}

	public InputStream getReturnedStream() throws Throwable
	{
		// This action answers only through the response element and never returns a stream.
		return null;
	}

	protected Parameters getParameters()
	{
		return m_parameters;
	}

	protected UserPermissionsManager getUserPermissionsManager()
	{
		return m_userPermissionsManager;
	}

	protected void addMessage(UiMessage message) throws PssInternalException
	{
		m_messages.add(message);
	}
}
