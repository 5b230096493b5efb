/*
 * Validation counterpart to EntryWebIsCluster: the inherited check gets cluster support from
 * isClusterSupport, which reads the WebServerType configured for the current web-type.
 */
package com.sydalia.web.setup.components.entries.apptier;

import com.sydalia.infra.cluster.core.install.entries.EntryIsClusterValidate;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.web.setup.components.configuration.CollectorInstallConfiguration;
import com.sydalia.web.setup.components.configuration.WebServerType;

public class EntryWebIsClusterValidate extends EntryIsClusterValidate
{
    public EntryWebIsClusterValidate(SetupProcess setupProcess) throws PssInternalException
    {
        super(setupProcess);
        // web-type is scoped because isClusterSupport depends on it.
        addScope("web-type");        
    }

    @Override
    protected boolean isClusterSupport() throws PssInternalException
    {
        WebServerType webServerType = CollectorInstallConfiguration.getInstance().getWebServerType(getParameters());
        // Uses the same configuration lookup as EntryWebIsCluster, so the entry and its validator
        // agree on cluster support.
        return webServerType.isClusterSupport();
    }

    
}
