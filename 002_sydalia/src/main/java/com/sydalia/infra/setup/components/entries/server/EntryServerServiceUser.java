/*
 * Collects one server's optional service authentication user as an entry that detects one field.
 * ServerEntryUtil supplies the field name under the user prefix. In handleDefaults the util tries
 * to load a default for a changed server name. Its boolean result is ignored, so when it loads
 * nothing the field has no default.
 */
package com.sydalia.infra.setup.components.entries.server;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryServerServiceUser
    extends CollectionEntryDetectOneField
{
    private ServerEntryUtil m_util;

    public EntryServerServiceUser(SetupProcess setupProcess_, String existingServerParameter_, String searchToken_)throws PssInternalException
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
        return m_util.getRequiredField(this, "server-machine-service-authentication-user-");
    }
    protected void handleDefaults()throws PssInternalException
    {
        // No fallback follows, unlike the LOCAL_SYSTEM default of the service mode entry.
        m_util.loadDefaultForChangedServerName(this, "server-machine-service-authentication-user-");
    }
}
