package com.sydalia.api.dataloader.infra.datarepository;

import com.sydalia.api.dataloader.infra.record.ReadOnlyRecord;
import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.topic.TopicMgr;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.Configurable;

import java.util.Collection;

/**
 * A "Data Repository", or shortly - Repository, is an object that embeds
 * a CRUD of Records.
 */

public abstract class DataRepository implements Configurable
{
  abstract public void init(Conf configuration) throws Exception;

  abstract public Record newRecord();

  abstract public Collection<ReadOnlyRecord> getAllDataRecords() throws
      DataRepositoryException;

  /**
   * find record by PK only !
   *
   * @param rec ReadOnlyRecord
   * @return ReadOnlyRecord
   * @throws DataRepositoryException
   */
  abstract public ReadOnlyRecord findByPK(ReadOnlyRecord rec) throws
      DataRepositoryException;

  /**
   * Looks up a record by its constraint fields, which identify it apart from the PK.
   */
  abstract public ReadOnlyRecord findByConstraint(ReadOnlyRecord rec) throws
      DataRepositoryException;

  /**
   * Implementations may skip the reload when nothing has changed in the store.
   */
  abstract public void reload() throws DataRepositoryException;

  /**
   * Stores a record with an already defined PK.
   *
   * @param rec Record
   * @throws DataRepositoryException
   */
  abstract public void store(Record rec) throws DataRepositoryException;

  /**
   * Returns a count; callers treat a value greater than zero as a successful write.
   */
  abstract public int insert(Record rec) throws DataRepositoryException;

  abstract public int update(Record rec) throws DataRepositoryException;

  abstract public int delete(Record rec) throws DataRepositoryException;

  abstract public int size();

  abstract public void subscribe(TopicMgr topicMgr);

  /**
   * Takes its contents from another repository instead of loading them.
   */
  abstract public void copy(DataRepository source) throws DataRepositoryException;
}
