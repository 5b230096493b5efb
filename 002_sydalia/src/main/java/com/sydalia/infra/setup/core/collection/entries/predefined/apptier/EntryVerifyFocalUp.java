/*
 * Runs a focal-up check as a setup step that returns no response. On execution it first filters by
 * whether the proxy's configuration is an Oracle environment and by an optional boolean parameter.
 * If the tier's proxy has at least one database instance of the tier's technology, it then invokes
 * CheckFocalUp with the type's product code. The constructor puts "detected-proxy-id" and the
 * optional parameter name into the entry's scope, so that parameter name must be fixed when the
 * entry is built.
 */
package com.sydalia.infra.setup.core.collection.entries.predefined.apptier;

import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeFocal;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.infra.setup.core.server.actions.CheckFocalUp;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.shared.util.configuration.ProxyConfiguration;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryVerifyFocalUp extends CollectionEntryNoResponse
{
	private ComponentInstallationTypeFocal m_type;
	private String m_existParameterName;//if included in scope - runs only if parameter exist is true
	/**
	 * Tri-state: null runs in any environment, true runs only in an Oracle environment, and false
	 * runs only outside one.
	 */
	private Boolean m_runOnlyOnOracle;
	public EntryVerifyFocalUp(SetupProcess collection, ComponentInstallationTypeFocal type) throws PssInternalException
	{
		this(collection, type, null, null);
	}
	
	public EntryVerifyFocalUp(SetupProcess collection, ComponentInstallationTypeFocal type, String exists_parameter, Boolean run_only_on_oracle) throws PssInternalException
	{
		super(collection);
		addScope("detected-proxy-id");
		m_type = type;
		m_runOnlyOnOracle = run_only_on_oracle;
		m_existParameterName = exists_parameter;
		if(m_existParameterName != null)
			addScope(m_existParameterName);
	}
	
	protected boolean runInMode(SetupMode mode) throws PssInternalException
	{
		// Accepts every mode; all filtering is done in execute.
		return true;
	}
	
	protected void execute() throws PssInternalException 
	{
		if(m_runOnlyOnOracle != null) {
			ProxyConfiguration config = new ProxyConfiguration(getSetupProcess().getProxy());
			
			if(m_runOnlyOnOracle && !config.isOracleEnvironment())
				return;
			
			if(!m_runOnlyOnOracle && config.isOracleEnvironment())
				return;
		}
		
		// True is passed as the fallback value, so the check is skipped only when the parameter
		// reads as false.
		if(m_existParameterName != null && !getParameters().getParameterValueAsBoolean(m_existParameterName, true))
			return;
			
		// The cast requires the owning process to be a SetupProcessTier; any other process type
		// throws ClassCastException here.
		SetupProcessTier collection = (SetupProcessTier)getSetupProcess();
		
		// When no instance of the technology is found, nothing is checked.
		if(DbInstances.loadByTechnology(collection.getProxy(), collection.getInstanceTechnology(), true).size() > 0) {
			new CheckFocalUp(collection.getGuiApi(), m_type.getProductCode(), collection.getProxy()).invoke();
		}
	}
}
