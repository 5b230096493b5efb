/*
 * Pushes encryption changes to the servers loaded for one proxy, running one pooled task per
 * server and reporting the servers that could not be updated. updateCommunicatonEncryption and
 * updatePasswordEncryption each build a list of per-server runnables that share this object. Those
 * runnables call isUpdateRequired and write into m_failedServers, and after the list has run the
 * collected names become a single action item. The password path first copies the focal server's
 * password key file locally and merges it into the main key file, so the merge is done before any
 * runnable is created.
 */
package com.sydalia.infra.main.core.attach;

import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.actionitem.core.ActionItemOrigin;
import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.cli.CliLogger;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.server.actions.CheckServerUp;
import com.sydalia.shared.util.collection.EnhancedSet;
import com.sydalia.shared.util.communication.CommunicationForI3FP;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.files.LocalFilesUtility;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.taskpools.RunnableListRunAndCheck;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

/**
 *
 * <p/>Controls updating the encryption password on proxy servers </p>
 */
public class ProxyEncryption {
    //region Constants
    public static final String REGISTRY_POOL = "/registry/products/infrastructure/main/settings/sync-encryption-threads-pool";
    //endregion
    //region Data Members
    private DbProxy m_proxy;
    /**
     * Folder passed to each communication runnable as the alternative encryption folder to check
     * and to restart the agent with.
     */
    private String m_encryptionFolderSuppliedByUser;
    /**
     * Names of servers that were down or failed to update, shared by all runnables of a run. Only
     * the keys are read, and the values are always empty strings; once a name is here,
     * isUpdateRequired returns false for it.
     */
    private Hashtable<String, String> m_failedServers = new Hashtable<String, String>();
    //endregion

    /**
     * constructor
     */
    public ProxyEncryption(DbProxy proxy, String encryptionFolder) {
        m_proxy = proxy;
        m_encryptionFolderSuppliedByUser = encryptionFolder;
    }

    /**
     * does the update itself
     */
    public void updateCommunicatonEncryption(ActionItems ai) throws PssInternalException {
        // All servers are queued before anything runs. The action item is built only after
        // runAndCheck returns, from whatever names the runnables added to m_failedServers.
        RunnableListRunAndCheck runnableList = new RunnableListRunAndCheck(REGISTRY_POOL);
        for (DbServer server : DbServers.loadByProxy(m_proxy, true, false)) {
            ProxyEncryptionServerCommunication runnable = new ProxyEncryptionServerCommunication(this, server, m_encryptionFolderSuppliedByUser);
            runnableList.addItem(runnable);
        }
        runnableList.runAndCheck(true);
        addFailedServersActionItem(ai);
    }

    /** adds an action item asking to update the failed servers manually */
    private void addFailedServersActionItem(ActionItems ai) throws PssInternalException {
        if (m_failedServers.size() == 0)
            return;
        // A single message covers every failed server. For example, failed servers s1 and s2
        // produce one action item naming both, together with the main server's name.
        UiMessage uiMessage = new UiMessage(11719, "manually update servers");
        uiMessage.setParameter("main", RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbServer().getName());
        uiMessage.setParameter("servers", new EnhancedSet(m_failedServers.keySet()).toNiceString());
        ActionItem actionItem = new ActionItem(RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbInstallation(), null, ActionItemOrigin.INSTALL, null, uiMessage, null);
        actionItem.add();
        ai.add(actionItem);
    }

    /** returns true if the server is up; otherwise marks it as failed */
    public boolean isUpdateRequired(DbServer server) throws PssInternalException {
        // A server already marked failed is not probed again and counts as not needing an update.
        if (m_failedServers.containsKey(server.getName()))
            return false;

        try {
            // Any exception from the probe, like a check that does not complete, falls through to
            // marking the server failed.
            CheckServerUp helper = new CheckServerUp((GuiApi) null, server.getFullName(), server.getPort());
            helper.invoke();
            if (helper.isCompleted())
                return true;
        } catch (Exception e) {
            // do nothing
        }

        m_failedServers.put(server.getName(), "");
        // The screen message is skipped when inI3FP is set, but the server is marked failed either
        // way.
        if (!CommunicationForI3FP.inI3FP)
            CliLogger.infoToScreen("Update of server " + server.getName() + " failed. Check action items for details.");
        return false;
    }

