package com.sydalia.infra.harvester.executive;

import com.sydalia.infra.harvester.core.HarvesterLogger;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.harvester.ServerProperties;
import com.sydalia.shared.util.harvester.ServersProducerInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class responsible to hold the servers list and update it.
 *
 */
public class ServersListMgr 
{
    /*
     *  Members
     */
    
    /**
     * Members for the class.
     */
    private ArrayList<ServerPropertiesHierarchic>   origList = 
                                new ArrayList<ServerPropertiesHierarchic>();
    /**
     * Filled during each update with entries of origList that have no match in the new list. It is
     * typed as Object, so callers must cast its entries to ServerPropertiesHierarchic.
     */
    private List<Object>                            serversForTermination = 
                                                        new ArrayList<Object>();
    /**
     * Filled during each update with servers in the new list that origList did not hold. All three
     * result lists are cleared at the start of every call, so they reflect only the latest call.
     */
    private List<ServerPropertiesHierarchic>        serversForWork = 
                                new ArrayList<ServerPropertiesHierarchic>();
    /**
     * Filled during each update with servers whose comparison returned 2. Those entries also
     * replace their old instance in origList.
     */
    private List<ServerPropertiesHierarchic>        serversForUpdate = 
                                new ArrayList<ServerPropertiesHierarchic>();
    
    /*
     *  CTOR && DTOR
     */
    
    public ServersListMgr()
    {
      // empty
    }
    
