/*
 * Drives the automatic action items main in a child JVM against a fake installation home in the
 * temporary folder. It checks what the main changes on disk and what it sends to small shell
 * scripts that record their arguments or mimic server tools. For the cases with a running server,
 * platform starts a loopback FocalPoint that answers the installer's requests. Its answers include
 * a process list in which the installer looks for the target server. Several tests run an action
 * again to show that a second run leaves the files as they are or reports that they were already
 * changed.
 */
package com.sydalia.javaperf.i3installer;

import static com.sydalia.javaperf.i3installer.PatchUpdateTest.read;
import static com.sydalia.javaperf.i3installer.PatchUpdateTest.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.sydalia.javaperf.FocalPoint;
import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AutomaticActionItemsTest {

	@TempDir
	File temp;

	@Test
	void putsTheAgentIntoAWebLogicStartScriptOnce() throws Exception {
		// Canonical, so the paths that the expected strings build from i3 compare equal to the
		// paths in the output.
		File i3 = temp.getCanonicalFile();
		new File(i3, "logs").mkdirs();
		new File(i3, "products/j2ee/install/action_items").mkdirs();
		String original = "#!/bin/sh\nJAVA_OPTIONS=-Xmx512m\n\"$JAVA_HOME/bin/java\" ${JAVA_OPTIONS} weblogic.Server\n";
		File script = write(i3, "wl/startWebLogic.sh", original);
		// Action item id, then mode, then dash options. The same array is used again for the
		// second run.
		String[] args = { "je-action-item-weblogic-unmanaged-run", "script-execute", "-weblogic-startup-script-path=" + script,
			"-weblogic-version=10.3", "-instance-name=inst1" };

		InstallerRun run = InstallerRun.run(i3, "", AutomaticActionItems.class, args);

		String j2ee = i3 + "/products/j2ee";
		// The agent block goes in right after the shebang line, between two marker lines, and
		// $PRECISE_OPTIONS goes before ${JAVA_OPTIONS} on the java line; the other lines keep
		// their text.
		assertEquals("#!/bin/sh\n# ------------------------precise------------------------\n"
			+ "if [ -f \"" + j2ee + "/lib/indepthj2ee-agent.jar\" ]; then\n"
			+ "   PRECISE_OPTIONS=\"-javaagent:" + j2ee + "/lib/indepthj2ee-agent.jar=com.sydalia.javaperf.javaagent.agents.DefaultJavaAgent"
			+ " -Dindepth.j2ee.server=" + j2ee + "/config/inst1 -DisClustered=false\"\nfi\n"
			+ "# ------------------------precise------------------------\n\nJAVA_OPTIONS=-Xmx512m\n"
			+ "\"$JAVA_HOME/bin/java\" $PRECISE_OPTIONS ${JAVA_OPTIONS} weblogic.Server\n", read(script), run.output);
		// Exactly one backup, holding the untouched text, so the first run saved the original
		// before changing it.
		File[] backups = script.getParentFile().listFiles((dir, name) -> name.endsWith(".backup"));
		assertEquals(1, backups.length);
		assertEquals(original, read(backups[0]));

		// With the same arguments again, the marker block is already there, and the run reports
		// the 4151 message instead of adding a second block.
		run = InstallerRun.run(i3, "", AutomaticActionItems.class, args);
		assertTrue(run.output.contains("+ 4151:parse of startup file failed - script already changed"), run.output);
	}

	@Test
	void aWebLogic81ClusterGetsTheBootClassPath() throws Exception {
		File i3 = temp.getCanonicalFile();
		new File(i3, "logs").mkdirs();
		new File(i3, "products/j2ee/install/action_items").mkdirs();
		// This start script sets no JAVA_OPTIONS line of its own.
		File script = write(i3, "start.sh", "#!/bin/sh\njava $JAVA_OPTIONS weblogic.Server\n");

		InstallerRun.run(i3, "", AutomaticActionItems.class, "je-action-item-weblogic-unmanaged-run", "script-execute",
			"-weblogic-startup-script-path=" + script, "-weblogic-version=8.1", "-cluster-name=c1");

		// For version 8.1 with a cluster name, boot class path entries take the place of the
		// -javaagent option. The runtime path and the server folder use c1, and isClustered is
		// true.
		assertTrue(read(script).contains("PRECISE_OPTIONS=\"-Xbootclasspath/p:" + i3 + "/products/j2ee/etc/apl/jvms/java-vm-c1/lib/rt.jar"
			+ " -Xbootclasspath/p:" + i3 + "/products/j2ee/lib/indepthj2eeboot.jar -Xbootclasspath/p:" + i3 + "/products/j2ee/classes"
			+ " -Dindepth.j2ee.server=" + i3 + "/products/j2ee/config/c1 -DisClustered=true\""), read(script));
	}

	/** The platform in a loopback peer: this server's row, its listener's route and ping, and its processes probe. */
	private static FocalPoint platform(File i3, String processes) throws Exception {
		// A one-element array, so the lambda, built before the FocalPoint has a port, reads the
		// port stored right after it is created.
		int[] port = { 0 };
		// A single IN listener port for the platform's listener.
		write(i3, "infra/listener/etc/listener_ports.xml", "<listener><ports><IN><port>1</port></IN></ports></listener>");
		// Answers by request code: the server row, then the listener route pointing back at this
		// FocalPoint's own port, then the ping reply. Any other code gets the caller's process
		// list.
		FocalPoint platform = new FocalPoint(i3, (code, request) -> code.equals("pw-data-retrieve")
			? "<rowsets><rowset><row><SERVER_ID>1</SERVER_ID><SERVER_PROXY>1</SERVER_PROXY><SERVER_NAME>localhost</SERVER_NAME><SERVER_PORT>1</SERVER_PORT>"
				+ "<SERVER_VM>F</SERVER_VM><SERVER_ENABLED>T</SERVER_ENABLED><SERVER_MONITORED>T</SERVER_MONITORED><SERVER_RELAY>F</SERVER_RELAY><SERVER_JRE>F</SERVER_JRE>"
				+ "<SERVER_BIND>F</SERVER_BIND><SERVER_CONSUMER>F</SERVER_CONSUMER><SERVER_SSL>F</SERVER_SSL></row></rowset></rowsets>"
			: code.equals("in-target-router") ? "<root><server-alias>localhost</server-alias><host>localhost</host><product>IN</product><communication-port>"
				+ port[0] + "</communication-port></root>" : code.equals("in-ping-pong") ? "PONG" : processes);
		port[0] = platform.getPort();
		return platform;
	}

	/**
	 * Every fake tool gets a sh shebang and the executable bit so the installer can run it.
	 */
	private static File script(File dir, String path, String text) throws Exception {
		File script = write(dir, path, "#!/bin/sh\n" + text);
		script.setExecutable(true);
		return script;
	}

	@Test
	void configuresARunningWebSphereServerThroughItsFilesAndWsadmin() throws Exception {
		assumeTrue(new File("/bin/ksh").exists(), "the program runs its commands with /bin/ksh");
		File i3 = temp.getCanonicalFile();
		new File(i3, "logs").mkdirs();
		new File(i3, "products/j2ee/install/action_items").mkdirs();
		File was = new File(i3, "was");
		// The original grant must stay at the head of the file, with the new grant appended after
		// a blank line.
		String policy = "grant codeBase \"file:${was.install.root}/lib/-\" {\n  permission java.security.AllPermission;\n};\n";
		write(was, "properties/server.policy", policy);
		// server.xml already holds one custom service, which must survive the added one.
		File serverXml = write(was, "config/cells/cell1/nodes/node1/servers/server1/server.xml", "<process:Server xmlns:process=\"p\" xmlns:xmi=\"x\">"
			+ "<customServices xmi:id=\"CustomService_1\" displayName=\"Other\"/></process:Server>");
		File log = new File(i3, "wsadmin.log");
		// The fake wsadmin logs its arguments, plus the script file's content when called with -f.
		// Every call prints the connected line, and calls without -f also print the current JVM
		// arguments, which the installer then extends.
		script(was, "bin/wsadmin.sh", "echo \"$@\" >> " + log + "\n[ \"$1\" = -f ] && cat \"$2\" >> " + log
			+ "\necho 'WASX7209I: Connected to process \"server1\"'\n[ \"$1\" = -f ] || echo '-Xmx512m -Dfoo=bar'\n");
		// Tab-separated rows for two servers of the same node, server2 first. server1 is process
		// 100, and server3, used at the end, has no row.
		String processes = "101\t1\troot\tjava\t/jdk/bin/java\t/jdk/bin/java -Xmx1g com.ibm.ws.runtime.WsServer " + was + "/config cell1 node1 server2\n"
			+ "100\t1\troot\tjava\t/jdk/bin/java\t/jdk/bin/java -Xmx1g com.ibm.ws.runtime.WsServer " + was + "/config cell1 node1 server1\n";

		try (FocalPoint platform = platform(i3, processes)) {
			InstallerRun run = InstallerRun.run(i3, "", AutomaticActionItems.class, "je-action-item-websphere", "script-execute", "-cluster-name=c1",
				"-server-name=server1");
			assertTrue(run.output.contains("+ 100 100"), run.output);
			String j2ee = i3 + "/products/j2ee";
			// Three entries in order: the showAttribute read, the -f call with the written script,
			// and that script's content. The script appends the boot class path, server, cluster
			// and ORB initializer options to the value read back, then saves.
			assertEquals("-lang jacl -c $AdminConfig showAttribute [$AdminConfig getid /Server:server1/JavaProcessDef:/JavaVirtualMachine:/] genericJvmArguments\n"
				+ "-f " + j2ee + "/install/action_items/websphere_script.txt -lang jacl\n"
				+ "$AdminConfig modify [$AdminConfig getid /Server:server1/JavaProcessDef:/JavaVirtualMachine:/] {{genericJvmArguments \"-Xmx512m -Dfoo=bar"
				+ " -Xbootclasspath/p:" + j2ee + "/etc/apl/jvms/java-vm-c1/lib/rt.jar -Xbootclasspath/p:" + j2ee + "/lib/indepthj2eeboot.jar"
				+ " -Xbootclasspath/p:" + j2ee + "/classes -Dindepth.j2ee.server=" + j2ee + "/config/c1 -DisClustered=true"
				+ " -Dorg.omg.PortableInterceptor.ORBInitializerClass.com.precise.javaperf.lib.smartlink.PreciseSmartlinkORBInitializer\"}}\n$AdminConfig save",
				read(log));
			// The new grant gives all permissions to code under the installation home.
			assertEquals(policy + "\ngrant codeBase \"file:" + i3 + "/-\" {\n  permission java.security.AllPermission;\n};\n", read(new File(was, "properties/server.policy")));
			// The custom service already there is kept, and an enabled one is added after it,
			// naming the metric loader class and jar.
			assertTrue(read(serverXml).matches("(?s).*displayName=\"Other\".*<customServices xmi:id=\"CustomService_1270537851554\" enable=\"true\""
				+ " classname=\"com.sydalia.javaperf.extensions.websphere.PreciseMetricPluginLoader\" displayName=\"PreciseMetricPluginLoader\""
				+ " classpath=\"" + j2ee + "/lib/indepthmetric.jar\"/>\n</process:Server>\\s*"), read(serverXml));

			// Taken after the full action, because the two narrower actions below must leave both
			// files exactly as they are.
			String[] changed = { read(new File(was, "properties/server.policy")), read(serverXml) };
			for (String action : new String[] { "je-action-item-websphere-security-policy", "je-action-item-websphere-metrics" }) {
				run = InstallerRun.run(i3, "", AutomaticActionItems.class, action, "script-execute", "-instance-name=a", "-server-name=server1");
				assertTrue(run.output.contains("+ 100 100"), run.output);
			}
			assertEquals(changed[0], read(new File(was, "properties/server.policy")));
			assertEquals(changed[1], read(serverXml));
			// Only the first run made a backup of server.xml, so the repeat runs found nothing
			// left to change.
			assertEquals(1, serverXml.getParentFile().list((dir, name) -> name.contains("_backup_")).length);

			// server3 has no row in the process list, so the action fails and names that server in
			// its report.
			run = InstallerRun.run(i3, "", AutomaticActionItems.class, "je-action-item-websphere-jvm-arguments", "script-execute", "-instance-name=a",
				"-server-name=server3");
			assertTrue(run.output.contains("+ 4169:failed locating process\n+ PARAM server=server3"), run.output);
		}
	}

	@Test
	void replacesTheAgentOptionsOfAManagedWebLogicServerOnce() throws Exception {
		assumeTrue(new File("/bin/ksh").exists(), "the program runs its commands with /bin/ksh");
		File i3 = temp.getCanonicalFile();
		new File(i3, "logs").mkdirs();
		new File(i3, "products/j2ee/install/action_items").mkdirs();
		File weblogic = new File(i3, "wl");
		// An empty weblogic.jar, enough for the file to exist where the process's class path
		// points.
		write(weblogic, "server/lib/weblogic.jar", "");
		script(weblogic, "server/bin/setWLSEnv.sh", "echo 'Your environment has been set.'\n");
		// The current arguments hold an agent and server options from another installation, with
		// other options on both sides.
		File arguments = write(i3, "ms1.args", "-Dfoo=bar -javaagent:/old/products/j2ee/lib/indepthj2ee-agent.jar=x -Dindepth.j2ee.server=/old/products/j2ee/config/i1"
			+ " -DisClustered=false -Xms256m\n");
		File log = new File(i3, "admin.log");
		// the java of the java home plays weblogic.Admin: it checks the password and keeps ms1's arguments in a file
		script(i3, "jdk/bin/java", "echo \"$@\" >> " + log + "\ncase \"$*\" in *' -password secret '*) ;; *) echo 'User weblogic failed to be authenticated'; exit 1;; esac\n"
			+ "case \"$*\" in *' GET '*) echo \"{MBeanName=\\\"dom1:Name=ms1,Server=ms1,Type=ServerStart\\\"{Arguments=$(cat " + arguments + ")}}\";;\n"
			+ "*' SET '*) echo \"$*\" | sed 's/.*-property Arguments //' > " + arguments + ";; esac\n");
		// The process is matched by its -Dweblogic.Name, and the admin URL in the log below comes
		// from its management URL, with t3 in place of http.
		String processes = "200\t1\troot\tjava\t/jdk/bin/java\t/jdk/bin/java -Dweblogic.Name=ms1 -Dweblogic.management.server=http://localhost:7001"
			+ " -cp /jdk/lib/tools.jar:" + weblogic + "/server/lib/weblogic.jar weblogic.Server\n";
		String[] args = { "je-action-item-weblogic-managed-run-cli", "script-execute", "-weblogic-admin-user=weblogic", "-weblogic-admin-clear-password=secret",
			"-java-home-path=" + i3 + "/jdk", "-weblogic-version=10.3", "-instance-name=inst1", "-server-name=ms1" };

		try (FocalPoint platform = platform(i3, processes)) {
			// The second run reads arguments that already hold the new options and must not add
			// them again.
			for (int i = 0; i < 2; i++) {
				InstallerRun run = InstallerRun.run(i3, "", AutomaticActionItems.class, args);
				assertTrue(run.output.contains("+ 100 100"), run.output);
			}
			String j2ee = i3 + "/products/j2ee";
			// the value reaches weblogic.Admin as one quoted argument, keeping the spaces where the old options stood
			assertEquals("-Dfoo=bar   -Xms256m -javaagent:" + j2ee + "/lib/indepthj2ee-agent.jar=com.sydalia.javaperf.javaagent.agents.DefaultJavaAgent"
				+ " -Dindepth.j2ee.server=" + j2ee + "/config/inst1 -DisClustered=false\n", read(arguments));
			// The log reads GET, SET, GET: the first run reads and then writes, and the second
			// only reads.
			String get = "weblogic.Admin -adminurl t3://localhost:7001 -username weblogic -password secret GET -type ServerStart\n";
			assertTrue(read(log).matches(get + "weblogic.Admin [^\n]* SET -mbean dom1:Name=ms1,Server=ms1,Type=ServerStart [^\n]*\n" + get), read(log));

			// Index 3 is the password option, and the fake java rejects any password but secret.
			args[3] = "-weblogic-admin-clear-password=wrong";
			InstallerRun run = InstallerRun.run(i3, "", AutomaticActionItems.class, args);
			// The authentication failure names both the server and the root of the installation.
			assertTrue(run.output.contains("+ 4165:authentication failed\n+ PARAM server=ms1\n+ PARAM root=" + weblogic), run.output);
		}
	}

	@Test
	void apladminInstrumentsTheRuntimeOfTheClusterFolder() throws Exception {
		assumeTrue(new File("/bin/ksh").exists(), "the program runs its commands with /bin/ksh");
		File i3 = temp.getCanonicalFile();
		new File(i3, "logs").mkdirs();
		// An empty executable java in the java home, passed to apladmin as the runtime to
		// instrument.
		script(i3, "jdk/bin/java", "");
		File log = new File(i3, "apladmin.log");
		// The fake apladmin logs its arguments and prints a boot class path option.
		script(i3, "products/j2ee/bin/apladmin.sh", "echo \"$@\" >> " + log + "\necho \"-Xbootclasspath/p:rt.jar\"\n");
		// This action takes its settings as key-value lines on standard input, not as arguments.
		String input = "j2ee-type WebLogic\nj2ee-java-home " + i3 + "/jdk\ninstance-name inst1\nis-cluster true\nCLUSTER-NAME c1\n";

		InstallerRun run = InstallerRun.run(i3, input, AutomaticActionItems.class, "je-action-item-apladmin");
		assertTrue(run.output.contains("+ 100 100"), run.output);
		// modrt is called once, with the java of the java home and the cluster name as the JVM id.
		assertEquals("modrt " + i3 + "/jdk/bin/java --jvm-id=c1\n", read(log));

		// The fake apladmin now prints only an error line with no boot class path option, and the
		// run reports failure with that output.
		script(i3, "products/j2ee/bin/apladmin.sh", "echo 'modrt: cannot read the runtime'\n");
		run = InstallerRun.run(i3, input, AutomaticActionItems.class, "je-action-item-apladmin");
		assertTrue(run.output.contains("+ 4150:modrt failed, output is:modrt: cannot read the runtime"), run.output);
	}
}
