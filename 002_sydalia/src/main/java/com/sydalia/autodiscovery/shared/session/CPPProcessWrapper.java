package com.sydalia.autodiscovery.shared.session;

import com.sydalia.autodiscovery.shared.SessionException;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.autodiscovery.shared.util.InputStreamToStringThread;
import com.sydalia.shared.util.logger.Level;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class handles the execution and reading of the output
 * of the cppi utility (used for communicating with windows source hosts)
 */
public class CPPProcessWrapper extends Thread {

	/**
	 * Full cppi command line, including host, user and password switches; log m_commandNoArgs
	 * instead.
	 */
	private String m_command;
	private String m_commandNoArgs;// the command name without the arguments - used for logging only
	private InputStream m_inputStream;
	private OutputStream m_outputStream;
	private SessionException m_ExceptionThrown;
	private String m_hostName;
	
	// how long to wait for each of the process output streams
	private long m_timeout;

	public CPPProcessWrapper(String hostName, String command, 
			String commandNoArgs,
			InputStream inputStream,
			OutputStream outputStream,
			long timeout) {
		
		m_hostName = hostName;
		m_command = command;
		m_inputStream = inputStream;
		m_outputStream = outputStream;
		m_timeout = timeout;
		m_commandNoArgs = commandNoArgs;
		// The host name in the thread name tells concurrent wrappers apart in thread dumps.
		setName(new StringBuffer("CPPProcessWrapper ").append(hostName).toString());
		
	}
	
	/**
	 * execute the command asynch and pipe the output to the output stream
	 *
	 */
	public void run() {
		Runtime runtime = Runtime.getRuntime() ;
    	Process process = null;
		try {
			
			process = runtime.exec(m_command);
									
			readProcessOutput(process,m_outputStream);
		} catch (IOException ex) {
			// run() cannot throw checked exceptions, so failures are stored here and read through
			// getSessionExceptionThrown() after the caller's join.
			m_ExceptionThrown = new SessionException("1005057",new Object[]{m_commandNoArgs,m_hostName,ex.getCause()},1,ex);
		}catch(SessionException e) {
			m_ExceptionThrown = e;
		}
		finally {
			if(process != null) {
				// Runs on success, failure and timeout of the readers, so cppi does not outlive
				// this thread.
				process.destroy();
			}
		}
	}
	
	/**
	 * get any session exception that has been thrown during the execution
	 * of the CPPProcessWrapper thread
	 */
	public SessionException getSessionExceptionThrown() {
		return m_ExceptionThrown;
	}

	/**
	 * Copies the caller's stream to the process stdin one byte at a time. Closing stdin tells cppi
	 * the input is complete.
	 */
	private void sendInputStream(Process process)throws IOException {
		OutputStream outputStream = null;
		
		try{
			outputStream = process.getOutputStream();
			// read from the inputstream and write to the process stream
			int dataRead = m_inputStream.read();
			while(dataRead != -1) {
				outputStream.write(dataRead);
				dataRead = m_inputStream.read();
			}
			// free any waiting bytes
			outputStream.flush();
		}finally {
			// The caller's input stream is always closed here, even if the copy fails.
			m_inputStream.close();
			if(outputStream != null)
				outputStream.close();
		}	
	}

	/**
	 * Read the process output and error streams into the result stream,
	 * and fail if the process wrote anything to its error stream.
	 */
	private void readProcessOutput(Process process,OutputStream resultOutputStream) throws SessionException {
				
		// Capture the completed process output (error and/or input stream)
		// create threads that copy the error and output streams of the process
		InputStreamToStringThread errorGobbler=new InputStreamToStringThread(process.getErrorStream(),resultOutputStream);      
		// Both readers write into the same result stream, so stderr text also lands there,
		// possibly interleaved with stdout.
		InputStreamToStringThread outputGobbler=new InputStreamToStringThread(process.getInputStream(),resultOutputStream);             
		       
		//and run it asynch while you proceed.
		errorGobbler.start();
		// The readers start before stdin is written, so a full stdout or stderr pipe cannot block
		// cppi while we are still writing.
		outputGobbler.start();
		if(m_inputStream != null) {
			try {
				sendInputStream(process);
			} catch (IOException ex) {
				throw new SessionException("1005057",new Object[]{m_commandNoArgs,m_hostName,ex.getCause()},1,ex);
			}
		}
		try {
			// Each reader gets its own m_timeout, so the wait can reach twice the timeout. A
			// timeout of 0 means join waits indefinitely.
			outputGobbler.join(m_timeout);
			errorGobbler.join(m_timeout);
			if(outputGobbler.isAlive() || errorGobbler.isAlive()) {
				throw new SessionException("1005055",new Object[]{m_commandNoArgs,m_hostName},1);
			}
		} catch(InterruptedException e) {
			throw new SessionException("1005055",new Object[]{m_commandNoArgs,m_hostName},1,e);
		} finally {
            // Logged even when a reader times out or the wait is interrupted.
            ADLogger.sharedlogger.log(Level.FINEST,
            		ADLogger.NO_RESOURCE,
                    "Read the following output from the output stream: " +
                    outputGobbler.getOutput() +
                    "\nRead the following error stream from the process" +
                    errorGobbler.getOutput(),
                    null);
		}
    	
		//now, after the completed process has completed, 
		//you want to know what it returned to the standard error stream.
		String processError=errorGobbler.getOutput();
		
		// The exit code is not checked. Any stderr output, even with exit code 0, fails the
		// command.
		if(processError != null && !processError.equals("")) {
			throw new SessionException("1005057",new Object[]{m_commandNoArgs,m_hostName,processError},1);
		}

	}	
	
}
