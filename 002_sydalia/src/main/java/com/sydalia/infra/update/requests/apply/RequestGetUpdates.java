/*
 * Answers "get-updates" as a progress-tracked request. After a permission check, it asks the
 * session's UpdateManager for its applied updates, passing this request as the progress sink. It
 * turns them into XML in the request's language, appends that to the response, and then marks
 * progress completed.
 */
package com.sydalia.infra.update.requests.apply;

import com.sydalia.infra.update.core.Update;
import com.sydalia.infra.update.core.UpdateManager;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.ui.UiLanguage;

import org.jdom.Element;

public class RequestGetUpdates extends GuiApiProgress
{
	/* (non-Javadoc)
	 * @see com.sydalia.shared.util.requests.progress.GuiApiProgress#performRequest(org.jdom.Element, org.jdom.Element)
	 */
	@Override
	public void performRequest(Element request, Element response) throws PssInternalException
	{
		Update.verifyPermissions(request, true);
		UpdateManager upMan = UpdateManager.getFromSession(getSession());
		UiLanguage lang = new UiLanguage(request);
		response.addContent(upMan.getAppliedUpdates(this).toXml(lang));
		// This comes last, so an exception above propagates without progress being marked
		// completed.
		updateProgressCompleted(this);
	}

	
	
	/**
	 * The request code
	 */
	public static final String REQUEST_CODE = "get-updates";
}
