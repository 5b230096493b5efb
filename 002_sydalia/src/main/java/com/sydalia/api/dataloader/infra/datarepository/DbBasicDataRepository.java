package com.sydalia.api.dataloader.infra.datarepository;

import com.sydalia.api.dataloader.infra.datarepository.datastoreengine.TimedDataStoreEngine;
import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.ConfigurationException;
import com.sydalia.shared.util.time.I3Time;

import java.util.Date;

/**
 * This class implements the basic structure used for performing
 * delta-loading.
 *
 * <p> The basics it implements are the reloading if the database max update time
 * differs from the previous one, setting the operation time stamp in
 * insert,update,delete methods
 */
public class DbBasicDataRepository extends DbDataRepository
{
  /**
   * Field names are read from the data-store-engine conf during init; they stay null until init
   * has run.
   */
  protected String fnDeleted = null;
  protected String fnUpdated = null;
  protected String fnCreated = null;

  /** The maximal update time that was loaded in the previous load/reload */
  protected long m_prevDbMaxUpdateTime = 0;

  ////
  //// Constants
  ////
  public final static String DELETED_TRUE = "T";
  public final static String DELETED_FALSE = "F";

  public DbBasicDataRepository() throws DataRepositoryException
  {
  }

  public void init(Conf configuration) throws Exception
  {
    super.init(configuration);

    // Delta loading needs the engine's max update time, so any other engine type is rejected when
    // the repository is configured.
    if (!(dataStoreEngine instanceof TimedDataStoreEngine))
    {
      throw new ConfigurationException(
        "TimedDataStoreEngine must be used with a DbBasicDataRepository");
    }

    Conf dataStoreEngineConf = configuration.getConf("data-store-engine");
    fnDeleted = dataStoreEngineConf.getString(
      "deleted-field-name");
    fnUpdated = dataStoreEngineConf.getString(
      "update-field-name");
    fnCreated = dataStoreEngineConf.getString(
      "create-field-name");
  }

  /**
   * Reloads if the max update time changed or the previous load failed.
   *
   * @throws DataRepositoryException
   */
  public synchronized void reload() throws DataRepositoryException
  {
    // Check if need to reload
    long maxUpateTime = getDataStoreMaxUpdateTime(m_prevDbMaxUpdateTime);

    // A failed load forces a retry even when the update time has not changed.
    if ((m_prevDbMaxUpdateTime != maxUpateTime) || loadFailed)
    {

      super.reload();
      // The stored time advances only after super.reload() returns, so a reload that throws is
      // retried on the next call.
      m_prevDbMaxUpdateTime = maxUpateTime;
    }
  }

  /**
   * This method will reload only if there is something new to reload
   *
   * @return boolean
   * @throws DataRepositoryException
   */
  public synchronized boolean reloadWithStatus() throws DataRepositoryException
  {
    // Check if need to reload
    long maxUpateTime = getDataStoreMaxUpdateTime(m_prevDbMaxUpdateTime);

    // Unlike reload, this does not retry after a failed load; it reloads only when the update time
    // has changed.
    if (m_prevDbMaxUpdateTime != maxUpateTime)
    {
      super.reload();
      m_prevDbMaxUpdateTime = maxUpateTime;
      return true;
    }
    return false;
  }

  public synchronized int insert(Record rec) throws DataRepositoryException
  {
    // One timestamp feeds both the record fields and m_prevDbMaxUpdateTime, so the repository's
    // own write does not trigger a full reload on the next reload call.
    long updateTime = I3Time.getTime();
    Date now            = new Date(updateTime);
    // Created and updated times start out equal, and the record is marked as not deleted.
    rec.setDateValue(fnCreated, now);
    rec.setDateValue(fnUpdated, now);
    rec.setStringValue(fnDeleted, DbBasicDataRepository.DELETED_FALSE);
    int res = super.insert(rec);
    // The stored time is advanced only when at least one row was written.
    if (res > 0)  m_prevDbMaxUpdateTime = updateTime;
    return res;
  }

  public synchronized int update(Record rec) throws DataRepositoryException
  {
    long updateTime = I3Time.getTime();
    Date now            = new Date(updateTime);
    rec.setDateValue(fnUpdated, now);
    // An update also clears the deleted flag, so updating a soft-deleted record restores it.
    rec.setStringValue(fnDeleted, DbBasicDataRepository.DELETED_FALSE);
    int res = super.update(rec);
    if (res > 0) m_prevDbMaxUpdateTime = updateTime;
    return res;
  }

  public synchronized int delete(Record rec) throws DataRepositoryException
  {
    long updateTime = I3Time.getTime();
    Date now            = new Date(updateTime);
    rec.setDateValue(fnUpdated, now);
    // The row is kept and only flagged as deleted with the current time, so the change is picked
    // up as a newer update time on the next delta reload.
    rec.setFieldValue(fnDeleted, DbBasicDataRepository.DELETED_TRUE);
    // Deleting only marks the record as deleted
    int res = super.update(rec);
    if (res > 0) m_prevDbMaxUpdateTime = updateTime;
    return res;
  }

  private long getDataStoreMaxUpdateTime(long prevDbMaxUpdateTime)
  {
    // The previous maximum is passed to the engine, which derives the current maximum from it.
    return ( (TimedDataStoreEngine)dataStoreEngine).getMaxUpdateTime(
      prevDbMaxUpdateTime);
  }
}
