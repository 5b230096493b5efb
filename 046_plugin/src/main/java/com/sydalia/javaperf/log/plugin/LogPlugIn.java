/*
 * Plug-in for the logging layer. It creates native bridge objects, serves RMI requests over an
 * outgoing socket, builds channel handlers for JVM channel IDs, and reads collector settings from
 * collector.xml. In JR or SSL mode, initialize first configures the thin producer factory and
 * requests a producer for this JVM name, then creates the JNI objects. Collector settings are
 * parsed on first use and cached. A parse failure only prints to stderr and leaves the cache null,
 * so the next getter call reads the file again.
 */
package com.sydalia.javaperf.log.plugin;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.lib.io.InputStreamUtilities;
import com.sydalia.javaperf.lib.io.OutputStreamUtilities;
import com.sydalia.javaperf.lib.net.SocketUtilities;
import com.sydalia.javaperf.lib.rmi.Channel;
import com.sydalia.javaperf.lib.rmi.ChannelHandler;
import com.sydalia.javaperf.lib.rmi.ChannelHandlerFactory;
import com.sydalia.javaperf.lib.rmi.ChannelID;
import com.sydalia.javaperf.lib.rmi.ChannelManager;
import com.sydalia.javaperf.lib.rmi.JVMChannelID;
import com.sydalia.javaperf.lib.rmi.UnsupportedChannelIDException;
import com.sydalia.javaperf.log.AbstractLogPlugIn;
import com.sydalia.javaperf.log.JVMNamingService;
import com.sydalia.javaperf.log.LogJNI0;
import com.sydalia.javaperf.log.PlatformMetricsAgentJNI0;
import com.sydalia.javaperf.runtime.RuntimePlugIn;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.ConfigManager;
import com.sydalia.javaperf.xml.objects.AgentConfig;
import com.sydalia.shared.util.thin.FactoryThin;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.Socket;

public final class LogPlugIn extends AbstractLogPlugIn
implements ChannelHandlerFactory
{
    private static final Trace trace = Trace.getInstance( LogPlugIn.class );

    /**
     * Stays null until a read succeeds; each getter call retries the read while it is null.
     */
    private AgentConfig _globalCollectorConfig;
    private PlugInLogJNI0 logJNI0;
    private PlatformMetricsAgentJNI0 platformMetricsAgentJNI0;

    protected void initialize()
    throws Exception
    {
    	if(ConfigManager.isJRMode() || ConfigManager.isSslMode()){
    		FactoryThin.setProperties(BootstrapProperties.getInstance().getProperty("precise.home"), BootstrapProperties.getInstance().getProperty("jvm.name"));  //$NON-NLS-1$  //$NON-NLS-2$ 
    		System.out.println("Send JR installation request for : " + BootstrapProperties.getInstance().getProperty("jvm.name")); //$NON-NLS-1$ //$NON-NLS-2$
            // The returned producer is not kept; only the request made by creating it matters
            // here.
            FactoryThin.getProducer("JE", BootstrapProperties.getInstance().getProperty("precise.home"), BootstrapProperties.getInstance().getProperty("jvm.name")); //$NON-NLS-1$  //$NON-NLS-2$ 
    	}
        logJNI0 = new PlugInLogJNI0();
        platformMetricsAgentJNI0 = new PlugInPlatformMetricsAgentJNI0();
    }

	/**
	 * Connects to the given host and port, sends "RMI(JVM)" padded with spaces, then the JVM id
	 * and a carriage return. A background thread then serves RuntimePlugIn requests over the
	 * socket, so this method returns at once.
	 */
	public void startRMIJVMConnection( String jvmID, String host, int port )
	throws IOException
	{
		// Connection failures throw IOException to the caller; nothing is open yet, so nothing
		// needs closing.
		final Socket nsocket = new Socket( host, port );
		final OutputStream nout = nsocket.getOutputStream();
		final InputStream nin = nsocket.getInputStream();
		try{
			nout.write( ( "RMI(JVM)    " + jvmID + "\r" ).getBytes() );
			nout.flush();
		}catch( Throwable unexpected ){
        	InputStreamUtilities.close( nin );
        	OutputStreamUtilities.close( nout );
        	SocketUtilities.close( nsocket );
			trace.log( TraceLevel.ERROR, this, "unexpected", unexpected );
			return;
		}
		new Thread(){
			public void run(){
				try{
					// Inside the anonymous thread, this refers to the Thread object, not the
					// plug-in, so trace output is attributed to the thread.
					trace.log( TraceLevel.INFO, this, "rmi", new Object[] { "started", "host", host, "port", new Integer( port ) } );
					RuntimePlugIn.getInstance().process( nin, nout );
					trace.log( TraceLevel.INFO, this, "rmi", new Object[] { "finished", "host", host, "port", new Integer( port ) } );
				}catch( Throwable unexpected ){
					trace.log( TraceLevel.ERROR, this, "unexpected", unexpected );
				}finally{
		        	InputStreamUtilities.close( nin );
		        	OutputStreamUtilities.close( nout );
		        	SocketUtilities.close( nsocket );
				}
			}
		}.start();
	}
	
    public ChannelHandler createChannelHandler( ChannelID channelID, Channel channel )
    throws IOException
    {
        // Only JVM channel IDs are handled; any other kind throws UnsupportedChannelIDException.
        if( channelID instanceof JVMChannelID ){
            return createChannelHandler( (JVMChannelID)channelID, channel );
        }else throw new UnsupportedChannelIDException();
    }

    private ChannelHandler createChannelHandler( final JVMChannelID channelID, final Channel channel )
    throws IOException
    {
        // Delegates to the named channel manager, keyed by the channel ID carried inside the JVM
        // channel ID.
        return ChannelManager.getInstance().getNamedChannelManager().createChannelHandler( channelID.getChannelID(), channel );
    }

    public LogJNI0 getLogJNI0(){
        return logJNI0;
    }

    public PlatformMetricsAgentJNI0 getPlatformMetricsAgentJNI0(){
        return platformMetricsAgentJNI0;
    }
    
    private AgentConfig getGlobalCollectorConfig()
    {
        if( _globalCollectorConfig == null ){
        	try{
                Reader r = new FileReader( getGlobalCollectorConfigFileName() );
    			_globalCollectorConfig = AgentConfig.unmarshal( r ); 
          	}catch( Exception me ){
        		// Catches both a missing file and unmarshalling errors, then returns null from the
        		// cache.
        		System.err.println( "The collector configuration file\n'" + getGlobalCollectorConfigFileName() + "' is invalid:\n\n" + me.toString() + "\n" );
        	}
        }
        return _globalCollectorConfig;
    }

    private String getGlobalCollectorConfigFileName()
    {
        return ConfigManager.getGlobalConfigDirectoryName() + File.separator + "collector.xml";
    }

    public String getCollectorHost()
    {
		// The first collector getter called triggers the file read; the other getters reuse the
		// cached object.
		AgentConfig collector = getGlobalCollectorConfig();
		return collector.getHost();
    }

    public int getCollectorPort()
    {
		AgentConfig collector = getGlobalCollectorConfig();
		return new Integer( collector.getPort() ).intValue();
    }

    public long getAggInterval()
    {
        AgentConfig collector = getGlobalCollectorConfig();
        return new Long( collector.getAgginterval() ).longValue();
    }

    public String getVendor()
    {
        AgentConfig collector = getGlobalCollectorConfig();
        return collector.getVendor();
    }

    /**
     * Each call returns a new naming service instance.
     */
    public JVMNamingService getJVMNamingService()
    {
        return new PlugInJVMNamingService();
    }
	
}
