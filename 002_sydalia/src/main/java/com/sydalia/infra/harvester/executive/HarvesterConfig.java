/*
 * Loads the harvester's settings from a registry request, falling back to a per-instance XML cache
 * file, and exposes them through getters; it also holds the destination-path state shared across
 * the harvester. loadRegistryParams must run before the getters return anything other than Java
 * defaults (0 or false), because every param reader parses children of harvesterRegElm, which
 * loadRegistryWorker sets first. setDestinationPathList rebuilds the list of distinct destinations
 * from the server properties. markDestPathAsFull, markDestPathAsNotFull and the two query methods
 * share a separate list of destination paths currently marked full.
 */
package com.sydalia.infra.harvester.executive;

import com.sydalia.infra.harvester.core.HarvesterLogger;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.harvester.HarvestProperties;
import com.sydalia.shared.util.registry.RegistryRequestBuilder;
import com.sydalia.shared.util.registry.RegistryResponseHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

import org.jdom.Element;

public class HarvesterConfig
{
	// Registry and cache locations
	private String m_registryPath;
	private String m_cachePath;
	private String m_uniqueId;
	
	// State
	private boolean stopHarvesting;
	/**
	 * Root "harvester" element taken from the registry answer or from the cache; set by
	 * loadRegistryWorker and read by every set*Param reader.
	 */
	Element harvesterRegElm;
	/**
	 * Filled by setDestinationPathList with MaxFilesInFolder entries, though typed as Object.
	 */
	private List<Object> destPathList;
	private List<String> fullDestPathList;
	
	// Registry params
	private long scheduledNextRun;
	private long addToScheduledNextRun;
	private long waitBetweenRetries;
	private long scheduledFirstRun;
	private int commTimeOut;
	private int  MTSThreadsNum;
	private long scheduledFolderCheckRun;
	private long minDiskSpaceForWork;
	private int  retriesPerIntervalNum;
	private long maxKbToHarvestPerInterval;
	private int  maxFilesToHarvestPerInterval;
	private boolean harvestFilesFromOldToNew;
	private boolean zipCompressFaster;
	
	// constants
	private static final String SCHEDULED_NEXT_RUN             = "scheduled-next-run";
	private static final String ADD_TO_SCHEDULED_NEXT_RUN      = "add-to-scheduled-next-run";
	private static final String WAIT_BETWEEN_RETRIES           = "wait-between-retries";
	private static final String SCHEDULED_FIRST_RUN            = "scheduled-first-run";
	private static final String COMM_TIME_OUT                  = "comm-time-out";
	private static final String MTS_THREADS_NUM                = "mts-threads-num";
	private static final String SCHEDULED_FOLDER_CHECK_RUN     = "scheduled-folder-check-run";
	private static final String MIN_DISK_SPACE_FOR_WORK        = "min-disk-space-for-work";
	private static final String RETRIES_PER_INTERVAL_NUM       = "retries-per-interval-num";
	private static final String MAX_KB_TO_HARVEST_PER_INTERVAL = "max-kb-to-harvest-per-interval";
	private static final String MAX_FILES_TO_HARVEST_PER_INTERVAL = "max-files-to-harvest-per-interval";
	private static final String HARVEST_FILES_FROM_OLD_TO_NEW  = "harvest-files-from-old-to-new";
	private static final String ZIP_COMPRESS_FASTER            = "zip-compress-faster";
	
	// Constructors
	public HarvesterConfig(String registryPath,
	                       String cachePath,
	                       String uniqueId)
	{
	  m_registryPath   = registryPath;
	  m_cachePath      = cachePath;
	  m_uniqueId       = uniqueId;
	  // Synchronized wrappers make single calls thread-safe, but getDestinationPathList hands out
	  // the wrapper itself, so a caller iterating it must lock on the list.
	  destPathList     = Collections.synchronizedList(new ArrayList<Object>());
	  fullDestPathList = Collections.synchronizedList(new ArrayList<String>());
	  stopHarvesting   = false;
  }
	
