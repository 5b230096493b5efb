package com.sydalia.shared.util.sync.core;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.components.entries.tier.EntryTierRecoveredInstanceIdValidate;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.requests.progress.process.GuiInteractiveWrapperStandardLog;
import com.sydalia.shared.util.sync.SyncProxy;

/**
 * Handles the sync on setup
 * import-registry setting: ignore-sync-errors
 * 
 * 
 */
public class SyncWrapper extends GuiInteractiveWrapperStandardLog
{
	// setup process that runs the sync
	private SetupProcess m_process;
	// registry setting to ignore errors in sync
	public static final String REGISTRY_IGNORE_SYNC = "ignore-sync-errors";

	/**
	 * Constructor
	 * 
	 * @param process
	 * @throws PssInternalException
	 */
	public SyncWrapper(SetupProcess process) throws PssInternalException
	{
		// Dialog choices: retry and OK are always offered, ignore only when the registry allows
		// it, skip and abort never.
		super(process.getGuiApi(), SetupLogger.getLogger());
		m_process = process;
		// no skip
		setIncludeSkip(false);
		// no abort
		setIncludeAbort(false);
		// yes retry
		setIncludeRetry(true);
		// yes ok
		setIncludeOk(true);
		// maybe ignore
		setIncludeIgnore(allowIgnoreButton());
	}

	/**
	 * If button ignore is allowed
	 * 
	 * @return
	 * @throws PssInternalException
	 */
	private boolean allowIgnoreButton() throws PssInternalException
	{
		// general allow ignore settings
		if (SetupRegistrySettings.getInstance().getSettingBoolean(
				"general-add-ignore"))
		{
			return true;
		}
		return false;
	}

	/**
	 * Try to sync
	 * 
	 * @throws PssInternalException
	 */
	protected void doUnsafeProcess() throws PssInternalException
	{
		int proxyId = m_process.getProxy().getId();
		try
		{
			boolean full = false;
			// if recovery process
			if (m_process instanceof SetupProcessTier)
			{
				// A recovered instance id marks a recovery, which forces full syncs in both
				// directions.
				if (EntryTierRecoveredInstanceIdValidate.getRecoveredInstanceId(m_process.getParameters()) != null)
				{
					full = true;
				}
			}
			// sync Infra to Proxy
			SyncProxy.syncToProxy(proxyId, true, false, full, false, true);
			// handle all files that should be transfered between
			// main and proxy
			handleSyncFiles();
			// sync proxy to all
			SyncProxy.syncToProxy(proxyId, false, true, full, true, false);
		}
		catch (PssInternalException e)
		{
			// if ignore sync errors
			if (SetupRegistrySettings.getInstance().getSettingBoolean(REGISTRY_IGNORE_SYNC))
			{
				// With the registry setting on, any step's failure ends the process quietly, and
				// the steps after it are not run.
				SetupLogger.trace(e, "ignoring sync error");
			}
			else
			{
				throw new InfraException(e, "error in sync");
			}
		}
	}

	/**
	 * Transfer all files between main and proxy that are not related to the basic sync
	 * requests will be send and the proxy will transfer the files from the main
	 * 
	 * @throws PssInternalException
	 */
	private void handleSyncFiles() throws PssInternalException
	{
		handleSyncFiles(m_process.getProxy());
	}

	/**
	 * Sends only the request; the proxy itself pulls the files from main.
	 */
	public static void handleSyncFiles(DbProxy dbProxy) throws PssInternalException
	{
		// handle stand alone sync files
		// get proxy alias
		String alias = "/proxy/" + dbProxy.getId();
		// get the "in-sync-handler" requestor to that proxy
		Requestor requestor = new Requestor("in-sync-handler", alias);
		// note no data is required
		requestor.addRequest("copy-general-files");
		requestor.sendRequests();
	}

	/**
	 * Ignoring an error from the dialog only traces it, and setup then continues.
	 */
	@Override
	protected void handleSkipIgnore(PssInternalException e) throws PssInternalException
	{
		SetupLogger.trace(e, "error ignored");
	}
}
