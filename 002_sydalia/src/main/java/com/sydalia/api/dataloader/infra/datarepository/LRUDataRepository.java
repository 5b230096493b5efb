/*
 * Keeps a size-capped cache on top of its parent repository. Loading stops once maxSize records
 * are held. When records have been left out or evicted, a lookup that misses in memory falls back
 * to the data store engine. Inserts and records fetched this way can trigger eviction, which sorts
 * by the records comparator and drops the first dropAmount entries. Records are wrapped in
 * TimeStampRecordWrapper and restamped on each lookup hit.
 */
package com.sydalia.api.dataloader.infra.datarepository;

import com.sydalia.api.dataloader.infra.record.ReadOnlyRecord;
import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.ConfigurationException;

import java.util.Collections;

public class LRUDataRepository extends DbBasicDataRepository
{
	protected long maxSize;
	protected long dropAmount;

	protected boolean anyRemove;

	
	public LRUDataRepository()
	throws DataRepositoryException
	{
		super();
		// Refresh registration is off by default here; a do-refresh setting in the configuration
		// still overrides it.
		DO_REFRESH_POLICY = false;
	}
	
	
	public void init(final Conf configuration)
		throws Exception
	{
		super.init(configuration);

		maxSize = configuration.getLong("maximum-size", Long.MAX_VALUE);
		dropAmount = configuration.getLong("drop-amount", 0);

		// A drop amount larger than the cap is rejected; with the defaults the cap is
		// Long.MAX_VALUE and eviction drops nothing.
		if ( maxSize < dropAmount )
		{
			throw new ConfigurationException("In DataRepository \"" +
												configuration.getHeader() +
												"\" drop amount (" +
												dropAmount + ") is bigger then maximum size (" +
												maxSize + ")");
		}
	}

	/**
	 * With maximum-size 3 and a fourth row available, the check before that row sees size 3, stops
	 * the load, and sets anyRemove so later misses consult the data store.
	 */
	protected boolean keepBuilding()
	{
		final boolean keepBuilding = size() < maxSize;
		anyRemove = !keepBuilding;
		return keepBuilding;
	}

	public synchronized ReadOnlyRecord findByPK(final ReadOnlyRecord rec) throws DataRepositoryException
	{
		reloadIfNeeded();

		ReadOnlyRecord ret = null;

		if ( null != pkRecords ) // do we have a pk?
		{
			ret = super.findByPK(rec);

			// Until something has been left out or evicted, a memory miss is final and the
			// database is not queried.
			if ( null == ret && anyRemove )
			{
				ret = dbFindByPK(rec);
			}
		}

		if ( ret != null )
		{
			restampRecord(ret);
		}

		return ret;
	}


	public synchronized ReadOnlyRecord findByConstraint(final ReadOnlyRecord rec) throws DataRepositoryException
	{
		reloadIfNeeded();

		ReadOnlyRecord ret = null;

		if ( null != constraintRecords ) // do we have constraints
		{
			ret = super.findByConstraint(rec);

			if ( null == ret && anyRemove )
			{
				ret = dbFindByConstraint(rec);
			}
		}

		if ( ret != null )
		{
			restampRecord(ret);
		}

		return ret;
	}



	protected synchronized ReadOnlyRecord dbFind(final ReadOnlyRecord onlyRecord, final String[] byFields)
		throws DataRepositoryException
	{
		ReadOnlyRecord rec = null;

		final Record bRec = this.dataStoreEngine.find(onlyRecord,byFields);

		if ( bRec != null )
		{
			rec = createNewRecord(bRec);

			if ( null != pkRecords ) // do we have a pk?
			{
				// sanity check: duplicate pks?

				if( pkRecords.containsKey(rec) )
				{
					throw new DataRepositoryException("Got duplicate pks");
				}

				pkRecords.put(rec, rec);
				if ( null != constraintRecords ) // do we have constraints
				{

					// sanity check: broken constraint?

					if( constraintRecords.containsKey(rec) )
					{
						throw new DataRepositoryException("Broken constraint");
					}

					constraintRecords.put(rec, rec);
				}

				// Eviction runs after the fetched record joins the key maps but before it joins
				// the list, so it cannot be dropped from the list in this pass.
				removeOldRecords();


				if(maintainDataInMem)
				{
					records.add(rec);
					sortRecordList();
				}
			}
		}

		return rec;
	}

	protected synchronized ReadOnlyRecord dbFindByPK(final ReadOnlyRecord rec) throws DataRepositoryException
	{
		return dbFind(rec, pk);
	}


	protected synchronized ReadOnlyRecord dbFindByConstraint(final ReadOnlyRecord rec) throws DataRepositoryException
	{
		return dbFind(rec, constraint);
	}


	public synchronized int insert(final Record rec)
		throws DataRepositoryException
	{
		final int ret = super.insert(rec);

		if ( ret > 0 && removeOldRecords() )
		{
			sortRecordList();
		}

		return ret;
	}


	protected boolean removeOldRecords() throws DataRepositoryException
	{
		boolean removed = false;

		if ( size() >= maxSize )
		{
			removed = true;
			anyRemove = true;

			this.dataStoreEngine.sync();

			// The comparator decides which records count as oldest: after sorting, the first
			// dropAmount records are removed from the list and from both key maps.
			Collections.sort(this.records, this.recordsComparator);

			for ( int i = 0; i < dropAmount; i++ )
			{
 				final Object temp  = records.remove(0);
				if ( null != pkRecords )
				{
					pkRecords.remove(temp);
				}

				if ( null != constraintRecords )
				{
					constraintRecords.remove(temp);
				}
			}
		}

		return removed;
	}

	/**
	 * The cast relies on every held record coming from createNewRecord below, which wraps it in
	 * TimeStampRecordWrapper.
	 */
	protected void restampRecord( final ReadOnlyRecord aRecord)
	{
		((TimeStampRecordWrapper)aRecord).restamp();
	}

        protected ReadOnlyRecord createNewRecord(final Record aRecord)
        {
            return new TimeStampRecordWrapper(aRecord);
        }
	
	

}// end class
