package com.sydalia.shared.util.streams;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

/**
 * Helpers on an output stream: a UTF-8 print stream over it, writing a string as UTF-8, and
 * closing with errors turned into exceptions of this product.
 */
public class EnhancedOutputStream {
	private static final String UTF8 = "UTF-8";

	private OutputStream m_out;

	public EnhancedOutputStream(OutputStream out) {
		m_out = out;
	}

	/**
	 * Each call wraps the same stream. Closing the returned print stream also closes that stream.
	 */
	public PrintStream getUtf8PrintStream() throws PssInternalException {
		try {
			return new PrintStream(m_out, true, UTF8);
		} catch (UnsupportedEncodingException e) {
			throw new InfraException(e, "no " + UTF8 + " encoding");
		}
	}

	/**
	 * Writes the string as UTF-8 and flushes.
	 */
	public void write(String data) throws PssInternalException {
		try {
			// The stream is flushed but not closed. The caller still owns it.
			m_out.write(data.getBytes(UTF8));
			m_out.flush();
		} catch (IOException e) {
			throw new InfraException(e, "error writing to stream");
		}
	}

	public void close() throws PssInternalException {
		try {
			m_out.close();
		} catch (IOException e) {
			throw new InfraException(e, "error closing stream");
		}
	}
}
