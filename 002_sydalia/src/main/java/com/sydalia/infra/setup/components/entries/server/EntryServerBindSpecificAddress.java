/*
 * Supplies the editable bind-to-specific-address flag for one server, and m_util decides whether
 * the entry is mandatory. The default comes first from a value kept for a changed server name.
 * Otherwise it comes from the installed DbServer's bind flag, or is false when no installed server
 * is found.
 */
package com.sydalia.infra.setup.components.entries.server;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryServerBindSpecificAddress extends CollectionEntryDetectOneField
{
    private ServerEntryUtil m_util;

    public EntryServerBindSpecificAddress(SetupProcess setupProcess, String serverName, String installedServer) throws PssInternalException
    {
        super(setupProcess);
        this.addScope("detected-proxy-id");
        m_util = new ServerEntryUtil(serverName, installedServer);
        m_util.handleScope(this);
    }

    @Override
    protected boolean isScopeExist(boolean forceMandatory) throws PssInternalException
    {
        // No field prefix is passed here (null). A false answer from m_util returns at once
        // without asking the base class.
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
        return m_util.getRequiredField(this, "server-machine-bind-listener-address-");
    }

    @Override
    protected void handleDefaults() throws PssInternalException
    {
        // A true result means m_util already supplied the default for a changed server name, so
        // the database lookup is skipped.
        if (m_util.loadDefaultForChangedServerName(this, "server-machine-bind-listener-address-"))
        {
            return;
        }
        
        DbServer dbServer = m_util.getInstalledDbServer(this);
        // The false start value is what a server with no installed DbServer record gets as its
        // default.
        boolean bindSpecificAddress = false;

        if (dbServer != null)
        {
            bindSpecificAddress = dbServer.getBind();
        }

        // Example: an installed server stored with bind true defaults to true; a server with no
        // DbServer record defaults to false.
        this.getDefaults().setDefaultValue(m_util.getParameterName(this, "server-machine-bind-listener-address-"), bindSpecificAddress);
    }
}
