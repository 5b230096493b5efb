/*
 * Stand-in for the JDK 6 internal class sun.security.tools.KeyTool, which later JDKs no longer
 * hold. main runs the keytool program of the running JDK with the same arguments and fails when
 * it fails. Under a JDK 9 or later runtime the package belongs to java.base, so this class loads
 * only under a JDK 8 runtime.
 */
package sun.security.tools;

import java.io.File;

public class KeyTool
{
	public static void main(String[] args) throws Exception
	{
		String[] command = new String[args.length + 1];
		command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
		System.arraycopy(args, 0, command, 1, args.length);
		// Runs keytool as a separate process, where the JDK 6 class ran it inside this JVM.
		Process process = new ProcessBuilder(command).inheritIO().start();
		int exitCode = process.waitFor();
		if (exitCode != 0)
			throw new Exception("keytool ended with exit code " + exitCode);
	}
}
