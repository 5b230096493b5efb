/*
 * Prepares an application server host for instrumentation. It checks the paths it is given, runs
 * the external apladmin tool to produce an instrumented rt.jar, can build a unified rt.jar and
 * swap it into the JDK, and can append boot class path and system property arguments to a
 * WebSphere server.xml. ConfigureApplicationServer drives the sequence and fills the shared fields
 * through the setters before instrumentRTjar, createUnifyRTjar and parseWebShpereServerXML read
 * them. Changed files are first copied to their own path plus BACKUP_EXT, and later runs check for
 * those backups to skip work already done. checkParameters fills the six fields from name/value
 * argument pairs.
 */
package com.sydalia.javaperf.i3installer;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

public class AutoConfigWrapper
{

   /**
    * Stored with a trailing separator by setJAVA_HOME, so paths are built by plain concatenation
    * such as JAVA_HOME + "jre/lib/rt.jar".
    */
   private String JAVA_HOME = null;

   /**
    * Also stored with a trailing separator; every product path below is this value followed by
    * products/j2ee/....
    */
   private String I3_HOME = null;

   /**
    * Selects the per-JVM folder java-vm-<JVM_ID> and the per-JVM config entry; setJVM_ID refuses
    * blank values.
    */
   private String JVM_ID = null;

   private String APP_SERVER_VENDOR = null;

   private String APP_SERVER_VERSION = null;

   /**
    * Full path of the server.xml file itself, not of a folder; setSERVER_XML accepts only a path
    * that exists.
    */
   private String SERVER_XML = null;

   /**
    * Suffix appended to a file's own path to name its backup copy, used for the JDK rt.jar or
    * core.jar and for server.xml.
    */
   private String BACKUP_EXT = ".i4j2ee.backup";

   // set methods to properties
   public boolean setJAVA_HOME(String _jh)
   {
      // Returns false and leaves the field as it was for null or a path that does not exist.
      // Example on Unix: "/opt/jdk" is stored as "/opt/jdk/", while "/opt/jdk/" is kept as is.
      boolean result = false;
      if (_jh != null)
      {
         File javaHome = new File(_jh);
         if (javaHome.exists())
         {
            JAVA_HOME = !_jh
            .endsWith(File.separatorChar + "") ? _jh + File.separatorChar
            : _jh;
            result = true;
         }
      }

      return result;
   }

   public boolean setI3_HOME(String _i3h)
   {
      // Same rule as setJAVA_HOME: the directory must exist, and a trailing separator is added
      // when missing.
      boolean result = false;
      if (_i3h != null)
      {
         File i3Home = new File(_i3h);
         if (i3Home.exists())
         {
            I3_HOME = !_i3h
            .endsWith(File.separatorChar + "") ? _i3h + File.separatorChar
            : _i3h;
            result = true;
         }
      }
      return result;
   }

   public boolean setJVM_ID(String _jvmid)
   {
      // Blank or all-whitespace ids are refused and the old value is kept. A null argument throws
      // NullPointerException from trim, as in the other string setters below.
      if (_jvmid.trim().equals(""))
         return false;
      else
      {
         JVM_ID = _jvmid;
         return true;
      }
   }

   public boolean setAPP_SERVER_VENDOR(String _asv)
   {
      if (_asv.trim().equals(""))
         return false;
      else
      {
         APP_SERVER_VENDOR = _asv;
         return true;
      }
   }

   public boolean setAPP_SERVER_VERSION(String _asv)
   {
      if (_asv.trim().equals(""))
         return false;
      else
      {
         APP_SERVER_VERSION = _asv;
         return true;
      }
   }

   public boolean setSERVER_XML(String _sx)
   {
      // Only an existing file is accepted; a blank or missing path returns false without clearing
      // a value set earlier.
      if (_sx.trim().equals(""))
         return false;
      else
      {
         File serverXml = new File(_sx);
         if (serverXml.exists())
         {
            SERVER_XML = _sx;
            return true;
         }
         else
         {

            return false;
         }

      }
   }

   // get methods of properties
   public String getJAVA_HOME()
   {
      return JAVA_HOME;
   }

   public String getI3_HOME()
   {
      return I3_HOME;
   }

   public String getJVMID()
   {
      return JVM_ID;
   }

   public String getAPP_SERVER_VENDOR()
   {
      return APP_SERVER_VENDOR;
   }

