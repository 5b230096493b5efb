/*
 * Acts only when the server's windows-automatic flag is set. The helper ties the scope to that
 * flag's field. execute reads the flag, returns when it is false, and otherwise calls
 * setParameterAndForceDefaults for the same field prefix with true.
 */
package com.sydalia.infra.setup.components.entries.server;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryServerVerifyConnectionWindowsAutomatic extends CollectionEntryNoResponse {

    private ServerEntryUtil m_util;

    public EntryServerVerifyConnectionWindowsAutomatic(SetupProcess process, String prefix, String baseParameterName) throws PssInternalException {
        super(process);
        addScope("detected-proxy-id");
        m_util = new ServerEntryUtil(prefix, baseParameterName);
        m_util.handleScope(this);
    }

    @Override
    protected boolean isScopeExist(boolean active) throws PssInternalException {
        if (!m_util.isScopeExists(this, "server-machine-windows-automatic-", active)) {
            return false;
        }
        return super.isScopeExist(active);
    }

    @Override
    public boolean isMandatory() throws PssInternalException {
        return false;
    }

    @Override
    protected void execute() throws PssInternalException {
        // Reads the prefixed windows-automatic parameter as a boolean, passing true as the second
        // argument.
        boolean windows = getParameters().getParameterValueAsBoolean(m_util.getParameterName(this, "server-machine-windows-automatic-"), true);
        if (!windows) {
            return;
        }

        // Reached only when the flag is true. It sets the parameter and forces defaults for the
        // windows-automatic field.
        setParameterAndForceDefaults("server-machine-windows-automatic-", true);
    }

}
