/*
 * Supplies the editable consumer-mode flag for one server, and m_util decides whether the entry is
 * mandatory. The default comes first from a value kept for a changed server name. Otherwise it
 * comes from the installed DbServer's consumer flag, or is false when no installed server is
 * found.
 */
package com.sydalia.infra.setup.components.entries.server;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryServerConsumerMode extends CollectionEntryDetectOneField
{

    private ServerEntryUtil m_util;

    public EntryServerConsumerMode(SetupProcess setupProcess, String serverName, String installedServer) throws PssInternalException
    {
        super(setupProcess);
        this.addScope("detected-proxy-id");
        
        m_util = new ServerEntryUtil(serverName, installedServer);
        m_util.handleScope(this);
    }

    @Override
    protected boolean isScopeExist(boolean forceMandatory) throws PssInternalException
    {
        // No field prefix is passed here (null). The base check only runs when m_util reports the
        // scope exists.
        if (!m_util.isScopeExists(this, null, forceMandatory))
        {
            return false;
        }
        return super.isScopeExist(forceMandatory);
    }

    @Override
    public boolean isMandatory() throws PssInternalException
    {
        return m_util.isMandatory(this);
    }

    @Override
    protected boolean isAllowEditChange() throws PssInternalException
    {
        return true;
    }

    @Override
    protected String getRequiredField() throws PssInternalException
    {
        return m_util.getRequiredField(this, "server-machine-consumer-mode-");
    }

    @Override
    protected void handleDefaults() throws PssInternalException
    {
        // A true result means m_util already supplied the default for a changed server name, so
        // the installed server is not consulted.
        if (m_util.loadDefaultForChangedServerName(this, "server-machine-consumer-mode-"))
        {
            return;
        }

        DbServer dbServer = m_util.getInstalledDbServer(this);
        // A server with no installed DbServer record defaults to consumer mode off.
        boolean enableConsumer = false;

        if (dbServer != null)
        {
            enableConsumer = dbServer.getConsumer();
        }

        // Example: an installed server whose record has consumer true shows true by default; a
        // server without a record shows false.
        this.getDefaults().setDefaultValue(m_util.getParameterName(this, "server-machine-consumer-mode-"), enableConsumer);
    }
}
