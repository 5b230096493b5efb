/*
 * Validates the addon-installed parameter named by the SAP-aware setup process as a boolean,
 * whatever the application type, while EntrySapInterpointAddon sets the default only for SAP ABAP
 * ERP.
 */
package com.sydalia.infra.applications.core.saperp;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntrySapInterpointAddonValidate extends CollectionEntryNoResponse 
{
	public EntrySapInterpointAddonValidate(SetupProcess setupProcess) throws PssInternalException 
	{
		super(setupProcess);
		
	    InterfaceSetupProcessWithSapInterpoint sapInterpoint = (InterfaceSetupProcessWithSapInterpoint)getSetupProcess();
	    String installedParameter = sapInterpoint.getParameterNameAddonInstalled();
		// The parameter is added to this entry's scope at construction, before execute runs;
		// execute looks the name up again rather than storing it in a field.
		addScope(installedParameter);
	}

	protected void execute () throws PssInternalException 
	{
	    InterfaceSetupProcessWithSapInterpoint sapInterpoint = (InterfaceSetupProcessWithSapInterpoint)getSetupProcess();
	    String installedParameter = sapInterpoint.getParameterNameAddonInstalled();
		getParameters().validateBoolean(installedParameter, true);
	}
}
