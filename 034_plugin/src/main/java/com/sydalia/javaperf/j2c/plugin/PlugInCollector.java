/*
 * Runs the J2EE collector. The constructor loads the server list from config/servers.xml, and
 * startCollector0 brings the collector up in a fixed order: standalone configuration and trace,
 * startup queries, license verification, a sentry indication, arguments, status, per-JVM setup,
 * the collector.xml host and port, the aggregator event sink, a summary thread, and finally plugin
 * activation and the I3 listener. The remaining methods serve the running collector with the JVM
 * ids, per-JVM cache folders, a performance log and a TAC refresh command sent to one JVM.
 */
package com.sydalia.javaperf.j2c.plugin;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.j2c.plugin.sink.AggregatorEventSink;
import com.sydalia.javaperf.j2c.plugin.status.ApplicationStatusManager;
import com.sydalia.javaperf.lib.config.CollectorConfiguration;
import com.sydalia.javaperf.lib.config.ConfigPlugIn;
import com.sydalia.javaperf.lib.config.ServerConfiguration;
import com.sydalia.javaperf.lib.rmi.ChannelHandler;
import com.sydalia.javaperf.lib.rmi.ChannelHandlerFactory;
import com.sydalia.javaperf.tac.config.HSQLQuery;
import com.sydalia.javaperf.tac.config.OATACQuery;
import com.sydalia.javaperf.tac.config.TACPatternsQuery;
import com.sydalia.javaperf.tac.config.TACQuery;
import com.sydalia.javaperf.trace.LatentBootstrapTraceHandler;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.ConfigManager;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.license.LCClient;
import com.sydalia.shared.util.sentry.SentryIndication;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;

