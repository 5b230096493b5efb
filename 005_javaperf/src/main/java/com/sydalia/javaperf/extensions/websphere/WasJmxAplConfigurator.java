/*
 * Configures WebSphere JMX settings from the command line. main checks the argument count and
 * version, and the constructor then copies every setting into static fields of Constants, filling
 * in default trust and key stores and adding trailing file separators to paths. configure creates
 * a Connector, which reads those same Constants fields to build its connection, and hands the
 * resulting admin client to a JMXConfigurator. Because Constants is shared global state, the
 * constructor must run before configure, and a second instance overwrites the first one's
 * settings.
 */
package com.sydalia.javaperf.extensions.websphere;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.ConfigManager;

/**
 * This is the starting point for the WAS JMX Configuration steps.
 * It takes all the inputs as argument. Sets constants which will be used by the JMXConfigurator and the Connector modules.
 */

public class WasJmxAplConfigurator {

  private static final Trace trace = Trace.getInstance(WasJmxAplConfigurator.class);
  /**
   * Version prefixes accepted by validateVersion; a version passes if it starts with any entry, so
   * 6.1 matches 6.
   */
  protected static String[] supportedVersions = {"5","6"};

  /**
    * Assigns the parameters to the Constants class, using default trust and key
    * store locations and passwords where those are empty.
    *
    * Constants:
    * I3HOME, JVMID, WASHOME, VERSION, ADMINHOST, ADMINPORT, CELL, NODE, SERVERNAME, USERNAME, PASSWORD, TRUSTSTORE PATH, KEYSTORE PATH,
    * TRUSTSTORE PASSWORD, KEYSTORE PASSWORD
    */

    public WasJmxAplConfigurator( String i3home,
			String jvmid,
			String washome,
			String version,
			String adminhost,
			String adminport,
			String cell,
			String node,
			String servername,
			String username,
			String password,
			String trustStore,
			String keyStore,
			String trustStorePassword,
			String keyStorePassword
			) {

	Constants.i3home = i3home;
	Constants.jvmid = jvmid;
	Constants.washome = washome;
        Constants.version=version;

	Constants.adminhost = adminhost;
	Constants.adminport = adminport;

	Constants.cell = cell;
	Constants.node = node;

        Constants.servername = servername;


    Constants.username = username;
    Constants.password = password;
    // scrubParams must run before the store defaults below, which append etc directly to washome;
    // with a separator of / a home of /opt/WebSphere/AppServer yields
    // /opt/WebSphere/AppServer/etc/DummyClientTrustFile.jks.
    scrubParams();


    // An empty argument selects a default file under washome; a null argument would throw
    // NullPointerException, though main passes empty strings rather than null.
    if(!trustStore.equalsIgnoreCase("") ) {
    	Constants.trustStore = trustStore;
    } else {
    	Constants.trustStore = Constants.washome + "etc" + Constants.fs + "DummyClientTrustFile.jks";
    }
    if(!keyStore.equalsIgnoreCase("")) {
    	Constants.keystore = keyStore;
    } else {
    	Constants.keystore = Constants.washome + "etc" + Constants.fs + "DummyClientKeyFile.jks";
    }


    // An empty store password falls back to a fixed default value.
    if(!keyStorePassword.equalsIgnoreCase("")) {
    	Constants.keyStorePassword = keyStorePassword;
    } else {
    	Constants.keyStorePassword = "WebAS";
    }
    if(!trustStorePassword.equalsIgnoreCase("")) {
    	Constants.truststorePassword = trustStorePassword;
    } else {
    	Constants.truststorePassword = "WebAS";
    }


    //Make sure that I3HOME ends with the file separator
    if ((Constants.i3home).endsWith(Constants.fs))
	  Constants.j2eehome = Constants.i3home + "products" + Constants.fs + "j2ee" + Constants.fs;
    else {
          // i3home itself is rewritten with a trailing separator, so later readers of Constants
          // see the normalized form; for example /opt/precise gives j2eehome
          // /opt/precise/products/j2ee/ with a separator of /.
          Constants.i3home    = Constants.i3home + Constants.fs;
          Constants.j2eehome = Constants.i3home + "products" + Constants.fs + "j2ee" + Constants.fs;
    }


	trace.log(TraceLevel.INFO,"Parmeters passed on the commandline");
	trace.log(TraceLevel.INFO,"I3HOME: "+Constants.i3home);
	trace.log(TraceLevel.INFO,"JVMID: "+Constants.jvmid);
	trace.log(TraceLevel.INFO,"WAS_HOME: "+Constants.washome);
	trace.log(TraceLevel.INFO,"WAS_VERSION: "+Constants.version);

	trace.log(TraceLevel.INFO,"ADMIN_SOAP_CONNECTOR_HOST: "+Constants.adminhost);
	trace.log(TraceLevel.INFO,"ADMIN_SOAP_CONNECTOR_PORT: "+Constants.adminport);

	trace.log(TraceLevel.INFO,"CELL: "+Constants.cell);
	trace.log(TraceLevel.INFO,"NODE: "+Constants.node);


        trace.log(TraceLevel.INFO,"APP_SERVER_NAME: "+Constants.servername);

	trace.log(TraceLevel.INFO,"USER: "+Constants.username);
	// Passwords are masked in the log, while the user name is written as given.
	trace.log(TraceLevel.INFO,"PASSWORD: ********");

	trace.log(TraceLevel.INFO,"TRUST_STORE: "+Constants.trustStore);
	trace.log(TraceLevel.INFO,"KEY_STORE: "+Constants.keystore);
	trace.log(TraceLevel.INFO,"TRUST_STORE_PASSWORD: ********");
	trace.log(TraceLevel.INFO,"KEY_STORE_PASSWORD: ********");

    trace.log(TraceLevel.INFO,"J2EE_HOME: "+Constants.j2eehome);

    }

