/*
 * Gives the code of one update an object for acting on a current target server and on other
 * servers of its node: extracting packages with backup and rollback, running setup and patch
 * scripts, starting and stopping agents, querying databases, editing the registry, and handling
 * files, backups and commit markers. Most public methods first call logStatus and then delegate to
 * platform helpers. Calls build up state that is read back later: extracted packages per server
 * (for rollback and getAddtionalForLog), action items (getActionItems) and timestamped log
 * messages. Schema updates rebuild the table-definition folder on the PW focal server from
 * snapshot folders; the registry records which snapshot was applied last.
 */
package com.sydalia.infra.update.core.api;

import com.sydalia.db2.setup.components.RegisteredProductDb2;
import com.sydalia.db2.setup.components.installers.InstallerDb2Collector;
import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.actionitem.core.ActionItemOrigin;
import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.agents.core.Agents;
import com.sydalia.infra.agents.core.agent.AgentWithStatus;
import com.sydalia.infra.agents.core.sentry.SentryIndications;
import com.sydalia.infra.communication.services.CacheUpdate;
import com.sydalia.infra.db.DbActionItem;
import com.sydalia.infra.db.DbActionItems;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstallations;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceInstallation;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.InfraQueriesBuilder;
import com.sydalia.infra.files.core.TransferredFiles;
import com.sydalia.infra.files.core.actions.ExtractOnServer;
import com.sydalia.infra.files.core.distribution.DistributionSource;
import com.sydalia.infra.files.core.transferred.TransferredFile;
import com.sydalia.infra.registry.sync.QuickRegistryFileSync;
import com.sydalia.infra.renamemove.core.files.RemoteFolder;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.components.installers.server.ListenerStartupWait;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessDummy;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.registry.RegistryDefaultFile;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.infra.setup.core.scripts.result.ScriptResult;
import com.sydalia.infra.setup.core.scripts.result.ScriptResultDetect;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.infra.setup.core.types.os.flavors.FactoryOsFlavor;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavorWindows;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.infra.update.UpdateLogger;
import com.sydalia.infra.update.core.Update;
import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.infra.update.core.install.UpdatesApplyParameters;
import com.sydalia.infra.update.core.load.UpdateLoader;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.oracle.setup.components.installers.InstallerOracleCollector;
import com.sydalia.pw.setup.components.DbmsParameters;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.pw.setup.components.utils.SchemaInstallScript;
import com.sydalia.shared.retriever.BindVariable;
import com.sydalia.shared.util.agents.Agent;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.communication.CommunicationForI3FP;
import com.sydalia.shared.util.communication.CommunicationVerifier;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.files.FileExtractEventType;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.files.LocalFilesUtility;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.os.OsProcessesByAd;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.streams.EnhancedInputStream;
import com.sydalia.shared.util.streams.resource.ResourceStream;
import com.sydalia.shared.util.streams.resource.ScriptInputStreamFilter;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.sync.core.SyncFilesHandler;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.update.InterfaceUpdateClassUtilities;
import com.sydalia.shared.util.update.InterfaceUpdateInstance;
import com.sydalia.shared.util.update.InterfaceUpdateServer;
import com.sydalia.shared.util.xml.XmlAnswer;
import com.sydalia.shared.util.xml.XmlUtility;
import com.sydalia.shared.util.zip.EnhancedZipFile;

import java.io.File;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

public class UpdateClassUtilities implements InterfaceUpdateClassUtilities
{
	/**
	 * Snapshot folder names that getDdmlsCopyFolder turns into paths, so BASE_OR becomes
	 * "./products/dbms/files/tables_definition_BASE_OR/". createBaseFoldersForAllTypes fills
	 * BASE_PW with every file, BASE_OR only with files whose names contain "ortun", and BASE_UD
	 * only with those containing "udtun". They are also the registry defaults when no folder has
	 * been recorded yet.
	 */
	public static final String DDMLS_BASE_FOLDER_PW = "BASE_PW";
	private static final String DDMLS_BASE_FOLDER_OR = "BASE_OR";
	private static final String DDMLS_BASE_FOLDER_UD = "BASE_UD";
	/**
	 * Marker file written into a snapshot folder after its files were pushed;
	 * ddmlsCopyFolderIfRequired skips a non-first copy when this file is present.
	 */
	public static final String DDMLS_COPIED_INDICATION = "copy_complete.ind";

	/**
	 * Registry directory that holds the name of the last applied snapshot folder. The child "PW"
	 * serves the PW schema, and for DB2 and Oracle there is one child per DBMS instance, named by
	 * its translated id.
	 */
	public static final String REGISTRY_PATH_DDMLS = "/registry/products/infrastructure/update/ddmls/";
	public static final String PW_DDML_CHILD = "PW";

	/**
	 * Joins the update id and the schema code in PW snapshot folder names; update id U1 and schema
	 * code S give "U1_schema_S".
	 */
	public static final String SCHEMA_INFIX = "_schema_";

	private Update m_update;
	/**
	 * The current server. The *OnCurrentServer methods act on it, and its proxy limits every
	 * lookup of another server by name.
	 */
	private DbServer m_server;
	/**
	 * Action items gathered from the actionItemCreate* calls and from scripts run by
	 * runScriptOnCurrentServer; getActionItems returns this same object.
	 */
	private ActionItems m_items = new ActionItems();
	/**
	 * Packages extracted during this run, grouped per target server. saveExtractedFiles fills it,
	 * and packagesRollback, packagesRollbackRemove and getAddtionalForLog walk it.
	 */
	private Hashtable<DbServer, ExtractedFiles> m_extractedFiles = new Hashtable<DbServer, ExtractedFiles>();
	/**
	 * Timestamped lines added by logMessage, including the process lists from killProcesses;
	 * getAddtionalForLog appends them to its text.
	 */
	private StringBuffer m_logMessages = new StringBuffer();
	private UpdatesApplyParameters m_parameters;
	private Logger m_log;
	/**
	 * GuiApi handed to transfers, scripts and agent control for progress reporting; getGuiApi also
	 * returns it.
	 */
	private GuiApiWrapper m_guiApiWrapper;

	public UpdateClassUtilities(UpdatesApplyParameters parameters, Update update, DbServer server) throws PssInternalException
	{
		m_parameters = parameters;
		m_server = server;
		m_update = update;
		// The logger name is "com.sydalia.infra.update." followed by the update's string form.
		// logStatus checks the FINE level of this logger.
		m_log = LogService.loadLogger("com.sydalia.infra.update." + m_update, null, "IN", "FP", null, null, false, null);
		m_guiApiWrapper = new GuiApiWrapper(m_parameters, m_server);

		// The construction is logged too; getMessage then finds the constructor frame and reports
		// "<init>".
		logStatus();
	}

	/**
	 * When FINE is enabled, records which public method the update code called, together with the
	 * full call stack. Below FINE it returns before anything is built, so the stack capture costs
	 * nothing in normal runs.
	 */
	private void logStatus() throws PssInternalException
	{
		if (!m_log.isLoggerLevelEnabled(Level.FINE))
			return;

		// Created only to capture the current stack; it is logged and never thrown.
		InfraException stacktrace = new InfraException(null, "exception for call stack");
		String method = getMessage(stacktrace);

		m_log.fine(method, stacktrace);
	}

	/**
	 * Finds which public method called logStatus. The exception is created inside logStatus, so
	 * the first "UpdateClassUtilities." frame in its trace is logStatus itself, and the second is
	 * the caller. The method name is cut from after the prefix up to the "(". For a trace
	 * containing "at com.sydalia.infra.update.core.api.UpdateClassUtilities.logStatus(...)" and
	 * then "at ...UpdateClassUtilities.fileDeleteOnCurrentServer(...)", the result is
	 * "fileDeleteOnCurrentServer".
	 */
	private String getMessage(PssInternalException stacktrace) throws PssInternalException
	{
		String originalMessage = stacktrace.getMessageStackTrace();

		String prefix = "at com.sydalia.infra.update.core.api.UpdateClassUtilities.";
		int index = -1;

		index = originalMessage.indexOf(prefix);
		if (index == -1)
			return "unknown1";
		// Searching again from one character past the first match skips logStatus's own frame and
		// lands on its caller's frame.
		index = originalMessage.indexOf(prefix, index + 1);
		if (index == -1)
			return "unknown2";

		int startIndex = index + prefix.length();
		int endIndex = originalMessage.indexOf("(", startIndex);
		if (endIndex == -1)
			return "unknown3";

		String message = originalMessage.substring(startIndex, endIndex);
		return message;
	}

	public UpdatesApplyParameters getParameters()
	{
		return m_parameters;
	}

	/**
	 * Refreshes the main cache on demand; packageExtractOnServerWorker does the same after each
	 * extraction.
	 */
	public void updateCache() throws PssInternalException
	{
		logStatus();
		CacheUpdate.updateMainStandard();
	}

	/**
	 * The overloads fill in defaults, first event type UPDATE and then killUponLocked true, so a
	 * locked-file failure is retried once after processes are killed.
	 */
	public void packageExtractOnCurrentServer(String packageName, boolean getPackageFromCd) throws PssInternalException
	{
		packageExtractOnCurrentServer(packageName, getPackageFromCd, FileExtractEventType.UPDATE);
	}

	public void packageExtractOnCurrentServer(String packageName, boolean getPackageFromCd, FileExtractEventType eventType) throws PssInternalException
	{
		packageExtractOnCurrentServer(packageName, getPackageFromCd, eventType, true);
	}

	public void packageExtractOnCurrentServer(String packageName, boolean getPackageFromCd, FileExtractEventType eventType, boolean killUponLocked) throws PssInternalException
	{
		logStatus();
		packageExtractOnServer(m_server, packageName, getPackageFromCd, eventType, killUponLocked);
	}

	/**
	 * Backslashes become slashes before the path reaches FilesHandler, so "dir\x.txt" is sent as
	 * "dir/x.txt".
	 */
	public void fileDeleteOnCurrentServer(String file) throws PssInternalException
	{
		logStatus();

		FilesHandler filesHandler = new FilesHandler(m_server);
		file = replaceSlashToUnix(file);
		filesHandler.deleteFile(file);
	}

	public void folderDeleteOnCurrentServer(String folder) throws PssInternalException
	{
		logStatus();

		FilesHandler filesHandler = new FilesHandler(m_server);
		folder = replaceSlashToUnix(folder);
		filesHandler.deleteFileRecursive(folder);
	}

	/**
	 * Checks for existence first, so a missing folder is skipped rather than handed to
	 * deleteFileRecursive.
	 */
	public void folderDeleteOnCurrentServerIfExists(String folder) throws PssInternalException
	{
		logStatus();

		FilesHandler filesHandler = new FilesHandler(m_server);
		folder = replaceSlashToUnix(folder);
		if (filesHandler.fileExists(folder))
			filesHandler.deleteFileRecursive(folder);
	}

	public void folderCreateOnCurrentServer(String folder) throws PssInternalException
	{
		logStatus();

		FilesHandler filesHandler = new FilesHandler(m_server);
		folder = replaceSlashToUnix(folder);
		filesHandler.createDirectory(folder);
	}

	public void fileDeleteOnCurrentServerIfExists(String file) throws PssInternalException
	{
		logStatus();

		FilesHandler filesHandler = new FilesHandler(m_server);
		file = replaceSlashToUnix(file);
		if (filesHandler.fileExists(file))
			filesHandler.deleteFile(file);
	}

	/**
	 * Looks the server up by name on the current server's proxy and then follows the same path as
	 * the current-server overloads.
	 */
	public void packageExtractOnServer(String serverName, String packageName, boolean getPackageFromCd) throws PssInternalException
	{
		packageExtractOnServer(serverName, packageName, getPackageFromCd, FileExtractEventType.UPDATE);
	}

	public void packageExtractOnServer(String serverName, String packageName, boolean getPackageFromCd, FileExtractEventType eventType) throws PssInternalException
	{
		packageExtractOnServer(serverName, packageName, getPackageFromCd, eventType, true);
	}

	public void packageExtractOnServer(String serverName, String packageName, boolean getPackageFromCd, FileExtractEventType eventType, boolean killUponLocked) throws PssInternalException
	{
		logStatus();

		DbServer server = DbServer.loadByProxyAndName(m_server.getProxy(), serverName, false, true);
		packageExtractOnServer(server, packageName, getPackageFromCd, eventType, killUponLocked);
	}

