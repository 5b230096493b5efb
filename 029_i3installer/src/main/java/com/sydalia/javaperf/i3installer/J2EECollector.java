package com.sydalia.javaperf.i3installer;

import com.sydalia.javaperf.install.utils.StartPermissionsFileManager;
import com.sydalia.javaperf.plugin.PlugInLauncher;
import com.sydalia.javaperf.util.StringUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * J2EECollector class. Installs the collector; when the installation code is JECOL it also
 * adds the server and runs the automatic configuration of the application server.
 *
 */
public class J2EECollector extends AbstractJ2EEComponent {
    /** collected from the global parameters list */
    private String appServerVendor = null;
    /** collected from the global parameters list */
    private String appServerVersion = null;
    /** collected from the global parameters list */
    private String jvmId = null;
    /** if JVM_ID parameter ends with _TEMPLATE, this is a clustered JVM */
    private boolean isClustered = false;
    /** full path to JAVA HOME */
    private String javaHomeFolder = null;
    /** full path to CONFIG FOLDER for the application to be instrumented */
    private String configFolder = null;
    /** flag to automatically instrument the appliction */
    private boolean autoConfig = false;
    /** create a rt.jar replacement file */
    private boolean rtJarReplacement = false;
    
    /** always low level */
    private String instrumentationLevel = "LOW";
    
    private String installationCode = null;

    /**
     * Constructs the J2EECollector and reads the Debug and required parameters.
     *
     * @param args An array with the installation requirements as key=value pairs.
     *
     * @throws InstallerException An installation error occurred.
     */
    public J2EECollector (String [] args) throws InstallerException {
        super();

        // initialize interface parameters from command line arguments
        initialize(args);

        // set the debug flag for the log module
        Log.setDebugLogging(debug);

        Log.log("starting Collector script *********************************************", "Debug");
        Log.log("Installation Script Version $Revision: 1.34.72.1 $ $Date: 2006/11/01 22:50:42 $");
        updateStatus("1", "init", "START", "Initializing Collector Installer");

        readArguments();
    }

    private void printoutArguments(){
        Log.log("AppServer vendor: " + appServerVendor, "Debug");
        Log.log("AppServer version: " + appServerVersion, "Debug");
        Log.log("JVMID: " + jvmId, "Debug");
        Log.log("Instrumentation Level: " + instrumentationLevel, "Debug");
        Log.log("installationCode: " + installationCode, "Debug");
    }

