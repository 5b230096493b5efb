package com.sydalia.javaperf.survey.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.javaperf.AgentProgram;
import com.sydalia.javaperf.InstalledHome;
import com.sydalia.javaperf.j2c.Collector;
import com.sydalia.javaperf.j2c.plugin.PlugInCollector;
import com.sydalia.javaperf.launcher.AppLauncher;
import com.sydalia.javaperf.launcher.BootstrapClassLoaderFactory;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The survey plug-in manager as the collector drives it: an agent started around a small program
 * connects to the collector of the j2c plug-in, whose heatseeker commands reach the manager
 * through the agent's command session ("s=shs", "s=ehs", "s=chs", "s=aac file").
 */
class PluginManagerTest {

	/**
	 * The non-daemon sleeper keeps the agent JVM alive for two minutes after main returns. finally
	 * destroys it sooner.
	 */
	public static class Program {
		public static void main(String[] arguments) {
			new Thread() {
				public void run() {
					try { Thread.sleep(120000); } catch (InterruptedException e) { }
				}
			}.start();
		}
	}

	/** Waits until the status file tells that the command ended with the result; returns its text. */
	private static String await(File config, String command, String result) throws Exception {
		File file = new File(config, "adaptive_status.xml");
		String text = "";
		// Polls every 100 ms, 900 times: about 90 s.
		for (int i = 0; i < 900; i++) {
			text = file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
			// The status file names the last command and its result.
			if (text.contains("<command>" + command + "</command>") && text.contains("<result>" + result + "</result>")) return text;
			Thread.sleep(100);
		}
		throw new AssertionError("no " + command + " " + result + " in " + text);
	}

	private static String[] surveys(File config) {
		// Equal prefixes sort _begin before _end.
		String[] names = config.list((dir, name) -> name.startsWith("survey_"));
		Arrays.sort(names);
		return names;
	}

	@Test
	void theCollectorsHeatseekerCommandsWriteTheSurveyFilesAndStatus(@TempDir File dir) throws Exception {
		File home = InstalledHome.copy(new File(dir, "products")); // the TAC configuration wants <root>/products/j2ee
		File config = new File(home, "config/app1");
		config.mkdirs();
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// Points the agent at the collector's loopback port.
		Files.write(new File(home, "config/collector.xml").toPath(),
				("<agent-config><host>127.0.0.1</host><port>" + port + "</port><vendor>OTHER</vendor></agent-config>").getBytes());

		// Collector is a singleton that startCollector replaces. finally puts the previous one
		// back.
		Collector previous = Collector.getInstance();
		SocketAcceptor acceptor = AgentProgram.startCollector(dir.toPath(), "app1", port);
		PlugInCollector collector = (PlugInCollector) Collector.getInstance();

		File output = new File(dir, "agent.out");
		// The agent JVM runs Program through AppLauncher, with the configuration folder as its
		// server.
		Process agent = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
				"-Dindepth.j2ee.useNative=false", "-Dindepth.j2ee.server=" + config,
				"-Dindepth.j2ee.launcher.classLoaderFactory.class=" + BootstrapClassLoaderFactory.class.getName(),
				AppLauncher.class.getName(), Program.class.getName()).redirectErrorStream(true).redirectOutput(output).start();
		try {
			// Commands reach the manager only once the agent's command session is open.
			AgentProgram.awaitCommandSession(collector, "app1");

			collector.startHeatseekerCollection("app1");
			await(config, "Start", "SUCCESSFUL");
			String[] begun = surveys(config);
			assertEquals(1, begun.length);
			// While a slice runs, its begin file carries .new. It holds null, then "timestamp".
			assertTrue(begun[0].endsWith("_begin.ser.new"), begun[0]);
			try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(config, begun[0])))) {
				assertEquals(null, in.readObject());
				assertEquals("timestamp", in.readObject());
			}

			collector.stopHeatseekerCollection("app1");
			await(config, "Stop", "SUCCESSFUL");
			String[] ended = surveys(config);
			assertEquals(2, ended.length, Arrays.toString(ended));
			// Stopping drops .new and adds the end file.
			assertTrue(ended[0].endsWith("_begin.ser") && ended[1].endsWith("_end.ser"), Arrays.toString(ended));

			// a new slice backs the last one up; cancelling it puts the backups back
			Thread.sleep(1000);
			collector.startHeatseekerCollection("app1");
			await(config, "Start", "SUCCESSFUL");
			collector.cancelHeatseekerCollection("app1");
			await(config, "Cancel", "SUCCESSFUL");
			// Cancelling leaves the same files as after the stop.
			assertEquals(Arrays.asList(ended), Arrays.asList(surveys(config)));

			// a file to apply with no name fails and says why
			collector.applyInstrumentation("app1", "");
			// The failed apply is reported under the previous command's name, Cancel.
			assertTrue(await(config, "Cancel", "FAILED").contains("null file argument"));

			// a file of the JVM's folder is applied by the NG survey plug-in, after the wait its
			// conditional logging instrumenter takes for the file to be there
			Files.write(new File(config, "latent.xml").toPath(), ("<instrumenter-config><custom-config><java-classes>"
				+ "<java-class class-name='" + Program.class.getName() + "'><methods><method name='main'/></methods></java-class>"
				+ "</java-classes></custom-config></instrumenter-config>").getBytes());
			// A bare name is looked up in the JVM's configuration folder.
			collector.applyInstrumentation("app1", "latent.xml");
			await(config, "Configure", "SUCCESSFUL");
		} finally {
			// Waits for the agent to exit before the temporary folder is removed.
			agent.destroy();
			agent.waitFor();
			// Unbinding frees the collector's port.
			acceptor.unbindAll();
			Collector.setInstance(previous);
		}
	}
}
