package com.sydalia.javaperf.runtime;

import com.sydalia.javaperf.lib.config.ConfigPlugIn;
import com.sydalia.javaperf.lib.config.JVMConfiguration;
import com.sydalia.javaperf.lib.config.PersistentObjectListenable;
import com.sydalia.javaperf.lib.config.PersistentObjectListener;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.trace.TraceListener;
import com.sydalia.javaperf.util.ConfigManager;
import com.sydalia.javaperf.util.Configuration;
import com.sydalia.javaperf.util.ConfigurationListener;
import com.sydalia.javaperf.util.Pattern;
import com.sydalia.javaperf.util.StringBufferWriter;
import com.sydalia.javaperf.util.SystemConfiguration;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * <p>Herein are facilities for communicating with the Java runtime agent to perform certain
 * actions, such as dumping instrumentation data to a file.</p>
 * <br />
 * <p>If the {@code indepth.j2ee.runtime.runtimeAgent.port} property is set, it overrides the
 * direct connect settings of the JVM configuration.</p>
 *
 */
public abstract class RuntimeAgent {
  private ClientType clientType = ClientType.UNKNOWN;

  /**
   * <p>Returns the client type (e.g., {@link ClientType#ICU}).</p>
   *
   * @return The client type.
   */
  public ClientType getClientType() {
    return clientType;
  }

  private static Object runtimeAgentThreadLock = new Object() {};
  private static RuntimeAgentThread runtimeAgentThread;

  private static Object dumpOnExitHookLock = new Object() {};
  private static DumpOnExitHook dumpOnExitHook;

  /**
   * Static initializers run in textual order, so this field must stay above the static block that
   * adds the trace listener.
   */
  private static final Trace trace = Trace.getInstance(RuntimeAgent.runtimeAgentClass == null ? (RuntimeAgent.runtimeAgentClass = classForName("com.sydalia.javaperf.runtime.RuntimeAgent")) : RuntimeAgent.runtimeAgentClass);

