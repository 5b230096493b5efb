/*
 * Checks after collection that the chosen "j2ee-instance-name" is one of the instances
 * EntryInsightOaJ2eeInstance.getJ2eeInstances offers, and throws an InfraException carrying the
 * technology, name and server otherwise. isMandatory reads its inputs with the false flag, so
 * missing values make the entry optional instead of failing.
 */
package com.sydalia.insight.setup.components.entries.apptier.oa;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.insight.setup.components.types.form.OaFormMode;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryInsightOaJ2eeInstanceVerify extends CollectionEntryNoResponse
{
    public EntryInsightOaJ2eeInstanceVerify(SetupProcess process) throws PssInternalException
    {
        super(process);

        addScope("install-insight");
        addScope("instance-server-machine-name");
        addScope("oa-real-instance-name");
        addScope("j2ee-instance-name");
    }

    @Override
    public boolean isMandatory() throws PssInternalException
    {
        // Read with false, so an unset flag comes back null and is treated like false.
        Boolean insight = getParameters().getParameterValueAsBoolean("install-insight", false);
        if (insight == null || !insight)
        {
            return false;
        }

        String mode = getParameters().getParameterValue("oa-form-mode", false);
        if (mode == null)
        {
            return false;
        }

        if (!OaFormMode.SERVLET.equals(mode))
        {
            return false;
        }

        return true;
    }

    protected void execute() throws PssInternalException
    {
        // With insight off, the chosen name is not checked at all.
        if (!getParameters().getParameterValueAsBoolean("install-insight", true))
        {
            return;
        }

        String instanceName = getParameters().getParameterValue("j2ee-instance-name", true);

        // search in j2ee instances for this instance name
        if (EntryInsightOaJ2eeInstance.getJ2eeInstances(getSetupProcess()).contains(instanceName))
        {
            return;
        }

        // getJ2eeInstances returns an empty list unless the form mode is SERVLET, so outside that
        // mode every name reaches this throw. The parameters let the error name the technology,
        // instance and server.
        InfraException e = new InfraException(null, "instance unknown");
        e.setErrorNumber(17645);
        e.setParameter("technology-code", RegisteredProductJ2ee.TECHNOLOGY_J2EE);
        e.setParameter("name", instanceName);
        e.setParameter("server", getParameters().getParameterValue("instance-server-machine-name", true));
        throw e;
    }

}
