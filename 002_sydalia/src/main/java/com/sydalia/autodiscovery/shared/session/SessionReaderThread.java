package com.sydalia.autodiscovery.shared.session;

import com.sydalia.autodiscovery.shared.SessionException;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A session reader thread is responsible for reading data from an input stream 
 * and write it to an output stream per session
 */
public class SessionReaderThread extends Thread {

	/** The input stream to read data from */
	protected InputStream   m_inputStream;

	/** The output stream to write data into */
	protected OutputStream  m_outputStream;

	/** A string that indicates we have finished reading from input stream */
	private String  m_endingReadToken;

	/** A flag indicates whether reading the response has finished*/
	protected volatile boolean m_isFinished = false;
	
	/** Whether need to exit the thread after finish reading the response or not */
	protected volatile boolean m_exit = false;
	
	/** The error that occurred while reading, if any */
	protected SessionException m_exception = null;

	/** logger for the session, and used when running inside a flow to print to SystemOut */
	protected Logger m_sessionLogger = null;

	/** The session this reader thread reads for */
	protected Session m_session= null;
	
	/** a flag to indicate whether a thread is interrupted by running thread or not */
	protected volatile boolean m_isInterrupted  = false;    
	
	/** An event to start reading the response  */
	private static final int START_READING_EVENT = 0;

	/** An event to stop reading the response */
	private static final int STOP_READING_EVENT = 1;

	/** current pending event to handle for the reader thread  */
	private AtomicInteger m_currentEvent =  new AtomicInteger(-1);
	
	public SessionReaderThread(Session session) {
		m_session = session;
		setName("SessionReaderThread " + session.getConnectionProperties().getHostName());
	}

	protected void setParams (String endingReadToken,
			InputStream inputStream,
			OutputStream outputStream,
			Logger sessionLogger) {
		m_endingReadToken = endingReadToken;
		m_inputStream  = inputStream;
		m_outputStream = outputStream;
		m_exception     = null;
		m_sessionLogger = sessionLogger;
	    setIsFinished(false);
	}
	
	protected synchronized void startReading(){
		m_currentEvent.set(START_READING_EVENT);
		// The thread is started only on the first request; later requests wake it from its wait in
		// readingCompleted().
		if (!this.isAlive()){
			if (ADLogger.finerActive(ADLogger.sharedlogger))
				ADLogger.sharedlogger.log(Level.FINER, ADLogger.NO_RESOURCE,"SessionReaderThread thread of session "+ m_session + " has been started",null);
			start();
		}else {
			if (ADLogger.finestActive(ADLogger.sharedlogger))
				ADLogger.sharedlogger.log(Level.FINEST, ADLogger.NO_RESOURCE,"SessionReaderThread of session " + m_session + " was notified to start reading",null);
			notify();
		}
		
	}
	/*
	 * invoked after the streamSession send interrupt to the the readerThread.
	 * Make sure it has finished reading.
	 */
	protected synchronized void stopReading(){
		if (ADLogger.finestActive(ADLogger.sharedlogger))
			ADLogger.sharedlogger.log(Level.FINEST, ADLogger.NO_RESOURCE,"Session reader thread of session " + m_session + " is stopped" ,null);
		// Setting the event to stop clears any pending start, so run() does not begin a new read
		// after this interrupt.
		m_currentEvent.set(STOP_READING_EVENT); // mark that next reading will also caught.
		m_isInterrupted = true;
		this.interrupt();
		try{
			// Waits for readingCompleted() to set finished and notify; the loop also covers
			// spurious wakeups.
			while (!this.isFinished()){
				this.wait();
			}
		}catch(InterruptedException e){
			ADLogger.sharedlogger.log(Level.WARNING, "1005019", new Object[] {});
		}
	}


