/*
 * Runs with no user response once the server's "use JRE" parameter exists. It first requires that
 * parameter to be a valid boolean, then hands it to setDefaultForChangedServerName so the JRE
 * entry can reuse it after a rename.
 */
package com.sydalia.infra.setup.components.entries.server;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryServerJreValidate extends CollectionEntryNoResponse
{
	private ServerEntryUtil m_util;
	
	public EntryServerJreValidate(SetupProcess setupProcess, String prefix, String suffix) throws PssInternalException
	{
		super(setupProcess);
		addScope("detected-proxy-id");
		m_util = new ServerEntryUtil(prefix, suffix);
		m_util.handleScope(this);
	}

	protected boolean isScopeExist(boolean allowValueRetrieval) throws PssInternalException
	{
		if (m_util.isScopeExists(this,"server-machine-use-jre-",allowValueRetrieval) == false)
			return false;

		return super.isScopeExist(allowValueRetrieval);
	}

	public boolean isMandatory() throws PssInternalException
	{
		return false;
	}
	
	protected void execute() throws PssInternalException
	{
		String parameter = m_util.getParameterName(this, "server-machine-use-jre-");
		// Validation comes before the default is saved, so a non-boolean value never becomes a
		// stored default.
		getParameters().validateBoolean(parameter, true);
		
		m_util.setDefaultForChangedServerName(this, "server-machine-use-jre-");
	}
}