	/**
	 * Leaves both lists null, so the destination-path methods throw NullPointerException on an
	 * instance built this way.
	 */
	public HarvesterConfig()
	{
	}
	
	//  ************* Getters *********************
	
	public long getScheduledNextRun()
	{
		return scheduledNextRun;
	}
	
	public long getAddToScheduledNextRun()
	{
		return addToScheduledNextRun;
	}
	
	public long getWaitBetweenRetries()
	{
		return waitBetweenRetries;
	}
	
	public long getScheduledFirstRun()
	{
		return scheduledFirstRun;
	}
	
	public int getCommTimeOut()
	{
		return commTimeOut;
	}
	
	public int getMTSThreadsNum()
	{
		return MTSThreadsNum;
	}
	
	public long getScheduledFolderCheckRun()
	{
		return scheduledFolderCheckRun;
	}
	
	public long getMinDiskSpaceForWork()
	{
		return minDiskSpaceForWork;
	}
	
	public int getRetriesPerIntervalNum()
	{
		return retriesPerIntervalNum;
	}
	
	public long getMaxKbToHarvestPerInterval()
	{
		return maxKbToHarvestPerInterval;
	}
	
	public int getMaxFilesToHarvestPerInterval()
	{
		return maxFilesToHarvestPerInterval;
	}

	public boolean getHarvestFilesFromOldToNew()
	{
		return harvestFilesFromOldToNew;
	}
	
	public boolean getZipCompressFaster()
	{
		return zipCompressFaster;
	}
	
	public void setStopHarvesting(boolean stop)
	{
		stopHarvesting = stop;
	}
		
	public boolean getStopHarvesting()
	{
		return stopHarvesting;
	}
	
	public void loadRegistryParams() throws PssInternalException
	{
		try
		{
	    loadRegistryWorker();
		}	
		catch (Exception e)
		{
			throw new InfraException(e, "Unable to initialize file transfer process.");
		}
  }
	
	private void loadRegistryWorker() throws Exception
	{
  	try
    {			
  		// Asks for one "get" of m_registryPath and walks response/get/harvester; any failure,
  		// including a missing child, is only logged, leaving harvesterRegElm unchanged (null on
  		// the first load).
  		RegistryRequestBuilder regRequestBuilder = new RegistryRequestBuilder(1);
	    regRequestBuilder.addGet(1, m_registryPath);
	    RegistryResponseHandler regResponseHandler = regRequestBuilder.sendRequestToFocal();
	    harvesterRegElm = regResponseHandler.getResponse().getChild("get").getChild("harvester");
    }
  	catch (Exception e)
    {
	    HarvesterLogger.logWarning("1000951", null, e);
    }
  	
    // Registry answer refreshes the cache; without an answer fall back to the cache
    HarvesterCache regCache = new HarvesterCache();
  	if ((m_cachePath != null) && (m_uniqueId != null))
  	{
  		// Cache file is cachePath/uniqueId.xml, e.g. "/var/cache" and "h1" give
  		// "/var/cache/h1.xml".
  		String regCachePath = new StringBuffer().append(m_cachePath).append("/").append(m_uniqueId).append(".xml").toString();
	    if (harvesterRegElm != null)
	    {
  			// A JDOM element must have no parent before it can be placed in another document, so
  			// it is cut from the response before being written to the cache.
  			harvesterRegElm.detach();
	  		regCache.createCache(harvesterRegElm, regCachePath);
  		}
  		else
  		{
  			// Registry gave nothing, so the last cached copy is used; no readable cache means
  			// there is no configuration at all.
  			harvesterRegElm = regCache.getRegistryCache(regCachePath);
  	  	if (harvesterRegElm == null)
  	  		throw new InfraException(null, "Unable to read load process configuration from i3 registry or cache. ");
  		}
  	}
  	else
  	{
  		// Without a cache path or id nothing is cached or read; the would-be path is logged (with
  		// "null" for the missing part), and loading goes on only if the registry answered.
  		HarvesterLogger.logConfig("1000953", new String[] { new StringBuffer().append(m_cachePath).append("/").append(m_uniqueId).append(".xml").toString() });
      if (harvesterRegElm == null)
      	throw new InfraException(null, "Unable to read load process configuration from i3 registry or cache. ");
  	}
  	// Each value falls back to the default beside it when its element is missing, not numeric, or
  	// not positive; only the min-disk-space value may also be -1.
  	scheduledNextRun           = setLongParam(SCHEDULED_NEXT_RUN, 300000);
  	addToScheduledNextRun      = setLongParam(ADD_TO_SCHEDULED_NEXT_RUN, 0);
  	waitBetweenRetries         = setLongParam(WAIT_BETWEEN_RETRIES, 120000);
  	scheduledFirstRun          = setLongParam(SCHEDULED_FIRST_RUN, 60000);
  	scheduledFolderCheckRun    = setLongParam(SCHEDULED_FOLDER_CHECK_RUN, 3600000);
  	commTimeOut                = setIntParam(COMM_TIME_OUT, 120000);
  	MTSThreadsNum              = setIntParam(MTS_THREADS_NUM, 4);
  	minDiskSpaceForWork        = setLongWithMinusOneParam(MIN_DISK_SPACE_FOR_WORK, 16384);
  	retriesPerIntervalNum      = setIntParam(RETRIES_PER_INTERVAL_NUM, 0);
  	maxKbToHarvestPerInterval  = setLongParam(MAX_KB_TO_HARVEST_PER_INTERVAL, 100 * 1024);
  	maxFilesToHarvestPerInterval = setIntParam(MAX_FILES_TO_HARVEST_PER_INTERVAL, 5000);
  	harvestFilesFromOldToNew   = setBooleanParam(HARVEST_FILES_FROM_OLD_TO_NEW, false);
  	zipCompressFaster          = setBooleanParam(ZIP_COMPRESS_FASTER, true);
  }
	
