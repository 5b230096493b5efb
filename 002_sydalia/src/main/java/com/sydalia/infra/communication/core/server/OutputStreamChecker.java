/*
 * Wraps an output stream to record whether anything was written and to emit headers lazily just
 * before the first byte. Headers queued through assumeHeader go out in that first write, after the
 * OK header when headerAdd is set. Once closed, writes and flush throw.
 */
package com.sydalia.infra.communication.core.server;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

class OutputStreamChecker extends OutputStream {
	private OutputStream o;
	private boolean written;
	private boolean addHeader;
	private Hashtable<String,String> headers = new Hashtable();
	private boolean closed = false;


	OutputStreamChecker(OutputStream toCheck, boolean headerAdd) {
		this.o = toCheck;
		written = false;
		addHeader = headerAdd;
	}

	/**
	 * close nulls the inner stream, so this check is what turns later use into a clear
	 * IOException.
	 */
	private void checkClosed() throws IOException {
		if (closed) {
			throw new java.io.IOException("output stream already closed");
		}
	}
	public void write(int i) throws IOException {
		checkClosed();
		beforeWrite();
		o.write(i);
	}

	public void write(byte[] b) throws IOException {
		checkClosed();
		beforeWrite();
		o.write(b);
	}
	/**
	 * Only this overload adds a hint to the message about a likely client disconnect, keeping the
	 * original stack trace.
	 */
	public void write(byte[] b, int off, int len) throws IOException {
		checkClosed();
		beforeWrite();
		try {
		    o.write(b,off,len);
		} catch (IOException e) {
		    IOException extended = new IOException(e.getMessage() + ". This is usually caused since the client side has closed the connection. In most cases this is caused due to timeout.");
		    extended.setStackTrace(e.getStackTrace());
		    throw extended;
		}

	}
	public void close() throws IOException {
		o.close();
		o = null;
		closed = true;
	}
	public void flush() throws IOException {
		checkClosed();
		o.flush();
	}

	private void beforeWrite() throws IOException {
		if (!written) {
			if (addHeader) {
				HeadersHandler.writeOKHeader(o);
			}
			writeOtherHeaders();
			written = true;
		}
	}
	private void writeOtherHeaders() throws IOException {
		// Hashtable key order is not defined, so queued headers may go out in any order.
		Enumeration<String> headersEnum = headers.keys();
		while (headersEnum.hasMoreElements()) {
			String name = headersEnum.nextElement();
			String val  = headers.get(name);
			HeadersHandler.addHeader(o, name, val);
		}
	}

	void assumeHeader(String name, String val) {
		headers.put(name, val);
	}

	boolean outputDone() {
		return written;
	}

	/**
	 * Marks output as started without writing, so later writes skip the OK and queued headers.
	 */
	void simulateWrite() {
		written = true;
	}


}
