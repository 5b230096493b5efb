/*
 * Handles the case where no install user is needed, and applies only when the forced-advanced
 * entry reports the listener up. The scope requires the port field. execute reuses the static
 * EntryServerVerifyConnectionWithUser.verifyServerAvailable with the same prefix, but does not run
 * the /tmp space check.
 */
package com.sydalia.infra.setup.components.entries.server;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryServerVerifyConnectionWithoutUser extends CollectionEntryNoResponse {

    private ServerEntryUtil m_util;
    /**
     * Passed to verifyServerAvailable to build the server-machine-name parameter.
     */
    private String m_prefix;

    public EntryServerVerifyConnectionWithoutUser(SetupProcess process, String prefix, String baseParameterName) throws PssInternalException {
        super(process);
        addScope("detected-proxy-id");
        m_prefix = prefix;
        m_util = new ServerEntryUtil(prefix, baseParameterName);
        m_util.handleScope(this);
    }

    @Override
    protected boolean isScopeExist(boolean active) throws PssInternalException {
        if (!m_util.isScopeExists(this, "server-machine-port-", active)) {
            return false;
        }
        return super.isScopeExist(active);
    }

    @Override
    public boolean isMandatory() throws PssInternalException {
        if (!m_util.isMandatory(this)) {
            return false;
        }
        // Mandatory only when the helper agrees and the listener is up.
        return isRequired();
    }

    public boolean isRequired() throws PssInternalException {
        EntryServerForceAdvanced forceSetting = EntryServerForceAdvanced.getEntry(this, m_util);
        // A listener that is up makes this entry required; any other state does not. This is the
        // opposite of one of the with-user rules.
        if (forceSetting.isListenerUp()) {
            return true;
        }

        return false;
    }

    @Override
    protected void execute() throws PssInternalException {
        // With the listener down, this entry does nothing, and the with-user entry decides
        // instead.
        if (!isRequired()) {
            return;
        }

        EntryServerVerifyConnectionWithUser.verifyServerAvailable(getSetupProcess(), m_prefix);
    }

}
