/*
 * Writes performance data to one file per fixed interval and, as a timer task, rolls to a new file
 * at each interval boundary. init must run first. It reads the interval length, names the current
 * file after the interval start, deletes stale files of this jvm that have no signature, and opens
 * the file while the file count stays under dataSize. Each timer run waits until the rounded clock
 * enters the next interval. It then closes the file, marks it complete with an empty signature
 * file, and opens the next file. Subclasses implement serialize.
 */
package com.sydalia.javaperf.tac.oracleapps;

import com.sydalia.javaperf.tac.config.OAConfigurationManager;
import com.sydalia.javaperf.tac.oracleapps.interfaces.OAPersistor;
import com.sydalia.javaperf.tac.util.TimerTask;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.I3CommonTime;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DecimalFormat;

public abstract class BaseOAPersistor extends TimerTask implements OAPersistor {
   /**
    * Jvm id that forms the middle part of every file name; a null or empty id becomes "default" in
    * init.
    */
   protected String jvm;
   protected String dataHome;
   /**
    * Upper limit on this jvm's data files on disk; once it is reached, no new file is created
    * until the count drops.
    */
   protected int dataSize;
   /**
    * Interval length in milliseconds, used both as the timer period and as the unit to which times
    * are rounded.
    */
   protected long rollBackTime;   
   /**
    * Set at the end of init; tagData rolls files only when it is true.
    */
   protected boolean init;
   protected String dataFileBaseName;   
   protected String dataFileName;   
   protected String fullyQualifiedDataFileName;
   protected String dataFileExtension;
   protected String signatureFileExtension;
   /**
    * The open data file's stream and writer; both are null when no file is open and again after
    * closeDataStore.
    */
   protected FileOutputStream fos;
   protected PrintWriter pw;   
   /**
    * Start of the current interval in milliseconds, always a multiple of rollBackTime;
    * fileStartTime holds the same instant in seconds and appears in the file name.
    */
   protected long fileStartTimeMillis;
   protected long fileStartTime;
   /**
    * True only while tagData is closing the old file and opening the next one.
    */
   protected boolean rollingFile;    
   /**
    * Formats numbers with at least one integer digit and exactly three decimals, so 1.5 becomes
    * 1.500.
    */
   protected DecimalFormat df = new DecimalFormat("###0.000");
   private Trace trace;
   /**
    * Fifteen minutes in milliseconds, used when the indepth.j2ee.tac.rollbacktime system property
    * is not set.
    */
   protected long DEFAULT_ROLLBACK_TIME = 900000l;       
   protected String UNDERSCORE = "_";      
   protected String FILE_SEPARATOR = System.getProperty("file.separator");   
   protected final String COMMA = ",";            
   /**
    * Static, so all instances share it; each init call reassigns it.
    */
   protected static OAConfigurationManager configMgr; 
   
   /**
    * Perform the run method of the timer task which is to associate
    * a timestamp to the data that needs to be persisted during a given interval
    */
  public void run() {
     trace.log(TraceLevel.VERBOSE, "In run method of BaseOAPersistor");
     tagData();
  }
   
   /**
    * @return long the time period
    */   
   public long getPeriod() {
      // The period equals the interval length, so successive runs land on successive interval
      // boundaries.
      return rollBackTime;
   }
   
   /**
    * @return long the initial delay before starting the task
    * to persist performance data
    */   
   public long getInitialDelay() {
      // Needs init to have set fileStartTimeMillis. Example: with rollBackTime 900000 and the
      // clock at 1000000, the start is 900000, so the first run waits 800000 ms until 1800000, the
      // next boundary.
      return ((fileStartTimeMillis + rollBackTime) - getTime());
   }
   
