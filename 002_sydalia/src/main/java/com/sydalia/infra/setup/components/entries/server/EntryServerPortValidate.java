package com.sydalia.infra.setup.components.entries.server;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.communication.IpUtil;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Validates the server port.
 */
public class EntryServerPortValidate extends CollectionEntryNoResponse
{
    private ServerEntryUtil m_util;

    /**
     * Constructor.
     *
     * @param setupProcess        the process
     * @param optionalPrefix      prefix to field name if not null [OPTIONAL]
     * @param optionalExistsField name of field that if not exists this entry is irrelevant [OPTIONAL]
     * @throws PssInternalException on error
     */
    public EntryServerPortValidate(SetupProcess setupProcess, String optionalPrefix, String optionalExistsField) throws PssInternalException
    {
        super(setupProcess);
        addScope("detected-proxy-id");
        m_util = new ServerEntryUtil(optionalPrefix, optionalExistsField);
        m_util.handleScope(this);
    }

    @Override
    protected boolean isScopeExist(boolean logIfNeeded) throws PssInternalException
    {
        if (!m_util.isScopeExists(this, "server-machine-port-", logIfNeeded))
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
    protected void execute() throws PssInternalException
    {
        // The port must pass IpUtil validation before the changed-name default is updated.
        IpUtil.validatePort(m_util.getServerPort(this));
        m_util.setDefaultForChangedServerName(this, "server-machine-port-");
    }
}
