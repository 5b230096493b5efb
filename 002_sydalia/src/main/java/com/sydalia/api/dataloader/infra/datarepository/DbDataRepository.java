/*
 * Caches one table's records in memory and keeps that cache in step with writes sent to a
 * pluggable DataStoreEngine. init builds the record prototype, the engine, the key field lists,
 * the sequence and hash settings and empty collections from configuration. reload then streams
 * records from the engine into a list and into TreeMaps keyed by primary-key and constraint
 * fields. Lookups, insert, update and delete are synchronized on the instance and first reload if
 * the last load failed. Each successful engine write is mirrored into the list and both maps, and
 * inserts first fill sequence columns from SequenceMgr and hash columns from other fields.
 */
package com.sydalia.api.dataloader.infra.datarepository;

import com.sydalia.api.dataloader.infra.datarepository.datastoreengine.DataStoreEngine;
import com.sydalia.api.dataloader.infra.record.ReadOnlyRecord;
import com.sydalia.api.dataloader.infra.record.ReadOnlyRecordImp;
import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.topic.TopicInterface;
import com.sydalia.api.dataloader.topic.TopicMgr;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.ConfigurationException;
import com.sydalia.api.sharedutil.utilities.Hashing;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DbDataRepository extends DataRepository
{
	protected String				TABLE_NAME;
	protected String				POOL_NAME;
	/**
	 * Primary-key field names; when null or empty, pkRecords stays null, so findByPK returns null
	 * and update and delete return 0.
	 */
	protected String[] 				pk;
	protected String[] 				constraint;
    protected String[]              sequence;
    /**
     * Maps a source field name to the field that receives its hash on insert; null when the
     * hash-sequence section cannot be read.
     */
    protected Map <String, String>  hashSeq;
    protected SequenceMgr           sequenceMgr;

	protected Record 					record;
    /**
     * Optional; when null, records keep the order they were added in, and an updated record moves
     * to the end.
     */
    protected Comparator<ReadOnlyRecord>	recordsComparator;
	protected List<ReadOnlyRecord>		records;

	/**
	 * Ordered by a DbKey over the pk fields, so a probe record only needs matching key fields to
	 * find the stored entry.
	 */
	protected TreeMap<ReadOnlyRecord, ReadOnlyRecord>	pkRecords;
	protected TreeMap<ReadOnlyRecord, ReadOnlyRecord>	constraintRecords;

	protected boolean DO_REFRESH_POLICY = true;

	/**
	 * Starts true so the first lookup or write loads the data; it is set false only at the end of
	 * a reload that did not throw a DataRepositoryException.
	 */
	protected boolean loadFailed = true;

	/**
	 * When false, the records list stays empty and size() reports 0, while the key maps are still
	 * filled.
	 */
	protected boolean maintainDataInMem = true;
	
	/** Data Store Engine */
	protected DataStoreEngine dataStoreEngine;
	
	public DbDataRepository( ) throws DataRepositoryException
	{
	}
		

	public void init(final Conf configuration) throws Exception
	{
		// Get the record
		final Conf recConf = configuration.getConf("record");
		record = (Record)InstanceFactory.newInstance(recConf);
        
		// Get the data store engine;
		final Conf dataStoreEngineConf = configuration.getConf("data-store-engine");
		this.dataStoreEngine = (DataStoreEngine)InstanceFactory.newInstance(dataStoreEngineConf);
		
		// get the key
		pk = dataStoreEngineConf.getStringArray("pk" , "name");
		// Key and pool settings come from the data-store-engine section, not the top-level
		// configuration.
		constraint = dataStoreEngineConf.getStringArray("constraint" , "name");

		// get the pool
		POOL_NAME = dataStoreEngineConf.getString("pool");
		TABLE_NAME = dataStoreEngineConf.getString("table");
        
        // Set internal sequences
        this.initSequences(configuration);

		// A ConfigurationException while reading the records-comparator section leaves sorting
		// off.
		try
		{
		      final Conf compConf = configuration.getConf("records-comparator");
		      this.recordsComparator = (Comparator<ReadOnlyRecord>)InstanceFactory.newInstance(compConf);
		}
		catch (ConfigurationException ex)
		{
		      this.recordsComparator = null;
		}

		// Flag to inform if data should be kept in memory
		this.maintainDataInMem = configuration.getBoolean("maintain-data-in-memory",true);

		// init internal hash sequence
		this.initHashMap(configuration);

		// Creates the collections up front, so lookups made before any reload see empty maps
		// rather than null fields.
		this.initCollections();

		// The default is DO_REFRESH_POLICY, which a subclass constructor can change before init
		// runs.
		if(configuration.getBoolean("do-refresh", DO_REFRESH_POLICY)) {
			DataRefreshMgr.register(this);
		}
	}// end init


    /**
     * init hash sequence
     * @param conf
     */
    void initHashMap(final Conf conf)
    {
        try
        {
            // Any exception while reading the pairs leaves hashSeq null, even if some pairs were
            // already read, so setHashSeq then does nothing.
            final List <Conf> l = conf.getConf("hash-sequence").getConfsList("hash-pair");
            this.hashSeq = new TreeMap<String, String>();
            final Iterator <Conf> it = l.iterator();
            while ( it.hasNext() )
            {
                final Conf inC  = it.next();
                final String from = inC.getString("name");
                final String to   = inC.getString("hash-name");
                // A later pair with the same source name replaces the earlier one; the TreeMap
                // applies pairs in source-name order.
                this.hashSeq.put(from, to);
            }
        }
        catch (final Exception ex)
        {
            this.hashSeq = null;
        }
    }


	public Record newRecord() { return record.createNew(); }

	/**
	 * Replaces all three collections with fresh empty ones, which is how reload drops the previous
	 * contents.
	 */
	synchronized void initCollections()
	{
		records = Collections.synchronizedList(new LinkedList<ReadOnlyRecord>());

		if ( null != pk && pk.length > 0 )
		{
			pkRecords = new TreeMap<ReadOnlyRecord,ReadOnlyRecord>(new DbKey(pk));
		}
		else
		{
			pkRecords = null;
		}

		if ( null != constraint && constraint.length > 0 )
		{
			constraintRecords = new TreeMap<ReadOnlyRecord,ReadOnlyRecord>(new DbKey(constraint));
		}
		else
		{
			constraintRecords = null;
		}
	}


	/**
	 * Returns the live synchronized list, not a copy; iterating it needs a lock on the list, and
	 * the next reload replaces it with a new list.
	 */
	public synchronized Collection<ReadOnlyRecord> getAllDataRecords() throws DataRepositoryException
	{
		reloadIfNeeded();
		return records;
	}

	public synchronized ReadOnlyRecord findByPK(final ReadOnlyRecord rec) throws DataRepositoryException
	{
		reloadIfNeeded();
		ReadOnlyRecord ret = null;

		if ( null != pkRecords ) // do we have a pk?
		{
			ret = this.pkRecords.get(rec);
		}

		return ret;
	}


	public synchronized ReadOnlyRecord findByConstraint(final ReadOnlyRecord rec) throws DataRepositoryException
	{
		reloadIfNeeded();
		ReadOnlyRecord ret = null;

		if ( null != constraintRecords ) // do we have constraints
		{
			ret = this.constraintRecords.get(rec);
		}

		return ret;
	}

	/**
	 * Load the records from the database
	 *
	 */
	public synchronized void reload() throws DataRepositoryException
	{
		try
		{
			// do not reload if no one will use all the records !!!
			if(pkRecords != null || constraintRecords != null || maintainDataInMem)
			{
				this.initCollections();

				// start
				dataStoreEngine.startLoading();
				try
				{
				Record rec = dataStoreEngine.getNextLoadedRecord();
				ReadOnlyRecord roRec;

				// keepBuilding is asked before each record is added, so a subclass can stop the
				// load early; endLoading still runs through the finally block.
				while ( null != rec && keepBuilding())
				{
					roRec = createNewRecord(rec);
					loadRecordToMemory(roRec);
					roRec = null;
					rec = dataStoreEngine.getNextLoadedRecord();
			   }
				}
				finally
				{
				// end reloading
				dataStoreEngine.endLoading();
				}

				// If we have a records comparator. Sort the data.
				sortRecordList();
			}

			loadFailed = false;
		}
		catch(final DataRepositoryException ex)
		{
			// The next lookup or write retries the whole load because loadFailed is true again.
			loadFailed = true;
			throw ex;
		}
	}

	/**
	 * Adds one record to each enabled index; a second record with an equal key throws, which
	 * aborts the reload and leaves loadFailed true.
	 */
	protected void loadRecordToMemory(final ReadOnlyRecord rec) throws DataRepositoryException
	{
		if ( null != pkRecords ) // do we have a pk?
		{
			// sanity check: duplicate pks?
			if( pkRecords.containsKey(rec) )
			{
				throw new DataRepositoryException("Got duplicate pks");
			}

			pkRecords.put(rec, rec);
		}

		if ( null != constraintRecords ) // do we have constraints
		{
			// sanity check: broken constraint?
			if( constraintRecords.containsKey(rec) )
			{
				throw new DataRepositoryException("Broken constraint");
			}

			constraintRecords.put(rec, rec);
		}

		if(maintainDataInMem)
		{
			records.add(rec);
		}

	}


	/**
	 * Once a load has succeeded, the cache is refreshed only when reload is called directly.
	 */
	protected synchronized void reloadIfNeeded() throws DataRepositoryException
	{
		if(loadFailed)
		{
			reload();
		}
	}

	protected boolean keepBuilding() { return true; }

	/**
	 * Meant to work for reps with pk only!!!
	 */
	public synchronized void store(final Record rec) throws DataRepositoryException
	{
		// update is tried first, then insert, then update again; each returns 0 when nothing was
		// written, so store returns silently if none succeeds. On a repository without a pk, both
		// updates always return 0.
		if ( update(rec) > 0 ) { return; }
		if ( insert(rec) > 0 ) { return; }
		if ( update(rec) > 0 ) { return; }
	}

	
    public synchronized int insert(final Record rec) throws DataRepositoryException
    {
        reloadIfNeeded();

    	int ret = 0;

    	// The insert is refused, returning 0 without reaching the engine, when a held record
    	// already matches on constraint fields or on pk fields.
    	final ReadOnlyRecord constR = findByConstraint(rec);

    	if ( null != constR )
    	{
    		return ret;
    	}

    	final ReadOnlyRecord pkR = findByPK(rec);

    	if ( null != pkR )
    	{
    		return ret;
    	}

    	
    	// Sequence and hash values are written into the caller's record before the engine insert,
    	// so the caller sees the generated values afterwards.
    	setSeq(rec);

        // Set hash sequence Numbers
        setHashSeq(rec);

        ret = dataStoreEngine.insert(rec);

    	if ( ret > 0 )
    	{
    		// The cache holds a cloned Record, not the caller's object.
    		final ReadOnlyRecord roRec = createNewInsertRecord(rec);
    		if(maintainDataInMem)
    		{
    			records.add(roRec);
    			sortRecordList();
    		}

    		if ( null != pkRecords )
    		{
    			pkRecords.put(roRec, roRec);
    		}

    		if ( null != constraintRecords )
    		{
    			constraintRecords.put(roRec, roRec);
    		}
    	}
    	
    	return ret;
    }
    

    /**
	 *
	 * @param rec
	 * @return number of updated rows
	 */
    public synchronized int update(final Record rec) throws DataRepositoryException
    {
        reloadIfNeeded();

    	int ret = 0;

    	// Only records already held under their pk are updated; anything else returns 0 without
    	// reaching the engine.
    	final ReadOnlyRecord pkR = findByPK(rec);

    	if ( null == pkR )
    	{
    		return ret;
    	}

    	ret = dataStoreEngine.update(rec);
    	
    	if ( ret > 0 )
    	{
    		final ReadOnlyRecord roRec = createNewInsertRecord(rec);

    		if(maintainDataInMem)
    		{
    			// The held object pkR is replaced by a fresh clone; with a comparator the list is
    			// re-sorted.
    			records.remove(pkR);
    			records.add(roRec);
    			sortRecordList();
    		}

    		if ( null != pkRecords )
    		{
    			pkRecords.remove(pkR);
    			pkRecords.put(roRec, roRec);
    		}

    		if ( null != constraintRecords )
    		{
    			// Removing the old pkR entry first drops its old constraint values before the
    			// updated record is keyed by its new ones.
    			constraintRecords.remove(pkR);
    			constraintRecords.put(roRec, roRec);
    		}
    	}
    	return ret;
    }

    public synchronized int delete(final Record rec) throws DataRepositoryException
    {
        reloadIfNeeded();

    	int ret = 0;

    	// As in update, a record not found in the cache by pk is not deleted in the engine.
    	final ReadOnlyRecord pkR = findByPK(rec);

    	if ( null == pkR )
    	{
    		return ret;
    	}

    	ret = dataStoreEngine.delete(rec);

    	if ( ret > 0 )
    	{
    		if(maintainDataInMem)
    		{
    			records.remove(pkR);
    		}

    		if ( null != pkRecords )
    		{
    			pkRecords.remove(pkR);
    		}

    		if ( null != constraintRecords )
    		{
    			constraintRecords.remove(pkR);
    		}
    	}
    	return ret;
    }


    /**
     * set Hash Sequence Number
     * @param rec
     * @throws DataRepositoryException
     */
    void setHashSeq (final Record rec)
    throws DataRepositoryException
    {
        try
        {
            if ( null != hashSeq )
            {
                 // Iterate on the entries in the hash table
                 final Iterator < Map.Entry <String, String> > entries = this.hashSeq.entrySet().iterator();


                 while(entries.hasNext())
                 {
                     final Map.Entry <String, String> entry = entries.next();

                     // Each source field's string value is hashed with Hashing.hashKey and stored
                     // as a long in the target field; any exception along the way is wrapped as
                     // DataRepositoryException.
                     final String from = entry.getKey().toString();
                     final String to   = entry.getValue().toString();


                     final String val = rec.getStringValue(from);
                     final long    hashVal = Hashing.hashKey(val);
                     rec.setLongValue(to, hashVal);
                 }
            }
        }
        catch(final Exception ex)
        {
            throw new DataRepositoryException(ex);
        }
    } // end setHashSeq


    void setSeq(final Record rec) throws DataRepositoryException
    {
    	// Each listed column gets the next value from sequenceMgr for this table and column,
    	// overwriting any value the caller set; copy sets sequence to null to skip this step.
    	if ( null != sequence && sequence.length > 0 )
		{
    		int seq = 0;
    		final int len = sequence.length;
    		for ( int idx = 0 ; idx < len; ++idx )
    		{
    		    final String fn = sequence[idx];
    		    seq = sequenceMgr.getSequence( TABLE_NAME, fn);
    		    rec.setLongValue(fn, seq);
    		}
		}
    }

	protected void sortRecordList()
	{
		if(this.recordsComparator != null)
		{
			Collections.sort(records, this.recordsComparator);
		}
	}

	/**
	 * Counts only the in-memory list, so it is 0 when maintainDataInMem is false.
	 */
	public int size() { return records.size(); }

	public String[] getConstraintFields()
	{
		return constraint;
	}

    protected ReadOnlyRecord createNewRecord(final Record aRecord)
    {
        return new ReadOnlyRecordImp(aRecord);
    }

    /**
     * clone declares a checked exception; sneakyThrow rethrows it unchanged without wrapping it or
     * declaring it.
     */
    protected ReadOnlyRecord createNewInsertRecord(final Record aRecord) {
		try {
			final Record tempRecord = (Record) aRecord.clone();
			return createNewRecord(tempRecord);
		} catch (Throwable e) {
            throw sneakyThrow(e);
		}
    }

    /**
     * Extension hook for subclasses; does nothing by default.
     */
    protected void internalInit(final Conf confi)
        throws Exception
    {
        // do nothing
    }

    /**
     * Two configuration shapes are accepted: a sequences section with optional per-sequence
     * overrides, or, when that section cannot be read, a flat sequence name list that uses only
     * the defaults.
     */
    private void initSequences ( final Conf configuration)
        throws DataRepositoryException
    {
        Conf confSequences = null;

        // First try to get new configuration (sequences list)
        try
        {
            confSequences = configuration.getConf("sequences");
			
        }
        catch ( ConfigurationException ex )
        {
            // Get sequence member
            this.sequence = configuration.getStringArray ("sequence","name");
        }

        // SequenceMgr is built only when some sequence is configured, and it uses POOL_NAME, so
        // init must set the pool before calling this method.
        if ( (confSequences!=null) || (this.sequence!=null && this.sequence.length>0) )
        {

            String seqTable = configuration.getString ("seq-table");
            String nextFreeSeqCol = configuration.getString ("next-free-seq-col");
            String resourceNameCol = configuration.getString ("resource-name-col");

            this.sequenceMgr = new SequenceMgr(this.POOL_NAME, seqTable, nextFreeSeqCol, resourceNameCol);
            // Top-level allocation-range, increment and initial-value default to 1, act as
            // defaults for every sequence, and are cast from long to int.
            int allocationRange = (int)configuration.getLong ("allocation-range", 1);
            int incrementBy = (int)configuration.getLong ("increment", 1);
            int initialValue = (int)configuration.getLong ("initial-value", 1);

            //Store into the sequenceMgr the three default values for initialValue, incrementBy, allocationRange
            this.sequenceMgr.setDefaultSettings( allocationRange, incrementBy, initialValue );

            // if the new configuration is used, we will need to copy the seqs members

            if (confSequences != null)
            {
                // Get sequence members
                Conf sequenceConf = null;
                String name = null;

                ArrayList<String> tmpSequence = new ArrayList<String>();

                final Iterator<Conf> sequences = confSequences.getConfs("sequence");
                while ( sequences.hasNext() )
                {
                    sequenceConf = sequences.next();
                    try
                    {
                        name = sequenceConf.getString("name");
                        tmpSequence.add(name);

                        try
                        {
                            // Each override is optional; the ConfigurationException raised for a
                            // missing key is ignored, so the default stays.
                            allocationRange = (int)sequenceConf.getLong("allocation-range");
                            this.sequenceMgr.setAllocationRange(this.TABLE_NAME, name, allocationRange);
                        }
                        catch (final ConfigurationException ex){}

                        try
                        {
                            incrementBy = (int)sequenceConf.getLong("increment");
                            this.sequenceMgr.setIncrementBy(this.TABLE_NAME, name, incrementBy);
                        }
                        catch (final ConfigurationException ex){}

                        try
                        {
                            initialValue = (int)sequenceConf.getLong("initial-value");
                            this.sequenceMgr.setInitialValue(this.TABLE_NAME, name, initialValue);
                        }
                        catch (final ConfigurationException ex){}
                    }
                     catch ( Exception ex )
                      {
                         // Any other failure for a sequence, such as an unreadable name, is
                         // wrapped as a ConfigurationException.
                         throw new ConfigurationException(ex);
                     }

                } // end while

                // Sequence names are kept in configuration order.
                this.sequence = tmpSequence.toArray(new String[0]);
            } //end case of new configuration
        }
    }

    @Override
    public String toString()
    {
        return new StringBuffer().append(getClass().getName())
                                 .append(" table:[").append(TABLE_NAME).append("]").toString();
    }

	@Override
	public void subscribe(final TopicMgr topicManager) {
		// Only an engine that implements TopicInterface is subscribed; otherwise nothing happens.
		if(this.dataStoreEngine instanceof TopicInterface) {
			topicManager.subscribe((TopicInterface) dataStoreEngine);
		}
	}


	@Override
    public void copy ( final DataRepository fromRepository )
    throws DataRepositoryException
    {

        // Ensure that during copy, no sequence will be used
        final Record recToAdd = this.newRecord();
        // Sequences are switched off so copied rows keep the source's values; the finally block
        // restores them even if the copy throws.
        final String[] tmpSequence = this.sequence;
        this.sequence = null;
        try
        {


        Collection <ReadOnlyRecord> recordsCollection;
        recordsCollection = fromRepository.getAllDataRecords();

        final Iterator < ReadOnlyRecord >  iter = recordsCollection.iterator();

        while ( iter.hasNext() )
        {
            final ReadOnlyRecord rec = iter.next();

            // Set values from repository
            Enumeration < String > en = recToAdd.getFieldsName();
            while ( en.hasMoreElements() )
            {
                final String fieldName = en.nextElement().toString();
                recToAdd.setFieldValue( fieldName, rec.getFieldValue(fieldName));
            }

            // Rows that insert refuses because their key or constraint is already held are skipped
            // without notice.
            this.insert( recToAdd );
        } // end while


        this.dataStoreEngine.sync();
        }
        finally
        {
        // Update the sequence value
        this.sequence = tmpSequence;
        }


        // Each sequence is rebuilt for this table; this sits after the finally block, so it runs
        // only when the copy succeeded.
        if ( null != this.sequence && this.sequence.length > 0 )
          {
              final int len = this.sequence.length;
              for ( int idx = 0 ; idx < len; ++idx )
              {
                  final String columnName = this.sequence[idx];
                  this.sequenceMgr.rebuildSequence(this.TABLE_NAME, columnName );
              }
          }
    }





	/**
	 * The generic cast lets a checked Throwable escape without a throws clause, and the
	 * RuntimeException return type lets callers write throw sneakyThrow(e).
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		throw (T) thrown;
	}



}// end class
