/*
 * Applies a check or uncheck to a group of updates in the session's UpdateManager. Update ids are
 * read from the updates-ids part of the request, and the mandatory checked flag gives the
 * direction. setAppliedUpdateChangeSelection applies it with progress reported to this request,
 * and progress is then marked completed.
 */
package com.sydalia.infra.update.requests.apply;

import com.sydalia.infra.update.core.UpdateManager;
import com.sydalia.infra.update.core.UpdatesIds;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.xml.XmlUtility;

import org.jdom.Element;

/*
 * Called when the user checks or unchecks one of the updates.
 */
public class RequestSelectUpdates extends GuiApiProgress
{
	/* (non-Javadoc)
	 * @see com.sydalia.shared.util.requests.progress.GuiApiProgress#performRequest(org.jdom.Element, org.jdom.Element)
	 */
	@Override
	public void performRequest(Element request, Element response) throws PssInternalException
	{
		boolean checked;
		UpdateManager updateMan;
		
		updateMan = UpdateManager.getFromSession(getSession());
		// UpdatesIds is built from the request under IDS, so a single request can change the
		// selection of several updates at once.
		UpdatesIds updatesIds = new UpdatesIds(request, IDS);
		checked = XmlUtility.getChildTextMandatoryAsBoolean(request, CHECKED);
		updateMan.setAppliedUpdateChangeSelection(this, updatesIds, checked);
		updateProgressCompleted(this);
	}


	
	
	/**
	 * The request code
	 */
	public final static String REQUEST_CODE = "select-updates";

	
	
	/**
	 * IDS names where the update ids sit in the request; CHECKED names the mandatory boolean child
	 * element.
	 */
	public static final String IDS = "updates-ids";
	public static final String CHECKED = "checked";
	

}
