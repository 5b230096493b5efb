/*
 * Supplies whether the server is reached through a communication relay, scoped by the detected
 * proxy. The value may be edited after being set. Scope depends only on the shared utility's own
 * checks, with no extra field. For defaults, a value kept from an earlier server name is reused.
 * Otherwise the relay flag of the already installed server is used, or false when there is no such
 * server.
 */
package com.sydalia.infra.setup.components.entries.server;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Is to use a relay to connect.
 */
public class EntryServerRelay extends CollectionEntryDetectOneField
{
    private ServerEntryUtil m_util;

    /**
     * Constructor.
     *
     * @param process             the process
     * @param optionalPrefix      prefix to field name if not null [OPTIONAL]
     * @param optionalExistsField name of field that if not exists this entry is irrelevant [OPTIONAL]
     * @throws PssInternalException on error
     */
    public EntryServerRelay(SetupProcess process, String optionalPrefix, String optionalExistsField) throws PssInternalException
    {
        super(process);
        addScope("detected-proxy-id");
        m_util = new ServerEntryUtil(optionalPrefix, optionalExistsField);
        m_util.handleScope(this);
    }

    @Override
    protected boolean isAllowEditChange() throws PssInternalException
    {
        return true;
    }

    @Override
    protected boolean isScopeExist(boolean logIfNeeded) throws PssInternalException
    {
        // A null field name means no extra parameter has to exist for this entry to be in scope.
        if (!m_util.isScopeExists(this, null, logIfNeeded))
        {
            return false;
        }
        return super.isScopeExist(logIfNeeded);
    }

    @Override
    public boolean isMandatory() throws PssInternalException
    {        
        return m_util.isMandatory(this);
    }

    @Override
    protected String getRequiredField() throws PssInternalException
    {
        return m_util.getRequiredField(this, "server-machine-use-communication-relay-");
    }

    @Override
    protected void handleDefaults() throws PssInternalException
    {
        // True means a value carried over from a renamed server was restored as the default, so
        // the lookup below is skipped.
        if (m_util.loadDefaultForChangedServerName(this, "server-machine-use-communication-relay-"))
        {
            return;
        }
        // Null means no installed server matches, which leads to the false default.
        DbServer machine = m_util.getInstalledDbServer(this);
        if (machine == null)
        {
            getDefaults().setDefaultValue(m_util.getParameterName(this, "server-machine-use-communication-relay-"), false);
        }
        else
        {
            getDefaults().setDefaultValue(m_util.getParameterName(this, "server-machine-use-communication-relay-"), machine.getRelay());
        }
    }
}
