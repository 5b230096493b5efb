package com.sydalia.infra.license.core.actions.apply;

import com.sydalia.infra.db.DbServer;
import com.sydalia.shared.util.communication.CommunicationVerifier;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.taskpools.RunnableListItem;

import java.util.Iterator;
import java.util.Map;

/**
 * <p>Title: LicenseCacheClean</p>
 * <p>Description:
 * A thread that cleans the cache folder of licenses stored on the infra server from agent instances.</p>
 */
public class LicenseCacheClean extends RunnableListItem
{
    private DbServer m_server;

    /**
     * Initializes the thread
     * @param server the current infra server
     */
    public LicenseCacheClean(DbServer server)
    {
        m_server = server;
    }

    /**
     * Makes sure the infra server is up, and then deletes every entry of the license store folder
     * on that server.
     * @throws Exception
     */
    protected void doWork() throws Exception
    {
        CommunicationVerifier communicationVerifier = new CommunicationVerifier();
        // When the server listener is not up, this run ends without deleting anything.
        if (!communicationVerifier.isListenerUp(m_server)) return;

        String folder = "./infra/licenses";
        folder = new EnhancedFile(folder).getStandardName(false, false);
        FilesHandler handler = new FilesHandler(m_server);
        Map mapFiles = handler.listFiles(folder).getMapFiles();
        // Each entry listed under the folder is deleted recursively. The folder itself is not
        // deleted here.
        for (Iterator it = mapFiles.keySet().iterator(); it.hasNext();)
        {
            String name = (String) it.next();
            String folderRelativePath = folder + '/' + name;
            handler.deleteFileRecursive(folderRelativePath);
        }
    }
}
