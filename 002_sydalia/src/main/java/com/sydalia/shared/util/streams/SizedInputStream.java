/*
 * Limits reads from the wrapped stream to a fixed byte count and reports end of stream once that
 * many bytes are read or the source ends first. Closing can be switched off so the source stays
 * open for further reading.
 */
package com.sydalia.shared.util.streams;

import java.io.IOException;
import java.io.InputStream;

/**
 * input stream with predefined size
 */
public class SizedInputStream extends InputStream {

	private InputStream m_in;
	private long m_remainingAmount;
	private boolean m_allowClose = true;

	public SizedInputStream(InputStream in, long amount) {
		m_in = in;
		m_remainingAmount = amount;
	}

	/**
	 * @param allow
	 *            set to <code>true</code> (the default) to enable stream close
	 */
	public void setAllowClose(boolean allow) {
		m_allowClose = allow;
	}

	public int read() throws IOException {
		if (m_remainingAmount <= 0) {
			return -1;
		}

		int i = m_in.read();
		// An early end of the source zeroes the count, so later calls return -1 without reading
		// again.
		if (i == -1) {
			m_remainingAmount = 0;
			return -1;
		}

		m_remainingAmount--;
		return i;
	}

	public int read(byte[] buffer, int offset, int length) throws IOException {
		if (m_remainingAmount <= 0) {
			return -1;
		}
		// With 10 bytes left, a 4096-byte request asks the source for only 10, so no byte beyond
		// the limit is consumed.
		if (length > m_remainingAmount) {
			length = (int) m_remainingAmount;
		}

		int i = m_in.read(buffer, offset, length);
		if (i == -1) {
			m_remainingAmount = 0;
			return -1;
		}

		m_remainingAmount -= i;
		return i;
	}

	public int read(byte[] buffer) throws IOException {
		return read(buffer, 0, buffer.length);
	}

	public void close() throws IOException {
		if (m_allowClose) {
			m_in.close();
		}
	}

}
