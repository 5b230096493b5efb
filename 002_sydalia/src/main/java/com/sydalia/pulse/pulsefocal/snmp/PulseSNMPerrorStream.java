package com.sydalia.pulse.pulsefocal.snmp;

import com.sydalia.pulse.pulsefocal.control.FocalController;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;

/**
 * The stream the SNMP agent writes its errors to: a thread reads it and writes each line to the
 * focal point's log.
 */
public class PulseSNMPerrorStream extends PrintStream implements Runnable
{
	private PipedInputStream m_in;
	private Thread m_reader;

	public PulseSNMPerrorStream() throws IOException
	{
		// Auto-flush is on, so each println reaches the pipe, and the reading thread, at once.
		super(new PipedOutputStream(), true);
		m_in = new PipedInputStream((PipedOutputStream) out);
	}

	public synchronized void startRead()
	{
		m_reader = new Thread(this, "SNMP agent error stream");
		// A daemon thread, so it never keeps the process alive.
		m_reader.setDaemon(true);
		m_reader.start();
	}

	public void run()
	{
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(m_in));
			String line;
			// readLine blocks until it has a whole line; it returns null once the writing side is
			// closed, and that ends the thread.
			while ((line = reader.readLine()) != null) {
				FocalController.rLogger.warning("SNMP agent: " + line);
			}
		} catch (IOException e) {
			// the stream was closed
		}
	}

	/** Closes the stream, which ends the reading thread. */
	public synchronized void InteruptIfActive()
	{
		// Closing the writing side gives the reader its end of stream.
		close();
		if (m_reader != null && m_reader.isAlive()) {
			m_reader.interrupt();
		}
		m_reader = null;
	}
}
