/*
 * Runs the collector side that instrumented JVMs connect to, with subclasses supplying the name,
 * license client, product code, cache directory and JVM list. listen0 checks the license, then
 * binds a MINA socket acceptor on collectorPort. startConnection0, runConnection0 and
 * stopConnection0 add, drive and remove entries in connectionByHandle, keyed by connection
 * context. RMI channels for a JVM wait on rmiJVMConnectionAdapterByJVMID until
 * registerRMIJVMConnectionAdapter stores that JVM's adapter and wakes them. Text commands go to
 * the JVM's command-server connections, and events go to every registered sink in order.
 */
package com.sydalia.javaperf.j2c.plugin;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.j2c.Collector;
import com.sydalia.javaperf.j2c.IConnectionContext;
import com.sydalia.javaperf.j2c.J2CJNI0;
import com.sydalia.javaperf.j2c.plugin.mina.CollectorHandler;
import com.sydalia.javaperf.j2c.plugin.mina.codec.CollectorCodecFactory;
import com.sydalia.javaperf.j2c.plugin.sink.AggregatorEventSink;
import com.sydalia.javaperf.j2c.plugin.status.ApplicationStatusManager;
import com.sydalia.javaperf.lib.aggregator.GlobalData;
import com.sydalia.javaperf.lib.event.Event;
import com.sydalia.javaperf.lib.event.EventSink;
import com.sydalia.javaperf.lib.event.JVMDisconnectEvent;
import com.sydalia.javaperf.lib.rmi.Channel;
import com.sydalia.javaperf.lib.rmi.ChannelHandler;
import com.sydalia.javaperf.lib.rmi.ChannelHandlerFactory;
import com.sydalia.javaperf.lib.rmi.ChannelID;
import com.sydalia.javaperf.lib.rmi.ChannelManager;
import com.sydalia.javaperf.lib.rmi.CollectorChannelID;
import com.sydalia.javaperf.lib.rmi.JVMChannelID;
import com.sydalia.javaperf.lib.rmi.UnsupportedChannelIDException;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.shared.util.communication.CommunicationException;
import com.sydalia.shared.util.communication.PreciseServer;
import com.sydalia.shared.util.license.LCClient;
import com.sydalia.shared.util.sentry.SentryIndication;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.SimpleByteBufferAllocator;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.LoggingFilter;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;

/**
 *  Abstract collector of JavaPerf
 *
 */
public abstract class ProductCollectorAbstract extends Collector implements ChannelHandlerFactory, ChannelHandler {

    /**
     * Value of threadModelProperty that selects a cached pool; any other value must parse as an
     * integer pool size.
     */
    public final static String THREAD_MODEL_AUTO = "auto";
    protected static Trace trace = Trace.getInstance(ProductCollectorAbstract.class);

    protected final J2CPlugIn plugIn;

    protected final static String indepthJ2eeHomeProperty =
            BootstrapProperties.getInstance().getProperty("indepth.j2ee.home");

    protected final static String xmlMode =
            BootstrapProperties.getInstance().getProperty("indepth.j2ee.xml");
    /**
     * Read once when the class loads and defaults to "auto"; listen0 parses it.
     */
    protected final static String threadModelProperty =
            BootstrapProperties.getInstance().getProperty("indepth.j2ee.threadModel", THREAD_MODEL_AUTO);

    /**
     * Static, so one flag is shared by every collector in the JVM.
     */
    protected static boolean isEncryptedMode = false;

    public static int numOfConnectedJVMs = 0;

    /**
     * 7 * 24 * 3600 * 1000 = 604,800,000 ms; the long literal makes the last multiplication long.
     */
    public static final long LICENSE_CHECK_DURATION = 7 * 24 * 3600 * 1000l; // one week

    protected String collectorHost;
    /**
     * listen0 binds the wildcard address on this port.
     */
    protected int collectorPort;
    protected StatusColor status = StatusColor.UNKNOWN;

    /**
     * Most accesses synchronize on the map itself. Keys are connection contexts, except the
     * "AAA_LOG" string key that parseArguments adds; values are Connection objects, possibly
     * adapters.
     */
    protected final Map connectionByHandle = new HashMap();
    /**
     * Keyed by each adapter's own JVM ID. The map is also the monitor for the wait/notifyAll
     * handshake between processCollectorChannel and registerRMIJVMConnectionAdapter.
     */
    protected final Map rmiJVMConnectionAdapterByJVMID = new HashMap();

