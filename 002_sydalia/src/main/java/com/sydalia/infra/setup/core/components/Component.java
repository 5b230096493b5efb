/*
 * Holds one setup target on a database server and decides how setup treats it: prepare picks a
 * mode once, from a preset value, from the process mode, or from whether the subclass finds the
 * component installed. verifyPrepared fails until a mode is set. Equality and hashing go by server
 * alone here, and subclasses narrow them.
 */
package com.sydalia.infra.setup.core.components;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

public abstract class Component
{
	private DbServer m_dbServer;
	private SetupMode m_mode = null;

	protected abstract boolean isComponentInstalled(boolean includeUnmonitored) throws PssInternalException;

	public Component(DbServer _dbServer)
	{
		this.m_dbServer = _dbServer;
	}

	public void setMode(SetupMode _mode) throws PssInternalException
	{
		this.m_mode = _mode;
	}

	/**
	 * A mode that is already set, by setMode or an earlier call, is kept. Otherwise an uninstall
	 * process makes the component UNINSTALL, and any other process gives EDIT when
	 * isComponentInstalled(false) finds it and INSTALL when it does not.
	 */
	public void prepare(SetupProcess _setupProcess) throws PssInternalException
	{
		if (m_mode != null) {
			return;
		}
		
		if (_setupProcess.getMode() instanceof SetupModeUninstall) {
			this.m_mode = FactorySetupMode.UNINSTALL;
			return;
		}
		
		if (this.isComponentInstalled(false)) {
			this.m_mode = FactorySetupMode.EDIT;
		} else {
			this.m_mode = FactorySetupMode.INSTALL;
		}
	}
	
	public SetupMode getMode()
	{
		return this.m_mode;
	}
	
	public DbServer getServer()
	{
		return this.m_dbServer;
	}

	public String toString()
	{
		String serverName;
		// A failing getName is caught so toString does not throw for it; the exception message
		// goes into the text instead.
		try {
			serverName = this.m_dbServer.getName();
		} catch (Exception e) {
			serverName = new StringBuffer().append("cannot get server name: ").append(e.getMessage()).toString();
		}
		return new StringBuffer().append("component on server ").append(serverName).append(" mode ").append(this.m_mode).toString();
	}

	public void verifyPrepared() throws PssInternalException
	{
		if (this.m_mode == null) {
			throw new InfraException(null, "installation mode was not set");
		}
	}
	
	public boolean equals(Object _other)
	{
		// The cast sends the call to the equals(Component) of the runtime class, so collections
		// that call equals(Object) use the subclass rule.
		return this.equals((Component) _other);
	}
	
	public boolean equals(Component _other)
	{
		return this.m_dbServer.equals(_other.getServer());
	}
	
	public int hashCode()
	{
		return this.m_dbServer.hashCode();
	}
}