    /**
     * Runs the actual file installation.
     *
     * @throws InstallerException An installation error occurred.
     */
    protected void install() throws InstallerException {
        // check if collector has already been installed
        if (!isCollectorEnabledInSetStartPermissions()) {
            // The collector is treated as not yet installed when its start permission is off. If
            // the permissions file cannot be read, checkError handles it and this check sees
            // false.
            updateStatus("5", "init", "END", "Initialization complete");

            // clean up bin directory
            updateStatus("10", "cleanupBin", "START", "Cleaning up /bin/");
            cleanupBin();
            updateStatus("15", "cleanupBin", "END", "Cleaning up /bin/");

            // set appropriate collector permissions
            updateStatus("30", "setCollectorProtections", "START", "Setting file protections");
            setCollectorProtections(false);
            updateStatus("35", "setCollectorProtections", "END", "Setting file protections");

            // clean up config directory
            updateStatus("40", "cleanupConfig", "START", "Cleaning up /config/");
            cleanupConfig();
            updateStatus("45", "cleanupConfig", "END", "Cleaning up /config/");

            // "JECOL" is compared ignoring case. Only this type registers the server under jvmId
            // and configures the application server. Other types install the files and set the
            // start permissions only.
            if("JECOL".equalsIgnoreCase(installationCode)){
                updateStatus("50", "runAdminConfig", "START", "Running adminConfig");
                adminConfig(); // add server with jvm id
                updateStatus("55", "runAdminConfig", "END", "Running adminConfig");

                updateStatus("56", "runAplAdmin", "START", "Running aplAdmin");
                // auto configuration runs in this JVM
                try {
                    AutoConfigWrapper wrp = new AutoConfigWrapper();
                    wrp.ConfigureApplicationServer(
                            getInstallDir(), jvmId, isClustered, javaHomeFolder, configFolder, autoConfig, rtJarReplacement, appServerVendor);
                } catch (Throwable exc){
                    updateStatus("57", "autoConfigurationFailure", "Internal Error.  See debug log for details.",
                                    "auto configuration failed - " + exc.getMessage() + " - proceeding anyway" + exc.getStackTrace());
                }
                updateStatus("59", "runAplAdmin", "END", "Running aplAdmin");
            }

            // set start permissions
            updateStatus("70", "setStartPermissions", "START", "Setup which components to start");
            setStartPermissions();
            updateStatus("75", "setStartPermissions", "END", "Setup which components to start");

            // Install service components for WIN32
            if (isWin32()) {
                updateStatus("79", "serviceInstall", "START", "Installing Services");
                executeCommand(new String[] {getBinDir() + "psje_install_col" + fileExtension}, true);
            }

            updateStatus("80", "Startup", "START", "Collector Start-up Begin");
            startCollector();
            updateStatus("85", "Startup", "END", "Collector Start-up");

            updateStatus("90", "Cleanup", "START", "Installation Cleanup Begin");
            // The collector is marked installed before cleanup(), once startup has been requested.
            // A startup failure does not undo this, because startCollector() only logs exceptions.
            installerStatus.setCollectorInstalled(true);
            cleanup();
            updateStatus("100", "Cleanup", "END", "Installation Complete");
        } else {
            // Collector has already been installed.

            if("JECOL".equalsIgnoreCase(installationCode)){
                Log.log("Collector installation already completed, just performing addServer", "Debug");
                updateStatus("50", "runAdminConfig", "START", "Running adminConfig");
                adminConfig(); // add server with jvm id
                updateStatus("55", "runAdminConfig", "END", "Running adminConfig");

                updateStatus("56", "runAutoConfig", "START", "Running autoConfiguration");
                // auto configuration runs in this JVM
                try {
                    AutoConfigWrapper wrp = new AutoConfigWrapper();
                    wrp.ConfigureApplicationServer(
                            getInstallDir(), jvmId, isClustered, javaHomeFolder, configFolder, autoConfig, rtJarReplacement, appServerVendor);
                } catch (Throwable exc){
                    updateStatus("57", "autoConfigurationFailure", "Internal Error.  See debug log for details.",
                                    "auto configuration failed - " + exc.getMessage() + " - proceeding anyway" + exc.getStackTrace());
                }
                updateStatus("59", "runAutoConfig", "END", "Running autoConfig finished.");
            }

            updateStatus("80", "setStartPermissions", "START", "Setup which components to start");
            setStartPermissions();
            updateStatus("85", "setStartPermissions", "END", "Setup which components to start");

            updateStatus("95", "Cleanup", "START", "Installation Cleanup Begin");
            cleanup();
            updateStatus("100", "Cleanup", "END", "Installation Complete");
        }
    }

