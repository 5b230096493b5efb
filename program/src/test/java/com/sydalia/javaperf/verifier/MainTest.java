/*
 * Runs the verifier's Main against a j2ee home in a temporary directory. It uses the script,
 * errors and diagnostics files from the shipped j2ee tree and the Console output mode. verify
 * collects System.err, where the report goes, and restores both standard streams afterwards. The
 * after-each method clears the indepth.j2ee.home bootstrap property, so the next test does not see
 * this home.
 */
package com.sydalia.javaperf.verifier;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Writer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the verifier with the shipped script, errors and diagnostics against a j2ee home made for the test.
 */
class MainTest {

	/**
	 * The path is relative, so it resolves against the working directory of the test run.
	 */
	static final File SHIPPED = new File("../006_javaperf/src/main/j2ee");

	@TempDir
	File home;

	@AfterEach
	void forgetHome() {
		BootstrapProperties.getInstance().getProperties().remove("indepth.j2ee.home");
	}

	@Test
	void shippedScriptReportsTheAplFilesAndPasses() throws Exception {
		// Files under etc/apl and config/jvm1, which the shipped script's report is expected to
		// list.
		write("etc/apl/rules.xml", "<rules/>");
		write("config/jvm1/apl.xml", "<apl/>");

		// The shipped script passes when these files are present.
		String report = verify(new File(SHIPPED, "config/verifier/verifier.xml"));

		assertTrue(report.contains("[Beginning File " + new File(home, "etc/apl/rules.xml").getAbsolutePath()), report);
		assertTrue(report.contains(new File(home, "config/jvm1/apl.xml").getAbsolutePath()), report);
		assertTrue(report.contains("Verifier 'APL_FILES' Passed"), report);
		assertTrue(report.contains("[Overall Results] Passed"), report);
	}

	@Test
	void aVerifierClassThatIsMissingIsReportedAsVer001() throws Exception {
		// A script with the simple initial verifier and a second verifier whose class does not
		// exist.
		File script = write("verifier.xml", "<j2ee-verifier><verifiers>"
			+ "<verifier id='initial_verifier' type='AGNOSTIC' class='com.sydalia.javaperf.verifier.verifiers.bootstrap.SimpleInitialVerifier'>"
			+ "<argument name='HostVerifierType' value='AGNOSTIC'/></verifier>"
			+ "<verifier id='typo' type='JECOL' class='com.sydalia.javaperf.verifier.verifiers.apl.NoSuchVerifier'/>"
			+ "</verifiers></j2ee-verifier>");

		String report = verify(script);

		// VER001 is the code reported for the missing class, and the message names that class.
		assertTrue(report.contains("VER001"), report);
		assertTrue(report.contains("Can't find class 'com.sydalia.javaperf.verifier.verifiers.apl.NoSuchVerifier'"), report);
	}

	private String verify(File script) {
		// the console reporter writes to System.err, and silences System.out and System.err for the rest of the run
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Only System.err is replaced, but both streams are saved, so both can be restored.
		System.setErr(new PrintStream(buffer, true));
		try {
			Main.main(new String[] {"--script-url", script.getAbsolutePath(), "--indepth-j2ee-home", home.getAbsolutePath(),
				"--errors-url", new File(SHIPPED, "install/config/InstallerResources.xml").getAbsolutePath(),
				"--diagnostics-url", new File(SHIPPED, "config/verifier/diagnostics.xml").getAbsolutePath(),
				"--output-mode", "Console"});
		} finally {
			// Restoring in finally puts the streams back even when Main throws.
			System.setOut(out);
			System.setErr(err);
		}
		return buffer.toString();
	}

	private File write(String path, String text) throws IOException {
		File file = new File(home, path);
		file.getParentFile().mkdirs();
		// FileWriter uses the platform default encoding, and the finally block closes it even when
		// writing fails.
		Writer writer = new FileWriter(file);
		try {
			writer.write(text);
		} finally {
			writer.close();
		}
		return file;
	}
}