    protected final List eventSinks = new ArrayList();

    protected AggregatorEventSink aggregatorEventSink;

    /**
     * Zero makes the first verifyLicensePeriodically call run a check, since the current time is
     * far more than a week past zero.
     */
    protected long lastLicenseVerificationTime = 0;
    
    /**
     * Stays null until startI3Listener builds a server; once set, later start calls return at
     * once.
     */
    protected PreciseServer i3Listener = null;

    /**
     * Used as the prefix of trace messages.
     */
    protected String name = "";

    public ProductCollectorAbstract(J2CPlugIn plugIn) {
        this.plugIn = plugIn;
        // getName runs during superclass construction, so a subclass's version must not rely on
        // state set in the subclass constructor.
        name = getName();
    }

    public String getCollectorHost() {
        return collectorHost;
    }

    public int getCollectorPort() {
        return collectorPort;
    }

    protected void verifyLicense() throws Exception {

            // The whole check is skipped when getCollectorMode returns "k3d". Otherwise an invalid
            // license, or any exception from creating or querying the client, calls shutdown,
            // which ends with System.exit. So the timestamp below is recorded only after a valid
            // result.
            if (!"k3d".equals(getCollectorMode())) {
                try {
                    LCClient client = createLCClient();
                    if (!client.isValid()) {
                        trace.log(TraceLevel.FATAL, "No valid license detected");
                        shutdown();
                    }
                    lastLicenseVerificationTime = System.currentTimeMillis();
                }
                catch (Exception e) {
                    trace.log(TraceLevel.FATAL, "An error occured while validating the license file", e);
                    shutdown();
                }
            }
    }
    
    protected abstract LCClient createLCClient() throws Exception;

    /**
     * A check runs only when more than a week has passed since the last success. For example, a
     * call 604,800,001 ms after it verifies again, and a call at exactly 604,800,000 ms does not.
     */
    public void verifyLicensePeriodically() throws Exception {
        if (System.currentTimeMillis() - lastLicenseVerificationTime > LICENSE_CHECK_DURATION) {
            verifyLicense();
        }
    }
    
    public void startI3Listener() {
        // Start i3 listener
        try {
            // If startListeners throws, the field is already set, so later calls return here
            // without retrying.
            if (i3Listener != null) return;
            String productCode = getProductCode();
            i3Listener = new PreciseServer(productCode);
            i3Listener.startListeners();
        }
        catch (Exception e) {
           trace.log(TraceLevel.ERROR, "Error on starting i3 listener", e);
        }        
    }

    protected abstract String getProductCode();

    public void stopI3Listener() {
        try {
            if (i3Listener != null) { 
                // attach is called before stopListeners. The field is not reset, so a later
                // startI3Listener does nothing.
                i3Listener.attach();
                i3Listener.stopListeners();
            }
        } catch (CommunicationException e) {
            trace.log(TraceLevel.ERROR, "Error on stopping i3 listener", e);
        }        
    }

    protected void parseArguments(String args[]) {
        // Only "-x" is recognised and other arguments are ignored. Each "-x" builds an
        // archive-file adapter and stores it under "AAA_LOG", replacing any earlier one. A string
        // key is never a connection context, so runConnection0 and stopConnection0 never reach
        // this entry, but scans of the map's values do.
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];

