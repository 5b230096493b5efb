/*
 * Checks the syntax of one server's names and port at the SYNTAX priority. Execute validates the
 * short and full server names with ServerParameters.validateName. It then stores the util's server
 * port under server-machine-port- plus the short name and validates that key as a port. The entry
 * is mandatory when the util says so, and in scope only when the port scope exists.
 */
package com.sydalia.infra.setup.components.entries.server;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.server.ServerParameters;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryServerSyntax
    extends CollectionEntryNoResponse
{
    private ServerEntryUtil m_util;

    public EntryServerSyntax(SetupProcess setupProcess_, String existingServerParameter_, String searchToken_)throws PssInternalException
    {
        super(setupProcess_);
        addScope("detected-proxy-id");
        m_util = new ServerEntryUtil(existingServerParameter_, searchToken_);
        m_util.handleScope(this);
    }
    protected boolean isScopeExist(boolean addScopeToCurrentTransaction_) throws PssInternalException
    {
        if(!m_util.isScopeExists(this, "server-machine-port-", addScopeToCurrentTransaction_))
            return false;

        return super.isScopeExist(addScopeToCurrentTransaction_);
    }
    public boolean isMandatory()throws PssInternalException
    {
        return m_util.isMandatory(this);
    }
    /**
     * Returns the SYNTAX priority in place of the inherited one.
     */
    protected CollectionEntryPriority getPriority()throws PssInternalException
    {
        return CollectionEntryPriority.SYNTAX;
    }
    protected void execute()throws PssInternalException
    {
        ServerParameters.validateName(m_util.getServerName(this));
        ServerParameters.validateName(m_util.getServerFullName(this));
        String name = m_util.getServerName(this);
        // The port must be written before validatePort reads the same key, for example
        // server-machine-port-srv1 for a server named srv1.
        getParameters().setParameter(("server-machine-port-" + name), m_util.getServerPort(this));
        getParameters().validatePort(("server-machine-port-" + name),true);
    }
}