    /**
     * Edits the init file by replacing the install dir keyword with the real install dir,
     * selects the binaries for this platform and deletes the files of other platforms
     */
    protected void cleanupBin() throws InstallerException {
       try{

           // replace #IA_INSTALL_DIR# with J2EE_INSTALL_DIR
           editFile(getBinDir() + "psje_j2c_init.xml", "#IA_INSTALL_DIR#", getJ2EEInstallDirNoEndSlash());

           // For Itanium we keep the PA_RISC binaries aside and use the Itanium native binaries
           if (isHPUXItanium()) {
               // rename the PA_RISC version of the released executable
               // move the Itanium native version of the executable over the "PA_RISC" named one.
               renameFile(getBinDir() + "apl", getBinDir() + "apl.PA_RISC");
               renameFile(getBinDir() + "/IA64/apl", getBinDir() + "/apl");
               renameFile(getBinDir() + "apladmin", getBinDir() + "apladmin.PA_RISC");
               renameFile(getBinDir() + "/IA64/apladmin", getBinDir() + "/apladmin");
               renameFile(getBinDir() + "apljeus", getBinDir() + "apljeus.PA_RISC");
               renameFile(getBinDir() + "/IA64/apljeus", getBinDir() + "/apljeus");

               //rename .sl to just .so, so it would still be loadble by library loader.
               renameFile(getLibDir() + "libPreciseLog.sl", getLibDir() + "libPreciseLog.sl.PA_RISC");
               // The IA64 libraries take the .so names that the library loader can find, and the
               // PA_RISC .sl versions are kept with a suffix.
               renameFile(getLibDir() + "libPreciseLogIA.so", getLibDir() + "libPreciseLog.so");
               renameFile(getLibDir() + "libPreciseLog64.sl", getLibDir() + "libPreciseLog64.sl.PA_RISC");
               renameFile(getLibDir() + "libPreciseLogIA64.so", getLibDir() + "libPreciseLog64.so");
           }

           // on the 64 bit platforms below, rename the 32 bit binaries aside, then rename the 64 bit ones
           // to have the 32 bit names.

           else if (isAIX64()) {
              renameFile(getBinDir() + "apl", getBinDir() + "apl.PPC");
              renameFile(getBinDir() + "apl64", getBinDir() + "apl");
              renameFile(getBinDir() + "apl.properties", getBinDir() + "apl.properties.PPC");
              renameFile(getBinDir() + "apl64.properties", getBinDir() + "apl.properties");
              renameFile(getBinDir() + "apladmin", getBinDir() + "apladmin.PPC");
              renameFile(getBinDir() + "apladmin64", getBinDir() + "apladmin");
              renameFile(getBinDir() + "apljeus", getBinDir() + "apljeus.PPC");
              renameFile(getBinDir() + "apljeus64", getBinDir() + "apljeus");

           }
           else if (isWin64()) {
              // override 32-bit binaries with those that are built with the "64" suffix.
              renameFile(getBinDir() + "apl.exe", getBinDir() + "apl.exe.win32");
              renameFile(getBinDir() + "apl64.exe", getBinDir() + "apl.exe");
              renameFile(getBinDir() + "apladmin.exe", getBinDir() + "apladmin.exe.win32");
              renameFile(getBinDir() + "apladmin64.exe", getBinDir() + "apladmin.exe");
              renameFile(getBinDir() + "apljeus.exe", getBinDir() + "apljeus.exe.win32");
              renameFile(getBinDir() + "apljeus64.exe", getBinDir() + "apljeus.exe");

           }
           else if (isLinux64()) {

              // override 32-bit binaries with those that are built with the "64" suffix.
              renameFile(getBinDir() + "apladmin", getBinDir() + "apladmin.linux32");
              renameFile(getBinDir() + "apladmin64", getBinDir() + "apladmin");

              // create a symbolic link of jre/lib/amd64 -> jre/lib/i386
              executeCommand(new String[] {"ln", "-s", getJRELibDir() + "amd64", getJRELibDir() + "i386"}, false);
           }

           try {
               // delete platform specific files for platforms we are not installing to
               String[] fileExtensions = null;
               // The extensions listed belong to the other platforms. On Windows the Unix scripts
               // (".sh") and the extensionless binaries are removed. Elsewhere the Windows
               // scripts, executables and .ilk files are removed.
               if( isWin32() ){
                 fileExtensions = new String[] { ".sh", "" };
               }else{
                 fileExtensions = new String[] { ".cmd", ".bat", ".exe", ".ilk" };
               }
               deleteOtherOSFiles(fileExtensions);
           } catch (Throwable th) {
                 throw new InstallerException("Unable to remove unecessary files from the bin directory: " + th.getMessage());
           }
        } catch (InstallerException e) {
            Log.log("Installation step " + installerStatus.getCompletionStep() + " failed", "Debug");
            checkError(e, "Internal Error.  See debug log for details.");
        }
    }

    /**
     * Changes localhost by the real host name
     */
    protected void cleanupConfig() throws InstallerException {
        // Every "localhost" in collector.xml is replaced by the name taken from the infra
        // configuration, so the collector reports the host the infra layer knows it by.
        editFile(getConfigDir() + "collector.xml", "localhost", getHostNameFromInfra());

        // On Unix the file is made writeable after the edit.
        if (isUnix()) {
            makeWriteable(getConfigDir() + "collector.xml");
        }
    }