            if ("-x".equals(arg)) {
                try {
                    ConnectionAdapterFactory factory = ArchiveAgentFileAdapter.getConnectionAdapterFactory();
                    ConnectionAdapter adapter = factory.createConnectionAdapter(new Connection(this, ConnectionType.AAA, null));
                    adapter.initialize();
                    connectionByHandle.put("AAA_LOG", adapter);
                }
                catch (IOException ioe) {
                    trace.log(TraceLevel.ERROR, "Unable to log to file");
                }
            }                
        }
    }

    protected ExecutorService createAutoExecutorService() {
        trace.log(TraceLevel.SYSTEM, name + " created auto thread pool");
        // Creates threads on demand and reuses idle ones, with no upper bound.
        return Executors.newCachedThreadPool();
    }

    protected abstract String getName();

    protected ExecutorService createFixedExecutorService(int max) {
        // At least 2 threads are used. For example, max=50 gives a pool of 50 threads, and max=0
        // gives 2.
        int maxThreads = Math.max(2, max);
        // Computed only for the log line: 50 gives 5, and 2 gives 1.
        int minIdleThreads = Math.max(1, maxThreads/10);
        trace.log(
            TraceLevel.SYSTEM,
            name + " created fixed thread pool [maxThreads=" + maxThreads + ", minIdleThreads=" + minIdleThreads + "]"
        );
        // The LinkedBlockingQueue is unbounded, so the core size is set to maxThreads: threads
        // are started up to maxThreads, and only then are extra tasks queued.
        return new ThreadPoolExecutor(
            maxThreads,
            maxThreads,
            60L,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue());
    }

    protected ExecutorService createExecutorService(
            boolean auto,
            int max) {
        if (auto) {
            return createAutoExecutorService();
        }
        return createFixedExecutorService(max);
    }

    protected void listen0() throws Exception {
        try {
            // verify license
            verifyLicensePeriodically();

            // These are static MINA settings, so they affect every MINA buffer in the process:
            // heap buffers from the simple allocator.
            ByteBuffer.setUseDirectBuffers(false);
            ByteBuffer.setAllocator(new SimpleByteBufferAllocator());

            boolean auto = true;
            int maxThreadsByPool = 0;
            // Example: "8" gives a fixed pool of 8 threads, "0" or "-5" gives 2, and "abc" logs a
            // warning and falls back to the cached pool.
            if (!THREAD_MODEL_AUTO.equals(threadModelProperty)) {
                try {
                    maxThreadsByPool = Integer.parseInt(threadModelProperty);
                    auto = false;
                }
                catch (NumberFormatException e) {
                    auto = true;
                    trace.log(
                        TraceLevel.WARNING,
                        name + " property indepth.j2ee.threadModel defined to value [" + threadModelProperty + "] but should be " +
                        THREAD_MODEL_AUTO + " or an integer"
                    );
                }
            }

            if (auto) {
                trace.log(TraceLevel.SYSTEM, name + " will use indepth.j2ee.threadModel=" + THREAD_MODEL_AUTO);
            }
            else {
                trace.log(TraceLevel.SYSTEM, name + " will use indepth.j2ee.threadModel=" + maxThreadsByPool);
            }
             
            // One I/O processor per CPU plus one: 4 CPUs give 5. The acceptor's own executor is
            // always a cached pool, whatever the property says.
            int ioProcessorsThreads = Runtime.getRuntime().availableProcessors() + 1;
            IoAcceptor acceptor = new SocketAcceptor(ioProcessorsThreads, createAutoExecutorService());
            trace.log(TraceLevel.SYSTEM, name + " will use " + ioProcessorsThreads + " I/O processor threads");

            SocketAcceptorConfig cfg = new SocketAcceptorConfig();
            // With the MANUAL model MINA adds no executor of its own. Filters run in the order
            // added, so logging and decoding happen on I/O threads, and only the handler runs on
            // the chosen pool.
            cfg.setThreadModel(ThreadModel.MANUAL);

            cfg.getFilterChain().addLast("logger", new LoggingFilter());

            cfg.getFilterChain().addLast(
                "codec",
                new ProtocolCodecFilter(new CollectorCodecFactory()));

            cfg.getFilterChain().addLast(
                "threadPool",
                new ExecutorFilter(
                    createExecutorService(
                        auto,
                        maxThreadsByPool)));

            // InetSocketAddress with only a port means every local interface. A bind IOException
            // logs FATAL and exits the process with status 0; other exceptions propagate to the
            // caller.
            acceptor.bind(
                new InetSocketAddress(collectorPort),
                new CollectorHandler(),
                cfg);

            trace.log(TraceLevel.SYSTEM, name + " started successfully");
        } catch (IOException ioe) {
            trace.log(TraceLevel.FATAL, "Can't bind to localhost port " + collectorPort, ioe);
            System.exit(0);
        }
    }

    // ChannelHandlerFactory implementation

    public ChannelHandler createChannelHandler(
        ChannelID channelID,
        Channel channel)
        throws IOException {
        // Every channel ID gets this collector as its handler, so all channels go through
        // processChannel.
        return this;
    }

    // ChannelHandler implementation

    public void processChannel(
        Channel channel)
        throws IOException {
        ChannelID channelID = channel.getChannelID();
        // Only collector channel IDs are served; any other ID type is refused.
        if (channelID instanceof CollectorChannelID) {
            processChannel((CollectorChannelID)channelID, channel);
        }
        else {
            throw new UnsupportedChannelIDException();
        }
    }

    protected void processChannel(
        CollectorChannelID channelID,
        Channel channel)
        throws IOException {
        ChannelID channelID0 = channelID.getChannelID();
        // A JVM inner ID waits for that JVM's RMI adapter. Any other inner ID is handed to the
        // named channel manager.
        if (channelID0 instanceof JVMChannelID) {
            processCollectorChannel((JVMChannelID)channelID0, channel);
        }
        else {
            ChannelHandler channelHandler = ChannelManager.getInstance().getNamedChannelManager()
                .createChannelHandler(channelID.getChannelID(), channel); 
            channelHandler.processChannel(channel);
        }
    }

    protected void processCollectorChannel(
        JVMChannelID channelID,
        Channel channel)
        throws IOException {
        String jvmID = channelID.getJVMID();
        RMIJVMConnectionAdapter rmiJVMConnectionAdapter;
        long start = System.currentTimeMillis();
        long end = start + 1000l * 10 * 1 + 5000l; // timeout is 15 seconds
        // The map's lock is held while pinging, and wait releases it so registration can get in.
        // sendLoggerCommand then locks connectionByHandle, so code holding connectionByHandle must
        // not then lock this map. Pings go out about every 2.5 s, and after more than 15 s the
        // channel is closed and ConnectionRefusedException is thrown. A notifyAll for another JVM
        // also wakes this loop and sends another ping.
        synchronized (rmiJVMConnectionAdapterByJVMID) {
            for (;;) {
                 rmiJVMConnectionAdapter = (RMIJVMConnectionAdapter) rmiJVMConnectionAdapterByJVMID.get(jvmID);
                if (rmiJVMConnectionAdapter != null) {
                    break;
                }
                // also look up the JVM ID with the "_0" suffix
                String altJvmID =  jvmID + "_0";
                rmiJVMConnectionAdapter = (RMIJVMConnectionAdapter) rmiJVMConnectionAdapterByJVMID.get(altJvmID);
                if (rmiJVMConnectionAdapter != null) {
                    break;
                }
                // ping the JVM and wait for its RMI adapter to register
                trace.log(TraceLevel.INFO, "ping " + channelID.getJVMID());
                try {
                    sendLoggerCommand(channelID.getJVMID(), "r\r\n");
                } catch (Throwable cause) {
                    // A failed ping does not stop the loop; the deadline still applies.
                    cause.printStackTrace();
                }
                long now = System.currentTimeMillis();
                if (now > end) {
                    channel.close();
                    throw new ConnectionRefusedException();
                }
                try {
                    // A registering adapter wakes this wait; else the ping is repeated after 2500 ms.
                    rmiJVMConnectionAdapterByJVMID.wait(2500l);
                } catch (InterruptedException cause) {
                    throw new InterruptedIOException();
                }
            }
        }
        // Runs outside the lock, so a long channel does not block other adapters from registering.
        rmiJVMConnectionAdapter.processChannel(channelID, channel);
    }

    public boolean validateJVMID(
        String jvmID) {
        // Exact match only, with no "_0" variant. A null iterator or no match gives false.
        Iterator i = getJVMIDs();
        if (i != null) {
            while (i.hasNext()) {
                String name = (String) i.next();
                if (name.equals(jvmID)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isJVMConnected(String jvmID) {
        // Only LOGGER connections count. "app" matches connection IDs "app" and "app_0" but not
        // "app_1".
        String altJvmID =  jvmID + "_0";
        synchronized (connectionByHandle) {
            for (Iterator iconnection = connectionByHandle.values().iterator(); iconnection.hasNext();) {
                Connection connection = (Connection) iconnection.next();
                String connJvmId = connection.getJVMID();
                if (ConnectionType.LOGGER.equals(connection.getConnectionType()) && 
                    (connJvmId.equals(jvmID) || connJvmId.equals(altJvmID))) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Sends to every CMD_SERVER connection whose JVM ID is jvmID or jvmID + "_0". When none match,
     * nothing is sent and no error is raised.
     */
    protected void sendLoggerCommand(
        String jvmID,
        Object command) {
        String altJvmID =  jvmID + "_0";

        synchronized (connectionByHandle) {
            for (Iterator iconnection = connectionByHandle.values().iterator(); iconnection.hasNext();) {
                Connection connection = (Connection) iconnection.next();
                String connJvmId = connection.getJVMID();
                if (ConnectionType.CMD_SERVER.equals(connection.getConnectionType()) &&
                    (connJvmId.equals(jvmID) || connJvmId.equals(altJvmID))) {
                    connection.getConnectionContext().sendMessage(command);
                }
            }
        }
    }

    protected boolean startConnection0(
        String connectionId,
        IConnectionContext connectionContext,
        boolean encryptionRequested) throws Exception {
        Connection connection = connectionContext.getCollectorConnection();
        // A context that already holds a connection is treated as started, and nothing new is
        // built.
        if (connection != null) {
            return true;
        }
        connection = new Connection(
            this,
            ConnectionType.findById(connectionId),
            connectionContext);

        try {
            ConnectionAdapterFactory connectionAdapterFactory = null;
            ConnectionType connectionType = connection.getConnectionType();
            if (connectionType != null) {
                // The type's factory may replace the plain connection with an adapter. If the
                // factory throws, the error is logged and the plain connection is kept.
                connectionAdapterFactory = connectionType.getConnectionAdapterFactory();
            }
            if (connectionAdapterFactory != null) {
                connection = connectionAdapterFactory.createConnectionAdapter(connection);
            }
        }
        catch (Throwable unexpected) {
            trace.log(
                TraceLevel.ERROR,
                "unexpected",
                unexpected);
        }

        // An unknown type returns false and leaves the context untouched.
        if (ConnectionType.UNKNOWN.equals(connection.getConnectionType())) {
            trace.log(
                TraceLevel.DEBUG,
                "Received unknown connection from " + connectionContext.getRemoteHostAddress() + ": \"" + connectionId + "\"");
            return false;
        }
        connectionContext.setEncryptionRequested(encryptionRequested);
        // The connection is attached before initialize0. If initialize0 returns false, it stays
        // attached but unregistered, and true is still returned. If initialize0 throws, false is
        // returned, but the context already holds the connection, so a later call returns true at
        // the start.
        connectionContext.setCollectorConnection(connection);

        try {
            if (connection.initialize0(encryptionRequested)) {
                registerInitializedConnection(connectionContext, connection);
            }
            return true;
        }
        catch (Throwable unexpected) {
            trace.log(
                TraceLevel.ERROR,
                "unexpected",
                unexpected);
            return false;
        }
    }

    public void registerInitializedConnection(
        IConnectionContext connectionContext,
        Connection connection) {

        synchronized (connectionByHandle) {
            // Put replaces any earlier connection stored for the same context.
            connectionByHandle.put(connectionContext, connection);
        }
        trace.log(
            TraceLevel.DEBUG,
            "Connection started: " + connection);
   }

    protected void runConnection0(IConnectionContext connectionContext) throws Exception {
        try {
            // Reads without the lock. An unregistered context does nothing, and run0 runs on the
            // caller's thread.
            Connection connection = (Connection) connectionByHandle.get(connectionContext);
            if (connection != null) {
                connection.run0();
            }
        }
        catch (Throwable unexpected) {
            trace.log(
                TraceLevel.ERROR,
                "unexpected",
                unexpected);
        }
    }

    protected void stopConnection0(IConnectionContext connectionContext) throws Exception {
        try {
            Connection connection;
            synchronized (connectionByHandle) {
                // Removed first, under the lock, so concurrent command sends and scans no longer
                // see it. A missing entry only produces the trace line.
                connection = (Connection) connectionByHandle.remove(connectionContext);
            }
            trace.log(
                TraceLevel.DEBUG,
                "Connection stopped: " + connection);
            if (connection != null) {
                // RMI adapters skip both the disconnect event and cleanup: they are only no longer
                // offered to channels. Other connections fire the event only when a JVM ID is known.
                if (!(connection instanceof RMIJVMConnectionAdapter)) {
                    if (connection.getJVMID() != null) {
                        fireEvent(new JVMDisconnectEvent(connection.getJVMID(), connection.getProcessId()));
                    }
                    connection.cleanup();
                }
                else {
                    unregisterRMIJVMConnectionAdapter((RMIJVMConnectionAdapter) connection);
                }
            }
        }
        catch (Throwable unexpected) {
            trace.log(
                TraceLevel.ERROR,
                "unexpected",
                unexpected);
        }
    }

    public List getConnections(ConnectionType connectionType) {
        List connections = new LinkedList();
        synchronized (connectionByHandle) {
            // Types are compared by identity. The result is a new list, so callers can iterate it
            // without holding the lock.
            for (Iterator i = connectionByHandle.values().iterator(); i.hasNext();) {
                Connection conn = (Connection) i.next();
                if (conn.getConnectionType() == connectionType) {
                    connections.add(conn);
                }
            }
        }
        return connections;
    }

    public abstract Iterator getJVMIDs();

    public void addEventSink(EventSink sink) {
        eventSinks.add(sink);
    }

    /**
     * Delivery is synchronous on the caller's thread, in order of addition. An exception from one
     * sink propagates and skips the sinks after it.
     */
    public void fireEvent(Event event) {
        Event myEvent = event;
        if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
            trace.log(TraceLevel.DEBUG, name + " received event: " + event);
        }
        synchronized (eventSinks) {
            for (Iterator i = eventSinks.iterator(); i.hasNext();) {
                EventSink eventSink = (EventSink) i.next();
                eventSink.receiveEvent(myEvent);
            }
        }
    }

    public static boolean getEncryptionMode() {
        return isEncryptedMode;
    }

    public static void setEncryptionMode(boolean newEncMode) {
        isEncryptedMode = newEncMode;
    }

    public StatusColor getCollectorStatus() {
        return status;
    }

    public void setCollectorStatus(StatusColor color) {
        this.status = color;
    }

    /**
     * Sends "t\n" or "f\n" to the JVM's command-server connections. The IOException in the
     * signature is never thrown by sendLoggerCommand.
     */
    public void setLoggerEnabled(String jvmId, boolean enabled) throws IOException {
        trace.log(
            TraceLevel.DEBUG,
            "Setting logging for JVM " + jvmId + " to " + enabled
        );
        sendLoggerCommand(jvmId, enabled ? "t\n" : "f\n");
    }

    /**
     * Same path as setLoggerEnabled, with "at\n" or "af\n".
     */
    public void setAloggerEnabled(String jvmId, boolean enabled) throws IOException {
        trace.log(
            TraceLevel.DEBUG,
            "Setting alogger for JVM " + jvmId + " to " + enabled
        );
        sendLoggerCommand(jvmId, enabled ? "at\n" : "af\n");
    }

    public void startHeatseekerCollection(String jvmId) throws IOException {
        trace.log(TraceLevel.DEBUG, "Start heatseeker collection for " + jvmId);
        // The three heatseeker methods differ only in the command string they send.
        sendLoggerCommand(jvmId, "s=shs\n");
    }

    public void stopHeatseekerCollection(String jvmId) throws IOException {
        trace.log(TraceLevel.DEBUG, "End heatseeker collection for " + jvmId);
        sendLoggerCommand(jvmId, "s=ehs\n");
    }

   public void cancelHeatseekerCollection(String jvmId) throws IOException {
        trace.log(TraceLevel.DEBUG, "Cancel heatseeker collection for " + jvmId);
        sendLoggerCommand(jvmId, "s=chs\n");
    }
    
    public void applyAdaptiveInstrumentation(String jvmId) throws Exception {
        trace.log(TraceLevel.DEBUG, "Apply adaptive instrumentation for " + jvmId);
        
        // The check looks for a LOGGER connection, but the command goes to CMD_SERVER connections.
        // A JVM that has a logger and no command server passes the check and receives nothing.
        if(!isJVMConnected(jvmId)) {
            throw new Exception("The instrumentation cannot be applied because JVM " + jvmId + " is not currently connected to the collector.  The instrumentation will be applied at JVM " + jvmId + " startup.");
        }
        
        sendLoggerCommand(jvmId, "s=aai\n");
    }


    public void applyInstrumentation(String jvmId, String filename_to_apply) throws Exception {
        trace.log(TraceLevel.DEBUG, "j2c." + filename_to_apply + ".apply");

        if(!isJVMConnected(jvmId)) {
            throw new Exception("The instrumentation file " + filename_to_apply + " cannot be applied because JVM " + jvmId + " is not currently connected to the collector.  The instrumentation may be applied at JVM " + jvmId + " startup.");
        }
        
        // The file name is put after a single space inside the command, unescaped.
        sendLoggerCommand(jvmId, "s=aac " + filename_to_apply + "\n");
    }

    /**
     * Order: trace, remove the sentry indication, report status as unknown, stop the i3 listener,
     * then exit with status 0. The method does not return normally.
     */
    public void shutdown() throws Exception {
        trace.log(TraceLevel.SYSTEM, name + " Collector is stopping");
        SentryIndication ind = getSenrtyIndication();
        ind.remove();
        ApplicationStatusManager.getInstance().unknownNotify();
        stopI3Listener();
        System.exit(0);
    }
    
    protected abstract SentryIndication getSenrtyIndication();

    static int readConnection(
        long handle,
        byte[] bytes,
        int offset,
        int length)
        throws IOException {
        // Passes the arguments through unchanged and returns readConnection0's count as given.
        return readConnection0(handle, bytes, offset, length);
    }

    static void writeConnection(
        long handle,
        byte[] bytes,
        int offset,
        int length)
        throws IOException {
        // Passes the arguments through unchanged to writeConnection0.
        writeConnection0(handle, bytes, offset, length);
    }

    public void registerRMIJVMConnectionAdapter(RMIJVMConnectionAdapter rmiJVMConnectionAdapter) {
        synchronized (rmiJVMConnectionAdapterByJVMID) {
            // Replaces any earlier adapter with the same JVM ID. notifyAll wakes every waiting
            // processCollectorChannel thread, and each one re-checks its own ID.
            rmiJVMConnectionAdapterByJVMID.put(rmiJVMConnectionAdapter.getJVMID(), rmiJVMConnectionAdapter);
            rmiJVMConnectionAdapterByJVMID.notifyAll();
        }
    }

    public void unregisterRMIJVMConnectionAdapter(RMIJVMConnectionAdapter rmiJVMConnectionAdapter) {
        synchronized (rmiJVMConnectionAdapterByJVMID) {
            // only this adapter: a later one of the same JVM stays
            if (rmiJVMConnectionAdapterByJVMID.get(rmiJVMConnectionAdapter.getJVMID()) == rmiJVMConnectionAdapter) {
                rmiJVMConnectionAdapterByJVMID.remove(rmiJVMConnectionAdapter.getJVMID());
            }
        }
    }

    public J2CJNI0 getJ2CJNI0() {
        return plugIn.getJ2CJNI0();
    }

    public void sendJvmConnectedMsg(String jvmId){
        ApplicationStatusManager.getInstance().activeJvm(jvmId);

    }

    public void sendJvmDisconnectedMsg(String jvmId){
        ApplicationStatusManager.getInstance().inactiveJvm(jvmId);
    }

    public abstract void refreshTACConfig(String jvmId) throws IOException;

    public void serializeToFile(GlobalData data, String xml) {
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("MMddyyyy_HHmmss");
            // The timestamp is in seconds and is scaled to milliseconds, then formatted in the
            // default time zone as JVMNAME_MMddyyyy_HHmmss.xml. Two saves in the same second give
            // the same name; createNewFile then returns false and the stream overwrites the file.
            File serializedFile = new File(getCacheDir(data.getJVMName()), data.getJVMName() + "_" + dateFormat.format(new Date(data.getTimeStamp() * 1000L)) + ".xml");
            serializedFile.createNewFile();
            FileOutputStream fos = new FileOutputStream(serializedFile);
            // Writes the XML and then data.toString(), both encoded with the platform default
            // charset.
            fos.write(xml.getBytes());
            fos.write(data.toString().getBytes());
            fos.flush();
            fos.close();
            
            if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
                trace.log(TraceLevel.DEBUG, "Saved serialized global data \n" + xml + " \nto file " + serializedFile.getAbsolutePath());
            }
        } catch(Exception e) {
            // The logged name uses the raw seconds value, not the formatted date, so it differs
            // from the file name tried above.
            String fileName = getCacheDir(data.getJVMName()) + File.separator + data.getJVMName() + "_" + data.getTimeStamp() + ".xml ";
            trace.log(
                TraceLevel.ERROR,
                "serializeToFile error: " + fileName +e.getMessage());
        }
    }

    protected abstract File getCacheDir(String jvmName);
}