	/**
	 * The update's manifest decides whether this extraction is recorded as supporting rollback.
	 */
	private void packageExtractOnServer(DbServer server, String packageName, boolean getPackageFromCd, FileExtractEventType eventType, boolean killUponLocked) throws PssInternalException
	{
		packageExtractOnServer(server, packageName, getPackageFromCd, m_update.getManifest().isRollbackSupport(), eventType, killUponLocked);
	}

	/**
	 * Tries the extraction once. If killUponLocked is set and the error is a locked-file error, it
	 * kills the matching processes on that server and retries once. The retry shows locked errors
	 * in the GUI and turns rollback support off, so the retry is recorded as not
	 * rollback-supported. Any other error, and any failure of the retry, is thrown.
	 */
	private void packageExtractOnServer(DbServer server, String packageName, boolean getPackageFromCd, boolean rollbackSupport, FileExtractEventType eventType, boolean killUponLocked) throws PssInternalException
	{
		try
		{
			packageExtractOnServerWorker(server, packageName, getPackageFromCd, false, rollbackSupport, eventType);
		}
		catch (PssInternalException e)
		{
			if (!killUponLocked)
				throw e;

			if (ExtractOnServer.isLockedError(e))
			{
				killProcesses(server, packageName);
				packageExtractOnServerWorker(server, packageName, getPackageFromCd, true, false, eventType);
			}
			else
				throw e;
		}
	}

	/**
	 * Probes the server's processes, keeps those that pass retainOnlyI3InstallationProcesses and
	 * retainOnlyNonInfra, logs them through logMessage (so they appear in getAddtionalForLog) and
	 * kills them.
	 */
	private void killProcesses(DbServer server, String packageName) throws PssInternalException
	{
		OsProcessesByAd processes = new OsProcessesByAd(server, "ad-i3-processes-probe");
		// The full list is captured before filtering, so the log shows both what was killed and
		// everything that was running.
		String all = processes.toString();
		processes.retainOnlyI3InstallationProcesses();
		processes.retainOnlyNonInfra();
		logMessage("killing processes due to locked file on package " + packageName + " on server " + server.getName() + "\nKilling processes:\n" + processes + "\nAll Processes:\n" + all);
		processes.kill();
	}

	/**
	 * Stages the package on the main server, backs up the files it will replace when the manifest
	 * supports rollback, transfers it to the target with override on, records it in
	 * m_extractedFiles and refreshes the main cache. The backup decision reads the manifest
	 * directly; the rollbackSupport argument only goes into the extraction record.
	 */
	private void packageExtractOnServerWorker(DbServer server, String packageName, boolean getPackageFromCd, boolean showLockedErrorsInGui, boolean rollbackSupport, FileExtractEventType eventType)
			throws PssInternalException
	{
		// prepare files to transfer (UI)
		packageName = packageName.trim();
		// Staging runs first, so the backup step below can take the package file from the
		// distribution source.
		packageCopyToStaging(packageName, getPackageFromCd);

		// backup first
		if (m_update.getManifest().isRollbackSupport())
			packageCreateBackup(server, packageName, getPackageFromCd, eventType);

		TransferredFile file = new TransferredFile(server, null, packageName);
		TransferredFiles files = new TransferredFiles();
		files.addFile(file);
		// On the first attempt locked-file errors stay out of the GUI; they are shown only on the
		// retry that follows the process kill.
		files.setShowLockedErrorsInGui(showLockedErrorsInGui);
		files.setOverrideTarget(true);
		files.setHandleErrors(false);
		// The transfer goes through the current server's proxy and reports progress through
		// m_guiApiWrapper.
		files.prepareAndTransfer(m_guiApiWrapper, 0, eventType, m_server.getProxy());

		// Only a transfer that succeeded reaches this point, so a failed extraction never enters
		// the rollback list.
		saveExtractedFiles(server, file, rollbackSupport);

		CacheUpdate.updateMainStandard();
	}

	/**
	 * Creates the server's ExtractedFiles on first use, so each server with at least one
	 * extraction has exactly one entry.
	 */
	private void saveExtractedFiles(DbServer server, TransferredFile file, boolean rollbackSupport) throws PssInternalException
	{
		ExtractedFiles serverFiles = m_extractedFiles.get(server);
		if (serverFiles == null)
		{
			serverFiles = new ExtractedFiles();
			m_extractedFiles.put(server, serverFiles);
		}
		serverFiles.add(file, rollbackSupport);
	}

	/**
	 * Backs up the target files before extraction. copyId is null for CD packages and the update
	 * id otherwise, and it is passed as the copy id to DistributionSource.getFile. The main
	 * package and each partial package staged under the same file name then go to
	 * backupFilesBeforeExtract on the target server.
	 */
	private void packageCreateBackup(DbServer server, String packageName, boolean getPackageFromCd, FileExtractEventType eventType) throws PssInternalException
	{
		UpdateId copyId;
		if (getPackageFromCd)
			copyId = null;
		else
			copyId = m_update.getId();

		DistributionSource dispatcher = DistributionSource.getInstance();
		File file = dispatcher.getFile(m_server.getProxy(), packageName, copyId, true);
		FilesHandler filesHandler = new FilesHandler(server);
		filesHandler.backupFilesBeforeExtract(file.getPath(), eventType);

		List<File> partialPackages = dispatcher.getPartialStaging(m_server.getProxy(), file.getName());
		for (File partialPackage : partialPackages)
		{
			filesHandler.backupFilesBeforeExtract(partialPackage.getPath(), eventType);
		}
	}

	/**
	 * Copies the package into staging on the main infrastructure server. A locked-file error leads
	 * to killing processes on that server and one retry; any other error, or a failed retry, is
	 * thrown.
	 */
	public void packageCopyToStaging(String packageName, boolean getPackageFromCd) throws PssInternalException
	{
		logStatus();

		try
		{
			packageCopyToStagingWorker(packageName, getPackageFromCd);
		}
		catch (PssInternalException e)
		{
			if (ExtractOnServer.isLockedError(e))
			{
				DbServer server = RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbServer();
				killProcesses(server, packageName);
				packageCopyToStagingWorker(packageName, getPackageFromCd);
			}
			else
				throw e;
		}
	}

	/**
	 * Extraction is off, so the file only reaches the main infrastructure server. It is taken from
	 * the CD path when getPackageFromCd is set, with the CD version from the parameters.
	 */
	private void packageCopyToStagingWorker(String packageName, boolean getPackageFromCd) throws PssInternalException
	{
		TransferredFile file = new TransferredFile(RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbServer(), null, packageName);
		file.setUpdateId(m_update.getId());
		file.setGetFromCdInsteadOfUpdate(getPackageFromCd);
		file.setExtract(false);
		file.setCdVersion(m_parameters.getCdVersion());

		TransferredFiles files = new TransferredFiles();
		files.addFile(file);
		files.setHandleErrors(false);

		files.prepareAndTransfer(m_guiApiWrapper, 0, FileExtractEventType.UPDATE, m_parameters.getCdPath(), null, m_server.getProxy());

		// The update is registered with the distribution source for the current proxy only after
		// the copy succeeded.
		DistributionSource.getInstance().addUpdate(m_server.getProxy(), m_update.getId());
	}

	/**
	 * Marks this update's staged package as deleted in the distribution source for the current
	 * proxy.
	 */
	public void packageDeleteStaging(String packageName) throws PssInternalException
	{
		logStatus();

		DistributionSource distributionSource = DistributionSource.getInstance();
		distributionSource.markPackageDeleted(m_server.getProxy().getId(), m_update.getId(), packageName, true);
	}

	/**
	 * Rolls back every package recorded in m_extractedFiles, server by server. Hashtable key order
	 * is unspecified, so the servers are handled in no fixed order.
	 */
	public void packagesRollback() throws PssInternalException
	{
		logStatus();

		for (DbServer server : m_extractedFiles.keySet())
		{
			ExtractedFiles files = m_extractedFiles.get(server);
			files.rollback(server);
		}
	}

	/**
	 * Does nothing when the manifest lacks rollback support; otherwise calls
	 * packagesRollbackRemove on each server's record.
	 */
	public void packagesRollbackRemoveIfRequired() throws PssInternalException
	{
		if (!m_update.getManifest().isRollbackSupport())
			return;

		packagesRollbackRemove();
	}

	public void packagesRollbackRemove() throws PssInternalException
	{
		logStatus();

		for (DbServer server : m_extractedFiles.keySet())
		{
			ExtractedFiles files = m_extractedFiles.get(server);
			files.packagesRollbackRemove(server);
		}
	}

	public String getUpdateId() throws PssInternalException
	{
		logStatus();
		return m_update.getId().toString();
	}

	/**
	 * Resolves the installation on the named server as mandatory and queues an action item without
	 * an instance.
	 */
	public void actionItemCreateForOtherServer(String serverName, String productCodeStr, String installationCodeStr, UiMessage message) throws PssInternalException
	{
		logStatus();

		DbServer server = DbServer.loadByProxyAndName(m_server.getProxy(), serverName, false, true);
		DbInstallation installation = getDbInstallation(server, productCodeStr, installationCodeStr, true);
		actionItemCreateForCurrentServer(installation, null, message);
	}

	public void actionItemCreateForOtherServerPerInstance(String serverName, String productCodeStr, String installationCodeStr, String technologyCodeStr, String instanceServer, String instanceName,
			UiMessage message) throws PssInternalException
	{
		logStatus();

		DbServer server = DbServer.loadByProxyAndName(m_server.getProxy(), serverName, false, true);
		DbInstallation installation = getDbInstallation(server, productCodeStr, installationCodeStr, true);
		DbInstance instance = getDbInstance(technologyCodeStr, instanceServer, instanceName);
		actionItemCreateForCurrentServer(installation, instance, message);
	}

	public void actionItemCreateForCurrentServer(String productCodeStr, String installationCodeStr, UiMessage message) throws PssInternalException
	{
		logStatus();

		DbInstallation installation = getDbInstallation(productCodeStr, installationCodeStr, true);
		actionItemCreateForCurrentServer(installation, null, message);
	}

	public void actionItemCreateForCurrentServerPerInstance(String productCodeStr, String installationCodeStr, String technologyCodeStr, String instanceServer, String instanceName,
			UiMessage message) throws PssInternalException
	{
		logStatus();

		DbInstallation installation = getDbInstallation(productCodeStr, installationCodeStr, true);
		DbInstance instance = getDbInstance(technologyCodeStr, instanceServer, instanceName);
		actionItemCreateForCurrentServer(installation, instance, message);
	}

	public boolean actionItemExistsForCurrentServer(String productCodeStr, String installationCodeStr, UiMessage message, boolean checkOnlyCompleted) throws PssInternalException
	{
		logStatus();

		DbInstallation installation = getDbInstallation(productCodeStr, installationCodeStr, true);

		return actionItemExistsForCurrentServer(installation, null, message, checkOnlyCompleted);
	}

	public boolean actionItemExistsForCurrentServerPerInstance(String productCodeStr, String installationCodeStr, String technologyCodeStr, String instanceServer, String instanceName, UiMessage message,
			boolean checkOnlyCompleted) throws PssInternalException
	{
		logStatus();

		DbInstallation installation = getDbInstallation(productCodeStr, installationCodeStr, true);
		DbInstance instance = getDbInstance(technologyCodeStr, instanceServer, instanceName);

		return actionItemExistsForCurrentServer(installation, instance, message, checkOnlyCompleted);
	}

	/**
	 * A null result counts as no items. With checkOnlyCompleted false the answer is true if any
	 * item is still open; with it true the answer is true only if every item is completed. Items
	 * [completed, open] give true in the first mode and false in the second; an empty non-null
	 * list gives false and true.
	 */
	private boolean actionItemExistsForCurrentServer(DbInstallation installation, DbInstance instance, UiMessage message, boolean checkOnlyCompleted) throws PssInternalException
	{
		DbActionItems actionitems = DbActionItems.loadByInstallationInstanceAndResource(installation, instance, message);
		if (actionitems == null)
			return false;

		if (!checkOnlyCompleted)
		{
			for (DbActionItem dbActionItem : actionitems)
			{
				if (!dbActionItem.getCompleted())
					return true;
			}

			return false;
		}
		else
		{
			for (DbActionItem dbActionItem : actionitems)
			{
				if (!dbActionItem.getCompleted())
					return false;
			}

			return true;
		}
	}

