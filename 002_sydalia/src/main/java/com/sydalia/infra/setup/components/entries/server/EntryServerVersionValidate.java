/*
 * Stops setup on a monitored listener server whose version is behind the main server version, in
 * every setup mode. execute skips when ignore-version is true, then finds the server by name in
 * the current proxy. It returns quietly when no record exists or the server has no listener.
 * validateServerVersion repeats the monitoring and listener checks, since it can be called
 * directly with any DbServer, and then compares versions from the updates cache.
 */
package com.sydalia.infra.setup.components.entries.server;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupModeInstall;
import com.sydalia.infra.update.core.UpdatesCache;
import com.sydalia.infra.update.core.version.ServersVersions;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryServerVersionValidate extends CollectionEntryNoResponse {

    /**
     * Error number set on the version-mismatch exception.
     */
    public static final int ERROR_VERSION = 17589;

    private ServerEntryUtil m_util;

    public EntryServerVersionValidate(SetupProcess process, String prefix, String baseParameterName) throws PssInternalException {
        super(process);
        addScope("detected-proxy-id");
        m_util = new ServerEntryUtil(prefix, baseParameterName);
        m_util.handleScope(this);
    }

    @Override
    public boolean isMandatory() throws PssInternalException {
        return m_util.isMandatory(this, true);
    }

    @Override
    protected CollectionEntryPriority getPriority() throws PssInternalException {
        return CollectionEntryPriority.VERSION_MATCH;
    }

    @Override
    protected boolean isResetScopeInEditMode() {
        // Returning false keeps this entry's scope from being reset in edit mode.
        return false;
    }

    @Override
    protected boolean runInMode(SetupMode mode) throws PssInternalException {
        // Every mode runs this entry, unlike EntryServerUninstallAllowed.
        return true;
    }

    @Override
    protected void execute() throws PssInternalException {
        // ignore-version defaults to false when absent, so the check runs unless it is explicitly
        // true.
        if (getParameters().getParameterValueAsBooleanWithDefault("ignore-version", false)) {
            return;
        }

        String name = m_util.getServerName(this);

        boolean alreadyActive = false;
        // Only install mode counts as already active. This later keeps the GUI open on failure,
        // while any other mode asks to close it.
        if (getSetupProcess().getMode() instanceof SetupModeInstall) {
            alreadyActive = true;
        }

        // from same proxy
        DbServer server = DbServer.loadByProxyAndName(getSetupProcess().getProxy(), name, false, false);
        // A null result means no such server under this proxy, and the entry passes.
        if (server == null) {
            return;
        }
        if (!RegisteredProductInfrastructure.containsListener(server, false)) {
            return;
        }

        // validate
        validateServerVersion(server, alreadyActive);
    }

    public static void validateServerVersion(DbServer server, boolean alreadyActive) throws PssInternalException {
        // Unmonitored servers are never version-checked.
        if (!server.getMonitored()) {
            return;
        }
        if (!RegisteredProductInfrastructure.containsListener(server, false)) {
            return;
        }

        // validate
        ServersVersions versions = UpdatesCache.getServersVersions(false);
        // Up-to-date servers return here. Otherwise error 17589 is built with the server's version
        // and the main server version.
        if (versions.isServerUptoDate(server)) {
            return;
        }

        InfraException exception = new InfraException(null, "cannot install on non updated version");
        exception.setErrorNumber(ERROR_VERSION);
        exception.setParameter("server", server.getName());
        exception.setParameter("server-version", versions.getServerVersion(server).toString());
        exception.setParameter("i3-version", versions.getMainServerVersion().toString());
        // In any mode other than install, alreadyActive is false, so the exception asks to close
        // the GUI.
        if (!alreadyActive) {
            exception.setCloseGui(true);
        }
        // Adds the cache's record for this server to the logged details.
        exception.addLogAdditionalParameter(versions.getServer(server));
        throw exception;
    }
}