    /**
     * Appends the file separator to washome only when it is missing, so calling it twice leaves
     * the value unchanged.
     */
    private void scrubParams() {
        if(!Constants.washome.endsWith(Constants.fs))
            Constants.washome = Constants.washome + Constants.fs;
    }

   /**
    * Loops over supportedVersions and returns on the first prefix match; 7.0 matches none and
    * returns false. A null version throws NullPointerException.
    */
   public static boolean validateVersion(String version) {
        for (int i = 0; i < supportedVersions.length; i++){
	    	if (version.startsWith(supportedVersions[i]))
				return true;
        }
    	return false;
    }

  /**
   * This method will perform WAS specific code for JMX Mbeans.
   *
   */
  public void configure() {


	// connect must come before setAdminClient, because getAdminClient returns null until connect
	// has succeeded. Any Throwable from connecting or configuring is logged, printed and not
	// rethrown, so callers cannot tell failure from success.
	try {
	   //connector to the admin server
	   Connector connector = new Connector();
           //configurator for the monitored server
	   JMXConfigurator configurator = new JMXConfigurator(Constants.cell , Constants.node, Constants.servername);

	   connector.connect();
	   //set adminclient object to configurator
	   configurator.setAdminClient(connector.getAdminClient());
	   //configure the mbeans
	   configurator.configure();

        } catch(Throwable ex) {
           trace.log(TraceLevel.ERROR,"Error in configure: " + ex.getMessage(), ex);
           ex.printStackTrace();
        }
  }