	/**
	 * Loads the instance by technology and name on the named server of the current proxy;
	 * RegisteredProducts.produceTechnology turns the technology string into a code.
	 */
	private DbInstance getDbInstance(String technologyCodeStr, String instanceServer, String instanceName) throws PssInternalException
	{
		RegisteredProducts products = RegisteredProducts.getInstance();
		DbServer server = DbServer.loadByProxyAndName(m_server.getProxy(), instanceServer, false, true);
		TechnologyCode technology = products.produceTechnology(technologyCodeStr);
		DbInstance instance = DbInstance.loadByServerTechnologyAndName(server, technology, instanceName, false, true);
		return instance;
	}

	private DbInstallation getDbInstallation(String productCodeStr, String installationCodeStr, boolean mandatory) throws PssInternalException
	{
		return getDbInstallation(m_server, productCodeStr, installationCodeStr, mandatory);
	}

	/**
	 * Turns the product and installation strings into codes, using produceInstallationDynamic for
	 * the installation code, and loads the installation on the given server. Callers that pass
	 * mandatory false treat a null result as not installed.
	 */
	private DbInstallation getDbInstallation(DbServer server, String productCodeStr, String installationCodeStr, boolean mandatory) throws PssInternalException
	{
		RegisteredProducts products = RegisteredProducts.getInstance();
		ProductCode productCode = products.produceProduct(productCodeStr);

		InstallationCode installationCode = products.produceInstallationDynamic(installationCodeStr);

		DbInstallation installation = DbInstallation.loadByServerProductAndType(server, productCode, installationCode, false, mandatory);
		return installation;
	}

	/**
	 * Each action item created here carries origin UPDATE and this update's id.
	 */
	private void actionItemCreateForCurrentServer(DbInstallation dbInstallation, DbInstance dbInstance, UiMessage message) throws PssInternalException
	{
		ActionItem item = new ActionItem(dbInstallation, dbInstance, ActionItemOrigin.UPDATE, m_update.getId().toString(), message, null);

		m_items.add(item);
	}

	public ActionItems getActionItems()
	{
		return m_items;
	}

	public String getCurrentServerName() throws PssInternalException
	{
		logStatus();
		return m_server.getName();
	}

	public String getCurrentServerFullName() throws PssInternalException
	{
		logStatus();
		return m_server.getFullName();
	}

	public InterfaceUpdateServer getServerDetailsCurrent() throws PssInternalException
	{
		logStatus();
		InterfaceUpdateServer server = new UpdateServer(m_server);
		return server;
	}

	public InterfaceUpdateServer getServerDetails(String serverName) throws PssInternalException
	{
		logStatus();

		DbServer server = DbServer.loadByProxyAndName(m_server.getProxy(), serverName, false, true);
		return new UpdateServer(server);
	}

	/**
	 * Lists the server of each installation of the given code on the current proxy, each wrapped
	 * as UpdateServer; includeUnmonitored is passed to the load.
	 */
	public List<InterfaceUpdateServer> getServersForInstallationOnCurrentNode(String installationCode, boolean includeUnmonitored) throws PssInternalException
	{
		logStatus();

		RegisteredProducts products = RegisteredProducts.getInstance();
		InstallationCode type = products.produceInstallation(installationCode);
		DbProxy proxy = m_server.getProxy();
		DbInstallations installations = DbInstallations.loadByProxyAndType(proxy, type, includeUnmonitored);
		List<InterfaceUpdateServer> servers = new LinkedList<InterfaceUpdateServer>();
		for (DbServer server : installations.getServers())
		{
			servers.add(new UpdateServer(server));
		}
		return servers;
	}

	/**
	 * Loads the product's FOCAL installation on this proxy as mandatory and returns the name of
	 * its server.
	 */
	public String getFocalServerName(String productCode) throws PssInternalException
	{
		logStatus();

		ProductCode product = RegisteredProducts.getInstance().produceProduct(productCode);
		DbInstallation focal = DbInstallation.loadByProductAndType(m_server.getProxy(), product, InstallationCode.FOCAL, false, true);

		DbServer server = focal.getServer();
		return server.getName();
	}

	/**
	 * Public entry point that runScriptOnCurrentServer also uses for action items reported by
	 * scripts.
	 */
	public void actionItemCreate(ActionItem item) throws PssInternalException
	{
		logStatus();

		m_items.add(item);
	}

	/**
	 * The setup-API variants pass failIfScriptFails true and never ask for locally provided
	 * values. The wizard-API variants below pass false and forward
	 * shouldReturnValuesProvidedLocally.
	 */
	public List<String> runExistingScriptOnCurrentServerSetupApiPerInstance(String scriptServiceId, String stdinForScript, String stdinSecuredForLog, String productCode, String installationCode,
			String technologyCodeStr, String instanceServer, String instanceName, int scriptTimeoutInMilli) throws PssInternalException
	{
		logStatus();

		DbInstallation installation = getDbInstallation(productCode, installationCode, true);
		DbInstance instance = getDbInstance(technologyCodeStr, instanceServer, instanceName);
		return runScriptOnCurrentServer(scriptServiceId, stdinForScript, stdinSecuredForLog, installation, instance, false, false, scriptTimeoutInMilli, true);
	}

	public List<String> runExistingScriptOnCurrentServerSetupApi(String scriptServiceId, String stdinForScript, String stdinSecuredForLog, String productCode, String installationCode,
			int scriptTimeoutInMilli) throws PssInternalException
	{
		logStatus();

		DbInstallation installation = getDbInstallation(productCode, installationCode, true);
		return runScriptOnCurrentServer(scriptServiceId, stdinForScript, stdinSecuredForLog, installation, null, false, false, scriptTimeoutInMilli, true);
	}

	/**
	 * Runs a script service on the current server through a dummy setup process. stdinForScript
	 * goes to the script, and stdinSecuredForLog is the text meant for logs. Action items the
	 * script reports are added to m_items. Each detection result becomes two list entries, name
	 * then value, so detections A=1 and B=2 give [A, 1, B, 2]; other result types are dropped.
	 */
	private List<String> runScriptOnCurrentServer(String scriptServiceId, String stdinForScript, String stdinSecuredForLog, DbInstallation installation, DbInstance instance, boolean wizardApi, boolean shouldReturnValuesProvidedLocally, int scriptTimeoutInMilliseconds,
			boolean failIfScriptFails) throws PssInternalException
	{
		SetupProcessDummy setupProcess = new SetupProcessDummy(m_guiApiWrapper);

		UpdateScriptStdin stdin = new UpdateScriptStdin(stdinSecuredForLog, stdinForScript);
		stdin.setAutoInput(false);
		UpdateScript script = new UpdateScript(setupProcess, scriptServiceId, stdin, installation, instance, m_update.getId(), m_server);

		script.setOldStdoutFormat(true, shouldReturnValuesProvidedLocally);
		script.setHandleErrors(false);
		script.setExpectedTimeSeconds(0);
		script.setAllowActionItems(true);
		script.setAllowOnlyFailFromOldApi(failIfScriptFails);
		// A timeout of 0 leaves the script's own timeout unchanged.
		if (scriptTimeoutInMilliseconds != 0)
			script.setTimeoutMilliseconds(scriptTimeoutInMilliseconds);
		script.invoke();

		for (ActionItem item : script.getActionItems().getItems())
		{
			actionItemCreate(item);
		}

		LinkedList<String> results = new LinkedList<String>();
		for (ScriptResult scriptResult : script.getScriptResults())
		{
			if (scriptResult instanceof ScriptResultDetect)
			{
				ScriptResultDetect result = (ScriptResultDetect) scriptResult;
				results.add(result.getDetectedName());
				results.add(result.getDetectedValue());
			}
		}

		return results;
	}

	public List<String> runExistingScriptOnCurrentServerWizardApiPerInstance(boolean shouldReturnValuesProvidedLocally, String scriptServiceId, String stdinForScript, String stdinSecuredForLog,
			String productCode, String installationCode, String technologyCodeStr, String instanceServer, String instanceName, int scriptTimeoutInMilli) throws PssInternalException
	{
		logStatus();

		DbInstallation installation = getDbInstallation(productCode, installationCode, true);
		DbInstance instance = getDbInstance(technologyCodeStr, instanceServer, instanceName);
		return runScriptOnCurrentServer(scriptServiceId, stdinForScript, stdinSecuredForLog, installation, instance, true, shouldReturnValuesProvidedLocally, scriptTimeoutInMilli, false);
	}

	public List<String> runExistingScriptOnCurrentServerWizardApi(boolean shouldReturnValuesProvidedLocally, String scriptServiceId, String stdinForScript, String stdinSecuredForLog, String productCode,
			String installationCode, int scriptTimeoutInMilli) throws PssInternalException
	{
		logStatus();

		DbInstallation installation = getDbInstallation(productCode, installationCode, true);
		return runScriptOnCurrentServer(scriptServiceId, stdinForScript, stdinSecuredForLog, installation, null, true, shouldReturnValuesProvidedLocally, scriptTimeoutInMilli, false);
	}

	/**
	 * Asks the agent of the resolved installation for its status through the GUI wrapper.
	 */
	public String agentGetStatusOnCurrentServer(String productCode, String installationCode) throws PssInternalException
	{
		logStatus();

		DbInstallation installation = getDbInstallation(productCode, installationCode, true);
		Agent agent = new Agent(installation.getId());
		return agent.getStatus(m_guiApiWrapper);
	}

	public String agentGetStatusOnCurrentServerPerInstance(String productCode, String installationCode, String technologyCodeStr, String instanceServer, String instanceName) throws PssInternalException
	{
		logStatus();

		DbInstallation installation = getDbInstallation(productCode, installationCode, true);
		DbInstance instance = getDbInstance(technologyCodeStr, instanceServer, instanceName);
		Agent agent = new Agent(installation.getId(), instance.getId());
		return agent.getStatus(m_guiApiWrapper);
	}

	/**
	 * The start variants build an Agent from the installation id, and also from the instance id in
	 * the per-instance calls, and return the status read after starting.
	 */
	public String agentStartOnCurrentServer(boolean ignoreControlErrors, boolean waitForUp, String productCodeStr, String installationCodeStr) throws PssInternalException
	{
		logStatus();

		DbInstallation dbInstallation = getDbInstallation(productCodeStr, installationCodeStr, true);
		Agent agent = new Agent(dbInstallation.getId());
		return agentStart(ignoreControlErrors, waitForUp, agent);
	}

	public String agentStartOnAnotherServer(boolean ignoreControlErrors, boolean waitForUp, String serverName, String productCodeStr, String installationCodeStr) throws PssInternalException
	{
		logStatus();

		DbServer server = DbServer.loadByProxyAndName(m_server.getProxy(), serverName, false, true);
		DbInstallation dbInstallation = getDbInstallation(server, productCodeStr, installationCodeStr, true);
		Agent agent = new Agent(dbInstallation.getId());
		return agentStart(ignoreControlErrors, waitForUp, agent);
	}

	public String agentStopOnAnotherServer(boolean ignoreControlErrors, boolean waitForDown, String serverName, String productCodeStr, String installationCodeStr) throws PssInternalException
	{
		logStatus();

		DbServer server = DbServer.loadByProxyAndName(m_server.getProxy(), serverName, false, true);
		DbInstallation dbInstallation = getDbInstallation(server, productCodeStr, installationCodeStr, true);
		Agent agent = new Agent(dbInstallation.getId());

		return agentStop(ignoreControlErrors, waitForDown, agent);
	}

	/**
	 * With waitForUp it calls startAndWaitForStatus with 0 as the first argument; otherwise it
	 * only starts the agent. In both cases it reads the status afterwards and returns it.
	 */
	private String agentStart(boolean ignoreControlErrors, boolean waitForUp, Agent agent) throws PssInternalException
	{
		agent.setIgnoreControlErrors(ignoreControlErrors);

		if (waitForUp)
			agent.startAndWaitForStatus(0, m_guiApiWrapper);
		else
			agent.start(m_guiApiWrapper);

		return agent.getStatus(m_guiApiWrapper);
	}

