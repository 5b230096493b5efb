package com.sydalia.shared.util.sync.DataProvider;

import com.sydalia.shared.util.exception.PssInternalException;

import java.sql.Timestamp;
import java.util.Iterator;

/**
 * The source side of a table synchronization.
 */
public interface SrcDbAccessInterface extends DbAccessInterface {

   /**
    * @return the latest update time of the source rows
    */
   public Timestamp getSrcMaxUpdateTime() throws PssInternalException;

   /**
    * The row type is left to the implementation, so callers must know which class to cast to.
    */
   public Iterator<?> getAllRows() throws PssInternalException;

   /**
    * @return the rows updated since the time
    */
   public Iterator<?> getUpdatedRows(Timestamp from) throws PssInternalException;

   /**
    * Deletes for good the rows deleted since the time.
    * @return the number of rows deleted
    */
   public int purgeDeleted(Timestamp from) throws PssInternalException;

   /**
    * @return the number of rows, deleted ones too when includeDeleted is set
    */
   public Integer countAll(boolean includeDeleted) throws PssInternalException;
}
