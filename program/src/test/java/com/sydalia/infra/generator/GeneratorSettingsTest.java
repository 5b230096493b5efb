/*
 * Each generator test writes a parameters file into the listener's copy of the root and runs the
 * generator's main in a child JVM with that copy as its working directory. It requires exit code 0
 * and the expected lines in the captured output, and then reads the database through the listener
 * with the main-thread flag set. All the files name the one technology that CONSTS describes. The
 * last two tests build the generators in this JVM to check that they refuse bad parameter files.
 */
package com.sydalia.infra.generator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.infra.db.DbLocationDefinition;
import com.sydalia.infra.db.DbLocationDefinitions;
import com.sydalia.infra.db.DbSlaRules;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.util.dbms.RunningListener;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.poi.hssf.extractor.ExcelExtractor;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * GeneratorSettings, started by its main in a JVM of its own, adds location, grouping and SLA
 * definitions with their rules through the focal point's listener (another JVM, on a copy of the
 * installed root with a free loopback port), and deletes them again when asked; GeneratorScript
 * adds environments, servers and instances the same way.
 */
class GeneratorSettingsTest {

	/**
	 * The only technology the parameter files can name: JE, with tier 1 named J2EE of type AS; a
	 * code it lacks, such as OR, is refused.
	 */
	private static final String CONSTS = "<consts><technology><technology-code>JE</technology-code><product-code>JE</product-code>"
			+ "<apptier-id>1</apptier-id><apptier-name>J2EE</apptier-name><apptier-type>AS</apptier-type></technology></consts>";

	/**
	 * One listener and one copy of the root serve every test of the class, so rows written by one
	 * generator run stay for the others.
	 */
	@RegisterExtension
	static final RunningListener.ForTheClass listener = new RunningListener.ForTheClass();

	/**
	 * The last argument names the output file and the rest are the main class and its arguments,
	 * so ("X", "a.xml", "a.out") gives six command entries ending in X and a.xml. The root
	 * property is the working directory, which is the root's copy. Standard error is merged into
	 * the output file.
	 */
	private static Process java(String... mainArgsAndOutput) throws Exception {
		String[] command = new String[mainArgsAndOutput.length + 3];
		command[0] = System.getProperty("java.home") + "/bin/java";
		command[1] = "-DI3_ROOT_FOLDER=.";
		command[2] = "-cp";
		command[3] = System.getProperty("java.class.path");
		System.arraycopy(mainArgsAndOutput, 0, command, 4, mainArgsAndOutput.length - 1);
		return new ProcessBuilder(command).directory(listener.root.toFile()).redirectErrorStream(true)
				.redirectOutput(listener.root.resolve(mainArgsAndOutput[mainArgsAndOutput.length - 1]).toFile()).start();
	}

	/**
	 * Writes name.xml with technology JE and the given parameters, runs GeneratorSettings on it,
	 * and returns the whole text of name.out.
	 */
	private static String generate(String name, String parameters) throws Exception {
		Files.write(listener.root.resolve(name + ".xml"), ("<generator><parameters><technology-code>JE</technology-code>" + parameters
				+ "</parameters>" + CONSTS + "</generator>").getBytes(StandardCharsets.UTF_8));
		Process generator = java(GeneratorSettings.class.getName(), name + ".xml", name + ".out");
		assertEquals(0, generator.waitFor());
		return new String(Files.readAllBytes(listener.root.resolve(name + ".out")), StandardCharsets.UTF_8);
	}

	/** The checks read the main's database through the listener, as the main thread does. */
	@Test
	void addsDefinitionsWithTheirRulesAndReplacesThemWhenAskedToDeleteTheExistingOnes() throws Exception {
		MainThread.setMainThread(true);
		try {
			generateAndCheck();
		} finally {
			// The flag is cleared even when a check fails, so later tests do not run as the main
			// thread.
			MainThread.setMainThread(false);
		}
	}

	private static void generateAndCheck() throws Exception {
		// Two definitions with three rules each should give two locations and six SLA rules.
		String output = generate("two", "<definitions-number>2</definitions-number><rules-number-per-def>3</rules-number-per-def>");
		assertTrue(output.contains("Sla added - Generated sla 2") && output.contains("handling done"), output);
		assertEquals(2, DbLocationDefinitions.loadAll(false).size());
		assertEquals(6, DbSlaRules.loadAll().size());

		// The second run first deletes the existing definitions, so only one location is left,
		// holding the single rule of this run.
		output = generate("again", "<definitions-number>1</definitions-number><rules-number-per-def>1</rules-number-per-def>"
				+ "<delete-existing-defs>true</delete-existing-defs>");
		assertTrue(output.contains("Existing Grouping deleted") && output.contains("handling done"), output);
		DbLocationDefinitions locations = DbLocationDefinitions.loadAll(false);
		assertEquals(1, locations.size());
		DbLocationDefinition location = locations.get(0);
		assertEquals("Generated location 1", location.getName());
		assertEquals(1, location.getRules(false).size());
		assertEquals(3, DbLocationDefinitions.loadAll(true).size());
	}