	public String agentStartOnCurrentServerPerInstance(boolean ignoreControlErrors, boolean waitForUp, String productCodeStr, String installationCodeStr, String technologyCodeStr, String instanceServer,
			String instanceName) throws PssInternalException
	{
		logStatus();

		DbInstallation dbInstallation = getDbInstallation(productCodeStr, installationCodeStr, true);
		DbInstance dbInstance = getDbInstance(technologyCodeStr, instanceServer, instanceName);
		Agent agent = new Agent(dbInstallation.getId(), dbInstance.getId());
		return agentStart(ignoreControlErrors, waitForUp, agent);
	}

	public String agentStopOnCurrentServer(boolean ignoreControlErrors, boolean waitForDown, String productCodeStr, String installationCodeStr) throws PssInternalException
	{
		logStatus();

		DbInstallation dbInstallation = getDbInstallation(productCodeStr, installationCodeStr, true);
		Agent agent = new Agent(dbInstallation.getId());
		return agentStop(ignoreControlErrors, waitForDown, agent);
	}

	public String agentStopOnCurrentServerPerInstance(boolean ignoreControlErrors, boolean waitForDown, String productCodeStr, String installationCodeStr, String technologyCodeStr, String instanceServer,
			String instanceName) throws PssInternalException
	{
		logStatus();

		DbInstallation dbInstallation = getDbInstallation(productCodeStr, installationCodeStr, true);
		DbInstance dbInstance = getDbInstance(technologyCodeStr, instanceServer, instanceName);
		Agent agent = new Agent(dbInstallation.getId(), dbInstance.getId());
		return agentStop(ignoreControlErrors, waitForDown, agent);
	}

	/**
	 * Stops, one after another, each agent on this server whose product code equals the string
	 * exactly; with waitForDown each stop uses stopAndWaitForStatus before the next agent.
	 */
	public void agentsStopOnCurrentServerAllPerProduct(boolean ignoreControlErrors, boolean waitForDown, String productCodeStr) throws PssInternalException
	{
		logStatus();

		Agents agents = Agents.loadByServer(m_server, true);
		for (AgentWithStatus agentWithStatus : agents.getList())
		{
			if (agentWithStatus.getProductCode().equals(productCodeStr))
			{
				Agent agent = new Agent(agentWithStatus);
				agentStop(ignoreControlErrors, waitForDown, agent);
			}
		}
	}

	/**
	 * Loads all agents and stops those whose product code and installation code both match, on any
	 * server of any node.
	 */
	public void agentsStopOnAllServers(boolean ignoreControlErrors, boolean waitForDown, String productCodeStr, String installationCodeStr) throws PssInternalException
	{
		logStatus();

		Agents agents = new Agents();
		agents.loadAll(true, true);
		for (AgentWithStatus agentWithStatus : agents.getList())
		{
			if (!agentWithStatus.getProductCode().equals(productCodeStr))
				continue;
			if (!agentWithStatus.getInstallationCode().equals(installationCodeStr))
				continue;

			Agent agent = new Agent(agentWithStatus);
			agentStop(ignoreControlErrors, waitForDown, agent);
		}
	}

	/**
	 * Uses the same filter as agentsStopOnAllServers plus a match on the current proxy's alias, so
	 * only agents of this node are stopped.
	 */
	public void agentsStopOnCurrentNode(boolean ignoreControlErrors, boolean waitForDown, String productCodeStr, String installationCodeStr) throws PssInternalException
	{
		logStatus();

		Agents agents = new Agents();
		agents.loadAll(true, true);
		String currentAlias = m_server.getProxy().getAlias();
		for (AgentWithStatus agentWithStatus : agents.getList())
		{
			if (!agentWithStatus.getProductCode().equals(productCodeStr))
				continue;
			if (!agentWithStatus.getInstallationCode().equals(installationCodeStr))
				continue;
			if (!agentWithStatus.getProxyAlias().equals(currentAlias))
				continue;

			Agent agent = new Agent(agentWithStatus);
			agentStop(ignoreControlErrors, waitForDown, agent);
		}
	}

	public void agentsStartOnCurrentServerAllPerProduct(boolean ignoreControlErrors, boolean waitForUp, String productCodeStr) throws PssInternalException
	{
		logStatus();

		Agents agents = Agents.loadByServer(m_server, false);
		for (AgentWithStatus agentWithStatus : agents.getList())
		{
			if (agentWithStatus.getProductCode().equals(productCodeStr))
			{
				Agent agent = new Agent(agentWithStatus);
				agentStart(ignoreControlErrors, waitForUp, agent);
			}
		}
	}

	/**
	 * Starts every agent on this server except those of the infrastructure product.
	 */
	public void agentsStartAllOnCurrentServer(boolean ignoreControlErrors, boolean waitForUp) throws PssInternalException
	{
		logStatus();

		Agents agents = Agents.loadByServer(m_server, false);
		for (AgentWithStatus agentWithStatus : agents.getList())
		{
			Agent agent = new Agent(agentWithStatus);
			if (agentWithStatus.getProductCode().equals(RegisteredProductInfrastructure.PRODUCT_CODE))
				continue;
			agentStart(ignoreControlErrors, waitForUp, agent);
		}
	}

	/**
	 * Removes the server's sentry indications before stopping anything, then stops every agent
	 * except those of the infrastructure product.
	 */
	public void agentsStopAllOnCurrentServer(boolean ignoreControlErrors, boolean waitForDown) throws PssInternalException
	{
		logStatus();

		SentryIndications.remove(m_server);

		Agents agents = Agents.loadByServer(m_server, true);

		for (AgentWithStatus agentWithStatus : agents.getList())
		{
			Agent agent = new Agent(agentWithStatus);
			if (agentWithStatus.getProductCode().equals(RegisteredProductInfrastructure.PRODUCT_CODE))
				continue;
			agentStop(ignoreControlErrors, waitForDown, agent);
		}
	}

	/**
	 * Mirror of agentStart: stopAndWaitForStatus with waitForDown, a plain stop otherwise, then
	 * the status read afterwards is returned.
	 */
	private String agentStop(boolean ignoreControlErrors, boolean waitForDown, Agent agent) throws PssInternalException
	{
		agent.setIgnoreControlErrors(ignoreControlErrors);

		if (waitForDown)
			agent.stopAndWaitForStatus(0, m_guiApiWrapper);
		else
			agent.stop(m_guiApiWrapper);
		return agent.getStatus(m_guiApiWrapper);
	}

	public GuiApi getGuiApi()
	{
		return m_guiApiWrapper;
	}

	/**
	 * The installation lookup is not mandatory, and a null result maps to false.
	 */
	public boolean isInstallationOnCurrentServer(String productCodeStr, String installationCodeStr) throws PssInternalException
	{
		logStatus();

		DbInstallation installation = getDbInstallation(productCodeStr, installationCodeStr, false);
		if (installation == null)
			return false;

		return true;
	}

	public boolean isInstallationOnServerInCurrentNode(String serverName, String productCodeStr, String installationCodeStr) throws PssInternalException
	{
		logStatus();

		DbServer server = DbServer.loadByProxyAndName(m_server.getProxy(), serverName, false, true);
		DbInstallation installation = getDbInstallation(server, productCodeStr, installationCodeStr, false);
		if (installation == null)
			return false;

		return true;
	}

	/**
	 * Looks for the product's FOCAL installation anywhere on the current proxy, not only on the
	 * current server.
	 */
	public boolean isFocalInstalledInCurrentNode(String productCodeStr) throws PssInternalException
	{
		logStatus();

		RegisteredProducts products = RegisteredProducts.getInstance();
		ProductCode productCode = products.produceProduct(productCodeStr);

		DbInstallation installation = DbInstallation.loadByProductAndType(m_server.getProxy(), productCode, InstallationCode.FOCAL, false, false);
		if (installation == null)
			return false;

		return true;
	}

	/**
	 * Node-wide check: looks up the installation on the current proxy rather than on the current
	 * server, and treats null as false.
	 */
	public boolean isInstallationOnCurrentNode(String productCodeStr, String installationCodeStr) throws PssInternalException
	{
		logStatus();

		RegisteredProducts products = RegisteredProducts.getInstance();
		ProductCode productCode = products.produceProduct(productCodeStr);
		InstallationCode installationCode = products.produceInstallationDynamic(installationCodeStr);

		DbInstallation installation = DbInstallation.loadByProductAndType(m_server.getProxy(), productCode, installationCode, false, false);
		if (installation == null)
			return false;

		return true;
	}

	/**
	 * Loads the current server's instances, keeps those of the technology and reports whether any
	 * remain.
	 */
	public boolean isTechnologyOnCurrentServer(String technologyCodeStr) throws PssInternalException
	{
		logStatus();

		RegisteredProducts products = RegisteredProducts.getInstance();
		DbInstances instances = DbInstances.loadByServer(m_server, false);
		instances = instances.filterByTechnology(products.produceTechnology(technologyCodeStr));

		if (instances.size() == 0)
			return false;

		return true;
	}

	/**
	 * Predefined queries against the main database go straight to I3DbQuery.runAndCheck; the
	 * Hashtable and BindVariable overloads differ only in how parameters are passed.
	 */
	public Element queryMainPredefined(String queryId, String queriesFile, Hashtable<String, String> parameters) throws PssInternalException
	{
		logStatus();

		Element result = I3DbQuery.runAndCheck(queryId, queriesFile, parameters);
		return result;
	}

	public Element queryMainPredefined(String queryId, String queriesFile, List<BindVariable> bindVariables) throws PssInternalException
	{
		logStatus();

		Element result = I3DbQuery.runAndCheck(queryId, queriesFile, bindVariables);
		return result;
	}

	/**
	 * Runs one free statement named "free-query" on the "main" pool. When
	 * CommunicationForI3FP.inI3FP is set it runs in the focal directly; otherwise it goes through
	 * the "pw-data-retrieve" service at "/main". Before the root is returned, the answer is
	 * checked for errors on the "free-query" entry.
	 */
	public Element queryMainFree(String queryStatement) throws PssInternalException
	{
		logStatus();

		InfraQueriesBuilder queries = new InfraQueriesBuilder("main", true);
		queries.addFreeQuery("free-query", queryStatement, null);
		Document answer;
		if (CommunicationForI3FP.inI3FP)
			answer = queries.runRequestInFocal();
		else
		{
			ClientRequestor requestor = new ClientRequestor("pw-data-retrieve", "/main");
			answer = queries.sendRequest(requestor).getXml();
		}
		Element root = answer.getRootElement();
		I3DbQuery.checkAnswer(root, "free-query", "free-query");

		return root;
	}

	/**
	 * Infra queries use the "hsql" pool and PW queries the "pw" pool; both go through the
	 * queryPool* methods, which send to the current proxy.
	 */
	public Element queryInfraFree(String queryStatement) throws PssInternalException
	{
		logStatus();
		return queryPoolFree("hsql", queryStatement);
	}

	public Element queryInfraPredefined(String queryId, String queriesFile, Hashtable<String, String> parameters) throws PssInternalException
	{
		logStatus();
		return queryPoolPredefined("hsql", queryId, queriesFile, parameters);
	}

	public Element queryInfraPredefined(String queryId, String queriesFile, List<BindVariable> bindVariables) throws PssInternalException
	{
		logStatus();
		return queryPoolPredefined("hsql", queryId, queriesFile, bindVariables);
	}

	public Element queryPoolPredefined(String poolName, String queryId, String queriesFileName, Hashtable<String, String> parameters) throws PssInternalException
	{
		logStatus();
		return queryPoolPredefined(poolName, queryId, queriesFileName, null, parameters);
	}

	public Element queryPoolPredefined(String poolName, String queryId, String queriesFileName, List<BindVariable> bindVariables) throws PssInternalException
	{
		logStatus();
		return queryPoolPredefined(poolName, queryId, queriesFileName, bindVariables, null);
	}

	public Element queryPwFree(String queryStatement) throws PssInternalException
	{
		logStatus();
		return queryPoolFree("pw", queryStatement);
	}

	public Element queryPwFree(String queryStatement, List<BindVariable> bindVariables) throws PssInternalException
	{
		logStatus();
		return queryPoolFree("pw", queryStatement, bindVariables);
	}

