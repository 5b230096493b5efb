package com.sydalia.infra.setup.components.entries.server;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Checks that a security password is only given together with a secured protocol. It has no
 * response of its own.
 */
public class EntryServerSecurityPasswordValidate
    extends CollectionEntryNoResponse
{
    private ServerEntryUtil m_util;

    public EntryServerSecurityPasswordValidate(SetupProcess setupProcess_, String existingServerParameter_, String searchToken_)throws PssInternalException
    {
        super(setupProcess_);
        addScope("detected-proxy-id");
        m_util =  new ServerEntryUtil(existingServerParameter_, searchToken_);
        m_util.handleScope(this);
    }

    protected boolean isScopeExist(boolean addScopeToCurrentTransaction_) throws PssInternalException
    {
        // The check applies only when the password parameter exists. Without one there is nothing
        // to validate.
        if(!m_util.isScopeExists(this, "server-machine-security-encrypted-password-", addScopeToCurrentTransaction_))
            return false;

        return super.isScopeExist(addScopeToCurrentTransaction_);
    }
    public boolean isMandatory()throws PssInternalException
    {
        return false;
    }
    protected void execute()throws PssInternalException
    {
        // Passing true adds the protocol scope to the current transaction; the protocol must then
        // be set to true, an absent one counting as false.
        if(m_util.isScopeExists(this, "server-machine-secured-protocol-", true)
            && getParameters().getParameterValueAsBooleanWithDefault(m_util.getParameterName(this, "server-machine-secured-protocol-"), false))
            return;

        // Reaching this line means a password was supplied but the secured protocol is not set.
        throw new InfraException(null, "Security password may be filled only if secured protocol is set");
    }
}
