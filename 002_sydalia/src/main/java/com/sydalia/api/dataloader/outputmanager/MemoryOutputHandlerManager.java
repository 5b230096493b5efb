/*
 * Keeps one in-memory output handler per key record in a tree map ordered by the configured
 * comparator, creating handlers on first request. getAvailableCommittedRecords drains the
 * committed records of every handler. On serialization only the map is written. readObject stages
 * the loaded entries in a temporary map, and setPersistent must then be called to rebuild the
 * ordered map with the comparator taken from the persistent object's manager.
 */
package com.sydalia.api.dataloader.outputmanager;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.infra.record.recordcomparator.RecordComparator;
import com.sydalia.api.dataloader.infra.transaction.UnsharedObjectsSerializor;
import com.sydalia.api.dataloader.topic.TopicException;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class MemoryOutputHandlerManager implements MemoryOutputHandlerManagerInterface
{
	//Record comparator
	protected transient RecordComparator comparator;
	//The memory output handler configured as "output-manager"
	protected transient MemoryOutputHandler memoryOutputHandler;
	//Holder of all memory output handlers
	protected transient TreeMap<Record, MemoryOutputHandler> outputHandlerHolder;
	//Temporary collection filled on deserialization with all loaded output handlers,
	//consumed by setPersistent
	protected transient Map<Object, Object> loadedOutputHandlersMap;
	
	/**
	 * Records that the comparator ranks as equal share one handler, and a record not yet seen gets
	 * a new, empty handler. The map exists only after init or setPersistent has run.
	 */
	public OutputHandler getMemoryOutputHandler(Record rec)
	{
		MemoryOutputHandler recordMemoryOutputHandler = outputHandlerHolder.get(rec);
		if (recordMemoryOutputHandler == null)
		{
			recordMemoryOutputHandler = new MemoryOutputHandler();
			outputHandlerHolder.put(rec, recordMemoryOutputHandler);
		}
		return recordMemoryOutputHandler;
	}	
	
	public OutputHandler getOutputHandler(Record rec)
	{
		return getMemoryOutputHandler(rec);
	}
	
	public void init(Conf configuration) throws Exception
	{
        comparator = (RecordComparator)InstanceFactory.newInstance(configuration.getConf("comparator"));
        memoryOutputHandler = (MemoryOutputHandler)InstanceFactory.newInstance(configuration.getConf("output-manager"));
        outputHandlerHolder = new TreeMap<Record, MemoryOutputHandler>(comparator);
	}

	public void doMaintenance(Object obj) throws TopicException
	{
	}
	
	/**
	 * Picking up moves each handler's committed records to its picked-up list, so a later call
	 * returns only records signed since then. The result follows the comparator's order of key
	 * records.
	 */
	public Collection<Record> getAvailableCommittedRecords()
	{
		Collection<Record> resultCollection = new ArrayList<Record>();
		
		Iterator<Map.Entry<Record, MemoryOutputHandler> > outputHandlerHolderIterator = outputHandlerHolder.entrySet().iterator();
		while(outputHandlerHolderIterator.hasNext())
		{
			Map.Entry<Record, MemoryOutputHandler> entry = outputHandlerHolderIterator.next();
			MemoryOutputHandler localMemoryOutputHandler = entry.getValue();
			Collection<Record> entryCommittedRecordsList = localMemoryOutputHandler.pickUpCommittedRecords(); 
			resultCollection.addAll(entryCommittedRecordsList);
		}
		
		return resultCollection;
	}
	
	public Map<Record, MemoryOutputHandler> getOutputHandlerHolder()
	{
		return outputHandlerHolder;
	}
	
    public void setPersistent(Object obj)
    {
		PersistentObject spo = (PersistentObject) obj;
		Record persistentRecord = spo.getRecord();
		
		comparator = ((MemoryOutputHandlerManager) spo.getOutputHandlerMgr()).comparator;
		// The comparator is not serialized, so it is taken from the persistent object's manager
		// before the map is rebuilt, because the map needs it to find handlers by record.
		outputHandlerHolder = new TreeMap<Record, MemoryOutputHandler>(comparator);
		
		Iterator<Map.Entry<Object, Object>> loadedOutputHandlersIterator = loadedOutputHandlersMap.entrySet().iterator();
		while( loadedOutputHandlersIterator.hasNext())
		{
			Map.Entry<Object, Object> entry = loadedOutputHandlersIterator.next();
			Record currRecord = (Record) entry.getKey();
			MemoryOutputHandler currMemoryOutputHandler = (MemoryOutputHandler) entry.getValue();
			
			// Each loaded key record and its handler are re-attached to the persistent record, and
			// the handler moves its loaded records into its committed list.
			currRecord.setPersistent(persistentRecord);
			currMemoryOutputHandler.setPersistent(spo);
			outputHandlerHolder.put(currRecord, currMemoryOutputHandler);
		}
		
		// The staging map is released, so setPersistent relies on a preceding readObject to fill
		// it again.
		loadedOutputHandlersMap = null;
    }

    /**
     * This is true once init or setPersistent has built the map. A freshly deserialized manager
     * reports false until setPersistent runs, because the map is transient.
     */
    public boolean isPersistent()
	{
		return outputHandlerHolder != null;
	}
    
    private void writeObject(ObjectOutputStream out) throws IOException
	{
        // Only the record-to-handler map is written. The comparator and the configured handler are
        // transient and must be restored through setPersistent.
        UnsharedObjectsSerializor.writeMap(outputHandlerHolder,out);
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		// Entries go into a plain HashMap because no comparator is available yet, and
		// setPersistent later moves them into the ordered map.
		this.loadedOutputHandlersMap = new HashMap<Object, Object>();
        UnsharedObjectsSerializor.readMap(this.loadedOutputHandlersMap,in);
	}	

}
