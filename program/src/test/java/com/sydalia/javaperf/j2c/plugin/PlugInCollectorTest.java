package com.sydalia.javaperf.j2c.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.j2c.Collector;
import com.sydalia.javaperf.j2c.management.plugin.metrics.MetricsCommandProcessor;
import com.sydalia.javaperf.j2c.plugin.mina.CollectorHandler;
import com.sydalia.javaperf.j2c.plugin.mina.codec.CollectorCodecFactory;
import com.sydalia.javaperf.lib.event.AggregatorEvent;
import com.sydalia.javaperf.lib.event.ErrorEvent;
import com.sydalia.javaperf.lib.event.Event;
import com.sydalia.javaperf.lib.event.EventSink;
import com.sydalia.javaperf.lib.event.HelloEvent;
import com.sydalia.javaperf.lib.event.JVMConnectEvent;
import com.sydalia.javaperf.log.FatalConnectException;
import com.sydalia.javaperf.log.LogPlugIn;
import com.sydalia.javaperf.log.plugin.EventOutputBuffer;
import com.sydalia.javaperf.log.plugin.OutputBuffer;
import com.sydalia.javaperf.metrics.Engine;
import com.sydalia.javaperf.mxp.MetricsExplorer;
import com.sydalia.javaperf.mxp.plugin.MetricsExplorerImpl;
import com.sydalia.javaperf.plugin.PlugInManager;
import com.sydalia.javaperf.runtime.ClientType;
import com.sydalia.javaperf.runtime.RuntimeAgent;
import com.sydalia.javaperf.util.ConfigManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An agent's event sender connects over loopback to the collector of the j2c plug-in, listening
 * through its MINA codec and handler as listen0 sets them up (listen0 itself starts with the
 * licence check, which stays in force).
 */
class PlugInCollectorTest {

	/**
	 * Every event the collector's sink gets, across all tests of this class. It is a copy-on-write
	 * list because the collector's threads add to it while test threads scan it.
	 */
	static final List received = new CopyOnWriteArrayList();
	static SocketAcceptor acceptor;
	static int port;
	static PlugInCollector collector;
	static EventSink agentSink;
	static Collector previous;

	/**
	 * Builds one collector for the whole class, listening on a free loopback port. Tests share it,
	 * so each connects a different JVM ID (app1 to app4) and no test's connection refuses
	 * another's.
	 */
	@BeforeAll
	static void listen(@TempDir File home) throws Exception {
		previous = Collector.getInstance(); // the plug-in manager and the j2c plug-in, on the build's home
		J2CPlugIn plugIn = (J2CPlugIn) PlugInManager.getInstance().getPlugIn("com.sydalia.javaperf.j2c");
		new File(home, "config").mkdirs();
		FileWriter out = new FileWriter(new File(home, "config/servers.xml"));
		// The four servers whose JVMs may connect; any other JVM ID, such as "stranger", is
		// refused.
		out.write("<servers><server><name>app1</name></server><server><name>app2</name></server><server><name>app3</name></server><server><name>app4</name></server></servers>");
		out.close();
		// The home is set only around the constructor and removed in finally, even when
		// construction throws, so it can only be read during construction.
		BootstrapProperties.getInstance().setProperty("indepth.j2ee.home", home.getAbsolutePath());
		try {
			collector = new PlugInCollector(plugIn);
		} finally {
			BootstrapProperties.getInstance().getProperties().remove("indepth.j2ee.home");
		}
		// Installed as the current instance so code that looks the collector up through
		// Collector.getInstance reaches this one; stop puts the previous one back.
		Collector.setInstance(collector);
		collector.addEventSink(new EventSink() {
			public void sourceConnected(HelloEvent event) {
			}
			public void receiveEvent(Event event) {
				received.add(event);
			}
			public void sourceDisconnect() {
			}
		});
		// The agent's own sink, which no test inspects.
		agentSink = new EventSink() {
			public void sourceConnected(HelloEvent event) {
			}
			public void receiveEvent(Event event) {
			}
			public void sourceDisconnect() {
			}
		};

		// Binding port 0 and closing it picks a free port; another process could take it before
		// the acceptor binds.
		ServerSocket free = new ServerSocket(0);
		port = free.getLocalPort();
		free.close();
		acceptor = new SocketAcceptor();
		SocketAcceptorConfig cfg = new SocketAcceptorConfig();
		// With the manual thread model nothing is added to the chain on its own. Decoding
		// therefore runs on the I/O threads, and only the handler after it runs on the cached
		// pool.
		cfg.setThreadModel(ThreadModel.MANUAL);
		cfg.getFilterChain().addLast("codec", new ProtocolCodecFilter(new CollectorCodecFactory()));
		cfg.getFilterChain().addLast("threadPool", new ExecutorFilter(Executors.newCachedThreadPool()));
		acceptor.bind(new InetSocketAddress("127.0.0.1", port), new CollectorHandler(), cfg);
	}

	@AfterAll
	static void stop() {
		acceptor.unbindAll();
		Collector.setInstance(previous);
	}

