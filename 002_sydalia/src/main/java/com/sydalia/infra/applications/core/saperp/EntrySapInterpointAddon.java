/*
 * For SAP ABAP ERP applications only, defaults the addon-installed parameter to true and marks it
 * as explicitly changed. For any other application type the entry does nothing. The setup process
 * must implement InterfaceSetupProcessWithSapInterpoint, which supplies the parameter name.
 */
package com.sydalia.infra.applications.core.saperp;

import com.sydalia.infra.applications.core.ApplicationType;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntrySapInterpointAddon extends CollectionEntryNoResponse 
{
	public EntrySapInterpointAddon(SetupProcess setupProcess) throws PssInternalException 
	{
		super(setupProcess);
	}

	protected void execute() throws PssInternalException 
	{
	    ApplicationType applicationType = new ApplicationType(getParameters());
	    // Returning early leaves the defaults untouched for applications that are not SAP.
	    if(applicationType.isType("SAP ABAP ERP") == false) return;
	    
	    // The cast throws ClassCastException if the running setup process does not implement the
	    // SAP interface.
	    InterfaceSetupProcessWithSapInterpoint sapInterpoint = (InterfaceSetupProcessWithSapInterpoint)getSetupProcess();
	    String installedParameter = sapInterpoint.getParameterNameAddonInstalled();
		getDefaults().setDefaultValue(installedParameter, true, true);
		getDefaults().setExplicitChanged(installedParameter);
	}
}
