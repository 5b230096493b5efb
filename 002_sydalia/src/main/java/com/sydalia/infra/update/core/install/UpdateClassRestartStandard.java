/*
 * Standard update class for an update that restarts the server's infrastructure by replacing its
 * packages. On a server without the main infrastructure type, install stages the manifest's
 * packages and copies those relevant to the server, each with its .rsa signature file. It then
 * runs the restart script through the setup API, ignoring script errors, and waits for the
 * listener to start within the manifest's restart timeout. restart stages and runs the script
 * without the copies, and there a script failure propagates. The get-from-cd flag read in
 * initialize picks the package source paths.
 */
package com.sydalia.infra.update.core.install;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.components.installers.server.ListenerStartupWait;
import com.sydalia.infra.update.core.Update;
import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.infra.update.core.api.UpdateClassUtilities;
import com.sydalia.infra.update.core.load.UpdateLoader;
import com.sydalia.infra.update.core.load.UpdatePackages;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.update.InterfaceUpdateClassRestart;
import com.sydalia.shared.util.update.InterfaceUpdateClassUtilities;
import com.sydalia.shared.util.xml.XmlPrinter;
import com.sydalia.shared.util.xml.XmlUtility;

import org.jdom.Element;

public class UpdateClassRestartStandard implements InterfaceUpdateClassRestart {
	private boolean m_getFromCd;

	@Override
	public void initialize(Element parameters) throws PssInternalException {
		// The get-from-cd child is mandatory. initialize must run before install or restart, since
		// both read the flag.
		m_getFromCd = XmlUtility.getChildTextMandatoryAsBoolean(parameters, "get-from-cd");
	}

	@Override
	public void createPreActionItems(InterfaceUpdateClassUtilities utilities) throws PssInternalException {
	}

	@Override
	public void install(InterfaceUpdateClassUtilities utilities) throws PssInternalException {
		DbServer server = DbServer.loadById(utilities.getCurrentServerId(), true);

		// Servers with the main infrastructure type are left unchanged by install.
		if (RegisteredProductInfrastructure.TYPE_MAIN.isInstalled(server, false)) {
			return;
		}

		replacePackages(utilities, true);

		// The cast requires utilities to be the concrete UpdateClassUtilities, which supplies
		// getGuiApi; any other implementation throws ClassCastException here.
		UpdateClassUtilities utilEx = (UpdateClassUtilities) utilities;

		String updateId = utilities.getUpdateId();
		Update update = UpdateLoader.loadUpdate(new UpdateId(updateId));
		// The wait limit comes from this update's own manifest.
		long timeout = update.getManifest().getI3fpRestartTimeout();

		ListenerStartupWait listener = new ListenerStartupWait(server, false, utilEx.getGuiApi(), true);
		listener.waitForStartup(timeout, false);
	}

	@Override
	public void rollback(Throwable error, InterfaceUpdateClassUtilities utilities) throws PssInternalException {
	}

	@Override
	public long getDiskSpaceRequirements(InterfaceUpdateClassUtilities utilities) throws PssInternalException {
		return utilities.diskSpaceStandard();
	}

	@Override
	public void restart(InterfaceUpdateClassUtilities utilities) throws PssInternalException {
		replacePackages(utilities, false);
	}

	private void replacePackages(InterfaceUpdateClassUtilities utilities, boolean isProxy) throws PssInternalException {
		UpdatePackages packages = getPackages(utilities, isProxy);
		DbProxy proxy = DbProxy.loadById(utilities.getCurrentServerProxyId(), true);

		// The package XML depends on the proxy, the get-from-cd flag and the isProxy path; the
		// same string is passed twice to the script.
		String xmlString = new XmlPrinter(packages.toXml(true, proxy, m_getFromCd, isProxy)).toString();

		String identification = "in-restart-update";
		try {
			// timeout of 5 minutes
			utilities.runExistingScriptOnCurrentServerSetupApi(identification, xmlString, xmlString, "IN", "FP",
					300000);
		} catch (PssInternalException e) {
			// On the install path a script error is only traced, and install still goes on to wait
			// for the listener; on the restart path it is rethrown.
			if (isProxy) {
				SetupLogger.trace(e, "ignoring restart script error");
			} else {
				throw e;
			}
		}
	}

	private UpdatePackages getPackages(InterfaceUpdateClassUtilities utilities, boolean isProxy)
			throws PssInternalException {
		DbServer server = DbServer.loadById(utilities.getCurrentServerId(), true);
		String updateId = utilities.getUpdateId();
		Update update = UpdateLoader.loadUpdate(new UpdateId(updateId));
		UpdatePackages packages = update.getManifest().getPackages();

		// Every package is copied to staging, including ones later found not relevant to this
		// server.
		for (String localFile : packages.getPackages()) {
			utilities.packageCopyToStaging(localFile, m_getFromCd);
		}

		FilesHandler handler = new FilesHandler(server);
		UpdatePackages packagesForExtract = new UpdatePackages(update.getId());
		// Only packages relevant to the server go into the returned set, so the script XML lists
		// just those.
		for (String localFile : packages.getPackages()) {
			boolean relevant = UpdatePackages.isRelevant(server, localFile);
			if (!relevant) {
				continue;
			}

			packagesForExtract.addPackage(localFile);

			// Only the install path copies files from the proxy-side path to the server, using the
			// package's own name as the destination path.
			if (isProxy) {
				String sourceFilePath = UpdatePackages.getFilePath(update.getId(), m_getFromCd, localFile,
						server.getProxy());
				String destinationFilePath = localFile;
				handler.transferFileAlways(sourceFilePath, destinationFilePath);

				// transfer the signature file along with the package
				handler.transferFileAlways(sourceFilePath + ".rsa", destinationFilePath
						+ ".rsa");
			}
		}

		return packagesForExtract;
	}

}
