/*
 * Validates the bind-specific-address choice for one server. The value must pass the boolean
 * check, and it may not be true while the same server is set to use the communication relay. The
 * relay parameter is registered as a scope in the constructor. The entry runs only when the bind
 * field's scope exists, and a passing check ends with m_util.setDefaultForChangedServerName for
 * the bind field.
 */
package com.sydalia.infra.setup.components.entries.server;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryServerBindSpecificAddressValidate extends CollectionEntryNoResponse
{
    private ServerEntryUtil m_util;
    
    public EntryServerBindSpecificAddressValidate(SetupProcess setupProcess, String serverName, String installedServer) throws PssInternalException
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
        if (!m_util.isScopeExists(this, "server-machine-bind-listener-address-", forceMandatory))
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
        String bindSpecificServerAddressParameter = m_util.getParameterName(this, "server-machine-bind-listener-address-");
        // The boolean check runs first, so the reads below parse a value that has already been
        // validated.
        this.getParameters().validateBoolean(bindSpecificServerAddressParameter, true);
        
        // Both flags are read with the per-server parameter names and default to false when absent.
        boolean isRelay = this.getParameters().getParameterValueAsBooleanWithDefault(m_util.getParameterName(this, "server-machine-use-communication-relay-"), false);
        boolean isBind = this.getParameters().getParameterValueAsBooleanWithDefault(bindSpecificServerAddressParameter, false);

        // Example: relay true and bind true throws error 11377 with the server alias as its
        // "server" parameter. Relay true with bind false passes, as does an absent bind value,
        // since it reads as false.
        if (isRelay && isBind)
        {
             String serverAlias = m_util.getServerName(this);
                          
             InfraException infraException = new InfraException(null, "You cannot configure the server to bind a specific address in case the server configured as relay server.");
             infraException.setErrorNumber(11377);
             infraException.setParameter("server", serverAlias);
             throw infraException;     
        }
        // Only reached when the relay conflict check passed.
        m_util.setDefaultForChangedServerName(this,"server-machine-bind-listener-address-");
    }
}
