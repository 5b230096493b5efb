/*
 * The concrete survey thread: it writes begin and end snapshots of the runtime agent's class
 * instance data to files, and it applies instrumentation configuration. A start slice backs up
 * earlier survey .ser files, turns correlation on and writes a begin snapshot as a .ser.new file.
 * An end slice writes an end snapshot, turns correlation off, then purges the backups and drops
 * the .new suffix. Any failure, and also cancelSlice, puts the .bak files back and deletes pending
 * .ser.new files. The type field links the slice methods to collect and getOutputFilename.
 */
package com.sydalia.javaperf.survey.plugin;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.runtime.CalleeConditionalType;
import com.sydalia.javaperf.runtime.ClassInstanceData;
import com.sydalia.javaperf.runtime.ClientType;
import com.sydalia.javaperf.runtime.RuntimeAgent;
import com.sydalia.javaperf.survey.SurveyPlugIn;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.ConfigManager;
import com.sydalia.javaperf.util.Pattern;
import com.sydalia.javaperf.util.SystemConfiguration;
import com.sydalia.javaperf.util.io.OutputStreamUtilities;
import com.sydalia.javaperf.util.io.Path;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPOutputStream;

public class SurveyPlugin extends PluginThread 
{
  /**
   * The output directory, set in init. Every file scan and output name is built from it, so init
   * must run first.
   */
  public String filepath = "";
  public static final String UNDERSCORE = "_";
  public static final String PREFIX = "survey";
  public static final String EXTENSION = ".ser";
  public static final String NEW = ".new";
  public static final String TYPE_BEGIN = "begin";
  public static final String TYPE_END = "end";
  public static final String FILE_SEPARATOR = BootstrapProperties.getInstance().getProperty("file.separator");
  /**
   * Either "begin" or "end", set by the slice methods before getData. Only "begin" turns
   * correlation on.
   */
  public String type = "";
  private static final int BUFFER_SIZE = 0x400000;
  private static final Trace trace = Trace.getInstance(SurveyPlugin.class);

  
  /**
   * On failure, correlation is switched off through a fresh agent connection and the exception is
   * rethrown, so runCommand records FAILED.
   */
  public void getData()
  	throws Exception
  {
    String filename = null;
    try
    {
      filename = getOutputFilename();
      collect(filename);
    }
    catch(Exception ex)
    {
	Trace.getInstance(getClass()).log(TraceLevel.ERROR, this, (new StringBuffer()).append("Error in getting survey data ").append(ex.getMessage()).toString(), ex);
      ex.printStackTrace();
      setCorrelation(null, false);
      throw ex;
    }
  }

  /**
   * Stream layout after the optional GZIP wrapping: a leading null, then a name, class and value
   * for "timestamp", then "classInstanceData", List.class and one object per record, then two
   * closing nulls. Any reader must follow the same order.
   */
  protected void collect(String filename)
  	throws Exception
  {
    long timestamp = System.currentTimeMillis();
    boolean enable = false;
    boolean error = false;
    Pattern methodPatterns[] = null;
    final RuntimeAgent runtimeAgent = RuntimeAgent.connect(ClientType.ADAPTIVE);
    // Correlation is enabled before the begin snapshot is written; for an end slice it is disabled
    // only after a successful write.
    if(type.equalsIgnoreCase("begin"))
    {
      enable = true;
      setCorrelation(runtimeAgent, enable);
    }
    OutputStream out = null;
    try
    {
      out = (new Path(filename)).createOutputStream();
      final ObjectOutputStream objectOut = new ObjectOutputStream(new BufferedOutputStream(createGZIPOutputStream(out), 0x400000));
      
      objectOut.writeObject(null);
      objectOut.writeObject("timestamp");
      objectOut.writeObject(Long.class);
      objectOut.writeObject( new Long(timestamp) );
      
      
      objectOut.writeObject("classInstanceData");
      objectOut.writeObject(List.class);
      // The array lets the anonymous listener record a failure the enclosing method can see. Only
      // the first failure is kept.
      final Throwable[] writeFailure = new Throwable[1];
      runtimeAgent.getClassInstanceData(new RuntimeAgent.GetClassInstanceDataListener() 
      {
        public void receivedClassInstanceDataCount(int count) 
        {}

        public void receivedClassInstanceData(ClassInstanceData data) 
        {
          try 
          {
            objectOut.writeObject(data);
          }
          catch(Throwable ignored) 
          {
            // A record that cannot be written leaves the stream unreadable, so the failure is
            // logged and kept to fail the collection.
            trace.log(TraceLevel.WARNING, "ignored", ignored);
            if(writeFailure[0] == null)
              writeFailure[0] = ignored;
          }
        }
      });
      // Checked once getClassInstanceData returns; rethrowing sends control to the catch below,
      // which marks the file as corrupt.
      if(writeFailure[0] != null)
        throw writeFailure[0];
	
       	objectOut.writeObject(null);
       	objectOut.writeObject(null);

      objectOut.flush();
      objectOut.close();
      // Clearing out keeps the finally block from closing the stream again after objectOut.close
      // has closed the whole chain.
      out = null;
    }
    catch(Throwable throwable)
    {
      // The failure is rewrapped as a plain Exception carrying the throwable's toString, which
      // becomes the status message.
      error = true;
      throwable.printStackTrace();
      throw new Exception(throwable.toString());
    }
    finally
    {
      OutputStreamUtilities.close(out);
      out = null;
      if(error)
      {
	// Only the partly written .ser.new file is removed; the backups are restored later by the
	// caller's catch.
	Trace.getInstance(getClass()).log(TraceLevel.ERROR, this, (new StringBuffer()).append("Deleting the file ").append(filename).append(" as it might be corrupt ").toString());
        (new Path(filename)).delete();
      }
      
    }
    // This is reached only after a successful write, so a failed end slice relies on getData to
    // switch correlation off.
    if(!enable)
      setCorrelation(runtimeAgent, enable);
  }