	/**
	 * GeneratorScript adds environments, a server with its listener's installation, and an instance in a tier; a second run adds new ones.
	 * The command line's environments list and inventory report show those instances, which are in no cluster.
	 */
	@Test
	void generatesEnvironmentsAServerAndAnInstanceThatTheCommandLineLists() throws Exception {
		// The script asks for one instance prefixed store, two environments, and servers prefixed
		// gen.
		Files.write(listener.root.resolve("script.xml"), ("<generator><parameters><technology-code>JE</technology-code><instances-prefix>store</instances-prefix>"
				+ "<instances-amount>1</instances-amount><environments-amount>2</environments-amount><server-prefix>gen</server-prefix>"
				+ "</parameters>" + CONSTS + "</generator>").getBytes(StandardCharsets.UTF_8));
		// The same file is run twice into separate output files, and each run must exit with 0 and
		// report that it is done.
		for (String run : new String[] {"script.out", "again.out"}) {
			assertEquals(0, java(GeneratorScript.class.getName(), "script.xml", run).waitFor());
			String output = new String(Files.readAllBytes(listener.root.resolve(run)), StandardCharsets.UTF_8);
			assertTrue(output.contains("handling script.xml done"), output);
		}
		MainThread.setMainThread(true);
		try {
			// the second run numbers its server and instance after the first run's
			assertEquals("gen_00002", Utils.selectQuery("select max(SERVER_NAME) from IN_SERVERS where SERVER_NAME like 'gen_%'"));
			assertEquals("store_00002", Utils.selectQuery("select max(INSTANCE_NAME) from IN_INSTANCES where INSTANCE_NAME like 'store_%'"));
			assertEquals("2", Utils.selectQuery("select count(*) from IN_ENVIRONMENTS where ENVIRONMENT_NAME in ('Env_00001', 'Env_00002')"));
			// The server of the first run has an installation of type INBA, and its instance joins
			// the J2EE tier that CONSTS gives JE.
			assertEquals("INBA", Utils.selectQuery("select INSTALLATION_TYPE_CODE from IN_INSTALLATIONS join IN_SERVERS on SERVER_ID = INSTALLATION_SERVER"
					+ " where SERVER_NAME = 'gen_00001'"));
			assertEquals("J2EE", Utils.selectQuery("select APPTIER_NAME from IN_INSTANCES join IN_INSTANCES_APPTIERS on CONNECTION_INSTANCE = INSTANCE_ID"
					+ " join IN_APPTIERS on APPTIER_ID = CONNECTION_APPTIER where INSTANCE_NAME = 'store_00001'"));
		} finally {
			MainThread.setMainThread(false);
		}
		// Runs the command line on the root's copy; on failure, the listener's output becomes the
		// assertion's message.
		assertEquals(0, listener.cli(listener.root, "-action", "environments-list", "-output-file", "environments.xml"), listener.output);
		String listed = new String(Files.readAllBytes(listener.root.resolve("environments.xml")), StandardCharsets.UTF_8);
		assertTrue(listed.contains("<INSTANCE_NAME>store_00002</INSTANCE_NAME>"), listed);
		assertEquals(0, listener.cli(listener.root, "-action", "inventory-report", "-output-file", "inventory.xls"), listener.output);
		try (InputStream in = Files.newInputStream(listener.root.resolve("inventory.xls"))) {
			// ExcelExtractor flattens the sheet into tab-separated text, so one row reads as
			// instance, technology and server between tabs.
			String report = new ExcelExtractor(new HSSFWorkbook(in)).getText();
			assertTrue(report.contains("store_00002\tJE\tgen_00002"), report);
		}
	}

	@Test
	void refusesAParametersFileWithoutTheNumberOfDefinitions() throws Exception {
		// The technology code is a star and definitions-number is missing, so the constructor
		// refuses the file before any work starts.
		Path file = Files.write(listener.root.resolve("none.xml"), ("<generator><parameters><technology-code>*</technology-code>"
				+ "<rules-number-per-def>1</rules-number-per-def></parameters>" + CONSTS + "</generator>").getBytes(StandardCharsets.UTF_8));
		Exception e = assertThrows(Exception.class, () -> new GeneratorSettings(file.toString()));
		assertTrue(e.getMessage().startsWith("definitions-number parameter is missing"), e.getMessage());
	}

	@Test
	void refusesATechnologyCodeThatNoConstDescribes() throws Exception {
		Path file = Files.write(listener.root.resolve("unknown.xml"), ("<generator><parameters><technology-code>OR</technology-code></parameters>"
				+ CONSTS + "</generator>").getBytes(StandardCharsets.UTF_8));
		// CONSTS describes only JE, so GeneratorScript's constructor refuses OR and names it in
		// the message.
		Exception e = assertThrows(Exception.class, () -> new GeneratorScript(file.toString()));
		assertEquals("technology (OR) not found", e.getMessage());
	}
}
