package com.sydalia.javaperf.lib.smartlink;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.tac.config.ConfigurationManager;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.I3CommonTime;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

/**
 * Writes one data file per aggregation interval under the home's smartlink directory; a completed
 * file is marked by an empty signature file with the same base name.
 */
public class EventWriter {

	private static final String UNDERSCORE = "_";
   /** Indent string for log messages */
   private static final String INDENT = "   ";
   /**
    * Uses forward slashes whatever the platform separator; it is appended straight to the home
    * path.
    */
   private static final String SMARTLINK_DIR = "products/j2ee/smartlink";
   /** Local field for caching file writer. */
   private FileOutputStream fos;
   /** Local field for caching file print writer. */
   private PrintWriter pw;
   /** Local field for the file separator. */
   private String FILE_SEPARATOR = BootstrapProperties.getInstance().getProperty("file.separator");
   /** Local field for the base name of the data file. */
   private String dataFileBaseName;
   /** Local field for the extension of the data file. */
   private String dataFileExtension;
   /** Local field for the name of the data file. */
   private String dataFileName;
   /**
    * Directory, separator, data file name and extension joined; set by setDataFileName.
    */
   private String fullyQualifiedDataFileName;
   /** Local field for the data file signature file extension. */
   private String signatureFileExtension;
   /** Local field for caching the Trace instance. */
private Trace trace = Trace.getInstance(eventWriterClass == null ? (eventWriterClass = loadClass("com.sydalia.javaperf.lib.smartlink.EventWriter")) : eventWriterClass);   
   /** Local field for the datastore start time. */
   private long fileStartTime;
   /** Local field for the datastore start time in milliseconds. */
   private long fileStartTimeMillis;
   /** Local field for the data directory. */
   private String dataDir = null;
   /** Local field for the jvm id that uniquely identifies this jvm on disk. */
   private String jvmId = null;
   /** Local field for the data file creation interval. */
    protected long DEFAULT_INTERVAL = 15 * 60 * 1000;
    /** Maximum number of data files. */
    private int dataSize = 200;
   
   /** 
    *  Default constructor for EventWriter.
    */
   protected EventWriter() {
   }
   
   /**
    * Constructs a EventWriter for the given event.
    * 
    *  @param baseName The base name of the data file.
    *  @param dataExtension The extension for the data file.
    *  @param signatureExtension The extension for the signature file.
    *  @param start The start time for the data file in milliseconds.
    *  @param aggInterval The aggregation interval for this data file in milliseconds.
    */
   protected EventWriter(String baseName, String dataExtension, String signatureExtension, long start, long aggInterval) {
      // The constructor creates and opens a file only while fewer than dataSize matching files
      // exist; otherwise pw stays null and every print call does nothing.
      trace.log(TraceLevel.VERBOSE, "EventWriter initializing");
      ConfigurationManager configManager = ConfigurationManager.getInstance();
      dataDir = new StringBuffer().append(configManager.getI3Home()).append(SMARTLINK_DIR).toString();
      jvmId = configManager.getJvmId();
      signatureFileExtension = signatureExtension;
      dataFileBaseName = baseName;
      dataFileExtension = dataExtension;
      // Must precede the capacity check and file creation, which use the full name it sets.
      setDataFileName(start, aggInterval);
      if(writerHasCapacity(dataSize)) {
         createNewDataStore();
         openDataStore();
      }
      trace.log(TraceLevel.VERBOSE, "EventWriter initialization complete");
   }

   public long getFileStartTimeMillis() {
	   return fileStartTimeMillis;
   }
   
   /**
    * Returns true if another snapshot datafile can be created for this event.
    * 
    * @return true if another snapshot datafile can be created for this event.
    */
   public static boolean writerHasCapacity(String dataHome, String jvm, int capacity, String dataFileBaseName, String dataFileExtension) {
      // Counts files starting with base_jvm and ending in the extension, whether finished or not.
      if (getDataCount(dataHome, jvm, dataFileBaseName, dataFileExtension) < capacity) {
         return true;
      }
      return false;
   }

