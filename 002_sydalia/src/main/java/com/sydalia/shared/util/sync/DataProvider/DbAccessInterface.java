package com.sydalia.shared.util.sync.DataProvider;

import com.sydalia.shared.util.controller.verify.TaskParameters;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * The side of a table synchronization that reads or writes a table, in one transaction.
 */
public interface DbAccessInterface {

   /**
    * The transaction methods are meant to run as open, then commit or cancel, then cleanup.
    */
   public boolean isValid();

   /**
    * @return whether the synchronization depends on other tasks
    */
   public boolean setDependencies(TaskParameters taskParameters);

   public void openTransaction() throws PssInternalException;

   public void commitTransaction() throws PssInternalException;

   public void cancelTransaction() throws PssInternalException;

   public void cleanup() throws PssInternalException;
}
