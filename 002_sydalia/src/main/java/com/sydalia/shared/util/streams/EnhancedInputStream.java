/*
 * Wraps one input stream and drains it in a single pass into a string, a byte array, another
 * output stream, a file or nowhere, or hands it out as a UTF-8 reader. The close flags, the debug
 * echo and the flush flag must be set before the drain call, since each drain method reads them as
 * it runs. After one drain the input is at its end and, by default, closed.
 */
package com.sydalia.shared.util.streams;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;

public class EnhancedInputStream {

	private InputStream m_in;
	private boolean m_closeInputOnEnd = true;
	private boolean m_closeOutputOnEnd = true;
	private boolean m_consoleDebug = false;
	private boolean m_flush = false;

	public EnhancedInputStream(InputStream in) {
		m_in = in;

	}

	public void setConsoleDebug(boolean debug) {
		m_consoleDebug = debug;
	}

	public void setFlush(boolean flush) {
		m_flush = flush;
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
	 * @param close
	 *            if <code>true</code> (the default) auto closes the outgoing
	 *            stream on end
	 */
	public void setCloseOutputOnEnd(boolean close) {
		m_closeOutputOnEnd = close;
	}

	/**
	 * @return stream as a string
	 * @throws PssInternalException
	 */
	public String loadToString() throws PssInternalException {
		// StringStream decodes through DynamicBufferOutputStream, so the string uses the platform
		// default charset, not UTF-8 as in getReader.
		StringStream ss = new StringStream(m_in);
		ss.setCloseInputOnEnd(m_closeInputOnEnd);
		String result = ss.loadAllToString();
		return result;
	}

	public void copyToNull() throws PssInternalException {
		copyTo(new NullOutputStream());
	}

	public void copyToFile(String path) throws PssInternalException {
		copyTo(new EnhancedFile(path).getOuputStream());
	}

	/**
	 * Copies in 64000-byte chunks until read returns -1, and a null out just consumes the input.
	 * The close steps run only after the loop ends normally. Any exception, including one from a
	 * close, is wrapped in an InfraException.
	 */
	public void copyTo(OutputStream out) throws PssInternalException {
		try {
			int n;
			byte[] buffer = new byte[64000];
			while ((n = m_in.read(buffer)) != -1) {
				if (m_consoleDebug) {
					// The debug echo decodes each chunk with the platform default charset.
					System.out.println("ein debug (" + new String(buffer, 0, n) + ")");
				}

				if (out != null) {
					out.write(buffer, 0, n);
					if (m_flush) {
						out.flush();
					}
				}
			}
			if (m_closeInputOnEnd) {
				m_in.close();
			}
			if (m_closeOutputOnEnd && out != null) {
				out.close();
			}
		} catch (Exception e) {
			throw new InfraException(e, "error copy stream");
		}
	}

	/**
	 * @param initialBufferSize
	 *            buffer size, 0 default
	 * @return input stream as a byte buffer
	 * @throws IOException
	 */
	public byte[] loadToBuffer(int initialBufferSize) throws IOException {
		// result grows to the larger of double its length and the bytes needed. From the default
		// 0, a 64000-byte read gives 64000, and a further 1000 bytes give max(128000, 65000) =
		// 128000.
		byte[] result = new byte[initialBufferSize];
		int totalRead = 0;

		byte[] buffer = new byte[64000];
		int n;
		while ((n = m_in.read(buffer)) != -1) {
			int newSize = totalRead + n;
			if (newSize > result.length) {
				byte[] temp = new byte[Math.max(2 * result.length, newSize)];
				System.arraycopy(result, 0, temp, 0, totalRead);
				result = temp;
			}
			System.arraycopy(buffer, 0, result, totalRead, n);
			totalRead += n;
		}
		if (m_closeInputOnEnd) {
			m_in.close();
		}

		// Trims the spare capacity so the array length equals the bytes read, 65000 in the example
		// above; this also shrinks an initialBufferSize larger than the data.
		if (totalRead != result.length) {
			byte[] temp = new byte[totalRead];
			System.arraycopy(result, 0, temp, 0, totalRead);
			result = temp;
		}
		return result;
	}

	/**
	 * @return input stream as a byte buffer
	 * @throws IOException
	 */
	public byte[] loadToBuffer() throws IOException {
		return loadToBuffer(0);
	}

	/**
	 * @return LineNumberReader
	 * @throws PssInternalException
	 */
	public LineNumberReader getLineNumberReader() throws PssInternalException {
		try {
			LineNumberReader reader = new LineNumberReader(getReader());
			return reader;
		} catch (Exception e) {
			throw new InfraException(e, "error getting reader");
		}
	}

	/**
	 * @return stream as a reader
	 */
	public InputStreamReader getReader() throws PssInternalException {
		try {
			// Reads m_in itself, possibly ahead of what the caller consumes, so bytes this reader
			// takes are no longer available to the drain methods.
			BufferedInputStream bis = new BufferedInputStream(m_in, 64000);
			InputStreamReader isr = new InputStreamReader(bis, "UTF-8");
			return isr;
		} catch (Exception e) {
			throw new InfraException(e, "error getting reader");
		}
	}
}
