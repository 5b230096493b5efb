/*
 * Command-line front end that turns option pairs into settings on a ModRT and runs it to build the
 * JAR. Every option takes exactly one following value, and main walks the arguments two at a time.
 * A missing value or an unknown option aborts with the usage text before ModRT is created.
 */
package com.sydalia.javaperf.apl.tools.modrt;

import com.sydalia.javaperf.util.Pattern;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

/**
 * Produces a JAR file containing APL classes that replace core Java API classes.
 * 
 */
public class Main {

	public static void main(String[] arguments) throws Exception {
		String rtJARPath = "rtdiag.jar";
		String executablePath = null;
		String diag = "false";
		long leaveInPlace = 0;
		long lastModified = 0;
		List modifications = new LinkedList();
		
		try {
			// A null array counts as no arguments, so all defaults apply: rtdiag.jar as output,
			// diagnostic "false", and size and timestamp 0.
			int argc = (arguments != null)? arguments.length : 0;
			for (int i = 0; i < argc;) {
				if ("-o".equals(arguments[i])) {
					if (i + 1 >= argc) { throw new CommandException(); }
					rtJARPath = arguments[i + 1];
					
					// Make sure the path exists
					File directory = new File(rtJARPath).getParentFile();
					// Parent directories are created as soon as the option is read, even if a
					// later argument is rejected; a bare file name has no parent, so nothing is
					// created for it.
					if (directory != null) { directory.mkdirs(); }
					
					i += 2;
				}
				else if ("--executable-path".equals(arguments[i])) {
					if (i + 1 >= argc) { throw new CommandException(); }
					executablePath = arguments[i+1];
					i += 2;
				}
				else if ("--executable-size".equals(arguments[i])) {
					if (i + 1 >= argc) { throw new CommandException(); }
					// A non-numeric value throws NumberFormatException, which is not a
					// CommandException and so leaves main without printing usage.
					leaveInPlace = Long.parseLong(arguments[i+1]);
					i += 2;
				}
				else if ("--executable-timestamp".equals(arguments[i])) {
					if (i + 1 >= argc) { throw new CommandException(); }
					lastModified = Long.parseLong(arguments[i+1]);
					i += 2;
				}
				else if ("--diagnostic".equals(arguments[i])) {
					if (i + 1 >= argc) { throw new CommandException(); }
					diag = arguments[i+1];
					i += 2;
				}
				else if ("--modify".equals(arguments[i])) {
					if (i + 1 >= argc) { throw new CommandException(); }
					// The option can be repeated: for "--modify a --modify b" both patterns are
					// kept, in command-line order.
					modifications.add(new Pattern(arguments[i+1]));
					i += 2;
				}
				else {
					throw new CommandException();
				}
			}
		}
		catch (CommandException cause) {
			usage();
			return;
		}
		
		ModRT modRT = new ModRT(new File(rtJARPath));
		modRT.setExecutablePath(executablePath);
		modRT.setExecutableTimestamp(lastModified);
		modRT.setExecutableSize(leaveInPlace);
		modRT.setDiagnostic(diag);
		// With no --modify given, setModifications is not called and ModRT keeps whatever it holds
		// by default.
		if (modifications.size() > 0) { modRT.setModifications(modifications); }
		modRT.execute();
	} 
	
	/**
	 * Print out the help menu to explain how to run the <code>Main</code> application.
	 */
	private static void usage() {
		System.err.println("usage: java " + ((mainClass != null)? mainClass : (mainClass = classForName("com.sydalia.javaperf.apl.tools.modrt.Main"))).getName() + " [options]");
		System.err.println("options:");
		System.err.println("  -o <rtjar>  The name of the JAR file with the patched classes.");
	}
	
	static Class mainClass;
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		}
		catch (ClassNotFoundException cause) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(cause);
		}
	}
}