  /**
   * These flags are snapshots of the trace levels; the listener below refreshes them whenever the
   * trace changes.
   */
  private static boolean debug = trace.isTraceLevelEnabled(TraceLevel.DEBUG);
  private static boolean verbose = trace.isTraceLevelEnabled(TraceLevel.VERBOSE);
  private static boolean diagnostic = trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC);

  static {
    trace.addTraceListener(new TraceListener() {
      public void traceChanged(Trace trace) {
        debug = trace.isTraceLevelEnabled(TraceLevel.DEBUG);
        verbose = trace.isTraceLevelEnabled(TraceLevel.VERBOSE);
        diagnostic = trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC);
      }
    });
  }

  private static JVMConfiguration jvmConfig = getJvmConfig();

  static {
    // This assigns a field declared further down. It works only because that declaration has no
    // initializer.
    defaultCorrelationConditional = Boolean.getBoolean(
        "indepth.j2ee.runtime.defaultCorrelationConditional");
  }

  /**
   * <p>Makes the runtime agent follow configuration changes and process requests.</p>
   */
  public static void start() {
    // Each call adds two more listeners, so start is meant to be called once; the trailing call
    // applies the current settings immediately.
    SystemConfiguration.getInstance().addConfigurationListener(new ConfigurationListener() {
      public void configurationChanged(Configuration configuration) {
        RuntimeAgent.configurationChanged();
      }
    });
    ((PersistentObjectListenable) getJvmConfig()).addConfigurationListener(new PersistentObjectListener() {
      public void onConfigEvent() {
        RuntimeAgent.configurationChanged();
      }
    });
    configurationChanged();
  }

  private static void configurationChanged() {
    // The listener is reconfigured first, then the shutdown hook, then the metrics default.
    configureRuntimeAgent();
    configureDumpOnExitHook();

    configureMetricsClassHandles();
  }

  private static void configureRuntimeAgent() {
    if (diagnostic) {
      trace.log(TraceLevel.DIAGNOSTIC, "Configuring RuntimeAgent.");
    }

    final SystemConfiguration systemConfiguration = SystemConfiguration.getInstance();

    synchronized (runtimeAgentThreadLock) {
      Integer runtimeAgentPort = systemConfiguration.getInteger(
          "indepth.j2ee.runtime.runtimeAgent.port");

      // The port property takes precedence over the JVM direct-connect settings, and the warning
      // is logged on every reconfiguration.
      if (runtimeAgentPort != null) {
        trace.log(TraceLevel.WARNING,
            "JVM direct connect settings will be overridden by the indepth.j2ee.runtime.runtimeAgent.port property. To use the standard direct connect configuration found in collector.xml, do not set this property.");
      } else if (getJvmConfig().getIXPDirectConnectEnabled()) {
        runtimeAgentPort = new Integer(getJvmConfig().getIXPDirectConnectPort());
      }

      // Any existing listener is killed before a new one is started, even when the port is
      // unchanged, so the old socket is closed before rebinding. If the kill is interrupted, no
      // new listener is started.
      if (runtimeAgentThread != null) {
        try {
          runtimeAgentThread.kill();
        } catch (final InterruptedException unexpected) {
          trace.log(TraceLevel.ERROR, "unexpected", unexpected);

          return;
        }
      }

      // With no port configured, the agent stops listening altogether.
      if (runtimeAgentPort != null) {
        if (diagnostic) {
          trace.log(TraceLevel.DEBUG, "tcp_service", new Object[] { "started", runtimeAgentPort });
        }

        try {
          runtimeAgentThread = new RuntimeAgentThread(
              createServerSocket(runtimeAgentPort.intValue()));
          runtimeAgentThread.start();
          // This blocks until run has set the running flag. Otherwise a kill right after start
          // could see the flag still false and return without stopping the thread.
          runtimeAgentThread.waitUntilRunning();
        } catch (final Throwable unexpected) {
          // A failure such as the port already being in use leaves the agent not listening until
          // the next configuration change.
          trace.log(TraceLevel.ERROR, "unexpected", unexpected);
        }
      }
    }
  }

  private static ServerSocket createServerSocket(int port) throws IOException {
    return new ServerSocket(port);
  }

  private static void configureDumpOnExitHook() {
    final SystemConfiguration systemConfiguration = SystemConfiguration.getInstance();

    synchronized (dumpOnExitHookLock) {
      final String file;
      file = systemConfiguration.getProperty(
          "indepth.j2ee.runtime.runtimeAgent.dumpOnExit");

      if (file != null) {
        try {
          // The hook is registered with the Runtime at most once. Later changes only swap its
          // file, and clearing the property sets the file to null instead of removing the hook.
          if (dumpOnExitHook == null) {
            dumpOnExitHook = new DumpOnExitHook();
            Runtime.getRuntime().addShutdownHook(dumpOnExitHook);
            trace.log(TraceLevel.DEBUG, "shutdown_hook", new String[] { "added" });
          }

          dumpOnExitHook.setFile(new File(file));

          if (diagnostic) {
            trace.log(TraceLevel.DEBUG, "shutdown_hook", new String[] { "enabled", file }
            );
          }
        } catch (final Throwable unexpected) {
          trace.log(TraceLevel.ERROR, "unexpected", unexpected);
        }
      } else if (dumpOnExitHook != null) {
        dumpOnExitHook.setFile(null);

        if (diagnostic) {
          trace.log(TraceLevel.DEBUG, "shutdown_hook", new String[] {
            "disabled" });
        }
      }
    }
  }

  /**
   * Keep this without an initializer. One would run after the static block above and overwrite the
   * value read from the system property.
   */
  private static boolean defaultCorrelationConditional;

  private static void configureMetricsClassHandles() {
    final SystemConfiguration systemConfiguration = SystemConfiguration.getInstance();

    // The configuration property overrides the system-property default read at class load.
    MetricsClassHandle.setDefaultConditional(CalleeConditionalType.CORRELATION,
        systemConfiguration.getBoolean(
          "indepth.j2ee.runtime.defaultCorrelationConditional", defaultCorrelationConditional
        ));
  }

  /**
   * <p>Connects with the Java runtime agent so that commands can be issued.</p>
   *
   * @param urn The URN of the runtime agent.
   * @param clientType The client type (e.g., {@link ClientType#ICU}).
   *
   * @return The runtime agent.
   *
   * @exception java.net.MalformedURLException Could not parse the URN into a URL.
   */
  public static RuntimeAgent connect(String urn, ClientType clientType)
      throws MalformedURLException {
    return RuntimePlugIn.getInstance().connect(urn, clientType);
  }

  /**
   * <p>Connects with the Java runtime agent so that commands can be issued.</p>
   *
   * @param host The address of the host.
   * @param port The port.
   * @param clientType The client type (e.g., {@link ClientType#ICU}).
   *
   * @return The runtime agent.
   */
  public static RuntimeAgent connect(InetAddress host, int port, ClientType clientType) {
    return RuntimePlugIn.getInstance().connect(host, port, clientType);
  }

  /**
   * <p>Connects with the Java runtime agent so that commands can be issued.</p>
   *
   * @param clientType The client type (e.g., {@link ClientType#ICU}).
   *
   * @return The runtime agent.
   */
  public static RuntimeAgent connect(ClientType clientType) {
    return RuntimePlugIn.getInstance().connect(clientType);
  }

  /**
   * The constructor.
   *
   * @param clientType The client type (e.g., {@link ClientType#ICU})
   */
  protected RuntimeAgent(ClientType clientType) {
    // A null client type is stored as UNKNOWN, so getClientType never returns null.
    if (clientType == null) {
      clientType = ClientType.UNKNOWN;
    }

    this.clientType = clientType;
  }

  private static class DumpOnExitHook extends Thread {
    public void run() {
      // The file is read once into a local, so a concurrent setFile(null) cannot clear it between
      // the check and the dump.
      final File file = this.file;

      if (file == null) {
        return;
      }

      final RuntimeAgent runtimeAgent = RuntimeAgent.connect(ClientType.ICU);
      runtimeAgent.dump(file);
    }

    public void setFile(File file) {
      this.file = file;
    }

    private File file;
  }

  private static class RuntimeAgentThread extends Thread {
    private RuntimeAgentThread(ServerSocket serverSocket) {
      this.serverSocket = serverSocket;

      // As a daemon, the listener thread does not keep the JVM alive on shutdown.
      setDaemon(true);
      setName("Precise-Runtime-Agent");
      setPriority(Thread.MIN_PRIORITY);
    }

    public void run() {
      Socket socket = null;

      // This wakes waitUntilRunning as soon as the loop is about to start.
      synchronized (running) {
        running[0] = true;
        running.notifyAll();
      }

      // Connections are handled one at a time on this thread; the next accept waits until process
      // returns and the socket is closed.
      while (running[0]) {
        try {
          // Once kill closes the server socket, accept throws; the exception is logged and the
          // loop exits on the cleared flag.
          socket = serverSocket.accept();

          RuntimePlugIn.getInstance().process(socket.getInputStream(), socket.getOutputStream());
        } catch (final Throwable ignored) {
          trace.log(TraceLevel.WARNING, this, "ignored", ignored);
        } finally {
          if (socket != null) {
            try {
              socket.close();
            } catch (final Throwable ignored) {
              trace.log(TraceLevel.WARNING, this, "ignored", ignored);
            }
          }
        }
      }
    }

    /**
     * An interrupt while waiting is swallowed, so this can return before the thread is running.
     */
    public void waitUntilRunning() {
      if (running[0]) {
        return;
      }

      synchronized (running) {
        try {
          while (!running[0]) {
            running.wait();
          }
        } catch (final InterruptedException interrupt) {

        }
      }
    }

    /**
     * This returns at once if the thread never started running. Otherwise it clears the flag,
     * closes the server socket to unblock accept and interrupts the thread. It does not join the
     * thread, so a request already in progress may finish after kill returns.
     */
    public void kill() throws InterruptedException {
      if (!running[0]) {
        return;
      }

      synchronized (running) {
        running[0] = false;
        running.notifyAll();

        try {
          serverSocket.close();
        } catch (final Throwable ignored) {
          trace.log(TraceLevel.DEBUG, this, "ignored", ignored);
        }

        interrupt();

        try {
          while (running[0]) {
            running.wait();
          }
        } catch (final InterruptedException interrupt) {

        }
      }
    }

    private final boolean[] running = new boolean[1];

    private final ServerSocket serverSocket;
  }

  /**
   * <p>Generates a dump to the specified file.</p>
   *
   * @param file The file.
   */
  public abstract void dump(File file);

  /**
   * <p>Provides instance data to the specified listener.</p>
   *
   * @param listener The listener.
   */
  public abstract void getClassInstanceData(GetClassInstanceDataListener listener);

  /**
   * <p>Determines whether the specified class is instrumented.</p>
   *
   * @param className The fully-qualified name of the class.
   *
   * @return Whether the class is instrumented.
   */
  public abstract boolean isInstrumented(String className);

  /**
   * <p>Generates a thread dump.</p>
   *
   */
  public abstract void generateThreadDump();

  /**
   * <p>Generates a handle manager dump.</p>
   *
   */
  public abstract void generateHandleManagerDump();

  /**
   * <p>Enables callee conditionals.</p>
   *
   * @param classFilePatterns The class file patterns.
   * @param conditionalType The conditional type.
   * @param enabled Whether the conditional should be enabled.
   * @param setCalleeConditionalEnabledListener1 The listener which receives updates.
   */
  public abstract void setCalleeConditionalEnabled(
      Pattern[] classFilePatterns, CalleeConditionalType conditionalType, boolean enabled,
      SetCalleeConditionalEnabledListener1 setCalleeConditionalEnabledListener1
  );

  /**
   * <p>Enables callee conditionals.</p>
   *
   * @param classFilePatterns The class file patterns.
   * @param conditionalType The conditional type.
   * @param enabled Whether the conditional should be enabled.
   * @param setCalleeConditionalEnabledListener2 The listener which receives updates.
   */
  public abstract void setCalleeConditionalEnabled(
      Pattern[] classFilePatterns, CalleeConditionalType conditionalType, boolean enabled,
      SetCalleeConditionalEnabledListener2 setCalleeConditionalEnabledListener2
  );

  /**
   * <p>Enables caller conditionals.</p>
   *
   * @param classFilePatterns The class file patterns.
   * @param conditionalType The conditional type.
   * @param enabled Whether the conditional should be enabled.
   * @param setCallerConditionalEnabledListener1 The listener which receives updates.
   */
  public abstract void setCallerConditionalEnabled(
      Pattern[][] classFilePatterns, CallerConditionalType conditionalType, boolean enabled,
      SetCallerConditionalEnabledListener1 setCallerConditionalEnabledListener1
  );

  /**
   * <p>Enables caller conditionals.</p>
   *
   * @param classFilePatterns The class file patterns.
   * @param conditionalType The conditional type.
   * @param enabled Whether the conditional should be enabled.
   * @param setCallerConditionalEnabledListener2 The listener which receives updates.
   */
  public abstract void setCallerConditionalEnabled(
      Pattern[][] classFilePatterns, CallerConditionalType conditionalType, boolean enabled,
      SetCallerConditionalEnabledListener2 setCallerConditionalEnabledListener2
  );

  /**
   * <p>Executes a command.</p>
   *
   * @param command The command.
   *
   * @exception java.lang.Exception The command failed.
   *
   */
  public abstract void execute(RuntimeAgentCommand command) throws Exception;

  /**
   * <p>Signals the end of a command's response by writing a terminator to the output stream.</p>
   *
   * @param out The output stream.
   *
   */
  protected static void finish(OutputStream out) {
    try {
      // A single zero byte marks the end of a response; the peer's finish(InputStream) consumes
      // exactly that byte.
      out.write(0); // send terminator
    } catch (final Throwable ignored) {
      trace.log(TraceLevel.DEBUG, "ignored", ignored);
    }
  }

  /**
   * <p>Awaits the end of a command's response by reading the terminator from the input stream.</p>
   *
   * @param in The input stream.
   *
   */
  protected static void finish(InputStream in) {
    try {
      // Exactly one byte is read and its value is not checked; end of stream also returns. The
      // stream stays open for the caller.
      in.read(); // wait for terminator
    } catch (final Throwable ignored) {
      trace.log(TraceLevel.DEBUG, "ignored", ignored);
    }

    // do NOT close stream
  }

  public abstract static class GetClassInstanceDataListener {
    public void receivedClassInstanceDataCount(int count) {
    }

    public void receivedClassInstanceData(ClassInstanceData data) {
    }
  }

  public abstract static class SetCalleeConditionalEnabledListener1 {
    /**
     * <p>Processes a method data element.</p>
     *
     * @param className The class name.
     * @param methodName The method name.
     * @param signature The method signature.
     * @param enabled The enable-flag.
     */
    public void receivedMethodData(String className, String methodName, String signature,
        boolean enabled) {
    }
  }

  /**
   * This adds no methods and is interchangeable with SetCalleeConditionalEnabledListener1.
   */
  public abstract static class SetCalleeConditionalEnabledListener
      extends SetCalleeConditionalEnabledListener1 {
    // no new methods
  }

  public abstract static class SetCalleeConditionalEnabledListener2 {
    /**
     * <p>Processes a method data element.</p>
     *
     * @param className The class name.
     * @param methodName The method name.
     * @param signature The method signature.
     */
    public void receivedMethodData(
        String className, String methodName, String signature, int not, int enabled) {
    }
  }

  public abstract static class SetCallerConditionalEnabledListener1 {
    /**
     * <p>Processes a method-pair data element.</p>
     *
     * @param className The caller class name.
     * @param methodName The caller method name.
     * @param signature The caller method signature.
     * @param classNameOfCallee The callee class name.
     * @param methodNameOfCallee The callee method name.
     * @param signatureOfCallee The callee method signature.
     * @param enabled The enable-flag.
     */
    public void receivedMethodData(
        String className, String methodName, String signature,
        String classNameOfCallee, String methodNameOfCallee, String signatureOfCallee,
        boolean enabled) {
    }
  }

  /**
   * This adds no methods and is interchangeable with SetCallerConditionalEnabledListener1.
   */
  public abstract static class SetCallerConditionalEnabledListener
      extends SetCallerConditionalEnabledListener1 {
    // no new methods
  }

  public abstract static class SetCallerConditionalEnabledListener2 {
    /**
     * <p>Processes a method-pair data element.</p>
     *
     * @param className The caller class name.
     * @param methodName The caller method name.
     * @param signature The caller method signature.
     * @param classNameOfCallee The callee class name.
     * @param methodNameOfCallee The callee method name.
     * @param signatureOfCallee The callee method signature.
     */
    public void receivedMethodData(
        String className, String methodName, String signature,
        String classNameOfCallee, String methodNameOfCallee, String signatureOfCallee,
        int not, int enabled) {
    }
  }

  public String toString() {
    StringBufferWriter out = new StringBufferWriter();
    dumpOn(out, "");
    return out.toString();
  }

  public String toString(StringBuffer stringBuffer, String indent) {
    StringBufferWriter out = new StringBufferWriter(stringBuffer);
    dumpOn(out, indent);
    return out.toString();
  }

  public void dumpOn(PrintWriter out) {
    dumpOn(out, "");
  }

  public abstract void dumpOn(PrintWriter out, String indent);

  /**
   * The collector.xml path and the server ID are looked up again on every call rather than taken
   * from jvmConfig.
   */
  private static JVMConfiguration getJvmConfig() {
    final File collectorXmlFile = new File(ConfigManager.getConfigDirectoryName(), "collector.xml");
    final String jvmName = ConfigManager.getFullyQualifiedServerId();
    return ConfigPlugIn.getInstance().createJVMConfiguration(collectorXmlFile, jvmName);
  }

  static java.lang.Class runtimeAgentClass;

  static java.lang.Class classForName(java.lang.String className) {
    try {
      return java.lang.Class.forName(className);
    } catch (java.lang.ClassNotFoundException classNotFound) {
      throw (java.lang.NoClassDefFoundError)
        new java.lang.NoClassDefFoundError().initCause(classNotFound);
    }
  }
}