   /**
    * Initializes this class by setting up the data file for
    * storing performance data.
    */    
  protected void init(String jvmId, String dataDir, String baseName, String dataExtension, String signatureExtension, int dataCapacity) {
     configMgr = OAConfigurationManager.getInstance();   
     // Trace is first assigned here and every other method logs through it, so init must run
     // before any other call.
     trace = Trace.getInstance(BaseOAPersistor.class);
     dataHome = dataDir;  
     dataSize = dataCapacity;
     jvm = jvmId;  
     dataFileBaseName = baseName; 
     dataFileExtension = dataExtension;
     signatureFileExtension = signatureExtension;
     
     if (isNull(jvm))
        jvm = "default";
        
     // A set property must parse as a long, or Long.parseLong throws NumberFormatException; the
     // value is read as milliseconds.
     if (System.getProperty("indepth.j2ee.tac.rollbacktime") != null)
        rollBackTime = Long.parseLong(System.getProperty("indepth.j2ee.tac.rollbacktime")); 
     else 
        rollBackTime = DEFAULT_ROLLBACK_TIME; 
     
     // The name must be set before cleaning, because cleanDataDirectory spares the file whose name
     // equals dataFileName.
     setDataFileName();
     cleanDataDirectory();
     
     // The count includes files from earlier runs that cleaning kept. Below the limit, the file
     // for this interval is created, an existing one is left as it is, and the file is opened.
     if (getDataCount() < dataSize) {
        createNewDataStore();
        openDataStore();
     } else if(getDataCount() == dataSize) {
         File file = new File(fullyQualifiedDataFileName); 
         if(file !=null && file.exists()) {
               String startTime = String.valueOf(roundTime(getTime()) / 1000);
              if (fullyQualifiedDataFileName.indexOf(startTime)!=-1) {
                  trace.log(TraceLevel.DEBUG, this, "Using existing joa file.",new Object [] {"file", fullyQualifiedDataFileName});
                  openDataStore();
               }
         }
     }
     // Set even when no file was opened.
     init = true;
     trace.log(TraceLevel.VERBOSE, "OAPersistor initialization complete");
  }

    
  /**
   * Sets up the unique fully qualified file name to record the performance
   * data during an interval.  The filename is based on the time that this
   * interval started.
   *
   */
  protected void setDataFileName() {
     long commonTime = getTime();
     trace.log(TraceLevel.VERBOSE, "Current Time = " + commonTime);

     // Example: with rollBackTime 900000 and the clock at 1234567, the start is 900000 ms and
     // fileStartTime is 900. With base perf and jvm default, the name is perf_default_900.
     fileStartTimeMillis = roundTime(commonTime);
     trace.log(TraceLevel.VERBOSE, "rounded fileStartTimeMillis = " + fileStartTimeMillis);

     fileStartTime = fileStartTimeMillis / 1000;
     trace.log(TraceLevel.VERBOSE, "fileStartTime = " + fileStartTime);

     dataFileName = dataFileBaseName +
                    UNDERSCORE + 
                    jvm +
                    UNDERSCORE +               
                    fileStartTime; 
    
     fullyQualifiedDataFileName = dataHome + 
                                  FILE_SEPARATOR + 
                                  dataFileName + 
                                  dataFileExtension;
     
     trace.log(TraceLevel.VERBOSE, "Setting file name to " + dataFileName);          
  }
  
  /**
  * @return true if interval to record run data has not expired
  */
  protected boolean tooEarly() {
    boolean tooEarly = false;
    // Rounds now to its interval and compares in seconds; equal means the clock has not yet left
    // the interval currently being written.
    long commonTime = roundTime(getTime());
    commonTime = commonTime / 1000;
    
    if (commonTime == fileStartTime) {
      tooEarly = true;
    }
    
    return tooEarly;
  }

 /**
  * @return true if waking up the tagData thread 
  *         exceptionally early.
  */
 protected boolean wayTooEarly() {
   boolean wayTooEarly = false;
   
   // Gives true only when the clock is past the interval start by a positive amount below this
   // threshold; a clock at or before the start gives false.
   long threshold = (rollBackTime - 10) * 1000;
   
   long commonTime = getTime();
   
   long difference = commonTime - fileStartTimeMillis;
   
   if (difference > 0 && difference < threshold) {
     wayTooEarly = true;
   }
   return wayTooEarly;
 }
  
