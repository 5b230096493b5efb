/*
 * Copies files with the j2ssh ScpClient taken from an existing SSHSession instead of opening a
 * connection of its own. The constructor refuses any session that is not an SSHSession,
 * connectAndLogin only fetches the session's ScpClient, and close only drops that reference.
 * injectFile0 puts the file into the target directory and then sets mode 755. Copy failures pass
 * through handleSCPException, which on an unexpected EOF runs uname -s over the session and
 * reports an OSF1 host with type 18 instead of 10. isValid fails only when checking for the scp
 * program times out.
 */
package com.sydalia.autodiscovery.shared.injection;

import com.sydalia.autodiscovery.shared.CopyFileException;
import com.sydalia.autodiscovery.shared.ITLException;
import com.sydalia.autodiscovery.shared.SessionException;
import com.sydalia.autodiscovery.shared.TimeoutException;
import com.sydalia.autodiscovery.shared.session.SSHSession;
import com.sydalia.autodiscovery.shared.session.Session;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.autodiscovery.shared.util.OSPlatform;
import com.sydalia.autodiscovery.shared.util.StringUtils;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.string.EnhancedString;
import com.sshtools.j2ssh.ScpClient;

import java.io.File;
import java.io.IOException;

public class SCPFileInjector extends AbstractFileInjector
{
	/**
	 * Null until connectAndLogin runs and again after close; injectFile0 throws 1005027 while it
	 * is null.
	 */
	private ScpClient      m_scpClient = null;
	
	private final static String SCP_INJECTOR = "SCP";

	protected SCPFileInjector(Session session) throws SessionException,
			CopyFileException
	{
		super(session);
		
		// Only SSH sessions are supported
		if (!(session instanceof SSHSession))
		{
			// The constructor throws 1005023 here, which the factory's reflective call receives
			// wrapped in InvocationTargetException.
			Object[] resourceArgs = new Object[] { getClass().getName(), session.getSessionType()};
			ADLogger.sharedlogger.log(Level.CONFIG, "1005023", resourceArgs);
			throw new CopyFileException("1005023", resourceArgs, 9);
		}
	}

	protected void injectFile0(String sourceFile, boolean isAscii)
			throws SessionException, CopyFileException
	{
		
		File localFile = new File(sourceFile);
		String fileName = localFile.getName();
		// Example: target dir /opt/agent and source /tmp/x/a.sh give /opt/agent/a.sh.
		String remoteFileFullName = new StringBuffer().append(
				getFullPathTargetDir()).append("/").append(fileName).toString();
		if (m_scpClient != null)
		{
			long startTime = System.currentTimeMillis();;
			try
			{
				m_scpClient.put(localFile.getAbsolutePath(), remoteFileFullName, false);

			} catch (IOException ex)
			{
				CopyFileException copyException = handleSCPException(sourceFile, ex);
				throw copyException;
			}
			long endTime = System.currentTimeMillis();
			ADLogger.performanceLogger.log(Level.FINER,"1005026",new Object[] {SCP_INJECTOR, new StringBuffer().append(
					"injecting file ").append(new File(sourceFile).getAbsolutePath())
			.toString(), 
			"" + (endTime - startTime) },null);
			// Runs only after put returns without error.
			setPermissions(remoteFileFullName, "755");
		} else
		{
			Object[] resourceArgs = new Object[] {"scp", sourceFile, remoteFileFullName};
			ADLogger.sharedlogger.log(Level.SEVERE, "1005027", resourceArgs);
			throw new CopyFileException("1005027", resourceArgs, 10);
		}
	}
	
	/**
	 * Builds the exception for a failed copy from the lower-cased stack trace text of the error.
	 */
	private CopyFileException handleSCPException(String sourceFile, Exception ex)
	{
		CopyFileException rcException = null;
		StringBuffer osName = new StringBuffer();
		String errorMessageStack = EnhancedString.lower(StringUtils.getStackTraceStr(ex));
		int injectionExceptionType;
		String causeMessage;
		OSPlatform.OSFlavor osFlavor = null;
		// Only this EOF message triggers the extra uname query; it runs with a fixed 3000 ms
		// timeout.
		if(errorMessageStack.indexOf("scp returned unexpected eof") >= 0) {
			try
            {
                //We still need to determine if open ssh is installed.
                m_session.runCommand("uname -s", 3000L, osName);
                osFlavor = OSPlatform.translateOSNameToFlavor(osName.toString());
            } 
			catch (ITLException e)
            {
				//This is to help debugging in case something goes wrong
				ADLogger.sharedlogger.log(Level.FINE, 
						new StringBuffer()
				        	.append("unable to determine remote host os flavor. Session:")
				        	.append(this)
				        	.toString(), 
				        null, e);
            }
			// If uname failed, osFlavor stays null and the generic type 10 is used.
			if (osFlavor == OSPlatform.OSFlavor.OSF1) {
				causeMessage = new StringBuffer().append("scp is not supported on OSF1 servers, unless open ssh is installed. SCP error: ").append(ex.getMessage()).toString();
				injectionExceptionType = 18;
			} else {
				causeMessage = ex.getMessage().toString();
				injectionExceptionType = 10;
			}
		} else {
			//Default behaviour
			causeMessage = ex.getMessage().toString();
			injectionExceptionType = 10;
		}
		
		//We have done all the necessary logging/handling prior to this
		Object[] resourceArgs = new Object[] { getClass().getName(), sourceFile, getFullPathTargetDir(), m_hostName, causeMessage };
		ADLogger.sharedlogger.log(Level.SEVERE, "1005002", resourceArgs, ex);
		rcException = new CopyFileException("1005002", resourceArgs, injectionExceptionType, ex);

		return rcException;
	}

	public void close() throws SessionException
	{
		m_scpClient = null;
		
	}

	/**
	 * Returns true whether or not scp is found; only a TimeoutException from the check leaves it
	 * false, logged as a warning with 1005014.
	 */
	public boolean isValid() throws SessionException
	{
		boolean rc = false;
		try {
			// If scp is not on the remote path, the injector is still treated as valid: the scp
			// client of the j2ssh library has no setting for another location, so a copy that
			// fails there ends in a CopyFileException and the next injector is tried.
			rc = m_session.checkProgramExists("scp");
			if (!rc) {
				rc = true;
			}
		}
		catch (TimeoutException ex){
			ADLogger.sharedlogger.log(Level.WARNING, "1005014",new Object [] {"scp", m_hostName}, ex);
		}
		return rc;
	}

	/**
	 * The session's SSH connection is already open, so userName and password take no part in
	 * getting the client.
	 */
	protected void connectAndLogin(String userName, String password)
			throws SessionException, CopyFileException {
		//Already connected and logged in at this point
		m_scpClient = ((SSHSession)m_session).getScpClient();
	}

	public String toString()
	{
		// Shows the session, for use in log messages.
		return new StringBuffer().append("SCP Injector.\n").append("Session: ").append(m_session).toString();
	}
	
	public String getInjectorNiceName()
	{
		return SCP_INJECTOR;
	}
}
