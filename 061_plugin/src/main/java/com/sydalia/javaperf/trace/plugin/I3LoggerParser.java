/*
 * Reads I3 Logger output, either from files named on the command line or from standard input, and
 * rewrites each multi-line record as one line on standard output. convertFile scans the input line
 * by line. The ID and Time lines each print a bracketed prefix without ending the output line, and
 * the Msg line completes that output line. The body lines that follow are then copied up to the
 * separator. main only picks the input streams and hands each one to convertFile, which closes it
 * when done.
 */
package com.sydalia.javaperf.trace.plugin;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class I3LoggerParser {

    private static final String LEVEL_IDENTIFIER = "ID        :";
    private static final String TIMESTAMP_IDENTIFIER = "Time      :";
    private static final String MSG_IDENTIFIER = "Msg       :";
    /**
     * Separator that ends a message body; it must match the whole line exactly, including having
     * no trailing blanks.
     */
    private static final String END_OF_MSG_MARKER = "========================================";

    /**
     * Converts the stream at the given <code>InputStream</code> to a single
     * line format and prints it to <code>stdout</code>
     */
    public static void convertFile(InputStream inputStream) {
	BufferedReader inputReader = null;
	try {
	    inputReader = new BufferedReader(new InputStreamReader(inputStream));
	    String line;
	    while ((line = inputReader.readLine()) != null) {
		if (line.startsWith(LEVEL_IDENTIFIER)) {
		    int index = LEVEL_IDENTIFIER.length();
		    int threadNumberIdx = line.indexOf("-");
		    // The level text is whatever lies between the prefix and the first '-' on the line,
		    // trimmed, so "ID        : INFO -3" prints "[INFO] ".
		    System.out.print("[" + line.substring(index, threadNumberIdx).trim() + "] ");
		} else if (line.startsWith(TIMESTAMP_IDENTIFIER)) {
		    int index = TIMESTAMP_IDENTIFIER.length();
		    System.out.print("[" + line.substring(index).trim() + "] ");
		} else if (line.startsWith(MSG_IDENTIFIER)) {
		    int index = MSG_IDENTIFIER.length();
		    System.out.println(line.substring(index));
		    // Body lines after Msg are printed unchanged, with blank ones skipped, until the
		    // separator or the end of input.
		    line = inputReader.readLine();
		    while (line != null && !line.equals(END_OF_MSG_MARKER)) {
			if (line != null && !line.trim().equals(""))
			    System.out.println(line);
			line = inputReader.readLine();
		    }
		}
	    }
	    // Ends the last output line.
	    System.out.println("");
	} catch (Throwable e) {
	    System.err.println("!!! Unexpected error converting file !!!");
	    e.printStackTrace();
	} finally {
	    if (inputReader != null) {
		try {
		    inputReader.close();
		} catch (Throwable e1) {
		    // do nothing
		}
	    }
	}
    }

    public static void main(String[] args) {
	if (args.length > 0) {
	    if (args[0].equals("-h") || args[0].equals("--help") || args[0].equals("/?")) {
		System.err.println("********************************************************************");
		System.err.println("Usage: java com.sydalia.javaperf.trace.plugin.I3LoggerParser [file list]");
		System.err.println("       file list: I3 Logger file(s) to convert to single-line format");
		System.err.println("       If no files are listed, conversion will happen against stdin");
		System.err.println("********************************************************************");
	    } else {
		for (int i = 0; i < args.length; i++) {
		    System.out.println("*** Converting " + args[i] + " ***");
		    try {
			// convertFile closes this stream; a missing file surfaces here as
			// FileNotFoundException, and the remaining files are still tried.
			InputStream fis = new FileInputStream(args[i]);
			convertFile(fis);
		    } catch (IOException e) {
			System.err.println("!!! Unexpected IOException converting " + args[i] + " !!!");
			e.printStackTrace();
		    }
		}
	    }
	} else {
	    convertFile(System.in);
	}
    }
}
