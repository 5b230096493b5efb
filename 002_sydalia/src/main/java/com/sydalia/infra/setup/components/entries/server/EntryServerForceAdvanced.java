/*
 * Decides whether the setup wizard must force advanced mode for one server, and whether that
 * server's other fields stay locked. check() runs once per request. It registers the proxy for the
 * server host and port and asks ServerCheckMainAndProxy whether the listener allows installation.
 * It then looks for the same server under another name or on another proxy. The results go into
 * m_isBlocked, m_isAlreadyHasListener and m_error, which feed the enable state, the warning text
 * and isBlockFields(). Sibling entries find this object through getEntry().
 */
package com.sydalia.infra.setup.components.entries.server;

import com.sydalia.infra.communication.core.ProxyServersBelonging;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.components.processes.SetupProcessServer;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntry;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryRemoteServerNameValidate;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryForceAdvanced;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.server.ServerCheckMainAndProxy;
import com.sydalia.infra.setup.core.server.ServerLocator;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessage;

public class EntryServerForceAdvanced extends CollectionEntryForceAdvanced
{
	private String m_prefix;
	private ServerEntryUtil m_util;
	private boolean m_isBlocked;
	private boolean m_isAlreadyHasListener;
	/**
	 * Per-instance key passed to isInvokedInThisRequest/setInvokedInThisRequest, so each server
	 * entry tracks its own once-per-request check.
	 */
	private Object m_invokedIndication = new Object();
	/**
	 * Holds the UI message explaining why the server is blocked. It is reset at the start of
	 * checkWorker and stays null when nothing blocks.
	 */
	private UiMessage m_error;
	
	public EntryServerForceAdvanced(SetupProcess setupProcess, String prefix, String suffix) throws PssInternalException
	{
		super(setupProcess);
		addScope("detected-proxy-id");
		addScope("setup-mode");
		m_prefix = prefix;
		m_util = new ServerEntryUtil(prefix, suffix);
		m_util.handleScope(this);
	}

	/**
	 * The entry applies only once the server's port parameter is present, on top of the base class
	 * scope rules.
	 */
	protected boolean isScopeExist(boolean allowValueRetrieval) throws PssInternalException
	{
		if (m_util.isScopeExists(this,"server-machine-port-",allowValueRetrieval) == false)
			return false;
		
		return super.isScopeExist(allowValueRetrieval);
	}

	protected boolean isMandatory() throws PssInternalException
	{
		return m_util.isMandatory(this);
	}
	
	protected String getForceAdvancedText() throws PssInternalException
	{
		UiLanguage language = new UiLanguage(getParameters());
		UiMessage message = null;
		// The blocked message takes the error text as a parameter. If a listener is also present,
		// the second branch replaces it, so the listener message wins.
		if (m_isBlocked)
		{
			message = new UiMessage(17629);
			if (m_error != null)
				message.setParameter("error", m_error.getText(language,false));
		}
		
		if (m_isAlreadyHasListener)
		{
			message = new UiMessage(17678);
		}
		
		// An empty string means no warning to show: the server is neither blocked nor already
		// listening.
		if (message == null)
			return "";
		
		String server = getParameters().getParameterValue(m_prefix + "-server-machine-name",true);
		int port = m_util.getServerPort(this);
		
		message.setParameter("server", server);
		message.setParameter("port", port);
		
		return message.getText(language,false);
	}
	
	protected boolean isEnabled() throws PssInternalException
	{
		// check() must run first because m_isBlocked is only filled in by it.
		check();
		return m_isBlocked == false;
	}
	
	private void check() throws PssInternalException
	{
		// When the setup is already installed on this server, the entry only reports a listener.
		// m_isBlocked is left unchanged, and the network and duplicate checks are skipped.
		if (SetupProcessServer.isInstalledOnServer(getParameters(),m_prefix))
		{
			m_isAlreadyHasListener = true;
			return;
		}
		
		// Several getters call check() within one request, so this guard keeps checkWorker from
		// contacting the listener more than once.
		if (isInvokedInThisRequest(m_invokedIndication) == true)
			return;

		if (getSetupProcess().getMode().equals(FactorySetupMode.UNINSTALL) == true)
			return;
		
		checkWorker();
		
		// Without a GUI there is no user to read the warning, so any blocking error aborts the run
		// with m_error attached. The request marker is not set in that case, so the next call
		// checks again.
		if (GuiApi.isGuiMode(getSetupProcess().getGuiApi()) == false && m_error != null)
		{
			InfraException error = new InfraException(null, "Cannot install using these parameters. Make sure sure the listener is up and running, and can be reached from the FocalPoint. Also make sure the server name you have supplied is correct.");
			error.setUiMessage(m_error);
			throw error;
		}
		
		setInvokedInThisRequest(m_invokedIndication);
	}
	