   public String getAPP_SERVER_VERSION()
   {
      return APP_SERVER_VERSION;
   }

   public String getSERVER_XML()
   {
      return SERVER_XML;
   }
   
   private void copyfile(String srFile, String dtFile)
   {
      // Copies the source to the destination in 1024-byte chunks, creating missing parent folders
      // first and overwriting an existing destination. I/O failures are rethrown as
      // RuntimeException with only the message. Callers rely on this: ConfigureApplicationServer
      // restores the JDK jar and parseWebShpereServerXML returns -1 before writing.
      try
      {
         File f1 = new File(srFile);
         File f2 = new File(dtFile);

         InputStream in = new FileInputStream(f1);

         System.out.println(f2.getParent());
         String destFolderString = f2.getParent();
         if (destFolderString != null)
         {
           File destFolder = new File(destFolderString);
           if (!destFolder.exists()) {
             destFolder.mkdirs();
           }
         }
         
         // For Overwrite the file.
         OutputStream out = new FileOutputStream(f2);

         byte[] buf = new byte[1024];
         int len;
         while ((len = in.read(buf)) > 0)
         {
            out.write(buf, 0, len);
         }
         in.close();
         out.close();
         System.out.println("File copied.");
      }
      catch (FileNotFoundException ex)
      {
         System.out.println(ex.getMessage() + " in the specified directory.");
         // A missing source or destination is reported to the caller as an unchecked exception.
         throw new RuntimeException(ex.getMessage());
      }
      catch (IOException e)
      {
         System.out.println(e.getMessage());
         throw new RuntimeException(e.getMessage());
      }
   }

   private void drain(final BufferedReader reader)
   {
      // Reads and discards every line on a background thread so the child process does not block
      // on a full output pipe. The thread is a daemon, so it cannot keep the JVM running, and a
      // read error simply ends it.
      Thread t = new Thread(new Runnable()
      {
         public void run()
         {
            try
            {
               while (reader.readLine() != null)
               {
               }
            }
            catch (IOException e)
            {
            }
         }
      });
      t.setDaemon(true);
      t.start();
   }

   // this function uses apladmin to instrument rt.jar
   public String instrumentRTjar()
   {
      try
      {
         // The file apladmin is expected to produce. Success is decided by whether it exists after
         // the run, not by the process exit status.
         File instrumentedRTjar = new File((getI3_HOME()
                  + "products/j2ee/etc/apl/jvms/java-vm-" + getJVMID()
                  + "/lib/rt.jar").replace('/', File.separatorChar));

         //
         // execute apladmin to instrument
         //
         String cmd = getI3_HOME() + "products/j2ee/bin/apladmin modrt --jvm-id="
                  + getJVMID() + (isWin() ? " \"" + getJAVA_HOME() + "bin/java.exe\""
                  : " " + getJAVA_HOME() + "bin/java");

         // change all / to \\ to avoid runtime exec problems in WINDOWS
         cmd = cmd.replace('/', File.separatorChar);

         System.out.println("03a - before apladmin execution");

         // Create a Thread and interrupt it after X time units
         Thread wakerThread = new Thread(new Waker(Thread.currentThread()));
         // The waker starts before exec, so its 60-second limit also covers process start-up. When
         // time runs out it interrupts this thread, which shows up as InterruptedException from
         // waitFor below.
         wakerThread.start();

         // Runs the command from the I3_HOME folder. With I3_HOME "/opt/i3/", JVM id 7 and
         // JAVA_HOME "/usr/jdk/" on Unix, the command is "/opt/i3/products/j2ee/bin/apladmin modrt
         // --jvm-id=7 /usr/jdk/bin/java". On Windows the java.exe path is quoted.
         Process ls_proc = Runtime.getRuntime().exec(cmd, null,
                  new File(getI3_HOME()));

         try
         {
            //
            // control should return immediately, if it doesn't then it may
            // signifiy an illegal command, so terminate waking thread and
            // process
            //
            InputStream stderr = ls_proc.getErrorStream();
            InputStream stdout = ls_proc.getInputStream();

            InputStreamReader isrError = new InputStreamReader(stderr);
            InputStreamReader isrOutput = new InputStreamReader(stdout);
            //
            // out and error.
            //
            BufferedReader bre = new BufferedReader(isrError);
            BufferedReader bro = new BufferedReader(isrOutput);
            // Both streams are read on their own threads until they end, while this thread waits
            // for the process.
            drain(bre);
            drain(bro);
            // Returns once apladmin exits; the exit code is not read.
            ls_proc.waitFor();
         }
         catch (InterruptedException e)
         {

            System.out.println("03b - apladmin execution timed out");
            System.out
                     .println("Error: the following command has timed out:->" + cmd);
            // Thread.interrupted returns the interrupt status and clears it, so the second print
            // shows the status after the first call cleared it.
            System.out.println("interrupted 1:" + Thread.interrupted());
            System.out.println("interrupted 2:" + Thread.interrupted());
            // The process is killed and null returned, the same result the caller sees for any
            // other failure.
            ls_proc.destroy();
            return null;
         }
         // apladmin finished in time, stop the waker

         wakerThread.interrupt();
         System.out.println("03d - apladmin execution finished");

         // Null means no instrumented jar; otherwise the absolute path is returned, which
         // ConfigureApplicationServer only tests against null.
         if (!instrumentedRTjar.exists())
         {
            return null;
         } else
            return instrumentedRTjar.getAbsolutePath();
      } catch (Exception e)
      {
         // Any other failure, including an IOException from exec when the command cannot be
         // started, is printed and reported as null.
         System.out.println("03e - exception during apladmin execution"
                  + e.toString());
         e.printStackTrace(System.out);
         return null;
      }
   }

