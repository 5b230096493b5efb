/*
 * Runs the .Net STS collector. The constructor reads instances.xml and Collector.xml from a dotnet
 * folder beside the J2EE home. startCollector0 then brings the collector up in a fixed order:
 * configuration and trace, license and sentry indication, arguments, status, and the collector
 * host and port from stsEngine.xml. After that it adds the aggregator sink and the helper threads,
 * and it activates the plug-in context and the I3 listener last. getJVMIDs and getCacheDir give
 * the instance names and the per-instance cache folders to the rest of the plug-in.
 */
package com.sydalia.javaperf.j2c.plugin;

import com.sydalia.javaperf.j2c.plugin.sink.AggregatorEventSink;
import com.sydalia.javaperf.j2c.plugin.status.ApplicationStatusManager;
import com.sydalia.javaperf.lib.config.CollectorConfiguration;
import com.sydalia.javaperf.lib.config.ConfigPlugIn;
import com.sydalia.javaperf.lib.config.DotNetInstancesConfiguration;
import com.sydalia.javaperf.lib.config.DotnetCollectorConfiguration;
import com.sydalia.javaperf.lib.rmi.ChannelHandler;
import com.sydalia.javaperf.lib.rmi.ChannelHandlerFactory;
import com.sydalia.javaperf.trace.LatentBootstrapTraceHandler;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.ConfigManager;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.license.LCClient;
import com.sydalia.shared.util.sentry.SentryIndication;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

/**
 * 
 * Class that wraps the operation of the .Net collection.
 * <p>
 *  
 */