    public void updatePasswordEncryption(ActionItems ai) throws PssInternalException {
        // The key merge into ./infra/passwords/settings.xml finishes before any per-server
        // runnable is created.
        backupOld();

        RunnableListRunAndCheck runnableList = new RunnableListRunAndCheck(REGISTRY_POOL);
        for (DbServer server : DbServers.loadByProxy(m_proxy, true, false)) {
            ProxyEncryptionServerPasswords runnable = new ProxyEncryptionServerPasswords(this, server);
            runnableList.addItem(runnable);
        }

        runnableList.runAndCheck(true);
        addFailedServersActionItem(ai);
    }

    /** fetches the proxy's password keys and merges them into the main ones */
    private void backupOld() throws PssInternalException {
        // Local path under a timestamped backup folder. The proxy's key file is copied here and
        // then read back for the merge.
        String remoteBackupPath = "./products/i3fp/main/backup/" + new EnhancedTime().getTimeForFileName() + "/" + "password_backup.xml";

        // backup focal server passwords
        new EnhancedFile(remoteBackupPath).createFoldersForFile();
        // Files are fetched from the focal server registered for this proxy. createFoldersForFile
        // runs first so that the destination folder exists.
        FilesHandler filesHandler = new FilesHandler(RegisteredProductInfrastructure.TYPE_FOCAL.getInstalledDbServer(m_proxy));
        filesHandler.getFile("./infra/passwords/settings.xml", remoteBackupPath);
        mergePasswords(remoteBackupPath);
    }

    /**
     * merges keys from 2 password key lists with the main as the last on list
     *
     * @param remoteBackupPath the key file containing the keys to merge to the main
     */
    private void mergePasswords(String remoteBackupPath) throws PssInternalException {
        // Proxy keys come first, then main keys not already seen, and the current main key (the
        // last child of the main file) ends the list. For example, proxy A,B and main B,C,D give
        // A, the proxy's B, C, D, so for a duplicate name the proxy's element is kept.
        List<Element> proxyKeysList = XmlUtility.getChildren(new XmlBuilder(remoteBackupPath).getRoot());
        List<Element> mainKeysList = XmlUtility.getChildren(new XmlBuilder("./infra/passwords/settings.xml").getRoot());

        // An empty main key file makes this get(-1), which throws IndexOutOfBoundsException before
        // anything is written.
        Element currentMainKey = mainKeysList.get(mainKeysList.size() - 1);

        Element newSettings = new Element("settings");
        LinkedList<String> keysAddedList = new LinkedList<String>();
        LinkedList<Element> keys = new LinkedList<Element>();
        // Seeding its name keeps both addKeys passes from taking the current main key, so it is
        // appended once, at the end.
        keysAddedList.add(currentMainKey.getName());
        addKeys(proxyKeysList, keysAddedList, keys);
        addKeys(mainKeysList, keysAddedList, keys);
        keys.add(currentMainKey);

        for (Element key : keys) {
            // detach removes each element from the document it was parsed from, because JDOM
            // refuses to add an element that still has a parent.
            key.detach();
            newSettings.addContent(key);
        }

        // The existing main file is copied aside before it is overwritten. It may go to the same
        // timestamp folder as the proxy backup made a moment earlier, under its own file name.
        backupMainPasswords();
        // Overwrites the main key file with the merged list, in the order built above.
        new XmlPrinter(newSettings).print("./infra/passwords/settings.xml");
    }

    /** adds the keys whose names were not added yet */
    private void addKeys(List<Element> nodeKeysList, LinkedList<String> keysAddedList, LinkedList<Element> keys) {
        // Names already in keysAddedList, whether from the seed or an earlier list, are skipped,
        // so the first element seen per name wins and input order is kept.
        for (Element key : nodeKeysList) {
            if (keysAddedList.contains(key.getName()))
                continue;

            keysAddedList.add(key.getName());
            keys.add(key);
        }
    }

    private void backupMainPasswords() throws PssInternalException {
        String localBackupPath = "./products/i3fp/main/backup/" + new EnhancedTime().getTimeForFileName() + "/" + "main_password_backup.xml";

        new EnhancedFile(localBackupPath).createFoldersForFile();
        (new LocalFilesUtility()).copyFile("./infra/passwords/settings.xml", localBackupPath);
    }

    /** getters */
    public Hashtable<String, String> getFailedServers() {
        // Returns the live table, not a copy, so runnables add their failures straight into it.
        return m_failedServers;
    }
}