  /**
   * A null agent means a new connection is opened. The call passes null method patterns and a null
   * listener with the CORRELATION type.
   */
  private void setCorrelation(RuntimeAgent runtimeAgent, boolean enable) {
    trace.log(TraceLevel.DEBUG, (new StringBuffer()).append("BEGIN setCorrelation=").append(enable).toString());
    Pattern methodPatterns[] = null;
    if(runtimeAgent == null)
    {
      runtimeAgent = RuntimeAgent.connect(ClientType.ADAPTIVE);
    }
    runtimeAgent.setCalleeConditionalEnabled(methodPatterns, CalleeConditionalType.CORRELATION, enable, (RuntimeAgent.SetCalleeConditionalEnabledListener1) null);
    trace.log(TraceLevel.DEBUG, (new StringBuffer()).append("END setCorrelation=").append(enable).toString());
  }

  /**
   * GZIP is applied only when the compression setting is true; by default the raw stream is
   * returned unchanged. Any error reading the setting is logged and the uncompressed stream is
   * used.
   */
  private OutputStream createGZIPOutputStream(OutputStream out)
  {
    try
    {
      boolean compress = SystemConfiguration.getInstance().getBoolean("indepth.j2ee.runtime.runtimeAgent.compression", false);
      if(compress)
        out = new GZIPOutputStream(out);
    }
    catch(Throwable unexpected)
    {
      trace.log(TraceLevel.ERROR, "unexpected", unexpected);
    }
    return out;
  }

  /**
   * The order matters: leftover .ser.new files are cleared and existing survey*.ser files renamed
   * to .bak before the new snapshot, so restoreBackUps can undo it. Errors are caught as well as
   * Exceptions so the restore happens for both.
   */
  public void collectStartSlice()
  	throws Exception
  {
    try
    {
      type = "begin";
      removeNewFiles();
      backup();
      getData();
    }
    catch(Exception ex)
    {
      restoreBackUps();
      throw ex;
    }
    catch(Error ex)
    {
      restoreBackUps();
      throw ex;
    }
  }

  /**
   * purgeOld runs even after a failure, but by then restoreBackUps has already renamed the .bak
   * files back.
   */
  public void collectEndSlice()
  		throws Exception
  {
    try
    {
      type = "end";
      getData();
    }
    catch(Exception ex)
    {
      restoreBackUps();
      throw ex;
    }
    catch(Error ex)
    {
      restoreBackUps();
      throw ex;
    }
    finally
    {
      purgeOld();
    }
  }

  /**
   * Turns correlation off and restores the state from before the start slice.
   */
  public void cancelSlice() throws Exception
  {
    setCorrelation(null, false);
    restoreBackUps();
  }

  public void applyConfig() throws Exception
  {
    // Goes through the plug-in registered with PlugInManager, so that plug-in must be present.
    // applyLatent() uses the default configuration file.
    ConditionalLoggingInstrumenter cli = (SurveyPlugIn.getInstance()).createConditionalLoggingInstrumenter();
    cli.applyLatent();
  }

