/*
 * A Command that, once started, drains stdout and stderr on background threads into growable
 * in-memory buffers and can feed a preset string to stdin on a third thread. The getters wait for
 * the matching copy thread to finish before returning the buffered text, and waitForCompletion
 * waits for all copy threads under a deadline. setStdin must be called before run for its input to
 * be sent.
 */
package com.sydalia.shared.util.command;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.streams.DynamicBufferOutputStream;
import com.sydalia.shared.util.streams.StreamCopyTask;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.InputStream;

public class CommandDynamicBufferStdHandles extends Command
{
	private String m_stdin;
	private Thread m_stdoutThread;
	private Thread m_stderrThread;
	private Thread m_stdinThread;
	private DynamicBufferOutputStream m_stdoutBuffer;
	private DynamicBufferOutputStream m_stderrBuffer;
	private boolean m_debug =false;
	
	public CommandDynamicBufferStdHandles(String[] fullCommand)
	{
		super(fullCommand);
	}

	public CommandDynamicBufferStdHandles(String command)
	{
		super(command);
	}
	
	public void setDebug(boolean debug)
	{
		m_debug = debug;
	}
	
	public void run() throws PssInternalException
	{
		super.run();
		
		if(m_stdin != null)
		{
			InputStream stdinRead = new EnhancedString(m_stdin).getInputStream();
			StreamCopyTask copyTaskStdin = new StreamCopyTask(stdinRead,getStdinStream());
			copyTaskStdin.setConsoleDebug(m_debug);
			// Closing stdin after copying signals end of input to the child.
			copyTaskStdin.setCloseOutputOnEnd(true);
			m_stdinThread  = new Thread(copyTaskStdin,"copy-stream");
			m_stdinThread.start();
		}
		
		// Draining both output streams at once keeps the child from stalling on a full pipe while
		// the other stream is read.
		m_stderrBuffer = new DynamicBufferOutputStream();
		StreamCopyTask copyTaskError = new StreamCopyTask(getStderrStream(),m_stderrBuffer);
		copyTaskError.setConsoleDebug(m_debug);
		m_stderrThread  = new Thread(copyTaskError,"copy-stream");
		m_stderrThread.start();

		m_stdoutBuffer = new DynamicBufferOutputStream();
		StreamCopyTask copyTaskOut = new StreamCopyTask(getStdoutStream(),m_stdoutBuffer);
		copyTaskOut.setConsoleDebug(m_debug);
		m_stdoutThread  = new Thread(copyTaskOut,"copy-stream");
		m_stdoutThread.start();
	}
	
	public String getStderr() throws PssInternalException
	{
		
		while(m_stderrThread.isAlive())
		{
			try
			{
				// A thread that terminates notifies waiters on its own monitor, so the wait ends
				// early on completion, and the 1 s limit rechecks liveness otherwise.
				synchronized(m_stderrThread)
				{
					m_stderrThread.wait(1000);
				}
			}
			catch(Exception e){}
		}
			
		return m_stderrBuffer.getResultString();
	}

	public String getStdout() throws PssInternalException
	{
		
		while(m_stdoutThread.isAlive())
		{
			try
			{
				synchronized(m_stdoutThread)
				{
					m_stdoutThread.wait(1000);
				}
			}
			catch(Exception e){}
		}
			
		return m_stdoutBuffer.getResultString();
	}

	public void setStdin(String stdin)
	{
		m_stdin = stdin;
		
		// Stdin must stay open after run so the copy thread can write the string.
		setCloseStdin(false);
	}

	public void waitForCompletion(long timeout) throws PssInternalException
	{

		// A timeout of 5000 puts the deadline 5 s ahead, and each pass checks all copy threads,
		// with null ones counting as done, and throws once the deadline has passed; this watches
		// the copy threads, not the process exit.
		long end =  System.currentTimeMillis() + timeout ;
		do
		{
			long currentTimeout = (end - System.currentTimeMillis() );
			if(currentTimeout < 0)
			{
				throw new InfraException(null,"timeout of "  + timeout + " waiting for command " + getCommandLine());
			}
			
		}while(!isComplete(m_stdoutThread,timeout) || !isComplete(m_stdinThread,timeout)
				|| !isComplete(m_stderrThread,timeout));
	}

	private boolean isComplete(Thread thread, long timeout)
	{
		if(thread == null)
			return true;
		
		if(!thread.isAlive())
			return true;
		
		try
		{
			synchronized(thread)
			{
				thread.wait((int)timeout);
			}
		}
		catch(InterruptedException e)
		{
			return false;
		}	
	
		if(thread.isAlive())
			return false;
		
		return true;
	}
}
