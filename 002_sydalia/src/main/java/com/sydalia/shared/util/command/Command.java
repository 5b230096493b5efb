/*
 * Launches an external process and gives access to its standard streams. A single command string
 * runs through a shell, cmd.exe /c on Windows or /bin/ksh -c elsewhere, while a string array is
 * executed directly. run() must be called first, and the stream getters check this; the caller
 * then reads output and may wait for exit. By default the child's stdin is closed right after
 * start.
 */
package com.sydalia.shared.util.command;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.os.LocalOsDetails;
import com.sydalia.shared.util.streams.EnhancedInputStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Command
{
	private String m_windowsFolder = null;
	private String m_cmdLine;
	private String m_workingFolder = null;
	private Process m_process;
	private boolean m_closeStdin = true;
	private boolean m_run = false;
	private String[] m_fullCommand;
	
	public Command(String cmdLine)
	{
		m_cmdLine = cmdLine; 
		m_fullCommand = null;
	}
	
	public Command(String[] fullCommand)
	{
		m_fullCommand = fullCommand;
		m_cmdLine = "";
		// The joined line, with a trailing space, is used only in messages and getCommandLine,
		// while execution uses the array as given.
		for (String section : fullCommand)
		{
			m_cmdLine = m_cmdLine + section + " ";
		}
	}

	public void setWorkingFolder(String folder)
	{
		m_workingFolder = folder;
	}
	
	public void setWindowsFolder(String folder)
	{
		m_windowsFolder = folder;
	}
	
	public void setCloseStdin(boolean close)
	{
		m_closeStdin = close;
	}
	
	public void run() throws PssInternalException
	{
		String[] commands = getCommands();
		try
		{
			if(m_workingFolder == null)
			{
				// A null environment array makes the child inherit this process's environment.
				m_process = Runtime.getRuntime().exec(commands, null);
			}
			else
			{
				m_process = Runtime.getRuntime().exec(commands, null, new File(
						m_workingFolder));
			}
				
			m_run = true;
			
			// Closing stdin tells the child that no input will come, so it does not block waiting
			// to read it.
			if (m_closeStdin)
			{
				m_process.getOutputStream().close();
			}
		}
		catch(IOException e)
		{
			throw new InfraException(e,"failed running command (" + m_cmdLine + ")");
		}
	}	
	private String[] getCommands() throws PssInternalException
	{
		if (m_fullCommand != null)
		{
			return m_fullCommand;
		}

		String[] commands = new String[3];

		if (new LocalOsDetails().isWindowsMachine())
		{
			// An explicit Windows folder takes precedence over the windir environment variable.
			if (m_windowsFolder != null)
			{
				commands[0] = m_windowsFolder + "\\system32\\cmd.exe";
			}
			else
			{
				try
				{
					commands[0] = System.getenv("windir")
							+ "\\system32\\cmd.exe";
				}
				catch (Exception e)
				{
					throw new InfraException(e, "failed running command ("
							+ m_cmdLine + ")");
				}
			}

			commands[1] = "/c";
		}
		else
		{
			commands[0] = "/bin/ksh";
			commands[1] = "-c";
		}

		commands[2] = m_cmdLine;
		return commands;
	}

	public String getStdout() throws PssInternalException
	{
		checkRun();
		
		try
		{
			InputStream cmdIn = new BufferedInputStream(m_process.getInputStream());
			
			// Reads until the child closes stdout, so this blocks until the process ends or closes
			// that stream.
			String result=new EnhancedInputStream(cmdIn).loadToString();
			return result;
		}
		catch(PssInternalException e)
		{
			 throw new InfraException(e,"error loading command stdout("+ m_cmdLine + ")");
		}
		
		
	}

	public InputStream getStderrStream() throws PssInternalException
	{
		checkRun();
		
		return m_process.getErrorStream();
	}

	public InputStream getStdoutStream() throws PssInternalException
	{
		checkRun();
		
		return m_process.getInputStream();
	}
	/**
	 * Guards the getters, since m_process is set only once run() succeeds.
	 */
	private void checkRun() throws PssInternalException
	{
		if(m_run == true)
			return;
		
		 InfraException  e = new  InfraException(null, "invalid usage, call to run() method missing");
		 throw e;
	}
	public String getAllResult() throws PssInternalException
	{
		// Stdout is read to its end before stderr is read.
		return getStdout() + "\n" + getStderr();
	}
	
	public String getStderr() throws PssInternalException
	{
		try
		{
			InputStream cmdIn = new BufferedInputStream(m_process.getErrorStream());
			
			String result=new EnhancedInputStream(cmdIn).loadToString();
			return result;
		}
		catch(PssInternalException e)
		{
			 throw new InfraException(e,"error loading command stderr("+ m_cmdLine + ")");
		}
	}

	public OutputStream getStdinStream() throws PssInternalException
	{
		checkRun();
		
		return m_process.getOutputStream();
	}
	public void waitForCompletion()throws PssInternalException
	{
		try
		{
			// Blocks until the process exits, without reading its output.
			m_process.waitFor();
		}
		catch(Exception e)
		{
			 throw new InfraException(e,"error waiting for process ("+ m_cmdLine + ")");
		}
	}
	public String getCommandLine()
	{
		return m_cmdLine;
	}
}
