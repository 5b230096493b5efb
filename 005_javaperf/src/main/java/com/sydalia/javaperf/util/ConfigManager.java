package com.sydalia.javaperf.util;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;

/**
 * Static holder of the agent's directory layout, server id and run mode; every setting lives in
 * static fields, so one configuration applies to the whole class loader.
 */
public class ConfigManager {

    /**
     * Built with the platform separator, giving "products/j2ee/" on Unix and "products\j2ee\" on
     * Windows, always with a trailing separator.
     */
    public final static String J2EE_HOME_PATH = new StringBuffer().append("products").append(java.io.File.separator).append("j2ee").append(java.io.File.separator).toString();

    public final static String J2EE_CONFIG_PATH = new StringBuffer().append(J2EE_HOME_PATH).append("config").append(java.io.File.separator).toString();



    private static final String JR_INDICATION_FILE_NAME = "jrMode.txt";
    private static final String SSL_INDICATION_FILE_NAME = "sslMode.txt";

    private static final String DEFAULT_JVM_ID= "Default";

    private static String _homeDirectoryName=null;
    private static String _serverId="";
    private static String _jvmid=null;
    private static String _instrumenterLogFileName=null;
    private static String _appSvrMetricLogFileName=null;
    private static String _tacLogFileName=null;
    private static String _deinstrumenterLogFileName=null;
    private static String _applicationXMLFileName=null;



    private static String _configTempDirectory=null;
    private static String _configInstrumenterDirectory=null;

    private static String applicationTraceLogicalName = "";
    private static boolean _debug=false;
    private static boolean initialized = false;
    private static boolean isStandAloneMode = false;

    //True if runnning in Java Runtime mode, see jrMode.txt.
    private static boolean isJRMode;

    //True if runnning in SSL encryption mode, see sslMode.txt
    private static boolean isSslMode;

    //true if the app is allowed to use native libraries
    private static boolean shouldUseNative=false;

    private static String serialNumber = "";

    public static final String WEBLOGIC = "WEBLOGIC";
    public static final String WEBSPHERE = "WEBSPHERE";
    public static final String JBOSS = "JBOSS";
    public static final String ORACLE = "ORACLE";
    public static final String SAP = "SAP";
    public static final String TOMCAT = "TOMCAT";

    public static final String WEBLOGIC70   = "7.0";
    public static final String WEBLOGIC81   = "8.1";
    public static final String WEBLOGIC90   = "9.0";
    public static final String WEBLOGIC91   = "9.1";
    public static final String WEBLOGIC92   = "9.2";
    public static final String WEBLOGIC10   = "10.0";
    public static final String WEBLOGIC103  = "10.3";
    public static final String WEBLOGIC103x = "10.3.X"; // 10.3.x series, for 10.3.3, 10.3.4 ... etc
    public static final String WEBLOGIC12c = "12C";

    //Weblogic plugins
    public static final String WEBLOGIC70PLUGIN = "com.sydalia.javaperf.appsvrmetric.plugin.WLS70Plugin";
    public static final String WEBLOGIC81PLUGIN = "com.sydalia.javaperf.appsvrmetric.plugin.WLS81Plugin";

    public static final String WEBSPHERE5 = "5.0";
    public static final String WEBSPHERE51 = "5.1";
    public static final String WEBSPHERE60 = "6.0";
    public static final String WEBSPHERE61 = "6.1";
    public static final String WEBSPHERE7  = "7.0";
    public static final String WEBSPHERE8  = "8.0";

    public static final String WEBSPHERE5PLUGIN = "com.sydalia.javaperf.appsvrmetric.plugin.WAS50Plugin";



    public static final String JBOSS32 = "3.2";
    public static final String JBOSS40 = "4.0";
    public static final String JBOSS42 = "4.2";
    public static final String JBOSS5 = "5.0";
    public static final String JBOSS6 = "6.0";
    public static final String JBOSS7 = "7.0";