    /**
     * Reads the local machine name from the infra i3fp.xml file, falling back to getHostName().
     */
    protected String getHostNameFromInfra() {
        String line = "";
        String i3fpPathString = "";
        String homeDirectory = getInstallDir();
        String fs = File.separator;
        String i3fpPath = homeDirectory + "infra" + fs + "listener" + fs + "etc" + fs + "i3fp.xml";
        String LOCAL_MACHINE_START = "<local-machine>";
        String LOCAL_MACHINE_END = "</local-machine>";

        try {
            File inFile = new File(i3fpPath);
            BufferedReader br = new BufferedReader( new InputStreamReader( new FileInputStream( inFile ) ) );

            while( (line = br.readLine()) != null ) {
                // Lines are joined with "\n" so the tags can be found even when the element is
                // split across several lines.
                i3fpPathString += line;
                i3fpPathString += "\n";
            }
            br.close();
        } catch (FileNotFoundException ex) {
            Log.log("can not open i3fp.xml at " + i3fpPath + " trying getHostName()", "Debug");
            return getHostName();
        } catch (IOException ex) {
            Log.log("can not read i3fp.xml at " + i3fpPath, "Debug");
            return getHostName();
        }

        int indexStart = 0;
        if ((indexStart = i3fpPathString.indexOf(LOCAL_MACHINE_START)) < 0) {
            Log.log("can not find local-machine xml element in i3fp.xml - " + i3fpPath, "Debug");
            return getHostName();
        }
        indexStart += LOCAL_MACHINE_START.length();
        int indexEnd = i3fpPathString.indexOf(LOCAL_MACHINE_END);
        // If the start tag exists but the end tag is missing, indexEnd is -1 and substring throws
        // StringIndexOutOfBoundsException instead of falling back. The text between the tags is
        // returned without trimming, so any whitespace or newlines inside the element end up in
        // collector.xml.
        String localMachineName = i3fpPathString.substring(indexStart, indexEnd);
        return localMachineName;
    }

    /**
     * Runs adminIndepthJ2EE to add a server with the jvm id
     * @throws InstallerException An installation error occurred.
     */

    protected void adminConfig() throws InstallerException {
            Vector args = new Vector();
            args.add(getBinDir() + "adminIndepthJ2EE" + fileExtension);
            args.add(jvmId);
            args.add("addServer");
            args.add(appServerVendor);
            args.add(appServerVersion);
            // The order of the arguments is jvmId, addServer, vendor, version. With a null jvmId
            // or version the element is still added as null.
            String[] cmdArray = (String[]) args.toArray(new String[args.size()]);
            executeCommand(cmdArray, true, true, false);
    }

    /**
     * Static method to catch all of the runtime errors that the constructor and
     * install methods may throw.  All of the application logic is contained in
     * the constructor and install methods.
     *
     * @param args An array with the installation requirements as key=value pairs.
     *
     * @see #J2EECollector
     * @see #install
     */
    public static void main(String[] args) {
        J2EECollector installer = null;
        // "-configureAPL" as the first argument runs only the tools plug-in and returns. No
        // installer is built, and failures are logged as Fatal.
        if ((args.length != 0) && (args[0].compareToIgnoreCase("-configureAPL") == 0))
        {
            try
            {
                PlugInLauncher.main("com.sydalia.javaperf.apl.tools", "com.sydalia.javaperf.apl.tools.install.Main", new String[]{});
            }
            catch (Throwable th)
            {
                Log.log(th, "Fatal");
            }
            return;
        }
        try {
            checkDebugStatus(args);
            installer = new J2EECollector(args);
            installer.printoutArguments();
            installer.install();

        } catch (InstallerException e) {
            // When the constructor itself threw (no valid INSTALL_HOME, no logs folder), it has
            // reported the error already and there is no installer to clean up.
            if (installer != null) {
                installer.cleanup();
                installer.printoutArguments();
                // errorReported is set by code that has already sent a specific error code, for
                // example 4110 or 4112 in readArguments. This prevents a second, generic 4131 report.
                if (! e.errorReported) {
                    if (e.getMessage() != null) {
                        Log.log(e.getMessage(), "Debug");
                    }
                    installer.reportError("4131", "Internal Error.  See debug log for details.");
                }
            }
        } catch (Exception e) {
            try {
                Log.log("An unexpected exception was thrown. " + e.toString(), "Debug");
                Log.log("Look in the i3 wizard log file or rerun this from the VBSimulator for more details", "Debug");
                e.printStackTrace(System.err);
                installer.cleanup();
                installer.staticErrorReporter("Unknown Error encountered.", "Unknown Error encountered.");
            }
            catch (Exception internalE) {
            }

            System.err.println("A severe internal error has been encountered.  Installer Terminating. " + e.getMessage());
            e.printStackTrace(System.err);
        }
    }

