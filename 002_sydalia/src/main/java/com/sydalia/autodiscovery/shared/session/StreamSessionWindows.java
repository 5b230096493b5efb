package com.sydalia.autodiscovery.shared.session;

import com.sydalia.autodiscovery.shared.SessionException;
import com.sydalia.autodiscovery.shared.TimeoutException;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * abstract class containing generic session functionality for all windows
 * sessions.
 * 
 */
public abstract class StreamSessionWindows extends StreamSession {

	protected static final String CREATE_DIR_COMMAND = "mkdir";

	protected StreamSessionWindows(ConnectionProperties connectionProperties, String sessionType,
			SessionConfig sessionConfig) throws SessionException {
		super(connectionProperties, sessionType, sessionConfig);
		
		// This replaces the reader that the superclass constructor created with one for Windows
		// output.
		m_sessionReaderThread = new SessionReaderThreadWindows(this);
	}
	
	/**
	 * return the command to create the dir, windows style
	 * 
	 * @return the command to create the dir
	 */
	protected String getDirCreateCommand() {
		return CREATE_DIR_COMMAND;
	}
	
	/**
	 * auxilary method that does any post login work needed
	 * 
	 * @throws SessionException
	 */
	protected void postLogin() throws SessionException {
		// move to logical cmd shell so we work out of it 
		sendCommand("cmd");
		// set the 'cmd' prompt to the primary prompt
		sendCommand("prompt " + getPrimaryPrompt());
		
		// The prompt was only just set, so the sync skips the interrupt-based recovery.
		syncPromptSession(false, m_sessionConfig.getSyncPromptPostLoginTimeout());
	}

	protected String getPrimaryPrompt() {
		// cmd prompt codes are case-insensitive, and '>' must be written as $G to print a literal
		// '>'.
		String prompt = m_sessionContext.getPrimaryPrompt();
		// '>' is written as $G in the cmd prompt format
		return EnhancedString.lower(prompt.replace(">", "$G"));
	}
	
	protected void syncPromptSessionBySpecialOutput(long timeout)
		throws SessionException, TimeoutException {

		// move to logical cmd shell so we work out of it 
		sendCommand("cmd");

		// using echo shouldn't print the wrong prompt
		long now = System.currentTimeMillis() % 10000;
		String expr = "echo " + now;
		sendCommand(expr);

		// read result of expression.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Unlike the Unix expr version, the echoed command line itself also contains the value, so
		// the match relies on the line separator followed by the prompt.
		readInputUntil(now
				+ getLineSeparetor()
				+ m_sessionContext.getPrimaryPrompt(),
				timeout, getInputStream(), baos);

		ADLogger.sharedlogger.log(Level.FINEST,
			ADLogger.NO_RESOURCE, "StreamSession: ending sync propmt session."
				+ " result after waiting for expr is:"
				+ baos.toString(), null);

	}

	protected String getNewLineCharacter() {
		return "\r\n";
	}
	
	 public void sendCommand(String command, InputStream commandInputStream) 
	    	throws SessionException { 
		 // Every send through this overload waits 4 seconds afterwards, which includes each
		 // runCommand call.
		 sendCommand(command, commandInputStream, true, false); 
		 try { 
			Thread.sleep(4000); } catch (InterruptedException e) { 
				e.printStackTrace();
			} }
	 
}