    public static final String ORACLE904 = "9.0.4";
    public static final String ORACLE1012 = "10.1.2";
    public static final String ORACLE1013 = "10.1.3";

    public static final String SAP64 = "6.4";
    public static final String SAP70 = "7.0";

    public static final String TOMCAT5 = "5.0";
    public static final String TOMCAT55 =  "5.5";
    public static final String TOMCAT6 =  "6.0";
    public static final String TOMCAT7 =  "7.0";

    //TODO: the following should be implemented as an enum

    public static final String VERYLOW= "VERYLOW";
    public static final String LOW= "LOW";
    public static final String MEDIUM= "MEDIUM";
    public static final String HIGH= "HIGH";

    public static final String GRP_DBCONNPOOL = "DBConnectionPool";
    public static final String GRP_SERVLETSESSION = "ServletSession";
    public static final String GRP_THREADPOOL = "ThreadPool";
    public static final String GRP_EJBPOOL = "EJBPool";
    public static final String GRP_EJBCACHE = "EJBCache";
    public static final String GRP_EXECQ = "ExecuteQueue";

    /**
     * Set by the four-argument initializeConfiguration overloads; the overloads without this
     * parameter pass null.
     */
    private static StartUpConfiguration startUpConfiguration;

    static {
        // Runs once when the class loads; the JR and SSL modes must be read first because the
        // native setting depends on them.
        initializeJVMMode();
        initializeNativeUsageIndication();
    }

    /**
     * Initialize ConfigManager with System properties
     * @throws IOException if properties are not valid
     */
    public static void initializeConfiguration() throws java.io.IOException {
      // The server property names the per-server configuration directory; verbose is on only for
      // the exact text "true".
      initializeConfiguration(BootstrapProperties.getInstance().getProperty("indepth.j2ee.server"),"true".equals(BootstrapProperties.getInstance().getProperty("indepth.j2ee.verbose")));
    }

    /**
     * Initialize ConfigManager with System properties
     * @throws IOException if properties are not valid
     */
    public static void initializeConfiguration(StartUpConfiguration startUpConfiguration) throws java.io.IOException {
        initializeConfiguration(BootstrapProperties.getInstance().getProperty("indepth.j2ee.server"),"true".equals(BootstrapProperties.getInstance().getProperty("indepth.j2ee.verbose")),startUpConfiguration);
    }

    /**
     * initialize the JVM mode searching for indication in j2ee/config directory
     */
    private static void initializeJVMMode(){
    	//First, check whether in JR mode
    	isJRMode = checkJRIndication();

    	isSslMode = checkSslIndication();
    }

    /**
     * initialize whether native libraries may be used
     */
    private static void initializeNativeUsageIndication(){
    	// Native use defaults to true but is forced off in JR or SSL mode, whatever the property
    	// says.
    	if (!isJRMode() && !isSslMode())
    		shouldUseNative = Boolean.valueOf(System.getProperty("indepth.j2ee.useNative", "true"));
    	else
    		//Can't use native when in SSL or JR mode.
    		shouldUseNative = false;
    }

    /**
     * @return boolean indication for whether the tracer should run in JRMode
     */
    public static boolean isJRMode() {
    	return isJRMode;
    }

    /**
     * @return boolean indication for whether the tracer should run in SSLMode
     */
    public static boolean isSslMode() {
    	return isSslMode;
    }
    
    /**
     * @return boolean indication for whether the tracer should run in RegularMode
     */
    public static boolean isRegularMode() {
    	// If the tracer doesn't run in JR or SSL modes, it runs in Regular mode.
    	return !isJRMode && !isSslMode;
    }
    
    /**
     * Initialize ConfigManager with System properties
     * @throws IOException if properties are not valid
     */
    public static void initializeStandAloneConfiguration() throws java.io.IOException {
        initializeStandAloneConfiguration(BootstrapProperties.getInstance().getProperty("indepth.j2ee.home"),"true".equals(BootstrapProperties.getInstance().getProperty("indepth.j2ee.verbose")));
    }