	/**
	 * Polls for about 10 seconds (100 rounds of 100 ms). Returns the first event of the type
	 * anywhere in the list, which may be one left over from an earlier test.
	 */
	private static Event awaitEvent(Class type) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			for (int e = 0; e < received.size(); e++) {
				if (type.isInstance(received.get(e))) return (Event) received.get(e);
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no " + type.getName() + " in " + received);
	}

	/**
	 * The JVM's command server connection, once the collector has taken it: on each "r" the JVM opens
	 * an RMI(JVM) connection, as its command session does.
	 */
	private static Socket commandServer(final String jvm) throws Exception {
		Socket commandServer = new Socket("127.0.0.1", port);
		// The handshake text goes out exactly as written, spacing and CRLF included; the answer
		// "t" shows the collector took the connection.
		commandServer.getOutputStream().write(("CmdServer   " + jvm + "\r\n").getBytes());
		final BufferedReader commands = new BufferedReader(new InputStreamReader(commandServer.getInputStream()));
		assertEquals("t", commands.readLine());
		// Answers commands until the collector closes the stream; any failure just ends the
		// thread.
		new Thread() {
			public void run() {
				try {
					for (String command; (command = commands.readLine()) != null;) {
						if (command.startsWith("r")) LogPlugIn.getInstance().startRMIJVMConnection(jvm, "127.0.0.1", port);
					}
				} catch (Exception e) {
				}
			}
		}.start();
		return commandServer;
	}

	@Test
	void aJVMOfTheServerListConnectsAndItsEventsReachTheSinks() throws Exception {
		EventOutputBuffer agent = new EventOutputBuffer(agentSink);
		agent.open("127.0.0.1", port, "app1");
		agent.sendEvent(new ErrorEvent("first"));
		agent.sendEvent(new ErrorEvent("second"));

		assertEquals("app1", ((JVMConnectEvent) awaitEvent(JVMConnectEvent.class)).getJVMID());
		awaitEvent(ErrorEvent.class);
		// Waits up to 5 seconds for three events (the connect and both errors), since the next
		// line takes the last one and expects the second error.
		for (int i = 0; i < 50 && received.size() < 3; i++) Thread.sleep(100);
		assertEquals("second", ((ErrorEvent) received.get(received.size() - 1)).getMessage());
		assertTrue(collector.isJVMConnected("app1"));

		// a second connection for a JVM that is already connected is refused
		assertThrows(FatalConnectException.class, () -> new EventOutputBuffer(agentSink).open("127.0.0.1", port, "app1"));
		agent.close();
	}

	@Test
	void anAgentWhoseHandshakeIsCutOffConnectsAgainOnItsNextOpen() throws Exception {
		// Accepts once and closes with a zero linger, which resets the connection during the
		// agent's handshake.
		final ServerSocket cutting = new ServerSocket(0);
		new Thread(() -> {
			try (Socket accepted = cutting.accept()) {
				accepted.setSoLinger(true, 0);
			} catch (Exception e) {
			}
		}).start();
		OutputBuffer agent = new OutputBuffer();
		assertThrows(ConnectException.class, () -> agent.open("127.0.0.1", cutting.getLocalPort(), "app1"));
		// Once closed, the port refuses connections, so a second ConnectException shows the agent
		// dialled again rather than reusing the reset socket.
		cutting.close();
		// the next open connects again (refused here) instead of keeping the broken connection
		assertThrows(ConnectException.class, () -> agent.open("127.0.0.1", cutting.getLocalPort(), "app1"));
	}

	@Test
	void aJVMThatNoServerNamesIsRefused() {
		FatalConnectException refused = assertThrows(FatalConnectException.class,
				() -> new EventOutputBuffer(agentSink).open("127.0.0.1", port, "stranger"));
		assertTrue(refused.getMessage().contains("invalid JVM ID"), refused.getMessage());
	}

	@Test
	void managementsGetAllMetricsIsAnsweredByTheJVMOverItsRMIConnection() throws Exception {
		Socket commandServer = commandServer("app2");
		// the management's metrics command has the JVM run the metrics query; the agent ends its answer (the
		// metrics engine of this JVM measures nothing), while a broken path leaves the call waiting five minutes
		assertTimeoutPreemptively(Duration.ofSeconds(60), () -> new MetricsCommandProcessor().runGetAllMetrics("app2"));
		assertTrue(collector.rmiJVMConnectionAdapterByJVMID.isEmpty());
		commandServer.close();
	}

	@Test
	void aClientOfTheJVMsRuntimeAgentReachesItThroughTheCollector(@TempDir File dir) throws Exception {
		Socket commandServer = commandServer("app3");
		// the location that HeatSeeker and the metrics explorer give: each request's channel is multiplexed over the
		// client's connection to the collector, which ties it to a new RMI(JVM) connection; the JVM writes the dump
		final RuntimeAgent agent = RuntimeAgent.connect("jvm:j2c://127.0.0.1:" + port + "/app3/com.sydalia.javaperf.runtime.RuntimeAgent", ClientType.ICU);
		// Two dumps in a row: the second needs a fresh RMI(JVM) connection, since each serves one
		// channel.
		for (int n = 1; n <= 2; n++) {
			final File dump = new File(dir, n + ".dump");
			assertTimeoutPreemptively(Duration.ofSeconds(60), () -> {
				agent.dump(dump);
				// The file can fill after dump returns, so this waits up to 10 seconds inside the
				// 60-second limit.
				for (int i = 0; i < 100 && dump.length() == 0; i++) Thread.sleep(100);
			});
			assertTrue(dump.length() > 0);
		}
		assertTrue(collector.rmiJVMConnectionAdapterByJVMID.isEmpty()); // a JVM connection serves one channel
		commandServer.close();
	}

