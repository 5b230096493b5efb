/*
 * Checks that one server's service authentication mode is among ServiceAuthenticationMode's valid
 * codes. It then asks ServerEntryUtil to set the default for a changed server name under the mode
 * prefix. The entry applies only when the util reports the mode scope exists, checked before the
 * inherited scope test. A false from that check skips the superclass call entirely.
 */
package com.sydalia.infra.setup.components.entries.server;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.server.ServiceAuthenticationMode;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryServerServiceModeValidate
    extends CollectionEntryNoResponse
{
    private ServerEntryUtil m_util;

    public EntryServerServiceModeValidate(SetupProcess setupProcess_, String existingServerParameter_, String searchToken_)throws PssInternalException
    {
        super(setupProcess_);
        addScope("detected-proxy-id");
        m_util = new ServerEntryUtil(existingServerParameter_, searchToken_);
        m_util.handleScope(this);
    }
    protected boolean isScopeExist(boolean addScopeToCurrentTransaction_) throws PssInternalException
    {
        if(!m_util.isScopeExists(this, "server-machine-service-authentication-mode-", addScopeToCurrentTransaction_))
            return false;
        return super.isScopeExist(addScopeToCurrentTransaction_);
    }
    public boolean isMandatory()throws PssInternalException
    {
        return false;
    }
    protected void execute()throws PssInternalException
    {
        String requiredField = m_util.getParameterName(this, "server-machine-service-authentication-mode-");
        // Validation runs before the default step, so a value outside getValidCodes is rejected
        // before it can be recorded as a default for the renamed server.
        getParameters().validateCollection(requiredField, true, ServiceAuthenticationMode.getValidCodes(), true);
        m_util.setDefaultForChangedServerName(this, "server-machine-service-authentication-mode-");
    }

}
