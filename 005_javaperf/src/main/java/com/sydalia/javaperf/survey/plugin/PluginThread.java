/*
 * Runs survey commands on one background thread, one at a time. A caller's executeCommand stores
 * the command and its arguments, sets a flag under the lock and notifies; run wakes, clears the
 * flag and calls runCommand. runCommand records each known command's progress through
 * StatusManager around the abstract action a subclass supplies. stopPlugin ends the loop after any
 * command that is already running.
 */
package com.sydalia.javaperf.survey.plugin;

import com.sydalia.javaperf.survey.interfaces.AdminInterface;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

public abstract class PluginThread extends Thread {


  /**
   * flag_getData marks a pending command and is changed under lock. runPlugin keeps the loop alive
   * until stopPlugin clears it.
   */
  protected boolean flag_getData = false;
  protected boolean runPlugin = true;
  protected Object lock = new Object();
  /**
   * The pending command code and its arguments. Each call overwrites them, so only the latest
   * submission is kept if two arrive before the thread runs.
   */
  protected int command = -1;
  protected String args[] = null;
  protected static final char CR = 13;
  protected static final char LF = 10;
  protected static final String CRLF = "\r\n";
  protected static String host = "";
  protected static int port = 0;

  public PluginThread() {}

  public abstract void getData() throws Exception;

  public abstract void init() throws Exception;

  public abstract void collectStartSlice() throws Exception;

  public abstract void collectEndSlice() throws Exception;

  public abstract void cancelSlice() throws Exception;

  public abstract void applyConfig() throws Exception;

  public abstract void applyConfigCumulativeWithFile(String s) throws Exception;

  public abstract void postStatus() throws Exception;

  /**
   * The notify wakes a waiting thread so it can see runPlugin false and exit. A command that was
   * submitted but has not started is then never run.
   */
  public void stopPlugin() {
    synchronized(lock) {
      runPlugin = false;
      lock.notify();
    }
  }

  /**
   * Fields are written before the flag is raised, so run sees the new command once it observes the
   * flag.
   */
  public void executeCommand(int command, String args[]) {
    this.command = command;
    this.args = args;
    synchronized(lock) {
      flag_getData = true;
      lock.notify();
    }
  }

