package com.sydalia.shared.util.communication;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

class CommunicationPipeTest {

	@Test
	void bytesWrittenByAnotherThreadAreReadUntilClose() throws Exception {
		// (byte) i repeats every 256 values, so lost or reordered chunks show in the comparison;
		// 150000 is not a multiple of 7000, so the last read is partial.
		final byte[] data = new byte[150000];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) i;
		}
		CommunicationPipedInputStream in = new CommunicationPipedInputStream();
		final CommunicationPipedOutputStream out = new CommunicationPipedOutputStream(in);
		Thread writer = new Thread() {
			public void run() {
				try {
					out.write(data, 0, data.length);
					// Closing makes the reader's read return -1; without it the loop below would
					// not end.
					out.close();
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
		};
		in.setActiveWriteThread(writer);
		writer.start();

		ByteArrayOutputStream read = new ByteArrayOutputStream();
		byte[] buffer = new byte[7000];
		for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
			read.write(buffer, 0, n);
		}
		assertArrayEquals(data, read.toByteArray());
	}

	@Test
	void aPipeTakesOneWriterOnly() throws Exception {
		CommunicationPipedInputStream in = new CommunicationPipedInputStream();
		new CommunicationPipedOutputStream(in);
		// A pipe's input takes a single output stream; the second one is refused.
		assertThrows(IOException.class, () -> new CommunicationPipedOutputStream(in));
	}
}
