package com.sydalia.javaperf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

/**
 * For tests of the agent's mains, which end their JVM or keep state in it: a copy of the build's
 * installed home in a test's folder, and a JVM of their own to run a main in.
 */
public class InstalledHome {

	/** Copies the build's home (indepth.j2ee.home) to dir/j2ee and returns that copy. */
	public static File copy(File dir) throws Exception {
		// The property must be set: Paths.get throws on null.
		Path from = Paths.get(System.getProperty("indepth.j2ee.home"));
		File home = new File(dir, "j2ee");
		try (Stream<Path> files = Files.walk(from)) {
			// Files.walk gives each folder before its contents, and from itself first, so home
			// exists before anything is copied into it.
			for (Path file : (Iterable<Path>) files::iterator) {
				Path to = home.toPath().resolve(from.relativize(file).toString());
				if (Files.isDirectory(file)) Files.createDirectories(to);
				else Files.copy(file, to);
			}
		}
		return home;
	}

	/** Runs a main in a JVM of its own with the tests' class path; returns its exit code and output. */
	public static Object[] run(String[] options, String mainClass, String... arguments) throws Exception {
		List command = new ArrayList();
		command.add(System.getProperty("java.home") + "/bin/java");
		command.add("-cp");
		command.add(System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")));
		command.addAll(Arrays.asList(options));
		command.add(mainClass);
		command.addAll(Arrays.asList(arguments));
		// Unlike FocalPoint.run, the child keeps this JVM's working directory.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		InputStream in = process.getInputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) output.write(buffer, 0, n);
		// Index 0 is the exit code, index 1 the output, decoded with the platform charset; waits
		// with no limit.
		return new Object[] { Integer.valueOf(process.waitFor()), output.toString() };
	}
}
