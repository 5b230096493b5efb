package com.sydalia.shared.util.streams;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import java.io.InputStream;

public class StringStream {

	private InputStream m_input = null;
	private boolean m_closeInputOnEnd = true;

	/**
	 * constructor
	 * 
	 * @param in
	 *            source stream
	 */
	public StringStream(InputStream in) {
		m_input = in;
	}

	/**
	 * @param close
	 *            if <code>true</code> (the default) auto closes the incoming
	 *            stream on end
	 */
	public void setCloseInputOnEnd(boolean close) {
		m_closeInputOnEnd = close;
	}

	/**
	 * load all data to string
	 */
	public String loadAllToString() throws PssInternalException {
		// Counted so the error message tells how many bytes were read before the failure.
		int read = 0;
		try {
			DynamicBufferOutputStream out = new DynamicBufferOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = m_input.read(buffer)) != -1) {
				read += n;
				out.write(buffer, 0, n);
			}
			if (m_closeInputOnEnd) {
				m_input.close();
			}
			out.close();
			// Bytes are decoded with the platform default charset, not UTF-8 as in
			// EnhancedInputStream.getReader.
			return out.getResultString();
		} catch (Exception e) {
			throw new InfraException(e, "error loading string, read " + read + " bytes");
		}
	}

	/**
	 * load all data to string buffer
	 */
	public void loadAllToStringBuffer(StringBuffer strbuf) throws PssInternalException {
		strbuf.append(loadAllToString());
	}

	/**
	 * load all data to string builder
	 */
	public void loadAllToStringBuilder(StringBuffer builder) throws PssInternalException {
		builder.append(loadAllToString());
	}
}
