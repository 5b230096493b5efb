/*
 * Validates the consumer-mode value for one server once it has been collected. The value must pass
 * the boolean check, and then m_util.setDefaultForChangedServerName runs for the same field. The
 * entry is never mandatory and only runs when the consumer-mode scope exists.
 */
package com.sydalia.infra.setup.components.entries.server;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryServerConsumerModeValidate extends CollectionEntryNoResponse
{
    private ServerEntryUtil m_util; 

    public EntryServerConsumerModeValidate(SetupProcess setupProcess, String serverName, String installedServer) throws PssInternalException
    {
        super(setupProcess);

        this.addScope("detected-proxy-id");

        m_util = new ServerEntryUtil(serverName, installedServer);
        m_util.handleScope(this);
    }
    
    @Override
    protected boolean isScopeExist(boolean ignoreSetupMode) throws PssInternalException
    {
        // The base check is reached only when m_util reports the consumer-mode scope for this
        // server.
        if (!m_util.isScopeExists(this, "server-machine-consumer-mode-", ignoreSetupMode))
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
    protected void execute() throws PssInternalException
    {
        String consumerModeParameter = m_util.getParameterName(this, "server-machine-consumer-mode-");
        this.getParameters().validateBoolean(consumerModeParameter, true);
        
        // Runs only after the boolean check has returned without throwing.
        m_util.setDefaultForChangedServerName(this,"server-machine-consumer-mode-");
    }
}
