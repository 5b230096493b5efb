/*
 * Checks one server's authentication settings: when the authentication mode parameter equals
 * "user", the user, encrypted password and domain parameters must all be non-empty. Each parameter
 * name is built by m_util from a prefix, so the constructor must create m_util before execute or
 * isMandatory run.
 */
package com.sydalia.infra.setup.components.entries.server;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryServerAuthenticationValidate extends CollectionEntryNoResponse
{
    private ServerEntryUtil m_util;

    public EntryServerAuthenticationValidate(SetupProcess setupProcess, String serverName, String installedServer) throws PssInternalException
    {
        super(setupProcess);

        this.addScope("detected-proxy-id");
        
        m_util = new ServerEntryUtil(serverName, installedServer);
        m_util.handleScope(this);

    }

    protected void execute() throws PssInternalException
    {
        String serverPrefix = "server-machine-service-authentication-mode-";

        String parameter = m_util.getParameterName(this, serverPrefix);

        String mode = this.getParameters().getParameterValue(parameter, false); // may be null
        // A null mode skips all three checks, as does any other value. The comparison is
        // case-sensitive, so "User" skips them too.
        if (mode != null && mode.equals("user"))
        {
            this.validateNotEmpty("server-machine-service-authentication-user-");
            this.validateNotEmpty("server-machine-service-authentication-encrypted-password-");
            this.validateNotEmpty("server-machine-service-authentication-domain-");
        }
    }

    public boolean isMandatory() throws PssInternalException
    {
        return m_util.isMandatory(this);
    }

    /**
     * Turns the prefix into this entry's parameter name through m_util, then lets the parameter
     * store reject an empty value.
     */
    private void validateNotEmpty(String parameterName) throws PssInternalException
    {
        String parameter = m_util.getParameterName(this, parameterName);
        this.getParameters().validateNotEmpty(parameter);
    }

}