    /**
     *  Checks whether tracer runs in a JVM or from the standalone server itself
     * @return false if running from Standalone Server, true otherwise.
     */
    public static boolean isInsideJVM() {
    	// Reports true whenever the server property is present, even when it is empty.
    	return BootstrapProperties.getInstance().getProperty("indepth.j2ee.server") != null;
    }
    
    /**
     * Initialize ConfigManager with System properties
     * @throws IOException if properties are not valid
     */
    public static void initializeStandAloneConfiguration(String logicalName) throws java.io.IOException {
        applicationTraceLogicalName = logicalName;
        initializeStandAloneConfiguration(BootstrapProperties.getInstance().getProperty("indepth.j2ee.home"),"true".equals(BootstrapProperties.getInstance().getProperty("indepth.j2ee.verbose")));
    }

    /**
     * Initialize ConfigManager in standalone mode from the given home directory.
     * @param homeDirectory InDepth directory
     * @param verbose debug
     * @throws IOException when the home directory is not set or does not exist
     */
    public static void initializeStandAloneConfiguration(String homeDirectory, boolean verbose) throws java.io.IOException {
        // A second call after initialization is ignored, so the first home directory and mode are
        // kept.
        if (isInitialized()) {
            return;
        }
        // The standalone flag is set before the home directory is checked, so it stays true even
        // when this call throws.
        isStandAloneMode = true;
        if (homeDirectory != null) {
            File home = new File(homeDirectory);
            if (home.exists()) {
                // Uses an empty server id, so per-server paths resolve directly under the global
                // config directory.
                ConfigManager.initializeConfiguration(home.getAbsolutePath(),"",verbose);
                // setSerialNumber is what marks the class initialized and loads Configuration;
                // without it later init calls would run again.
                ConfigManager.setSerialNumber("");
            } else {
                throw new java.io.IOException("Configuration Error: check that the config directory exists under \"indepth.j2ee.home\"");
            }
        } else {
            throw new java.io.IOException("Configuration Error: check that the \"indepth.j2ee.home\" property is set properly");
        }

    }

    /**
     *  Initialize ConfigManager for test drivers - uses the server directory
     *  (or the current directory if not set) as an absolute path for the
     *  configuration directory.
     */
    public static void initializeTestDriverConfiguration() throws IOException {
      // A missing server property falls back to the working directory; both branches give an
      // absolute path.
      String server = BootstrapProperties.getInstance().getProperty("indepth.j2ee.server");
      if (server == null) {
        server = new File(".").getAbsolutePath();
      } else {
        server = new File(server).getAbsolutePath();
      }
      // Boolean.getBoolean reads a JVM system property here, unlike the other overloads, which
      // read BootstrapProperties.
      ConfigManager.initializeConfiguration(server, Boolean.getBoolean("indepth.j2ee.verbose"));
      ConfigManager.setSerialNumber("");
    }

