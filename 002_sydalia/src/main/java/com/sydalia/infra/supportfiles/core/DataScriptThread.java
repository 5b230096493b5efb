package com.sydalia.infra.supportfiles.core;

import com.sydalia.infra.supportfiles.SupportLogger;

/**
 * This is a wrapper for <code>DataScript</code> running as a thread.
 * It merely caputures the running status of the script.
 * Note, that all errors are reported to the support logger and not reported back for the caller,
 * the only way a thread knows that the <code>DataScript</code> was done is when <code>finished()</code> is called.
 */
public class DataScriptThread implements Runnable
{
   //
   // Members.
   //

   /**
    * The running Data Script.
    */
   private DataScript m_script;

   /**
    * The folder where to put the script output.
    */
   private String m_folder;

   /**
    * True if the script was executed.
    */
   private boolean m_done = false;

   //
   // Methods.
   //

   /**
    * Create a DataScriptThread for the given script.
    * @param script the script to run.
    * @param folder the folder where to put the script output.
    */
   public DataScriptThread(DataScript script, String folder)
   {
      m_script = script;
      m_folder = folder;
   }

   /**
    * Run the script. This is the actual code which is run by the thread.
    */
   public void run()
   {
      try
      {
         // Any Throwable from invoke is logged and swallowed, so the caller only learns of
         // completion through finished().
         m_script.invoke(m_folder);
      }
      catch (Throwable e)
      {
         SupportLogger.config(e, "error running script(" + m_script.getId() + ")");
      }
      // m_done is set even when the script fails; it means the run ended, not that it succeeded.
      m_done = true;
   }

   /**
    * True if the script was run.
    * @return true if the script was run.
    */
   public boolean finished()
   {
      // m_done is not volatile, so a thread that polls this may not see the update promptly.
      return m_done;
   }

   /**
    * Get the running DataScript.
    * @return the DataScript.
    */
   public DataScript getScript()
   {
      return m_script;
   }
}