  /**
   * Logs the command line form and a description of each argument, then stops the JVM with exit
   * status -1.
   */
  protected static void usage() {

    String commandline = "Usage: jmxconfig[.bat|.sh] I3HOME JVMID WAS_HOME WAS_VERSION ADMIN_SOAP_CONNECTOR_HOST ADMIN_SOAP_CONNECTOR_PORT CELL NODE APP_SERVER_NAME [ USER PASSWORD TRUSTSTORE TRUSTSTORE_PASSWORD KEYSTORE KEYSTORE_PASSWORD ]";
    trace.log(TraceLevel.INFO,commandline);

    String usage =
    "I3HOME: The directory where Precise is installed." + Constants.nl+
    "(For e.g. C:\\Precise\\Indepth or /opt/precise/indepth)" + Constants.nl + Constants.nl+
    "JVMID: The name of the jvm instance that is being monitored." + Constants.nl +
    "(same as what was selected during addition of the instance, there should already be a directory with this name in <INDEPTH_J2EE_HOME>/config directory)" + Constants.nl + Constants.nl+
    "WASHOME: The directory where WebSphere is installed. (One level above the directory bin) For e.g." + Constants.nl+
    "On the Windows platform:  C:\\WebSphere\\AppServer" + Constants.nl +
    "On the Unix platform: /opt/WebSphere/AppServer" + Constants.nl + Constants.nl+
    "WAS_VERSION: The version of WebSphere (5/6)." + Constants.nl + Constants.nl+
    "ADMIN_SOAP_CONNECTOR_HOST: The hostname or the ip address for the soap connector of the admin server that manages the server being monitored." + Constants.nl + Constants.nl+
    "ADMIN_SOAP_CONNECTOR_PORT: The port number for the soap connector of the admin server that manages the server being monitored." + Constants.nl + Constants.nl+
    "CELL: Name of the cell if the Application Server is a member of it." + Constants.nl + Constants.nl+
    "NODE: Name of the Node if the Application Server is a member of it." + Constants.nl + Constants.nl+
    "APP_SERVER_NAME: The name of the server in the WebSphere configuration that" + Constants.nl +
    "needs to be monitored.(This can be obtained from the WAS Admin Console)" + Constants.nl + Constants.nl+
	"USER/PASSWORD: If security is enabled then username and password for connecting to the admin server." + Constants.nl + Constants.nl+
	"TRUST_STORE LOCATION/PASSWORD: Location of the trust store that a client program should use and its password." + Constants.nl + Constants.nl+
	"KEY_STORE LOCATION/PASSWORD: Location of the key store that a client program should use and its password." + Constants.nl;
    trace.log(TraceLevel.INFO,usage);
    System.exit(-1);
  }


 /**
  *  The entry point.
  */
  public static void main(String args[]) {


    // A failure here is printed and ignored, so the argument checks still run even if tracing did
    // not initialize.
    try {
      String logicalTraceName = "AplWasConfig";
      ConfigManager.initializeStandAloneConfiguration(logicalTraceName);
    } catch(Exception ex) {
      ex.printStackTrace();
    }


    // Accepted counts are 9 without security, 11 adding user and password, and 15 adding trust and
    // key stores; usage exits the JVM, so the indexing below only runs with exactly one of these
    // counts.
    if(args.length != 9 && args.length != 11 && args.length!=15) {
      usage();
    }
    //arguments: I3HOME JVMID WAS_HOME WAS_VERSION ADMIN_SOAP_CONNECTOR_HOST ADMIN_SOAP_CONNECTOR_PORT CELL NODE APP_SERVER_NAME [ USER PASSWORD [ TRUSTSTORE TRUSTSTORE_PASSWORD KEYSTORE KEYSTORE_PASSWORD ] ]
    String i3home = args[0];
    String jvmid = args[1];
    String washome = args[2];
    String version = args[3];

    String adminhost = args[4];
    String adminPort = args[5];
	//name of the cell where the server resides in
    String cell = args[6];
	//name of the node in the cell where the server resides
    String node = args[7];
	//name of the server that need to be monitored
    String servername = args[8];



    // Empty credentials are the 9-argument default; Connector.isSecured treats an empty user name
    // or password as security turned off.
    String username = "";
    String password = "";

    String trustStore = "";
    String keyStore = "";
    String trustStorePassword = "";
    String keyStorePassword = "";

    if(args.length == 11) {
        username = args[9];
        password = args[10];
    }

	if(args.length == 15) {
		username = args[9];
		password = args[10];
		// The command line orders trust store, its password, key store, its password, which
		// differs from the constructor's parameter order; the constructor call below reorders
		// them.
		trustStore = args[11];
		trustStorePassword = args[12];
		keyStore = args[13];
		keyStorePassword = args[14];
	}

    // An unsupported version is logged as an error and ends the JVM before any Constants field is
    // written.
    boolean flag = validateVersion(version);
    if(!flag){
    	 trace.log(TraceLevel.ERROR,"Invalid version passed " + version + " WAS 5 and WAS 6 are the supported versions");
		  System.exit(-1);
	}

    //call the constructor
    WasJmxAplConfigurator waplConfig = new WasJmxAplConfigurator(i3home, jvmid, washome, version, adminhost, adminPort, cell, node, servername, username,password, trustStore, keyStore, trustStorePassword, keyStorePassword);
    //calling configure method
    waplConfig.configure();

  }
}
