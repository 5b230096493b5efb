/*
 * Defines an optional entry that detects one field: a server's encrypted service authentication
 * password. The field name comes from ServerEntryUtil under the password prefix. The entry uses
 * only the inherited scope check and has no handleDefaults. Unlike the user and domain entries,
 * nothing is loaded for a changed server name.
 */
package com.sydalia.infra.setup.components.entries.server;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryServerServicePassword
    extends CollectionEntryDetectOneField
{
    /**
     * Helper built from the server parameter and search token, used here only to name the field.
     */
    private ServerEntryUtil m_util;

    public EntryServerServicePassword(SetupProcess setupProcess_, String existingServerParameter_, String searchToken_)throws PssInternalException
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
        return m_util.getRequiredField(this, "server-machine-service-authentication-encrypted-password-");
    }
}
