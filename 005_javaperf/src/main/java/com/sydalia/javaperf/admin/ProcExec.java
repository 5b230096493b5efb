package com.sydalia.javaperf.admin;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.io.IOException;
import java.io.InputStream;

/**
 * Runnable that executes either one command string or an argument array; the string form is used
 * whenever it was set.
 */
public class ProcExec implements Runnable
{

  /**
   * Static, so the failure marker -1 is shared by all instances and is never reset to zero.
   */
  private static int state;

  private String _command;
  private String[] _commands;
  private boolean debug = CommandProcessor.debug;

  public void executeCommand(String script, boolean waitForIt) throws ControllerException
  {
    executeCommand(script, null, waitForIt);
  }

  public static int getProcessState(){
    return state;
  }

  private static void drain(final InputStream in)
  {
    Thread t = new Thread(new Runnable() {
      public void run() {
        byte[] buf = new byte[4096];
        try {
          while (in.read(buf) != -1) { }
        } catch (IOException e) {
        } finally {
          try { in.close(); } catch (IOException e) { }
        }
      }
    });
    t.setDaemon(true);
    t.start();
  }

  public void setCommand(String s)
  {
    _command = s;
  }

  public void setCommand(String[] s)
  {
     _commands = s;
  }

  public void run()
  {
    try{
      if(_command == null)
        executeCommands(_commands, true);
      else
        executeCommand(_command, true);
    }catch(Exception e)
    {
      state = -1;
      if(debug)e.printStackTrace();
    }
  }

    /**
     * executeCommands implements the actual exec statement.
     * @param commands java.lang.String[] the command and its arguments
     * @param waitForIt whether the exec call should wait for the process to
     * terminate before returning
     * @exception ControllerException
     */
    public void executeCommands(String[] commands, boolean waitForIt) throws ControllerException {
	Process process = null;
	Process childOne = null;
	int exitValue = 0;
        try {
	    // The array form passes each element as a separate argument, so paths containing spaces
	    // need no quoting.
	    childOne = Runtime.getRuntime().exec(commands);
	    if (waitForIt) {
        		drain(childOne.getInputStream());
        		drain(childOne.getErrorStream());
        		exitValue = childOne.waitFor();
       }
	}catch(IOException e){
      Trace.getInstance(getClass()).log(TraceLevel.FATAL, this, "IOException: " + e.getMessage(), e);
      throw new ControllerException(e.getMessage());
    } catch(Exception e) {
	    StringBuffer temp = new StringBuffer
		("[executeCommand] Unknown error during execution of '");

      temp.append("'");
	    try {
      		// process is never assigned, so this always throws and the message falls back to "Exec
      		// process failed to start".
      		temp.append(" Exec Exited with error: " + process.exitValue());
	    } catch (Exception ie) {
		temp.append("Exec process failed to start");
	    }
	    if (null != e.getMessage()) {
        temp.append(" Additional information: ");
        temp.append(e.getMessage());
	    }
	    Trace.getInstance(getClass()).log(TraceLevel.DEBUG, this, temp.toString());

      throw new ControllerException(e.getMessage());
	}
    }



    /**
     * executeCommand implements the actual exec statement.
     * @param script java.lang.String
     * @param arguments java.lang.String[]
     * @param waitForIt not used; the started process is not waited for
     * @exception ControllerException
     */
    public void executeCommand(String script, String[] arguments, boolean waitForIt)
	throws ControllerException {
	Process process = null;
	String[] execString = null;
        try {
          	// Each word goes to exec on its own: quotes in one command string stay in the program's
          	// name on Unix, where it is then not found.
          	execString = new String[arguments == null ? 1 : arguments.length + 1];
          	execString[0] = script;
          	if(arguments!=null)
          	{
            	System.arraycopy(arguments, 0, execString, 1, arguments.length);
          	}

          	// The started process is not waited for and its exit value is not checked.
          	Runtime.getRuntime().exec(execString);
    }catch(IOException e){
      Trace.getInstance(getClass()).log(TraceLevel.FATAL, this, "IOException: " + e.getMessage(), e);
      throw new ControllerException(e.getMessage());
    } catch(Exception e) {
	    StringBuffer temp = new StringBuffer
		("[executeCommand] Unknown error during execution of '");

        temp.append(script);
	temp.append("'");
	    try {
      	        temp.append(" Exec Exited with error: " + process.exitValue());
	    } catch (Exception ie) {
		temp.append("Exec process failed to start");
	    }
	    if (null != e.getMessage()) {
                temp.append(" Additional information: ");
                temp.append(e.getMessage());
	    }
	    Trace.getInstance(getClass()).log(TraceLevel.DEBUG, this, temp.toString());

      throw new ControllerException(e.getMessage());
	}
    }
}