   public String createUnifyRTjar()
   {
      try
      {
         // Builds rt.jar.unify next to the instrumented rt.jar in the per-JVM folder. It copies
         // the JDK's own jar there, then, in this order, merges the instrumented rt.jar, merges
         // indepthj2eeboot.jar and adds the products/j2ee/classes folder through JarManipulator.
         // Returns the unify jar's path, or null when any step throws or the file is absent at the
         // end.
         String unifyRTjar = getI3_HOME()
                  + "products/j2ee/etc/apl/jvms/java-vm-" + getJVMID()
                  + "/lib/rt.jar.unify";
         unifyRTjar = unifyRTjar.replace('/', File.separatorChar);

         String instRTjar = getI3_HOME()
                  + "products/j2ee/etc/apl/jvms/java-vm-" + getJVMID()
                  + "/lib/rt.jar";
         instRTjar = instRTjar.replace('/', File.separatorChar);

         String indepthj2eebootJar = getI3_HOME() + "products/j2ee/lib/indepthj2eeboot.jar";
         indepthj2eebootJar = indepthj2eebootJar.replace('/', File.separatorChar);

         String classesFolder = getI3_HOME() + "products/j2ee/classes";
         classesFolder = classesFolder.replace('/', File.separatorChar);

         String origRTjar = getJAVA_HOME() + "jre/lib/rt.jar";
         origRTjar = origRTjar.replace('/', File.separatorChar);

         // A JDK without jre/lib/rt.jar is tried with jre/lib/core.jar instead; with neither
         // present nothing is copied and null is returned.
         if (!(new File(origRTjar)).exists())
         {
            // fall back to core.jar
            origRTjar = getJAVA_HOME() + "jre/lib/core.jar";
            origRTjar = origRTjar.replace('/', File.separatorChar);
            if (!(new File(origRTjar)).exists()) return null;
         }
         // copy rt.jar to rt.jar.unify with overwrite
         copyfile(origRTjar, unifyRTjar);
         // The copy must come first because both merges and the added folder go into the jar it
         // creates; copyfile overwrites a unify jar left by an earlier run.
         JarManipulator.MergeJar(unifyRTjar, instRTjar);
         JarManipulator.MergeJar(unifyRTjar, indepthj2eebootJar);
         JarManipulator.AddFiles(unifyRTjar, classesFolder);

         if (!(new File(unifyRTjar)).exists())
         {
            return null;
         } else
            return unifyRTjar;

      } catch (Exception e)
      {
         System.out.println(e.toString());
         e.printStackTrace(System.out);
         return null;
      }
   }