  /**
  * @return true if given string is null or is empty
  */
  protected boolean isNull(String nString) {
    boolean isNull = false;
    if (nString == null || nString.length() < 1) {
      isNull = true;
    }
    return isNull;
  }
  
  /**
   * Returns the rounded time in millisecond of the rollback interval
   *
   * @param fileStartTimeMillis  the time in milliseconds
   * @return the rounded time in milliseconds of the rollBackTime
   */
  protected long roundTime(long fileStartTimeMillis) {
    // Integer division floors to a whole multiple of rollBackTime: 1234567 with 900000 gives 1,
    // then 900000. A rollBackTime of zero throws ArithmeticException.
    long value = fileStartTimeMillis / rollBackTime;
    value = value * rollBackTime;

    return value;
  }

  /**
   * Removes all data files that are invalid.  That is it insures that all
   * data files other than the current one have an existing signature file.
   * If a file does not have a signature the file is deleted.
   */
 protected void cleanDataDirectory() {
   boolean filesMatch = false;
   boolean dataFilesExist = false;
   boolean signatureFilesExist = false;

   try {
    File dataDir = new File(dataHome);
    
    // listFiles returns null when dataHome is not a readable directory, and the null checks below
    // treat that as no files.
    File [] dataFiles = dataDir.listFiles(new FilenameFilter() {
      public boolean accept(File dir, String name) {
        boolean flag = false;
        // Only files named for this jvm id followed by a numeric start time are matched.
        if (isOwnFile(name, dataFileExtension))
          flag = true; 
          
        return flag;
      }
    });

    if (dataFiles != null && dataFiles.length > 0) {
      dataFilesExist = true;
      trace.log(TraceLevel.VERBOSE, "Number of existing data files = "  + dataFiles.length);
    } else {
      trace.log(TraceLevel.VERBOSE, "No existing data files.");
    }
    
    File [] signatureFiles = dataDir.listFiles(new FilenameFilter() {
      public boolean accept(File dir, String name) {
        boolean flag = false;
        if (isOwnFile(name, signatureFileExtension))
          flag = true;   
        
        return flag;
      }
    });

    if (signatureFiles != null && signatureFiles.length > 0) {
      signatureFilesExist = true;
      trace.log(TraceLevel.VERBOSE, "Number of existing signature files = "  + signatureFiles.length);
    } else {
      trace.log(TraceLevel.VERBOSE, "No existing signature files.");
    }

    if (dataFilesExist) {
      String dataName = null;
      File thisDataFile = null;
      
      int numDataFiles = dataFiles.length;
      for (int dataCtr = 0; dataCtr < numDataFiles; dataCtr++) {
        thisDataFile = dataFiles[dataCtr];
  
        dataName = thisDataFile.getName();
        // Cuts at the first occurrence of the extension, leaving a base such as perf_default_900
        // to compare with signature names.
        dataName = dataName.substring(0, dataName.indexOf(dataFileExtension));

        File thisSignatureFile = null;
        String signatureName = null;

        trace.log(TraceLevel.VERBOSE, dataCtr + " Inspecting dataName = " + dataName);

        // filesMatch ends true only on a case-insensitive name match; with no signature files it
        // keeps its initial false.
        if (signatureFilesExist) {
          int numSignatureFiles = signatureFiles.length;          
          for (int signatureCtr = 0; signatureCtr < numSignatureFiles; signatureCtr++) {
            thisSignatureFile = signatureFiles[signatureCtr];
  
            signatureName = thisSignatureFile.getName();
            signatureName =
                signatureName.substring(0, signatureName.indexOf(signatureFileExtension));
  
            trace.log(TraceLevel.VERBOSE, signatureCtr + " Inspecting signatureName = " +
                                   signatureName);
            if (dataName.equalsIgnoreCase(signatureName)) {
              trace.log(TraceLevel.VERBOSE, dataName + " == " + signatureName);
              filesMatch = true;
              break;
            } else {
              trace.log(TraceLevel.VERBOSE, dataName + " != " + signatureName);
              filesMatch = false;
            }
          }
        }

        trace.log(TraceLevel.VERBOSE, "Comparing to current dataFileName = " + dataFileName);

        // A file is deleted only when it has no signature and is not the current interval's file,
        // so signed files and the file being written both survive. The result of delete is
        // ignored.
        if (!filesMatch && !dataFileName.equalsIgnoreCase(dataName)) {
          trace.log(TraceLevel.VERBOSE, "No matching signature file for " + dataName);
          trace.log(TraceLevel.VERBOSE, "Data file name != current data file name (" + dataFileName + " != " + dataName + ")");
          trace.log(TraceLevel.VERBOSE, "Deleting data file " + dataName);          
          thisDataFile.delete();
        }
      }
    } 
   } catch (Throwable t) {
    trace.log(TraceLevel.ERROR, "OAPersistor.removeIncompleteData()", t);
   }
 }
 
 
  /**
   * Accepts names of the form base_jvm_digits plus the extension, with at least one digit. For
   * example, perf_default_900 plus the extension passes, while perf_default_ or perf_other_900
   * with the extension do not.
   */
  private boolean isOwnFile(String name, String extension) {
    String prefix = dataFileBaseName + UNDERSCORE + jvm + UNDERSCORE;
    if (!name.startsWith(prefix) || !name.endsWith(extension)
        || name.length() <= prefix.length() + extension.length())
      return false;
    String stamp = name.substring(prefix.length(), name.length() - extension.length());
    for (int k = 0; k < stamp.length(); k++) {
      if (!Character.isDigit(stamp.charAt(k)))
        return false;
    }
    return true;
  }