  public void applyConfigCumulativeWithFile(String filename) throws Exception {
    ConditionalLoggingInstrumenter cli = (SurveyPlugIn.getInstance()).createConditionalLoggingInstrumenter(filename);
    // The false argument is passed so the file's configuration is applied with applyLatent(false).
    cli.applyLatent(false);
  }

  /**
   * Deletes every file in filepath whose name ends in ".ser.new", whatever its prefix. A null
   * listing, such as a missing directory, does nothing.
   */
  public void removeNewFiles() {
    File files[] = (new Path(filepath)).listFiles();
    if(files != null) {
      for(int i = 0; i < files.length; i++) {
        String name = files[i].getName();
        if(name.endsWith(".ser.new"))
          files[i].delete();
      }
    }
  }

  public void restoreBackUps() {
    File files[] = (new Path(filepath)).listFiles();
    if(files != null) {
      for(int i = 0; i < files.length; i++) {
        String name = files[i].getName();
        if(name.startsWith("survey") && name.endsWith(".bak")) {
          String absolutePath = files[i].getAbsolutePath();
          String modName = absolutePath.substring(0, absolutePath.length() - 4);
          files[i].renameTo(new Path(modName));
        } else
        if(name.endsWith(".ser.new"))
          files[i].delete();
      }
    }
  }

  /**
   * Appends ".bak" to each survey*.ser file. Files still ending in ".ser.new" do not match, so
   * they are left for the other methods.
   */
  public void backup() {
    File files[] = (new Path(filepath)).listFiles();
    if(files != null) {
      for(int i = 0; i < files.length; i++) {
        String name = files[i].getName();
        if(name.startsWith("survey") && name.endsWith(".ser"))
          files[i].renameTo(new Path((new StringBuffer()).append(files[i].getAbsolutePath()).append(".bak").toString()));
      }
    }
  }

  /**
   * Commits a finished slice: survey*.bak files are deleted, and survey*.new files lose their
   * four-character ".new" suffix, for example "survey_x_end.ser.new" becomes "survey_x_end.ser".
   */
  public void purgeOld() {
    File files[] = (new Path(filepath)).listFiles();
    if(files != null) {
      for(int i = 0; i < files.length; i++) {
        String name = files[i].getName();
        if(name.startsWith("survey") && name.endsWith(".bak"))
          files[i].delete();
        if(name.startsWith("survey") && name.endsWith(".new")) {
          String absolutePath = files[i].getAbsolutePath();
          String modName = absolutePath.substring(0, absolutePath.length() - 4);
          files[i].renameTo(new Path(modName));
        }
      }
    }
  }

  /**
   * Result has the form filepath + separator + "survey_" + MM_dd_yyyy_HH_mm_ss + "_" + type +
   * ".ser.new". Two snapshots of the same type in the same second get the same name.
   */
  public String getOutputFilename() {
    String name = "";
    name = (new StringBuffer()).append("survey").append("_").append(getFormattedDate()).append("_").append(type).append(".ser").append(".new").toString();

    return (new StringBuffer()).append(filepath).append(FILE_SEPARATOR).append(name).toString();
  }

  public String getFormattedDate() {
    // A new formatter is made on each call, using local time with second resolution.
    SimpleDateFormat dateFormat = new SimpleDateFormat("MM_dd_yyyy_HH_mm_ss");
    Date date = new Date();
    String dateStr = dateFormat.format(date);
    return dateStr;
  }

  /**
   * Uses the same rule as PluginManager's status id: the config directory name, with "_" and the
   * serial number appended unless the serial is empty or "0".
   */
  public void init()
  	throws Exception
  {
    String serialNumber = ConfigManager.getSerialNumber();
    if(!serialNumber.equalsIgnoreCase("") && !serialNumber.equals("0"))
      filepath = (new StringBuffer()).append(ConfigManager.getConfigDirectoryName()).append("_").append(serialNumber).toString();
    else
      filepath = ConfigManager.getConfigDirectoryName();
  }

  /**
   * Saves the status a second time after runCommand; any exception is only printed, so the
   * command's outcome stays as already recorded.
   */
  public void postStatus()
  {
    try {
      StatusManager.saveStatus();
    } catch(Exception ex) {
      ex.printStackTrace();
    }
  }
}
