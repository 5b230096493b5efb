package com.sydalia.infra.renamemove.core.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.infra.cli.CliScript;
import com.sydalia.shared.util.dbms.RunningListener;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The command line's rename-server of the focal point's own server: the server, its proxy and the
 * site configuration take the new name, then the setup of each installation on the server runs
 * again. The framework's rerun needs the warehouse's Oracle or SQL Server settings as the PW
 * install keeps them in the registry (here a manual-schema Oracle warehouse on db-host, so no DBA
 * password is asked); the TPM focal's install script comes next, and the root holds no listener
 * entry for it. The new name resolves to this machine through a hosts file of the CLI's own.
 */
class RenameServerTest {

	/**
	 * The %s takes the tablespace elements that oracleWarehouse builds, so the record closes its
	 * database element only after them.
	 */
	private static final String WAREHOUSE = "<focalpoint><database><dbms>oracle</dbms><pw_server>db-host</pw_server><port>1521</port>"
			+ "<instance>orcl</instance><userid>pw</userid><manual-schema>true</manual-schema>"
			+ "<password>_EncryptI3_X_8269528F972B59B170B82FD28D5CCF79FD5D1088463E367F04006D484DF58E48</password>"
			+ "<tablespaces_folder>/u01/oradata</tablespaces_folder><use_bigfile_for_tablespaces>false</use_bigfile_for_tablespaces>"
			+ "<temp_tbs_name>PW_TEMP</temp_tbs_name><temp_tbs_file>/u01/oradata/pw_temp.dbf</temp_tbs_file>%s</database></focalpoint>";

	/** The warehouse's registry record as the PW install keeps it, for a manual-schema Oracle warehouse on db-host. */
	static void oracleWarehouse(Path root) throws Exception {
		StringBuilder tablespaces = new StringBuilder();
		// Each of the eight kinds gets a name and three sizes of 100. For example, tab_large gives
		// <tab_large_tbs_name>PW_TAB_LARGE</tab_large_tbs_name> and
		// <tab_large_initial_size>100</tab_large_initial_size>.
		for (String kind : new String[] {"tab_large", "tab_medium", "tab_small", "tab_infra", "tab_sts", "ind_large", "ind_medium", "ind_small"}) {
			tablespaces.append("<").append(kind).append("_tbs_name>PW_").append(kind.toUpperCase()).append("</").append(kind).append("_tbs_name>");
			for (String size : new String[] {"initial", "uniform", "extent"})
				tablespaces.append("<").append(kind).append("_").append(size).append("_size>100</").append(kind).append("_").append(size).append("_size>");
		}
		Files.write(root.resolve("products/i3fp/registry/products/pw/focalpoint.xml"), String.format(WAREHOUSE, tablespaces).getBytes(StandardCharsets.UTF_8));
	}

	private static String cli(Path root, String... arguments) throws Exception {
		// Ten fixed arguments come before the caller's: java, the root property, the hosts file,
		// -cp, the class path, the main class, then the user pair and the password pair. The 10
		// here and below must follow that list.
		String[] command = new String[10 + arguments.length];
		// The root folder "." and the hosts file are both relative to the working directory, which
		// is the temporary root set below.
		System.arraycopy(new String[] {Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-DI3_ROOT_FOLDER=.",
				"-Djdk.net.hosts.file=hosts", "-cp", System.getProperty("java.class.path"), CliScript.class.getName(), "-i3-user", "admin",
				"-i3-clear-password", "admin"}, 0, command, 0, 10);
		System.arraycopy(arguments, 0, command, 10, arguments.length);
		// Output goes to a file rather than a pipe, so the child cannot block on an unread pipe
		// while waitFor waits.
		int exit = new ProcessBuilder(command).directory(root.toFile()).redirectErrorStream(true).redirectOutput(root.resolve("cli.out").toFile())
				.start().waitFor();
		// The exit code comes first, on its own line, so callers can check a "1\n" prefix.
		return exit + "\n" + new String(Files.readAllBytes(root.resolve("cli.out")), StandardCharsets.UTF_8);
	}

	@Test
	void renamesTheServerAndRerunsItsSetupsUpToTheTpmFocal(@TempDir Path root) throws Exception {
		RunningListener listener = new RunningListener(root);
		try {
			oracleWarehouse(root);
			// the focal point's full start writes its installation hash last
			Files.write(root.resolve("products/i3fp/registry/products/infrastructure/setup/installation-hash.xml"),
					"<installation-hash><hash-value>50000001</hash-value></installation-hash>".getBytes(StandardCharsets.UTF_8));
			// fp-host resolves to loopback. db-host is already the warehouse's server in the
			// record written above, so renaming to it is refused.
			Files.write(root.resolve("hosts"), "127.0.0.1 localhost\n127.0.0.1 fp-host\n".getBytes(StandardCharsets.UTF_8));

			String out = cli(root, "-action", "rename-server", "-proxy-alias", "main", "-old-name", "localhost", "-new-name", "db-host");
			assertTrue(out.startsWith("1\n") && out.contains("cannot be renamed to db-host: the name is taken"), out);

			// The rename itself goes through, but the run still exits with 1 because the TPM
			// focal's install script fails on the renamed server.
			out = cli(root, "-action", "rename-server", "-proxy-alias", "main", "-old-name", "localhost", "-new-name", "fp-host");
			assertEquals("1", out.substring(0, 1), out);
			assertTrue(out.contains("Script tp-install-fp on fp-host failed."), out);
			String site = new String(Files.readAllBytes(root.resolve("infra/listener/etc/i3fp.xml")), StandardCharsets.UTF_8);
			assertTrue(site.contains("<address>fp-host</address>") && site.contains("<local-machine>fp-host</local-machine>"), site);

			// the old server's registry settings are kept for a rerun, and go back under the new name at the end
			assertTrue(Files.exists(root.resolve("infra/rename_move/server_rename_localhost.xml")));
		} finally {
			// The listener stops even when an assertion fails, so no process outlives the test's
			// temporary root.
			listener.stop();
		}
	}
}
