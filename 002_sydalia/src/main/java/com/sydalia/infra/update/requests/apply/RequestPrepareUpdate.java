/*
 * Handles "prepare-update". It has the session's UpdateManager prepare for installation, with
 * progress reported through this request, and then marks progress completed. It reads nothing
 * specific from the request and adds nothing to the response.
 */
package com.sydalia.infra.update.requests.apply;

import com.sydalia.infra.update.core.UpdateManager;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;

import org.jdom.Element;

public class RequestPrepareUpdate extends GuiApiProgress
{
	/* (non-Javadoc)
	 * @see com.sydalia.shared.util.requests.progress.GuiApiProgress#performRequest(org.jdom.Element, org.jdom.Element)
	 */
	@Override
	public void performRequest(Element request, Element response) throws PssInternalException
	{
		final UpdateManager updateMan = UpdateManager.getFromSession(getSession());
		updateMan.prepareForInstall(this);
		updateProgressCompleted(this);
	}

	
	
	
	
	
	

	/**
	 * The request code
	 */
	public static final String REQUEST_CODE = "prepare-update";
}
