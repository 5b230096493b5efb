/*
 * Starts update handling when the user picks a mode. It clears the updates cache and reads the
 * client machine, mode and login user id from the request. It then builds a new UpdateManager for
 * them, stores it in the session, and starts parallelNotify. Most other requests in this package
 * later fetch that manager with UpdateManager.getFromSession.
 */
package com.sydalia.infra.update.requests.apply;

import com.sydalia.infra.update.core.I3UpdateMode;
import com.sydalia.infra.update.core.UpdateManager;
import com.sydalia.infra.update.core.UpdatesCache;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.xml.XmlUtility;

import org.jdom.Element;

/*
 * Handle when the user selects the update mode.
 */
public class RequestSelectUpdateMode extends GuiApiProgress
{
	/* (non-Javadoc)
	 * @see com.sydalia.shared.util.requests.progress.GuiApiProgress#performRequest(org.jdom.Element, org.jdom.Element)
	 */
	@Override
	public void performRequest(Element request, Element response) throws PssInternalException
	{
		I3UpdateMode mode;
		String modeStr;
		String clientMachine;
		
		// The cache is cleared before the new manager is built, so the manager starts without
		// cached entries from earlier work.
		UpdatesCache.clearCache();
		clientMachine = XmlUtility.getChildTextMandatory(request, CLIENT_MACHINE);
		modeStr = XmlUtility.getChildTextMandatory(request, MODE);
		// The mode text is mandatory and is turned into an I3UpdateMode by produce.
		mode = I3UpdateMode.produce(modeStr);
		int userId = XmlUtility.getChildTextMandatoryAsInt(request, "login-user-id");
		
		final UpdateManager updateMan = new UpdateManager(userId, mode, new UiLanguage(request));
		
		updateMan.setClientMachine(clientMachine);
		
		// The manager is stored before parallelNotify, so it is already in the session when
		// notification starts.
		this.setSessionObjectByClass(updateMan);
		updateMan.parallelNotify(this, true);
		
		updateProgressCompleted(this);
	}


	

	






	

	


	/**
	 * These are the mandatory child elements: MODE holds the mode text and CLIENT_MACHINE the
	 * machine name passed to setClientMachine.
	 */
	public static final String MODE = "mode";
	public static final String CLIENT_MACHINE = "setup-client-machine";

	/**
	 * The request code
	 */
	public static final String REQUEST_CODE = "update-select-mode";
	
}
