/*
 * Checks that WindowOutputStream keeps only the last bytes written, up to its window size, in a
 * file that lasts across reopening, and that WindowInputStream reads them back oldest first.
 */
package com.sydalia.javaperf.lib.io;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WindowOutputStreamTest {

	/**
	 * Reads byte by byte until -1 and decodes the result as US-ASCII.
	 */
	private static String read(File file) throws Exception {
		InputStream in = new WindowInputStream(file);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int b; (b = in.read()) != -1;) bytes.write(b);
		in.close();
		return bytes.toString("US-ASCII");
	}

	@Test
	void keepsTheLastBytesWrittenAcrossReopening(@TempDir File dir) throws Exception {
		FileHandle file = new FileHandle(dir, "trace.log");
		OutputStream out = new WindowOutputStream(file, 10);
		out.write("abcdef".getBytes("US-ASCII"));
		out.close();
		assertEquals("abcdef", read(file));

		out = new WindowOutputStream(file, 10);
		out.write("ghijklmn".getBytes("US-ASCII"));
		out.flush();
		// Six bytes then eight make fourteen; a window of 10 keeps the last ten, efghijklmn,
		// already after flush and before close.
		assertEquals("efghijklmn", read(file));
		out.close();

		// A window of another size starts over.
		out = new WindowOutputStream(file, 4);
		out.write("xyz".getBytes("US-ASCII"));
		out.close();
		assertEquals("xyz", read(file));
	}
}
