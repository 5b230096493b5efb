/*
 * Runs the custom alerts export, import and clean drivers end to end in child JVMs and checks the
 * zips they write. Most tests copy the installed root, then run starts this class's main in a new
 * JVM whose working folder and I3_ROOT_FOLDER are that copy. main splits its arguments on "--" and
 * runs the groups in order on one database. The password test starts CliScript instead, against a
 * RunningListener on an empty folder. Results are read back through entry, which returns one zip
 * member as UTF-8 text.
 */
package com.sydalia.alerts.custom.exportImport.driver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.infra.cli.CliScript;
import com.sydalia.infra.cli.core.Arguments;
import com.sydalia.infra.cli.drivers.ScriptDriver;
import com.sydalia.infra.cli.drivers.ScriptDriverFactory;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.util.communication.CommunicationForI3FP;
import com.sydalia.shared.util.dbms.InstalledRoot;
import com.sydalia.shared.util.dbms.RunningListener;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The custom alerts export, import and clean drivers, run as the command line runs them inside the
 * focal point (main thread, the user known): each in a JVM whose working folder is a copy of the
 * installed root, since the drivers use ./temp and ./products/pulse/userprograms.
 */
class CustomAlertsDriversTest {

	/**
	 * Runs the drivers whose arguments are given one after another, separated by "--", in one JVM
	 * and so on one database. A driver whose work fails is reported and the next one still runs;
	 * the exit status is then 1.
	 */
	public static void main(String[] all) throws Exception {
		int exit = 0;
		// Set once, before the loop, so every driver built below sees these flags.
		CommunicationForI3FP.inI3FP = true;
		CommunicationForI3FP.inMain = true;
		MainThread.setMainThread(true);
		List<String> one = new ArrayList<String>();
		// The loop runs one step past the end. That extra step, like each "--", closes the current
		// group, so the last group runs without a trailing "--": for "-a x -- -b" the groups are
		// [-a, x] and [-b]. With no arguments at all, one driver is still built from an empty
		// list.
		for (int i = 0; i <= all.length; i++) {
			if (i < all.length && !all[i].equals("--")) {
				one.add(all[i]);
				continue;
			}
			Arguments arguments = new Arguments(one.toArray(new String[0]));
			// Registered before validate so the -action argument that picks the driver is not
			// refused as unknown.
			arguments.addValidArgument("action");
			ScriptDriver driver = new ScriptDriverFactory().getDriver(arguments, false);
			driver.setUserIdFroAuthenticationBypass(1);
			driver.setArguments(arguments);
			// getDriver and validate sit outside the try, so an exception from them leaves main
			// uncaught and later groups do not run. Only doWork failures are caught, printed and
			// turned into exit status 1.
			arguments.validate();
			try {
				driver.doWork();
			} catch (Exception e) {
				e.printStackTrace();
				exit = 1;
			}
			// The same list is reused for every group, so it is emptied before the next one
			// starts.
			one.clear();
		}
		System.exit(exit);
	}

	/**
	 * Runs this class's own main in the child JVM.
	 */
	private static int run(Path root, StringBuilder output, String... arguments) throws Exception {
		return run(root, output, CustomAlertsDriversTest.class, arguments);
	}

	/**
	 * Builds the child command from this JVM's java executable and class path. The root is passed
	 * both as I3_ROOT_FOLDER and as the working folder, so relative paths in the drivers resolve
	 * inside the copy. All the child's output, stderr included, is appended to output, and its
	 * exit status is returned.
	 */
	private static int run(Path root, StringBuilder output, Class<?> main, String... arguments) throws Exception {
		List<String> command = new ArrayList<String>();
		command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.add("-DI3_ROOT_FOLDER=" + root);
		command.add(main.getName());
		for (String argument : arguments) {
			command.add(argument);
		}
		Process process = new ProcessBuilder(command).directory(root.toFile()).redirectErrorStream(true).start();
		BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		// All output is read before waitFor, because a child that fills the pipe while nobody
		// reads it would block and waitFor would never return.
		for (String line = reader.readLine(); line != null; line = reader.readLine()) {
			output.append(line).append('\n');
		}
		return process.waitFor();
	}

	private static Path copyOfTheRoot(Path temp) throws Exception {
		Path target = temp.resolve("root");
		InstalledRoot.copy(target);
		return target;
	}

	/**
	 * Returns null when the zip has no member of that name, so callers can assert presence with a
	 * null check.
	 */
	private static String entry(Path zip, String name) throws Exception {
		try (ZipFile file = new ZipFile(zip.toFile())) {
			ZipEntry entry = file.getEntry(name);
			return entry == null ? null : new String(readAll(file, entry), "UTF-8");
		}
	}

