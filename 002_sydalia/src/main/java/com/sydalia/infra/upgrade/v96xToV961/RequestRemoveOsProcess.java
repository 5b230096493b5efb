/*
 * Serves one server-class request that clears OS load processing. It reads and discards the
 * request body and clears the main-thread flag. It then deletes the parameter rows tied to one
 * scheduled-event id, every scheduled event whose technology is 'OS', and OS-prefixed files in two
 * FocalPoint load folders. Last, it reports completion on the response stream.
 */
package com.sydalia.infra.upgrade.v96xToV961;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.communication.ServerClassInterface;
import com.sydalia.shared.util.dbms.I3DbFreeQuery;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.setup.ScriptOutputHandler;
import com.sydalia.shared.util.streams.EnhancedInputStream;

import java.io.File;

public class RequestRemoveOsProcess implements ServerClassInterface
{
   public static final String SERVICE_ID = "in-remove-os-pw-process";
   
   public void serverClassFunction (ServerClassDataInterface data) throws Exception
   {
      // The whole request body is consumed and dropped before any work, since this request carries
      // no input the handler uses.
      new EnhancedInputStream(data.getInputStream()).copyToNull();
      
      MainThread.setMainThread(false);
     
      removeOsLoadProcesses();
      
      ScriptOutputHandler.reportDone(data.getOutputStream());
   }

   private void removeOsLoadProcesses () throws PssInternalException
   {
      // The two parameter tables are cleared for the event id before the scheduled events table is
      // cleared by technology.
      runQuery("DELETE FROM PW_PWIP_INSTANCE_PARAM WHERE PWIP_PWSE_ID = 34");
      runQuery("DELETE FROM PS_PWEP_EVENT_PARAMETERS WHERE PWEP_PWSE_ID = 34");
      
      runQuery("DELETE FROM PS_PWSE_SCHEDULED_EVENTS WHERE PWSE_TECHNOLOGY = 'OS'");
      
      deleteOldLoadFiles("products/insight/FocalPoint/data_files/load");
      deleteOldLoadFiles("products/insight/FocalPoint/data_files/inLoad");
   }

   private void deleteOldLoadFiles (String path)
   {
      File folder = new File(path);
      
      File[] files = folder.listFiles();
      // listFiles returns null when the folder is missing or cannot be listed, so such a folder is
      // skipped rather than failing the request.
      if (files == null)
         return;
      
      // The match is a case-sensitive prefix test: "OS_123.dat" is deleted, while "os_123.dat" and
      // "XOS.dat" are kept.
      for (File file : files)
         if (file.getName().startsWith("OS"))
            file.delete();
   }

   private void runQuery (String query) throws PssInternalException
   {
      new I3DbFreeQuery(query).free();
   }
}
