package com.sydalia.infra.actionitem.requests;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.db.manage.PmdbManager;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.xml.XmlUtility;

import org.jdom.Element;

/**
 * This class is responsible for handling the "handle-action-items" request.
 * <p>
 * Formats:
 * <p>
 * The following query parameters (options) are used:
 * <ul>
 * <li><b>action</b>: "performed" or "run".
 * <li><b>login-user-id</b>: mandatory. The id of the invoking user.
 * </ul>
 */
public class RequestHandleActionItems extends GuiApiProgress
{
	public static final String ACTION_ELEMENT = "action";
	public final static String REQUEST_TYPE = "handle-action-items";
	
	public void performRequest(Element request, Element response) throws Throwable
	{
		PmdbManager pmdbManager = PmdbManager.getInstance();
		ActionItems schedules;
		boolean batchMode;
		UiLanguage language = UiLanguage.fromSession(this,request);
		// The action is read first but checked only after the items are loaded.
		String action = getRequestParameterValue(ACTION_ELEMENT);
		int loginUserId = XmlUtility.getChildTextMandatoryAsInt(request, "login-user-id");
		// Before the DB is ready, batch mode is forced off and items come from PmdbManager; the
		// registry is not read.
		if (!pmdbManager.isReady()) {
			// DB is not ready yet
			schedules = pmdbManager.actionItemsList(request);
			batchMode = false;
		}
		else {
			// get batchMode
			batchMode = RequestBatchModeGet.getBatchMode(request);
			UserPermissionsManager permissionsManager = new UserPermissionsManager(request);
			schedules = ActionItems.getItemsByRequest(request, true, permissionsManager);
		}
		if (action.equals("performed")) {
			schedules.invokePerformed(batchMode, this,language,loginUserId,true);
		} else if (action.equals("run")) {
			// Each run gets a new, empty Parameters.
			schedules.invokeExecute(batchMode, this,language, loginUserId, new Parameters());
		} else {
			// Any action other than "performed" or "run" fails here, and progress is then never
			// marked completed.
			throw new InfraException(null,new StringBuffer().append("invalid action ").append(action).toString());
		}
		// Completion is reported only after the chosen action returns.
		GuiApiProgress.updateProgressCompleted(this);
	}
}
