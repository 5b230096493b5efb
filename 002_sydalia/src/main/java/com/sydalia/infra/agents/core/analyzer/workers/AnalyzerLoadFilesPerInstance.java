/*
 * Applies the load-files checks per database instance when the folder setting contains
 * placeholders. A folder without "%" is scanned once, as in the parent class. Otherwise %server%
 * and %instance% are filled in for each instance, and the parent's doWork runs once per resulting
 * folder, so each folder gets its own flags and messages.
 */
package com.sydalia.infra.agents.core.analyzer.workers;

import com.sydalia.infra.agents.core.agent.AgentWithStatus;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.string.StringUtil;

public class AnalyzerLoadFilesPerInstance extends AnalyzerLoadFiles
{
    /**
     * Keeps the unresolved template so each instance starts again from the placeholders.
     */
    private String m_baseFolder;

    protected void doWork() throws PssInternalException
    {
        m_baseFolder = getSettings().getSetting("folder", true);

        if (!m_baseFolder.contains("%"))
        {
            super.doWork();
            return;
        }

        // folder holds placeholders - resolve them per instance
        boolean isMainThread = MainThread.isMainThread();
        try
        {
            // run as main thread while the instances are loaded
            MainThread.setMainThread(true);

            doWorkMainThread();
        }
        finally
        {
            MainThread.setMainThread(isMainThread);
        }
    }

    private void doWorkMainThread() throws PssInternalException
    {
        DbInstallation dbInstallation = getAgent().getInstallation();

        if (AgentWithStatus.isPerInstance(dbInstallation.getType()))
        {
            // A per-instance installation uses only the first id returned by
            // getRelatedInstancesIds; other installations loop over all their instances.
            int instanceId = getAgent().getRelatedInstancesIds().iterator().next().intValue();
            DbInstance dbInstance = DbInstance.loadById(instanceId, true);

            handleInstance(dbInstance);
        }
        else
        {
            DbInstances dbInstances = dbInstallation.getInstallationInstances(false).getInstances();
            for (DbInstance dbInstance : dbInstances)
            {
                handleInstance(dbInstance);
            }
        }
    }

    private void handleInstance(DbInstance dbInstance) throws PssInternalException
    {
        String folder = m_baseFolder;

        String instanceName = dbInstance.getName();
        // Backslashes in instance names become "$" before substitution, e.g. "HOST\INST" gives
        // "HOST$INST" in the folder path.
        instanceName = new EnhancedString(instanceName).replaceAll("\\", "$");

        folder = StringUtil.findAndReplace(folder, "%server%", dbInstance.getServer().getName());
        folder = StringUtil.findAndReplace(folder, "%instance%", instanceName);

        setFolder(folder);
        super.doWork();
    }
}
