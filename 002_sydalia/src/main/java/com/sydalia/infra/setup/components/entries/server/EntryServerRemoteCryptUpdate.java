package com.sydalia.infra.setup.components.entries.server;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Whether to update the crypt on the remote server.
 */
public class EntryServerRemoteCryptUpdate extends CollectionEntryDetectOneField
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
    public EntryServerRemoteCryptUpdate(SetupProcess process, String optionalPrefix, String optionalExistsField) throws PssInternalException
    {
        super(process);
        addScope("detected-proxy-id");
        m_util = new ServerEntryUtil(optionalPrefix, optionalExistsField);
        m_util.handleScope(this);
    }

    @Override
    protected boolean isScopeExist(boolean logIfNeeded) throws PssInternalException
    {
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
        return m_util.getRequiredField(this, "server-machine-remote-crypt-update-");
    }

    @Override
    protected void handleDefaults() throws PssInternalException
    {
        // A value stored for an earlier server name takes precedence; otherwise the remote crypt
        // update defaults to off.
        if (m_util.loadDefaultForChangedServerName(this, "server-machine-remote-crypt-update-"))
        {
            return;
        }
        getDefaults().setDefaultValue(m_util.getParameterName(this, "server-machine-remote-crypt-update-"), false);
    }
}