   public List ConfigureApplicationServer( String installDir
                                          ,String jvmId
                                          ,boolean isClustered
                                          ,String javaHome
                                          ,String configFolder
                                          ,boolean autoConfig
                                          ,boolean rtJarReplacement
                                          ,String appServer ) throws Exception {
      
      //sets the tasks that were pre-done
      ArrayList itemsRun = new ArrayList();
      // Set when server.xml is handled inside the rt.jar branch, so the later server.xml step does
      // not edit it a second time.
      boolean wasConfigSuccess = false;
      
      try {
         // The returned list records finished steps as strings: "1" means an instrumented rt.jar
         // exists or was already in place, "2" means server.xml carries the arguments, and "3"
         // means the unified rt.jar is in use. Nothing runs unless installDir exists and jvmId is
         // not blank. Failures are caught below, and the steps finished so far are still returned.
         if (setI3_HOME(installDir) && setJVM_ID(jvmId)) {
            
            System.out.println("01 - i3home and jvmid exist");
            
            if (setJAVA_HOME(javaHome)) {           
               System.out.println("02 - java home exists");
               
               
               //
               //handle rt.jar
               //
               
               //BACKUP
               String origRTBackupStr = getJAVA_HOME() + "jre/lib" + File.separatorChar + "rt.jar" + BACKUP_EXT;
               // A backup of the JDK's rt.jar, or else of core.jar, means an earlier run already
               // swapped in a unified jar. Instrumentation and unification are then skipped and
               // steps 1 and 3 are reported. With JAVA_HOME "/usr/jdk/" the first path checked is
               // "/usr/jdk/jre/lib/rt.jar.i4j2ee.backup".
               boolean jarReplaced  = (new File(origRTBackupStr)).exists();
               //otherwise look for a core.jar backup
               if (!jarReplaced) {
                 origRTBackupStr = origRTBackupStr.replaceAll("rt.jar","core.jar");
                 jarReplaced  = (new File(origRTBackupStr)).exists();
                 System.out.println("");
               }
               if (!jarReplaced) { //only if rt.jar was not replaced
                 System.out.println("03 - trying to execute apladmin");
                 
                 String aplResult = instrumentRTjar();
                 
                 if (aplResult != null) {
                   

                    System.out.println("04 - apladmin success - rt.jar created");
                    itemsRun.add("1");
                     if (rtJarReplacement) {
                       System.out.println("05 - try and unify rt.jars");
                       
                       String unifyRT = createUnifyRTjar();
                       if (unifyRT != null) {
                         // The JDK jar is replaced only when no backup exists yet and the jar is
                         // present. The original is renamed to the backup path, then the unified
                         // jar is copied into its place.
                         String origRTStr = getJAVA_HOME() + "jre/lib" + File.separatorChar + "rt.jar";
                         
                         File origRT = new File(origRTStr);
                         
                         //BACKUP
                         File origRTBackup = new File(origRTBackupStr);
                         if ((!origRTBackup.exists()) && (origRT.exists())) {
                           if (origRT.renameTo(origRTBackup)) {
                             // If the copy fails, the partial jar is deleted and the backup
                             // renamed back, so the JDK is as it was before the exception goes on
                             // to the outer catch.
                             try {
                               copyfile(unifyRT,origRTStr);
                             } catch (RuntimeException e) {
                               origRT.delete();
                               origRTBackup.renameTo(origRT);
                               throw e;
                             }
                            }
                          }
                          itemsRun.add("3");
                          System.out.println("06 - success unifying rt.jars");
                          
                       }
                     }
                     else {
                       // With rt.jar replacement off, server.xml is edited here. An existing
                       // backup of server.xml (configFolder plus BACKUP_EXT) marks an earlier edit
                       // and counts as done without parsing.
                       if (setSERVER_XML(configFolder) && autoConfig && appServer.toLowerCase().equals("websphere")) {
                         System.out.println("07 - try to edit server.xml");
                         if (!(new File(configFolder + BACKUP_EXT)).exists()) {//if server.xml was not modified yet
                           // A result of 0 covers both a fresh edit and arguments that were
                           // already present.
                           int result = parseWebShpereServerXML(false);
                           if (result == 0) {
                             itemsRun.add("2");
                             wasConfigSuccess = true;
                           }
                         }
                         else {
                           System.out.println("08 - server.xml was modified before");
                           itemsRun.add("2");
                           wasConfigSuccess = true;
                         }
                       }
                     }                    
                  }
               }
               else { //rt was already replaced
                 System.out.println("09 - rt.jar was already replaced - unified rt.jar is used");
                 itemsRun.add("1");
                 itemsRun.add("3");
               }
             }
            
            
               //
               //handle server.xml
               //
               
               
               //first check if not already done                 
               if (setSERVER_XML(configFolder) && autoConfig && appServer.toLowerCase().equals("websphere") && !wasConfigSuccess) {
                 // This step also runs when JAVA_HOME was invalid, when rt.jar replacement was
                 // requested, or when the jar had already been replaced. It is skipped only when
                 // the step above succeeded, and it does not set wasConfigSuccess.
                 System.out.println("07 - try to edit server.xml");
                 if (!(new File(configFolder + BACKUP_EXT)).exists()) {//if server.xml was not modified yet
                   int result = parseWebShpereServerXML(false);
                   // A -1 result adds nothing, so "2" is just missing from the list.
                   if (result == 0) {
                     itemsRun.add("2");
                   }
                 }
                 else {
                   System.out.println("08 - server.xml was modified before");
                   itemsRun.add("2");
                 }
               }
            }            
         
         System.out.println("auto performed tasks : " + itemsRun.toString());
         return itemsRun;
      }
      catch (Throwable t) {
         // Any Throwable ends the run here with the partial list. Examples are a null configFolder
         // or appServer reaching trim or toLowerCase, or the rethrown copy failure. Both exits
         // return the list, never null.
         System.out.println("failure in auto configuration - " + t.getMessage());
         System.out.println("auto performed tasks : " + itemsRun.toString());
         return itemsRun;
      }
   }

