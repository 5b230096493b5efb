/*
 * Checks the communication pipe, in which one thread writes into a CommunicationPipedOutputStream
 * connected to a CommunicationPipedInputStream while another thread reads. In each case the input
 * side is told about its writer thread before that thread starts. The tests cover a full transfer
 * until close, a writer still waiting failing when the reader closes, and the refusal of a second
 * writer.
 */
package com.sydalia.shared.util.communication;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class CommunicationPipeTest {

	@Test
	void bytesWrittenByAnotherThreadAreReadUntilClose() throws Exception {
		final byte[] data = new byte[150000];
		for (int i = 0; i < data.length; i++) {
			// Each byte follows its index, so a lost, doubled or reordered chunk changes the array
			// compared at the end.
			data[i] = (byte) i;
		}
		CommunicationPipedInputStream in = new CommunicationPipedInputStream();
		final CommunicationPipedOutputStream out = new CommunicationPipedOutputStream(in);
		Thread writer = new Thread() {
			public void run() {
				try {
					out.write(data, 0, data.length);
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
		// read gives -1 only after the writer has closed, so the loop collects everything written,
		// in 7000-byte chunks.
		for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
			read.write(buffer, 0, n);
		}
		assertArrayEquals(data, read.toByteArray());
	}

	@Test
	void aWriterWaitingForRoomFailsWhenTheReaderCloses() throws Exception {
		CommunicationPipedInputStream in = new CommunicationPipedInputStream();
		final CommunicationPipedOutputStream out = new CommunicationPipedOutputStream(in);
		in.setReadSide();
		FutureTask<Void> write = new FutureTask<Void>(() -> { out.write(new byte[100000], 0, 100000); return null; });
		Thread writer = new Thread(write);
		// The writer is a daemon so that, if it stayed blocked, it would not keep the JVM alive.
		writer.setDaemon(true);
		in.setActiveWriteThread(writer);
		writer.start();
		// The test polls until 64000 bytes are buffered, so that the unfinished write is still
		// waiting when the reader closes.
		while (in.available() < 64000) {
			Thread.sleep(10);
		}
		in.close();
		// The write's IOException reaches the test as the cause of the FutureTask's
		// ExecutionException, and the five-second limit keeps a hung writer from hanging the test.
		ExecutionException e = assertThrows(ExecutionException.class, () -> write.get(5, TimeUnit.SECONDS));
		assertTrue(e.getCause() instanceof IOException, e.toString());
	}

	@Test
	void aPipeTakesOneWriterOnly() throws Exception {
		CommunicationPipedInputStream in = new CommunicationPipedInputStream();
		new CommunicationPipedOutputStream(in);
		// Connecting a second output stream to an input that already has one throws IOException.
		assertThrows(IOException.class, () -> new CommunicationPipedOutputStream(in));
	}
}
