/*
 * Takes no user response: once "instance-name" is collected, it hands that parameter, read as
 * required, to setParameterAndForceDefaults, and its scope ties it to that one parameter.
 */
package com.sydalia.insight.setup.components.entries.apptier.oa;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryInsightOaInstanceNameSet extends CollectionEntryNoResponse
{
    public EntryInsightOaInstanceNameSet(SetupProcess process) throws PssInternalException
    {
        super(process);

        addScope("instance-name");
    }

    protected void execute() throws PssInternalException
    {
        setParameterAndForceDefaults(getParameters().getParameter("instance-name", true));
    }
}