	private static byte[] readAll(ZipFile file, ZipEntry entry) throws Exception {
		java.io.InputStream in = file.getInputStream(entry);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// read returns -1 at the end of the member, which stops the loop; each chunk of up to 4096
		// bytes is copied as it is read.
		for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	@Test
	void exportsClearsAndImportsTheCustomAlerts(@TempDir Path temp) throws Exception {
		Path root = copyOfTheRoot(temp);
		Path all = temp.resolve("all.zip");
		Path definitions = temp.resolve("definitions.zip");
		Path cleared = temp.resolve("cleared.zip");
		Path imported = temp.resolve("imported.zip");
		StringBuilder output = new StringBuilder();
		// Six groups run in one JVM: a full export with instance data, a definitions-only export,
		// a clean, an export of the cleaned state, an import of the full zip, and a final full
		// export to compare with the first.
		int exit = run(root, output, "-action", "export-alerts", "-output-file", all.toString(), "-include-instance-data", "true",
				"--", "-action", "export-alerts", "-output-file", definitions.toString(),
				"--", "-action", "clean-alerts",
				"--", "-action", "export-alerts", "-output-file", cleared.toString(),
				"--", "-action", "import-alerts", "-input-file", all.toString(),
				"--", "-action", "export-alerts", "-output-file", imported.toString(), "-include-instance-data", "true");
		assertEquals(0, exit, output.toString());

		String settings = entry(all, "MN_PUIS_INDICATOR_SETTINGS.csv");
		assertTrue(settings.contains("\"-99\",\"801\"") && settings.contains("\"2\",\"801\""), settings);
		assertTrue(entry(all, "userprograms.zip") != null);
		// Without -include-instance-data, the row pairing "2" with "801" is absent from the
		// settings file.
		assertEquals(false, entry(definitions, "MN_PUIS_INDICATOR_SETTINGS.csv").contains("\"2\",\"801\""));
		// After clean-alerts the indicators file holds a single line.
		assertEquals(1, entry(cleared, "MN_PUIN_INDICATORS.csv").split("\n").length);
		// The import restores the indicators exactly as the first export wrote them.
		assertEquals(entry(all, "MN_PUIN_INDICATORS.csv"), entry(imported, "MN_PUIN_INDICATORS.csv"));
		assertEquals(4, entry(imported, "PS_PUAM_ALERT_MATRIX.csv").split("\n").length);
	}

	@Test
	void anImportWhoseInputFileIsMissingClearsNothing(@TempDir Path temp) throws Exception {
		Path before = temp.resolve("before.zip");
		Path after = temp.resolve("after.zip");
		StringBuilder output = new StringBuilder();
		// Status 1 comes from the two imports: one lacks -input-file and the other names a file
		// that does not exist. Both fail inside doWork, so the final export still runs.
		assertEquals(1, run(copyOfTheRoot(temp), output, "-action", "export-alerts", "-output-file", before.toString(),
				"--", "-action", "import-alerts", "-clear", "true",
				"--", "-action", "import-alerts", "-clear", "true", "-input-file", temp.resolve("missing.zip").toString(),
				"--", "-action", "export-alerts", "-output-file", after.toString()));
		assertTrue(output.toString().contains("argument (-input-file) must be provided"), output.toString());
		assertTrue(output.toString().contains("missing.zip"), output.toString());
		// Equal indicators before and after show that neither failed import with -clear true
		// removed anything.
		assertEquals(entry(before, "MN_PUIN_INDICATORS.csv"), entry(after, "MN_PUIN_INDICATORS.csv"));
	}

	@Test
	void refusesAnArgumentThatTheDriverDoesNotKnow(@TempDir Path temp) throws Exception {
		StringBuilder output = new StringBuilder();
		assertEquals(1, run(copyOfTheRoot(temp), output, "-action", "clean-alerts", "-foo", "bar"));
		assertTrue(output.toString().contains("argument (foo) is not valid argument"), output.toString());
	}

	@Test
	void theCommandLineExportsForTheAdministratorOnly(@TempDir Path temp) throws Exception {
		// Unlike the other tests, the root is an empty folder, with a RunningListener running on
		// it for the two CliScript runs. The listener is stopped in finally before the zip is
		// read.
		Path root = Files.createDirectories(temp.resolve("root"));
		Path all = temp.resolve("all.zip");
		RunningListener listener = new RunningListener(root);
		try {
			StringBuilder output = new StringBuilder();
			String[] export = {"-action", "export-alerts", "-output-file", all.toString(), "-i3-user", "admin", "-i3-clear-password"};
			// The wrong password ends the run with status 1 and "Invalid password.". output keeps
			// accumulating, so the next assertion's message shows both runs.
			assertEquals(1, run(root, output, CliScript.class, append(export, "guest")));
			assertTrue(output.toString().contains("Invalid password."), output.toString());
			assertEquals(0, run(root, output, CliScript.class, append(export, "admin")), output.toString());
		} finally {
			listener.stop();
		}
		assertTrue(entry(all, "MN_PUIS_INDICATOR_SETTINGS.csv").contains("\"-99\",\"801\""));
	}

	/**
	 * Returns a copy one slot longer with value in the last slot; the given array is left
	 * unchanged.
	 */
	private static String[] append(String[] arguments, String value) {
		String[] all = java.util.Arrays.copyOf(arguments, arguments.length + 1);
		all[arguments.length] = value;
		return all;
	}
}