	public void run() {
		while (!m_exit){
			try{
				// The compare-and-set consumes the start event, so each startReading() triggers at
				// most one read.
				if (m_currentEvent.compareAndSet(START_READING_EVENT, -1)){
					if (ADLogger.finestActive(ADLogger.sharedlogger))
						ADLogger.sharedlogger.log(Level.FINEST, ADLogger.NO_RESOURCE,"SessionReaderThread of session "+ m_session +" starts reading input stream",null);
					readInputStream();
				}
			}catch(IOException ioex){
				if (ADLogger.finerActive(ADLogger.sharedlogger))
					ADLogger.sharedlogger.log(Level.FINER, ADLogger.NO_RESOURCE,"IOException because of timeout in SessionReaderThread of session "+ m_session,null,ioex);
				SessionException sessionException = new SessionException("IOException occured. Unable to read Read input stream since StreamSession has send interuppt",1,ioex);
				setException(sessionException);
			}
			// Runs after every round, including failed ones, so stopReading() is always released.
			readingCompleted();
		}
	}
	
	private synchronized void readingCompleted(){
		// Make sure that "interrupted" flag of the thread is up if it was set and raise it only after m_isFinished flag was raised
		// The reason for that is 
		//     1. If the reader's interrupton has occured while reading we must reset the interrupted flag  
		//     2. We must guarantee that the interruption has come from session 
		//           before m_isInterrupted can be set to false.
		//        That is Why we cannot safely ignore the interrupting if wasn't caught by using interrupted() method.
			

		// A round that ended with an error has not marked itself finished yet; a round that did
		// may already have been reset for the next request, so it is left as it is.
		if (m_exception != null)
			m_isFinished = true;
		// Reading isInterrupted() does not clear the interrupt status, so a pending interrupt from
		// stopReading() is still seen later.
		boolean isInterrupted = this.isInterrupted();
		m_isInterrupted  = false;
		if (ADLogger.finerActive(ADLogger.sharedlogger))
			ADLogger.sharedlogger.log(Level.FINER, ADLogger.NO_RESOURCE,"Interrupted flag is: "+m_isInterrupted+" .Thread interrupted status is: "+ isInterrupted + ". Both flags are set to false. for session " +  m_session,null);
		// Wakes a caller blocked in stopReading().
		notify();
		try{
			if (ADLogger.finerActive(ADLogger.sharedlogger))
				ADLogger.sharedlogger.log(Level.FINER, ADLogger.NO_RESOURCE,"Going to wait for requests for session " +  m_session,null);
			do{
				// Waiting here releases the monitor, so startReading(), stopReading() and exit()
				// can get in while the thread sits idle.
				if (!m_exit && m_currentEvent.get() != START_READING_EVENT)
					wait();
				if (m_exit){
					return;
				}
				// Leaves the pending start event in place so run() consumes it on its next pass.
				if (m_currentEvent.compareAndSet(START_READING_EVENT, START_READING_EVENT))
					break;
				if (ADLogger.finerActive(ADLogger.sharedlogger))
					ADLogger.sharedlogger.log(Level.FINER, ADLogger.NO_RESOURCE,"Reader thread woke up while waiting inspite m_exit=false or start reading event wasn't called for session " +  m_session,null);
			}while(true);
		}catch(InterruptedException e){
			ADLogger.sharedlogger.log(Level.WARNING, "1005020", new Object[] {});
		}
		
	}
	
