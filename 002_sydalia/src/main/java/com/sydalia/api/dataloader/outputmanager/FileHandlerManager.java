package com.sydalia.api.dataloader.outputmanager;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.infra.record.recordcomparator.RecordComparator;
import com.sydalia.api.dataloader.topic.TopicException;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;

import java.util.TreeMap;

/**
 * Keeps one FileHandler per distinct record key. Records the comparator treats as equal share a
 * handler.
 */
public class FileHandlerManager implements FileHandlerManagerInterface
{
    /**
     * This component is used to compare records.It is
     *  used to create the TreeMap<Record, FileHandler>.
     */
    protected transient RecordComparator comperator;
    
    /**
     * The file handler from which a new handler is created for each record.
     */
    protected transient FileHandler fileHandler;
    
    /**
     *  Associates Records with Filehandlers
     */
    protected transient TreeMap <Record , FileHandler> fileHandlerHolder;
   
    /**
     * We read from the Configuration the following parameters for this calss :
     * <LI>comperator  which is the comperator between two records for the tree map
     * e,g RecordSuffixComparator
     * <LI> output-manager which is the FileHandler we use
     * e,g FileHandler
     * 
     */
    public void init(Conf configuration) throws Exception
    {
        comperator = (RecordComparator) InstanceFactory.newInstance(configuration.getConf("comparator"));
        fileHandler = (FileHandler) InstanceFactory.newInstance(configuration.getConf("output-manager"));
        // The map orders and matches keys by the configured comparator, not by Record.equals. It
        // is created only here, and isPersistent depends on it.
        fileHandlerHolder = new TreeMap <Record,FileHandler> (comperator);
    }

    /**
     * getFileHandler get the file handler to a given record 
     */
	public FileHandler getFileHandler(Record rec)
	{
		FileHandler result = fileHandlerHolder.get(rec);
		if(result == null)
		{
            // Each new key gets a fresh handler cloned from the configured prototype. Handlers are
            // never removed from the map.
            result = (FileHandler)fileHandler.createNew();
            fileHandlerHolder.put(rec,result);
		}
		return result;
	}
    
	public void doMaintenance(Object obj) throws TopicException
	{
        // Maintenance goes only to the prototype handler, not to the per-record handlers in the
        // map.
        fileHandler.fileCleanUp(obj);
	}
    
    /**
     * @precondition :  isPersistant() == true
     */
	public OutputHandler getOutputHandler(Record rec)
	{
		return getFileHandler(rec);
	}

	/**
     * check that the Component is persistent
     */
    public boolean isPersistent()
	{
		// The manager counts as persistent once init or setPersistent has set up the map.
		return fileHandlerHolder != null;
	}

    /**
     * take over the state of the output handler manager held by the persistent object
     *  
     */
    public void setPersistent(Object obj)
    {
		// The fields are shared by reference with the persisted manager, not copied. Both then
		// work on the same map.
		FileHandlerManager fileHandlerManager = (FileHandlerManager)((PersistentObject)obj).getOutputHandlerMgr();
		this.comperator = fileHandlerManager.comperator;
		this.fileHandler = fileHandlerManager.fileHandler;
		this.fileHandlerHolder = fileHandlerManager.fileHandlerHolder;
    }

}
