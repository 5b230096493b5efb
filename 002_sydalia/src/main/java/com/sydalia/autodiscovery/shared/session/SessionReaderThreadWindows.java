package com.sydalia.autodiscovery.shared.session;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * A session reader thread is responsible for reading data from an input stream 
 * and write it to an output stream per session
 */
public class SessionReaderThreadWindows extends SessionReaderThread {

	public SessionReaderThreadWindows(Session session) {
		super(session);
		setName("SessionReaderThreadWindows " + session.getConnectionProperties().getHostName());
	}

	protected void readInputStream() throws IOException {
		String line = null;
		int bytesRead;
		InputStreamReader isr=new InputStreamReader(m_inputStream);
				BufferedReader buffer = new BufferedReader (isr);
		char [] input = new char [m_session.getSessionConfig().getReaderThreadBufferSize()];
			
		// Windows machine might send to the telnet output very slowly
		try {
			// Polls every 500 ms until data is available, because data may arrive slowly; an
			// interrupt wakes the sleep and the loop condition is checked again.
			while (!m_isInterrupted && !buffer.ready()){
				try{
					// wait until data is ready, or until reading is interrupted
					Thread.sleep(500);
				}catch(InterruptedException ex){
					// the loop condition decides whether to keep waiting
				}
			}
	
			// Reads only while data is ready, so the round ends as soon as the stream pauses;
			// there is no end token in this version.
			while (!m_isInterrupted && !isFinished() && buffer.ready() && 
				   (bytesRead = buffer.read(input)) > -1){

				line = new String (input, 0, bytesRead);
					
				if (m_outputStream != null){
					m_outputStream.write (line.getBytes(m_session.getSessionConfig().getEncoding()));
				}
			}    
	
			if (m_isInterrupted){
				boolean isInteruppted = Thread.interrupted();
				throw new IOException("IOException is thrown since interruptedIOException should have been thrown (assuming it was caught by other code). interrupted value is: " + isInteruppted);
			}
			// Reaching here counts as success, so no exception is set for a missing token.
			setIsFinished(true);
        }catch (IOException ioex){
			throw ioex;
		}finally{
		    m_isInterrupted  = false;
		}
	}
}
