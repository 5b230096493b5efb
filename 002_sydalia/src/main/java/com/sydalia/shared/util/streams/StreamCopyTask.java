package com.sydalia.shared.util.streams;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies in to out on whichever thread runs it. Errors are kept for getError instead of thrown,
 * and isDone becomes true after success or failure. After a full copy the input is closed, since
 * EnhancedInputStream closes input by default.
 */
public class StreamCopyTask implements Runnable {

	private InputStream m_in;
	private OutputStream m_out;
	private Throwable m_error;
	private boolean m_consoleDebug = false;
	private boolean m_flush = false;
	private boolean m_close = false;
	private boolean m_isDone = false;

	/**
	 * @param in
	 *            in stream
	 * @param out
	 *            outgoing stream
	 */
	public StreamCopyTask(InputStream in, OutputStream out) {
		m_in = in;
		m_out = out;
		m_error = null;
	}

	/**
	 * @param debug
	 *            if <code>true</code> prints all debug info to console (false by default)
	 */
	public void setConsoleDebug(boolean debug) {
		m_consoleDebug = debug;
	}

	/**
	 * @param flush
	 *            assert outgoing stream flush (false by default)
	 */
	public void setFlush(boolean flush) {
		m_flush = flush;
	}

	/**
	 * @param close
	 *            assert outgoing stream close on stream end
	 */
	public void setCloseOutputOnEnd(boolean close) {
		m_close = close;
	}

	public void run() {
		EnhancedInputStream enhanced = new EnhancedInputStream(m_in);
		enhanced.setConsoleDebug(m_consoleDebug);
		enhanced.setCloseOutputOnEnd(m_close);
		enhanced.setFlush(m_flush);

		try {
			enhanced.copyTo(m_out);
		} catch (Throwable e) {
			m_error = e;
		}

		m_isDone = true;
	}

	public Throwable getError() {
		return m_error;
	}

	public boolean isDone() {
		return m_isDone;
	}

}