	public Element queryPwPredefined(String queryId, String queriesFileName, Hashtable<String, String> parameters) throws PssInternalException
	{
		logStatus();
		return queryPwPredefined(queryId, queriesFileName, null, parameters);
	}

	public Element queryPwPredefined(String queryId, String queriesFileName, List<BindVariable> bindVariables) throws PssInternalException
	{
		logStatus();
		return queryPwPredefined(queryId, queriesFileName, bindVariables, null);
	}

	private Element queryPwPredefined(String queryId, String queriesFileName, List<BindVariable> bindVariables, Hashtable<String, String> parameters) throws PssInternalException
	{
		return queryPoolPredefined("pw", queryId, queriesFileName, bindVariables, parameters);
	}

	public Element queryPoolFree(String poolName, String queryStatement) throws PssInternalException
	{
		logStatus();
		return queryPoolFree(poolName, queryStatement, null);
	}

	/**
	 * Runs a free statement on any pool through "pw-data-retrieve" at "/proxy/<current proxy id>".
	 * bindVariables may be null, as in the two-argument overload.
	 */
	public Element queryPoolFree(String poolName, String queryStatement, List<BindVariable> bindVariables) throws PssInternalException
	{
		logStatus();

		InfraQueriesBuilder queries = new InfraQueriesBuilder(poolName, true);
		queries.addFreeQuery("free-query", queryStatement, null, bindVariables);
		ClientRequestor requestor = new ClientRequestor("pw-data-retrieve", "/proxy/" + m_server.getProxy().getId());
		Document answer = queries.sendRequest(requestor).getXml();
		Element root = answer.getRootElement();
		I3DbQuery.checkAnswer(root, "free-query", "free-query");

		return root;
	}

	/**
	 * Builds one predefined query whose id also serves as its result name. It passes either
	 * parameters or bindVariables, since the public overloads send null for the other. The query
	 * goes to the current proxy, and the answer is checked for errors at every level.
	 */
	private Element queryPoolPredefined(String poolName, String queryId, String queriesFileName, List<BindVariable> bindVariables, Hashtable<String, String> parameters) throws PssInternalException
	{
		InfraQueriesBuilder queries = new InfraQueriesBuilder(poolName, true);
		queries.addPredefinedInfra(queryId, queryId, queriesFileName, null, parameters, bindVariables);

		ClientRequestor requestor = new ClientRequestor("pw-data-retrieve", "/proxy/" + m_server.getProxy().getId());
		Document answer = queries.sendRequest(requestor).getXml();
		Element root = answer.getRootElement();
		XmlAnswer.checkNoErrorAllLevels(root);
		return root;
	}

	/**
	 * Asks the current server's "in-update-simple" service to run the SQL script at the given path
	 * (with slashes normalized) on the given pool.
	 */
	public void runSqlScript(String poolName, String scriptPath) throws PssInternalException
	{
		logStatus();

		scriptPath = replaceSlashToUnix(scriptPath);

		Element data = new Element("dummy");
		data.addContent(new Element("pool").setText(poolName));
		data.addContent(new Element("sql-script").setText(scriptPath));

		Requestor requestor = new Requestor("in-update-simple", "/server_id/" + m_server.getId());
		requestor.addRequest("run-sql-script", data);
		requestor.sendRequests();
	}

	/**
	 * Runs a script of this update through the "in-patch-script" service by putting the update id
	 * and the script sequence, one per line, in front of both stdin texts. Id U1, sequence 02 and
	 * stdin "x" give "U1\n02\nx".
	 */
	private List<String> runUpdateScriptOnCurrentServer(String scriptSequence, String stdinForScript, String stdinSecuredForLog, DbInstallation installation, DbInstance instance, boolean wizardApi,
			boolean shouldReturnValuesProvidedLocally, int scriptTimeoutInMilli, boolean failIfScriptFails) throws PssInternalException
	{
		String prevLines = m_update.getId().toString() + "\n" + scriptSequence + "\n";
		String scriptServiceId = "in-patch-script";
		return runScriptOnCurrentServer(scriptServiceId, prevLines + stdinForScript, prevLines + stdinSecuredForLog, installation, instance, true, shouldReturnValuesProvidedLocally,
				scriptTimeoutInMilli, failIfScriptFails);
	}

	public List<String> runAnotherUpdateScriptOnCurrentServerSetupApi(String anotherPatchId, String scriptSequence, String stdinForScript, String stdinSecuredForLog, String productCode,
			String installationCode, int scriptTimeoutInMilli) throws PssInternalException
	{
		logStatus();
		DbInstallation installation = getDbInstallation(productCode, installationCode, true);
		return runAnotherUpdateScriptOnCurrentServer(anotherPatchId, scriptSequence, stdinForScript, stdinSecuredForLog, installation, null, false, false, scriptTimeoutInMilli, true);
	}

	public List<String> runAnotherUpdateScriptOnCurrentServerSetupApiPerInstance(String anotherPatchId, String scriptSequence, String stdinForScript, String stdinSecuredForLog, String productCode,
			String installationCode, String technologyCodeStr, String instanceServer, String instanceName, int scriptTimeoutInMilli) throws PssInternalException
	{
		logStatus();
		DbInstallation installation = getDbInstallation(productCode, installationCode, true);
		DbInstance instance = getDbInstance(technologyCodeStr, instanceServer, instanceName);
		return runAnotherUpdateScriptOnCurrentServer(anotherPatchId, scriptSequence, stdinForScript, stdinSecuredForLog, installation, instance, false, false, scriptTimeoutInMilli, true);
	}

	public List<String> runAnotherUpdateScriptOnCurrentServerWizardApi(String anotherPatchId, String scriptSequence, boolean shouldReturnValuesProvidedLocally, String stdinForScript, String stdinForLog,
			String productCode, String installationCode, int scriptTimeoutInMilli) throws PssInternalException
	{
		logStatus();
		DbInstallation installation = getDbInstallation(productCode, installationCode, true);
		return runAnotherUpdateScriptOnCurrentServer(anotherPatchId, scriptSequence, stdinForScript, stdinForLog, installation, null, true, shouldReturnValuesProvidedLocally, scriptTimeoutInMilli, false);
	}

	public List<String> runAnotherUpdateScriptOnCurrentServerWizardApiPerInstance(String anotherPatchId, String scriptSequence, boolean shouldReturnValuesProvidedLocally, String stdinForScript,
			String stdinForLog, String productCode, String installationCode, String technologyCodeStr, String instanceServer, String instanceName, int scriptTimeoutInMilli) throws PssInternalException
	{
		logStatus();
		DbInstallation installation = getDbInstallation(productCode, installationCode, true);
		DbInstance instance = getDbInstance(technologyCodeStr, instanceServer, instanceName);
		return runAnotherUpdateScriptOnCurrentServer(anotherPatchId, scriptSequence, stdinForScript, stdinForLog, installation, instance, true, shouldReturnValuesProvidedLocally, scriptTimeoutInMilli, false);
	}

	/**
	 * Works like runUpdateScriptOnCurrentServer, but the first stdin line is another patch's id,
	 * so one update can run a script that belongs to a different one.
	 */
	private List<String> runAnotherUpdateScriptOnCurrentServer(String anotherPatchId, String scriptSequence, String stdinForScript, String stdinSecuredForLog, DbInstallation installation,
			DbInstance instance, boolean wizardApi, boolean shouldReturnValuesProvidedLocally, int scriptTimeoutInMilli, boolean failIfScriptFails) throws PssInternalException
	{
		String prevLines = anotherPatchId + "\n" + scriptSequence + "\n";
		return runScriptOnCurrentServer("in-patch-script", prevLines + stdinForScript, prevLines + stdinSecuredForLog, installation, instance, true, shouldReturnValuesProvidedLocally,
				scriptTimeoutInMilli, failIfScriptFails);
	}

	public List<String> runUpdateScriptOnCurrentServerSetupApi(String scriptSequence, String stdinForScript, String stdinSecuredForLog, String productCode, String installationCode,
			int scriptTimeoutInMilli) throws PssInternalException
	{
		logStatus();
		DbInstallation installation = getDbInstallation(productCode, installationCode, true);
		return runUpdateScriptOnCurrentServer(scriptSequence, stdinForScript, stdinSecuredForLog, installation, null, false, false, scriptTimeoutInMilli, true);
	}

	public List<String> runUpdateScriptOnCurrentServerSetupApiPerInstance(String scriptSequence, String stdinForScript, String stdinSecuredForLog, String productCode, String installationCode,
			String technologyCodeStr, String instanceServer, String instanceName, int scriptTimeoutInMilli) throws PssInternalException
	{
		logStatus();
		DbInstallation installation = getDbInstallation(productCode, installationCode, true);
		DbInstance instance = getDbInstance(technologyCodeStr, instanceServer, instanceName);
		return runUpdateScriptOnCurrentServer(scriptSequence, stdinForScript, stdinSecuredForLog, installation, instance, false, false, scriptTimeoutInMilli, true);
	}

	public List<String> runUpdateScriptOnCurrentServerWizardApi(String scriptSequence, boolean shouldReturnValuesProvidedLocally, String stdinForScript, String stdinSecuredForLog, String productCode,
			String installationCode, int scriptTimeoutInMilli) throws PssInternalException
	{
		logStatus();
		DbInstallation installation = getDbInstallation(productCode, installationCode, true);
		return runUpdateScriptOnCurrentServer(scriptSequence, stdinForScript, stdinSecuredForLog, installation, null, true, shouldReturnValuesProvidedLocally, scriptTimeoutInMilli, false);
	}

	public List<String> runUpdateScriptOnCurrentServerWizardApiPerInstance(String scriptSequence, boolean shouldReturnValuesProvidedLocally, String stdinForScript, String stdinSecuredForLog,
			String productCode, String installationCode, String technologyCodeStr, String instanceServer, String instanceName, int scriptTimeoutInMilli) throws PssInternalException
	{
		logStatus();
		DbInstallation installation = getDbInstallation(productCode, installationCode, true);
		DbInstance instance = getDbInstance(technologyCodeStr, instanceServer, instanceName);
		return runUpdateScriptOnCurrentServer(scriptSequence, stdinForScript, stdinSecuredForLog, installation, instance, true, shouldReturnValuesProvidedLocally, scriptTimeoutInMilli, false);
	}

	/**
	 * Returns the snapshot folder path for a base or update folder name. An empty or null name
	 * gives the live folder "./products/dbms/files/tables_definition/", and "U1" gives
	 * "./products/dbms/files/tables_definition_U1/".
	 */
	public static String getDdmlsCopyFolder(String baseFolder)
	{
		if (new EnhancedString(baseFolder).isEmptyOrNull())
			return "./products/dbms/files/tables_definition/";
		else
			return "./products/dbms/files/tables_definition_" + baseFolder + "/";
	}

	/**
	 * Restores the server's live table-definition folder from the snapshot folder named
	 * lastFolder. It pulls the snapshot into a local temporary tree, renames it there to the live
	 * folder's path, pushes the tree back to the server and deletes the local copy.
	 */
	private void ddmlsRecoverLastFolder(DbServer server, String lastFolder) throws PssInternalException
	{
		String targetFolder = null;
		boolean runLocal = false;
		// runLocal is set only when the server is the main infrastructure server; in that case the
		// live folder is also made writable again after the push.
		if (server.equals(RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbServer()))
		{
			runLocal = true;
		}
		if (runLocal)
		{
			targetFolder = "./products/dbms/files/tables_definition";
			if (server.getOsFlavor().equals(FactoryOsFlavor.WINDOWS))
				targetFolder = replaceSlashToUnix(targetFolder);

			// the target folder is on this server, make it writable
			EnhancedFile fileUtil = new EnhancedFile(targetFolder);
			fileUtil.makeWritableDefault();
		}

		RemoteFolder remotefolder = new RemoteFolder(server, getDdmlsCopyFolder(lastFolder));
		String temporary = remotefolder.pull();

		// rename on temp
		File source = new File(temporary + "/" + getDdmlsCopyFolder(lastFolder));
		File target = new File(temporary + "/" + "./products/dbms/files/tables_definition");
		// The rename changes only the local copy, so the pushed tree carries the files under the
		// live folder's path.
		source.renameTo(target);

		remotefolder.pushToServer(server, true);

		if (runLocal)
		{
			EnhancedFile fileUtil = new EnhancedFile(targetFolder);
			fileUtil.makeWritableDefault();
		}

		LocalFilesUtility filesUtil = new LocalFilesUtility();
		filesUtil.deleteFileRecursive(temporary, true);
	}

