/*
 * Validates one server's SSL port only when the SSL flag is true. The port must pass validatePort
 * and differ from the listener port. Otherwise an InfraException with code 11320 is thrown,
 * carrying both values. After a successful check, ServerEntryUtil sets the default for a changed
 * server name. The entry needs three scopes from the util: SSL port, listener port and SSL flag.
 */
package com.sydalia.infra.setup.components.entries.server;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryServerSslPortValidate
        extends CollectionEntryNoResponse
{
    private ServerEntryUtil m_util;

    public EntryServerSslPortValidate(SetupProcess setupProcess_, String existingServerParameter_, String searchToken_)throws PssInternalException
    {
        super(setupProcess_);
        addScope("detected-proxy-id");
        m_util = new ServerEntryUtil(existingServerParameter_, searchToken_);
        m_util.handleScope(this);
    }
    protected boolean isScopeExist(boolean addScopeToCurrentTransaction_) throws PssInternalException
    {
        // Each scope is tested in turn and any missing one returns false at once, so later scopes
        // and the inherited check are not reached.
        if(!m_util.isScopeExists(this, "server-machine-ssl-port-", addScopeToCurrentTransaction_))
            return false;
        if(!m_util.isScopeExists(this, "server-machine-port-", addScopeToCurrentTransaction_))
            return false;
        if(!m_util.isScopeExists(this, "server-machine-ssl-", addScopeToCurrentTransaction_))
            return false;

        return super.isScopeExist(addScopeToCurrentTransaction_);
    }
    public boolean isMandatory()throws PssInternalException
    {
        return false;
    }
    protected void execute()throws PssInternalException
    {
        String ssl = m_util.getParameterName(this, "server-machine-ssl-");
        // When SSL is false the port is neither validated nor recorded as a default.
        boolean isSsl = getParameters().getParameterValueAsBoolean(ssl, true);
        if(!isSsl)
            return;
        validate();
        // Runs only after validate returns, so a clashing or invalid port never becomes the
        // default for the renamed server.
        m_util.setDefaultForChangedServerName(this, "server-machine-ssl-port-");
    }

    private void validate() throws PssInternalException
    {
        String requiredField = m_util.getParameterName(this, "server-machine-ssl-port-");
        getParameters().validatePort(requiredField, true);
        requiredField = m_util.getParameterName(this, "server-machine-ssl-port-");
        int ssl = getParameters().getParameterValueAsInteger(requiredField, true);
        String machinePort = m_util.getParameterName(this, "server-machine-port-");
        int port = getParameters().getParameterValueAsInteger(machinePort, true);
        // Example: SSL port 443 with listener port 443 throws, while 443 with 8080 passes.
        if(ssl == port)
        {
            // Both ports are attached to the exception as named parameters, ssl-port and
            // listener-port.
            InfraException infraException = new InfraException(11320, "ssl port and listener port must be different");
            infraException.setParameter("ssl-port", ssl);
            infraException.setParameter("listener-port", port);
            throw infraException;
        }
    }
}
