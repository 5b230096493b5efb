/*
 * Drains an input stream on its own thread, keeping all text in a buffer and optionally copying it
 * to a redirect stream. A caller starts the thread, typically joins it, then calls getOutput,
 * which returns whatever has been gathered so far. Read failures never escape run; their stack
 * traces are appended to the gathered text.
 */
package com.sydalia.autodiscovery.shared.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class InputStreamToStringThread extends Thread {

	InputStream m_inputStream;
    OutputStream m_outputStream;
    StringBuffer m_outputBuffer;

	public InputStreamToStringThread(InputStream is) {
        this(is, null);
	}

    public InputStreamToStringThread(InputStream is, OutputStream redirect) {
        m_inputStream = is;
        m_outputStream = redirect;
        m_outputBuffer = new StringBuffer();
        setName("InputStreamToStringThread");
    }

	public void run() {
		InputStreamReader isr = null;
		try {
			isr = new InputStreamReader(m_inputStream);
			BufferedReader br = new BufferedReader(isr);
			String line = null;

            char[] charArray = new char[4096];
            int bytesRead = 0;

			// The text is always kept for getOutput; it is also written when a redirect stream is
			// given.
                while ((bytesRead = br.read(charArray)) != -1) {
                    line = new String(charArray, 0, bytesRead);
                    // This runs on each chunk separately, so a "\r\r" pair split across two reads
                    // stays as it is.
                    line = line.replaceAll("\r\r",  "\r");
					if (m_outputStream != null)
						m_outputStream.write(line.getBytes());
                    m_outputBuffer.append(line);
				}

				if (m_outputStream != null)
					m_outputStream.flush();

		} catch (IOException ioe) {
			// The error text goes only into getOutput and is never written to the redirect stream.
			m_outputBuffer.append(StringUtils.getStackTraceStr(ioe));
		} finally {
			if (isr != null)
				try {
					isr.close();
				} catch (IOException e) {
					m_outputBuffer.append(StringUtils.getStackTraceStr(e));
				}
		}
	}

	public String getOutput() {
		return m_outputBuffer.toString();
	}
}