	/**
	 * Copies the server's live table-definition folder into the snapshot folder newFolderName,
	 * keeping only files whose names contain fileFilter (all files when it is null). With
	 * firstCreation true any existing snapshot is deleted and the copy is always made. Otherwise
	 * the copy is skipped when the snapshot already has its marker file.
	 */
	private void ddmlsCopyFolderIfRequired(DbServer server, String newFolderName, String fileFilter, boolean firstCreation) throws PssInternalException
	{
		FilesHandler handler = new FilesHandler(server);
		String targetFolder = getDdmlsCopyFolder(newFolderName);

		if (firstCreation)
		{
			if (handler.fileExists(targetFolder))
				handler.deleteFileRecursive(targetFolder);
		}
		else
		{
			boolean isWasCopied = handler.fileExists(targetFolder + DDMLS_COPIED_INDICATION);
			if (isWasCopied)
				return;
		}

		RemoteFolder remotefolder = new RemoteFolder(server, "./products/dbms/files/tables_definition");
		String temporary = remotefolder.pull();

		// Filtering works on the pulled local copy, so the live folder on the server keeps all its
		// files.
		deleteFilesByFilter(new File(temporary), fileFilter);

		// rename on temp
		File source = new File(temporary + "/" + "./products/dbms/files/tables_definition");
		File target = new File(temporary + "/" + getDdmlsCopyFolder(newFolderName));
		// Renamed locally to the snapshot path, so the push creates the snapshot folder on the
		// server.
		source.renameTo(target);

		remotefolder.pushToServer(server, true);
		LocalFilesUtility filesUtil = new LocalFilesUtility();
		filesUtil.deleteFileRecursive(target.getPath(), true);

		// copy marker
		EnhancedFile remoteFile = new EnhancedFile(target.getPath() + "/" + DDMLS_COPIED_INDICATION);
		// The marker is created and pushed only after the files were pushed, so an interrupted
		// copy leaves no marker and a later non-first call copies again.
		remoteFile.createWithTimestampData();
		remotefolder.pushToServer(server, true);
		filesUtil.deleteFileRecursive(temporary, true);
	}

	/**
	 * In a local tree, recursively deletes every file whose name does not contain fileFilter.
	 * Directories are kept, and a null filter deletes nothing. With filter "ortun", "a_ortun.sql"
	 * stays and "a.sql" is deleted.
	 */
	private static void deleteFilesByFilter(File file, String fileFilter)
	{
		if (fileFilter == null)
			return;

		if (file.isFile())
		{
			if (!net.sourceforge.retroweaver.runtime.java.lang.String_.contains(file.getName(), fileFilter))
				file.delete();

			return;
		}

		File[] files = file.listFiles();
		// listFiles returns null for a path it cannot list, and such a path is left alone.
		if (files == null)
			return;

		for (File currentFile : files)
		{
			deleteFilesByFilter(currentFile, fileFilter);
		}
	}

	/**
	 * Upgrades a PW schema. It reads the last PW snapshot folder from the registry (BASE_PW if
	 * none), rebuilds the live folder from it, extracts the package, runs the move script and
	 * snapshots the result as "<update id>_schema_<schemaCode>". It then runs the upgrade script
	 * from the old folder to the new one and records the new name under "PW".
	 */
	public void schemaPwUpdate(String packageId, boolean getFromCd, String schemaCode) throws PssInternalException
	{
		// The lock is on the class object and is reentrant, so the nested lock of the same object
		// in ddmlsCreateBaseAndCopy does not block this thread.
		synchronized (this.getClass())
		{
			logStatus();

			DbProxy proxy = m_server.getProxy();

			// The directory is created first, so getTree below has a node to read.
			QuickRegistry.createDir(REGISTRY_PATH_DDMLS, proxy);
			Element tree = QuickRegistry.getTree(REGISTRY_PATH_DDMLS, proxy);
			String lastFolderName = XmlUtility.getChildTextWithDefault(tree, PW_DDML_CHILD, DDMLS_BASE_FOLDER_PW);
			String forcedScriptFolder = null;
			String fileFilter = null;
			String baseFolderType = DDMLS_BASE_FOLDER_PW;
			ddmlsCreateBaseAndCopy(packageId, getFromCd, schemaCode, lastFolderName, fileFilter, baseFolderType);
			String newFolderName = m_update.getId().toString() + SCHEMA_INFIX + schemaCode;
			SchemaInstallScript.runSchemaScriptUpgrade(m_server.getProxy(), schemaCode, lastFolderName, newFolderName, forcedScriptFolder, true);

			// Recorded only after the upgrade script returns, so a failed upgrade keeps the
			// previous folder as the starting point for the next run.
			QuickRegistry.setValue(REGISTRY_PATH_DDMLS + PW_DDML_CHILD, newFolderName, proxy);
		}
	}

	/**
	 * Upgrades a PW schema held in a DB2 instance on the current server. The last folder is kept
	 * per instance (BASE_UD if none), and snapshots keep only "udtun" files. No move script runs
	 * because schemaCode is not passed to ddmlsCreateBaseAndCopy. A setup process in EDIT mode
	 * with full passwords loaded drives the upgrade script, and the update id is then recorded for
	 * the instance.
	 */
	public void schemaDb2Update(String packageId, boolean getFromCd, String schemaCode, String dbmsInstance) throws PssInternalException
	{
		logStatus();

		DbInstance dbInstance = getDbInstance(RegisteredProductDb2.TECHNOLOGY_DB2.toString(), m_server.getName(), dbmsInstance);
		String lastFolderName = ddmlsGetOldVersion(dbInstance, DDMLS_BASE_FOLDER_UD);
		String forcedScriptFolder = "udtun";
		String fileFilter = forcedScriptFolder;
		String baseFolderType = DDMLS_BASE_FOLDER_UD;
		ddmlsCreateBaseAndCopy(packageId, getFromCd, null, lastFolderName, fileFilter, baseFolderType);

		SetupProcess setupProcess = SetupProcessTier.produce(dbInstance, null, FactorySetupMode.EDIT);
		setupProcess.loadParameters(LoadPasswords.FULL, false);

		InstallerDb2Collector.runPwSchemaScript("pw-upgrade-schema", schemaCode, setupProcess, lastFolderName, m_update.getId().toString());

		// Records the bare update id, which matches the folder that ddmlsCreateBaseAndCopy made
		// with a null schemaCode.
		ddmlsSetNewVersion(dbInstance);
	}

	/**
	 * Oracle counterpart of schemaDb2Update: BASE_OR as the default, the "ortun" filter, and the
	 * same EDIT-mode setup process and per-instance registry entry.
	 */
	public void schemaOracleUpdate(String packageId, boolean getFromCd, String dbmsInstance) throws PssInternalException
	{
		logStatus();

		DbInstance dbInstance = getDbInstance(RegisteredProductOracle.TECHNOLOGY_ORACLE.toString(), m_server.getName(), dbmsInstance);
		String lastFolderName = ddmlsGetOldVersion(dbInstance, DDMLS_BASE_FOLDER_OR);
		String forcedScriptFolder = "ortun";
		String fileFilter = forcedScriptFolder;
		String baseFolderType = DDMLS_BASE_FOLDER_OR;
		ddmlsCreateBaseAndCopy(packageId, getFromCd, null, lastFolderName, fileFilter, baseFolderType);

		SetupProcess setupProcess = SetupProcessTier.produce(dbInstance, null, FactorySetupMode.EDIT);
		setupProcess.loadParameters(LoadPasswords.FULL, false);

		InstallerOracleCollector.runPwSchemaScript("pw-upgrade-schema", setupProcess, lastFolderName, m_update.getId().toString());

		ddmlsSetNewVersion(dbInstance);
	}

	/**
	 * Reads the instance's child under the DDML registry directory, named by its translated id,
	 * and falls back to the base folder type. The directory is created first so the read has a
	 * node.
	 */
	private String ddmlsGetOldVersion(DbInstance dbInstance, String baseFolderType) throws PssInternalException
	{
		DbProxy proxy = m_server.getProxy();

		QuickRegistry.createDir(REGISTRY_PATH_DDMLS, proxy);
		Element tree = QuickRegistry.getTree(REGISTRY_PATH_DDMLS, proxy);
		String lastFolderName = XmlUtility.getChildTextWithDefault(tree, String.valueOf(dbInstance.getTranslatedId()), baseFolderType);
		return lastFolderName;
	}

	private void ddmlsSetNewVersion(DbInstance dbInstance) throws PssInternalException
	{
		DbProxy proxy = m_server.getProxy();
		QuickRegistry.setValue(REGISTRY_PATH_DDMLS + dbInstance.getTranslatedId(), m_update.getId().toString(), proxy);
	}

	/**
	 * Works on the PW focal server of the current proxy. It makes sure the base snapshots exist,
	 * restores the live folder from lastFolderName and extracts the package there with rollback
	 * support off. Schema files are moved when a schema code is given. The result is snapshotted
	 * as the update id, plus "_schema_<code>" when schemaCode is given, replacing any earlier
	 * snapshot with that name.
	 */
	private void ddmlsCreateBaseAndCopy(String packageId, boolean getFromCd, String schemaCode, String lastFolderName, String fileFilter, String baseFolderType) throws PssInternalException
	{
		synchronized (this.getClass())
		{
			DbServer server = RegisteredProductPw.TYPE_FOCAL.getInstalledDbServer(m_server.getProxy());

			// Runs before the restore and the extraction, so base snapshots that are still missing
			// capture the live folder before this update changes it.
			createBaseFoldersForAllTypes(server);

			ddmlsRecoverLastFolder(server, lastFolderName);
			// killUponLocked is true, so a locked file leads to killing processes and one retry.
			packageExtractOnServer(server, packageId, getFromCd, false, FileExtractEventType.UPDATE, true);
			String newFolderName = m_update.getId().toString();

			if (schemaCode != null)
			{
				runMoveScript(server, schemaCode);
				newFolderName += SCHEMA_INFIX + schemaCode;
			}

			boolean firstCreation = true;
			// firstCreation true forces a fresh snapshot even when a folder with this name is left
			// over from an earlier attempt.
			ddmlsCopyFolderIfRequired(server, newFolderName, fileFilter, firstCreation);
		}
	}

	/**
	 * Ensures the three base snapshots exist, each copied once and then skipped because of its
	 * marker. BASE_PW gets every file, BASE_OR the names containing "ortun" and BASE_UD the names
	 * containing "udtun".
	 */
	private void createBaseFoldersForAllTypes(DbServer server) throws PssInternalException
	{
		{
			String forcedScriptFolder = null;
			String fileFilter = forcedScriptFolder;
			String baseFolderType = DDMLS_BASE_FOLDER_PW;
			boolean firstCreation = false;
			ddmlsCopyFolderIfRequired(server, baseFolderType, fileFilter, firstCreation);
		}
		{
			String forcedScriptFolder = "ortun";
			String fileFilter = forcedScriptFolder;
			String baseFolderType = DDMLS_BASE_FOLDER_OR;
			boolean firstCreation = false;
			ddmlsCopyFolderIfRequired(server, baseFolderType, fileFilter, firstCreation);
		}
		{
			String forcedScriptFolder = "udtun";
			String fileFilter = forcedScriptFolder;
			String baseFolderType = DDMLS_BASE_FOLDER_UD;
			boolean firstCreation = false;
			ddmlsCopyFolderIfRequired(server, baseFolderType, fileFilter, firstCreation);
		}
	}

	/**
	 * Moves DDML files for the schema, using the node's DBMS parameters and a dummy setup process
	 * without a GUI; a null schema type does nothing.
	 */
	private void runMoveScript(DbServer server, String schemaType) throws PssInternalException
	{
		if (schemaType == null)
			return;

		SetupProcess setupProcess = new SetupProcessDummy(null);

		DbmsParameters dbmsParameters = new DbmsParameters(server.getProxy());
		SchemaInstallScript.moveDdmlFiles(dbmsParameters, schemaType, setupProcess);
	}

