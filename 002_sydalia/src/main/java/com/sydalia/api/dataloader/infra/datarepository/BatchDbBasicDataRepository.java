package com.sydalia.api.dataloader.infra.datarepository;

import com.sydalia.api.dataloader.infra.record.ReadOnlyRecord;
import com.sydalia.api.dataloader.topic.TopicException;
import com.sydalia.api.dataloader.topic.TwoPhaseCommitTopicInterface;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.ConfigurationException;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Use BatchDbDataStore instead.
 *
 * @deprecated
 */
@Deprecated 
public class BatchDbBasicDataRepository extends DbBasicDataRepository
    implements TwoPhaseCommitTopicInterface
{
  /**
   * Holds a copy of each record inserted since the last store; reload serves these from memory
   * instead of reading the database.
   */
  protected List<ReadOnlyRecord> unstoredRecords = new LinkedList<ReadOnlyRecord>();
  /**
   * Value that dbInsert reports for a queued record.
   */
  private static final int OK_RETURN_STATUS = 1;

  protected long batchSize;

  public BatchDbBasicDataRepository() throws DataRepositoryException
  {
  }

  /**
   * Reads the batch size, then always throws, so this repository cannot be configured at all.
   */
  protected void internalInit(Conf conf) throws Exception
  {
    super.internalInit(conf);
    // With no batch-size configured the limit is Long.MAX_VALUE, which no count can reach.
    batchSize = conf.getLong("batch-size", Long.MAX_VALUE);
    
    throw new ConfigurationException("This class is deprected. use BatchDbDataStore ");
  }

  public void doPrepare() throws TopicException
  {
  }

  public void doRollback() throws TopicException
  {
  }

  public void doCommit() throws TopicException
  {
  }

  /**
   * INTERNAL USE ONLY.
   *
   * @param rec
   * @throws DataRepositoryException always, deleting is not supported
   */
  int dbDelete(ReadOnlyRecord rec) throws DataRepositoryException
  {
    throw new DataRepositoryException("Unimplemented method.");
  }

  /**
   * INTERNAL USE ONLY. Keeps a copy of the record until it is stored.
   *
   * @param rec
   * @return OK_RETURN_STATUS
   * @throws DataRepositoryException
   */
  int dbInsert(ReadOnlyRecord rec) throws DataRepositoryException
  {
    // A clone is queued so later changes the caller makes to rec do not affect the queued copy.
    unstoredRecords.add((ReadOnlyRecord) rec.clone());
    return OK_RETURN_STATUS;
  }

  /**
   * Loads all the records that were not stored yet into memory.
   *
   * @throws DataRepositoryException
   */
  protected void internalReload() throws DataRepositoryException
  {
    // Only records still in the queue are loaded; rows already in the database are not read.
    Iterator<ReadOnlyRecord> iter = unstoredRecords.iterator();
    while (iter.hasNext())
    {
      ReadOnlyRecord rec = iter.next();
      loadRecordToMemory(rec);
    }
  }

  /**
   * INTERNAL USE ONLY.
   *
   * @param rec
   * @throws DataRepositoryException always, updating is not supported
   */
  int dbUpdate(ReadOnlyRecord rec) throws DataRepositoryException
  {
    throw new DataRepositoryException("Unimplemented method.");
  }
}
