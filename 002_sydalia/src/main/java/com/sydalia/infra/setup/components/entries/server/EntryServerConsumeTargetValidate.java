/*
 * Checks the consume target chosen for one server. A target equal to this server's own name is
 * accepted, as is an empty one; any other name must load as a server through the setup proxy. The
 * entry runs only when the consume-target scope exists, is never mandatory, and registers the
 * relay parameter as an extra scope.
 */
package com.sydalia.infra.setup.components.entries.server;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

public class EntryServerConsumeTargetValidate extends CollectionEntryNoResponse
{
    private ServerEntryUtil m_util;

    public EntryServerConsumeTargetValidate(SetupProcess setupProcess, String serverName, String installedServer) throws PssInternalException
    {
        super(setupProcess);

        this.addScope("detected-proxy-id");
        this.addScope("server-machine-use-communication-relay-");
        m_util = new ServerEntryUtil(serverName, installedServer);
        m_util.handleScope(this);
    }

    @Override
    protected boolean isScopeExist(boolean forceMandatory) throws PssInternalException
    {
        if (!m_util.isScopeExists(this, "server-machine-consume-target-", forceMandatory))
        {
            return false;
        }
        return super.isScopeExist(forceMandatory);
    }

    @Override
    public boolean isMandatory() throws PssInternalException
    {
        return false;
    }

    @Override
    protected void execute() throws PssInternalException
    {
        String consumeTargetParameter = m_util.getParameterName(this, "server-machine-consume-target-");
        // The value may be null. The equals call below is made on the server name, so a null
        // target just compares false and then reaches the empty check.
        String consumeTarget = this.getParameters().getParameterValue(consumeTargetParameter, false);
        String installedServerName = m_util.getServerName(this);
        
        // A target naming this same server is accepted without any database lookup.
        if (installedServerName.equals(consumeTarget))
        {
            return;
        }
        EnhancedString enhancedString = new EnhancedString(consumeTarget);
        // An empty or null target means no target was chosen, and that is accepted.
        if (enhancedString.isEmptyOrNull())
        {
            return;
        }

        // fails when the target server does not exist
        DbServer.loadByProxyAndName(this.getSetupProcess().getProxy(), consumeTarget, false, true);
    }
}