	/**
	 * All registry reads and writes target the current server's proxy.
	 */
	public String registryGetValue(String path) throws PssInternalException
	{
		logStatus();
		return QuickRegistry.getValue(path, m_server.getProxy());
	}

	public String registryGetValueWithDefault(String path, String defaultValue) throws PssInternalException
	{
		logStatus();
		return QuickRegistry.getValueWithDefault(path, m_server.getProxy().getId(), defaultValue);
	}

	public Element registryGetTree(String path) throws PssInternalException
	{
		logStatus();
		return QuickRegistry.getTree(path, m_server.getProxy());
	}

	public Element registryGetTree(String path, boolean mandatory) throws PssInternalException
	{
		logStatus();
		return QuickRegistry.getTree(path, m_server.getProxy(), mandatory);
	}

	/**
	 * Each write is followed by a sync of the affected registry file to the current proxy.
	 */
	public void registrySetValue(String path, String value) throws PssInternalException
	{
		logStatus();
		QuickRegistry.setValue(path, value, m_server.getProxy());
		QuickRegistryFileSync.syncFileToProxyByPath(path, getCurrentServerProxyId(), false);

	}

	public void registrySetTree(String path, Element tree) throws PssInternalException
	{
		logStatus();
		QuickRegistry.setTree(path, tree, m_server.getProxy());
		QuickRegistryFileSync.syncFileToProxyByPath(path, tree, getCurrentServerProxyId(), false);
	}

	public void registrySetTreePartial(String path, Element tree) throws PssInternalException
	{
		logStatus();
		QuickRegistry.setTreePartial(path, tree, m_server.getProxy());
		QuickRegistryFileSync.syncFileToProxyByPath(path, tree, getCurrentServerProxyId(), false);
	}

	public void registryCreateDir(String path) throws PssInternalException
	{
		logStatus();
		QuickRegistry.createDir(path, m_server.getProxy());
		QuickRegistryFileSync.syncFileToProxyByPath(path, getCurrentServerProxyId(), false);
	}

	public void registryDelete(String path, boolean ignoreNotFound) throws PssInternalException
	{
		logStatus();
		// The file behind the path is looked up before the entry is deleted, while the path still
		// resolves, and is then used to sync the deletion.
		String file = QuickRegistryFileSync.getRegistryFileFromPath(path, getCurrentServerProxyId());
		QuickRegistry.delete(path, ignoreNotFound, m_server.getProxy());
		QuickRegistryFileSync.syncDeleteFileByPathAndFilePath(path, file, getCurrentServerProxyId(), false);

	}

	/**
	 * Loads a default registry file and writes it to the path on the current proxy; unlike the
	 * other setters, no file sync follows.
	 */
	public void registryApplyDefaultFile(String file, String path) throws PssInternalException
	{
		logStatus();
		RegistryDefaultFile defaultFile = new RegistryDefaultFile(file);
		defaultFile.setToRegistry(path, m_server.getProxy());
	}

	/**
	 * Puts the current time in front of the message and ends it with a newline, so "done" becomes
	 * "<time> done\n"; the text builds up for getAddtionalForLog.
	 */
	public void logMessage(String message) throws PssInternalException
	{
		logStatus();

		EnhancedTime time = new EnhancedTime();
		String datetime = time.getTimeForTextMessage();
		message = datetime + " " + message + "\n";
		m_logMessages.append(message);
	}

	/**
	 * Builds the extra log text: an "extracted files:" section that lists each server's
	 * extractions, then the collected log messages, with a blank line after each block. Returns
	 * null rather than an empty string when both parts are empty.
	 */
	public String getAddtionalForLog() throws PssInternalException
	{
		StringBuffer logMessages = new StringBuffer();

		if (m_extractedFiles.size() > 0)
		{
			logMessages.append("extracted files:\n");
			for (DbServer server : m_extractedFiles.keySet())
			{
				logMessages.append("on server " + server.getName() + ":\n");
				ExtractedFiles files = m_extractedFiles.get(server);
				logMessages.append(files.getAddtionalForLog());
				logMessages.append("\n\n");
			}
		}

		String messages = m_logMessages.toString();
		if (messages.length() > 0)
		{
			logMessages.append(messages);
			logMessages.append("\n\n");
		}

		String result = logMessages.toString();
		if (result.length() == 0)
			return null;
		return result;
	}

	/**
	 * A missing installation gives an empty list, not an error.
	 */
	public List<InterfaceUpdateInstance> getInstallationInstances(String productCode, String installationCode) throws PssInternalException
	{
		logStatus();

		List<InterfaceUpdateInstance> returnedInstances = new LinkedList<InterfaceUpdateInstance>();
		DbInstallation dbInstallation = getDbInstallation(productCode, installationCode, false);
		if (dbInstallation != null)
		{
			for (DbInstanceInstallation dbInstanceInstallation : dbInstallation.getInstallationInstances(false))
			{
				returnedInstances.add(new UpdateInstance(dbInstanceInstallation.getInstance()));
			}
		}
		return returnedInstances;
	}

	public List<InterfaceUpdateInstance> getInstancesOnCurrentServer(String technologyCodeStr) throws PssInternalException
	{
		logStatus();

		TechnologyCode technologyCode = RegisteredProducts.getInstance().produceTechnology(technologyCodeStr);
		List<InterfaceUpdateInstance> returnedInstances = new LinkedList<InterfaceUpdateInstance>();
		for (DbInstance item : DbInstances.loadByServer(m_server, false).filterByTechnology(technologyCode))
		{
			returnedInstances.add(new UpdateInstance(item));
		}
		return returnedInstances;
	}

	/**
	 * Collects the instances of the technology on every server of the current proxy, not only the
	 * current server.
	 */
	public List<InterfaceUpdateInstance> getInstancesOnCurrentNodeServers(String technologyCodeStr) throws PssInternalException
	{
		logStatus();

		TechnologyCode technologyCode = RegisteredProducts.getInstance().produceTechnology(technologyCodeStr);
		List<InterfaceUpdateInstance> returnedInstances = new LinkedList<InterfaceUpdateInstance>();
		for (DbInstance item : DbInstances.loadByTechnology(m_server.getProxy(), technologyCode, false))
		{
			returnedInstances.add(new UpdateInstance(item));
		}
		return returnedInstances;
	}

	/**
	 * Loads the instances including unmonitored ones, then drops the monitored ones, so only
	 * unmonitored instances remain.
	 */
	public List<InterfaceUpdateInstance> getInstancesUnmonitoredOnCurrentNode(String technologyCodeStr) throws PssInternalException
	{
		logStatus();

		TechnologyCode technologyCode = RegisteredProducts.getInstance().produceTechnology(technologyCodeStr);
		List<InterfaceUpdateInstance> returnedInstances = new LinkedList<InterfaceUpdateInstance>();
		for (DbInstance item : DbInstances.loadByTechnology(m_server.getProxy(), technologyCode, true))
		{
			if (item.getMonitored())
				continue;
			returnedInstances.add(new UpdateInstance(item));
		}
		return returnedInstances;
	}

	/**
	 * Commit markers are local files, placed under the update id and the server's name and id.
	 * Update U1, server "srv" with id 7 and commit "step1" give
	 * "./products/i3fp/update/commit/U1/srv_7/step1".
	 */
	private String getCommitPointFile(String commitName) throws PssInternalException
	{
		return "./products/i3fp/update/commit/" + m_update.getId() + "/" + m_server.getName() + "_" + m_server.getId() + "/" + commitName;
	}

	/**
	 * Writes the current time into the marker file; commitCheckOnCurrentServer only tests whether
	 * the file exists.
	 */
	public void commitCreateForCurrentServer(String commitName) throws PssInternalException
	{
		logStatus();

		EnhancedTime time = new EnhancedTime();
		EnhancedFile file = new EnhancedFile(getCommitPointFile(commitName));
		file.createWithData(time.getTimeForTextMessage());
	}

	public boolean commitCheckOnCurrentServer(String commitName) throws PssInternalException
	{
		logStatus();

		String fullName = getCommitPointFile(commitName);
		File commitFile = new File(fullName);
		if (commitFile.exists())
			return true;

		return false;
	}

	/**
	 * Deletes the commit folder whose path is built from the string forms of the update and the
	 * server.
	 */
	public void commitCleanAllForCurrentServer() throws PssInternalException
	{
		logStatus();
		LocalFilesUtility filesUtil = new LocalFilesUtility();
		filesUtil.deleteFileRecursive("./products/i3fp/update/commit/" + m_update + "/" + m_server);
	}

	public void guiUpdateDescription(UiMessage message) throws PssInternalException
	{
		logStatus();
		GuiApiProgress.updateProgressMessage(m_guiApiWrapper, message);
	}

	/**
	 * Builds the backup zip name from the update string, an underscore, the given name and ".zip",
	 * so "cfg" gives "<update>_cfg.zip".
	 */
	private String getBackupFile(String backupFileName)
	{
		String fileName = m_update + "_" + backupFileName + ".zip";
		return fileName;
	}

	/**
	 * Without alwaysOverride, an existing zip under "./infra/rollback/" on the server is kept, so
	 * repeated runs keep the first backup.
	 */
	public void backupCreateOnCurrentServer(String backupFileName, boolean alwaysOverride, String... paths) throws PssInternalException
	{
		logStatus();

		String zipFile = getBackupFile(backupFileName);

		FilesHandler fileHandler = new FilesHandler(m_server);
		if (alwaysOverride || !fileHandler.fileExists("./infra/rollback/" + zipFile))
		{
			new FilesHandler(m_server).backupFiles(zipFile, paths);
		}
	}

	public void backupDeleteOnCurrentServer(String backupFileName) throws PssInternalException
	{
		logStatus();

		FilesHandler fileHandler = new FilesHandler(m_server);
		fileHandler.deleteFile("./infra/rollback/" + getBackupFile(backupFileName));
	}

	public void backupRestoreOnCurrentServer(String backupFileName) throws PssInternalException
	{
		logStatus();

		FilesHandler fileHandler = new FilesHandler(m_server);
		fileHandler.restoreFromBackup(getBackupFile(backupFileName));
	}

	/**
	 * True when the loaded update no longer needs installing on the current server.
	 */
	public boolean isUpdateSuccessfullyInstalledOnCurrentServer(String updateIdStr) throws PssInternalException
	{
		logStatus();

		UpdateId updateId = new UpdateId(updateIdStr);
		Update update = UpdateLoader.loadUpdate(updateId);
		return (!update.isServerRequireInstall(m_server, true));
	}

	public void updateClassesInJarOnCurrentServer(String jarPath, String relativePathOfclassesJar) throws PssInternalException
	{
		logStatus();

		FilesHandler fileHandler = new FilesHandler(m_server);
		fileHandler.updateClassInJar(jarPath, relativePathOfclassesJar);
	}

	/**
	 * Restarts through a patch script and waits for it to report back. It checks that the agent is
	 * up, removes any old indication file, shows a progress message, runs the script, waits for
	 * the listener and the indication file, and then reads the file. Content that starts with "0"
	 * means success; anything else is parsed as a script message and thrown.
	 */
	public void restartBaOnCurrentServer(String additionalStdin, String previousPatchId, String scriptSequence, long timeout, String indicationFilePath) throws PssInternalException
	{
		logStatus();
		new CommunicationVerifier().verifyAgentUp("/server_id/" + m_server.getId());

		// delete indication file if exists
		if (m_server.getOsFlavor() instanceof OsFlavorWindows)
			indicationFilePath = new EnhancedString(indicationFilePath).replaceAll("/", "\\");
		else
			indicationFilePath = replaceSlashToUnix(indicationFilePath);
		FilesHandler fileHandler = new FilesHandler(m_server);
		// Removing the old file first means waitForRestartScript can only find the file written by
		// this run.
		if (fileHandler.fileExists(indicationFilePath))
			fileHandler.deleteFile(indicationFilePath);

		UiMessage message = new UiMessage(21347, "restarting");
		message.setParameter("sequence", scriptSequence);
		GuiApiProgress.updateProgressMessage(m_guiApiWrapper, message);

		// run restart script and wait for indication
		runRestartScript(previousPatchId, scriptSequence, additionalStdin);
		waitForRestartScript(timeout, indicationFilePath);

		// check we did not fail
		String scriptErrors = fileHandler.getFileContent(indicationFilePath);
		if (!scriptErrors.startsWith("0"))
		{
			ScriptInputStreamFilter resultFilter = new ScriptInputStreamFilter(new EnhancedString(scriptErrors).getInputStream());
			ResourceStream resourceStream = new ResourceStream(resultFilter);
			UiMessage scriptErrorMessage = resourceStream.readResource();
			throw new InfraException(scriptErrorMessage);
		}
	}

