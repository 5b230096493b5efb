package com.sydalia.infra.harvester.executive;

import com.sydalia.infra.harvester.core.HarvesterLogger;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.shared.multiThreads.mts.Task;
import com.sydalia.shared.util.communication.ListenerPortsData;
import com.sydalia.shared.util.communication.SiteConfigParms;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.harvester.ServersProducerInterface;
import com.sydalia.shared.util.time.I3Time;
import com.sydalia.shared.util.time.PsDateFormat;

import java.io.File;

/**
 * This class is a single scheduled task.
 * <br>
 * The task runs in a regular intervals and checks the free disk space
 *  and whether the destination folders are full.<br>
 */
public class FolderCheckTask extends Task 
{
	
	/**
	 * The task config data.
	 */
	private HarvesterConfig taskConfig;
	
	/**
	 * Before harvesting from the servers, the harvester needs to get the 
	 * information about the sites that needs to be harvested from the registered software infra
	 * server. This data is gathered and returned by this object.
	 */
	private ServersProducerInterface srvProducer;
	
	
	/**
	 * A flag to indicate the success or failure of the last free diskspace check.
	 */
	private boolean diskSpaceCheckOk;
	
	/**
	 * a flag to indicate if the next run is the first run of the FolderCheckTask
	 */
	private boolean isFirstRun;
	
	/**
	 * Constructor for setting the configuration values of the task, which
	 * include the paths to the destination folders and the maximum number of 
	 * files in each of them.
	 * 
	 * @param config the configuration values of this task.
	 * @param producer the servers producer for accessing the registered software infra
	 * server.
	 */
	public FolderCheckTask(HarvesterConfig config, ServersProducerInterface producer)
	{
		taskConfig = config;
		srvProducer = producer; 
		diskSpaceCheckOk = true;
		isFirstRun = true;
	}
	
	/**
	 * This method is invoked by the thread pool 
	 * and execute the main logic of this task - 
	 * check the free disk space and scan all the destination folders,
	 * marking each of them as full or not full according 
	 * to the configuration parameters. 
	 */	
	public void execute()
	{
		// When the servers producer asks to stop, the disk check is skipped, but the folders below
		// are still scanned.
		int numOfFiles = 0;

		try 
		{
			HarvesterLogger.logFine("The execution of the validity check task has started.");
			
			// stop harvesting when the servers producer asks for it
			
			if (srvProducer.stopHarvestingFromServers())
			{
				taskConfig.setStopHarvesting(true);
				HarvesterLogger.logConfig("1000943", null);
			}
				
			else 
			{	
				try
				{
					// A minimum of -1 turns off the disk space check, and the stop flag is then
					// cleared.
					if (taskConfig.getMinDiskSpaceForWork() != -1)
					{
						long freeSpace = getFileSystemFreeSpace();
						
						HarvesterLogger.logFiner("The current free space on the disk is: " + freeSpace + "KB");
						
						// The comparison is in KB. Free space equal to the minimum also stops
						// harvesting.
						if (freeSpace <= taskConfig.getMinDiskSpaceForWork())
						{
							taskConfig.setStopHarvesting(true);
							HarvesterLogger.logWarning("1000942", 
									new String[]{taskConfig.getMinDiskSpaceForWork() + "KB"});
						}
						else
							taskConfig.setStopHarvesting(false);
					}
					else
						taskConfig.setStopHarvesting(false);
					
					diskSpaceCheckOk = true;
				}
				
				catch (Exception e)
				{
					// Only the first of a run of consecutive failures is logged. A later success
					// re-arms the warning.
					if (diskSpaceCheckOk)
						HarvesterLogger.logWarning("1000941", null, e);
				
					// in order to trap the error only one time.					
					diskSpaceCheckOk = false;
				}
				
			}

			
			// check how many complete data files await processing in each destination folder.
			for (int i=0; i < taskConfig.getDestinationPathList().size(); i++)
			{
			
				String path = ((MaxFilesInFolder) taskConfig.getDestinationPathList().get(i)).getFilePath();
				int maxFiles = ((MaxFilesInFolder) taskConfig.getDestinationPathList().get(i)).getMaxFiles();
				String dataExtension = ((MaxFilesInFolder) taskConfig.getDestinationPathList().get(i)).getDataExtension();
				String stampExtension = ((MaxFilesInFolder) taskConfig.getDestinationPathList().get(i)).getStampExtension();
				
				File destinationFolder = new File(path);
			
				// A missing folder throws to the outer catch, so folders after it are not checked
				// in this run.
				if (!destinationFolder.exists())
				{
					throw new InfraException(null, "The destination folder does not exist: "+ 
							destinationFolder.getPath());
				}
				
				else
				{
					HarvesterLogger.logFiner("There are: " + destinationFolder.list().length +
							" files in the destination folder: " + path);
				}
	
				File dataFilesWithStamps[] = destinationFolder.listFiles(
						new FolderCheckFilesFilter(dataExtension, stampExtension));

				numOfFiles =  dataFilesWithStamps.length;
						
				// A folder counts as full only when the count is strictly above the maximum.
				if (numOfFiles > maxFiles)
				{
					taskConfig.markDestPathAsFull(path);
					HarvesterLogger.logWarning("1000936", new String[]
					                        					{path});
								}
				else
					taskConfig.markDestPathAsNotFull(path); 
			}// end of loop on destination folders				
		
		
			HarvesterLogger.logFine("The execution of the validity check task has finished.");

		}// end of main try
	      
		catch (Exception e) //catch any error
		{	
	           HarvesterLogger.logWarning("1000927", null, e);
		}
		
	}// end of execute()

