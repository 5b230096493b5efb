/*
 * Collects the oracle-create-new-user flag, whose default is the inverse of
 * InstallerOracleCollector.isManualSchema. When the schema is manual, the entry is also disabled.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.oracle.setup.components.installers.InstallerOracleCollector;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryOracleCreateNewUser extends CollectionEntryDetectOneField
{
	public EntryOracleCreateNewUser(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		this.addScope("detected-proxy-id");
	}

	protected String getRequiredField() throws PssInternalException
	{
		return "oracle-create-new-user";
	}

    protected void handleDefaults() throws PssInternalException
    {
        // Example: with a manual schema the default is false; otherwise it is true.
        boolean defaultUser = !InstallerOracleCollector.isManualSchema(getSetupProcess());
        this.getDefaults().setDefaultValue(this.getRequiredField(),defaultUser);
    }
	
	/**
	 * The manual schema case disables the entry before the base class is consulted.
	 */
	protected boolean isEnabled() throws PssInternalException
	{
		if(InstallerOracleCollector.isManualSchema(getSetupProcess()))
		{
			return false;
		}
		return super.isEnabled();
	}
}