  /**
   * @return the count of the Data that has been recorded
   */
  protected int getDataCount() {
    // Counts this jvm's data files, signed or not and the current one included; a missing
    // directory counts as zero.
    File dataDir = new File(dataHome);
    File [] dataFiles;
    int count = 0;
    if (dataDir != null) {
      dataFiles = dataDir.listFiles(new FilenameFilter() {
      public boolean accept(File dir, String name) {
        boolean flag = false;
        if (isOwnFile(name, dataFileExtension))
            flag = true;
        return flag;
      }
      });
      if (dataFiles !=null && dataFiles.length > 0)
        count = dataFiles.length;
     
    }       
   trace.log(TraceLevel.VERBOSE, "The data count is: " +count);    
   return count;
  }   
   
  /**
   * Closes the current data file and starts a new one for the next interval.
   */
 public void tagData() {

  trace.log(TraceLevel.VERBOSE, "BaseOAPersistor is tagging data.");


  long commonTime = getTime();
  long currentTimeMillis = System.currentTimeMillis();

  trace.log(TraceLevel.VERBOSE, "currentTimeMillis = " + currentTimeMillis);
  trace.log(TraceLevel.VERBOSE, "commonTime = " + commonTime);

  
  int i = 0;
  // A run that arrives before the next boundary polls every 100 ms until the rounded clock enters
  // a new interval. An interrupt only cuts one sleep short.
  while (tooEarly()) {

    // Logs only on the first pass of the loop, so one early run produces one message.
    if( i == 0 && wayTooEarly()) {
       trace.log(TraceLevel.ERROR, "Woke up for agg interval exceptionally early.  Make sure I4J2EE agg interval is 900 seconds (15 minutes).");
    } else if (i == 0) {
      trace.log(TraceLevel.VERBOSE, "Woke up for agg interval too early - entered waiting loop.");
    }

    try {
      Thread.sleep(100);
    } catch (InterruptedException ie) {
    }

    i++;
  }
  rollingFile = true;

   // Closing comes before the count check, so at the limit the old file is still closed and
   // signed. Since setDataFileName is then skipped, fileStartTime stays old and later runs pass
   // tooEarly at once, retrying until the count falls.
   if(init) {
    closeDataStore();
    trace.log(TraceLevel.VERBOSE, "BaseOAPersistor closed old data");
      if (getDataCount() < dataSize) {
        setDataFileName();
        createNewDataStore();
        openDataStore();
        trace.log(TraceLevel.VERBOSE, "BaseOAPersistor starting new data");        
      }  else {
      trace.log(TraceLevel.WARNING, "BaseOAPersistor is not writing data as the number of files have reached the high water mark of " + dataSize);
      trace.log(TraceLevel.WARNING, "Waiting for the harvestor to clear the data store");
      }
    } else {
        trace.log(TraceLevel.WARNING, "BaseOAPersistor has not been initialized to persist data");
    }
    rollingFile = false;
  }
  
  
  /**
   * Closes the persistent data store so that it can be harvested.
   */
 protected void closeDataStore() { 
    try {
       // The fields are nulled so that a second call leaves the streams alone.
       if (pw != null) {
        trace.log(TraceLevel.VERBOSE, "Closing data file PrintWriter.");
        pw.flush();      
        pw.close();
        pw = null;
       }
       if (fos != null) {
        trace.log(TraceLevel.VERBOSE, "Closing data file OutputStream.");
          fos.close();
          fos = null;
       }
    } catch (IOException ex) {
       trace.log(TraceLevel.ERROR, "IOException in closing the OA datastore ", ex);
    } finally {
      // Runs in finally, so the file gets a signature even if closing failed. createNewFile leaves
      // an existing signature untouched, and the signature is what keeps cleanDataDirectory from
      // deleting this file.
      try {
        if (fullyQualifiedDataFileName != null) {    
          File dataFile = new File(fullyQualifiedDataFileName);
          if (dataFile.exists()) {
             trace.log(TraceLevel.VERBOSE, this, "Creating new signature file");
             File signature=new File(dataHome + FILE_SEPARATOR + dataFileName + signatureFileExtension);
            signature.createNewFile();           
          }
        }
     } catch (IOException ioe) {
          trace.log(TraceLevel.ERROR, "Failed to create signature file.");
     }
    }
}  
  