	/**
	 * Determines when the task will be run again.
	 * 
	 * @return time in miliseconds in which this task will run again.
	 */
	public long nextScheduleTime() {	

		long i3Time = I3Time.getTime(); //get the current time.
		long nextSchedule;
		
		// While a folder is full or harvesting is stopped, the task runs at a quarter of the
		// interval so recovery is noticed sooner.
		if(taskConfig.isAnyDestPathIsFull() || taskConfig.getStopHarvesting())
		{ 
			// The time is rounded down to a boundary of the quarter interval and one step is
			// added. For example, with an interval of 60000 and time 125000, the step is 15000 and
			// the result is 135000.
			nextSchedule = (i3Time / (taskConfig.getScheduledFolderCheckRun()/4) * 
					(taskConfig.getScheduledFolderCheckRun()/4)) + 
					(taskConfig.getScheduledFolderCheckRun()/4);
		}
			
		else
		{
			// The time is aligned to the full interval. For example, 125000 with an interval of
			// 60000 gives 180000. An interval below 4 makes the quarter step zero and causes a
			// division by zero above.
			nextSchedule = (i3Time / taskConfig.getScheduledFolderCheckRun() * 
				taskConfig.getScheduledFolderCheckRun()) + 
				taskConfig.getScheduledFolderCheckRun();
		}
			
				
				
		// calculate the run-time in local time zone
		// (without the time zone offset) for logging
		long localRunTime = nextSchedule - I3Time.getOffsetMilliseconds();
		
		// avoid log entry on the first invocation
		if (isFirstRun)  
			isFirstRun = false;
		else
			HarvesterLogger
					.logFine("The next execution for the validity task will be at local time: "
							+ localRunTime
							+ " "
							+ PsDateFormat.format(localRunTime));

		return nextSchedule;
	}
	
	/**
	 * Gets the free disk space in KB
	 * 
	 * @return the free disk space in KB.
	 * @throws Exception 
	 */
	public long getFileSystemFreeSpace() throws Exception
	{
		long freeDiskSpace = 0;
		
		// Free space is asked from the local file service on the infrastructure product port, for
		// the current working directory.
		FilesHandler handler = new FilesHandler(SiteConfigParms
				.getLocalBindAddress(), (new ListenerPortsData()).getProductPort
				(RegisteredProductInfrastructure.PRODUCT_CODE.getCode())) ;
		
		freeDiskSpace = handler.freeSpace(".");
		
		return freeDiskSpace;
	}
}
