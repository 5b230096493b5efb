/*
 * Framework entry that asks nothing. When executed, it sets the install-alerts default to true, so
 * installing the alerts focal is offered as the default choice.
 */
package com.sydalia.alerts.setup.components.entries.framework;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryAlertsFocalInstall extends CollectionEntryNoResponse
{
    public EntryAlertsFocalInstall(SetupProcess a_process) throws PssInternalException
    {
        super(a_process);
    }

    protected void execute() throws PssInternalException
    {
        getDefaults().setDefaultValue("install-alerts", true);
    }
}