    /**
     *  Initialize ConfigManager with configurationDirectory
     */
    public static void initializeConfiguration(String configurationDirectory) throws java.io.IOException {
        initializeConfiguration(configurationDirectory,"true".equals(BootstrapProperties.getInstance().getProperty("indepth.j2ee.verbose")));
    }
    /**
     *  Initialize ConfigManager with configurationDirectory and debug
     */
    public static void initializeConfiguration(String configurationDirectory,boolean verbose) throws java.io.IOException {
      initializeConfiguration(configurationDirectory, verbose, null);
    }
    /**
     *  Initialize ConfigManager with configurationDirectory and debug
     */
    public static void initializeConfiguration(String configurationDirectory,boolean verbose,
    		StartUpConfiguration startUpConfiguration) throws java.io.IOException {
        String homeDirectory = null;
        String serverId = null;
        log("starting initializeConfiguration");
        // Does nothing once initialized, so the first successful caller fixes the server id and
        // home directory.
        if(isInitialized()){
          log("isInitialized asnwers true...returning...");
          return;
        }
		//initialize the Jvm mode - Regular/JR
		initializeJVMMode();
		log("initializeJVMMode done.");
        if(null != configurationDirectory) {
            log("configurationDirectory:"+configurationDirectory);
            File f = new File(configurationDirectory);
            if(f.exists()) {
                log("configurationDirectory:"+configurationDirectory+" exists!");
                //if a valid configuration directory, get its name
                serverId = getLastComponentOfPath(configurationDirectory);
                log("serverId:"+serverId);
                //and get its parent's parent directory
                String parentFileName = f.getParent();
                log("parentFileName:"+parentFileName);
                File masterConfigurationDirectory = new File(parentFileName);
                log("masterConfigurationDirectory:"+masterConfigurationDirectory);
                // Always true, since a new File is never null; a null parent is passed to File as
                // the null string and fails at that point.
                if(masterConfigurationDirectory != null){
                  homeDirectory = masterConfigurationDirectory.getParent();
                  log("homeDirectory:"+homeDirectory);
                }
                }
             else
            {
              log("configurationDirectory:"+configurationDirectory+" DOES NOT EXIST!");

             //use default

              serverId = getDefaultJVMID();
              log("serverId:"+serverId);
              _jvmid = getLastComponentOfPath(configurationDirectory);
              log("_jvmid:"+_jvmid);
              //and get its parent's parent directory
              String parentFileName = f.getParent();
              log("parentFileName:"+parentFileName);
              File masterConfigurationDirectory = new File(parentFileName);
              log("masterConfigurationDirectory:"+masterConfigurationDirectory);
              if(masterConfigurationDirectory != null){
                homeDirectory = masterConfigurationDirectory.getParent();
                log("homeDirectory:"+homeDirectory);
              }

            }
        }

        // A null configurationDirectory or a path with fewer than two parent levels ends here;
        // nothing has been set yet at this point.
        if (null == homeDirectory) {
          throw new IOException("Invalid server configuration directory: " + configurationDirectory);
        }

        initializeConfiguration(homeDirectory, serverId, verbose, startUpConfiguration);
        log("initializeConfiguration done.");
    }

    public static String getDefaultJVMID()
{
  return DEFAULT_JVM_ID;
}


    /**
     *  Initialize ConfigManager with strings and debug
     */
    public static void initializeConfiguration(String home,String serverID,boolean verbose) {
        initializeConfiguration(home, serverID, verbose,null);
    }

    /**
     *  Initialize ConfigManager with strings and debug
     */
    public static void initializeConfiguration(String home,String serverID,boolean verbose,
    		StartUpConfiguration startUpConfiguration) {
        // This overload only stores values and never marks the class initialized; that happens in
        // setSerialNumber.
        setHomeDirectoryName(home);
        setServerId(serverID);
        setDebug(verbose);
        setStartUpConfiguration(startUpConfiguration);
        // Calculate I3_ROOT_FOLDER if it is not set.
        try {
          String i3RootFolder = BootstrapProperties.getInstance().getProperty("I3_ROOT_FOLDER");
          // I3_ROOT_FOLDER takes priority, then i3.home; only when both are blank is it derived
          // from the home path.
          if( i3RootFolder == null || "".equals(i3RootFolder.trim())) {
              // not set... see if we can compute it
              // Try reading "i3.home" property
              i3RootFolder = BootstrapProperties.getInstance().getProperty("i3.home");
              if( i3RootFolder == null || "".equals(i3RootFolder.trim())) {
                 // not passed either ... so calculate it from j2ee/home
                 File homeFile = new File(home).getCanonicalFile();
                 File productsFile = homeFile.getParentFile();

                 File i3HomeFile = null;
                 if (productsFile != null) {
                     i3HomeFile = productsFile.getParentFile();
                 }
                 if (i3HomeFile != null) {
                     i3RootFolder = i3HomeFile.getAbsolutePath();
                 }
            }

            // Runs only in the branch where I3_ROOT_FOLDER was blank; the property is written back
            // so later readers see the computed value.
            if ( i3RootFolder != null ) {
                BootstrapProperties.getInstance().setProperty("I3_ROOT_FOLDER", i3RootFolder);
            }
          }// end if "I3_ROOT_FOLDER" not set
        } catch(Throwable unexpected) {
            unexpected.printStackTrace();
        }
    }

