/*
 * Holds the per-server "use JRE" flag. Its default comes first from a value carried over from a
 * changed server name, then from the installed server's record. For a server with no record it is
 * true.
 */
package com.sydalia.infra.setup.components.entries.server;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryServerJre extends CollectionEntryDetectOneField
{
	private ServerEntryUtil m_util;

	public EntryServerJre(SetupProcess setupProcess, String prefix, String suffix) throws PssInternalException
	{
		super(setupProcess);
		addScope("detected-proxy-id");
		m_util = new ServerEntryUtil(prefix, suffix);
		m_util.handleScope(this);
	}

	protected boolean isScopeExist(boolean allowValueRetrieval) throws PssInternalException
	{
		// A null prefix makes the helper check scope without requiring any field-specific
		// parameter first.
		if (m_util.isScopeExists(this,null,allowValueRetrieval) == false)
			return false;

		return super.isScopeExist(allowValueRetrieval);
	}

	public boolean isMandatory() throws PssInternalException
	{
		return m_util.isMandatory(this);
	}

	protected String getRequiredField() throws PssInternalException
	{
		return m_util.getRequiredField(this, "server-machine-use-jre-");
	}
	
	protected void handleDefaults() throws PssInternalException
	{
		if (m_util.loadDefaultForChangedServerName(this, "server-machine-use-jre-"))
			return;
		
		DbServer dbServer = m_util.getInstalledDbServer(this);
		
		String parameterName = m_util.getParameterName(this, "server-machine-use-jre-");
		
		// No installed record means a new server, which defaults to using the JRE.
		if (dbServer == null)
		{
			getDefaults().setDefaultValue(parameterName,true);
		}
		else
		{
			getDefaults().setDefaultValue(parameterName,dbServer.getJre());
		}
	}
	
	/**
	 * Returning true lets the value be edited again after it was set.
	 */
	protected boolean isAllowEditChange() throws PssInternalException
	{
		return true;
	}
}
