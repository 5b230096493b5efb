/*
 * Handles the request that installs an update onto the servers and reports progress through the
 * inherited progress mechanism. It checks permissions, clears earlier server-installation progress
 * for this request, lets the session's update manager install with this request as progress
 * reporter, then marks progress completed.
 */
package com.sydalia.infra.update.requests.apply;

import com.sydalia.infra.update.core.Update;
import com.sydalia.infra.update.core.UpdateManager;
import com.sydalia.infra.update.core.install.ProgressServersInstallations;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.session.Session;

import org.jdom.Element;

/*
 * The request handler for the installation of the update to the servers.
 */
public class RequestInstallUpdate extends GuiApiProgress
{
	/* (non-Javadoc)
	 * @see com.sydalia.shared.util.requests.progress.GuiApiProgress#performRequest(org.jdom.Element, org.jdom.Element)
	 */
	@Override
	public void performRequest(Element request, Element response) throws PssInternalException
	{
		Update.verifyPermissions(request, false);
		final Session session = getSession();
		ProgressServersInstallations.deleteFromSession(this);
		final UpdateManager updateMan = UpdateManager.getFromSession(session);
		updateMan.install(this);
		// Reached only when install returns normally, so an exception from install propagates
		// without completion being reported.
		updateProgressCompleted(this);
	}

	
	
	
	
	
	

	/**
	 * The request code
	 */
	public static final String REQUEST_CODE = "install-update";
}
