/*
 * Checks that the server listener is running, but only for servers that SetupProcessServer reports
 * as installed for this prefix. execute hands the process, its proxy and the helper-resolved
 * server name to CheckServerUp and invokes it. The class leaves isScopeExist to the base class.
 */
package com.sydalia.infra.setup.components.entries.server;

import com.sydalia.infra.setup.components.processes.SetupProcessServer;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.server.actions.CheckServerUp;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryServerVerifyListenerUp extends CollectionEntryNoResponse {

    private ServerEntryUtil m_util;
    /**
     * Passed with the parameters to SetupProcessServer.isInstalledOnServer.
     */
    private String m_prefix;

    public EntryServerVerifyListenerUp(SetupProcess process, String prefix, String baseParameterName) throws PssInternalException {
        super(process);
        addScope("detected-proxy-id");
        m_util = new ServerEntryUtil(prefix, baseParameterName);
        m_util.handleScope(this);
        m_prefix = prefix;
    }

    @Override
    public boolean isMandatory() throws PssInternalException {
        return false;
    }

    @Override
    protected CollectionEntryPriority getPriority() throws PssInternalException {
        return CollectionEntryPriority.HIGH;
    }

    @Override
    protected void execute() throws PssInternalException {
        // Servers not installed for this prefix are not checked, so the entry ends without error.
        if (!SetupProcessServer.isInstalledOnServer(getParameters(), m_prefix)) {
            return;
        }

        // The server name comes from the helper, and the proxy comes from the current process.
        CheckServerUp check = new CheckServerUp(getSetupProcess(), getSetupProcess().getProxy(), m_util.getServerName(this));
        check.invoke();
    }

}
