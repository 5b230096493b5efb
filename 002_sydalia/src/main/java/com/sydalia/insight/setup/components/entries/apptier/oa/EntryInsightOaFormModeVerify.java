/*
 * Checks the chosen form mode against the server named by "instance-server-machine-name": servlet
 * needs a J2EE instance there, and listener needs a unix OS flavor. Either failure throws an
 * InfraException, and nothing is checked when install-insight is false.
 */
package com.sydalia.insight.setup.components.entries.apptier.oa;

import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.os.flavors.FactoryOsFlavor;
import com.sydalia.insight.setup.components.types.form.FactoryOaFormMode;
import com.sydalia.insight.setup.components.types.form.OaFormMode;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryInsightOaFormModeVerify extends CollectionEntryNoResponse
{
    public EntryInsightOaFormModeVerify(SetupProcess process) throws PssInternalException
    {
        super(process);

        addScope("install-insight");
        addScope("oa-form-mode");
        addScope("instance-server-machine-name");
    }

    protected void execute() throws PssInternalException
    {
        // Skipped entirely when insight is not being installed, before the form mode or the server
        // is read.
        if (!getParameters().getParameterValueAsBoolean("install-insight", true))
        {
            return;
        }

        FactoryOaFormMode factory = new FactoryOaFormMode();
        OaFormMode mode = factory.getByName(getParameters().getParameterValue("oa-form-mode", true));
        // The server is looked up by parameter, so this verifies against the machine the user
        // selected, not against every server under the proxy as the install-mode choices do.
        DbServer dbServer = getSetupProcess().getServers().getServerByParameter("instance-server-machine-name", true).getDbServer();
        if (mode.equals(OaFormMode.SERVLET) && !isJ2eeInstalledOnServer(dbServer))
        {
            throw new InfraException(null, "j2ee instance must be installed on the server");
        }

        if (mode.equals(OaFormMode.LISTENER) && !FactoryOsFlavor.UNIX.equals(dbServer.getOsFlavor()))
        {
            throw new InfraException(null, "server flavor must be " + FactoryOsFlavor.UNIX.getResourceText());
        }
    }

    /**
     * Applies the same technology filter followed by RegisteredProductJ2ee.filterInstances as
     * EntryInsightOaInstallInsight.isServerHasJ2ee, so edit-mode servlet choices and this check
     * agree.
     */
    private boolean isJ2eeInstalledOnServer(DbServer dbServer) throws PssInternalException
    {
        // check that at least one j2ee exists
        DbInstances j2eeInstances = dbServer.getInstances(false).filterByTechnology(RegisteredProductJ2ee.TECHNOLOGY_J2EE);
        j2eeInstances = RegisteredProductJ2ee.filterInstances(j2eeInstances, false);
        if (j2eeInstances.size() > 0)
        {
            return true;
        }

        return false;
    }
}