    /*
     *  Interface methods
     */

        
    /**
     * The method responsible to update the list.
     * <ul>
     * <li> Create from the list a sorted array.
     * <li> Update the list of ServersForWork, adding elements from old list and new list.
     * <li> Update the list of ServersForTermination, same way.
     * <li> Fill in new list the current list of servers 
     * </ul>
     * @param srvListProducer  - the source from which should get the list of properties.
     * @throws PssInternalException.
     */
    public void updateSrvLists(ServersProducerInterface srvListProducer) throws PssInternalException
    {
        try
        {
            // Cursors for a two-pointer merge over the sorted old and new arrays.
            int                                  oldIdx   = 0;
            int                                  newIdx   = 0;
            int                                  compVal  = 0;
            ServersProducerInterface             prodIntf = srvListProducer;
            
            // clear servers lists :
            serversForWork.clear();
            serversForUpdate.clear();
            serversForTermination.clear();
           
            // get the properties list
            List<ServerProperties>    srvPropList = new ArrayList<ServerProperties>();
            try
            {
                // If the producer throws, the list falls back to the cached copy written by an
                // earlier successful call.
                srvPropList = prodIntf.getServersProperties();
            }
            catch(Exception e)
            {
                HarvesterLogger.logWarning( 1000958,
                        "Failed to get server properties.", null, e);
                srvPropList = null;
            }
            // The cache file name is built from the caching path and the comm message, for example
            // "/tmp" and "abc" give "/tmp/abc-srv-properties.xml".
            HarvesterCache srvCache = new HarvesterCache();
            String cachePath = prodIntf.getCashingPath();
            String uniqueId = prodIntf.getCommMsg();
            String cacheSrvListPath = new StringBuffer().append(cachePath).append("/").
                append(uniqueId).append("-srv-properties").append(".xml").toString();
            // A fresh list overwrites the cache, so a later failure reloads the last good list.
            if (srvPropList != null)
            {
                // create cached server list
                srvCache.createCacheFromSrvList(srvPropList, cacheSrvListPath);
            }
            else
            {
                // If no fresh list and no cache are available, the update fails. The lists built
                // by the previous call were already cleared at this point.
                srvPropList =  srvCache.getCacheSrvList(cacheSrvListPath);
                if (srvPropList == null)
                {
                    throw new InfraException(null, "");
                }
            }
            // convert servers properties list into array
            Object[]                srvPropArr = new Object[srvPropList.size()];
            // toArray returns a new array, so the presized array above is discarded.
            srvPropArr  = srvPropList.toArray();
             
            // sort the array
            Arrays.sort(srvPropArr, new ServerProperties());
            
            // get area of duplications 
            // ~ create hierarchic list of servers properties
            List<ServerPropertiesHierarchic>       srvPropHirarchiList = new ArrayList<ServerPropertiesHierarchic>();
            // Holds the group currently being built. It is null only before the first element.
            ServerPropertiesHierarchic             srvPropHirarch = null;
            ServerProperties                       srvProp;
            if (srvPropArr.length == 0)
                HarvesterLogger.logFine("The ServerProperties list is empty");
            for (int i = 0; i < srvPropArr.length; i++ )
            {
                srvProp = (ServerProperties)srvPropArr[i];
                HarvesterLogger.logFine(new StringBuffer().append("ServerProperties number:").append(i + 1).append(
                        "\n             Server name: ").append(srvProp.getServerName()).append(
                        "\n             Retries number: ").append(String.valueOf(srvProp.getRetriesNum())).append(
                        "\n             Source path: ").append(srvProp.getProperties().getSourcePath()).append(
                        "\n             Destination path : ").append(srvProp.getProperties().getDestinationPath()).append(
                        "\n             Data postfix: ").append(srvProp.getProperties().getDataPostfix()).append(
                        "\n             Stamp postfix: ").append(srvProp.getProperties().getStampPostfix()).append(
                        "\n             Max destination files: ").append(srvProp.getProperties().getMaxFilesInFolder()).toString());
                // Sorting places equal entries next to each other, so each group of equal entries
                // becomes one hierarchic item. Each entry's properties are added to the group, and
                // the highest retries number is kept.
                if (i == 0)
                {
                    // create new one and update
                    srvPropHirarch = new ServerPropertiesHierarchic(
                            srvProp.getServerName(), srvProp.getRetriesNum());
                    srvPropHirarch.addProperty(srvProp.getProperties());                        
                }
                else
                {
                    // check if it was item for the current item
                    if (srvProp.equals(srvPropArr[i - 1]) == true )
                    {
                        // add properties only (without NEW server name) to existing item
                        srvPropHirarch.addProperty(srvProp.getProperties());
                        // change retries number
                        srvPropHirarch.setRetriesNum(Math.max(srvProp.getRetriesNum(), srvPropHirarch.getRetriesNum()));
                    }
                    else
                    {
                        // A new key closes the previous group before a new group is started.
                        srvPropHirarchiList.add(srvPropHirarch);
                        // create new one and update
                        srvPropHirarch = new ServerPropertiesHierarchic(
                                srvProp.getServerName(), srvProp.getRetriesNum());
                        srvPropHirarch.addProperty(srvProp.getProperties());                        
                    }    
                }
                // The last group is never closed by a later key, so it is added here. When the
                // array is empty, nothing is added.
                if ((i + 1) == srvPropArr.length)
                {
                    srvPropHirarchiList.add(srvPropHirarch);
                }
            }
            
            // sort the new list and the current list
            ServerPropertiesHierarchic[] newSrvList = new ServerPropertiesHierarchic[srvPropHirarchiList.size()];
            newSrvList = srvPropHirarchiList.toArray(newSrvList);
            // Both arrays must be sorted with the same comparator for the merge below to pair
            // entries correctly.
            Arrays.sort(newSrvList, new ServerPropertiesHierarchic());
            
            ServerPropertiesHierarchic[] origSrvList = new ServerPropertiesHierarchic[origList.size()];
            origSrvList = origList.toArray(origSrvList);
            Arrays.sort(origSrvList, new ServerPropertiesHierarchic());
            
            //compare orig list with new list
            while (oldIdx < origSrvList.length && newIdx < newSrvList.length)
            {
                // A compare result of 0 means unchanged and 2 means same server with changed
                // content. A negative result means the old entry sorts first, so it has no match
                // in the new list. Any other positive result means the new entry has no match in
                // the old list.
                compVal = new ServerPropertiesHierarchic().compare(origSrvList[oldIdx], 
                        newSrvList[newIdx]);
                if (compVal == 0)
                {
                    // update without changes
                    oldIdx++;
                    newIdx++;
                }
                else if (compVal == 2)
                {
                    // add to update list
                    serversForUpdate.add(newSrvList[newIdx]);
                    // The old instance is swapped for the new one so origList carries the updated
                    // properties into the next call.
                    origList.remove(origSrvList[oldIdx]);
                    origList.add(newSrvList[newIdx]);
                    oldIdx++;
                    newIdx++;                    
                }
                else if (compVal < 0)
                {
                    // add to termination list
                    serversForTermination.add(origSrvList[oldIdx]);
                    oldIdx++;
                }
                else
                {
                    // add to work list
                    serversForWork.add(newSrvList[newIdx]);
                    newIdx++;
                }
            }
            // lists differ from each other, update
            while(oldIdx < origSrvList.length)
            {
                serversForTermination.add(origSrvList[oldIdx]);
                oldIdx++;
            }
            while(newIdx < newSrvList.length)
            {
                serversForWork.add(newSrvList[newIdx]);
                newIdx++;
            }
            // Update current server list (add work and remove termination list)
            for (int idx = 0; idx < serversForTermination.size(); idx++)
            {
                // origList is changed only after the merge, because the merge iterates over
                // snapshot arrays rather than over origList.
                origList.remove((ServerPropertiesHierarchic)serversForTermination.get(idx));
            }
            for (int idx = 0; idx < serversForWork.size(); idx++)
            {
                origList.add(serversForWork.get(idx));                
            }
            // Delete the list of servers properties
            srvPropList.clear();
        }
        catch (Exception e)
        {
            // Every failure, including a missing cache, is wrapped under the same code, so callers
            // see one exception type.
            throw new InfraException(e, "1000935");
        }
    }
    
    /**
     * Gets the list of server properties for new works.
     * @return the list.
     */
    public List<ServerPropertiesHierarchic> getSrvForWorkList()
    {
        // The live internal list is returned, so it is replaced on the next update.
        return serversForWork;
    }
    
    /**
     * Gets the list of server properties for terminating works.
     * @return the list.
     */
    public List<Object> getSrvForTerminationList()
    {
        return serversForTermination;
    }

    /**
     * Gets the list of server properties for update works.
     * @return the list.
     */
    public List<ServerPropertiesHierarchic> getSrvForUpdateList()
    {
        return serversForUpdate;
    }
    
    /**
     * Returns the live list of tracked servers, which holds the state that the next update
     * compares against.
     */
    public List<ServerPropertiesHierarchic> getCurrentSrvList()
    {
        return origList;
    }
    
}
