/*
 * Prepares the session's UpdateManager for a restart and returns any timeout it reports.
 * prepareForRestart receives this request for progress. A non-zero result is added to the response
 * as a timeout element before progress is completed.
 */
package com.sydalia.infra.update.requests.apply;

import com.sydalia.infra.update.core.UpdateManager;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;

import org.jdom.Element;

/*
 * Prepare to the restart of the i3 update.
 */
public class RequestRestartPrepare extends GuiApiProgress
{

	/* (non-Javadoc)
	 * @see com.sydalia.shared.util.requests.progress.GuiApiProgress#performRequest(org.jdom.Element, org.jdom.Element)
	 */
	@Override
	public void performRequest(Element request, Element response) throws PssInternalException
	{
		final UpdateManager updateMan = UpdateManager.getFromSession(getSession());
		long timeout = updateMan.prepareForRestart(this, false);
		// A result of 0 adds no element; for example, 30000 is sent as a timeout element with text
		// "30000".
		if (timeout != 0)
			response.addContent(new Element(TIMEOUT).setText(Long.toString(timeout)));
		updateProgressCompleted(this);
	}
	
	

	


	/**
	 * The request code
	 */
	public final static String REQUEST_CODE = "prepare-restart";
	public static final String TIMEOUT = "timeout";
}
