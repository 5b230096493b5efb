/*
 * Normalizes one server's name parameters to lower case without asking the user. It runs in every
 * setup mode at the VALUES_BYPASS_SERVER priority. Simulated runs do not mark it done, so it runs
 * again for real.
 */
package com.sydalia.infra.setup.components.entries.server;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

public class EntryServerNameFix extends CollectionEntryNoResponse
{
	private String m_prefix;
	private ServerEntryUtil m_util;
	
	public EntryServerNameFix(SetupProcess setupProcess, String prefix, String suffix) throws PssInternalException
	{
		super(setupProcess);
		addScope("detected-proxy-id");
		m_prefix = prefix;
		m_util = new ServerEntryUtil(prefix, suffix);
		m_util.handleScope(this);
	}

	protected boolean runInMode(SetupMode mode) throws PssInternalException
	{
		return true;
	}
	
	/**
	 * A simulated pass leaves the entry unfinished, so the real pass still lowercases the values.
	 */
	public void setDone(boolean done,boolean simulate)
	{
		if (simulate)
			return;

		super.setDone(done, simulate);
	}

	public boolean isMandatory() throws PssInternalException
	{
		return m_util.isMandatory(this);
	}
	
	protected CollectionEntryPriority getPriority() throws PssInternalException
	{
		return CollectionEntryPriority.VALUES_BYPASS_SERVER;
	}

	protected void execute() throws PssInternalException
	{
		String parameter = m_prefix + "-server-machine-name";
		String value = m_util.getServerName(this);
		// The parameter is written only when lowercasing changes the value, for example "Srv01"
		// becomes "srv01". setParameterAndForceDefaults then reapplies the defaults for the new
		// value.
		if (value.equals(EnhancedString.lower(value)) == false)
		{
			value = EnhancedString.lower(value);
			setParameterAndForceDefaults(parameter,value);
		}
		
		parameter = m_prefix + "server-machine-physical-name-";
		// The full host name gets the same treatment as the short server name.
		value = m_util.getServerFullName(this);
		if (value.equals(EnhancedString.lower(value)) == false)
		{
				value = EnhancedString.lower(value);
				setParameterAndForceDefaults(parameter,value);
		}
	}
}
