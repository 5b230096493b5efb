package com.sydalia.shared.util.streams;

import com.sydalia.shared.util.communication.CommunicationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * Serves the header text as UTF-8 bytes first, then the bytes of the wrapped stream. A null header
 * counts as empty, and a null stream ends reading after the header.
 */
public class JoinedStringInputStream extends InputStream {
	private byte[] stringBytes;
	private InputStream theInput;
	private int left;
	private int pos;
	private String m_header;

	public JoinedStringInputStream(String str, InputStream in) throws CommunicationException {
		theInput = in;
		m_header = str;
		if (str != null) {
			stringBytes = getBytes();
			left = stringBytes.length;
		} else {
			stringBytes = null;
			left = 0;
		}
		pos = 0;
	}

	public int read() throws java.io.IOException {
		int result;

		if (left > 0) {
			result = stringBytes[pos] & 0xFF;
			pos++;
			left--;
		} else {
			if (theInput == null) {
				return -1;
			} else {
				result = theInput.read();
			}
		}
		return result;
	}

	/**
	 * Read into an array of bytes.
	 * 
	 * @exception java.io.IOException
	 */
	public int read(byte[] buffer) throws java.io.IOException {
		return read(buffer, 0, buffer.length);
	}

	/**
	 * Read into an array of bytes at offset off, up to length len.
	 * 
	 * @exception java.io.IOException
	 */
	public int read(byte[] buffer, int off, int len) throws java.io.IOException {
		int i;

		// One call never returns header and stream bytes together. With 5 header bytes left and
		// len 8, this returns 5, and the next call reads the wrapped stream.
		if (left > 0) {
			if (left > len) {
				// read len bytes to buffer
				for (i = 0; i < len; i++) {
					buffer[i + off] = stringBytes[pos];
					pos++;
					left--;
				}
				return len;
			} else {
				// read till stringBytes end
				int temp = left;
				for (i = 0; left > 0; i++) {
					buffer[i + off] = stringBytes[pos];
					pos++;
					left--;
				}
				return temp;
			}
		} else {
			if (theInput == null) {
				return -1;
			} else {
				return theInput.read(buffer, off, len);
			}
		}
	}

	/**
	 * Close the stream.
	 */
	public void close() throws IOException {
		// Dropping the unread header bytes sends any later read straight to the wrapped stream.
		left = 0;
		if (theInput != null) {
			theInput.close();
		}
	}

	private byte[] getBytes() throws CommunicationException {
		try {
			return m_header.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new CommunicationException("error in converting string to bytes. string was(" + m_header + ")", e);
		}
	}

	/**
	 * set a header parameter in the stored header text
	 * 
	 * @param parm
	 *            parameter to set
	 * @param color
	 *            parameter value
	 */
	public void inject(String parm, String color) {
		// Rewrites the stored header and rewinds to its first byte, so bytes already read are
		// served again.
		String header = m_header;

		int parmStartIndex = header.indexOf(parm);
		if (parmStartIndex > 0) {
			// param exists, go to the end of line

			int colorEndIndex = header.indexOf("\r\n", parmStartIndex);
			// Replaces from the name up to the line's CRLF and keeps that CRLF.
			if (colorEndIndex > 0) {
				header = header.substring(0, parmStartIndex) + parm + ": " + color
						+ header.substring(colorEndIndex);
			}

		} else {
			// parameter is added not replaced
			int lastHeaderIndex = header.indexOf("\r\n\r\n");
			// The new line goes before the blank line, so "A: 1\r\n\r\n" becomes "A: 1\r\nB:
			// 2\r\n\r\n".
			if (lastHeaderIndex > 0) {
				header = header.substring(0, lastHeaderIndex + 2) + parm + ": " + color
						+ header.substring(lastHeaderIndex);
			}
		}

		m_header = header;
		try {
			stringBytes = getBytes();
		} catch (CommunicationException e) {
			throw new IllegalStateException(e);
		}
		left = stringBytes.length;
		pos = 0;
	}
}
