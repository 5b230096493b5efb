package com.sydalia.shared.util.streams;

import com.sydalia.shared.util.exception.PssInternalException;

import java.io.PrintStream;

import org.jdom.Element;

/**
 * A print stream into a growing memory buffer, whose text can be taken afterwards.
 */
public class DynamicBufferPrintStream {
	private DynamicBufferOutputStream m_buffer = new DynamicBufferOutputStream();
	/**
	 * Autoflush acts only on println and similar, hence the flushes before reading the buffer.
	 */
	private PrintStream m_print = new PrintStream(m_buffer, true);

	public PrintStream getPrint() {
		return m_print;
	}

	/**
	 * @return all that was printed so far
	 */
	public String getResultString() {
		// Without this flush, text written by print without a newline could be missing from the
		// result.
		m_print.flush();
		return m_buffer.getResultString();
	}

	/**
	 * @return the printed text parsed as xml
	 */
	public Element toXml(boolean traced) throws PssInternalException {
		m_print.flush();
		return m_buffer.toXml(traced);
	}
}
