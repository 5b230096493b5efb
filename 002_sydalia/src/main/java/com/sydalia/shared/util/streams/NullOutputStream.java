/*
 * Output stream that discards every byte written; EnhancedInputStream.copyToNull uses it to drain
 * an input.
 */
package com.sydalia.shared.util.streams;

import java.io.OutputStream;

public class NullOutputStream extends OutputStream {

	public NullOutputStream() {
		super();
	}

	public void write(int i) {
		// ignore
	}

	public void write(byte[] buffer) {
		// ignore
	}

	public void write(byte[] buffer, int offset, int length) {
		// ignore
	}

	public void close() {
		// ignore
	}
}
