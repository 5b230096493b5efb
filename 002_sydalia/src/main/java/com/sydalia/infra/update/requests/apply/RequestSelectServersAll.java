package com.sydalia.infra.update.requests.apply;

import com.sydalia.infra.update.core.UpdateManager;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.xml.XmlUtility;

import org.jdom.Element;

/*
 * Called once the user checks or unchecks the update of all the servers in the i3.
 */
public class RequestSelectServersAll extends GuiApiProgress
{
	/* (non-Javadoc)
	 * @see com.sydalia.shared.util.requests.progress.GuiApiProgress#performRequest(org.jdom.Element, org.jdom.Element)
	 */
	@Override
	public void performRequest(Element request, Element response) throws PssInternalException
	{
		boolean checked;
		UpdateManager updateMan;
		
		// "checked" is mandatory; a missing value fails before the session is read.
		checked = XmlUtility.getChildTextMandatoryAsBoolean(request, CHECKED);
		updateMan = UpdateManager.getFromSession(getSession());
		// True selects every server and false clears the whole selection; no single server is
		// changed here.
		if (checked)
			updateMan.setServersSelectAll();
		else
			updateMan.setServersClearAllSelection();
		updateProgressCompleted(this);
	}

	
	
	




	/**
	 * The request code
	 */
	public static final String REQUEST_CODE = "select-servers-all";
	
	
	
	public final static String CHECKED = "checked";
	
}
