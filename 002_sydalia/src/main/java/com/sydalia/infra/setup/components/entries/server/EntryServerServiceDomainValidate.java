/*
 * Performs no check on the service domain value. Execute only asks ServerEntryUtil to set the
 * default for a changed server name under the domain prefix. The entry takes part only when the
 * util reports the domain scope exists, a test made before the inherited scope check.
 */
package com.sydalia.infra.setup.components.entries.server;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryServerServiceDomainValidate
    extends CollectionEntryNoResponse
{
    private ServerEntryUtil m_util;

    public EntryServerServiceDomainValidate(SetupProcess setupProcess_, String existingServerParameter_, String searchToken_)throws PssInternalException
    {
        super(setupProcess_);
        addScope("detected-proxy-id");
        m_util = new ServerEntryUtil(existingServerParameter_, searchToken_);
        m_util.handleScope(this);
    }

    protected boolean isScopeExist(boolean addScopeToCurrentTransaction_) throws PssInternalException
    {
        // A false here returns at once, so the superclass scope test is never reached.
        if(!m_util.isScopeExists(this, "server-machine-service-authentication-domain-", addScopeToCurrentTransaction_))
            return false;

        return super.isScopeExist(addScopeToCurrentTransaction_);
    }
    public boolean isMandatory()throws PssInternalException
    {
        return false;
    }
    protected void execute()throws PssInternalException
    {
        m_util.setDefaultForChangedServerName(this, "server-machine-service-authentication-domain-");
    }
}
