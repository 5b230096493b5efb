/*
 * Collects written bytes in memory in a growable array so they can be read back as a string, as an
 * input stream or as parsed XML. Every write first calls makeAvailable to grow the array. m_used
 * marks how many leading bytes are valid, and every reader uses only that prefix.
 */
package com.sydalia.shared.util.streams;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlBuilderTraced;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.jdom.Element;

public class DynamicBufferOutputStream extends OutputStream {

	private byte[] m_buffer = new byte[1024];
	private int m_used = 0;

	/**
	 * Grows to double the current length, or to exactly m_used + amount when doubling is too
	 * small. For example, with 1024 bytes and 1000 used, a 3000-byte write gives max(2048, 4000) =
	 * 4000; existing content is copied over.
	 */
	private void makeAvailable(int amount) {
		if ((m_buffer.length - m_used) < amount) {
			int newlen = m_buffer.length * 2;
			if ((amount + m_used) > newlen) {
				newlen = m_used + amount;
			}
			byte[] temp = m_buffer;
			m_buffer = new byte[newlen];
			System.arraycopy(temp, 0, m_buffer, 0, m_used);
		}
	}

	public void write(int i) throws IOException {
		makeAvailable(1);
		m_buffer[m_used] = (byte) i;
		m_used++;
	}

	public void write(byte[] buffer) throws IOException {
		write(buffer, 0, buffer.length);
	}

	public void write(byte[] buffer, int offset, int length) throws IOException {
		makeAvailable(length);
		System.arraycopy(buffer, offset, m_buffer, m_used, length);
		m_used += length;
	}

	public void close() {
		// do nothing
	}

	/**
	 * Decodes with the platform default charset.
	 */
	public String getResultString() {
		String result = new String(m_buffer, 0, m_used);
		return result;
	}

	public InputStream getResultInputStream() throws PssInternalException {
		try {
			return new ByteArrayInputStream(m_buffer, 0, m_used);
		} catch (Exception e) {
			throw new InfraException(e, "error getting buffer stream");
		}
	}

	public void clear() {
		// An empty array works here because makeAvailable then sizes the new array to the
		// requested amount.
		m_buffer = new byte[0];
		m_used = 0;
	}

	/**
	 * @param traced
	 *            if <code>true</code> create a traced xml builder
	 * @return an xml element for the stored contents
	 * @throws PssInternalException
	 */
	public Element toXml(boolean traced) throws PssInternalException {
		if (traced) {
			return new XmlBuilderTraced(getResultInputStream()).getRoot();
		} else {
			return new XmlBuilder(getResultInputStream()).getRoot();
		}
	}
	
	/**
	 * @return stream size
	 */
	public int getSize(){
		return m_used;
	}
}
