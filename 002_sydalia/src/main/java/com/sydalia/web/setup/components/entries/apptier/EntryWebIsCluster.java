/*
 * Is-cluster entry that lets the inherited cluster logic ask whether the web server type selected
 * by web-type supports clustering. The answer comes from that type's configuration in
 * CollectorInstallConfiguration.
 */
package com.sydalia.web.setup.components.entries.apptier;

import com.sydalia.infra.cluster.core.install.entries.EntryIsCluster;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.web.setup.components.configuration.CollectorInstallConfiguration;
import com.sydalia.web.setup.components.configuration.WebServerType;

/**
 * <code>EntryWebIsCluster</code>.
 * <br><b>The class will display is cluster</b>
 */
public class EntryWebIsCluster extends EntryIsCluster
{
    /**
     * Class constructor.
     * @param setupProcess - the process
     * @exception PssInternalException - on low-level error
     */
    public EntryWebIsCluster(SetupProcess setupProcess) throws PssInternalException
    {
        super(setupProcess);
        // web-type must be in scope because isClusterSuppported looks up the WebServerType from
        // it.
        addScope("web-type");        
    }

    @Override
    protected boolean isClusterSuppported() throws PssInternalException
    {
        WebServerType webServerType = CollectorInstallConfiguration.getInstance().getWebServerType(getParameters());
        // Delegates wholly to the configured type; no other parameter affects the answer.
        return webServerType.isClusterSupport();
    }

    
}
