/*
 * Runs with no user response once the installation folder parameter exists. It passes the folder
 * value to the helper's setDefaultForChangedServerName, the counterpart of the
 * loadDefaultForChangedServerName call in EntryServerInstallationFolder.handleDefaults, keyed by
 * the same parameter prefix.
 */
package com.sydalia.infra.setup.components.entries.server;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryServerInstallationFolderValidate extends CollectionEntryNoResponse
{
	private ServerEntryUtil m_util;

	public EntryServerInstallationFolderValidate(SetupProcess setupProcess, String prefix, String suffix) throws PssInternalException
	{
		super(setupProcess);
		addScope("detected-proxy-id");
		m_util = new ServerEntryUtil(prefix, suffix);
		m_util.handleScope(this);
	}

	protected boolean isScopeExist(boolean allowValueRetrieval) throws PssInternalException
	{
		if (m_util.isScopeExists(this,"server-machine-installation-folder-",allowValueRetrieval) == false)
			return false;

		return super.isScopeExist(allowValueRetrieval);
	}

	public boolean isMandatory() throws PssInternalException
	{
		return false;
	}

	protected void execute() throws PssInternalException
	{
		m_util.setDefaultForChangedServerName(this, "server-machine-installation-folder-");
	}
}