  /**
   * Sets up the datastore that will be used for writing performance data.
   */
 protected void createNewDataStore() {
    try {
       trace.log(TraceLevel.VERBOSE, "Creating data file with name " + fullyQualifiedDataFileName);
       File file = new File(fullyQualifiedDataFileName);
       // createNewFile returns false without error when the file already exists, so reusing an
       // interval keeps the file's content.
       file.createNewFile();
       trace.log(TraceLevel.VERBOSE, "Finished creating " + fullyQualifiedDataFileName);
    } catch (IOException ex) {
       trace.log(TraceLevel.ERROR, "IOException in creating data file " + fullyQualifiedDataFileName, ex);
          }
 }
  
  /**
   * Opens the datastore used for writing performance data.  An ".xml"
   * data file is overwritten, any other data file is appended to.
   */
 protected void openDataStore() {
    String name = "";
    try {     
     // An .xml file is truncated on opening, so reopening it drops what this interval had written;
     // any other extension appends.
     if (dataFileExtension !=null && dataFileExtension.equals(".xml")) {
          fos = new FileOutputStream(fullyQualifiedDataFileName, false);
     } else { 
          fos = new FileOutputStream(fullyQualifiedDataFileName, true);
       }       
       pw = new PrintWriter(fos); 
       trace.log(TraceLevel.VERBOSE, this, "Created new PrintWriter for " + fullyQualifiedDataFileName);
       
    } catch (IOException ex) {
       trace.log(TraceLevel.ERROR, "IOException in opening the OA datastore " + name, ex);
     }  
}

/**
 * @return whether or not this timestamp is current in relation to
 * the round trip time.
 */
 protected boolean timeStampIsCurrent(long timeStamp) {
   boolean isCurrent = false;
   // Example: with start 900000 and interval 900000, 1799999 is current and 1800000 is not.
   // Timestamps before the start also count as current.
   if(timeStamp - fileStartTimeMillis < rollBackTime)
     isCurrent = true;
   return isCurrent;
 }

 /**
  * @return the current common time.
  */
 protected long getTime() {
    // All interval arithmetic uses this clock; tagData reads System.currentTimeMillis only to log
    // it.
    return I3CommonTime.getTime();
 }
   
 abstract public void serialize(Object data);
}
