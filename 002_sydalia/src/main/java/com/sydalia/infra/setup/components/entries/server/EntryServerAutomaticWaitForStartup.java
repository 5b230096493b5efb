/*
 * Optional entry for the single "server-automatic-wait-" field of one server. When
 * SetupProcessServer reports the server is not yet installed here, it blocks in a wait loop
 * against the server's full name and port, using the setup's GUI API and proxy. The entry only
 * applies when the port scope, the Windows automatic scope and the base scope check all pass.
 */
package com.sydalia.infra.setup.components.entries.server;

import com.sydalia.infra.setup.components.processes.SetupProcessServer;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryServerAutomaticWaitForStartup extends CollectionEntryDetectOneField
{

    private String m_prefix;
    private ServerEntryUtil m_util;

    public EntryServerAutomaticWaitForStartup(SetupProcess setupProcess, String serverName, String installedServer) throws PssInternalException
    {
        super(setupProcess);
        this.addScope("detected-proxy-id");
        // The raw server name is kept because handleDefaults passes it to
        // SetupProcessServer.isInstalledOnServer.
        m_prefix = serverName;
        
        m_util = new ServerEntryUtil(serverName, installedServer);
        m_util.handleScope(this);
    }

    @Override
    protected boolean isScopeExist(boolean ignoreSetupMode) throws PssInternalException
    {
        // Stops at the first missing scope, so the base class is only consulted when both
        // per-server scopes exist.
        if (!m_util.isScopeExists(this, "server-machine-port-", ignoreSetupMode))
        {
            return false;
        }
        if (!m_util.isScopeExists(this, "server-machine-windows-automatic-", ignoreSetupMode))
        {
            return false;
        }
        return super.isScopeExist(ignoreSetupMode);
    }

    @Override
    public boolean isMandatory() throws PssInternalException
    {
        return false;
    }

    @Override
    protected String getRequiredField() throws PssInternalException
    {
        return m_util.getRequiredField(this, "server-automatic-wait-");
    }
    
    @Override
    protected void handleDefaults() throws PssInternalException
    {
        // When the server is already installed on this machine, nothing waits.
        if (SetupProcessServer.isInstalledOnServer(this.getParameters(), m_prefix))
        {
            return;
        }

        String serverName = m_util.getServerFullName(this);
        int port = m_util.getServerPort(this);

        
        // handleDefaults sets no default value itself; its only effect is running this loop with
        // the resolved name and port.
        ServerAutomaticWaitForStartupLoop automaticWaitForStartupLoop = new ServerAutomaticWaitForStartupLoop(serverName, port, this.getSetupProcess().getGuiApi(), this.getSetupProcess().getProxy());
        automaticWaitForStartupLoop.invoke();
    }
}
