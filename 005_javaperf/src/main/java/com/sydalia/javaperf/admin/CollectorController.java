/*
 * Runs one admin operation on the collector while it is being constructed. controller picks the
 * operation and doOperation dispatches it to start, stop, setLogs, rollLogs or a plain status
 * check. The result is then reported through Log.log, together with a fresh isRunning probe. start
 * and rollLogs run an external program through ProcExec on a joined daemon thread, and isRunning
 * and stop reach the collector over a socket on the port given by AdminPlugIn.
 */
package com.sydalia.javaperf.admin;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.SocketMessage;
import com.sydalia.javaperf.util.io.Path;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

public class CollectorController extends AbstractController
{
  private String _operation;
  /**
   * Sent as the whole payload when isRunning probes the collector port.
   */
  private final String handShake = "AgentManager";
  /**
   * Relative path of the support zip, set only by rollLogs; the report prints it as a "+ SUPPORT:"
   * line when it is not null.
   */
  private String support;
  /**
   * Log paths relative to the working directory, null until setLogs succeeds; this field hides the
   * inherited logs list.
   */
  private String[] logs;
  /**
   * Copied from CommandProcessor.debug when the object is built, so a later change to that flag
   * does not reach this instance.
   */
  private boolean debug = CommandProcessor.debug;
  private static final String FILE_SEPARATOR = BootstrapProperties.getInstance().getProperty("file.separator");


  /**
   * The operation comes from the "-O" entry, and it is run and reported before the constructor
   * returns.
   */
  public CollectorController(HashMap hm)
  {
    controller(hm);
  }

  /**
   * The operation is assigned before controller(hm) runs, so s takes precedence over the "-O"
   * key; a null s falls back to the "-O" key.
   */
  public CollectorController(HashMap hm, String s)
  {
    _operation = s;
    controller(hm);
  }

