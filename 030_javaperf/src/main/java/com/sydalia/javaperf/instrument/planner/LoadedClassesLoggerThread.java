/*
 * Records which classes and methods were loaded, appending them to LoadedClasses.txt in the config
 * directory from a background loop. The constructor reads the poll interval, and the first
 * instance opens the shared writer, stamps the time and saves ".SinceLastRestart" copies of
 * Custom.xml and the instrumenter config list file. run() loads the ignore rules once, then
 * repeatedly takes the pending class groups from LatestLoadedClassesList and passes them through
 * flushToFile. Each group is a list whose first element is read as the class entry by the filter.
 * shouldAppearInLoadedClasses uses the ignore rules to decide whether a group is written at all.
 */
package com.sydalia.javaperf.instrument.planner;

import com.sydalia.javaperf.instrument.InstrumentConfiguration;
import com.sydalia.javaperf.instrument.conf.InstrumenterConfigList;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.ConfigManager;
import com.sydalia.shared.util.time.I3Time;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LoadedClassesLoggerThread implements Runnable {
  private static final Trace trace =
      Trace.getInstance(LoadedClassesLoggerThread.class);
  
  /**
   * Static, so every instance shares one writer and only the first constructor call creates, and
   * so truncates, the file.
   */
  private static FileWriter output_file = null;
  private LatestLoadedClassesList classesListInstance = null;
  
  /**
   * Keys are class names or name prefixes from IgnoreLoadedClassesList.txt; a TRUE value means
   * prefix match and FALSE means exact match.
   */
  private HashMap ignoreLoadedClassesListMap = new HashMap();
  /**
   * Sleep time in milliseconds between passes of run(); it stays 30000 when the system property
   * cannot be parsed.
   */
  private long loadedClassesListInterval = 30000;

  public LoadedClassesLoggerThread(LatestLoadedClassesList iclassesListInstance) {
    classesListInstance = iclassesListInstance; 


    String loadedClassesListIntervalParam = System.getProperty("indepth.j2ee.loadedClassesListInterval","30000");
    try {
        // The value is clamped to 100..300000, so "50" becomes 100 and "600000" becomes 300000.
        loadedClassesListInterval = Math.min (Math.max (Long.parseLong(loadedClassesListIntervalParam),100),300000);  // default of 30 seconds, max of 5 minutes
        trace.log(TraceLevel.DEBUG,"indepth.j2ee.loadedClassesListInterval param found set to ["+loadedClassesListInterval+"]");
    } catch (NumberFormatException ex) {
        trace.log(TraceLevel.WARNING,"Problem in parsing indepth.j2ee.loadedClassesListInterval param ["+loadedClassesListIntervalParam+ "], using default value instead : "+loadedClassesListInterval);
    }

    try {
        // Later instances skip the file setup and write through the writer the first instance
        // opened.
        if (output_file == null) {       
            String fileName = ConfigManager.getConfigDirectoryName() + "/LoadedClasses.txt";
            trace.log(TraceLevel.DEBUG,"Loaded classes fileName:" + fileName);            
            output_file = new FileWriter(fileName);
        
            // print a timestamp in the file to know when it was formed on the last server start up
            output_file.write(I3Time.getTimeSafe() + "\n");
            output_file.flush();   
 
            try {
            // create a 'since last restart' copy of the Custom.xml file
            String custom_full_name = getConfigFilePathFromList();
            // If no Custom.xml entry is found the path is null, and the File constructor then
            // throws. The catch below logs this, and the instrumenter config list copy is skipped
            // as well.
            copyFileSinceLastRestart(custom_full_name, "Custom.xml");

            InstrumentConfiguration.getInstance();
            InstrumentConfiguration.getInstance();
            copyFileSinceLastRestart(InstrumentConfiguration.getInstrumenterConfigListFile().getAbsolutePath(), InstrumentConfiguration.getInstrumenterConfigListFile().getName());
            
            
            } catch (Exception ex) {
                trace.log(TraceLevel.ERROR, "Got exception in creating 'Custom.xml.SinceLastRestart' file:" + ex);
            }
        }        
    }
    
    catch (Throwable tr) {
            trace.log(TraceLevel.ERROR, "Got exception:" + tr);
    }
  }
 
  
  /**
   * Copies the file one character at a time into the config directory as fileName plus
   * ".SinceLastRestart", overwriting any earlier copy.
   */
  private void copyFileSinceLastRestart(String from, String fileName) throws Exception {
    File inputFile = new File(from);
    File outputFile = new File(ConfigManager.getConfigDirectoryName() + File.separator + fileName + ".SinceLastRestart");
  
    FileReader  in  = new FileReader(inputFile);
    FileWriter out = new FileWriter(outputFile);
    int c;
    while ((c = in.read()) != -1)
      out.write(c);

    in.close();
    out.close();
  }    

  /**
   * Runs until the thread dies. A failed pass is logged at DEBUG and the loop goes on, and an
   * interrupted sleep is ignored, so interruption does not stop it.
   */
  public void run() {    
    loadIgnoreLoadedClassesList();
    
    while (true) {
        try {
            // The list taken here is the batch this pass writes; setting it to null afterwards
            // only drops the reference before the sleep.
            List latestList = classesListInstance.getClassesListToProcess();
            
            flushToFile(latestList);
            latestList = null;
                      
        }
        catch (Exception ex) { trace.log(TraceLevel.DEBUG, "Exception in LoadedClassesLogger:" +ex); }   
        
        try {
        
            Thread.sleep(loadedClassesListInterval);
        } catch (Exception ex) {}
    }
  }  
  
  /**
   * Each class entry is written as "~name", with "|status" added only for status 0, 8 or 9.
   * Methods with the same name before the first "|" are merged into one "\t#" line. A name without
   * "|" makes substring throw, and the catch then drops the rest of the batch.
   */
  public void flushToFile(List methodsList)  throws Exception {
        trace.log(TraceLevel.VERBOSE, "flush to file");
    
        try {
            if (methodsList != null) {
                for (Iterator iClass = methodsList.iterator(); iClass.hasNext();) {
                    List currClass = (List) iClass.next();
                    // Groups the ignore rules exclude write nothing, not even their class line.
                    if (shouldAppearInLoadedClasses(currClass)) {  
                        
                        for (Iterator iNode = currClass.iterator(); iNode.hasNext();) {
                            ClassMethodElem cme = (ClassMethodElem) iNode.next();
                            if (cme.getIsClass()) {

                                trace.log(TraceLevel.VERBOSE, "writing down class:" + cme.getName());
                                
                                if (cme.getStatus() == 0 || cme.getStatus() == 8 || cme.getStatus() == 9) {
                                    output_file.write("~" + cme.getName() + "|" + cme.getStatus() + "\n");                                
                                }  else {
                                    output_file.write("~" + cme.getName() + "\n");
                                }
                                
                                // The flush after each class line keeps the file current even if
                                // the thread stops mid-batch.
                                cme.setIsPrinted(true);
                                output_file.flush();
                                
                            }   else {
                                // Methods already marked printed were folded into an earlier
                                // sibling's line and are skipped.
                                if (! cme.getIsPrinted()) {
                                    // before writing a  method, collect it together with all the signatures for the same method and
                                    // put down the status for one if the statuses match    
                                    List currMethod2 = currClass;
                                    // The scan includes cme itself, which always matches with an
                                    // equal status. For siblings foo|(I)V and foo|()V both at
                                    // status 2, one line with status 2 is written. If one is at 1,
                                    // cme takes status 3.
                                    for (Iterator iNode2 = currMethod2.iterator(); iNode2.hasNext();) {
                                        ClassMethodElem cme2 = (ClassMethodElem) iNode2.next();
                                        // compare only part up to the | symbol.
                                        if (!cme2.getIsClass() && cme.getName().substring(0, cme.getName().indexOf("|")).equals(cme2.getName().substring(0, cme2.getName().indexOf("|")))) {
                                            if (cme.getStatus() != cme2.getStatus()) {
                                                cme.setStatus((short) 3);
                                            }
                                            cme2.setIsPrinted(true);
                                        }                
                                    }
                                    
                                    cme.setIsPrinted(true);
                                    printMethodElem(cme);
                                }                                 
                            }
                        }                      
                    }   else {
                        trace.log(TraceLevel.VERBOSE, "The following class is excluded from LoadedClassesList.txt: "+((ClassMethodElem) currClass.get(0)).getName());
                    }
                }                
            }    
        }
        
        catch (Exception ex) {trace.log(TraceLevel.DEBUG, "error in flushToFile");}   
  } 
  
    
    /**
     * Writes a tab, "#", the name cut at its first "|", then status, type, rule and comment, all
     * separated by "|", and flushes.
     */
    public void printMethodElem(ClassMethodElem ncme) throws Exception {
        String name = ncme.getName().substring(0,ncme.getName().indexOf("|"));
        output_file.write("\t#" + name + "|" + ncme.getStatus() +"|"+ ncme.getType() +"|"+ ncme.getRule() + "|" + ncme.getComment() + "\n");
        output_file.flush();      
    }  
    
  /**
   * Each line of IgnoreLoadedClassesList.txt in the global config directory becomes one key. A
   * line such as "com.foo.*" is stored as prefix "com.foo." with TRUE, and any other line is
   * stored whole with FALSE. If the file cannot be read the error is logged and the map keeps what
   * it has, so an empty map lets every class through.
   */
  public void loadIgnoreLoadedClassesList () {
    String fileName = ConfigManager.getGlobalConfigDirectoryName() + "/IgnoreLoadedClassesList.txt";

    try {
      FileInputStream fstream = new FileInputStream(fileName);
      DataInputStream in = new DataInputStream(fstream);
      BufferedReader br = new BufferedReader(new InputStreamReader(in));

      String strLine;
      while ((strLine = br.readLine()) != null) {

        String tmpStr = strLine;

        if (tmpStr.endsWith("*")) {
          tmpStr = tmpStr.substring(0,tmpStr.length()-1);
          ignoreLoadedClassesListMap.put (tmpStr, Boolean.TRUE);
        } else {
          ignoreLoadedClassesListMap.put (tmpStr, Boolean.FALSE);
        }
      }
    } catch (Exception e) {
        trace.log(TraceLevel.DEBUG, "error in loadIgnoreLoadedClassesList" + e );
    }
  }
  
  /**
   * The class name is taken from the group's first element. A matching rule excludes the group
   * unless it holds a method with status 2 or 3 or the comment "Calls JDBC methods". A group
   * holding only its class entry is always excluded by a match. The method returns false at the
   * first rule that excludes. Rules that don't match leave the result true, and any exception,
   * such as an empty group, also leaves it true.
   */
  public boolean shouldAppearInLoadedClasses(List currClass) {
    boolean rc = true;
    
    try {
        ClassMethodElem cme = (ClassMethodElem) currClass.get(0);
        String className = cme.getName();
    
        for (Iterator iNode = ignoreLoadedClassesListMap.entrySet().iterator ();iNode.hasNext();) {
          Map.Entry me = (Map.Entry) iNode.next();
    
          if (((Boolean) me.getValue()).equals(Boolean.TRUE)) {
              // Example: key "com.foo." matches "com.foo.Bar" and "com.foo.bar.Baz", but not
              // "com.food.X".
              if (className.startsWith((String) me.getKey())) {
                  if (currClass.size () != 1) {
                      boolean hasInstrumentedMethods = false;
                      for (Iterator iNode2 = currClass.iterator(); iNode2.hasNext();) {              
                          ClassMethodElem cme2 = (ClassMethodElem) iNode2.next();
                          if (! cme2.getIsClass()) { // only methods are of interest
                              if (cme2.getStatus() == 2 || cme2.getStatus() == 3 || cme2.getComment().equals("Calls JDBC methods")) {
                                hasInstrumentedMethods = true;
                                break;
                              }
                          }
                      }        
                      if (hasInstrumentedMethods) {
                        rc = true;
                      } else {
                        rc = false;
                      }
                  } else {
                      rc = false;
                  }
                  if (! rc) return rc;
              }
          } else {
              // Non-wildcard rules need the full class name to be equal; apart from that test this
              // branch applies the same method check as the prefix branch.
              if (className.equals((String) me.getKey())) {
                  if (currClass.size () != 1) {
                      boolean hasInstrumentedMethods = false;
                      for (Iterator iNode2 = currClass.iterator(); iNode2.hasNext();) {              
                          ClassMethodElem cme2 = (ClassMethodElem) iNode2.next();
                          if (! cme2.getIsClass()) { // only methods are of interest
                              if (cme2.getStatus() == 2 || cme2.getStatus() == 3 || cme2.getComment().equals("Calls JDBC methods")) {
                                hasInstrumentedMethods = true;
                                break;
                              }
                          }
                      }        
                      if (hasInstrumentedMethods) {
                        rc = true;
                      } else {
                        rc = false;
                      }
                  } else {
                      rc = false;
                  }
                  if (! rc) return rc;
              }
          }
        }     
    }
    
   
    catch (Exception ex) {trace.log(TraceLevel.DEBUG, "error in shouldAppearInLoadedClasses.  " + ex);}   
    
    return rc;
  }  

   /**
    * Scans the instrumenter config list for an entry that is "custom.xml" or ends with
    * "/custom.xml" or "\custom.xml", ignoring case and surrounding spaces. A bare name resolves to
    * home/config/instrumenter/Custom.xml. Any path form resolves to the config directory's
    * Custom.xml, not to the listed path. For example, "conf/Custom.xml" gives the config directory
    * plus "/Custom.xml". The result is null when the list is null or has no such entry.
    */
   public static String getConfigFilePathFromList() {
    String filePath = null;
    String realConfigFilePath = null;
    InstrumentConfiguration ic = InstrumentConfiguration.getInstance();

    String configFileName = "Custom.xml";
    // see if custom.xml is in the instrument config list
    boolean referenceToConfigFileFound = false;
    InstrumenterConfigList icl;
    
    icl = ic.readInstrumenterConfigList();
        
    if (icl != null) {
        Enumeration files = icl.enumerateConfigFile();
        // The scan stops at the first match, so later matching entries are never used.
        while (files.hasMoreElements() && !referenceToConfigFileFound) {
            String file = (String) files.nextElement();
            file = file.trim().toLowerCase();
            
            if (file.equalsIgnoreCase(configFileName) || file.endsWith("\\" + configFileName.toLowerCase()) || file.endsWith("/" + configFileName.toLowerCase())) {
                filePath = file;
                referenceToConfigFileFound = true;
            }
            
            if (filePath != null) {
                if (filePath.equalsIgnoreCase(configFileName)) {
                    realConfigFilePath = ConfigManager.getHomeDirectoryName() + "/config" + "/instrumenter/" + configFileName;
                } else {
                    realConfigFilePath = ConfigManager.getConfigDirectoryName() + "/" + configFileName;
                }
            }
        }    
    }
    
    trace.log(TraceLevel.DEBUG, "getConfigFilePathFromList realConfigFilePath " + realConfigFilePath);                  
    return realConfigFilePath;   

  }
}