    /**
     *  Return the initialization state
     */
    public static boolean isInitialized() {
      return initialized;
    }

    /**
     *  Set initialization state
     */
    public static void setInitialized(boolean initialized) {
      ConfigManager.initialized = initialized;
    }

    /**
     *  Set debug for ConfigManager
     */
    public static void setDebug(boolean b) {
        _debug=b;
    }

    /**
     *  Get debug flag for ConfigManager
     */
    public static boolean getDebug() {
       return _debug;
    }
    /**
     *  returns true if application is running in standalone mode
     */
    public static boolean isStandAloneMode() {
      return isStandAloneMode;
    }

    public static void setServerId(String id) {
        _serverId = id;
    }

    public static String getServerId() {
        return _serverId;
    }

    /**
     * returns the name of the JVM
     *
     * @return  the fully qualified name of the JVM
     * ex: somename_000001
     */
    public static String getFullyQualifiedServerId(){
        // A serial of null, "" or "0" means no suffix, so "srv" with serial "3" gives "srv_3" and
        // with "0" gives "srv".
        if ((serialNumber == null) || (serialNumber.equalsIgnoreCase("")) || serialNumber.equalsIgnoreCase("0"))
            return getServerId();
        else
            return getServerId() + "_" + serialNumber;
    }

    public static String getSerialNumber() {
        return serialNumber;
    }

    public static void setSerialNumber(String serialNum) {
        serialNumber = serialNum;
        // This setter also completes initialization and starts Configuration, so it has to be
        // called after the home directory and server id are set.
        setInitialized(true);
        com.sydalia.javaperf.util.Configuration.initialize();
    }

    /**
     *  Set the application.xml file name
     */
    public static void setApplicationXMLFileName(String fileName) {
      _applicationXMLFileName = fileName;
    }
    /**
     * Get the application.xml file name
     * @returns the application.xml file name
     */
    public static String getApplicationXMLFileName() {
      if ( _applicationXMLFileName == null) {
        _applicationXMLFileName = getConfigDirectoryName() + File.separator + "application.xml";
      }
      return _applicationXMLFileName;
    }

    /**
     *  return the name of the instrumenter log file.
     */
    public static String getInstrumenterLogFileName(){
        // The name is computed on the first call and then cached, so the server id and serial must
        // be final before then; a null serial gives no suffix.
        if (_instrumenterLogFileName == null){
            if (serialNumber == null || serialNumber.equals("0") || serialNumber.equals(""))
                _instrumenterLogFileName = getLogDirectoryName() + File.separator + "j2ee." + _serverId + "." + "instrumenter.log";
            else
                _instrumenterLogFileName = getLogDirectoryName() + File.separator + "j2ee." + _serverId + "_" + serialNumber + "." + "instrumenter.log";
        }
        return _instrumenterLogFileName;
    }

    public static String getAppSvrMetricLogName(){
        if (_appSvrMetricLogFileName == null){
            // Unlike the instrumenter log, a null serial here takes the suffix branch and gives a
            // name ending in "_null".
            if ("0".equals(serialNumber) || "".equals(serialNumber))
                _appSvrMetricLogFileName = "j2ee." + _serverId + "." + "AppSvrMetric.log";
            else
                _appSvrMetricLogFileName = "j2ee." + _serverId + "_" + serialNumber + "." + "AppSvrMetric.log";
        }
        return _appSvrMetricLogFileName;
    }