   public int parseWebShpereServerXML(boolean useJavaagent)
            throws Exception
   {

      try
      {
         // Walks from the root to processDefinitions (or processDefinition) and then to
         // jvmEntries, then appends the arguments below to its genericJvmArguments attribute.
         // Returns 0 on success or when the arguments are already there. Returns -1 after printing
         // the message of any exception, including the missing-element exceptions thrown below.
         SAXBuilder saxBuilder = new SAXBuilder();
         FileInputStream fileInputStream = new FileInputStream(getSERVER_XML());

         Document doc = saxBuilder.build(fileInputStream);

         Element processServer = doc.getRootElement();

         if (processServer == null)
         {
            String msg = "can't get the root element of \"" + getSERVER_XML()
                     + "\".";
            System.out.println(msg);
            throw new Exception(msg);
         }

         Element processDef = processServer.getChild("processDefinitions");

         if (processDef == null)
         {
            String msg = "can't get the child element \"<processDefinitions>\" of file \""
                     + getSERVER_XML()
                     + "\". Will try the tag without the s for old versions";
            System.out.println(msg);
            // try to get the tag without the s (for old versions)
            processDef = processServer.getChild("processDefinition");
            if (processDef == null)
            {
               msg = "can't get the child element \"<processDefinition>\" of file \""
                        + getSERVER_XML() + "\". ";
               System.out.println(msg);
               throw new Exception(msg);
            }
         }

         Element jvmEntries = processDef.getChild("jvmEntries");

         if (jvmEntries == null)
         {
            String msg = "can't get the child element \"<jvmEntries>\" out of the child element \"<processDefinitions>\" of file \""
                     + getSERVER_XML() + "\".";
            System.out.println(msg);
            throw new Exception(msg);
         }

         // The three -Xbootclasspath/p: entries put the instrumented rt.jar, indepthj2eeboot.jar
         // and the classes folder ahead of the JDK classes. The leading space lets the value be
         // appended to existing arguments. With I3_HOME "/opt/i3/" and JVM id 7 it starts "
         // -Xbootclasspath/p:/opt/i3/products/j2ee/etc/apl/jvms/java-vm-7/lib/rt.jar".
         String genJvmArgVal = " -Xbootclasspath/p:" + getI3_HOME()
                  + "products/j2ee/etc/apl/jvms/java-vm-" + getJVMID()
                  + "/lib/rt.jar -Xbootclasspath/p:" + getI3_HOME()
                  + "products/j2ee/lib/indepthj2eeboot.jar "
                  + "-Xbootclasspath/p:" + getI3_HOME()
                  + "products/j2ee/classes ";

         // Only the system property path uses backslashes on Windows; the boot class path entries
         // keep forward slashes.
         if (isWin())
         {
            genJvmArgVal = genJvmArgVal + "-Dindepth.j2ee.server="
                     + getI3_HOME() + "products\\j2ee\\config\\" + getJVMID();
         }

         else
         {

            genJvmArgVal = genJvmArgVal + "-Dindepth.j2ee.server="
                     + getI3_HOME() + "products/j2ee/config/" + getJVMID();
         }

         // A missing attribute is created. An attribute that already contains this exact text
         // returns 0 without writing, so repeated runs do not stack the arguments. Otherwise the
         // text is appended.
         Attribute genJvmArg = jvmEntries.getAttribute("genericJvmArguments");
         if (genJvmArg == null)
         {
            jvmEntries.setAttribute("genericJvmArguments", genJvmArgVal);
         }
         // entry has been edited already
         else if (genJvmArg.getValue().indexOf(genJvmArgVal) != -1) return 0;
         else
         {
            genJvmArg.setValue(genJvmArg.getValue() + genJvmArgVal);
         }

         FileOutputStream fileOutputStream = null;
         try
         {
            // The current file is copied to its backup before being rewritten, so a failed copy
            // returns -1 with server.xml unchanged. ConfigureApplicationServer later treats that
            // backup as proof of an earlier edit.
            copyfile(getSERVER_XML(), getSERVER_XML() + BACKUP_EXT);

            fileOutputStream = new FileOutputStream(getSERVER_XML());
            (new XMLOutputter()).output(doc, fileOutputStream);
         } finally
         {
            if (fileOutputStream != null)
            {
               fileOutputStream.close();
            }
         }
      }
      catch (Exception ex)
      {
         System.out.println(ex.getMessage());
         return -1;
      }

      return 0;
   }

