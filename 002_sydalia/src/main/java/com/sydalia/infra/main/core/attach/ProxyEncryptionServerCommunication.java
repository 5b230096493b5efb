/*
 * One pooled task that checks which encryption folder a server's listener answers to. When it is
 * not the default, the task distributes the encryption to the server and verifies the change.
 * doWork decides whether to proceed and updateCommunicationEncryption does the distribution.
 * verifyEncryptionUpdate then retries once through an agent restart before recording the server in
 * the shared failed table of ProxyEncryption.
 */
package com.sydalia.infra.main.core.attach;

import com.sydalia.infra.communication.ba.BasicAgent;
import com.sydalia.infra.communication.services.CacheUpdate;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.main.MainLogger;
import com.sydalia.infra.security.core.ServerCryptDistributer;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.taskpools.RunnableListItem;

/**
 *
 * <p/>Updates servers' communcation encryption</p>
 */
public class ProxyEncryptionServerCommunication extends RunnableListItem {
    //region Data Members
    private DbServer m_dbServer;
    private ProxyEncryption m_proxyEncryption;
    private String m_encryptionFolderSuppliedByUser;
    //endregion

    /**
     * Constructor
     */
    public ProxyEncryptionServerCommunication(ProxyEncryption proxyEncryption, DbServer dbServer, String encryptionFolderSuppliedByUser) throws PssInternalException {
        m_dbServer = dbServer;
        m_proxyEncryption = proxyEncryption;
        m_encryptionFolderSuppliedByUser = encryptionFolderSuppliedByUser;
    }

    /**
     * does the update
     */
    protected void doWork() throws PssInternalException {
        // Servers with the focal product are always processed; others only when isUpdateRequired
        // finds them up and not already failed.
        if (!RegisteredProductInfrastructure.TYPE_FOCAL.isInstalled(m_dbServer, false) && !m_proxyEncryption.isUpdateRequired(m_dbServer))
            return;

        updateCommunicationEncryption();
    }

    private void updateCommunicationEncryption() throws PssInternalException {
        String usedFolder = checkEncryption();
        // Null means the listener already accepts the default encryption, so nothing is
        // distributed.
        if (usedFolder == null)
            return;

        ServerCryptDistributer serverCryptDistributer = new ServerCryptDistributer(m_dbServer.getFullName(), m_dbServer.getPort(), false, usedFolder);
        serverCryptDistributer.distribute();
        // The folder that worked for the check is passed to both the distributer and the listener
        // cache update.
        CacheUpdate.updateListener(m_dbServer, usedFolder, true);

        verifyEncryptionUpdate();
    }

    /** restarts the agent if the server still uses the alternative encryption; marks it as failed otherwise */
    private void verifyEncryptionUpdate() throws PssInternalException {
        String usedFolder = checkEncryption();
        if (usedFolder == null)
            return;

        try {
            BasicAgent basicAgent = new BasicAgent(m_dbServer.getFullName(), m_dbServer.getPort());
            basicAgent.restart(m_encryptionFolderSuppliedByUser);
            // Exceptions from this recheck are caught below too, so they also end in marking the
            // server failed.
            usedFolder = checkEncryption();
            if (usedFolder == null)
                return;
        } catch (PssInternalException e) {
            MainLogger.getLogger().config("1000101", e);
        }

        // Reached when the server still needs the alternative folder after the restart, or when
        // the restart failed.
        m_proxyEncryption.getFailedServers().put(m_dbServer.getName(), "");
    }

    /** returns the alternative encryption folder if the server uses it, null for the default one */
    private String checkEncryption() throws PssInternalException {
        ServerEncryptionCheck helper = new ServerEncryptionCheck(null, m_dbServer.getFullName(), m_dbServer.getPort(), m_encryptionFolderSuppliedByUser, false);
        // If the listener is down or neither folder works, the exception leaves doWork uncaught,
        // unless it happens inside the restart block.
        helper.verifyServerUp();
        return helper.getUsedEncryption();
    }
}
