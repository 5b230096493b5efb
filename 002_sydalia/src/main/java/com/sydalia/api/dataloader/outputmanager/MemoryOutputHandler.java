package com.sydalia.api.dataloader.outputmanager;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.infra.transaction.UnsharedObjectsSerializor;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.utilities.Persistentable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The memory output container for a single comparable record
 */
public class MemoryOutputHandler implements OutputHandler, Serializable, Persistentable
{
	/**
	 * All lists are transient. Only the committed and prepared records are written, through
	 * writeObject, and after reading they come back as committed.
	 */
	private transient Collection<Record> committedRecordsList;
	private transient Collection<Record> preparedRecordsList;
	private transient Collection<Record> pickedUpCommittedRecordsList;
	private transient Collection<Record> loadedStateRecordsList;
	
	public MemoryOutputHandler()
	{
		committedRecordsList = new ArrayList<Record>();
		loadedStateRecordsList = new ArrayList<Record>();
		preparedRecordsList = new ArrayList<Record>(); 
		pickedUpCommittedRecordsList = new ArrayList<Record>(); 
	}
	
    public void init(Conf conf) throws Exception
    {
    }
    
    /**
     * Write a collection of records to a memory buffer
     */
    public void writeRecord(Collection<Record> records) throws OutputterException
    {
    	// Written records stay prepared until signRecords moves them to committed.
    	preparedRecordsList.addAll(records);
    }
    
    /**
     * Write record to a memory buffer
     */
    public void writeRecord(Record record) throws OutputterException
    {
    	preparedRecordsList.add(record);
    }
    
	/**
	 * Sign all not yet signed records
	 */
	public void signRecords() throws OutputterException
	{
		//Move all "prepared" records to the "commited" list
		committedRecordsList.addAll(preparedRecordsList);
		preparedRecordsList.clear();
		// Signing drops the picked-up records, so deleteRecords can no longer restore them after
		// this.
		pickedUpCommittedRecordsList.clear();
	}
    
	/**
	 * Delete all committed records
	 */
	public void deleteRecords()
	{
		// This clears committed records but puts back those already picked up since the last sign.
		committedRecordsList.clear();
		committedRecordsList.addAll(pickedUpCommittedRecordsList);
		pickedUpCommittedRecordsList.clear();
	}	
    
    public void finalizeWriting() throws OutputterException
	{
		//we don't do any action in the memory output handler
		//after the finalize writing
	}
	
	/**
	 * @return Current collectio of all committed records
	 */
	public Collection<Record> getCommittedRecordsList()
	{
		return committedRecordsList;
	}
	
	/**
	 * Hand out all committed records and keep them as picked up
	 * @return a copy of the committed records
	 */
	public Collection<Record> pickUpCommittedRecords()
	{
		Collection<Record> returnedCommitedRecords = new ArrayList<Record>(committedRecordsList.size());
		returnedCommitedRecords.addAll(committedRecordsList);
		// Handed-out records are kept aside, so deleteRecords can restore them until the next
		// signRecords.
		pickedUpCommittedRecordsList.addAll(committedRecordsList);
		committedRecordsList.clear();
		return returnedCommitedRecords;
	}
	
	/**
	 * @return Current collection of all prepared records (not committed yet)
	 */
	public Collection<Record> getPreparedRecordsList()
	{
		return preparedRecordsList;
	}
	
	public Collection<Record> getAllRecordsList()
	{
		Collection<Record> resultList = new ArrayList<Record>();
		resultList.addAll(committedRecordsList);
		resultList.addAll(preparedRecordsList);
		return resultList;
	}
	
	private void writeObject(ObjectOutputStream out) throws IOException
    {
        // Prepared records are written together with committed ones. On load they are all restored
        // as committed.
        UnsharedObjectsSerializor.writeList((List)getAllRecordsList(),out);
    }
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		// readObject only stages the records. They are not usable until setPersistent moves them
		// into the committed list.
		loadedStateRecordsList = new ArrayList<Record>();
	    UnsharedObjectsSerializor.readList((List)loadedStateRecordsList,in);
	}
	
	public void setPersistent(Object obj)
	{
		PersistentObject persistentObject = (PersistentObject) obj;
		Record persistentRecord = persistentObject.getRecord();
		
		// The lists are rebuilt here because deserialization skips the constructor's
		// initialization of transient fields.
		if(preparedRecordsList == null)
		{
			preparedRecordsList = new ArrayList<Record>();
		}
		if(committedRecordsList == null)
		{
			committedRecordsList = new ArrayList<Record>();
		}
		if(pickedUpCommittedRecordsList == null)
		{
			pickedUpCommittedRecordsList = new ArrayList<Record>();
		}
		
		// Records staged by a prior readObject are moved here. On an instance that was never
		// deserialized loadedStateRecordsList is empty, and nothing is moved.
		for(int i =0;i < loadedStateRecordsList.size();i++)
		{
			Record currRecord = (Record) ((List)loadedStateRecordsList).get(i);
			// Each loaded record is re-attached to the persistent record before it becomes
			// committed.
			currRecord.setPersistent(persistentRecord);
			committedRecordsList.add(currRecord);
		}
		loadedStateRecordsList.clear();
	}
	
	public boolean isPersistent()
	{
		// This is true only between readObject and setPersistent, while loaded records are still
		// waiting. It is false if the object was never deserialized.
		return !loadedStateRecordsList.isEmpty();
	}
}
