/*
 * Command-line tool that compiles each named JasperReports XML design into a .jasper file,
 * printing the time per file; the whole run stops with exit code 1 at the first failure.
 */
package com.sydalia.fs.repgen.jasper;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;

public class CompileUtil {

	public CompileUtil() {
		super();
	}

	public static void main(String[] args) {

		if (args.length == 0) {
			usage();
			return;
		}

		// Each argument is a design name relative to inputPath, given without the .xml extension;
		// the settings inputPath and outputPath point the folders at this machine.
		String inputPath = System.getProperty("inputPath", "C:\\PerForce\\Infrastructure_Group\\PIF\\9.0\\foresight\\src\\reports\\jasper design\\");
		String outputPath = System.getProperty("outputPath", "C:\\PerForce\\Infrastructure_Group\\PIF\\9.0\\foresight\\files\\psfs_focal_ALL\\products\\foresight\\etc\\reports\\jasper_design\\");

		for (int k = 0; k < args.length; k++) {
			try {
				long start = System.currentTimeMillis();

				// Keeps only the part after the last backslash, so outputs land flat in
				// outputPath; e.g. "sub\\CAProfileMain" reads sub\\CAProfileMain.xml and writes
				// CAProfileMain.jasper.
				String fileName = args[k].substring(args[k].lastIndexOf('\\') + 1);

				JasperCompileManager.compileReportToFile(inputPath + args[k] + ".xml", outputPath + fileName + ".jasper");

				// The elapsed time is in milliseconds.
				System.err.println("Compile time of " + args[k] + ": " + (System.currentTimeMillis() - start));

			} catch (JRException e) {
				e.printStackTrace();
				System.exit(1);
			} catch (Exception e) {
				System.err.println("========>" + e.getMessage());
				e.printStackTrace();
				System.exit(1);
			} catch (Error e) {
				System.err.println("========>" + e.getMessage());
				e.printStackTrace();
				System.exit(1);
			}
		}

		System.err.println("Done");
		// Exit code 0 is reached only when every argument compiled.
		System.exit(0);
	}

	private static void usage() {
		System.out.println("ComileUtil usage:");
		System.out.println("\tjava ComileUtil file1 ... filen ");
	}
}
