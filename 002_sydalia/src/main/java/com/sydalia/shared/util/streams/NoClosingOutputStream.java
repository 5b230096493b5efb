/*
 * Forwards writes and flush to the wrapped output stream while close does nothing, so a consumer
 * can close its view without ending the underlying stream; the owner calls realClose to close it.
 */
package com.sydalia.shared.util.streams;

import java.io.IOException;
import java.io.OutputStream;

public class NoClosingOutputStream extends OutputStream {

	private OutputStream m_stream;

	public NoClosingOutputStream(OutputStream originalStream) {
		m_stream = originalStream;
	}

	public void realClose() throws IOException {
		m_stream.close();
	}

	public void write(int b) throws IOException {
		m_stream.write(b);
	}

	public void write(byte[] b) throws IOException {
		m_stream.write(b);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		m_stream.write(b, off, len);
	}

	public void flush() throws IOException {
		m_stream.flush();
	}

	public void close() throws IOException {
		// Do nothing
	}

}
