package com.sydalia.infra.setup.requests.parallel;

import com.sydalia.infra.setup.core.parallel.ParallelAction;
import com.sydalia.infra.setup.core.parallel.ParallelRequest;
import com.sydalia.infra.setup.core.parallel.ParallelSessions;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.requests.progress.ErrorSignal;
import com.sydalia.shared.util.session.Session;
import com.sydalia.shared.util.session.SessionManager;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;

import org.jdom.Element;

/**
* this is "end of session for parallel servers" request - called when user closes a GUI
* reacts by informing session "end of session" and signalling the cause of this to the session's error signal
*/
public class RequestParallelEnd implements InterfaceRequestXml
{
	public static final String REQUEST_TYPE = "parallel-end";
	public static final String GUI_SHUT = "gui-shut";

	public InputStream getReturnedStream() throws Throwable
	{
		return null;
	}

	/**
	 * Marks the session ended in the parallel registry first, then raises the error signal so code
	 * waiting on it sees why.
	 */
	public void doWork(Element in, Element out) throws Throwable
	{
		String session_id = XmlUtility.getChildTextMandatory(in, "session-id");
		//end of session for parallel server
		ParallelRequest information = new ParallelRequest(session_id, ParallelAction.SESSION_END);
		ParallelSessions instance = ParallelSessions.getInstance();
		instance.update(information);
	
		//signal session error
		signalSessionError(session_id);
	}
	
	/**
	 * Does nothing if the session or its "__button_monitor" error signal is missing, so a repeated
	 * or late call is harmless.
	 */
	public static void signalSessionError(String session_id) throws PssInternalException
	{
		Session session = SessionManager.getSession(session_id, false);
		if (null == session)
			return;
		ErrorSignal signal = (ErrorSignal)session.getSessionObject("__button_monitor", false);
		if (null == signal)
			return;
		InfraException error = new InfraException(null, "session " + session_id + " terminated. Maybe GUI was forcely closed.");
		// The gui-shut flag lets the receiver tell this forced end apart from a real failure.
		error.setInternalData(GUI_SHUT, "true");
		signal.setError(error);
	}
}
