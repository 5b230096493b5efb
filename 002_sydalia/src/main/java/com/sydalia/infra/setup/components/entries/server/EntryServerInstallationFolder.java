/*
 * Collects and suggests the installation folder for one server. The field needs both the OS flavor
 * and the port, and it is disabled while the server's force-advanced entry locks fields.
 * handleDefaults picks a default in this order: the folder of an existing installation, the folder
 * reported by a running listener, a default carried over from a renamed server, or a new-server
 * default from the cluster template or the OS flavor.
 */
package com.sydalia.infra.setup.components.entries.server;

import com.sydalia.infra.cluster.core.ClusterTemplateRegistry;
import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.setup.components.processes.SetupProcessServer;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavorWindows;
import com.sydalia.shared.util.communication.CommunicationVerifier;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessageConstants;

public class EntryServerInstallationFolder extends CollectionEntryDetectOneField
{
	private String m_prefix;
	private ServerEntryUtil m_util;

	public EntryServerInstallationFolder(SetupProcess setupProcess, String prefix, String suffix) throws PssInternalException
	{
		super(setupProcess);
		addScope("detected-proxy-id");
		m_prefix = prefix;
		m_util = new ServerEntryUtil(prefix, suffix);
		m_util.handleScope(this);
	}

	protected boolean isScopeExist(boolean allowValueRetrieval) throws PssInternalException
	{
		// The flavor is needed because the new-server default depends on whether the machine runs
		// Windows.
		if (m_util.isScopeExists(this,"server-machine-flavor-",allowValueRetrieval) == false)
			return false;

		if (m_util.isScopeExists(this,"server-machine-port-",allowValueRetrieval) == false)
			return false;

		return super.isScopeExist(allowValueRetrieval);
	}

	public boolean isMandatory() throws PssInternalException
	{
		return false;
	}

	protected String getRequiredField() throws PssInternalException
	{
		return m_util.getRequiredField(this, "server-machine-installation-folder-");
	}
	
	protected boolean isEnabled() throws PssInternalException
	{
		EntryServerForceAdvanced forceAdvanced = EntryServerForceAdvanced.getEntry(this, m_util);
		if (forceAdvanced.isBlockFields())
			return false;
		
		return super.isEnabled();
	}
	
	protected void handleDefaults() throws PssInternalException
	{
		String defaultFolder = "";
		String server = getParameters().getParameterValue(m_prefix + "-server-machine-name",true);
		// An existing installation supplies its stored folder from the database record.
		if (SetupProcessServer.isInstalledOnServer(getParameters(),m_prefix))
		{
			defaultFolder = m_util.getInstalledDbServer(this).getInstallationFolder();
		}
		else
		{
			EntryServerForceAdvanced forceAdvanced = EntryServerForceAdvanced.getEntry(this, m_util);
			if (forceAdvanced.isBlockFields())
			{
				// A locked server with a live listener is asked for its folder via
				// CommunicationVerifier. A locked server without one keeps the empty default.
				if (forceAdvanced.isListenerUp())
				{
					CommunicationVerifier verifier = new CommunicationVerifier();
					verifier.verifyListener(server, m_util.getServerPort(this), true, false);
					defaultFolder = verifier.getFolder();
				}
			}
			else
			{
				// A default stored under a previous server name wins, and the method returns
				// without overwriting it.
				if (m_util.loadDefaultForChangedServerName(this, "server-machine-installation-folder-"))
					return;

				defaultFolder = getDefaultFolderForNewServer(server);
			}
		}

		getDefaults().setDefaultValue("server-machine-installation-folder-" + server, defaultFolder);
	}
	
	/**
	 * With no "cluster-id", the folder is the brand constant under C:\ for Windows flavors or
	 * under /opt/ otherwise: brand B gives "C:\B" or "/opt/B". With a cluster id, the cluster
	 * template's folder is used.
	 */
	private String getDefaultFolderForNewServer(String server) throws PssInternalException
	{
		Integer clusterId = getParameters().getParameterValueAsInteger("cluster-id", false);
		if (clusterId == null)
		{
			String flavor = getParameters().getParameterValue("server-machine-flavor-" + server, true);
			String name = new UiMessageConstants().getConstant("BRAND");
			if (new OsFlavorWindows().equals(flavor))
				return "C:\\" + name;

			return "/opt/" + name;
		}

		DbCluster cluster = DbCluster.loadById(clusterId,true);
		String folder = new ClusterTemplateRegistry(cluster).getInstallationFolder();
		return folder;
	}
}
