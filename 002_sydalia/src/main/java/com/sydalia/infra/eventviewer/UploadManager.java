/*
 * Queues one UploadServer task per DB server on a single shared TaskPool. The first constructor
 * call creates and starts the pool and stores it in a static field for all later instances;
 * loadAll then checks database readiness and the shared DirectoryUpdater.m_dbDown flag before
 * queuing.
 */
package com.sydalia.infra.eventviewer;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.db.manage.PmdbManager;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.taskpools.TaskPool;
import com.sydalia.shared.util.taskpools.TaskPoolSettings;

public class UploadManager
{
    private static volatile TaskPool m_pool = null;

    public UploadManager() throws PssInternalException
    {
        if( m_pool == null )
        {
            m_pool = new TaskPool( new TaskPoolSettings( "Event viewer" , 1 , 3 , 0 ) );
            m_pool.start();
        }

    }

    public synchronized void loadAll() throws PssInternalException
    {
        //  database not exist, nohting to do
        if( !PmdbManager.getInstance().isReady() )
        {
            return;
        }

        // ParsEventFile sets this flag when a PW load fails; while it is set, every call throws
        // instead of queuing tasks.
        if( DirectoryUpdater.m_dbDown )
        {
            throw new InfraException( null, EventsLogger.getLogger().getMSGTranslation( "1000601", null, new Object[]{"All servers (DB down)"} ) );
        }

        String serversFailed = null;

        // A server whose task cannot be created or queued is only recorded, so the remaining
        // servers are still queued; two failures give a list such as "s1,s2".
        for( DbServer dbServer : DbServers.loadAll( true, false ) )
        {
            try
            {
                UploadServer us = new UploadServer( dbServer );
                m_pool.addTask( us );
            }
            catch( Exception ex )
            {
                if( serversFailed == null )
                {
                    serversFailed = dbServer.getName();
                }
                else
                {
                    serversFailed += "," + dbServer.getName();
                }
            }
        }
        
        // Only queuing failures are reported here; the tasks run later on the pool and log their
        // own errors.
        if( serversFailed != null )
        {
            EventsLogger.getLogger().log( Level.WARNING, "1000600", new Object[]{serversFailed} );
            throw new InfraException( null, EventsLogger.getLogger().getMSGTranslation( "1000600", null, new Object[]{serversFailed} ) );
        }
    }
}
