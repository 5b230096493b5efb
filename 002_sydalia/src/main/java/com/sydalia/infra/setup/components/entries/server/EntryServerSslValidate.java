/*
 * Checks that one server's SSL flag is a valid boolean, then asks ServerEntryUtil to set the
 * default for a changed server name under the SSL prefix. The entry applies only when the util
 * confirms the SSL scope, tested before the inherited check. Validation comes first, so a value
 * that is not a boolean is rejected before any default is set.
 */
package com.sydalia.infra.setup.components.entries.server;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryServerSslValidate
        extends CollectionEntryNoResponse
{
    private ServerEntryUtil m_util;

    public EntryServerSslValidate(SetupProcess setupProcess_, String existingServerParameter_, String searchToken_)throws PssInternalException
    {
        super(setupProcess_);
        addScope("detected-proxy-id");
        m_util = new ServerEntryUtil(existingServerParameter_, searchToken_);
        m_util.handleScope(this);
    }
    protected boolean isScopeExist(boolean addScopeToCurrentTransaction_) throws PssInternalException
    {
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
        String requiredField = m_util.getParameterName(this, "server-machine-ssl-");
        getParameters().validateBoolean(requiredField, true);
        m_util.setDefaultForChangedServerName(this, "server-machine-ssl-");
    }
}
