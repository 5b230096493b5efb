package com.sydalia.javaperf.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.javaperf.InstalledHome;
import com.sydalia.shared.util.dbms.RunningListener;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;

import org.apache.sshd.SshServer;
import org.apache.sshd.common.util.SecurityUtils;
import org.apache.sshd.server.PasswordAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.session.ServerSession;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.apache.sshd.server.shell.ProcessShellFactory.TtyOptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * UnixCommand runs a script on a Unix host through the platform's SSH session: here a loopback
 * SSH server (Apache MINA SSHD) whose interactive shell gets the line ends of a terminal from the
 * server, so that no pseudo-terminal is needed. The focal point's session configuration names its
 * port, and a post-login command of its own in place of the defaults, which start a second shell
 * and set the terminal with stty.
 */
class UnixCommandTest {

	@Test
	void theScriptsOutputBecomesTheExitCode(@TempDir Path dir) throws Exception {
		SecurityUtils.setRegisterBouncyCastle(false); // the class path holds an older BouncyCastle
		SshServer host = SshServer.setUpDefaultServer();
		host.setHost("127.0.0.1");
		// The host key is generated into the temporary directory, so nothing outside the test is
		// touched.
		host.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(dir.resolve("host.ser").toString(), "DSA", 1024));
		host.setPasswordAuthenticator(new PasswordAuthenticator() {
			public boolean authenticate(String user, String password, ServerSession session) {
				return "secret".equals(password);
			}
		});
		// Standard error joins the session output, and exec leaves the interactive shell as the
		// process the server talks to.
		host.setShellFactory(new ProcessShellFactory(new String[] { "sh", "-c", "exec sh -i 2>&1" },
				EnumSet.of(TtyOptions.ICrNl, TtyOptions.ONlCr)));
		host.start();

		Path root = dir.resolve("i3root");
		Files.createDirectories(root);
		// A running listener on the root is needed while the tool runs. It is stopped in finally,
		// together with the SSH server.
		RunningListener listener = new RunningListener(root);
		try {
			Path settings = root.resolve("products/i3fp/registry/products/auto-discovery/sessionConfiguration.xml");
			Files.createDirectories(settings.getParent());
			// The port points at the loopback server, and the post-login command is a plain cd in
			// place of the defaults.
			Files.write(settings, ("<sessionConfiguration><ssh><defaultPort>" + host.getPort() + "</defaultPort><postLoginTimeout>30000</postLoginTimeout><terminal/></ssh>"
					+ "<telnet><defaultPort>1</defaultPort><login/></telnet><injection><FTP/><LBL/></injection>"
					+ "<postLogin><cmd>cd</cmd></postLogin></sessionConfiguration>").getBytes());
			File work = dir.resolve("work").toFile();
			work.mkdirs();
			// The script prints only the number that is to become the exit code.
			Files.write(new File(work, "count.sh").toPath(), "echo 7\n".getBytes());

			String[] options = { "-DI3_ROOT_FOLDER=" + root };
			// result[0] is the child's exit code and result[1] its output.
			Object[] result = InstalledHome.run(options, UnixCommand.class.getName(), "localhost", "builder", "secret", work.getPath(), "count.sh");
			assertTrue(((String) result[1]).contains("UnixCommand: output from ./count.sh = 7"), (String) result[1]);
			assertEquals(7, result[0]);

			// a wrong password gives no output and exit code 1
			result = InstalledHome.run(options, UnixCommand.class.getName(), "localhost", "builder", "wrong", work.getPath(), "count.sh");
			// A failed login leaves the output empty, hence the bare line end after the equals
			// sign.
			assertTrue(((String) result[1]).contains("UnixCommand: output from ./count.sh = \n"), (String) result[1]);
			assertEquals(1, result[0]);
		} finally {
			listener.stop();
			host.stop();
		}
	}
}