	private long setLongParam(String paramName, long paramDefault)
	{
		long param;
		
    try
    {
    	// getChildText returns null for a missing child, and parseLong(null) throws, so missing,
    	// unparsable, zero and negative all end as the default: "500" gives 500, "0" or "abc" give
    	// paramDefault.
    	param = Long.parseLong(harvesterRegElm.getChildText(paramName));				
    	// A non-positive value replaced here is logged without the "(Use default)" suffix, which
    	// only the exception path adds.
    	if (param <= 0)
    		param = paramDefault; 
    	HarvesterLogger.logFiner(new StringBuffer().append(paramName).append(" = ").append(param).toString());
    }
    catch (Exception e)
		{
    	param = paramDefault;
    	HarvesterLogger.logFiner(new StringBuffer().append(paramName).append(" = ").append(param).append(" (Use default)").toString());
		}
    
    return param;
  }
	
	// Like setLongParam, but -1 is kept as a valid value
	private long setLongWithMinusOneParam(String paramName, long paramDefault)
	{
		long param;
		
    try
    {
    	param = Long.parseLong(harvesterRegElm.getChildText(paramName));				
    	// For min-disk-space: "-1" is kept as -1, while "0" or "-5" become 16384.
    	if ((param != -1) && (param <= 0))
    		param = paramDefault; 
    	HarvesterLogger.logFiner(new StringBuffer().append(paramName).append(" = ").append(param).toString());
    }
    catch (Exception e)
		{
    	param = paramDefault;
    	HarvesterLogger.logFiner(new StringBuffer().append(paramName).append(" = ").append(param).append(" (Use default)").toString());
		}
    
    return param;
	}
	
	private int setIntParam(String paramName, int paramDefault)
	{
		int param;
		
    try
    {
    	// Text beyond the int range throws and so also yields the default.
    	param = Integer.parseInt(harvesterRegElm.getChildText(paramName));				
    	if (param <= 0)
    		param = paramDefault; 
    	HarvesterLogger.logFiner(new StringBuffer().append(paramName).append(" = ").append(param).toString());
    }
    catch (Exception e)
		{
    	param = paramDefault;
    	HarvesterLogger.logFiner(new StringBuffer().append(paramName).append(" = ").append(param).append(" (Use default)").toString());
		}

    return param;
	}
	
