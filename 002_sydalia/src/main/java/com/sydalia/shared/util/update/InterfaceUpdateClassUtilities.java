/*
 * Every InterfaceUpdateClass step except initialize receives this object:
 * getDiskSpaceRequirements, createPreActionItems, install, rollback and
 * InterfaceUpdateClassRestart.restart. Any call may fail with PssInternalException, which those
 * steps declare too, so an update class can let it propagate. Most calls act on the current
 * server, which getCurrentServerName and getServerDetailsCurrent describe. Several operations come
 * as overload families in which each longer form adds arguments to a shorter one.
 */
package com.sydalia.shared.util.update;

import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.shared.retriever.BindVariable;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.FileExtractEventType;
import com.sydalia.shared.util.ui.UiMessage;

import java.util.List;

import org.jdom.Element;

/**
 * The services that an update class gets while it is installed on the current server: packages,
 * files, agents, scripts, queries, registry and action items. The update framework hands in its
 * own implementation.
 */
public interface InterfaceUpdateClassUtilities {
	/**
	 * Each overload adds one argument to the one before it, first an extract event type and then
	 * killUponLocked; the values the shorter forms use are up to the implementation.
	 */
	public void packageExtractOnCurrentServer(String packageName, boolean getPackageFromCd) throws PssInternalException;
	public void packageExtractOnCurrentServer(String packageName, boolean getPackageFromCd, FileExtractEventType eventType) throws PssInternalException;
	public void packageExtractOnCurrentServer(String packageName, boolean getPackageFromCd, FileExtractEventType eventType, boolean killUponLocked) throws PssInternalException;
	public void folderDeleteOnCurrentServerIfExists(String folder) throws PssInternalException;
	public void folderCreateOnCurrentServer(String folder) throws PssInternalException;
	public void fileDeleteOnCurrentServerIfExists(String file) throws PssInternalException;
	public void packageCopyToStaging(String packageName, boolean getPackageFromCd) throws PssInternalException;
	public void packagesRollback() throws PssInternalException;
	public String getUpdateId() throws PssInternalException;
	/**
	 * The per-instance form adds a technology code and the instance's server and name to the
	 * product and installation codes; actionItemCreate takes a ready ActionItem instead.
	 */
	public void actionItemCreateForCurrentServer(String productCodeStr, String installationCodeStr, UiMessage message) throws PssInternalException;
	public void actionItemCreateForCurrentServerPerInstance(String productCodeStr, String installationCodeStr, String technologyCodeStr, String instanceServer, String instanceName, UiMessage message) throws PssInternalException;
	public void actionItemCreate(ActionItem item) throws PssInternalException;
	public String agentStartOnCurrentServer(boolean ignoreControlErrors, boolean waitForUp, String productCodeStr, String installationCodeStr) throws PssInternalException;
	/**
	 * The script runners return output lines as a List of String. The "another" forms name a
	 * different patch id whose script is run, and the wizard form adds
	 * shouldReturnValuesProvidedLocally. Each takes two stdin texts, one for the script and one
	 * for the log, and an int timeout in milliseconds.
	 */
	public List<String> runAnotherUpdateScriptOnCurrentServerSetupApi(String anotherPatchId, String scriptSequence, String stdinForScript, String stdinSecuredForLog, String productCode, String installationCode, int scriptTimeoutInMilli) throws PssInternalException;
	public List<String> runAnotherUpdateScriptOnCurrentServerWizardApi(String anotherPatchId, String scriptSequence, boolean shouldReturnValuesProvidedLocally, String stdinForScript, String stdinForLog, String productCode, String installationCode, int scriptTimeoutInMilli) throws PssInternalException;
	public List<String> runUpdateScriptOnCurrentServerSetupApi(String scriptSequence, String stdinForScript, String stdinSecuredForLog, String productCode, String installationCode, int scriptTimeoutInMilli) throws PssInternalException;
	public String getCurrentServerName() throws PssInternalException;
	public InterfaceUpdateServer getServerDetailsCurrent() throws PssInternalException;
	/**
	 * Names the script by a script service id rather than by an update's script sequence.
	 */
	public List<String> runExistingScriptOnCurrentServerSetupApi(String scriptServiceId, String stdinForScript, String stdinSecuredForLog, String productCode, String installationCode, int scriptTimeoutInMilli) throws PssInternalException;
	/**
	 * The agent start and stop calls take the same flags, ignoreControlErrors and waitForUp or
	 * waitForDown, and by their names differ in scope: one product's agents or every agent on the
	 * server.
	 */
	public void agentsStopOnCurrentServerAllPerProduct(boolean ignoreControlErrors, boolean waitForDown, String productCodeStr) throws PssInternalException;
	public void agentsStartOnCurrentServerAllPerProduct(boolean ignoreControlErrors, boolean waitForUp, String productCodeStr) throws PssInternalException;
	public void agentsStartAllOnCurrentServer(boolean ignoreControlErrors, boolean waitForUp) throws PssInternalException;
	public void agentsStopAllOnCurrentServer(boolean ignoreControlErrors, boolean waitForDown) throws PssInternalException;
	public boolean isInstallationOnCurrentServer(String productCodeStr, String installationCodeStr) throws PssInternalException;
	public boolean isFocalInstalledInCurrentNode(String productCodeStr) throws PssInternalException;
	/**
	 * Query results come back as a jdom Element; the pw query has an overload that takes bind
	 * variables along with the statement.
	 */
	public Element queryMainFree(String queryStatement) throws PssInternalException;
	public Element queryPwFree(String queryStatement) throws PssInternalException;
	public Element queryPwFree(String queryStatement, List<BindVariable> bindVariables) throws PssInternalException;
	public void schemaPwUpdate(String packageId, boolean getFromCd, String schemaCode) throws PssInternalException;
	public void registrySetValue(String path, String value) throws PssInternalException;
	public void registryCreateDir(String path) throws PssInternalException;
	public void registryDelete(String path, boolean ignoreNotFound) throws PssInternalException;
	public void logMessage(String message) throws PssInternalException;
	public void commitCreateForCurrentServer(String commitName) throws PssInternalException;
	public boolean commitCheckOnCurrentServer(String commitName) throws PssInternalException;
	public void guiUpdateDescription(UiMessage message) throws PssInternalException;
	/**
	 * paths is varargs, so one call may back up several paths, or none, into backupFileName.
	 */
	public void backupCreateOnCurrentServer(String backupFileName, boolean alwaysOverride, String... paths) throws PssInternalException;
	public void restartBaOnCurrentServer(String additionalStdin, String previousPatchId, String scriptSequence, long timeout, String indicationFilePath) throws PssInternalException;
	/**
	 * Returns a long, the same type getDiskSpaceRequirements returns, so an update class can
	 * return it directly or add to it.
	 */
	public long diskSpaceStandard() throws PssInternalException;
	/**
	 * The second overload adds windowsPerformCopyService to the same four arguments.
	 */
	public void serviceUpdateInit(String serviceInitRelativePath, String infraPackageName, String previousJavaClasspath, String previousJvmOptions) throws PssInternalException;
	public void serviceUpdateInit(String serviceInitRelativePath, String infraPackageName, String previousJavaClasspath, String previousJvmOptions, boolean windowsPerformCopyService) throws PssInternalException;
	public int getCurrentServerProxyId() throws PssInternalException;
	public int getCurrentServerId() throws PssInternalException;
	public boolean isFileExistOnCurrentServer(String filePath) throws PssInternalException;
	/**
	 * Runs a Java main class with its class path, arguments and JVM options given as arrays,
	 * returning output lines like the script runners.
	 */
	public List<String> runJavaScriptOnCurrentServer(String mainClass, String classPath, String[] commandLineArguments, String[] javaOptions, String stdin, String stdinForLog, String productCode, String installationCode, int scriptTimeoutInMilli) throws PssInternalException;
	public String getPwType() throws PssInternalException;
}
