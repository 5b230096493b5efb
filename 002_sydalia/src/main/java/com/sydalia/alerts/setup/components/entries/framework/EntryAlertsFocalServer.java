/*
 * Copies the pw server machine name into the alerts-server-machine-name default, so the alerts
 * focal defaults to the same machine.
 */
package com.sydalia.alerts.setup.components.entries.framework;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryAlertsFocalServer extends CollectionEntryNoResponse
{
    public EntryAlertsFocalServer(SetupProcess a_process) throws PssInternalException
    {
        super(a_process);

        addScope("pw-server-machine-name");
    }

	/**
	 * Returning false marks this entry as not mandatory in the setup collection.
	 */
	protected boolean isMandatory() throws PssInternalException
	{
		return false;
	}

    protected void execute() throws PssInternalException
    {
        String pwServer = getParameters().getParameterValue("pw-server-machine-name", true);

        getDefaults().setDefaultValue("alerts-server-machine-name", pwServer);
    }
}
