/*
 * Supplies the server port field at high priority and runs even when its scope already exists.
 * handleDefaults computes a port, always stores it as the default, and stores it as the parameter
 * only when none is set. getPort picks its port in this order: a preset default under the plain
 * "server-machine-port-" key; the stored port of an already installed server; the main DB server's
 * port when free-port detection is off; otherwise the first free port found by scanning upward
 * from that port.
 */
package com.sydalia.infra.setup.components.entries.server;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.components.processes.SetupProcessServer;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.infra.setup.core.server.ServerCheck;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Server port.
 */
public class EntryServerPort extends CollectionEntryDetectOneField
{
    /**
     * Kept for SetupProcessServer.isInstalledOnServer, which takes the raw prefix.
     */
    private String m_prefix;
    private ServerEntryUtil m_util;

    /**
     * Constructor.
     *
     * @param setupProcess        the process
     * @param optionalPrefix      prefix to field name if not null [OPTIONAL]
     * @param optionalExistsField name of field that if not exists this entry is irrelevant [OPTIONAL]
     * @throws PssInternalException on error
     */
    public EntryServerPort(SetupProcess setupProcess, String optionalPrefix, String optionalExistsField) throws PssInternalException
    {
        super(setupProcess);
        addScope("detected-proxy-id");
        m_prefix = optionalPrefix;
        m_util = new ServerEntryUtil(optionalPrefix, optionalExistsField);
        m_util.handleScope(this);
    }

    @Override
    public boolean isMandatory() throws PssInternalException
    {
        return m_util.isMandatory(this);
    }

    @Override
    protected boolean runIfScopeExists() throws PssInternalException
    {
        return true;
    }

    @Override
    protected CollectionEntryPriority getPriority() throws PssInternalException
    {
        return CollectionEntryPriority.HIGH;
    }

    @Override
    protected String getRequiredField() throws PssInternalException
    {
        return m_util.getRequiredField(this, "server-machine-port-");
    }

    @Override
    protected void handleDefaults() throws PssInternalException
    {
        int port = getPort();
        //keep default value
        String key = m_util.getParameterName(this, "server-machine-port-");
        // The default is refreshed every time, but an existing parameter value is left untouched.
        getDefaults().setDefaultValue(key, port);
        //set parameter if needed
        if (getParameters().getParameter(key, false) == null)
        {
            getParameters().setParameter(key, port);
        }
    }

    private int getPort() throws PssInternalException
    {
        // The key has no server name or prefix appended, so one preset here applies to every
        // server.
        Integer defaultPort = getDefaults().getParameterValueAsInteger("server-machine-port-");
        if (defaultPort != null)
        {
            return defaultPort;
        }
        String serverName = m_util.getServerName(this);
        if (SetupProcessServer.isInstalledOnServer(getParameters(), m_prefix))
        {
            DbServer machine = DbServer.loadByProxyAndName(getSetupProcess().getProxy(), serverName, false, true);
            return machine.getPort();
        }
        else
        {
            // The main DB server's port is both the fallback and the starting point of the scan.
            Integer defaultTemplatePort = RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbServer().getPort();
            if (!SetupRegistrySettings.getInstance().getSettingBoolean("detect-free-port"))
            {
                return defaultTemplatePort;
            }
            // The timeout is compared with elapsed wall-clock milliseconds since the scan began.
            long timeout = SetupRegistrySettings.getInstance().getSettingLong("detect-free-port-timeout");
            long start = System.currentTimeMillis();
            // look for a free port until one is found or the timeout passes
            while (true)
            {
                // Example: starting at 5000, with 5000 busy and 5001 free, the loop moves to 5001,
                // records it under "server-machine-port-" plus the server name, and returns 5001.
                // If the timeout passes while a port is still busy, that busy port is returned
                // unrecorded.
                if (new ServerCheck(m_util.getServerFullName(this), defaultTemplatePort).isOkForInstallation(true))
                {
                    getParameters().setParameter("server-machine-port-" + serverName, defaultTemplatePort.intValue());
                }
                else if (System.currentTimeMillis() - start <= timeout)
                {
                    // Unboxes, increments and reboxes the Integer; the next pass tests the new
                    // port.
                    defaultTemplatePort++;
                    continue;
                }
                return defaultTemplatePort;
            }
        }
    }
}
