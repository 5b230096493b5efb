package com.sydalia.sqlserver.setup.components.processes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.infra.cli.CliScript;
import com.sydalia.shared.util.dbms.RunningListener;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * The SQL Server and Sybase focals install on Windows servers only: the CLI's setup action, on the
 * main's root, refuses this machine (reached at localhost under another name), whose listener
 * reports its own operating system.
 */
class FocalsOnWindowsServersTest {

	@RegisterExtension
	static RunningListener.ForTheClass listener = new RunningListener.ForTheClass();
	static final String host = "this-machine";

	@BeforeAll
	static void addThisMachine() throws Exception {
		// the database opens on the first query
		Files.write(listener.root.resolve("products/dbms/db/i3.script"), ("INSERT INTO IN_SERVERS VALUES(4,1,'" + host + "','localhost',"
				+ listener.port + ",'T','T','F','F','T','F','F','F','.','Unix','Linux','5.15','x86_64')\n"
				+ "INSERT INTO IN_INSTALLATIONS VALUES(92,92,'INBA','IN',4,'9.6.3.000',1,1,1,'T','T','2026-12-01 00:00:00','2026-12-01 00:00:00')\n")
				.getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
	}

	@Test
	void sqlServerAndSybaseFocalsRefuseThisMachine() throws Exception {
		for (String product : new String[] { "SQ", "SY" }) {
			List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-DI3_ROOT_FOLDER=.", "-cp",
					System.getProperty("java.class.path"), CliScript.class.getName(), "-action", "setup", "-i3-user", "admin",
					"-i3-clear-password", "admin", "-parameter", "setup-process=focal-" + product, "-parameter", "setup-mode=install",
					"-parameter", "environment-name=Default", "-parameter", "dbms-type=mssql", "-parameter", "focal-server-machine-name=" + host));
			Path out = Files.createTempFile(listener.root, "setup", ".out");
			Process cli = new ProcessBuilder(command).directory(listener.root.toFile()).redirectErrorStream(true).redirectOutput(out.toFile()).start();
			assertEquals(1, cli.waitFor());
			String output = new String(Files.readAllBytes(out), StandardCharsets.UTF_8);
			assertTrue(output.contains("Server " + host + " is not supported for installation FP of product " + product + "."), output);
		}
	}
}