    public static String getTacLogFileName() {
        if (_tacLogFileName == null){
            // Only "0" drops the serial, so an empty serial gives "srv__Tac.log", and a null
            // serial throws a NullPointerException.
            if (!serialNumber.equalsIgnoreCase("0"))
                _tacLogFileName = _serverId + "_" + serialNumber + "_" + "Tac.log";
            else
                _tacLogFileName = _serverId + "_" + "Tac.log";
        }
        return _tacLogFileName;
    }
    /**
     * set the instrumenter log file name
     */
    public static void setInstrumenterLogFileName(String fileName) {
      _instrumenterLogFileName = fileName;
    }

    /**
     *  return the name of the deinstrumenter log file.
     */
    public static String getDeinstrumenterLogFileName(){
        if (_deinstrumenterLogFileName == null)
            _deinstrumenterLogFileName = getConfigDirectoryName() + File.separator + "j2ee." + "deinstrumenter.log";
        return _deinstrumenterLogFileName;
    }

    /**
     * set the deinstrumenter log file name
     */
    public static void setDeinstrumenterLogFileName(String fileName) {
        _deinstrumenterLogFileName = fileName;
    }

    /**
     * Set the home directory name
     */
    private static void setHomeDirectoryName(String dir) {
        _homeDirectoryName = dir;
    }

    /**
     * return the home config directory name
     * <br>which is j2ee/home/config
     */
    public static String getHomeConfigDirectoryName() {
        return getHomeDirectoryName() + File.separator + "config";
    }

    /**
     * return the name of the logical application trace
     */
    public static String getApplicationTraceLogicalName() {
        return applicationTraceLogicalName;
    }
    /**
     * return the name of the logical application trace file
     */
    public static String getApplicationTraceFileName() {
        return getApplicationTraceLogicalName() + "Trace.xml";
    }

    /**
     * return the name of the logs directory
     * <br>which is j2ee/home/logs
     */
    public static String getLogDirectoryName() {
        return getHomeDirectoryName() + File.separator +
       "logs";
    }

    /**
     * return the name of the j2ee/home directory
     * but if this main directory can't be determined from the System properties,
     * return the current (".") directory
     * @return absolute name of the j2ee/home directory
     */
    public static  String getHomeDirectoryName() {
      // When unset, the home falls back to the indepth.j2ee.home property and then to the working
      // directory, and the result is cached.
      if(_homeDirectoryName == null ) {
          _homeDirectoryName = BootstrapProperties.getInstance().getProperty("indepth.j2ee.home");
          if(_homeDirectoryName == null) {
            _homeDirectoryName = ".";
          }
      }
      try {
        File f = new File(_homeDirectoryName);
        // Canonicalized on every call; on failure the uncanonicalized value is kept and returned.
        _homeDirectoryName = f.getCanonicalPath();
      }
      catch(IOException ioe) {
        ioe.printStackTrace();
      }
      return _homeDirectoryName;
    }

    /**
     *  return the name of the one config directory containing server Ids.
     */
    public static String getGlobalConfigDirectoryName() {
        String configDirectoryName = getHomeDirectoryName() + File.separator + "config";
        return configDirectoryName;
    }

    /**
     *  return the name of the server configuration directory
     */
    public static String getConfigDirectoryName() {
        // An empty server id gives a path ending with the separator, such as home/config/.
        String configDirectoryName = getGlobalConfigDirectoryName() + File.separator + ConfigManager.getServerId();
        return configDirectoryName;
    }

    /**
     *  return the name of the instrumenter configuration directory
     */
    public static String getConfigInstrumenterDirectoryName() {
      if (_configInstrumenterDirectory == null) {
        _configInstrumenterDirectory = getGlobalConfigDirectoryName() + File.separator + "instrumenter";
      }
      return _configInstrumenterDirectory;
    }
    /**
     * Set the name of the instrumenter configuration directory
     */
    public static void setConfigInstrumenterDirectoryName(String dirName) {
      _configInstrumenterDirectory = dirName;
    }
    public static String getConfigTempDirectoryName() {
      if (_configTempDirectory == null) {
        // Cached on the first call, so a later change of server id does not move the temp
        // directory.
        _configTempDirectory = getGlobalConfigDirectoryName() + File.separator + ConfigManager.getServerId() + File.separator + "temp";
      }
      return _configTempDirectory;
    }
    /**
     * Set the name of the temp configuration directory
     */
    public static void setConfigTempDirectoryName(String dirName) {
      _configTempDirectory = dirName;
    }
    public static String getJvmId() {
    	 return _jvmid;
    }

