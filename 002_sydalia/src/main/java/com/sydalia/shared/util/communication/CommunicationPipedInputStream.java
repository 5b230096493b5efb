/*
 * Fixed-size circular byte buffer that carries bytes from a writer thread to a reader thread. The
 * writer enters through the package-level writeToBuffer methods and the reader calls read, with
 * both sides serialised on this object's monitor. When the buffer is full, the writer polls with
 * notifyAll and a bounded wait until the reader drains it. When it is empty, the reader polls the
 * same way until data arrives, the writer marks end of stream with writeToBufferLast, or the
 * optional read timeout expires. Both sides share in, out and usedPipeBufferLen and change them
 * only under the monitor, and both throw until connected is true.
 */
package com.sydalia.shared.util.communication;

import com.sydalia.shared.util.time.EnhancedTime;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

public class CommunicationPipedInputStream extends InputStream {
	/**
	 * Copied into writeSide on every write; it is the constructing thread until
	 * setActiveWriteThread replaces it.
	 */
	private Thread onlyOneWritingThread = null;
    boolean closedByWriter = false;
    boolean closedByReader = false;
    boolean connected = false; // pipe was connected
    /**
     * The liveness of these threads is polled: a dead reader fails writes, and a dead writer fails
     * reads only when it has not closed and there is no data left.
     */
    Thread readSide;
    Thread writeSide;

    /**
     * Poll interval in milliseconds for both wait loops, so a dead peer or an expired timeout is
     * noticed even if no notify arrives.
     */
    private static final int WAIT_TIME = 200;

    /**
     * the size of input pipe buffer 
     */
    private static final int PIPE_SIZE = 64 * 1000;

    // circular buffer shared by the writer and the reader
    private byte pipeBuffer[] = new byte[PIPE_SIZE];
    /**
     * Ranges from 0 to PIPE_SIZE; in and out are equal both when the buffer is empty and when it
     * is full, so this count decides which.
     */
    private int usedPipeBufferLen = 0; // number of used bytes in the buffer
    /** the next index to write to in the buffer */
    private int in = 0;
    /** the next index to read from in the buffer */
    private int out = 0;
	/**
	 * Read inactivity limit in milliseconds, where 0 disables it; m_lastReadTime holds the last
	 * successful read, or 0 until the first check.
	 */
	private int m_timeout = 0;
	private long m_lastReadTime = 0;
	
    public CommunicationPipedInputStream() {
    	onlyOneWritingThread = Thread.currentThread();
    }
    
	public void setReadSide() {
		readSide = Thread.currentThread();
	}
	
	public void setActiveWriteThread(Thread th) {
		onlyOneWritingThread = th;
	}
	
	/**
	 * Setting the timeout also restarts the clock, so the period counts from this call.
	 */
	void setTimeout(int miliSeconds) {
		m_timeout = miliSeconds;
		resetTimeout();
	}

	void connect(CommunicationPipedOutputStream src) throws IOException {
		src.connect(this);
	}

	/**
	 * Runs before every write and between chunks of a large write, so a closed or unconnected pipe
	 * fails before any wait for space.
	 */
	private void checksForReceive() throws IOException {
		if (!connected) {
			throw new IOException("Pipe not connected");
		} else if (closedByWriter || closedByReader) {
			throw new IOException("Pipe closed");
		} else if (readSide != null && !readSide.isAlive()) {
			throw new IOException("Read end dead");
		}
		// Publishing the writer here is what lets readers detect that the writer thread has died.
		writeSide = onlyOneWritingThread;
		waitForBufferSpace();
	}

	private void waitForBufferSpace() throws IOException {
		// Polls while full: wakes the reader with notifyAll, then releases the monitor for up to
		// WAIT_TIME so the reader can drain. The loop ends only when space frees, the reader
		// closes the pipe or the reader thread dies.
		while (usedPipeBufferLen >= pipeBuffer.length) {
			if (closedByReader) {
				throw new IOException("Pipe closed");
			}
			if (readSide != null && !readSide.isAlive()) {
				throw new IOException("Pipe broken");
			}
			notifyAll();

			try {
				wait((long) WAIT_TIME);
			} catch (InterruptedException ex) {
				throw new InterruptedIOException("error in waiting for pipe read");
			}
		}
	}

	/**
	 * Callers already hold the monitor, and the re-entrant lock means this extra synchronized does
	 * not block.
	 */
	private synchronized void updateLen(int update) {
		usedPipeBufferLen += update;
	}

	/**
	 * Masks to the low 8 bits so any int is stored as one byte; checksForReceive has already
	 * waited for at least one free slot.
	 */
	synchronized void writeToBuffer(int b) throws IOException {
		checksForReceive();
		pipeBuffer[in++] = (byte) (b & 0xff);
		updateLen(1);

		if (in >= pipeBuffer.length) {
			in = 0;
		}

	}
	
	/**
	 * Copies len bytes and wraps in back to 0 at the array end; the caller must keep len within
	 * the free space, because nothing here checks for overwrite.
	 */
	private void easyWriteToBuffer(byte[] buffer, int off, int len) {
		for (int i = 0; i < len; i++) {
			pipeBuffer[in++] = buffer[i + off];

			if (in >= pipeBuffer.length) {
				in = 0;
			}

		}
		
		updateLen(len);
	}
	