    protected void startCollector() throws InstallerException {

        try {
            Log.log("Starting the Collector...", "Debug");

            // Any exception while starting is only logged under "Status", so a failed start never
            // fails the install.
            executeCommand(new String[] {getBinDir() + "startCollector" + fileExtension}, true, true, true, false);

            Log.log("Collector startup requested. Check logs for status", "Debug");
        } catch (Exception e){
            Log.log("Exception starting the Precise for J2EE Collector:", "Status");
            Log.log(e, "Status");
        }
    }

    /**
    * Sets the start permissions file to enable this collector.
    */
    protected void setStartPermissions() throws InstallerException {

        try {
            StartPermissionsFileManager spfm = new StartPermissionsFileManager(getJ2EEInstallDirNoEndSlash());

            if (! spfm.readFile()) {
                throw new InstallerException("Error reading the " + spfm.getFileName() + " file");
            }

            Log.log("current setStartPermissions: " + spfm.toString(), "Debug");

            // Only the collector flag is changed. The file is read first so the other start flags
            // are written back unchanged.
            spfm.setEnableCollector(true);

            if (! spfm.writeFile()) {
                throw new InstallerException("Error updating the " + spfm.getFileName() + " file");
            }

            Log.log("modified setStartPermissions: " + spfm.toString(), "Debug");
        }
        catch (InstallerException e) {
            checkError(e, "Internal Error.  See debug log for details.");
        }
    }

    /**
     * Is this node installation already installed?
     *
     * @return TRUE or FALSE
     */
     protected boolean isCollectorEnabledInSetStartPermissions() throws InstallerException {

         boolean collectorEnabled = false;
         try {
            StartPermissionsFileManager spfm = new StartPermissionsFileManager(getJ2EEInstallDirNoEndSlash());

            if (! spfm.readFile()) {
                throw new InstallerException("Error reading the " + spfm.getFileName() + " file");
            }

            Log.log("current setStartPermissions: " + spfm.toString(), "Debug");
            collectorEnabled = spfm.isEnableCollector();
          }
         catch (InstallerException e) {
            checkError(e, "Internal Error.  See debug log for details.");
         }
         return collectorEnabled;

     }

