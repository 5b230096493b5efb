/*
 * Confirms that a windows-automatic server can be looked up, and runs only when the
 * windows-automatic flag is true. The helper ties the scope to that field. When the flag is set,
 * execute resolves the server from the '<prefix>-server-machine-name' parameter through the
 * process's server list. This is the same lookup that
 * EntryServerVerifyConnectionWithUser.verifyServerAvailable performs.
 */
package com.sydalia.infra.setup.components.entries.server;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryServerVerifyWindowsAutomatic extends CollectionEntryNoResponse {

    /**
     * Builds the server-machine-name parameter used by the lookup in execute.
     */
    private String m_prefix;
    private ServerEntryUtil m_util;

    public EntryServerVerifyWindowsAutomatic(SetupProcess process, String prefix, String baseParameterName) throws PssInternalException {
        super(process);
        addScope("detected-proxy-id");
        m_prefix = prefix;
        m_util = new ServerEntryUtil(prefix, baseParameterName);
        m_util.handleScope(this);
    }

    @Override
    public boolean isMandatory() throws PssInternalException {
        return false;
    }

    @Override
    protected boolean isScopeExist(boolean active) throws PssInternalException {
        if (!m_util.isScopeExists(this, "server-machine-windows-automatic-", active)) {
            return false;
        }
        return super.isScopeExist(active);
    }

    @Override
    protected void execute() throws PssInternalException {
        boolean windows = getParameters().getParameterValueAsBoolean(m_util.getParameterName(this, "server-machine-windows-automatic-"), true);
        // A false flag skips the lookup entirely.
        if (!windows) {
            return;
        }

        // the lookup itself is the check; its result is not needed
        getSetupProcess().getServers().getServerByParameter(m_prefix + "-server-machine-name", true);
    }

}
