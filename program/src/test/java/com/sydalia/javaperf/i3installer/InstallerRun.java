/*
 * Starts a main class in a child JVM with this JVM's java and class path. It feeds the child a
 * given standard input from a temporary file and returns the exit code with standard output and
 * error merged into one string. Tests use run for the installer mains and recordingScript for
 * shell scripts that log their calls into a file the test then reads.
 */
package com.sydalia.javaperf.i3installer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Runs an installer main in a JVM of its own (they read standard input and some end the JVM). */
final class InstallerRun {

	final int exitCode;
	final String output;

	private InstallerRun(int exitCode, String output) {
		this.exitCode = exitCode;
		this.output = output;
	}

	static InstallerRun run(File dir, String input, Class<?> main, String... args) throws Exception {
		List<String> command = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
			"-cp", System.getProperty("java.class.path"), main.getName()));
		command.addAll(Arrays.asList(args));
		// The input file is created in dir, which is also the child's working folder.
		File in = File.createTempFile("stdin", ".txt", dir);
		Files.write(in.toPath(), input.getBytes(StandardCharsets.UTF_8));
		// With error merged into output, one reader drains both streams. Reading everything before
		// waitFor keeps the child from blocking on a full pipe.
		Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).redirectInput(in).start();
		String output = new String(readAll(process), StandardCharsets.UTF_8);
		return new InstallerRun(process.waitFor(), output);
	}

	private static byte[] readAll(Process process) throws Exception {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// The loop ends when read returns -1 at the end of the stream.
		for (int n; (n = process.getInputStream().read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/** A script that appends its name and arguments to the log. */
	static void recordingScript(File dir, String name, File log) throws Exception {
		// Logs the file name without .sh, so bin/startCollector.sh writes startCollector followed
		// by its arguments.
		File script = PatchUpdateTest.write(dir, name, "#!/bin/sh\necho " + new File(name).getName().replace(".sh", "") + " \"$@\" >> '" + log + "'\n");
		script.setExecutable(true);
	}
}
