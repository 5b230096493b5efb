/*
 * Runs the command line's settings actions against a listener started once for the class, writing
 * input files into its root and reading exports and backups back from there. For each dialog, a
 * test imports good settings and then a file that breaks a rule. It checks the refusal's message
 * and the backup that the refused import wrote, which holds what the first import added. It then
 * imports an edited export and exports again. Files are compared after the whitespace between tags
 * is removed, so indentation doesn't matter but quoting, attribute order and spacing inside tags
 * do.
 */
package com.sydalia.infra.cli.drivers.settingsadmin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.shared.util.dbms.RunningListener;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.function.UnaryOperator;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * The command line's import-settings and export-settings of the definition dialogs (locations,
 * grouping, SLA), run from the root of a running focal point: an import first backs up the
 * definitions as they stand, through the dialog's export, then adds the file's definitions, or
 * refuses a file that breaks a rule of its dialog; an export writes them in the import's form, and
 * an edited export imports back over the definitions that it names.
 */
class DialogSettingsExportImportTest {

	/**
	 * The listener's root is the CLI's working folder, where the settings files are written and
	 * infra/cli2/backups is read.
	 */
	@RegisterExtension
	static final RunningListener.ForTheClass listener = new RunningListener.ForTheClass();

	private static String cli(int exit, String action, String dialog, String file) throws Exception {
		// A wrong exit code fails with the CLI's output as the message; the settings file name is
		// taken relative to the root.
		assertEquals(exit, listener.cli(listener.root, "-action", action, "-dialog", dialog, "-settingsfile", file), listener.output);
		return listener.output;
	}

	private static String read(Path file) throws Exception {
		// Removes only the whitespace between tags, so an indented export equals the one-line
		// strings that the tests expect.
		return new String(Files.readAllBytes(file), StandardCharsets.UTF_8).replaceAll(">\\s+<", "><");
	}

	/**
	 * Imports the settings, then the settings with a mistake, which are refused: returns the refused
	 * import's output and the backup that it wrote first, the export of what the first import added.
	 */
	private static String[] importThenRefuse(String dialog, String settings, String mistake) throws Exception {
		Files.write(listener.root.resolve(dialog + ".xml"), settings.getBytes(StandardCharsets.UTF_8));
		cli(0, "import-settings", dialog, dialog + ".xml");
		Files.write(listener.root.resolve(dialog + "_bad.xml"), mistake.getBytes(StandardCharsets.UTF_8));
		String refused = cli(1, "import-settings", dialog, dialog + "_bad.xml");
		Path backups = listener.root.resolve("infra/cli2/backups");
		String[] names = backups.toFile().list((folder, name) -> name.startsWith(dialog + "_settings_"));
		// The last backup in name order is taken as the newest, which holds only as long as the
		// names sort by when they were written.
		Arrays.sort(names);
		return new String[] {refused, read(backups.resolve(names[names.length - 1]))};
	}

	/** Exports the dialog, imports the export as the function edits it, and exports again: the edited export. */
	private static void importEditedExport(String dialog, UnaryOperator<String> edit) throws Exception {
		cli(0, "export-settings", dialog, dialog + "_export.xml");
		String edited = edit.apply(read(listener.root.resolve(dialog + "_export.xml")));
		Files.write(listener.root.resolve(dialog + "_edited.xml"), edited.getBytes(StandardCharsets.UTF_8));
		cli(0, "import-settings", dialog, dialog + "_edited.xml");
		cli(0, "export-settings", dialog, dialog + "_export.xml");
		// The export file is overwritten, and the second export must equal the edited text
		// exactly, so an edit has to keep the export's own form.
		assertEquals(edited, read(listener.root.resolve(dialog + "_export.xml")));
	}

	@Test
	void locationsKeepTheirRangesAndMayNotOverlap() throws Exception {
		String[] answers = importThenRefuse("locations", "<locations><location name='London' proxy_alias='main'>"
				+ "<ip from='10.1.0.0' to='10.1.255.255'/><ip from='10.3.0.0' to='10.3.0.255'/></location>"
				+ "<location name='Paris' proxy_alias='*'><ip from='10.2.0.0' to='10.2.255.255'/></location></locations>",
				"<locations><location name='Rome' proxy_alias='main'><ip from='10.9.0.0' to='10.9.0.255'/><ip from='10.9.0.128' to='10.9.1.0'/>"
						+ "</location></locations>");
		assertTrue(answers[0].contains("There is a range collision"), answers[0]);
		// The backup shows single quotes written as double quotes, and empty tags written with a
		// space before />.
		assertEquals("<locations><location name=\"London\" proxy_alias=\"main\"><ip from=\"10.1.0.0\" to=\"10.1.255.255\" />"
				+ "<ip from=\"10.3.0.0\" to=\"10.3.0.255\" /></location><location name=\"Paris\" proxy_alias=\"*\"><ip from=\"10.2.0.0\" to=\"10.2.255.255\" />"
				+ "</location></locations>", answers[1]);

		cli(0, "export-settings", "locations", "locations_out.xml");
		assertEquals(answers[1], read(listener.root.resolve("locations_out.xml")));
		importEditedExport("locations-full", export -> export.replace("10.3.0.255", "10.3.1.255"));
	}

