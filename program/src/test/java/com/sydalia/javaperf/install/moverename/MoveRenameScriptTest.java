/*
 * Runs the MoveRename operation of the command-line agent against a temporary installation root,
 * then checks the files it rewrites and the messages it prints. A rename puts this host's name
 * into the collector file and into each collector file of the servers listed in servers.xml. It
 * matches the old name in any case, and message 4603 carries the focal point host from i3fp.xml. A
 * second rename fails on the JVM file that lacks the old name: it prints 4601 with that path and
 * leaves the file unchanged. A move with the focal point also enabled rewrites ArchiveAgent.xml.
 */
package com.sydalia.javaperf.install.moverename;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.javaperf.InstalledHome;
import com.sydalia.javaperf.install.I3CmdLineAgent;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The installer's rename of a collector host, run through the command-line agent as the installer
 * runs it: the collector and each listed JVM take this host's name, and the event asks for the
 * remote focal point's script; a JVM file without the old name stops the rename with its path.
 */
class MoveRenameScriptTest {

	@TempDir
	Path root;

	/**
	 * Paths are relative to the root, which holds the j2ee home at products/j2ee and the listener
	 * config at infra/listener/etc.
	 */
	private Path write(String file, String text) throws Exception {
		Path path = root.resolve(file);
		Files.createDirectories(path.getParent());
		return Files.write(path, text.getBytes(StandardCharsets.UTF_8));
	}

	private String read(Path file) throws Exception {
		return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
	}

	@Test
	void renamesTheCollectorHostInEachJvm() throws Exception {
		Path home = Files.createDirectories(root.resolve("products/j2ee"));
		// The link gives the temporary home the installed plug-ins of the built home named by the
		// indepth.j2ee.home property.
		Files.createSymbolicLink(home.resolve("installed"), new File(System.getProperty("indepth.j2ee.home"), "installed").toPath().toAbsolutePath());
		write("infra/listener/etc/i3fp.xml", "<i3fp><address>fp1</address></i3fp>");
		write("products/j2ee/install/config/InstallerResources.xml", "<resources><move_rename>"
			+ "<message id='4601'>Server not found in %psje_filepath%.</message>"
			+ "<message id='4603'>Run the focal point script on %psje_fp_server%.</message></move_rename></resources>");
		write("products/j2ee/config/servers.xml", "<servers><server><name>app1</name></server><server><name>app2</name></server></servers>");
		Path collector = write("products/j2ee/config/collector.xml", "<collector><host>old1</host></collector>");
		Path app1 = write("products/j2ee/config/app1/collector.xml", "<collector><hostname>old1</hostname></collector>");
		// The upper-case OLD1 still has to be replaced, so the match on the old name ignores case.
		Path app2 = write("products/j2ee/config/app2/collector.xml", "<collector><hostname>OLD1</hostname></collector>");
		String host = InetAddress.getLocalHost().getHostName();
		String[] options = {"-Dindepth.j2ee.home=" + home, "-DENABLE_COLLECTOR=1"};

		Object[] run = InstalledHome.run(options, I3CmdLineAgent.class.getName(), "-type", "MoveRename", "-o", "rename", "-h", "old1", "-f", host);

		// The message keeps its %psje_fp_server% placeholder, and its value follows on its own
		// +PARAM line, here fp1 from the address in i3fp.xml.
		assertTrue(((String) run[1]).contains("+4603:Run the focal point script on %psje_fp_server%.\n+PARAM psje_fp_server=fp1\n"), (String) run[1]);
		// The files close their elements as </host or </hostname, so ">host</host" matches both
		// tag names.
		for (Path file : new Path[] {collector, app1, app2}) assertTrue(read(file).contains(">" + host + "</host"), read(file));

		// Two files are reset to old2, while app2 keeps the host name from the first run, so app2
		// is the one listed file without the old name.
		write("products/j2ee/config/collector.xml", "<collector><host>old2</host></collector>");
		write("products/j2ee/config/app1/collector.xml", "<collector><hostname>old2</hostname></collector>");
		String renamed = read(app2);
		run = InstalledHome.run(options, I3CmdLineAgent.class.getName(), "-type", "MoveRename", "-o", "rename", "-h", "old2", "-f", host);

		assertTrue(((String) run[1]).contains("+FAIL\n+4601:Server not found in %psje_filepath%.\n+PARAM psje_filepath=" + app2 + "\n"), (String) run[1]);
		// The content saved before the run shows that the failed rename left app2 as it was.
		assertEquals(renamed, read(app2));
	}

	@Test
	void movesAFocalPointThatIsAlsoTheCollector() throws Exception {
		Path home = Files.createDirectories(root.resolve("products/j2ee"));
		Files.createSymbolicLink(home.resolve("installed"), new File(System.getProperty("indepth.j2ee.home"), "installed").toPath().toAbsolutePath());
		write("products/j2ee/install/config/InstallerResources.xml", "<resources><move_rename>"
			+ "<message id='4601'>Server not found in %psje_filepath%.</message></move_rename></resources>");
		// No servers are listed, so only collector.xml and ArchiveAgent.xml hold old1.
		write("products/j2ee/config/servers.xml", "<servers/>");
		write("products/j2ee/config/collector.xml", "<collector><host>old1</host></collector>");
		Path archive = write("products/j2ee/config/ArchiveAgent.xml", "<archive-agent><listener><collectors><collector>"
			+ "<host-name>old1</host-name></collector></collectors></listener></archive-agent>");
		String host = InetAddress.getLocalHost().getHostName();
		String[] options = {"-Dindepth.j2ee.home=" + home, "-DENABLE_COLLECTOR=1", "-DENABLE_FOCALPOINT=1"};

		Object[] run = InstalledHome.run(options, I3CmdLineAgent.class.getName(), "-type", "MoveRename", "-o", "move", "-h", "old1", "-f", host);

		// The move counts as finished when the ===done=== marker is printed, and the archive
		// agent's collector host-name must then be this host.
		assertTrue(((String) run[1]).contains("===done==="), (String) run[1]);
		assertTrue(read(archive).contains(">" + host + "</host-name"), read(archive));
	}
}
