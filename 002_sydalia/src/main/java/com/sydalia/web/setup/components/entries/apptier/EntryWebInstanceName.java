/*
 * Instance-name entry for cluster installs whose only local decision is whether cluster
 * identifiers must be unique. That answer comes from the web server type configuration chosen by
 * web-type.
 */
package com.sydalia.web.setup.components.entries.apptier;

import com.sydalia.infra.cluster.core.install.entries.EntryInstanceNameForClusterInstance;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.web.setup.components.configuration.CollectorInstallConfiguration;
import com.sydalia.web.setup.components.configuration.WebServerType;

/**
 * <code>EntryWebInstanceName</code>.
 * <br><b>The class will display cluster instance name</b>
 */
public class EntryWebInstanceName extends EntryInstanceNameForClusterInstance
{
    /**
     * Class constructor.
     * @param setupProcess - the process
     * @exception PssInternalException - on low-level error
     */
    public EntryWebInstanceName(SetupProcess setupProcess) throws PssInternalException
    {
        super(setupProcess);
        // web-type is added to the scope because isClusterUniqueIdentifiers resolves the
        // WebServerType from it.
        addScope("web-type");        
    }

    @Override
    protected boolean isClusterUniqueIdentifiers() throws PssInternalException
    {
        // The WebServerType returned depends on the current parameters, so the answer follows any
        // change to web-type.
        WebServerType webServerType = CollectorInstallConfiguration.getInstance().getWebServerType(getParameters());
        return webServerType.isClusterUniqueIdentifiers();
    }

    
}