	synchronized void writeToBuffer(byte[] buffer, int off, int len) throws IOException {
		validBuffer(buffer, off, len);
		checksForReceive();
		// Fast path when the whole chunk fits; otherwise the code copies what is free, then blocks
		// in checksForReceive for room. For example, with 10 bytes free and len 25 it copies 10,
		// waits, then continues with 15.
		if (len <= pipeBuffer.length - usedPipeBufferLen) {
			easyWriteToBuffer(buffer, off, len);
		} else {
			int currAvail;
			while (len > 0) {
				currAvail = pipeBuffer.length - usedPipeBufferLen;
				if (currAvail > 0) {
					if (currAvail > len) {
						currAvail = len;
					}
	
					easyWriteToBuffer(buffer, off, currAvail);
					off += currAvail;
					len -= currAvail;
				}
				if (len > 0) {
					checksForReceive();
				}
			}
		}
		
	}

	/**
	 * Marks the writer's end of stream; readers still drain the buffered bytes and get -1 only
	 * after that.
	 */
	synchronized void writeToBufferLast() {
		closedByWriter = true;
		notifyAll();
	}

	/**
	 * A dead writer is an error only when it neither closed its end nor left unread data.
	 */
	private void readChecks() throws IOException {
		if (!connected) {
			throw new IOException("Pipe not connected");
		} else if (closedByReader) {
			throw new IOException("Pipe closed");
		} else if (writeSide != null && !writeSide.isAlive() && !closedByWriter && usedPipeBufferLen <= 0) {
			throw new IOException("Write end dead(" + writeSide.getName() + ")");
		}

	}

	/**
	 * Returns 0 once data is present and -1 at end of stream; checkTimeout runs on every pass, so
	 * waiting longer than m_timeout since the last read throws.
	 */
	private int waitForBufferData() throws IOException {
		while (usedPipeBufferLen <= 0) {
			checkTimeout();
			if (closedByWriter) {
				return -1;
			} else if (writeSide != null && !writeSide.isAlive()) {
				throw new IOException("Pipe broken (write end dead)");
			}
			notifyAll();
			try {
				wait((long) WAIT_TIME);
			} catch (InterruptedException ex) {
				throw new InterruptedIOException("error while wating on pipe read");
			}
		}
		return 0;
	}
	
	private void resetTimeout() {
		if (m_timeout == 0) {
			return;
		}
		
		m_lastReadTime = System.currentTimeMillis();
	}
	/**
	 * The first check with no earlier read starts the clock instead of failing. For example, with
	 * m_timeout 5000 and the last read at time t, a check at t+5001 throws.
	 */
	private void checkTimeout() throws InterruptedIOException {
		if (m_timeout == 0) {
			return;
		}
		long currentTime = System.currentTimeMillis();
		if (m_lastReadTime == 0) {
			m_lastReadTime = currentTime;
			return;
		}
		long diff = currentTime-m_lastReadTime;
		if (diff > (long)m_timeout) {
			throw new InterruptedIOException("timeout " + m_timeout + " passed, started at " +
					new EnhancedTime(m_lastReadTime).getTimeForTextMessage(true) + 
					" current time is " + new EnhancedTime(currentTime).getTimeForTextMessage(true) );
		}
		
	}

	public synchronized int read() throws IOException {
		readChecks();
		// Records the caller as the reader so that writers can notice if it dies.
		readSide = Thread.currentThread();
		if (waitForBufferData() == -1) {
			return -1;
		}
		
		// Masks so that bytes come back as 0..255, which keeps -1 free to mean end of stream.
		int ret = ((int) pipeBuffer[out++]) & 0xff;
		if (out >= pipeBuffer.length) {
			out = 0;
		}

		updateLen(-1);
		resetTimeout();
		return ret;
	}

	private void validBuffer(byte b[], int off, int len) throws IOException {
		if (b == null) {
			throw new NullPointerException();
		} else if (((off < 0) || (off > b.length) || (len < 0) || ((off + len) > b.length) || ((off + len) < 0))) {
			throw new IndexOutOfBoundsException();
		}
	}
	
	private int easyRead(byte b[], int off, int len) throws IOException {
		for (int i = 0; i < len; i++) {
			b[i + off] = pipeBuffer[out++];
			if (out >= pipeBuffer.length) {
				out = 0;
			}
		}
		
		updateLen(-len);
		
		return len;
	}

	public synchronized int read(byte b[]) throws IOException {
		return read(b, 0, b.length);
	}

	public synchronized int read(byte b[], int off, int len) throws IOException {
		validBuffer(b, off, len);
		readChecks();
		if (waitForBufferData() == -1) {
			return -1;
		}	
		int retLen;
		// Returns at most what is buffered now instead of waiting to fill len; for example, len
		// 100 with 30 bytes stored returns 30.
		if (len > usedPipeBufferLen) {
			retLen = usedPipeBufferLen;
		} else {
			retLen = len;
		}
		resetTimeout();
		return easyRead(b, off, retLen);
	}

	public synchronized int available() throws IOException {
		return usedPipeBufferLen;
	}

	/**
	 * Only marks the reader side closed; writers see this at their next check or wait pass and
	 * throw.
	 */
	public void close() throws IOException {
		closedByReader = true;		
	}

}
