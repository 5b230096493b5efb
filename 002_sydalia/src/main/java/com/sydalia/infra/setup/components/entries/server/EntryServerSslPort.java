/*
 * Collects one server's SSL port. It is an editable entry that detects one field, and its
 * mandatory flag comes from ServerEntryUtil. handleDefaults keeps a default loaded for a changed
 * server name. Otherwise it takes the installed DbServer's SSL port, falling back to 443 when no
 * server is installed or its port is 0. EntryServerSslPortValidate checks the result against the
 * listener port.
 */
package com.sydalia.infra.setup.components.entries.server;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryServerSslPort
    extends CollectionEntryDetectOneField
{
    private ServerEntryUtil m_util;

    public EntryServerSslPort(SetupProcess setupProcess_, String existingServerParameter_, String searchToken_)throws PssInternalException
    {
        super(setupProcess_);
        addScope("detected-proxy-id");
        m_util = new ServerEntryUtil(existingServerParameter_, searchToken_);
        m_util.handleScope(this);
    }

    protected boolean isScopeExist(boolean addScopeToCurrentTransaction_) throws PssInternalException
    {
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
        return m_util.getRequiredField(this, "server-machine-ssl-port-");
    }
    protected void handleDefaults()throws PssInternalException
    {
        if(m_util.loadDefaultForChangedServerName(this, "server-machine-ssl-port-"))
            return;

        DbServer server = m_util.getInstalledDbServer(this);
        // Zero counts as unset: an installed server with SSL port 8443 gives 8443, while one with
        // 0, or no installed server, gives 443.
        int value = server != null && server.getSslPort() != 0 ? server.getSslPort() : 443;
        String requiredField = m_util.getParameterName(this, "server-machine-ssl-port-");
        getDefaults().setDefaultValue(requiredField, value);
     }
}