  /**
   * Each known command saves a PROCESSING status with the current start time and "NA" completion
   * before its action runs. After the action it saves SUCCESS with the completion time. Any
   * exception skips the rest, including postStatus, and saves FAILED with the exception's message
   * instead.
   */
  public void runCommand() {
    try {
      switch(command) {
        case AdminInterface.COLLECT_START_SLICE:
					StatusManager.setCommand("Start");
					StatusManager.setStartTime(StatusManager.getTime());
					StatusManager.setCompletionTime("NA");
					StatusManager.setResult(StatusManager.PROCESSING);
					StatusManager.setMessage("NA");
					StatusManager.saveStatus();
					collectStartSlice();
					StatusManager.setCompletionTime(StatusManager.getTime());
					StatusManager.setResult(StatusManager.SUCCESS);
					StatusManager.setMessage("NA");
					StatusManager.saveStatus();
					break;

        case AdminInterface.COLLECT_END_SLICE:
					StatusManager.setCommand("Stop");
					StatusManager.setStartTime(StatusManager.getTime());
					StatusManager.setCompletionTime("NA");
					StatusManager.setResult(StatusManager.PROCESSING);
					StatusManager.setMessage("NA");
					StatusManager.saveStatus();
					collectEndSlice();
					StatusManager.setCompletionTime(StatusManager.getTime());
					StatusManager.setResult(StatusManager.SUCCESS);
					StatusManager.setMessage("NA");
					StatusManager.saveStatus();
					break;

        case AdminInterface.CANCEL_COLLECT_SLICE:
					StatusManager.setCommand("Cancel");
					StatusManager.setStartTime(StatusManager.getTime());
					StatusManager.setCompletionTime("NA");
					StatusManager.setResult(StatusManager.PROCESSING);
					StatusManager.setMessage("NA");
					StatusManager.saveStatus();
					cancelSlice();
					StatusManager.setCompletionTime(StatusManager.getTime());
					StatusManager.setResult(StatusManager.SUCCESS);
					StatusManager.setMessage("NA");
					StatusManager.saveStatus();
					break;

        case AdminInterface.APPLY_AUTO_CONFIG:
					StatusManager.setCommand("Configure");
					StatusManager.setStartTime(StatusManager.getTime());
					StatusManager.setCompletionTime("NA");
					StatusManager.setResult(StatusManager.PROCESSING);
					StatusManager.setMessage("NA");
					StatusManager.saveStatus();
					applyConfig();
					StatusManager.setCompletionTime(StatusManager.getTime());
					StatusManager.setResult(StatusManager.SUCCESS);
					StatusManager.setMessage("NA");
					StatusManager.saveStatus();
					break;

        case AdminInterface.APPLY_AUTO_CONFIG_WITH_FILE:
					// This check throws before the status is updated, so the FAILED record keeps
					// the previous command name and start time.
					if(args == null || args[0] == null)
						throw new Exception("Internal Error: APPLY_AUTO_CONFIG_WITH_FILE command called with null file argument");
					StatusManager.setCommand("Configure");
					StatusManager.setStartTime(StatusManager.getTime());
					StatusManager.setCompletionTime("NA");
					StatusManager.setResult(StatusManager.PROCESSING);
					StatusManager.setMessage("NA");
					StatusManager.saveStatus();
					applyConfigCumulativeWithFile(args[0]);
					StatusManager.setCompletionTime(StatusManager.getTime());
					StatusManager.setResult(StatusManager.SUCCESS);
					StatusManager.setMessage("NA");
					StatusManager.saveStatus();
					break;

        // An unknown code leaves the status fields untouched, but postStatus still runs
        // afterwards.
        default:
					unknownCommand();
					break;
      }
      postStatus();
    } catch(Exception ex) {
	try 
	{
    	 ex.printStackTrace();
    	 // ex.getMessage() may be null, for example when SurveyPlugin's collect wraps a throwable
    	 // without a message.
    	 StatusManager.setCompletionTime(StatusManager.getTime());
    	 StatusManager.setResult(StatusManager.FAILED);
    	 StatusManager.setMessage(ex.getMessage());
	     StatusManager.saveStatus();
    } 
	catch(Exception ayex) 
	{
		Trace.getInstance(getClass())
					  .log(TraceLevel.ERROR,this,"Cannot save the status file",ayex);
    }
    }
  }

    /**
     * Subclasses may override this; by default it only logs.
     */
    public void unknownCommand() 
	{
		Trace.getInstance(getClass())
				.log(TraceLevel.ERROR, this, "Unknown Command");
	}

    /**
     * Keeps serving commands until stopPlugin is called. Being interrupted while waiting is only
     * logged and does not end the loop.
     */
    public void run() 
	{
		Trace.getInstance(getClass())
				.log(TraceLevel.VERBOSE,this,"The survey thread has been launched");
		while (runPlugin) 
		{
		  if(flag_getData) 
		  {
		       // The flag is cleared before the command runs, so a command submitted during
		       // runCommand is picked up on the next pass.
		       synchronized(lock) 
		       {
		            flag_getData = false;
		       }
		       runCommand();
		   } 
		   else 
		   {
		       try 
			   {
					Trace.getInstance(getClass())
							.log(TraceLevel.VERBOSE,this,"Survey Plugin Going into wait");
		
					synchronized(lock) 
					{
		            	// The wait has no loop, so a spurious wakeup just goes around the outer loop.
		            	if(!flag_getData)
		            		lock.wait();
					}
		       } 
			   catch(InterruptedException ex) 
			   {
					// After an interrupt the loop goes on, so stopPlugin is the only way to end
					// the thread.
					Trace.getInstance(getClass())
							.log(TraceLevel.ERROR,
							new StringBuffer().append("Survey Plugin Thread recd an Interruptedexception while waiting for a request")
							.append(ex.getMessage()).toString(), ex);
		            ex.printStackTrace();
		        }
				Trace.getInstance(getClass())
						.log(TraceLevel.VERBOSE,this,"Survey Plugin Coming out of wait");
		   }
		}
    }

}