  /**
   * Scans "logs" and "logs/sts/statistics" under the working directory and keeps accepted names
   * with their directory prefix, e.g. logs/j2ee_agent.log where the separator is "/". A directory
   * whose listing is null is skipped. Any exception returns false and leaves logs as it was,
   * because the array is only assigned after both directories are read.
   */
  public boolean setLogs()
  {
    ArrayList logFileNames = new ArrayList();
    String[] fileNames = null;
    String[] dirNames = {
      "logs",
      "logs" + FILE_SEPARATOR + "sts" + FILE_SEPARATOR + "statistics"
    };

    for (int i=0; i<dirNames.length; i++)
    {
      try
      {
        Path logdir = new Path(dirNames[i]);
        fileNames = logdir.list();

        if (fileNames != null)
        {
          for (int j=0; j<fileNames.length; j++)
          {
            if (acceptLog(fileNames[j]))
            {
              logFileNames.add(dirNames[i]+FILE_SEPARATOR+fileNames[j]);
            }
          }
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
        return false;
      }
    }

    logs = (String[])logFileNames.toArray(new String[0]);
    return true;
  }

  /**
   * Case-sensitive filter: "j2ee_server.log" and "j2ee.trc" pass, "j2ee_focalpoint.log" fails on
   * "focalpoint", and "server.log" fails on the prefix.
   */
  private boolean acceptLog(String fileName)
  {
    return fileName.startsWith("j2ee") &&
      fileName.indexOf("focalpoint")<0 &&
      (fileName.endsWith(".log") ||
        fileName.endsWith(".trc") ||
        fileName.endsWith(".debug"));
  }

  public String[] getLogs() throws ControllerException
  {
    return null;
  }

  public void setRunning(boolean running)
  {
  }

  /**
   * Counts the collector as running when a connection to localhost on the collector port opens and
   * the handshake is written; any exception gives false. Unlike stop, it does not use the
   * configured collector host.
   */
  public boolean isRunning()
  {
    boolean returnval = true;
    try
    {
      String gcp = String.valueOf(AdminPlugIn.getInstance().getCollectorPort());
      if (debug) {
        System.out.println("The Global Collector Port is : " + gcp);
      }

      Socket s = new Socket("localhost", Integer.parseInt(gcp));
      OutputStreamWriter osw = new OutputStreamWriter(s.getOutputStream());
      osw.write(handShake, 0, handShake.length());
      osw.close();
      s.close();
    }
    catch (Exception ue)
    {
      returnval = false;
    }

    return returnval;
  }

  public String getUniqueProcessID()
  {
    return "";
  }

  /**
   * The operation must be non-null, since doOperation calls equalsIgnoreCase on it. Probing
   * isRunning after the operation makes the report show the state that a start or stop left
   * behind.
   */
  public void controller(HashMap hm)
  {
    boolean returnStatus = false;
    String currentStatus = "";
    // When no operation string was given to the constructor, the "-O" entry decides the
    // operation.
    if(_operation == null){
       _operation = (String) hm.get("-O");
    }
    try
    {
      returnStatus = doOperation(hm);
      if (isRunning())
        currentStatus = "+ START";
      else currentStatus = "+ STOP";

      if (debug) {
        System.out.println("Reporting returnStatus: "+returnStatus );
        System.out.println("Reporting currentStatus: "+currentStatus );
        if (logs != null)
        {
          for (int x=0; x<logs.length; x++)
          {
            if (logs[x] != null) {
              System.out.println("Reporting log: "+logs[x] );
            }
          }
        }
      }

    }
    catch(ControllerException c)
    {
      c.printStackTrace();
    }
    finally {
      if (debug) System.out.println(support);
      Log.log(returnStatus, currentStatus, logs, support);
    }
    return ;
  }

  /**
   * Matching ignores case. An unknown operation returns false. "status" returns true without
   * acting and leaves the real state to controller's isRunning probe. A ControllerException from
   * any branch becomes false.
   */
  public boolean doOperation(HashMap hm) throws ControllerException
  {
    boolean Return = false;

    try{
        if(_operation.equalsIgnoreCase("start"))
        {
          Return = start();
        }
        else if(_operation.equalsIgnoreCase("stop"))
        {
          Return = stop();
        }
        else if(_operation.equalsIgnoreCase("log"))
        {
          Return = setLogs();
        }
        else if ( _operation.equalsIgnoreCase("support"))
        {
          Return = rollLogs();
        }
        else if ( _operation.equalsIgnoreCase("status"))
        {
          Return = true;
        }
    }
    catch(ControllerException e)
    {
       Return = false;
       if(debug)e.printStackTrace();
    }
    return Return;
  }

  /**
   * Trial run: the constructor starts the collector of the home ("-O" START) and reports, then
   * start is called once more.
   */
  public static void main(String[] args)
  {

    HashMap hm = new HashMap();
    hm.put("-O","START");
    hm.put("-i","54");
    hm.put("-k","petstore");
    hm.put("-L","59");
    hm.put("-T","JECOL");


    CollectorController cc = new CollectorController(hm);
    try{
       cc.start();
    }catch(ControllerException ce){ce.printStackTrace();}
  }

  /**
   * Runs infra/utils/zip, relative to the working directory, to pack the home's config and logs
   * and the logs/J2EE_Installer.log two directories above the home. The archive is
   * support/psje_jecol_ followed by the yyMMdd date in GMT and _support.zip. The command is a
   * String[], so ProcExec waits for zip to exit and join returns only after that. Any failure,
   * including an unset home, comes back as a ControllerException with the original message.
   */
  public boolean rollLogs() throws ControllerException
  {
    boolean state = true;
    SimpleDateFormat supportfilename_formatter = new SimpleDateFormat("yyMMdd");
    supportfilename_formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
    String supportfilename = "psje_jecol_" + supportfilename_formatter.format(new Date()) + "_support.zip";
    try
    {
      String home = BootstrapProperties.getInstance().getProperty("indepth.j2ee.home");

      if (home == null) {
        throw new ControllerException("Precise home must be set");
      }

      if(debug)System.out.println("Starting to Roll the Logs");

      ProcExec pe = new ProcExec();
      Thread t = new Thread(pe);
      String fs = com.sydalia.javaperf.util.io.Path.separator;
      String command = "infra" + fs + "utils" + fs + "zip";
      String recurse = "-r";
      String quiet = "-q";
      String filename = "support" + fs + supportfilename;
      String dir1 = home + fs + "config";
      String dir2 = home + fs + "logs";
      String dir3 = home + fs + ".." + fs + ".." + fs + "logs" + fs + "J2EE_Installer.log";
      // Set before the zip runs, so the report names this archive even if the zip then fails.
      support = "support" + fs + supportfilename;
      if(debug)System.out.println("Command is :" + command + recurse + quiet + filename + dir1 + dir2 + dir3);
      String[] commands = {command, recurse, quiet, filename, dir1, dir2, dir3};

      if(debug)
      {
        System.out.println("Starting to Roll the Logs");
        System.out.println("Command is: "+commands.toString());
      }
      pe.setCommand(commands);
      t.setDaemon(true);
      t.start();
      t.join();

    }
    catch (Exception e)
    {
      state = false;
      if (debug) {
        Trace.getInstance(getClass()).log(TraceLevel.FATAL,this, "Catastrophic Support Failure");
      }
      throw new ControllerException(e.getMessage());
    }
    return state;
  }

  /**
   * Launches home/bin/j2c and returns true only if isRunning succeeds afterwards. With a single
   * command string ProcExec does not wait for j2c to exit, so join returns as soon as the process
   * has been started.
   */
  public boolean start() throws ControllerException
  {
    boolean state = true;
    try
    {
        String home = BootstrapProperties.getInstance().getProperty("indepth.j2ee.home");

        if(debug && _operation.equalsIgnoreCase("start"))
        {
          System.out.println("Start Called in Collector Controller");
          System.out.println("Precise Home is: "+home);
        }

        ProcExec pe = new ProcExec();
        Thread t = new Thread(pe);
        pe.setCommand(home + Path.separator+"bin"+Path.separator+"j2c");
        t.setDaemon(true);
        t.start();
        t.join();
        if (isRunning()) {

        }
        else {
          state = false;
        }
    }
    catch (Exception e) {
      state = false;
      if(debug) Trace.getInstance(getClass()).log(TraceLevel.FATAL,this, "Catastrophic Launch Failure");
      throw new ControllerException(e.getMessage());
    }
    return state;
  }

  /**
   * An IOException is printed and replaced by a ControllerException without a message, which
   * doOperation turns into false.
   */
  public boolean stop() throws ControllerException
  {
    boolean Return = false;

    try
    {
      Return = sendCollectorStop();
    }
    catch(IOException e)
    {
      Return = false;;
      e.printStackTrace();
      throw new ControllerException();
    }

    return Return;
  }

  /**
   * Sends a fixed admin message to the configured collector host and port. A true result means
   * only that the send completed. On failure the IOException is rethrown with the host, the port
   * and the original message. The finally block cleans up the SocketMessage on both paths.
   */
  protected boolean sendCollectorStop() throws IOException
  {
    String string  = AdminPlugIn.getInstance().getCollectorHost();
    int    i = AdminPlugIn.getInstance().getCollectorPort();

    SocketMessage socketMessage = null;

    try
    {
      socketMessage = new SocketMessage(string, i);
      socketMessage.sendMessage("Admin       " + "ex:7001");
      return true;
    }
    catch (IOException e)
    {
      boolean flag2 = false;
      throw new IOException(
        "\nUnable to send collector command 'stop' to '"
        + string + ":" + i + ":" + "':\n"
        + "(" + e.getMessage() + ")\n"
        + "Ensure that the collector and "
        + "the application server are running.\n");
    }
    finally
    {
      if (socketMessage != null)
      {
        socketMessage.cleanup();
      }
    }

  }
}
