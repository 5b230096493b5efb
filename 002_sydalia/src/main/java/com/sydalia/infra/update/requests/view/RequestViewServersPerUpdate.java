/*
 * Streams, for one mandatory update id, the servers paired with that update, after a permission
 * check. Ids that begin with _base_ stand for a base version rather than a real update: the rest
 * of the id is taken as the version and looked up through ServersVersions. Any other id is parsed
 * and loaded as an update. On both paths the installation details are filled in before the list is
 * printed.
 */
package com.sydalia.infra.update.requests.view;

import com.sydalia.infra.update.core.Update;
import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.infra.update.core.load.UpdateLoader;
import com.sydalia.infra.update.core.server.ServerUpdatePairList;
import com.sydalia.infra.update.core.version.ServersVersions;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.InterfaceRequestStreaming;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;
import java.io.PrintStream;

import org.jdom.Element;

public class RequestViewServersPerUpdate implements InterfaceRequestStreaming
{
	public static final String REQUEST_CODE =  "updates-view-per-server";

	public static final String UPDATE_ID = "update-id";

	public void writeStreamingResult(Element requestXml, PrintStream printStream) throws PssInternalException
	{
		Update.verifyPermissions(requestXml, true);

		UiLanguage uiLanguage = new UiLanguage(requestXml);
		String updateIdString = XmlUtility.getChildTextMandatory(requestXml, UPDATE_ID);

		ServerUpdatePairList serverUpdates;
		if (updateIdString.startsWith("_base_")) {
			// this is the base version "update"

			// parse version number
			String version = updateIdString.substring("_base_".length());
			// For example "_base_9.6" yields the version string "9.6", and an id of exactly
			// "_base_" yields an empty version string.
			serverUpdates = new ServersVersions(false).getServerUpdatePairs(version);
		} else {
			// this is a normal update

			UpdateId updateId = new UpdateId(updateIdString);
			Update update = UpdateLoader.loadUpdate(updateId);
			serverUpdates = update.getServersPerUpdate(null);
		}

		// Done after either branch, so base-version and normal-update lists are both printed with
		// their installation details.
		serverUpdates.fillInstallationsDetails();

		serverUpdates.print(uiLanguage, requestXml, printStream);
	}

	@Override
	public InputStream getReturnedStream() throws Throwable
	{
		return null;
	}

}
