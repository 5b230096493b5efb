/*
 * Blocks uninstalling a server while it still hosts installations of any product other than the
 * infrastructure product, and does so only in uninstall mode. The constructor registers the proxy
 * scope and lets ServerEntryUtil add the server-specific scope, and isScopeExist asks the helper
 * before the base class. execute loads the server record from the current proxy, using the name
 * the helper resolves, then walks its installations. It skips the infrastructure product and
 * throws on the first other installation it finds.
 */
package com.sydalia.infra.setup.components.entries.server;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.components.processes.SetupProcessServer;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryServerUninstallAllowed extends CollectionEntryNoResponse {

    /**
     * Resolves the prefixed server parameter names and scopes for this entry. It is built once in
     * the constructor and used by every override.
     */
    private ServerEntryUtil m_util;

    public EntryServerUninstallAllowed(SetupProcess process, String prefix, String baseParameterName) throws PssInternalException {
        super(process);
        addScope("detected-proxy-id");
        m_util = new ServerEntryUtil(prefix, baseParameterName);
        m_util.handleScope(this);
    }

    @Override
    public boolean isMandatory() throws PssInternalException {
        return false;
    }

    @Override
    protected boolean isScopeExist(boolean active) throws PssInternalException {
        // The helper check runs first with no field prefix, so the base class check is reached
        // only when it passes.
        if (!m_util.isScopeExists(this, null, active)) {
            return false;
        }
        return super.isScopeExist(active);
    }

    @Override
    protected CollectionEntryPriority getPriority() throws PssInternalException {
        return CollectionEntryPriority.NORMAL;
    }

    @Override
    public void setDone(boolean value, boolean simulate) {
        // a simulated run leaves the done state untouched
        if (simulate) {
            return;
        }
        super.setDone(value, simulate);
    }

    @Override
    protected boolean runInMode(SetupMode mode) throws PssInternalException {
        // Install, edit and other modes skip this entry. Only a SetupModeUninstall instance runs
        // it.
        return mode instanceof SetupModeUninstall;
    }

    @Override
    protected void execute() throws PssInternalException {
        // Other process types are not checked, so the entry passes without error.
        if (!(getSetupProcess() instanceof SetupProcessServer)) {
            return;
        }
        DbProxy proxy = getSetupProcess().getProxy();
        // Looks the server up within the current proxy by the name the helper resolves for this
        // entry's prefix. Both true flags are passed through as given.
        DbServer server = DbServer.loadByProxyAndName(proxy, m_util.getServerName(this), true, true);
        // A server with only the infrastructure installation, or with none, finishes the loop
        // without throwing.
        for (DbInstallation installation: server.getInstallations(false)) {
            // the main i3 installation does not block the uninstall
            if (installation.getProduct().getProductCode().equals(RegisteredProductInfrastructure.PRODUCT_CODE)) {
                continue;
            }

            // any other installation must be uninstalled first
            InfraException exception = new InfraException(null,"installations must be uninstalled");
            // Error 17540 carries the server name. For example, a server hosting the
            // infrastructure product plus one other product fails on that second installation.
            exception.setErrorNumber(17540);
            exception.setParameter("server", server.getName());
            throw exception;
        }
    }

}
