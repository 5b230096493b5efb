/*
 * One pooled task that sends the password encryption update to a single server. A failure is
 * recorded in the shared table of ProxyEncryption instead of stopping the run, except on servers
 * with the focal product, whose errors propagate.
 */
package com.sydalia.infra.main.core.attach;

import com.sydalia.infra.cli.drivers.encrypt.DriverEncryptDistribute;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.main.MainLogger;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.taskpools.RunnableListItem;

/**
 *
 * <p/>Updates servers' password encryptions</p>
 */
public class ProxyEncryptionServerPasswords extends RunnableListItem {
    //region Data Members
    private DbServer m_dbServer;
    private ProxyEncryption m_proxyEncryption;
    //endregion

    /**
     * constructor
     */
    public ProxyEncryptionServerPasswords(ProxyEncryption proxyEncryption, DbServer dbServer) {
        m_dbServer = dbServer;
        m_proxyEncryption = proxyEncryption;
    }

    /**
     * does the update itself
     */
    protected void doWork() throws PssInternalException {
        boolean isI3fp = RegisteredProductInfrastructure.TYPE_FOCAL.isInstalled(m_dbServer, false);
        try {
            // Non-focal servers skip the send when they are down or already marked failed.
            if (!isI3fp && !m_proxyEncryption.isUpdateRequired(m_dbServer))
                return;

            DriverEncryptDistribute.sendUpdateToServer(m_dbServer, true);

        } catch (PssInternalException e) {
            // Failures on a focal server are rethrown; others are logged and marked failed so the
            // run continues.
            if (isI3fp)
                throw e;

            MainLogger.getLogger().config("1001901", "Failed to update server", new String[]{m_dbServer.getName()}, e);
            m_proxyEncryption.getFailedServers().put(m_dbServer.getName(), "");
        }
    }
}
