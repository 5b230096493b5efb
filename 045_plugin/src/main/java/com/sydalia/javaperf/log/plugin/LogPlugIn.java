/*
 * Acts as the log plug-in: initialize optionally sends an install request through the producer
 * factory in JR or SSL mode, then creates the JNI bridge objects that the getters hand out. It
 * opens outbound RMI connections to a JVM by writing a one-line header and passing the socket
 * streams to RuntimePlugIn on a new thread, which closes them when done. As a
 * ChannelHandlerFactory it accepts only JVM channel IDs and delegates them to the named channel
 * manager. Collector settings come from collector.xml in the global config directory, parsed on
 * first use and cached in a field that all the collector getters share.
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

public final class LogPlugIn extends AbstractLogPlugIn implements ChannelHandlerFactory {

	private static final Trace trace;

	private AgentConfig _globalCollectorConfig;
	private PlugInLogJNI0 logJNI0;
	private PlatformMetricsAgentJNI0 platformMetricsAgentJNI0;

	protected void initialize() throws Exception {
		// The producer properties are set before getProducer is called, so the producer is
		// obtained with the home and JVM name already configured; outside JR and SSL modes no
		// install request is sent.
		if (ConfigManager.isJRMode() || ConfigManager.isSslMode()) {
			FactoryThin.setProperties(
					BootstrapProperties.getInstance().getProperty("precise.home"),
					BootstrapProperties.getInstance().getProperty("jvm.name"));
			System.out.println("Send JR installation request for : " + BootstrapProperties.getInstance().getProperty("jvm.name"));
			FactoryThin.getProducer().install();
		}

		// The bridges are created only after the optional install step, and getLogJNI0 and
		// getPlatformMetricsAgentJNI0 return null until initialize has run.
		logJNI0 = new PlugInLogJNI0();
		platformMetricsAgentJNI0 = new PlugInPlatformMetricsAgentJNI0();
	}

	public void startRMIJVMConnection(final String jvmID, final String host, final int port) throws IOException {
		// The socket is opened before the try, so a connect failure propagates as IOException;
		// only a failure while writing the header is caught, which closes all three resources and
		// returns without starting the handler thread.
		final Socket
				nsocket = new Socket(host, port);
		final OutputStream
				nout = nsocket.getOutputStream();
		final InputStream
				nin = nsocket.getInputStream();
		try {
			// The header is the text RMI(JVM) padded with spaces, then the ID and a carriage
			// return, so jvmID "app1" yields "RMI(JVM)    app1\r", encoded with the platform
			// default charset.
			nout.write(("RMI(JVM)    " + jvmID + "\r").getBytes());
			nout.flush();
		}
		catch (Throwable unexpected) {
			InputStreamUtilities.close(nin);
			OutputStreamUtilities.close(nout);
			SocketUtilities.close(nsocket);
			trace.log(TraceLevel.ERROR,this,"unexpected",unexpected);
			return;
		}
		// create a new thread to handle the new connection
		new Thread() {
			public void run() {
				try {
					// Here this is the anonymous Thread, not the LogPlugIn instance.
					trace.log(TraceLevel.INFO,this,"rmi",new Object[] { "started", "host", host, "port", new Integer(port) });
					RuntimePlugIn.getInstance().process(nin,nout);
					trace.log(TraceLevel.INFO,this,"rmi",new Object[] { "finished", "host", host, "port", new Integer(port) });
				}
				catch (Throwable unexpected) {
					trace.log(TraceLevel.ERROR,this,"unexpected",unexpected);
				}
				finally {
					InputStreamUtilities.close(nin);
					OutputStreamUtilities.close(nout);
					SocketUtilities.close(nsocket);
				}
			}
		}.start();
	}

	public ChannelHandler createChannelHandler(ChannelID channelID,Channel channel) throws IOException {
		// A null ID fails the instanceof test as well, so it also ends in
		// UnsupportedChannelIDException.
		if (channelID instanceof JVMChannelID) return createChannelHandler((JVMChannelID)channelID,channel);
		throw new UnsupportedChannelIDException();
	}

	private ChannelHandler createChannelHandler(JVMChannelID channelID,Channel channel) throws IOException {
		return ChannelManager.getInstance().getNamedChannelManager().createChannelHandler(channelID.getChannelID(),channel);
	}

	public LogJNI0 getLogJNI0() {
		return logJNI0;
	}

	public PlatformMetricsAgentJNI0 getPlatformMetricsAgentJNI0() {
		return platformMetricsAgentJNI0;
	}

	private AgentConfig getGlobalCollectorConfig() {
		// If reading or unmarshalling fails, the message goes to stderr and the field stays null,
		// so the next call tries the file again.
		if(_globalCollectorConfig == null){
				try {
						Reader r = new FileReader(getGlobalCollectorConfigFileName());
						_globalCollectorConfig = AgentConfig.unmarshal(r);
				} catch (Exception me) {
						System.err.println("The collector configuration file\n'"
							+ getGlobalCollectorConfigFileName() + "' is invalid:\n\n" +
											me.toString() + "\n");
				}
		}
		return _globalCollectorConfig;
	}

	private String getGlobalCollectorConfigFileName() {
		return ConfigManager.getGlobalConfigDirectoryName() + File.separator + "collector.xml";
	}

	public String getCollectorHost() {
		AgentConfig collector = getGlobalCollectorConfig();
	    return collector.getHost();
	}

	public int getCollectorPort() {
		AgentConfig collector = getGlobalCollectorConfig();
	    return new Integer(collector.getPort()).intValue();
	}

	public long getAggInterval() {
		AgentConfig collector = getGlobalCollectorConfig();
	    return new Long(collector.getAgginterval()).longValue();
	}

	public String getVendor() {
		AgentConfig collector = getGlobalCollectorConfig();
	    return collector.getVendor();
	}

	public JVMNamingService getJVMNamingService() {
		return new PlugInJVMNamingService();
	}

	static {
	   // The class is loaded by name on first use and cached in logPlugInClass before being passed
	   // to Trace.
	   trace = Trace.getInstance((LogPlugIn.logPlugInClass == null) ? (logPlugInClass = classForName("com.sydalia.javaperf.log.plugin.LogPlugIn")) : LogPlugIn.logPlugInClass);
	}

   static Class logPlugInClass;

   // Loads a class by name, rethrowing any failure unchecked
   static Class classForName(String className) {
      // Every failure, including the NoClassDefFoundError that wraps a ClassNotFoundException,
      // passes through rethrow and leaves unchanged.
      try {
         try {
            return Class.forName(className);
         } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
         }
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   /**
    * The cast to T is erased, so any Throwable, checked or not, is thrown without being declared;
    * the RuntimeException return type only lets callers write throw rethrow(t), and the method
    * never returns.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