	/**
	 * Reads from the input stream and write to output stream until the end token appears
	 * m_exception will get the exception to be thrown that indicates the reading finished with errors
	 * @throws IOException
	 */
	protected void readInputStream() throws IOException {
		int index = -1;
		String line = null;
		String partOfPrompt = "";
		String endingReadTokenLowerCase = EnhancedString.lower(m_endingReadToken);
		BufferedReader buffer = new BufferedReader (new InputStreamReader (m_inputStream));
		char [] input = new char [m_session.getSessionConfig().getReaderThreadBufferSize()];
			
		try {
			int bytesRead;	  	
			if (ADLogger.finestActive(ADLogger.sharedlogger))
				ADLogger.sharedlogger.log(Level.FINEST, ADLogger.NO_RESOURCE,"end reading token is:" + endingReadTokenLowerCase,null);
	
			// The flags are checked before read() so an interrupt or a found token ends the loop
			// without blocking on another read.
			while (!m_isInterrupted && !isFinished() && 
			       (bytesRead = buffer.read(input)) > -1){

				// Only the first bytesRead chars are valid; the rest of the buffer still holds
				// data from earlier reads.
				line = new String (input, 0, bytesRead);
				if (ADLogger.finestActive(ADLogger.sharedlogger))
					ADLogger.sharedlogger.log(Level.FINEST, ADLogger.NO_RESOURCE,"New read line is:" + line,null);
				
				// The tail kept from the previous chunk is prepended so a token split across two
				// reads is still found.
				String combinedLine=partOfPrompt + line;
				// Too short to hold the token, so nothing can be written yet; keep accumulating
				// until the text is at least token-length.
				if (combinedLine.length() < m_endingReadToken.length()){
					partOfPrompt = combinedLine;
					continue;
				}
					
				// Matching is case-insensitive and uses the last occurrence, so everything before
				// the final token counts as output.
				if ((index = EnhancedString.lower(combinedLine).lastIndexOf (endingReadTokenLowerCase)) < 0) {
					// Hold back the last token-length chars, since they may be the start of a
					// token that ends in the next chunk. With a 4-char token and 10 chars
					// combined, chars 6 to 9 are kept and 0 to 5 are written.
					int startPrompt = combinedLine.length()-m_endingReadToken.length();
					partOfPrompt = combinedLine.substring(startPrompt);
					line = combinedLine.substring(0, startPrompt);
					if (ADLogger.finerActive(m_sessionLogger))
						m_sessionLogger.log(Level.FINER, ADLogger.NO_RESOURCE,line,null);
				} 
				else {
					line = combinedLine.substring(0, index);
					String lineSeparetor = m_session.getLineSeparetor();
					// A single trailing line separator just before the token is dropped, so the
					// output does not end with an empty line.
					if(line.endsWith(lineSeparetor)){
						line = line.substring(0, line.length()-lineSeparetor.length());
					}
					// Setting finished stops the loop on its next check, so nothing after the
					// token is read in this round.
					setIsFinished(true);
					if (ADLogger.finerActive(m_sessionLogger))
						m_sessionLogger.log(Level.FINER, ADLogger.NO_RESOURCE,line+m_endingReadToken,null);
					}

				if (m_outputStream != null){
					m_outputStream.write (line.getBytes(m_session.getSessionConfig().getEncoding()));
				}
			}    
	
			// Being interrupted is turned into an IOException, and Thread.interrupted() clears the
			// interrupt flag so it does not carry into the next round.
			if (m_isInterrupted){
				boolean isInteruppted = Thread.interrupted();
				throw new IOException("IOException is thrown since interruptedIOException should have been thrown (assuming it was caught by other code). interrupted value is: " + isInteruppted);
			}
	
			// End of stream reached before the token, so the round is recorded as failed while
			// still being marked finished.
			if (!isFinished()){
				setException(new SessionException ("Reading from input has finished although ending reading token wasn't found", 1));
			}
				
			setIsFinished(true);
	        }
		catch (IOException ioex){
			if (m_outputStream != null) {
				if (ADLogger.finerActive(m_sessionLogger)){
					ADLogger.sharedlogger.log(Level.FINER, ADLogger.NO_RESOURCE,"Although IOException, already read data is wrote to the response output stream:" + partOfPrompt,null);
					m_sessionLogger.log(Level.FINER, ADLogger.NO_RESOURCE,partOfPrompt,null);
				}
				
				// Held-back text would otherwise be lost, so it is flushed before the exception is
				// rethrown.
				m_outputStream.write (partOfPrompt.getBytes(m_session.getSessionConfig().getEncoding()));
			}
			throw ioex;
		}finally{
		    // Reset on every exit path so the next round does not stop immediately.
		    m_isInterrupted  = false;
		}
	}
	
	protected synchronized boolean isFinished (){
		return m_isFinished;
	}

	protected synchronized void setIsFinished (boolean val){
		m_isFinished = val;
	}
	
	protected synchronized void exit(){
		m_exit = true;
		notify();
		ADLogger.sharedlogger.log(Level.FINEST, ADLogger.NO_RESOURCE,"send notify to exit the SessionReaderThread",null);
	}

	protected boolean hasError (){
		boolean hasError = (this.getException()!=null);
		return hasError;

	}
	
	protected synchronized SessionException getException (){
		return m_exception;
	}

	/**
	 * Not synchronized, but always called from the reader thread before finished is set under the
	 * lock.
	 */
	private void setException (SessionException e){
		m_exception = e;
	}
}