public final class PlugInCollector extends ProductCollectorAbstract implements ChannelHandlerFactory,
																																							 ChannelHandler {
	private static final String JC_PRODUCT_CODE = "JC";
	private static final String J2EE_COLLECTOR_NAME = "J2EE Collector";

	public static final String JR_JVM_MODE = "JR";
	public static final String DOTNET_REMOTE_MODE = "DR";

	/**
	 * Built once in the constructor; getJVMIDs iterates its server names.
	 */
	private ServerConfiguration serverConfig;

	private static Trace trace = Trace.getInstance(PlugInCollector.class);


	/**
	 * servers.xml is read from the config folder under getJ2EEHomeDir, so that folder must be
	 * resolvable when the plugin is constructed.
	 */
	PlugInCollector(J2CPlugIn plugIn) {
		super(plugIn);
		File configDir = new File(getJ2EEHomeDir(), "config");
		serverConfig = ConfigPlugIn.getInstance().createServerConfiguration(new File(configDir, "servers.xml"));
	}

	protected LCClient createLCClient() throws Exception {
		// Uses the same JE and JECOL codes as the sentry indication returned below.
		return new LCClient("JE", "JECOL", "LCL");
	}

	protected void startCollector0( String[] args ) throws Exception {
		ConfigManager.initializeStandAloneConfiguration("J2C");
		LatentBootstrapTraceHandler.getInstance().attachToTrace();

		// The startup queries get <home>/config joined with a forward slash, not with
		// File.separator.
		String j2eeConcigDirPath = new StringBuffer().append( BootstrapProperties.getInstance().getProperty("indepth.j2ee.home") )
		                                             .append( "/config" )
		                                             .toString();
		runStartupQueries( j2eeConcigDirPath );
		trace.log( TraceLevel.INFO, "PluginCollector: finished running startup queries." );

		verifyLicense();
		SentryIndication ind = getSenrtyIndication();
		ind.create();

		parseArguments(args);
		setCollectorStatus(StatusColor.YELLOW);

		// make I3db always send messages
		I3DbQuery.m_alwaysSend = true;

		// Per-JVM application status and configuration are prepared for every server named in
		// servers.xml.
		ApplicationStatusManager.getInstance().initialize(getJVMIDs());
		CopyJVMConfiguration.doIt(getJVMIDs());

		try {
		 	// The directory name is concatenated directly, so it must already end with a
		 	// separator.
		 	String clctrCfgFileName = new StringBuffer().append( ConfigManager.getConfigDirectoryName() )
		 	                                            .append( "collector.xml" )
		 	                                            .toString();

		 	/* create collector configuration file */
      ConfigPlugIn.getInstance().setCollectorConfigurationFile( new File( clctrCfgFileName ) );
     	CollectorConfiguration collectorConfig = ConfigPlugIn.getInstance().createCollectorConfiguration();
     	collectorHost = collectorConfig.getName();
     	// A missing or non-numeric port throws here and takes the same exit path as a missing
     	// file.
     	collectorPort = Integer.parseInt(collectorConfig.getPort());
    } catch (Exception e) {
    	  trace.log ( TraceLevel.FATAL, "Can't find <port> in collector.xml file!" , e );
    	  e.printStackTrace();
        // Waits 10 seconds, then ends the whole process with exit status 0.
        Thread.sleep( 10000 );
      	System.exit( 0 );
    }

    aggregatorEventSink = new AggregatorEventSink( this );
    addEventSink( aggregatorEventSink );

    try {
        // Only constructed here; a failure of any kind, including an Error, is logged and startup
        // continues.
        new SmartlinkSummaryThread();
    } catch (Throwable t) {
        trace.log(TraceLevel.FATAL, "Can't start smartlink summary thread", t);
    }
        // Activation and the I3 listener come last, after the sink and the collector host and port
        // are set.
        plugIn.getPlugInContext().activate();
        startI3Listener();
	}

	protected String getProductCode() {
		return JC_PRODUCT_CODE;
	}

	protected String getName() {
		return J2EE_COLLECTOR_NAME;
	}

	private boolean isXmlMode(){
    // The check ignores case, and a null xmlMode counts as false.
    if( "true".equalsIgnoreCase(xmlMode) ){
    	if( trace.isTraceLevelEnabled( TraceLevel.DEBUG ) ){
    	  trace.log( TraceLevel.DEBUG,"indepth.j2ee.xml = true , sending xml data to focal point " );
    	}
    	return true;
    }
    else{
    	if( trace.isTraceLevelEnabled( TraceLevel.DEBUG ) ){
      	trace.log( TraceLevel.DEBUG, "indepth.j2ee.xml = false or not defined, sending binary data to focal point" );
      }
    	return false;
    }
  }

  /**
   * Appends one line per call to <cache>/<jvm>/<jvm>_preformace.dat, for example
   * host1;jvm1;12.5;2048; for 12.5 ms and 2048 bytes.
   */
  private void preformanceDebugData( String jvm, double time, long size ) {
    try {
      File myFile = new File( new StringBuffer().append( getCacheDir( jvm ) )
                                                .append( File.separator )
                                                .append( jvm )
                                                .append( "_preformace.dat" )
                                                .toString());

      boolean created = false;
      // The header is written only when this call created the file, so it appears once at the top.
      if( !myFile.exists() ) {
        created = myFile.createNewFile();
      }

      // true opens the file in append mode so earlier lines are kept.
      FileOutputStream fos = new FileOutputStream( myFile, true );

      DataOutputStream out = new DataOutputStream( fos );
      if( created ) {
        System.out.println( new StringBuffer().append( "data written to " )
                                              .append( myFile.getAbsolutePath() )
                                              .toString());

        out.writeBytes( "Every line in the file contains: <host> ; <jvm> ; <time (ms)> ; <size (bytes)> ; \n" );
        out.flush();
      }

      // writeBytes keeps only the low byte of each char, so non-ASCII host or JVM names are
      // altered.
      out.writeBytes( new StringBuffer().append( collectorHost )
                                        .append( ";" )
                                        .append( jvm ).append( ";" )
                                        .append( time ).append( ";" )
                                        .append( size ).append( ";\n" )
                                        .toString());

      out.flush();
      out.close();
    }
    catch( Exception e ) {
      trace.log( TraceLevel.ERROR, new StringBuffer().append( "error in preformanceDebugData " ).append( e.getMessage() ).toString() );
    }
  }

  public File getCacheDir( String jvmName ) {
    // Builds <home>/cache/globaldata/<jvm>; each mkdir creates one level and ignores whether the
    // folder already existed.
    String globalDataFolderName = new StringBuffer().append( indepthJ2eeHomeProperty )
                                                    .append( File.separator )
                                                    .append( "cache" )
                                                    .append( File.separator )
                                                    .append( "globaldata" )
                                                    .toString();

    String jvmFolderName = new StringBuffer().append( globalDataFolderName )
                                             .append( File.separator )
                                             .append( jvmName )
                                             .toString();
    try {
      File globalDataCacheFolder = new File( globalDataFolderName );
      globalDataCacheFolder.mkdir();

      File jvmCacheFolder = new File( jvmFolderName );
      jvmCacheFolder.mkdir();
      // Returned even when mkdir failed, so a non-null result does not prove the folder exists.
      return jvmCacheFolder;
    }
    catch( Exception e ) {
      trace.log( TraceLevel.ERROR, new StringBuffer().append( "Error in getCacheDir \n" ).append( e.toString() ).toString() );
    }

    // Only reached when a File operation threw.
    return null;
  }

	public Iterator getJVMIDs(){
		return serverConfig.getServerNames();
	}

	/**
	 * Send "Refresh config" command to a specified JVM
	 */
	public void refreshTACConfig( String jvmId ) throws IOException {
		trace.log(TraceLevel.DEBUG, new StringBuffer().append( "Refresh TAC config for " ).append( jvmId ).toString());
		// "n\n" is the refresh command; an IOException from sending it reaches the caller.
		sendLoggerCommand( jvmId, "n\n");
	}

	private void runStartupQueries( String j2eeConfigDir ){
		HSQLQuery hsqlQuery = new HSQLQuery();
		TACPatternsQuery tacPatternsQuery = new TACPatternsQuery();

		// Runs in this order: HSQL, TAC patterns, then TAC and OATAC, the last two reading from
		// j2eeConfigDir.
		hsqlQuery.query();
		tacPatternsQuery.exec();
		TACQuery.query( j2eeConfigDir );
		OATACQuery.query( j2eeConfigDir );
	}

	protected SentryIndication getSenrtyIndication() {
		// startCollector0 calls this once and then calls create on the result.
		return new SentryIndication("j2ee","JE","JECOL");
	}
}
