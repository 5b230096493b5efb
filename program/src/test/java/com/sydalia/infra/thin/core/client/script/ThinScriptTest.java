/*
 * Each test starts ThinScript's main in a separate JVM on this test's class path, with the
 * temporary folder as its working directory and standard error merged into one output file, then
 * searches that output. The script's console input and its exit therefore act only on that child
 * process. The empty folder stands for an installation without its etc key stores or var folder
 * until the script creates them.
 */
package com.sydalia.infra.thin.core.client.script;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The thin agent's deploy script, run in its installation folder with the action as an argument:
 * quitting, the connection test without the installation's key stores, the support file, and an
 * action that the script does not offer.
 */
class ThinScriptTest {

	@TempDir
	Path folder;

	/**
	 * waitFor has no time limit here, unlike the two tests below that allow 60 seconds.
	 */
	private String run(String action) throws Exception {
		File output = folder.resolve("output.txt").toFile();
		new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				ThinScript.class.getName(), "-action", action).directory(folder.toFile()).redirectErrorStream(true)
				.redirectOutput(output).start().waitFor();
		return new String(Files.readAllBytes(output.toPath()), "UTF-8");
	}

	@Test
	void endsWhenTheUserQuits() throws Exception {
		String output = run(ThinScript.ACTION_QUIT);
		assertTrue(output.contains("Bye") && output.contains(ThinScript.RESULT_OK), output);
	}

	@Test
	void failsTheConnectionTestOfAFolderWithoutKeyStores() throws Exception {
		String output = run(ThinScript.ACTION_CONNECTION);
		assertTrue(output.contains("deploy has failed"), output);
		assertTrue(output.contains("etc/client.ks is missing"), output);
	}

	@Test
	void namesTheActionsItOffers() throws Exception {
		// An unknown action makes the script print the actions it offers, checked through the
		// connection action's name.
		String output = run("bogus");
		assertTrue(output.contains("action should be one of"), output);
		assertTrue(output.contains(ThinScript.ACTION_CONNECTION), output);
	}

	@Test
	void endsWhenTheInputEndsBeforeAnActionIsSelected() throws Exception {
		File output = folder.resolve("output.txt").toFile();
		Process script = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				ThinScript.class.getName()).directory(folder.toFile()).redirectErrorStream(true).redirectOutput(output).start();
		// Closing the child's standard input before any selection makes the script meet end of
		// input at its first read; the 60-second wait tells an ended script from one still
		// prompting, and destroyForcibly stops the child in either case.
		script.getOutputStream().close();
		boolean ended = script.waitFor(60, TimeUnit.SECONDS);
		script.destroyForcibly().waitFor();
		assertTrue(ended, "the script still asks for a selection");
		String text = new String(Files.readAllBytes(output.toPath()), "UTF-8");
		assertTrue(text.contains("deploy has failed") && text.contains("end of input reached"), text);
	}

	@Test
	void createsTheSupportFileWhenACommandWritesMuchErrorOutput() throws Exception {
		// The support commands run with ksh, so the test is skipped where /bin/ksh is missing.
		assumeTrue(new File("/bin/ksh").exists(), "the support commands run with ksh");
		// an uptime that writes 1 MB of errors, as a listing that meets many unreadable folders does
		Path uptime = Files.createDirectories(folder.resolve("bin")).resolve("uptime");
		// The fake uptime writes 1,000,000 bytes of 'e' to standard error: head takes that many
		// zero bytes and tr turns each one into e.
		Files.write(uptime, "#!/bin/sh\nhead -c 1000000 /dev/zero | tr '\\0' e >&2\n".getBytes("UTF-8"));
		uptime.toFile().setExecutable(true);
		ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				ThinScript.class.getName(), "-action", ThinScript.ACTION_SUPPORT).directory(folder.toFile()).redirectErrorStream(true)
				.redirectOutput(folder.resolve("output.txt").toFile());
		// The bin folder goes ahead of the inherited PATH so the script finds the fake uptime
		// first.
		builder.environment().put("PATH", uptime.getParent() + ":" + System.getenv("PATH"));
		Process script = builder.start();
		boolean ended = script.waitFor(60, TimeUnit.SECONDS);
		script.destroyForcibly().waitFor();
		assertTrue(ended, "the support collection still waits for a command");
		// The support file is looked for as var/support.zip under the working folder.
		assertTrue(folder.resolve("var/support.zip").toFile().exists());
	}
}
