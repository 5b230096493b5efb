/*
 * Passes reads through while appending every byte read to a buffer, so the consumed data can be
 * fetched as a string from getReadData.
 */
package com.sydalia.shared.util.streams;

import java.io.IOException;
import java.io.InputStream;

/**
 * input stream that copies data into a buffer
 */
public class TracedInputStream extends InputStream {

	private InputStream m_input;
	private StringBuffer m_buffer = new StringBuffer();

	public TracedInputStream(InputStream in) {
		m_input = in;
	}

	public int read() throws IOException {
		int result = m_input.read();
		if (result != -1) {
			// Maps each byte to a char of the same value, whereas the array read decodes with the
			// platform default charset.
			m_buffer.append((char) result);
		}
		return result;
	}

	public int read(byte[] buffer) throws IOException {
		return read(buffer, 0, buffer.length);
	}

	public int read(byte[] buffer, int offset, int length) throws IOException {
		int result = m_input.read(buffer, offset, length);
		if (result != -1) {
			m_buffer.append(new String(buffer, offset, result));
		}
		return result;
	}

	public void close() throws IOException {
		m_input.close();
	}

	public String getReadData() {
		return m_buffer.toString();
	}
}
