/*
 * Passes reads through to the wrapped stream but ignores close, so code that closes the stream it
 * is given leaves the source open; realClose closes the source.
 */
package com.sydalia.shared.util.streams;

import java.io.IOException;
import java.io.InputStream;

public class NoClosingInputStream extends InputStream {

	private InputStream m_in;

	public NoClosingInputStream(InputStream in) {
		m_in = in;
	}

	public int read() throws IOException {
		return m_in.read();
	}

	public int read(byte[] buffer) throws IOException {
		return m_in.read(buffer);
	}

	public int read(byte[] buffer, int offset, int length) throws IOException {
		return m_in.read(buffer, offset, length);
	}

	public void close() throws IOException {
		// do nothing, to be closed later
	}

	public void realClose() throws IOException {
		m_in.close();
	}

}
