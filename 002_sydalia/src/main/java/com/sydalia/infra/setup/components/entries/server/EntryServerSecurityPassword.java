/*
 * Defines an optional entry that detects one field: a server's encrypted security password. The
 * field name comes from ServerEntryUtil under the security password prefix. The util is built from
 * the server parameter and search token. The entry is always enabled and never mandatory, sets no
 * default, and uses only the inherited scope check.
 */
package com.sydalia.infra.setup.components.entries.server;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryServerSecurityPassword
    extends CollectionEntryDetectOneField
{
    /**
     * Helper built from the constructor's server parameter and search token; every delegating call
     * below passes this entry to it.
     */
    private ServerEntryUtil m_util;

    public EntryServerSecurityPassword(SetupProcess setupProcess_, String existingServerParameter_, String searchToken_)throws PssInternalException
    {
        super(setupProcess_);
        addScope("detected-proxy-id");
        m_util = new ServerEntryUtil(existingServerParameter_, searchToken_);
        m_util.handleScope(this);
    }
    protected boolean isScopeExist(boolean addScopeToCurrentTransaction_) throws PssInternalException
    {
        return super.isScopeExist(addScopeToCurrentTransaction_);
    }
    public boolean isMandatory()throws PssInternalException
    {
        return false;
    }
    protected String getRequiredField()throws PssInternalException
    {
        return m_util.getRequiredField(this, "server-machine-security-encrypted-password-");
    }
    protected boolean isEnabled()throws PssInternalException
    {
        return true;
    }
}
