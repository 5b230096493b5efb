/*
 * Toggles one server in the session's update selection. The request supplies a server id and a
 * checked flag. The server is loaded from the database by that id, and
 * UpdateManager.setServersChangeSelection applies the change with progress reported to this
 * request. Progress is then marked completed.
 */
package com.sydalia.infra.update.requests.apply;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.update.core.UpdateManager;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.xml.XmlUtility;

import org.jdom.Element;

public class RequestSelectServers extends GuiApiProgress
{
	/* (non-Javadoc)
	 * @see com.sydalia.shared.util.requests.progress.GuiApiProgress#performRequest(org.jdom.Element, org.jdom.Element)
	 */
	@Override
	public void performRequest(Element request, Element response) throws PssInternalException
	{
		final UpdateManager updateMan = UpdateManager.getFromSession(getSession());
		boolean checked = XmlUtility.getChildTextMandatoryAsBoolean(request, CHECKED);
		int serverId = XmlUtility.getChildTextMandatoryAsInt(request, SERVER_ID);
		DbServer server = DbServer.loadById(serverId, true);
		updateMan.setServersChangeSelection(this, server, checked);
		updateProgressCompleted(this);
	}

	
	
	
	
	


	/**
	 * The request code
	 */
	public static final String REQUEST_CODE = "select-servers";

	
	/**
	 * Both child elements are mandatory; server-id is parsed as an int and checked as a boolean.
	 */
	public static final String SERVER_ID = "server-id";
	public static final String CHECKED = "checked";
	
}
