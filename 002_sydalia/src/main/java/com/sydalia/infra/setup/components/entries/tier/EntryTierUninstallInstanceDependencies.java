/*
 * An uninstall-only setup step that stops the uninstall when the instance being removed still has
 * a dependent that was not auto-added. The constructor registers three scope keys; the third is
 * whatever parameter name the tier process reports for the instance server. execute gets the
 * instance from the tier process and walks its dependent minor instances. For the first blocking
 * dependent it throws an InfraException that carries an error number and the technology, name and
 * server of both instances.
 */
package com.sydalia.infra.setup.components.entries.tier;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceDependency;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryTierUninstallInstanceDependencies extends CollectionEntryNoResponse 
{	
	/**
	 * p_setupProcess must be a SetupProcessTier, or the cast below throws ClassCastException after
	 * super has already run.
	 */
	public EntryTierUninstallInstanceDependencies(SetupProcess p_setupProcess) throws PssInternalException {
		super(p_setupProcess);
		addScope("detected-proxy-id");
		addScope("instance-name");
		SetupProcessTier processAppTier = (SetupProcessTier) p_setupProcess;
		addScope(processAppTier.getInstanceServerNameParameterName());
	}

	/**
	 * True only for a non-null uninstall mode; a null mode would fail the instanceof test anyway,
	 * so the first branch only makes that case explicit.
	 */
	@Override
	protected boolean runInMode(SetupMode p_setupMode) throws PssInternalException {
		if (p_setupMode == null) {
			return false;
		} else if (!(p_setupMode instanceof SetupModeUninstall)) {
			return false;
		}
		
		return true;
	}	
	
	@Override
	protected void execute() throws PssInternalException {
		
		SetupProcessTier process = (SetupProcessTier) getSetupProcess();
		// execute repeats the mode test, so a call in any other mode returns without looking at
		// dependencies.
		if (!(process.getMode() instanceof SetupModeUninstall)) {
			return;
		}				
		
		DbInstance dbInstance = process.getDbInstance();		
		
		// Auto-added dependents do not block the uninstall; any other dependent does
		for (DbInstanceDependency dbInstanceDependency : dbInstance.getDependentMinorInstances()) {
			DbInstance depend = dbInstanceDependency.getMinorInstance();
			if (depend.getTechnologyCode().isAutoAdded()) {
				continue;
			}			
			
			// The throw ends the loop, so only one dependent is reported: with dependents A
			// (auto-added), B and C, the exception names B.
			InfraException e = new InfraException(null, "uninstall blocked due to dependencies");
			e.setErrorNumber(17644);
			e.setParameter("uninstalled-instance-technology", dbInstance.getTechnologyCode());
			e.setParameter("uninstalled-instance-name", dbInstance.getName());
			e.setParameter("uninstalled-instance-server", dbInstance.getServer().getName());
			e.setParameter("depend-instance-technology", depend.getTechnologyCode());
			e.setParameter("depend-instance-name", depend.getName());
			e.setParameter("depend-instance-server", depend.getServer().getName());			
			throw e;
			
		}
	}	
}