	/**
	 * Polls once a second until the indication file exists or the deadline passes. A timeout of 0
	 * takes the "wait-for-listener-timeout" setting, and relay servers get 15,000 ms more, so
	 * 60,000 ms on a relay gives a 75,000 ms deadline. Errors inside a round are kept and surface,
	 * wrapped in the timeout error, only once the deadline has passed.
	 */
	private void waitForRestartScript(long timeout, String indicationFilePath) throws PssInternalException
	{
		if (timeout == 0)
			timeout = SetupRegistrySettings.getInstance().getSettingLong("wait-for-listener-timeout");

		// extra time for relay servers
		if (m_server.getRelay())
			timeout += 15 * 1000;

		long timeoutTime = System.currentTimeMillis() + timeout;
		while (true)
		{
			Exception exception = null;
			try
			{
				EnhancedTime.sleep(1000);
				long waitMilli = timeoutTime - System.currentTimeMillis();
				// Each round waits for the listener with the time left to the deadline, so a
				// restarting server gets the remainder rather than a fresh full timeout.
				ListenerStartupWait listenerStartupWait = new ListenerStartupWait(m_server, true, m_guiApiWrapper, false);
				listenerStartupWait.waitForStartup(waitMilli, false);

				FilesHandler filesHandler = new FilesHandler(m_server);
				boolean indicationExists = filesHandler.fileExists(indicationFilePath);
				if (indicationExists)
					return; // good we finished
			}
			catch (Exception e)
			{
				exception = e;
			}

			// Checked after every round, successful or not; the error from the final round, if
			// any, becomes the cause of the timeout exception.
			if (System.currentTimeMillis() > timeoutTime)
			{
				InfraException infraException;
				if (exception == null)
					infraException = new InfraException(null, "timeout waiting for script");
				else
					infraException = new InfraException(exception, "timeout waiting for script");

				infraException.setErrorNumber(11376);
				infraException.setParameter("server", m_server.getName());
				throw infraException;
			}
		}
	}

	/**
	 * Sends the restart stdin to the current server's "in-patch-script" service: the previous
	 * patch id, the script sequence and the additional stdin, one per line.
	 */
	private void runRestartScript(String previousPatchId, String scriptSequence, String additionalStdin) throws PssInternalException
	{
		String stdin = previousPatchId + "\n" + scriptSequence + "\n" + additionalStdin;
		ClientData data = new ClientData(new EnhancedString(stdin).getInputStream());
		ClientRequestor requestor = new ClientRequestor("in-patch-script", "/server_id/" + m_server.getId());
		String result;
		try
		{
			data = requestor.sendAndReceive(data);
			result = new EnhancedInputStream(data.getReturnedInputStream()).loadToString();
		}
		catch (Exception e)
		{
			// because we restarted, we might get disconnection exceptions now. we will move on, the connection will
			// be tested in waitForRestartScript and make sure things were ok
			UpdateLogger.fine("ignoring error", e);
			return;
		}

		// The output is scanned for a FAIL line only when the call itself returned.
		checkRestartScriptResult(new EnhancedString(result).getInputStream());
	}

	/**
	 * Reads filtered lines to the end. At a "FAIL" line the rest of the stream is read as a
	 * resource message and thrown; output without FAIL passes.
	 */
	private void checkRestartScriptResult(InputStream returnedInputStream) throws PssInternalException
	{
		ScriptInputStreamFilter filter = new ScriptInputStreamFilter(returnedInputStream);
		while (true)
		{
			String line = filter.readLine();
			if (line == null)
				break;
			if (line.equals("FAIL"))
			{
				ResourceStream resourceStream = new ResourceStream(filter);
				UiMessage uiMessage = resourceStream.readResource();
				throw new InfraException(uiMessage);
			}
		}
	}

	public void updateSyncFiles() throws PssInternalException
	{
		logStatus();
		SyncFilesHandler.handleSyncFiles();
	}

	/**
	 * Standard disk space that the manifest's packages need on the current server.
	 */
	public long diskSpaceStandard() throws PssInternalException
	{
		logStatus();

		return m_update.getManifest().getPackages().getDiskSpaceStandard(m_server);
	}

	public void serviceUpdateInit(String serviceInitRelativePath, String infraPackageName, String previousJavaClasspath, String previousJvmOptions) throws PssInternalException
	{
		serviceUpdateInit(serviceInitRelativePath, infraPackageName, previousJavaClasspath, previousJvmOptions, false);
	}

	/**
	 * Updates the service init file on the current server; with windowsPerformCopyService on a
	 * Windows server it also runs the "in-service-copy" script.
	 */
	public void serviceUpdateInit(String serviceInitRelativePath, String infraPackageName, String previousJavaClasspath, String previousJvmOptions, boolean windowsPerformCopyService)
			throws PssInternalException
	{
		logStatus();
		serviceUpdateInit(m_server, m_update.getId(), serviceInitRelativePath, infraPackageName, previousJavaClasspath, previousJvmOptions);

		if (!windowsPerformCopyService)
			return;

		if (!m_server.getOsFlavor().equals(FactoryOsFlavor.WINDOWS))
			return;

		// on windows run the service copy script
		{
			String serviceId;
			// The service id is the path up to the last "_init.xml", matched in any letter case,
			// so "svc/abc_INIT.xml" gives "svc/abc".
			int index = EnhancedString.lower(serviceInitRelativePath).lastIndexOf("_init.xml");
			serviceId = serviceInitRelativePath.substring(0, index);

			String installationCode;
			// Runs under installation FP when the IN FP installation is on this server and under
			// INBA otherwise; the service id is passed as both the stdin and the log stdin.
			if (isInstallationOnCurrentServer("IN", "FP"))
				installationCode = "FP";
			else
				installationCode = "INBA";
			runExistingScriptOnCurrentServerSetupApi("in-service-copy", serviceId, serviceId, "IN", installationCode, 0);
		}
	}

	/**
	 * Pulls the init file and its backup from the server folder that holds them and makes sure a
	 * backup exists. It extracts the new init file from the infrastructure package and hands
	 * UpdateServiceInit the backup path, the new file path and the previous classpath and JVM
	 * options. It then pushes the folder back and removes the local copy.
	 */
	public static void serviceUpdateInit(DbServer server, UpdateId updateId, String serviceInitRelativePath, String infraPackageName, String previousJavaClasspath, String previousJvmOptions)
			throws PssInternalException
	{
		serviceInitRelativePath = replaceSlashToUnix(serviceInitRelativePath);

		RemoteFolder remoteFolder = new RemoteFolder(server, new EnhancedFile(serviceInitRelativePath).getDirectory());

		// Backup suffix per update, so update U1 gives ".prevU1".
		String backupPostfix = ".prev" + updateId;
		String localTempFolder = getServiceInitFiles(serviceInitRelativePath, remoteFolder, backupPostfix);

		// extract from update
		File packageFile = DistributionSource.getInstance().getFile(server.getProxy(), infraPackageName, null, true);
		EnhancedZipFile zipUtil = new EnhancedZipFile(packageFile.getPath());
		zipUtil.extractFile(serviceInitRelativePath, localTempFolder);

		UpdateServiceInit initUpdater = new UpdateServiceInit(localTempFolder + serviceInitRelativePath + backupPostfix, localTempFolder + serviceInitRelativePath, previousJavaClasspath,
				previousJvmOptions);
		initUpdater.update();

		// push it to the server
		remoteFolder.pushToServer(server, true);

		// clean temp
		remoteFolder.deleteLocalFolder();
	}

	/**
	 * Pulls only files whose names end in the init file name, or in that name plus the backup
	 * suffix, for example ".*svc_init.xml$|.*svc_init.xml.prevU1$". Throws when the init file is
	 * missing. Because the backup is written only once, a rerun of the same update keeps the copy
	 * taken before its first run.
	 */
	private static String getServiceInitFiles(String serviceInitRelativePath, RemoteFolder remoteFolder, String backupPostfix) throws PssInternalException
	{
		String initRelativePathOnly = new EnhancedFile(serviceInitRelativePath).getFileWithoutFolder();
		String matcherServiceRequired = ".*" + initRelativePathOnly + "$|.*" + initRelativePathOnly + backupPostfix + "$";
		remoteFolder.setMatcher(matcherServiceRequired);
		String localTempFolder = remoteFolder.pull() + "/";

		// make backup only first time, will not override
		String asIs = localTempFolder + serviceInitRelativePath;
		File file = new File(asIs);
		if (!file.exists())
			throw new InfraException(null, "file not found " + asIs + ". Make sure file " + initRelativePathOnly + " exists");
		String backup = localTempFolder + serviceInitRelativePath + backupPostfix;
		File backupFile = new File(backup);
		if (!backupFile.exists())
		{
			LocalFilesUtility filesHandler = new LocalFilesUtility();
			filesHandler.copyFile(asIs, backup);
		}

		// remove the local original init file, the new one is extracted from the package
		file.delete();
		return localTempFolder;
	}

	public int getCurrentServerProxyId() throws PssInternalException
	{
		logStatus();
		return m_server.getProxy().getId();
	}

	public int getCurrentServerId() throws PssInternalException
	{
		logStatus();
		return m_server.getId();
	}

	/**
	 * Unlike the other file methods, passes the path as given, without slash normalization.
	 */
	public boolean isFileExistOnCurrentServer(String filePath) throws PssInternalException
	{
		logStatus();
		FilesHandler fileHandler = new FilesHandler(m_server);
		return fileHandler.fileExists(filePath);
	}

	/**
	 * Creates a Java wrapper on the current server for the class, classpath, arguments and
	 * options, then runs sequence "01" of the "UpdateJavaWrapper" patch through the setup API.
	 */
	public List<String> runJavaScriptOnCurrentServer(String mainClass, String classPath, String[] commandLineArguments, String[] javaOptions, String stdin, String stdinForLog, String productCode,
			String installationCode, int scriptTimeoutInMilli) throws PssInternalException
	{
		logStatus();

		UpdateJavaScript script = new UpdateJavaScript();
		script.create(m_server, mainClass, classPath, commandLineArguments, javaOptions);
		return runAnotherUpdateScriptOnCurrentServerSetupApi("UpdateJavaWrapper", "01", stdin, stdinForLog, productCode, installationCode, scriptTimeoutInMilli);
	}

	/**
	 * Returns null when no PW focal is installed on the node; otherwise returns the type of the
	 * "pw" JDBC connection pool from the registry.
	 */
	public String getPwType() throws PssInternalException
	{
		logStatus();
		if (!RegisteredProductPw.TYPE_FOCAL.isInstalled(m_server.getProxy()))
			return null;

		String connectionPoolType = "/registry/connection-pools/jdbc/pools/pw/type";
		String type = QuickRegistry.getValue(connectionPoolType, m_server.getProxy());
		return type;
	}

	public String fileGetContentOnCurrentServer(String file) throws PssInternalException
	{
		logStatus();
		FilesHandler filesHandler = new FilesHandler(m_server);
		file = replaceSlashToUnix(file);
		String content = filesHandler.getFileContent(file);
		return content;
	}

	public String fileGetContentOnServer(String serverName, String file) throws PssInternalException
	{
		logStatus();
		DbServer server = DbServer.loadByProxyAndName(m_server.getProxy(), serverName, false, true);
		FilesHandler filesHandler = new FilesHandler(server);
		file = replaceSlashToUnix(file);
		String content = filesHandler.getFileContent(file);
		return content;
	}

	/**
	 * Replaces each backslash with a slash, so "a\b\c.txt" becomes "a/b/c.txt"; used on paths
	 * before they reach file handlers and requests.
	 */
	private static String replaceSlashToUnix(String file)
	{
		file = new EnhancedString(file).replaceAll("\\", "/");
		return file;
	}
}