   /**
    * Close the file associated with this data writer.
    */
   public void close() {
      try {
         // Closes only the PrintWriter and leaves the signature unwritten; closeDataStore is what
         // marks completion.
         if (pw != null) {
            pw.close();
         }
      }
      catch (Throwable t) {
    	  trace.log(TraceLevel.ERROR, "An error occured while attempting to close the writer" , t);
      }
   }
   /**
    * Flush the writer.
    */
   public void flush() {
      try {
         if (pw != null) {
            pw.flush();
         }
      }
      catch (Throwable t) {
    	  trace.log(TraceLevel.ERROR, "An error occured while attempting to flush the writer" , t);  
      }
   }
   
   /**
    * Prints the text argument to stream.
    * 
    *  @param text The text to print to the stream.
    */
   public void print(String text) {
      try {
         if (pw != null && text != null) {
            pw.print(text);
         }
      }
      catch (Throwable t) {
    	  trace.log(TraceLevel.ERROR, "An error occured while attempting to print to the writer" , t);
      }
   }
   
   /**
    * Prints the text argument to stream, with trailing new line characters.
    * 
    *  @param text The text to print to the stream.
    */   
   public void println(String text) {
      try {
         if (pw != null && text != null) {
            pw.println(text);
         }
      }
      catch (Throwable t) {
    	  trace.log(TraceLevel.ERROR, "An error occured while attempting to print to the writer" , t); 
      }
   }
   
   /**
    * Prints the text argument to stream without trailing new line characters.
    * 
    *  @param text The text to print to the stream.
    */      
   public void write(String text) {
      try {
         if (pw != null && text != null) {
            pw.write(text);
         }
      }
      catch (Throwable t) {
    	  trace.log(TraceLevel.ERROR, "An error occured while attempting to print to the writer" , t);  
      }
   }
   
   /**
    *  Closes the DataStore.
    */
   protected void closeDataStore() {
      // Writer first so buffered text is flushed before the stream beneath it closes.
      try {
         closePrintWriter();
         closeFileOutputStream();
         trace.log(TraceLevel.DEBUG, new StringBuffer().append(INDENT).append("Successfully closed printwriter and outputstream for: ").append(this.dataFileName).toString());
      } catch (Exception e) {
    	  trace.log(TraceLevel.ERROR, "Unknown and unexpected exception in closing the TAC datastore ", e);
      } finally {
         // Runs in finally so the signature is attempted even if closing failed, provided the data
         // file exists.
         markClosedFileWithToken();   
      }
   }

   /**
    *  Closes the PrintWriter for the EventWriter.
    */
   private void closePrintWriter() {
      try {
         if (pw != null) {
        	 trace.log(TraceLevel.VERBOSE, INDENT + "Closing data file PrintWriter.");
            pw.flush();
            pw.close();
            // Nulled so later print calls become no-ops rather than writing to a closed writer.
            pw = null;
         }
      } catch (Exception e) {
    	  trace.log(TraceLevel.ERROR, "Unknown and unexpected exception in closing the TAC printwriter ", e);
      }
   }
   
   /**
    *  Closes the FileOutputStream for the EventWriter.
    */
   private void closeFileOutputStream() {
      try {
         if (fos != null) {
        	 trace.log(TraceLevel.VERBOSE, INDENT + "Closing data file OutputStream.");
            fos.close();
            fos = null;
         }
      } catch (IOException ioe) {
    	  trace.log(TraceLevel.ERROR, "IOException in closing the TAC file output stream ", ioe);
      }
   }
   