   public boolean checkParameters(String[] args)
   {
      // All props are with args
      if ((args != null) && (args.length >= 10) && (args.length % 2 == 0))
      {
         // Arguments are name/value pairs, so the count must be even and at least 10. Names match
         // case-insensitively, and a later pair overrides an earlier one. Setter refusals are
         // ignored here and show only as a still-null field in the final check. An unknown name
         // returns false at once, with the fields before it already set.
         int i = 0;
         while (i < args.length)
         {
            String param = args[i++].trim().toUpperCase();

            String val = args[i++].trim();

            if (param.equalsIgnoreCase("JAVA_HOME"))
            {
               setJAVA_HOME(val);
            }
            else if (param.equalsIgnoreCase("I3_HOME"))
            {
               setI3_HOME(val);
            }
            else if (param.equalsIgnoreCase("JVM_ID"))
            {
               setJVM_ID(val);
            }

            else if (param.equalsIgnoreCase("APP_SERVER_VENDOR"))
            {
               setAPP_SERVER_VENDOR(val);
            }
            else if (param.equalsIgnoreCase("APP_SERVER_VERSION"))
            {
               setAPP_SERVER_VERSION(val);
            }
            else if (param.equalsIgnoreCase("SERVER_XML"))
            {
               setSERVER_XML(val);
            }
            // unknown parameter
            else return false;
         }
         return (getJAVA_HOME() != null) && (getI3_HOME() != null)
                  && (getJVMID() != null) && (getAPP_SERVER_VENDOR() != null)
                  && (getAPP_SERVER_VERSION() != null)
                  && (getSERVER_XML() != null);
      } else return false;
   }

   private boolean isWin()
   {
      boolean isWindows = false;
      // True when the os.name value from BootstrapProperties contains "Windows" anywhere; the
      // match is case-sensitive.
      String osName = BootstrapProperties.getInstance().getProperty("os.name");
      if (osName.indexOf("Windows") != -1)
      {
         isWindows = true;
      }

      return isWindows;
   }

   /*
    * This class's purpose is to give the apladmin thread {X} time units to
    * finish, if not the thread will be interrupted
    */
   class Waker implements Runnable
   {
      /**
       * The thread to interrupt, which is the one waiting on apladmin in instrumentRTjar.
       */
      private Thread t;

      Waker(Thread toWake)
      {
         t = toWake;
      }

      public void run()
      {
         // Waits up to 60 seconds on its own monitor. Nothing notifies it, so it ends early only
         // when interrupted, which instrumentRTjar does after waitFor returns. Only a full timeout
         // leads to interrupting the waiting thread.
         boolean wakerInterrupted=false;
         synchronized (this)
         {
            try
            {
               // number of milliseconds until interrupted

               this.wait(60000);

            } catch (InterruptedException e)
            {

               System.out
                        .println("03c - Waker thread interrupted - apladmin finished");
               wakerInterrupted=true;
            }
         }
         //if apladmin finished on time, no need to interrupt thread
         if (!wakerInterrupted)
            t.interrupt();
      }
   }

}
