package com.sydalia.infra.setup.components.entries.server;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Validates the secured protocol setting of the server.
 */
public class EntryServerSecuredProtocolValidate extends CollectionEntryNoResponse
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
    public EntryServerSecuredProtocolValidate(SetupProcess process, String optionalPrefix, String optionalExistsField) throws PssInternalException
    {
        super(process);
        addScope("detected-proxy-id");
        m_util = new ServerEntryUtil(optionalPrefix, optionalExistsField);
        m_util.handleScope(this);
    }

    @Override
    protected boolean isScopeExist(boolean logIfNeeded) throws PssInternalException
    {
        // Validation applies only when the secured-protocol parameter is present, because execute
        // reads that key.
        if (!m_util.isScopeExists(this, "server-machine-secured-protocol-", logIfNeeded))
        {
            return false;
        }
        return super.isScopeExist(logIfNeeded);
    }

    @Override
    public boolean isMandatory() throws PssInternalException
    {
        return false;
    }

    @Override
    protected void execute() throws PssInternalException
    {
        String key = m_util.getParameterName(this, "server-machine-secured-protocol-");
        // The value must parse as a boolean before it is saved as the default for a changed server
        // name.
        getParameters().validateBoolean(key, true);
        m_util.setDefaultForChangedServerName(this, "server-machine-secured-protocol-");
    }
}