    /**
     *  open a file for read, falling back to a class path resource
     *  @returns Reader
     */
    public static Reader newReader(String fileName) throws java.io.IOException{
        Reader reader=null;
        try {
          // A file path is tried first; a class path resource with the same name is used only when
          // the file cannot be opened.
          reader = new FileReader(fileName);
        }
        catch(IOException ioe) {
          try {
            URL url = new ConfigManager().getClass().getResource(fileName);
            if(url==null){
             throw new IOException("Unable to open file '"+fileName+"'.");
            }
            // The resource stream is read with the platform default charset.
            reader = new InputStreamReader((InputStream) url.getContent());
          }
          catch(IOException ioe2) {
            throw new IOException("Unable to open file '"+fileName+"'.");
          }
        }
        return reader;
    }

	public static StartUpConfiguration getStartUpConfiguration() {
		return startUpConfiguration;
	}

	public static void setStartUpConfiguration(
			StartUpConfiguration startUpConfiguration) {
		ConfigManager.startUpConfiguration = startUpConfiguration;
	}

    /**
     * return the last component of the path.
     * For example, <br>
     * c:\mydir => mydir <br>
     * c:\mydir\ => <br>
     * c:\mydir\filename.txt => filename.txt <br>
     *  myfile.txt => myfile.txt <br>
     * @param path full path that could end with / or \ or not
     * @return the last component string
     */
    public static String getLastComponentOfPath(String path) {
      if(path == null){
        return "";
      }
    int lastSlash = path.lastIndexOf('/');
    int lastBackSlash = path.lastIndexOf('\\');

    // With no separator the result is max(-1,-1)+1 = 0 and the whole string is returned; a
    // trailing separator gives "".
    return path.substring(Math.max(lastSlash, lastBackSlash)+1);
  }

        public static void log(Object o) {
      // Prints only when the verbose property is "true" in any case, and reads the property again
      // on each call.
      if("true".equalsIgnoreCase(BootstrapProperties.getInstance().getProperty("indepth.j2ee.verbose"))){
        String prefix = "ConfigManager"+"==>";
        if(o instanceof Throwable){
          System.out.println(prefix+"\t"+(((Throwable)o).toString()));
          ((Throwable)o).printStackTrace();
        }else{
          System.out.println(prefix+"\t"+o);
        }
      }
    }
	/**
	 * @return true if JR indication file is found in j2ee/config directory
	 */
	private static boolean checkJRIndication() {
		// If precise.home is unset this becomes "null" followed by the path, a relative path that
		// normally does not exist, so the mode stays off.
		String jrIndicationFilePath = BootstrapProperties.getInstance().getProperty("precise.home") +
				 							   	java.io.File.separator + J2EE_CONFIG_PATH + JR_INDICATION_FILE_NAME;


		File jrIndicationFile = new File(jrIndicationFilePath);

		return jrIndicationFile.exists();
	}

	/**
	 * @return true if SSL indication file is found in j2ee/config directory
	 */
	private static boolean checkSslIndication() {
		String jrIndicationFilePath = BootstrapProperties.getInstance().getProperty("precise.home") +
		   java.io.File.separator + J2EE_CONFIG_PATH + SSL_INDICATION_FILE_NAME;


		File jrIndicationFile = new File(jrIndicationFilePath);

		return jrIndicationFile.exists();
	}
	/**
	 * @return true if native usage is allowed by the user and not prevented
	 * by the JR or SSL mode
	 */
	public static boolean shouldUseNative()
	{
		return shouldUseNative;
	}
}