	private void checkWorker() throws PssInternalException
	{
		DbProxy proxy = getSetupProcess().getProxy();
		String serverAlias = m_util.getServerFullName(this); 
		int port = m_util.getServerPort(this);
		
		m_error = null;
		
		// Records the current proxy id for this host and port in the shared ProxyServersBelonging
		// singleton before the reachability check runs.
		ProxyServersBelonging.getInstance().addProxyIdByServerAndPort(Integer.valueOf(proxy.getId()), serverAlias, Integer.valueOf(port));
		
		ServerCheckMainAndProxy check = new ServerCheckMainAndProxy(proxy, serverAlias, port);
		// When "listener-running" is true, requiredMandatory is true and isOkForInstallation gets
		// false. A listener that is detected down then throws below instead of being tolerated.
		boolean requiredMandatory = getParameters().getParameterValueAsBooleanWithDefault("listener-running", false);
		m_isBlocked = !check.isOkForInstallation(!requiredMandatory);
		if (m_isBlocked)
		{
			m_error = check.getLastError();
			m_isAlreadyHasListener = false;
			return;
		}
		else
		{
			// Not blocked but down means no listener is running yet, for example on a fresh
			// machine, so the other fields stay editable unless a running listener was demanded.
			if (check.isDetectedDown())
			{
				m_isAlreadyHasListener = false;
				if (requiredMandatory)
				{
					InfraException error = new InfraException(null, "cannot connect to the listener");
					error.setUiMessage(m_error);
					throw error;
				}
			}
			else
			{
				m_isAlreadyHasListener = true;
			}
		}

		// First looks on the current proxy, then with a null proxy. The second lookup runs only if
		// the first found no conflict, so m_error describes the first conflict found.
		if (verifyNotAlreadyInstalledAsAnotherName(proxy, check.isDetectedDown()) == false)
			return;
		
		if (verifyNotAlreadyInstalledAsAnotherName(null, check.isDetectedDown()) == false)
			return;
	}
	
	/**
	 * Returns false and sets m_isBlocked and m_error when ServerLocator finds a conflicting
	 * installed server. With a proxy, a match under a different name conflicts: "a" found
	 * installed as "b" gives the already-exists error. With a null proxy, a match conflicts only
	 * on the same port and another proxy; a different port or the same proxy passes.
	 * couldNotConnect is inverted into the locator's fourth argument.
	 */
	private boolean verifyNotAlreadyInstalledAsAnotherName(DbProxy proxy, boolean couldNotConnect) throws PssInternalException
	{
		String serverName = m_util.getServerName(this); 
		String host = m_util.getServerFullName(this);
		int port = m_util.getServerPort(this);
		
		ServerLocator locator = new ServerLocator(serverName, host, Integer.valueOf(port), couldNotConnect == false, false, true, false, proxy);
		DbServer installed = locator.locate();
		if (installed == null)
			return true;
		
		if (proxy == null)
		{
			if (installed.getPort() != port)
				return true;
			
			if (installed.getProxy().equals(getSetupProcess().getProxy()))
				return true;
		}
		else
		{
			if (installed.getName().equals(serverName))
				return true;
		}
		
		m_isBlocked = true;
		if (proxy == null)
		{
			m_error = new UiMessage(17631, "server and port installed on different node");
			m_error.setParameter("name", serverName);
			m_error.setParameter("exist", installed.getName());
			m_error.setParameter("port", port);
			m_error.setParameter("proxy", installed.getProxy().getAlias());
		}
		else
		{
			m_error = EntryRemoteServerNameValidate.getAlreadyExistsError(serverName, installed.getName()).getUiMessage();
		}
		
		return false;
	}
	
	/**
	 * Advanced mode is forced both when installation is blocked and when a listener already
	 * answers, so the user cannot edit server fields in either case.
	 */
	protected boolean isForceAdvancedRequired() throws PssInternalException
	{
		check();
		return m_isBlocked || m_isAlreadyHasListener;
	}
	
	protected String getRequiredField() throws PssInternalException
	{
		return m_util.getRequiredField(this, super.getRequiredField() + "-");
	}
	
	public boolean isBlockFields() throws PssInternalException
	{
		return isForceAdvancedRequired();
	}
	
	public boolean isListenerUp() throws PssInternalException
	{
		check();
		return m_isAlreadyHasListener;
	}
	
	protected CollectionEntryPriority getPriority() throws PssInternalException
	{
		return CollectionEntryPriority.HIGH;
	}

	/**
	 * Finds the sibling EntryServerForceAdvanced whose server name matches that of fromEntry,
	 * taken through the caller's util. Field entries use it to ask whether they are locked. It
	 * throws InfraException when no such entry exists.
	 */
	public static EntryServerForceAdvanced getEntry(CollectionEntry fromEntry, ServerEntryUtil util) throws PssInternalException
	{
		String serverName = util.getServerName(fromEntry);
		
		CollectionEntries entries = fromEntry.getEntries();
		for (CollectionEntry entry : entries.getAllEntriesByClass(EntryServerForceAdvanced.class))
		{
			EntryServerForceAdvanced forceAdvanced = (EntryServerForceAdvanced)entry;
			String otherServerName = forceAdvanced.m_util.getServerName(forceAdvanced);
			if (serverName.equals(otherServerName))
				return forceAdvanced;
		}
		
		throw new InfraException(null, "server " + serverName + " entry not found");
	}
}