	@Test
	void aLocationOfEveryProxyMayNotOverlapALocationOfOneProxy() throws Exception {
		Files.write(listener.root.resolve("locations_mixed.xml"), ("<locations><location name='Oslo' proxy_alias='*'><ip from='10.5.0.0' to='10.5.0.255'/>"
				+ "</location><location name='Lima' proxy_alias='main'><ip from='10.5.0.128' to='10.5.1.255'/></location></locations>")
				.getBytes(StandardCharsets.UTF_8));
		String refused = cli(1, "import-settings", "locations", "locations_mixed.xml");
		assertTrue(refused.contains("The location Oslo contains an ip range 10.5.0.0-10.5.0.255 which overlaps with the location Lima"), refused);
	}

	@Test
	void groupsKeepTheirRulesAndARuleBelongsToOneGroup() throws Exception {
		String[] answers = importThenRefuse("grouping", "<grouping><group name='Shop servers' entity='server' technology='JE' proxy_alias='main'>"
				+ "<rule name='app-host' RULE_FOR_SLA='T' RULE_FOR_VOLUME='F'/><rule name='db*' RULE_CUSTOM1='2'/></group>"
				+ "<group name='Billing servers' entity='server' technology='JE' proxy_alias='main'><rule name='billing-host'/></group></grouping>",
				"<grouping><group name='Other servers' entity='server' technology='JE' proxy_alias='main'><rule name='app-host'/></group></grouping>");
		// app-host already belongs to Shop servers, so a group that names it again is refused.
		assertTrue(answers[0].contains("Rule app-host of Other servers already exists in Shop servers."), answers[0]);
		// Rules are exported as identifier elements with every attribute filled: a missing
		// RULE_FOR_SLA or RULE_FOR_VOLUME becomes T, and a missing custom field becomes empty.
		assertEquals("<grouping><group name=\"Shop servers\" entity=\"server\" technology=\"JE\" proxy_alias=\"main\">"
				+ "<identifier name=\"app-host\" RULE_FOR_SLA=\"T\" RULE_FOR_VOLUME=\"F\" RULE_CUSTOM1=\"\" RULE_CUSTOM2=\"\" RULE_CUSTOM3=\"\" />"
				+ "<identifier name=\"db*\" RULE_FOR_SLA=\"T\" RULE_FOR_VOLUME=\"T\" RULE_CUSTOM1=\"2\" RULE_CUSTOM2=\"\" RULE_CUSTOM3=\"\" /></group>"
				+ "<group name=\"Billing servers\" entity=\"server\" technology=\"JE\" proxy_alias=\"main\"><identifier name=\"billing-host\" "
				+ "RULE_FOR_SLA=\"T\" RULE_FOR_VOLUME=\"T\" RULE_CUSTOM1=\"\" RULE_CUSTOM2=\"\" RULE_CUSTOM3=\"\" /></group></grouping>", answers[1]);
		// The edit moves every group to all proxies and turns app-host's volume flag to T.
		importEditedExport("grouping", export -> export.replace("\"main\"", "\"*\"").replace("RULE_FOR_VOLUME=\"F\"", "RULE_FOR_VOLUME=\"T\""));
	}

	@Test
	void slasKeepTheirThresholdsAndNeedAKnownActivityType() throws Exception {
		String[] answers = importThenRefuse("sla", "<slas><sla name='Checkout' entity='TRAN' technology='JE' sla-type='S' activity-type='T' red='5' "
				+ "yellow='3' proxy_alias='main'><rule name='checkout'/><rule name='pay*'/></sla><sla name='Search' entity='TRAN' technology='JE' "
				+ "sla-type='R' activity-type='T' red='9' yellow='4' proxy_alias='*'><rule name='search'/></sla></slas>",
				"<slas><sla name='Cart' entity='TRAN' technology='JE' sla-type='S' activity-type='1' red='5' yellow='3' proxy_alias='main'>"
						+ "<rule name='cart'/></sla></slas>");
		// activity-type 1 is refused, while T was accepted for both SLAs of the first import.
		assertTrue(answers[0].contains("must include a valid activity type"), answers[0]);
		// The export adds an empty not-responding attribute to each SLA.
		assertEquals("<slas><sla name=\"Checkout\" entity=\"TRAN\" technology=\"JE\" sla-type=\"S\" activity-type=\"T\" red=\"5\" yellow=\"3\" "
				+ "not-responding=\"\" proxy_alias=\"main\"><identifier name=\"checkout\" /><identifier name=\"pay*\" /></sla>"
				+ "<sla name=\"Search\" entity=\"TRAN\" technology=\"JE\" sla-type=\"R\" activity-type=\"T\" red=\"9\" yellow=\"4\" not-responding=\"\" "
				+ "proxy_alias=\"*\"><identifier name=\"search\" /></sla></slas>", answers[1]);
		// The edit adds a second rule, find, to Search.
		importEditedExport("sla", export -> export.replace("<identifier name=\"search\" />", "<identifier name=\"search\" /><identifier name=\"find\" />"));
	}
}
