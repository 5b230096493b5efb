package com.sydalia.shared.util.harvester;

import EDU.oswego.cs.dl.util.concurrent.LinkedQueue;

import com.sydalia.infra.harvester.core.HarvesterLogger;
import com.sydalia.infra.harvester.executive.FolderCheckTask;
import com.sydalia.infra.harvester.executive.HarvesterConfig;
import com.sydalia.infra.harvester.executive.HarvesterTask;
import com.sydalia.infra.harvester.executive.ServerPropertiesHierarchic;
import com.sydalia.infra.harvester.executive.ServersListMgr;
import com.sydalia.shared.multiThreads.mts.MTSManager;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.List;

/**
 * Waits for update events and turns server list changes into scheduler tasks, one task per server.
 */
public class Harvester extends Thread
{
	private HarvesterConfig config;
	private LinkedQueue linkedQueue;
        private ServersListMgr srvMgr;
	private ServersProducerInterface m_srvListProducer;
	private MTSManager mts = null;
	/**
	 * Cleared by stopHarvester, which then wakes the blocking take so that the loop sees it.
	 */
	private boolean isRunning = true;
        
	public Harvester( ServersProducerInterface srvListProducer )
	{
        srvMgr = new ServersListMgr();
		m_srvListProducer = srvListProducer;
		linkedQueue = new LinkedQueue();
	}

	public void startHarvest() throws PssInternalException
	{
		try
		{
			HarvesterLogger.logFine( "Started initialization of file transfer process." );
			initialize();
			HarvesterLogger.logFine( "Completed initialization of file transfer process." );
			HarvesterLogger.logFine( "Starting file transfer process..." );
			// Starts the thread, which runs doWork asynchronously, so startHarvest returns before
			// any harvesting happens.
			start();
			
		}
		catch (Throwable e)
		{
			// Throwable is caught so that errors as well as exceptions are reported as an
			// InfraException.
			HarvesterLogger.logWarning( "1000920", null, e );
			throw new InfraException( e, "Internal file transfer process error.");
		}
	}

	private void initialize() throws Exception
	{
		
		// Null values are only logged, not rejected; they are passed on to the configuration as
		// they are.
		String registryPath = m_srvListProducer.getHarvesterI3RegistryPath();
                if ( registryPath == null )
                {
                    HarvesterLogger.logWarning( "File transfer process initialization error. File transfer process registry path is null." );
                }
                
                String commMsg = m_srvListProducer.getCommMsg();
                if ( commMsg == null )
                {
                    HarvesterLogger.logWarning( "File transfer process initialization error. File transfer process communication message is null." );
                }
                String cachePath = m_srvListProducer.getCashingPath();
                if ( cachePath == null )
                {
                    HarvesterLogger.logWarning( "File transfer process initialization error. File transfer process cache path is null." );
                }

		HarvesterLogger.logFiner( "Harvester's registry path: " + registryPath +
						  "\n" + 
						  "Harvester's caching files path: " + cachePath + "\n"+
                          "Harvester's communication-msg/unique id: " + commMsg );

		// initialize the Harvester configuration and parameters
		config = new HarvesterConfig( registryPath, cachePath, commMsg );
		
		// set up the name of the thread
		setName( commMsg + "-thread" );
		
		// register the msg queue with the message handler
		MsgHandler.registerMsgQueue ( commMsg, linkedQueue );
	}
	
	/**
	* This method runs all the logic of the Harvester:
	* 1. gets the servers list and creates or appoints to the existing MTSManager
	*    specific tasks:
	*       a. Folder checker task. performs checking of the destination folder of the backup
	*       b. harvester tasks. performs the backup tasks
	* 2. waits for any updates on the server list (server was added/deleted)
	* 3. takes care of the above changes
	*
	* @fcp.name   run
	*
	* @fcp.desc   this is the main logic of the Harvester Thread
	* @fcp.end
	*/
	public void run() 
	{
            try
            {
              doWork();
            }
            catch ( Exception e )
            {
                HarvesterLogger.logSevere( "An error occurred in the main thread of the file transfer process.", null, e );
            }
	}