	private boolean setBooleanParam(String paramName, boolean paramDefault)
	{
		boolean param;

		try
    {
			// A missing element is sent to the default path by throwing.
			if (harvesterRegElm.getChild(paramName) == null)
				throw new Exception();
			else
			{
				// Boolean(String) is true only for "true" in any case, so any other text, even
				// empty, gives false rather than the default.
				param = new Boolean(harvesterRegElm.getChildText(paramName)).booleanValue();
				HarvesterLogger.logFiner(new StringBuffer().append(paramName).append(" = ").append(param).toString());
			}
    }
    catch (Exception e)
		{
    	param = paramDefault;
    	HarvesterLogger.logFiner(new StringBuffer().append(paramName).append(" = ").append(param).append(" (Use default)").toString());
		}

    return param;
	}
	
	public String getUniqeId()
	{
		return m_uniqueId;
	}
	
	/**
	 * Builds the destination path list from the harvest properties of all servers,
	 * keeping each destination only once.
	 */
	public void setDestinationPathList(List<ServerPropertiesHierarchic> srvPropList) throws PssInternalException
	{
		try
		{
			List<Object> tempPathList = new ArrayList<Object>();
			// Duplicates are dropped through MaxFilesInFolder's equals. Building into a temporary
			// list means a failure part-way leaves the shared list untouched.
			for (ListIterator<ServerPropertiesHierarchic> srvIterator = srvPropList.listIterator(); srvIterator.hasNext();)
			{	
				List<HarvestProperties> propertiesList = srvIterator.next().getPropertiesList();
				
				for (int propIdx = 0; propIdx < propertiesList.size(); propIdx++)
				{
					HarvestProperties prop = propertiesList.get(propIdx);
					MaxFilesInFolder maxFilesInFolder = new MaxFilesInFolder(prop.getDestinationPath(), 
					                                                         prop.getMaxFilesInFolder(), 
					                                                         prop.getDataPostfix(),
					                                                         prop.getStampPostfix());
					if (!tempPathList.contains(maxFilesInFolder))
					  tempPathList.add(maxFilesInFolder);
				}
			}
		
			// clear and addAll are two separate locked calls, so a reader between them can see an
			// empty list.
			destPathList.clear();
			destPathList.addAll(tempPathList);
		}
		catch (Exception e)
		{
			throw new InfraException(e, "Unable to prepare the destination path list.");
		}
	}
	
	public List<Object> getDestinationPathList()
	{
		return destPathList;
	}
	
	public void markDestPathAsFull(String fullDestPath) throws Exception
	{
		// The contains check keeps sequential calls from adding a path twice, so one
		// markDestPathAsNotFull call clears it.
		if (!fullDestPathList.contains(fullDestPath))
		  fullDestPathList.add(fullDestPath);
	}
	
	public void markDestPathAsNotFull(String fullDestPath) throws Exception
	{
		// Removes the first matching entry; does nothing when the path is not marked.
		fullDestPathList.remove(fullDestPath);
	}
	
	public boolean isAnyDestPathIsFull()
	{
		// True while at least one destination path is marked full.
		if (fullDestPathList.isEmpty())
			return false;
		else
			return true;
	}
	
	public boolean isDestinationPathFull(String destPath)
	{
		if (fullDestPathList.contains(destPath))
			return true;
		else
			return false;
	}
	
	public String getVersionsCachePath()
	{
		// No separator goes between the id and the file name: "/var/cache" and "h1" give
		// "/var/cache/h1versions-cache.xml".
		return new StringBuffer().append(m_cachePath).append("/").append(getUniqeId()).append("versions-cache.xml").toString();
	}
} // Harvester Config