   /**
    *  Helper method to mark the incomplete data file as complete with a
    *  token file.
    */
   private void markClosedFileWithToken() {
      try {
         // No signature is made when no file name was set or the data file was never created.
         if (fullyQualifiedDataFileName != null) {
            File dataFile = new File(fullyQualifiedDataFileName);
            if (dataFile.exists()) {
               dataFile = null;
               // Signature name is dataFileName plus signatureFileExtension in the same directory,
               // e.g. base_jvm_1700_900000 plus its extension.
               File signature = new File(new StringBuffer().append(this.dataDir).append(FILE_SEPARATOR).append(this.dataFileName).append(this.signatureFileExtension).toString());
               signature.createNewFile();
               signature = null;
               trace.log(TraceLevel.DEBUG, new StringBuffer().append(INDENT).append("Successfully created token file at currentTimeMillis: ").append(System.currentTimeMillis()).append(" token file:").append(this.dataFileName).append(this.signatureFileExtension).toString());
            }
         }
      } catch (IOException ioe) {
    	  trace.log(TraceLevel.ERROR, "IOException in creating signature file." , ioe);
      } catch (Exception e) {
    	  trace.log(TraceLevel.ERROR, "Unknown and Unexpected Exception in creating signature file." , e);
      }
   }
   
   /**
    * Get the count of data files for this event.
    * 
    * @return int The current count of the number of data files for this event
    */
   private int getDataCount() {
      return getDataCount(dataDir, jvmId, dataFileBaseName, dataFileExtension);
   }