    private void doWork() throws Exception
    {
        boolean initSucceed = true;
        // Retries every five minutes until the registry loads; the thread does no other work in
        // the meantime.
        while ( true )
        {
          try
          {
              config.loadRegistryParams();
              // A recovery message is logged only when an earlier attempt failed.
              if ( initSucceed == false )
              {
                  HarvesterLogger.logConfig( "1000956", null );
              }
              break;
          }
          catch( Exception e )
          {
              initSucceed = false;
              HarvesterLogger.logWarning( "1000954", null, e );
              Thread.sleep( 300000 ); // sleep for 5 min
          }
        }

        // get MTSManager according to the threads number value
        mts = new MTSManager( config.getMTSThreadsNum() );
        
        // create folder check task and add it to the MTS (should be done only once)
        mts.addTask( "folder-check",
                     new FolderCheckTask( config, m_srvListProducer ) );

        while ( isRunning )
        {
            boolean srvListSucceed = true;
            // this loop performs all the logic of the harvester.
            // the harvester creates threads for backup servers in need.
            // in case of change on the servers/harvester configuration, the harvester
            // will handle it
            while ( true )
            {
              try
            {
                srvMgr.updateSrvLists( m_srvListProducer );
                if ( srvListSucceed == false )
                {
                  HarvesterLogger.logConfig( "1000957", null );
                }
                break;
            }
            catch( Exception e )
            {
              srvListSucceed = false;
              HarvesterLogger.logWarning( "1000955", null, e );
              Thread.sleep( 300000 ); // sleep for 5 min
            }
            }

            // set up the new folders destinations according to any changes in the servers list
            try
            {
                // On failure the previous destinations stay in effect and harvesting goes on.
                config.setDestinationPathList( srvMgr.getCurrentSrvList() );
            }
            catch( Exception e )
            {
                HarvesterLogger.logWarning( "1000946", null, e );
            }

            // resample folder check task. Should happen upon event occurance
            mts.resample( "folder-check" );

            // go through the servers to be harvested, and start a new
            // harvester task for each one of them.
            for ( int i = 0; i < srvMgr.getSrvForWorkList().size(); i++ )
            {
                // start a new task on MTS
                String srvName = srvMgr.getSrvForWorkList().get(i).getServerName();
                int retriesNum = srvMgr.getSrvForWorkList().get(i).getRetriesNum();
                List<HarvestProperties> propertiesList = srvMgr.getSrvForWorkList().get(i).getPropertiesList();

                mts.addTask( srvName,
                             new HarvesterTask( config, srvName, retriesNum, propertiesList ) );
                HarvesterLogger.logFine( "Add task for server: " + srvName );
            }

            // remove from MTS servers which are no longer exist in the servers list
            for ( int i = 0; i < srvMgr.getSrvForTerminationList().size(); i++ )
            {
                // terminate task on MTS
                String srvName = ((ServerPropertiesHierarchic) srvMgr.getSrvForTerminationList().get(i)).getServerName();
                mts.terminate( srvName );
                HarvesterLogger.logFine( "Terminate task for server: " + srvName );
            }

            // update tasks on MTS which their property list have changed
            for ( int i = 0; i < srvMgr.getSrvForUpdateList().size(); i++ )
            {
                // update task on MTS only after termination of the current running task
                // ( new task should add only after current task was terminated )
                // because HarvesterTask contains cache on current backup process state
                // so two tasks for the same server will make inconsistence that what happened
                // before the update

                String srvName = srvMgr.getSrvForUpdateList().get(i).getServerName();
                int retriesNum = srvMgr.getSrvForUpdateList().get(i).getRetriesNum();
                List<HarvestProperties> propertiesList = srvMgr.getSrvForUpdateList().get(i).getPropertiesList();
                // The old task is terminated first, and adding a task under the same name keeps
                // failing until it has stopped.
                mts.terminate( srvName );

                // loop and check for termination end
                int cnt = 0;
                // The wait is bounded by the scheduled run interval in five-second steps, for
                // example 60000 ms gives 12 tries; if all tries fail, the server is left with no
                // task.
                while ( cnt < config.getScheduledNextRun() / 5000 )
                {
                    try
                    {
                        Thread.sleep( 5000 );

                        mts.addTask( srvName,
                                     new HarvesterTask( config, srvName, retriesNum, propertiesList ) );
                        break;
                    }
                    catch( Exception e )
                    {
                        HarvesterLogger.logFine( "The task is waiting to be updated for server: " + srvName );
                        cnt++;
                    }
                }

                HarvesterLogger.logFine( "Update task for server: " + srvName );
            }

            try
            {
                // any configuration update notification arrives to
                // linkedQueue - so wait until one arrives there
                linkedQueue.take();
            }
            catch ( Exception e )
            {
                throw new InfraException( e, "An error occurred while waiting for update events. The tasks of the load process will not be updated until the file transfer process has been restarted." );
            }
        }
    }

	/**
	 * Stops the harvester process. All MTS tasks are terminated and the
	 * MTS is shut down.
	 */
	public void stopHarvester() throws PssInternalException
	{
		try
		{
			HarvesterLogger.logFine( "Stopping file transfer process..." );
			if ( mts != null )
			{
				mts.terminateAll();
				mts.shutdown();
			}
			// The flag is set last, so a failure while terminating tasks leaves the loop flagged
			// as running.
			isRunning = false;
			linkedQueue.put( "stop" );
		}
		catch (Exception e)
		{
			throw new InfraException( e, "An error occurred while stopping the file transfer process." );
		}
	}

	/**
	 * Start the execution of harvester task imediataly. The task wouldn't be
	 * loaded by the MTS task scheduler but execute immediately.
	 * 
	 * @fcp.param taskName task to be execute immediately (server name is the task name)
	 */
	public void harvestImmediate( String taskName ) throws PssInternalException
	{
		try
		{
			// Throws if called before doWork has created the scheduler.
			mts.resample( taskName );
		}
		catch (Exception ex)
		{
			throw new InfraException( ex, "Unable to resample the task: "+taskName );
		}
	}
}
