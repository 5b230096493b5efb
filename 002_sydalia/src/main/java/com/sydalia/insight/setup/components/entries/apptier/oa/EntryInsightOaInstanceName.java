/*
 * Collects "instance-name" and, when it has no value yet, defaults it to the OA instance chosen in
 * "oa-real-instance-name".
 */
package com.sydalia.insight.setup.components.entries.apptier.oa;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryInsightOaInstanceName extends CollectionEntryDetectOneField
{
    public EntryInsightOaInstanceName(SetupProcess process) throws PssInternalException
    {
        super(process);

        addScope("oa-real-instance-name");
    }

    protected String getRequiredField() throws PssInternalException
    {
        return "instance-name";
    }

    protected void handleDefaults() throws PssInternalException
    {
        String instanceName = getParameters().getParameterValue("instance-name", false);
        // Read with false so that an unset value comes back null. Only then is a default set, so
        // an existing name is never overwritten; the real-instance entry's own default is "Other".
        if (instanceName == null)
        {
            // default to the detected oa instance name
            String defaultName = getParameters().getParameterValue("oa-real-instance-name", true);
            getDefaults().setDefaultValue("instance-name", defaultName);
        }
    }
}
