/*
 * Loads a zip of updates that is already placed under the distribution folder. The requested name
 * is resolved under "distribution", checked to stay inside it, and loaded through
 * UpdateLocalLoader. The session's UpdateManager then refreshes its update list, and the zip is
 * deleted. The response lists the ids to preselect, narrowed by getIdsToSelect.
 */
package com.sydalia.infra.update.requests.apply;

import com.sydalia.infra.update.core.Update;
import com.sydalia.infra.update.core.UpdateManager;
import com.sydalia.infra.update.core.UpdatesIds;
import com.sydalia.infra.update.core.UpdatesSet;
import com.sydalia.infra.update.core.load.UpdateLoader;
import com.sydalia.infra.update.core.load.UpdateLocalLoader;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.File;
import java.io.IOException;

import org.jdom.Element;

public class RequestLoadLocalUpdatesZip extends GuiApiProgress
{
	/* (non-Javadoc)
	 * @see com.sydalia.shared.util.requests.progress.GuiApiProgress#performRequest(org.jdom.Element, org.jdom.Element)
	 */
	@Override
	public void performRequest(Element request, Element response) throws PssInternalException
	{
		Update.verifyPermissions(request, false);
		String fileName = XmlUtility.getChildTextMandatory(request, FILE);
		String filePath = "distribution/" + fileName;
		// For example, "../x.zip" resolves outside distribution and is rejected before anything is
		// loaded.
		if (!isInsideFolder(new File("distribution"), new File(filePath)))
			throw new InfraException(null, "security error");
		UpdateLocalLoader loader = new UpdateLocalLoader(this);
		UpdatesIds ids = loader.loadUpdatesZip(filePath);

		UpdateManager updateManager = UpdateManager.getFromSession(getSession());
		// The refresh follows the load, so the manager's list includes the updates just loaded.
		updateManager.refreshUpdatesList();
		
		new File(filePath).delete();

		ids = getIdsToSelect(ids);
		
		response.addContent(ids.toXml());
		
		updateProgressCompleted(this);
	}


	
	
	/**
	 * Compares canonical paths, which resolve ".." segments. The base gets a trailing separator,
	 * so "distribution2/x" does not pass as a match for "distribution". Any IOException counts as
	 * outside the folder.
	 */
	private static boolean isInsideFolder(File base, File file)
	{
		try
		{
			String basePath = base.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e)
		{
			return false;
		}
	}


	/**
	 * Loads full update objects for the ids, keeps only the newest, then keeps those reported by
	 * getNotInstalledOnEntireI3; each step narrows the previous result.
	 */
	private UpdatesIds getIdsToSelect(UpdatesIds ids) throws PssInternalException
	{
		UpdatesSet updates = UpdateLoader.loadUpdates(ids);
		updates = updates.getOnlyNewest();
		updates = updates.getNotInstalledOnEntireI3();

		return updates.getUpdatesIds();
	}




	/**
	 * The request code
	 */
	public final static String REQUEST_CODE = "load-local-updates-zip";
	
	public static final String FILE = "file";
}
