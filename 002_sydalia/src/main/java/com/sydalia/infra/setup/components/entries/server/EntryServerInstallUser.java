/*
 * Collects the optional install user name for one server. The field applies only after the server
 * port is set, and it is disabled while the matching EntryServerForceAdvanced reports blocked
 * fields.
 */
package com.sydalia.infra.setup.components.entries.server;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryServerInstallUser extends CollectionEntryDetectOneField
{
	private ServerEntryUtil m_util;

	public EntryServerInstallUser(SetupProcess setupProcess, String prefix, String suffix) throws PssInternalException
	{
		super(setupProcess);
		addScope("detected-proxy-id");
		m_util = new ServerEntryUtil(prefix, suffix);
		m_util.handleScope(this);
	}

	protected boolean isScopeExist(boolean allowValueRetrieval) throws PssInternalException
	{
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
		return m_util.getRequiredField(this, "server-machine-install-user-");
	}
	
	protected boolean isEnabled() throws PssInternalException
	{
		// Same lock rule as the other server fields: a blocked server or a running listener
		// disables the input.
		EntryServerForceAdvanced forceAdvanced = EntryServerForceAdvanced.getEntry(this, m_util);
		if (forceAdvanced.isBlockFields())
			return false;
		
		return super.isEnabled();
	}
}
