package com.sydalia.shared.util.logger;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * The out log of a product's Java process: the file that its standard output and error go to.
 */
public class ProductJavaLog {

	/**
	 * Sends System.out and System.err to the end of the file, making its folder when missing.
	 * @throws PssInternalException when the file cannot be opened; the streams are left as they were
	 */
	public static void setOutLogPath(String outLogPath) throws PssInternalException {
		try {
			File file = new File(outLogPath);
			// A bare file name has no parent, so no folder is made and the file goes in the
			// working folder.
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			// Appends, so earlier output is kept. Autoflush writes each println to the file at
			// once, and out and err share the stream, so their lines stay in order.
			PrintStream out = new PrintStream(new FileOutputStream(file, true), true);
			System.setOut(out);
			System.setErr(out);
		} catch (IOException e) {
			throw new InfraException(e, "cannot open the out log " + outLogPath);
		}
	}
}