     /**
      * Reads the arguments passed to the installer by key=value pairs.
      *
      * @throws InstallerException An installation error occurred.
      */
     protected void readArguments() throws InstallerException {

        Map hmParams = new HashMap();

        //collect parameters, as name/value pairs
        try {
            hmParams = readAllParams(parameterReader, true);
            Log.log(hmParams.toString(), "Debug");

            //JVM_ID
            jvmId = (String) hmParams.get("JVM_ID");
            if (jvmId != null) {
                isClustered = jvmId.endsWith("_TEMPLATE");
            }
	        // TYPE is read even when JVM_ID is missing. It decides both whether vendor and version
	        // are validated below and whether install() runs adminConfig and auto configuration.
	        installationCode = (String) hmParams.get("TYPE");
            if (isClustered) {
                // Only reached when JVM_ID ends with "_TEMPLATE", so jvmId is non-null here. The
                // suffix is cut away, e.g. "node1_TEMPLATE" becomes "node1", and isClustered stays
                // true so the auto configuration treats the JVM as clustered.
                jvmId = jvmId.substring(0, jvmId.indexOf("_TEMPLATE"));
            }
            Log.log("Jvm Id is : " + jvmId, "Debug");
        } catch (InstallerException e) {
            checkError(e, "JVM_ID parameter is not a valid format.");
        }

        // read and double-check parameters (appserver vendor and version too)
        if("JECOL".equalsIgnoreCase(installationCode)) {
	        try {
	            appServerVendor = (String) hmParams.get("APP_SERVER_VENDOR");
        	    Log.log("App Server vendor is : " + appServerVendor, "Debug");
            	if ((appServerVendor == null) || ("".equals(appServerVendor.trim()))) {
                	reportError("4110");
                	throw new InstallerException(true);
                }
            	appServerVendor = StringUtilities.upper(appServerVendor);
	        } catch (InstallerException e) {
    	        checkError(e, "App_Server_Vendor parameter is not a valid format.");
        	}

        	try {
            	appServerVersion = (String) hmParams.get("APP_SERVER_VERSION");
            	Log.log("App Server version is : " + appServerVersion, "Debug");
            	if ((appServerVersion == null) || ("".equals(appServerVersion.trim()))) {
                	reportError("4112");
                	Log.log("AppServerVendor: " + appServerVendor, "Debug");
                	Log.log("AppServerVersion: " + appServerVersion, "Debug");
                	throw new InstallerException(true);
            	}
            	appServerVersion = StringUtilities.upper(appServerVersion);
	        } catch (InstallerException e) {
    	        checkError(e, "App_Server_Version parameter is not a valid format.");
        	}
		}

        try {
            // load java home folder which is the full path to JAVA HOME for the application instrumented
            javaHomeFolder = (String) hmParams.get("JAVA_HOME");
            // set the default
            javaHomeFolder = (javaHomeFolder == null ? "C:/java/jdk/jdk1.5.0_12" : javaHomeFolder);
            Log.log("application server JAVA_HOME is : " + javaHomeFolder, "Debug");

            // Validation failures for JAVA_HOME and CONFIG_FOLDER are swallowed. The values are
            // kept as read, and null, blank or missing paths are passed to auto configuration as
            // they are.
            if ((javaHomeFolder == null) || ("".equals(javaHomeFolder.trim()) || ! new File(javaHomeFolder).exists())) {
                Log.log("javaHomeFolder: " + javaHomeFolder, "Debug");
                throw new InstallerException(true);
            }
        } catch (InstallerException e) {
            // an invalid JAVA_HOME is only logged
        }

        try {
            // A missing AUTO_CONFIG gives a NullPointerException, which is caught below so that
            // the default of false is kept. Any value other than "true", in any case, gives false.
            // RT_JAR_REPLACEMENT below works the same way.
            autoConfig = ((String) hmParams.get("AUTO_CONFIG")).trim().toLowerCase().equalsIgnoreCase("true");
            Log.log("application server AUTO_CONFIG is : " + autoConfig, "Debug");
        }
        catch (Exception e) {
          // optional parameter, keep the default
        }

        try {
            rtJarReplacement = ((String) hmParams.get("RT_JAR_REPLACEMENT")).trim().toLowerCase().equalsIgnoreCase("true");
            Log.log("application server RT_JAR_REPLACEMENT is : " + rtJarReplacement, "Debug");
        }
        catch (Exception e) {
          // optional parameter, keep the default
        }

        try {
            // load config folder which is the full path to CONFIG FOLDER for the application to be instrumented
            configFolder = (String) hmParams.get("CONFIG_FOLDER");

            Log.log("application server CONFIG_FOLDER is : " + configFolder, "Debug");

            if ((configFolder == null) || ("".equals(configFolder.trim()) || ! new File(configFolder).exists()) ) {
                Log.log("configFolder: " + configFolder, "Debug");
                throw new InstallerException(true);
            }
        } catch (InstallerException e) {
            // an invalid CONFIG_FOLDER is only logged
        }

        // The level is always "LOW", whatever the parameters say.
        instrumentationLevel = "LOW";
    }
}