public final class DotNetCollector extends ProductCollectorAbstract 
implements ChannelHandlerFactory, ChannelHandler {
	private DotNetInstancesConfiguration instancesConfig;
	private DotnetCollectorConfiguration dotnetCollectorConfig;
	
	
    DotNetCollector(final J2CPlugIn plugIn) {
    	super(plugIn);
    	
    	// Both configurations are read once, here, from <dotnet home>/config; getJVMIDs and the
    	// file-mode check in startCollector0 depend on them.
    	instancesConfig = ConfigPlugIn.getInstance().createDotNetInstancesConfiguration(
    			new File(new File(getDotNetHomeDir(), "config") , "instances.xml"));
    	dotnetCollectorConfig = ConfigPlugIn.getInstance().createDotnetCollectorConfiguration(
    			new File(new File(getDotNetHomeDir(), "config"), "Collector.xml"));
    }
    
    // the dotnet product folder lies next to the j2ee home folder
    private File getDotNetHomeDir(){
    	// Example: a J2EE home of /opt/p/products/j2ee gives /opt/p/products/dotnet. Only the last
    	// path element is replaced.
    	String j2eeHome = getJ2EEHomeDir();
    	final File j2eeHomeDir = new File(j2eeHome);
    	final File productsFolder = j2eeHomeDir.getParentFile();
    	final File dotnetHome = new File(productsFolder, "dotnet");
    	
    	return dotnetHome;
    }
    
    /**
     * @see com.sydalia.javaperf.j2c.plugin.ProductCollectorAbstract#createLCClient()
     */
    protected LCClient createLCClient() throws Exception {
        return new LCClient("DN", "DNCOL", "LCL");
    }

    
    /**
   	* @see com.sydalia.javaperf.j2c.plugin.ProductCollectorAbstract#startCollector0()
   	*/
   	protected void startCollector0(String[] args) throws Exception {
   		ConfigManager.initializeStandAloneConfiguration("DNSTS");
   		LatentBootstrapTraceHandler.getInstance().attachToTrace();
        verifyLicense();
        final SentryIndication ind = new SentryIndication("dotnet", "DN", "DNCOL");
		ind.create();
		
		parseArguments(args);
		// Status stays YELLOW until DotNetConnectionAdapter converts a message and sets it to
		// GREEN.
		setCollectorStatus(StatusColor.YELLOW);
        I3DbQuery.m_alwaysSend = true;
        
		// Uses the instance names read from instances.xml in the constructor, so it reflects that
		// file as it was at construction.
		ApplicationStatusManager.getInstance().initialize(getJVMIDs());

		try {
			// Reads the collector name and port from stsEngine.xml. Any failure, including a port
			// that is not a number, is logged as FATAL; the process then waits 10 seconds and
			// exits with status 0.
			ConfigPlugIn.getInstance().setCollectorConfigurationFile(new File(new File(getDotNetHomeDir(), "config"), "stsEngine.xml"));
			CollectorConfiguration cc = ConfigPlugIn.getInstance().createCollectorConfiguration();
			collectorHost = cc.getName();
			collectorPort = Integer.parseInt(cc.getPort());
		} catch (Exception e) {
			trace.log(TraceLevel.FATAL,
					"Can't find <port> in collector.xml file!", e);
			e.printStackTrace();
			Thread.sleep(10000);
			System.exit(0);
		}
		
		
		// The sink is created only after collectorHost and collectorPort are set.
		aggregatorEventSink = new AggregatorEventSink(this);
		addEventSink(aggregatorEventSink);


		try {
			// The path is resolved against the working directory, not the dotnet home. A failure
			// here is only logged, and startup goes on.
			final String currentDir = new File(".").getAbsolutePath()
					+ "/products/dotnet/smartlink/";
			new SmartlinkSummaryThread(currentDir, 30);
		} catch (Throwable e) {
			trace.log(TraceLevel.FATAL,
					"Can't start smartlink summary thread", e);
		}
		
		// The data files loader starts only in file communication mode, and a failure to start it
		// does not stop startup.
		if (dotnetCollectorConfig.isFileCommunicationMode()) {
			try {
				trace.log(TraceLevel.INFO, "Starting .Net data files loader.");
				new DotnetDataFilesLoaderThread();
			} catch (Throwable t) {
				trace.log(TraceLevel.ERROR, "Failed to start .Net data files loader.", t);
			}
		}
		// The context is activated and the I3 listener is started only after the sinks and threads
		// are in place.
		plugIn.getPlugInContext().activate();
		
		startI3Listener();
   	}
      	
      	/* (non-Javadoc)
     * @see com.sydalia.javaperf.j2c.plugin.ProductCollectorAbstract#getProductCode()
     */
    protected String getProductCode() {
    
        return "DS";
    }
  
    /**
	 * @param  jvmName name of the JVM whose cache folder is requested
	 * @return the folder where cache data is stored
	 */
	public File getCacheDir(String jvmName) {
		// Example: jvmName "web1" gives <dotnet home>/cache/globaldata/web1. mkdir creates one
		// level only and its result is ignored, so the folder is returned even when it could not
		// be created, for example when <dotnet home>/cache is missing. null is returned only if an
		// exception is thrown.
		final String globalDataFolderName = getDotNetHomeDir() + File.separator + "cache" + File.separator + "globaldata";
		final String jvmFolderName = globalDataFolderName + File.separator + jvmName;
		
		try {
			File globalDataCacheFolder = new File(globalDataFolderName);
			globalDataCacheFolder.mkdir();
			
			File jvmCacheFolder = new File(jvmFolderName);
			jvmCacheFolder.mkdir();
			
			return jvmCacheFolder;
		} catch (Exception e) {
			trace.log(TraceLevel.ERROR,
					new StringBuffer().append("Error in getCacheDir \n")
							.append(e.toString()).toString());
		}

		return null;
	}
  
	/**
     * @see com.sydalia.javaperf.j2c.plugin.ProductCollectorAbstract#getJVMIDs()
     */
    public Iterator getJVMIDs() {
    	return instancesConfig.getInstancesNames();
    }
    
    /**
     * Intentionally does nothing for .Net instances.
     */
    public void refreshTACConfig(String jvmid) throws IOException {
    }
    
    protected SentryIndication getSenrtyIndication() {
        // Uses the same name and codes as the indication created in startCollector0.
        return new SentryIndication("dotnet", "DN", "DNCOL");
    }
    
    protected String getName() {
        return ".Net STS Engine";
    }
}