   /**
    * Get the count of data files for this event.
    * 
    * @return int The current count of the number of data files for this event
    */
   private static int getDataCount(String dataHome, final String jvm, final String dataFileBaseName, final String dataFileExtension) {
      File dataDir = new File(dataHome);
      int count = 0;
      // Always true after a constructor; a missing or unreadable directory gives a null listing,
      // treated below as zero files.
      if (dataDir != null) {
         File[] dataFiles = dataDir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
               boolean flag = false;
               // Prefix match means a jvm id that is a prefix of another jvm id also counts that
               // JVM's files.
               if (name.startsWith(new StringBuffer().append(dataFileBaseName).append(UNDERSCORE).append(jvm).toString()) && name.endsWith(dataFileExtension)) {
                  flag = true;
               }
               return flag;
            }
         });
         if (dataFiles != null && dataFiles.length > 0) {
            count = dataFiles.length;
         }
      }
      return count;
   }
   
   /**
    *  Sets the data file name from the start time and interval.
    *  @param start The time that the aggregation for this data file started in milliseconds.
    *  @param aggInterval The interval in milliseconds for which the data in this file represents.
    */
   public void setDataFileName(long start, long aggInterval) {
	   fileStartTimeMillis = start;
      // Seconds are used in the name, e.g. start 1700000123456 becomes 1700000123.
      fileStartTime = start/1000;
	  // Name layout base_jvm_startSeconds_interval; oldFileIsToOld parses the start back out of
	  // it, so keep the order.
	  dataFileName = new StringBuffer().append(this.dataFileBaseName).append(UNDERSCORE).append(this.jvmId).append(UNDERSCORE).append(this.fileStartTime).append(UNDERSCORE).append(aggInterval).toString();
	  fullyQualifiedDataFileName = new StringBuffer().append(this.dataDir).append(FILE_SEPARATOR).append(this.dataFileName).append(this.dataFileExtension).toString();
      trace.log(TraceLevel.DEBUG, INDENT + "Creating the trace datafile name");
      trace.log(TraceLevel.VERBOSE, INDENT + INDENT + "I3CommonTime = " + I3CommonTime.getTime());
      trace.log(TraceLevel.VERBOSE, INDENT + INDENT + "rounded fileStartTimeMillis = " + fileStartTimeMillis);
      trace.log(TraceLevel.VERBOSE, INDENT + INDENT + "fileStartTime = " + fileStartTime);
      trace.log(TraceLevel.DEBUG, INDENT + "Setting file name to " +  fullyQualifiedDataFileName);
   }
   
   /**
    * Remove incomplete data file(s) from the data directory: files with no
    * matching signature file that are not the current data file and are
    * older than three intervals.
    */
   public void cleanDataDirectory() {
      boolean filesMatch = false;
      boolean dataFilesExist = false;
      boolean signatureFilesExist = false;
      try {
         File dataDir = new File(this.dataDir);
         // Same base_jvm prefix filter as getDataCount, once for data files and once for
         // signatures.
         File[] dataFiles = dataDir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
               boolean flag = false;
               if (name.startsWith(new StringBuffer().append(dataFileBaseName).append(UNDERSCORE).append(jvmId).toString()) && name.endsWith(dataFileExtension)) {
                  flag = true;
               }
               return flag;
            }
         });

         if (dataFiles != null && dataFiles.length > 0) {
            dataFilesExist = true;
            trace.log(TraceLevel.VERBOSE, 
            		  new StringBuffer().append("Number of existing data files = ").append(dataFiles.length).toString());
         } else {
        	 trace.log(TraceLevel.VERBOSE, "No existing data files.");
         }

         File[] signatureFiles = dataDir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
               boolean flag = false;
               if (name.startsWith(new StringBuffer().append(dataFileBaseName).append(UNDERSCORE).append(jvmId).toString()) && name.endsWith(signatureFileExtension)) {
                  flag = true;
               }
               return flag;
            }
         });

         if (signatureFiles != null && signatureFiles.length > 0) {
            signatureFilesExist = true;
            trace.log(TraceLevel.VERBOSE, new StringBuffer().append("Number of existing signature files = ").append(signatureFiles.length).toString());
         } else {
        	 trace.log(TraceLevel.VERBOSE, "No existing signature files.");
         }

         if (dataFilesExist) {
            int numDataFiles = dataFiles.length;
            for (int dataCtr = 0; dataCtr < numDataFiles; dataCtr++) {
               File dataFile = dataFiles[dataCtr];
               String dataName = dataFile.getName();
               // Cuts at the first occurrence of the extension, giving the name to compare with a
               // signature's name.
               dataName = dataName.substring(0, dataName.indexOf(dataFileExtension));
               trace.log(TraceLevel.VERBOSE, dataCtr + " Inspecting dataName = " + dataName);
               // filesMatch is not reset per data file, so with no signature files it keeps the
               // previous value.
               if (signatureFilesExist) {
                  int numSignatureFiles = signatureFiles.length;
                  for (int signatureCtr = 0; signatureCtr < numSignatureFiles; signatureCtr++) {
                     File signatureFile = signatureFiles[signatureCtr];
                     String signatureName = signatureFile.getName();
                     signatureName = signatureName.substring(0, signatureName.indexOf(signatureFileExtension));
                     trace.log(TraceLevel.VERBOSE, signatureCtr + " Inspecting signatureName = " + signatureName);
                     // Case-insensitive comparison, so names differing only in case count as
                     // matching.
                     if (dataName.equalsIgnoreCase(signatureName)) {
                    	 trace.log(TraceLevel.VERBOSE, dataName + " == " + signatureName);
                        filesMatch = true;
                        break;
                     }
                     else {
                    	 trace.log(TraceLevel.VERBOSE, dataName + " != " + signatureName);
                        filesMatch = false;
                     }
                  }
               }

               trace.log(TraceLevel.VERBOSE, "Comparing to current dataFileName = " + dataFileName);
               // Parsing runs for every data file; a name without the numeric start field throws
               // and the outer catch ends the whole scan.
               boolean tooOld = oldFileIsToOld(dataName);
               // Deleted only when unsigned, not the file being written, and at least three
               // intervals older than it.
               if (!filesMatch && !this.dataFileName.equalsIgnoreCase(dataName) && tooOld) {
            	   trace.log(TraceLevel.VERBOSE, new StringBuffer().append("No matching signature file for ").append(dataName).toString());
            	   trace.log(TraceLevel.VERBOSE, new StringBuffer().append("Data file name != current data file name (").append(this.dataFileName).append(" != ").append(dataName).append(")").toString());
            	   trace.log(TraceLevel.VERBOSE, "Data file is older than 3 time the TAC interval.");
                  trace.log(TraceLevel.DEBUG, new StringBuffer().append("Deleting data file ").append(dataName).toString());
                  dataFile.delete();
               } else {
                  if (trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC)){
                	  trace.log(TraceLevel.DIAGNOSTIC, "Not deleting data file because:");
                	  trace.log(TraceLevel.DIAGNOSTIC, new StringBuffer().append("!filesMatch=").append(!filesMatch).toString());
                	  trace.log(TraceLevel.DIAGNOSTIC, new StringBuffer().append("!this.dataFileName.equalsIgnoreCase(dataName)=").append(!this.dataFileName.equalsIgnoreCase(dataName)).toString());
                	  trace.log(TraceLevel.DIAGNOSTIC, new StringBuffer().append("tooOld=").append(tooOld).toString());
                  }
               }
            }
         }
      } catch(Throwable t) {
         // Any failure aborts the remaining cleanup for this pass and is only logged.
         trace.log(TraceLevel.ERROR, "TACPersistor.removeIncompleteData()", t);
      }
   }
   
   
   /**
    * This method will create a new data file.
    */
   private void createNewDataStore() {
      try {
         File file = new File(this.fullyQualifiedDataFileName);
         // Does nothing if the file already exists.
         file.createNewFile();
         
      }
      catch (IOException ex) {
    	  trace.log(TraceLevel.ERROR, new StringBuffer().append(INDENT).append("IOException in creating data file ").append(this.fullyQualifiedDataFileName).toString(), ex);
      }

   }
   
   /**
    * Returns true if the data file is too old.
    * 
    * @param dataName The name of the data file
    * @return true if the data file is too old.
    */
   private boolean oldFileIsToOld(String dataName) {
	   trace.log(TraceLevel.VERBOSE, new StringBuffer().append("Testing the file with name: ").append(dataName).append(" to see if it is too old.").toString());
      // Name is <base>_<jvm>_<startTime>_<interval>; drop the interval to reach the start time.
      String withoutInterval = dataName.substring(0, dataName.lastIndexOf(UNDERSCORE));
      // Example: base_jvm_1700000000_900000 yields 1700000000.
      long dataNameTimeStamp = Long.parseLong(withoutInterval.substring(withoutInterval.lastIndexOf(UNDERSCORE)+1));
      // Age is measured against this writer's file start, not the clock, in milliseconds.
      long difference = (fileStartTime - dataNameTimeStamp) * 1000;
      trace.log(TraceLevel.VERBOSE, new StringBuffer().append("     The file is this old:  ").append(difference).toString());
      trace.log(TraceLevel.VERBOSE, new StringBuffer().append("     The threshold is::  ").append(3 * DEFAULT_INTERVAL).toString());
      // With the default 15-minute interval the threshold is 45 minutes; a start later than
      // fileStartTime gives a negative age and is kept.
      boolean tooOld = difference >= (3 * DEFAULT_INTERVAL);
      trace.log(TraceLevel.VERBOSE, new StringBuffer().append("     Returning: ").append(tooOld).toString());
      return tooOld;
   }

   /**
    * This method will open the data file and create the FileOutputStream and
    * PrintWriter.
    */
   public void openDataStore() {
      String name = "";
      // Capacity is rechecked on every open, so a full directory leaves pw unset.
      if (!writerHasCapacity(dataSize)) {
         return;
      }
      try {
         // XML files are overwritten on reopen; other extensions are appended to.
         if (dataFileExtension != null && dataFileExtension.equals(".xml")) {
            fos = new FileOutputStream(fullyQualifiedDataFileName, false);
         } else {
            fos = new FileOutputStream(fullyQualifiedDataFileName, true);
         }
         // Text is always written as UTF-8 whatever the platform default.
         pw = new PrintWriter(new OutputStreamWriter(fos, "UTF-8"));
      } catch (IOException ex) {
    	  trace.log(TraceLevel.ERROR, new StringBuffer().append(INDENT).append("IOException in opening the TAC datastore ").append(name).toString(), ex);
      }
   }
  
   
   /**
    * Returns true if another snapshot datafile can be created for this event.
    * 
    * @return true if another snapshot datafile can be created for this event.
    */
   private boolean writerHasCapacity(int capacity) {
      if (this.getDataCount() < capacity) {
         return true;
      }
      return false;
   }
   
   /**
    * Deletes this JVM's files in the data directory (other than "dsa" and
    * "dok" files) that have no matching "dok" signature file.
    * @param dataDirectory The data directory to clean up.
    * @param jvmId The JVM id the file names must contain.
    */
   public static void cleanupDataDirectory(String dataDirectory, final String jvmId) {
      // Deletes this JVM's files lacking a "dok" signature, keeping "dsa" and "dok" files
      // themselves.
      try {
         final String dsa = "dsa";
         final String dok = "dok";
         
         Trace.getInstance(eventWriterClass == null ? (eventWriterClass = loadClass("com.sydalia.javaperf.lib.smartlink.EventWriter")) : eventWriterClass).log(TraceLevel.INFO, new StringBuffer().append("Clearing data directory: ").append(dataDirectory).toString());
         Trace.getInstance(eventWriterClass == null ? (eventWriterClass = loadClass("com.sydalia.javaperf.lib.smartlink.EventWriter")) : eventWriterClass).log(TraceLevel.INFO, new StringBuffer().append("Using JVMID ").append(jvmId).append(" as criteria").toString());

         File dataDir = new File(dataDirectory);
         if(dataDir != null && dataDir.isDirectory()) {
            File[] signatureFiles = dataDir.listFiles(new FilenameFilter() {
               public boolean accept(File dir, String name) {
                  boolean flag = false;
                  // Matches "_" plus jvmId anywhere in the name, not only after the base.
                  if(name != null && name.length() > 0 && name.endsWith(dok) && name.indexOf(new StringBuffer().append(UNDERSCORE).append(jvmId).toString()) > -1) {
                     flag = true;
                  }
                  return flag;
               }
            });
   
            File[] allFiles = dataDir.listFiles(new FilenameFilter() {
               public boolean accept(File dir, String name) {
                  boolean flag = true;
                  if(name == null || name.length() == 0 || name.endsWith(dsa) || name.endsWith(dok) || name.indexOf(new StringBuffer().append(UNDERSCORE).append(jvmId).toString()) == -1) {
                     flag = false;
                  }
                  return flag;
               }
            });
            
            if(allFiles != null && allFiles.length > 0) {
               // With no signature files at all, every candidate file is deleted.
               if(signatureFiles == null || signatureFiles.length == 0) {
                  for(int i = 0; i < allFiles.length; i++) {
                     File file = allFiles[i];
                     if(file != null) {
                        file.delete();
                     }
                  }
               } else {
                  for(int i = 0; i < allFiles.length; i++) {
                     File file = allFiles[i];
                     if(!fileIsInListOfFiles(file, signatureFiles)) {
                        if(file != null) {
                           file.delete();
                        }
                     }
                  }
               }
            }
         }
      } catch (Throwable t) { 
          t.printStackTrace();
          Trace.getInstance(eventWriterClass == null ? (eventWriterClass = loadClass("com.sydalia.javaperf.lib.smartlink.EventWriter")) : eventWriterClass).log(TraceLevel.ERROR, "An error occured while cleaning up the data directory.  Will attempt to continue.", t);
      }
   }
   
   private static boolean fileIsInListOfFiles(File fileToFind, File[] filesToSearch) {
      boolean foundMatch = false;
      for(int i=0; i < filesToSearch.length; i++) {
         File file = filesToSearch[i];
         // Compares names up to one character past the first dot; a name without a dot compares
         // its first character only.
         if(file.getName().substring(0, file.getName().indexOf(".")+2).equals(fileToFind.getName().substring(0, fileToFind.getName().indexOf(".")+2))) {
            foundMatch = true;
            break;
         }
      }
      return foundMatch;
   }

   // Cached class used as the Trace category, resolved lazily by name.
   static Class eventWriterClass;
   static Class loadClass(String className) {
       try {
           try {
               return java.lang.Class.forName(className);
           } catch (java.lang.ClassNotFoundException ex) {
               throw new java.lang.NoClassDefFoundError().initCause(ex);
           }
       } catch (Throwable e) {
           throw rethrow(e);
       }
   }

   /** Rethrows the given throwable without declaring it. */
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
       throw (T) t;
   }
}