	@Test
	void theMetricsExplorersQueryIsAnsweredByTheJVMThroughTheCollector() throws Exception {
		Socket commandServer = commandServer("app4");
		// the JVM's metrics engine, started for app4 whose measurements name this JVM's collector, describes its
		// MBeans; each description reaches the explorer's listener
		File config = new File(ConfigManager.getGlobalConfigDirectoryName(), "app4");
		config.mkdirs();
		try (FileWriter measurements = new FileWriter(new File(config, "measurements.xml"))) {
			measurements.write("<measurements enabled=\"true\"><collector><name>jvm</name><type>OTHER</type><version>1.5</version></collector></measurements>");
		}
		// The server ID and the engine are switched to app4 so the engine reads the measurements
		// just written; the ID is restored in finally.
		String server = ConfigManager.getServerId();
		ConfigManager.setServerId("app4");
		final List descriptors = new CopyOnWriteArrayList();
		try {
			Engine.getInstance().stop();
			Engine.getInstance().start();
			// an answer can come back empty while the JVM's side is still starting: the explorer asks again
			assertTimeoutPreemptively(Duration.ofSeconds(60), () -> {
				// Up to 100 queries 200 ms apart, each through a new explorer.
				for (int tries = 0; tries < 100 && descriptors.isEmpty(); tries++) {
					new MetricsExplorerImpl("127.0.0.1", String.valueOf(port), "app4")
							.queryMBeanServer("queryMBeanServer(1)", new MetricsExplorer.QueryMBeanServerListener() {
								public void receiveMBeanData(Object data) {
									descriptors.add(data);
								}
							});
					if (descriptors.isEmpty()) Thread.sleep(200);
				}
			});
		} finally {
			ConfigManager.setServerId(server);
		}
		assertFalse(descriptors.isEmpty());
		commandServer.close();
	}

	@Test
	void aDotNetActivityInUTF8ReachesTheSinks() throws Exception {
		// the CLR's activity XML, declared UTF-8, with a name that is not ASCII
		Socket clr = new Socket("127.0.0.1", port);
		clr.getOutputStream().write("<?xml version='1.0' encoding='UTF-8'?>\n<sample instanceType=\"CLR\" jvmName=\"caf\u00e9\" processId=\"7\">\n</sample>\n".getBytes("UTF-8"));
		assertEquals("caf\u00e9", ((AggregatorEvent) awaitEvent(AggregatorEvent.class)).getGlobalData().getJVMName());
		// Cleared so later tests that count events or read the last one don't meet this one.
		received.clear();
		clr.close();
	}

	@Test
	void anArchiveAgentIsServedUntilItSendsData() throws Exception {
		Socket archiveAgent = new Socket("127.0.0.1", port);
		// Without a read timeout, a connection the collector never closes would hang the test.
		archiveAgent.setSoTimeout(30000);
		// This handshake marks the connection as an archive agent's.
		archiveAgent.getOutputStream().write("Pebbles AAA ".getBytes());
		for (int i = 0; i < 100 && collector.getConnections(ConnectionType.AAA).isEmpty(); i++) Thread.sleep(100);
		assertEquals(1, collector.getConnections(ConnectionType.AAA).size());
		// any data from the archive agent ends its connection
		ObjectOutputStream data = new ObjectOutputStream(archiveAgent.getOutputStream());
		data.writeObject("bye");
		data.flush();
		// -1 is end of stream: the collector has closed the connection.
		assertEquals(-1, archiveAgent.getInputStream().read());
		assertTrue(collector.getConnections(ConnectionType.AAA).isEmpty());
		archiveAgent.close();
	}

	@Test
	void theAgentManagersHandshakeIsKeptOpenAndAnUnknownOneIsClosed() throws Exception {
		// the admin's CollectorController probes a running collector with this handshake
		Socket agentManager = new Socket("127.0.0.1", port);
		// A read that times out after 2 seconds shows the connection is still open with nothing
		// sent.
		agentManager.setSoTimeout(2000);
		agentManager.getOutputStream().write("AgentManager".getBytes());
		assertThrows(SocketTimeoutException.class, () -> agentManager.getInputStream().read());
		assertTrue(collector.getConnections(ConnectionType.AGENT_MGR).isEmpty()); // it does no setup of its own
		agentManager.close();
		Socket stranger = new Socket("127.0.0.1", port);
		stranger.setSoTimeout(30000);
		// The collector doesn't know this handshake and closes the connection, so the read gets
		// end of stream.
		stranger.getOutputStream().write("AgentManagr ".getBytes());
		assertEquals(-1, stranger.getInputStream().read());
		stranger.close();
	}
}
