/*
 * Checks that a server can be reached with an install user and that its /tmp has enough free
 * space. The scope needs the port, install user and encrypted password fields. isRequired decides
 * whether the check applies, and both isMandatory and execute depend on it. verifyServerAvailable
 * is static and is also called by EntryServerVerifyConnectionWithoutUser.
 */
package com.sydalia.infra.setup.components.entries.server;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.infra.setup.core.server.Server;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryServerVerifyConnectionWithUser extends CollectionEntryNoResponse {

    /**
     * Registry setting whose integer value is the minimum free /tmp space in megabytes, compared
     * in checkFreeSpaceOnTemp.
     */
    public final static String SETTING_FREE = "free-space-tmp-mega";

    private ServerEntryUtil m_util;
    /**
     * Kept to build the server-machine-name parameter passed to verifyServerAvailable.
     */
    private String m_prefix;

    public EntryServerVerifyConnectionWithUser(SetupProcess process, String prefix, String baseParameterName) throws PssInternalException {
        super(process);
        addScope("detected-proxy-id");
        m_prefix = prefix;
        m_util = new ServerEntryUtil(prefix, baseParameterName);
        m_util.handleScope(this);
    }

    @Override
    protected boolean isScopeExist(boolean active) throws PssInternalException {
        // All three field scopes must exist; the first missing one returns false before the base
        // check.
        if (!m_util.isScopeExists(this, "server-machine-port-", active)) {
            return false;
        }
        if (!m_util.isScopeExists(this, "server-machine-install-user-",active)) {
            return false;
        }
        if (!m_util.isScopeExists(this, "server-machine-install-encrypted-password-",active)) {
            return false;
        }
        return super.isScopeExist(active);
    }

    @Override
    public boolean isMandatory() throws PssInternalException {
        // The entry is mandatory only when both the helper and isRequired agree.
        if (!m_util.isMandatory(this)) {
            return false;
        }
        return isRequired();
    }

    public boolean isRequired() throws PssInternalException {
        // in case of machine listener is up, no user is needed to connect to server
        // in case of windows automatic no user is needed either
        EntryServerForceAdvanced forceSetting = EntryServerForceAdvanced.getEntry(this, m_util);
        if (forceSetting.isListenerUp() || forceSetting.isBlockFields()) {
            return false;
        }
        // A missing windows-automatic value counts as false, so a user connection stays required.
        boolean windowsAutomatic = getParameters().getParameterValueAsBooleanWithDefault(m_util.getParameterName(this, "server-machine-windows-automatic-"), false);
        if (windowsAutomatic) {
            return false;
        }
        return true;
    }

    @Override
    protected void execute() throws PssInternalException {
        // When no user is needed, both the connection lookup and the space check are skipped.
        if (!isRequired()) {
            return;
        }
        Server server = verifyServerAvailable(getSetupProcess(), m_prefix);
        checkFreeSpaceOnTemp(server);
    }

    private void checkFreeSpaceOnTemp(Server server) throws PssInternalException {
        // Free space on /tmp in megabytes, as reported by the server's connection.
        long free = server.getServerConnection().getFreeSpaceMb("/tmp");
        int required = SetupRegistrySettings.getInstance().getSettingInt(SETTING_FREE);
        // Equal is enough. With the setting at 500, 500 MB free passes, while 499 MB throws error
        // 11279 carrying both numbers.
        if (free >= required) {
            return;
        }

        InfraException exception = new InfraException(11279,"/tmp disk space required");
        exception.setParameter("free", free);
        exception.setParameter("required", required);
        throw exception;
    }

    public static Server verifyServerAvailable(SetupProcess process, String prefix) throws PssInternalException {
        // Reads the '<prefix>-server-machine-name' parameter; for example, prefix app gives
        // app-server-machine-name. The true flag is passed through and the server is returned
        // unchanged.
        Server server = process.getServers().getServerByParameter(prefix + "-server-machine-name", true);
        return server;
    }

}
