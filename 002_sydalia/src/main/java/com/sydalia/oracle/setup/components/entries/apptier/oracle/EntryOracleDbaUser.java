/*
 * Collects oracle-dba-user, gated by the same OracleDbaUser condition as the DBA password. The
 * default is SYSTEM, or an empty string for a manual schema. Edit mode sets no default, and the
 * value may be changed during edit.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.oracle.setup.components.installers.InstallerOracleCollector;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryOracleDbaUser extends CollectionEntryDetectOneField
{
	public EntryOracleDbaUser(SetupProcess setupProcess) throws PssInternalException
	{
        super(setupProcess);
        this.addScope("detected-proxy-id");
	}

	protected String getRequiredField() throws PssInternalException
	{
		return "oracle-dba-user";
	}
    
    protected void handleDefaults() throws PssInternalException
    {
        // In EDIT mode this returns before any default is set.
        if(this.getSetupProcess().getMode().equals(FactorySetupMode.EDIT))
        {
            return;
        }
        String defaultValue = "SYSTEM";
        if(InstallerOracleCollector.isManualSchema(getSetupProcess()))
        {
            // With a manual schema the default is left empty instead of SYSTEM.
            defaultValue = "";
        }
        this.getDefaults().setDefaultValue(this.getRequiredField(),defaultValue);
    }
    
    protected boolean isAllowEditChange() throws PssInternalException
    {
        return true;
    }
	
	protected boolean isEnabled() throws PssInternalException
	{
		if(!OracleDbaUser.isEnabled(getSetupProcess()))
		{
			return false;
		}
		return super.isEnabled();
	}
}
