/*
 * Handles the prepare-from-cli request by rebuilding an update manager from the mandatory
 * manager-data element and asking it to prepare for install. If that yields any action items, they
 * are listed, with the user permissions built from the request, to a timestamped XML file under
 * infra/cli2/output. The file's path goes back in the response as action-items-file.
 */
package com.sydalia.infra.update.requests.internal;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.update.core.UpdateManager;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;

import org.jdom.Element;

public class RequestPrepareFromCli implements InterfaceRequestXml
{
	public static final String REQUEST_CODE = "prepare-from-cli";
	public static final String ACTION_ITEMS_FILE = "action-items-file";

	@Override
	public InputStream getReturnedStream() throws Throwable
	{
		return null;
	}

	@Override
	public void doWork(Element requestXml, Element responseXml) throws Throwable
	{
		MainThread.setMainThread(true);

		Element updateManagerElement = XmlUtility.getChildMandatory(requestXml, "manager-data");
		UpdateManager updateManager = UpdateManager.getFromXml(updateManagerElement);
		ActionItems actionItems = updateManager.prepareForInstall(null);
		// With no action items the response gets no action-items-file element and no file is
		// written, so callers must read its absence as nothing to do.
		if (actionItems.getSize() == 0) return;

		// The time-based suffix gives each run its own file name as long as the timestamps differ.
		String outputFile = "infra/cli2/output/pre_update_action_items_" + new EnhancedTime().getTimeForFileName() + ".xml";
		UserPermissionsManager userPermissionsManager = new UserPermissionsManager(requestXml);
		actionItems.list(outputFile, userPermissionsManager);
		responseXml.addContent(new Element(ACTION_ITEMS_FILE).setText(outputFile));
	}
}
