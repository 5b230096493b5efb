/*
 * Collects whether one server uses SSL. It is an editable entry that detects one field, and its
 * mandatory flag comes from ServerEntryUtil. A default loaded for a changed server name wins.
 * Otherwise the installed DbServer's SSL flag is used, and false when no installed server is
 * found.
 */
package com.sydalia.infra.setup.components.entries.server;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryServerSsl
    extends CollectionEntryDetectOneField
{
    private ServerEntryUtil m_util;

    public EntryServerSsl(SetupProcess setupProcess_, String existingServerParameter_, String searchToken_)throws PssInternalException
    {
        super(setupProcess_);
        addScope("detected-proxy-id");
        m_util = new ServerEntryUtil(existingServerParameter_, searchToken_);
        m_util.handleScope(this);
    }

    protected boolean isScopeExist(boolean addScopeToCurrentTransaction_) throws PssInternalException
    {
        // A null prefix is passed here, unlike the prefixed scope checks in the validate entries.
        if(!m_util.isScopeExists(this, null, addScopeToCurrentTransaction_))
            return false;

       return super.isScopeExist(addScopeToCurrentTransaction_);
    }

    public boolean isMandatory()throws PssInternalException
    {
        return m_util.isMandatory(this);
    }

    protected boolean isAllowEditChange() throws PssInternalException
    {
        return true;
    }
    protected String getRequiredField()throws PssInternalException
    {
        return m_util.getRequiredField(this, "server-machine-ssl-");
    }
    protected void handleDefaults()throws PssInternalException
    {
        if(m_util.loadDefaultForChangedServerName(this, "server-machine-ssl-"))
            return;

         DbServer server = m_util.getInstalledDbServer(this);
        // False stays the default when getInstalledDbServer returns null.
        boolean value = false;
        if(server != null)
            value = server.getSsl();

        String requiredField = m_util.getParameterName(this, "server-machine-ssl-");

        getDefaults().setDefaultValue(requiredField, value);
    }
}
