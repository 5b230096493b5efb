package com.sydalia.shared.util.dbms;

import com.sydalia.shared.retriever.RetrieverException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.requests.progress.process.GuiInteractiveWrapperStandardLog;
import com.sydalia.shared.util.ui.UiMessage;

/**
 * this is an implementation of a test for a db server. 
 * it runs a check query in order to verify that the connection details are correct. 
 */
public abstract class DbConnectionVerify extends GuiInteractiveWrapperStandardLog {

protected abstract void runCheckQuery() throws PssInternalException;

protected abstract String getConnectionDescription();

/**
 * constructor
 */
public DbConnectionVerify(GuiApi guiApi, Logger parentLogger) {
   super(guiApi, parentLogger);
   // Ignore is turned off for this check, so a failed connection cannot be ignored and passed
   // over; handleSkipIgnore below is left empty for the same flow.
   setIncludeIgnore(false);
   }

// ---------------------------------- 
protected void handleSkipIgnore(PssInternalException e) throws PssInternalException {}

// ---------------------------------- 
protected void doUnsafeProcess() throws PssInternalException {
   // display message that we are trying to connect to db
   UiMessage msg = new UiMessage(17621);
   // The description is read again for the failure message, so it should give the same text on
   // each call.
   msg.setParameter("name", this.getConnectionDescription());
   GuiApiProgress.updateProgressMessage(this.getGuiApi(), msg);
  
   try {
      // run the check query
      this.runCheckQuery();
      }
   catch (PssInternalException e) {
      // Any PssInternalException from the check query is wrapped with error 17620, so callers
      // always see a RetrieverException carrying the "name" and "internal" parameters; the
      // original stays as the cause.
      RetrieverException toThrow = new RetrieverException("open connection for DBMS " + this.getConnectionDescription() + " failed", e);
      toThrow.setErrorNumber(17620);
      toThrow.setParameter("name", this.getConnectionDescription());
      toThrow.setParameter("internal", e.getMessage());
      throw toThrow;
      }           
   }   
}
