/*
 * Reports the outcome of a restart. On the default from-updates path, it requires the restart
 * result file and restores the UpdateManager from its serialized form. It then returns that
 * manager's user id and checks the result XML for errors at every level. The file is archived as
 * .orig and removed, and the manager is reattached to a session when a session id is given. With
 * from-updates set to false, it only returns the user id stored in the session.
 */
package com.sydalia.infra.update.requests.apply;

import com.sydalia.infra.update.core.UpdateManager;
import com.sydalia.infra.upgrade.v96xToV963.UpgradeScriptV963;
import com.sydalia.shared.util.communication.CommunicationConnectException;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.session.Session;
import com.sydalia.shared.util.xml.XmlAnswer;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.File;
import java.io.InputStream;

import org.jdom.Element;

public class RequestRestartComplete implements InterfaceRequestXml
{
	/* (non-Javadoc)
	 * @see com.sydalia.shared.util.requests.InterfaceRequestXml#getReturnedStream()
	 */
	@Override
	public InputStream getReturnedStream() throws Throwable
	{
		return null;
	}

	/* (non-Javadoc)
	 * @see com.sydalia.shared.util.requests.InterfaceRequest#doWork(org.jdom.Element, org.jdom.Element)
	 */
	@Override
	public void doWork(Element request, Element response) throws Throwable
	{
		// Inside the upgrade-script JVM, the request is refused with a
		// CommunicationConnectException.
		if (UpgradeScriptV963.m_isUpgradeScriptJvm)
			throw new CommunicationConnectException("this is not i3fp listener", null);
		
		// When from-updates is absent, the default is true, so plain callers take the updates
		// path.
		boolean fromUpdates = XmlUtility.getChildTextAsBooleanWithDefault(request, "from-updates", true);
		
		if (fromUpdates)
			handleUpdatesRestart(request, response);
		else
			handleProgressRestart(request, response);
	}


	/**
	 * Reads the user id from the session under "__USER_ID" and returns it in a USER_ID element.
	 */
	private void handleProgressRestart(Element request, Element response) throws PssInternalException
	{
		final Session session = GuiApi.getSession(request);
		Integer userId = (Integer)session.getSessionObject("__USER_ID", true);
		
		response.addContent(new Element(ELEMENT_USER_ID).setText(userId.toString()));
	}


	private void handleUpdatesRestart(Element request, Element response) throws PssInternalException
	{
		UpdateManager updateMan;
		Element answer;


		// Without the result file, the request fails with its own error number before the manager
		// is deserialized.
		if (!new File(RequestRestartStart.RESTART_FILE).exists())
		{
			InfraException ex = new InfraException(null, "file not created");
			ex.setErrorNumber(21337);
			throw ex;
		}
		updateMan = UpdateManager.getFromSerialized();
		
		// The user id is appended before the result file is parsed and checked.
		response.addContent(new Element(ELEMENT_USER_ID).setText(Integer.toString(updateMan.getUserId())));
	

		try
		{
			XmlBuilder builder = new XmlBuilder(RequestRestartStart.RESTART_FILE);
			answer = builder.getRoot();
			XmlAnswer.checkNoErrorAllLevels(answer);
		} catch (Exception e)
		{
			// Any parse failure or error found in the answer goes to produceRestartFailedError,
			// which throws, so the return after it is never reached.
			produceRestartFailedError(e);
			return;
		} finally
		{
			// On success and failure alike, the result file is copied to .orig and then removed,
			// so a later restart-complete fails at the existence check.
			new EnhancedFile(RequestRestartStart.RESTART_FILE).copyToFile(RequestRestartStart.RESTART_FILE+".orig");
			new File(RequestRestartStart.RESTART_FILE).delete();
		}
		
		// The restored manager is put into the session only when the request carries a session id.
		if (request.getChild("session-id") != null)
		{
			Session session = GuiApi.getSession(request);
			session.setSessionObjectByClass(updateMan);
		}
	}

	/**
	 * Wraps any exception in an InfraException with a fixed error number and the cause's message
	 * as parameter "internal", and always throws it.
	 */
	public static void produceRestartFailedError(Exception e) throws PssInternalException
	{
		InfraException updateException = new InfraException(e, "restart update failed");
		updateException.setErrorNumber(21325);
		updateException.setParameter("internal", e.getMessage());
		throw updateException;
	}

	/**
	 * The request code
	 */
	public static final String REQUEST_CODE = "restart-complete";
	
	
	public static final String ELEMENT_USER_ID = "USER_ID";
}
