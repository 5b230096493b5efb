package com.sydalia.autodiscovery.shared.injection;

import com.sydalia.autodiscovery.shared.CopyFileException;
import com.sydalia.autodiscovery.shared.SessionException;
import com.sydalia.autodiscovery.shared.TimeoutException;
import com.sydalia.autodiscovery.shared.session.Session;
import com.sydalia.autodiscovery.shared.session.SessionConfig;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.autodiscovery.shared.util.FileUtils;
import com.sydalia.autodiscovery.shared.util.StringUtils;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.File;

/** This class contains the common code for the injectors
 *  implement methods that are common for all injectors and generify the injection process.
 *
 *  For any new injector (file copying protocol) subclass this class
 *  and implement the abstracts. 
 */

public abstract class AbstractFileInjector implements FileInjector
{
	public static final String FULL_PERMISSIONS = "777";
	private String m_fullPathTargetDir = "";
	protected Session m_session = null;
	protected long m_defaultInjectionRunCommandTimeout = 0;
	protected String m_hostName = "";
	
	/** Creates new AbstractFileInjector
	 * @param session
	 * @throws SessionException - when cannot create session object
	 * @throws CopyFileException if there is a problem in source file or target directory. 
	 */
	protected AbstractFileInjector(final Session session) throws SessionException, CopyFileException
	{
		// sessionConfig values
		m_session = session;
		// The config is read from the session, so the session must be set before this line.
		m_defaultInjectionRunCommandTimeout = getSessionConfig().getInjectionRunCommandTimeout();
	}
	
	/** @see com.sydalia.autodiscovery.shared.injection.FileInjector#injectAsciiFile(java.lang.String, java.lang.String, long) */
	public void injectAsciiFile(final String sourceFile, final String targetDir, final long timeout) throws SessionException, CopyFileException, TimeoutException
	{
		injectFile(sourceFile, targetDir, true, timeout);
	}
	
	/** @see com.sydalia.autodiscovery.shared.injection.FileInjector#injectBinaryFile(java.lang.String, java.lang.String, long) */
	public void injectBinaryFile(final String sourceFile, final String targetDir, final long timeout) throws SessionException, CopyFileException, TimeoutException
	{
		injectFile(sourceFile, targetDir, false, timeout);
	}
	
	/** @see com.sydalia.autodiscovery.shared.injection.FileInjector#injectFile(java.lang.String, java.lang.String, boolean, long) */
	public void injectFile(final String sourceFile, final String targetDir, final boolean isAscii, final long timeout) throws SessionException, CopyFileException, TimeoutException
	{
		String[] sourceFiles = { sourceFile};
		injectFiles(sourceFiles, targetDir, isAscii, timeout);
	}

	/** @see com.sydalia.autodiscovery.shared.injection.FileInjector#injectFiles(java.lang.String[], java.lang.String, boolean, long) */
	public void injectFiles(final String[] sourceFiles, final String targetDir, final boolean isAscii, final long timeout) throws SessionException, CopyFileException, TimeoutException
	{
		String sourceFilesStr = StringUtils.getConcatenatedString(sourceFiles, ",");
		ADLogger.sharedlogger.log(Level.FINER, ADLogger.NO_RESOURCE, "Requested to inject " + sourceFilesStr + " to " + targetDir + " on host " + m_hostName + " in timeframe " + timeout + " milliseconds",null);
		
		// A timeout of -1 copies on the calling thread with no limit. Any other value, including
		// 0, goes through a worker thread, and Thread.join(0) then waits with no limit.
		if (timeout == -1)
		{
			injectFiles(sourceFiles, targetDir, isAscii);
		}
		else
		{
			// For time out value other than -1:
			CopyFileRun copyFileRun = new CopyFileRun(this, sourceFiles,targetDir, isAscii);
			Thread copyFileThread = new Thread(copyFileRun);
			
			copyFileThread.start();
			
			try 
			{
				// join returns early on interruption too, and the interrupt is swallowed; the
				// isAlive check below then decides. A thread still copying is reported as a
				// timeout even if the wait was cut short.
				copyFileThread.join(timeout);
			} 
			catch (InterruptedException e) {}
			
			// A thread still alive at this point is not stopped. It keeps copying in the
			// background while the caller gets TimeoutException, so files may still appear in the
			// target after the exception.
			if (copyFileThread.isAlive()) // The thread raised timeout
			{	// mark the run as timed out & throw TimeoutException
				// This flag tells the worker to drop any exception it throws later, so a late
				// failure never replaces the timeout as the reported error.
				copyFileRun.setTimeoutOccured(true);
				
				String[] errorArgs = { sourceFilesStr, targetDir, m_hostName, Long.toString(timeout) };
				ADLogger.sharedlogger.log(Level.WARNING,"1005053", errorArgs);
				throw new TimeoutException("1005053", errorArgs);
			}
			else // The thread finished before timeout
			{
				// Join has returned and the thread is dead, so the worker's exception field can be
				// read here. Checked exceptions are rethrown as their own types and anything else
				// is wrapped in CopyFileException.
				Exception exception = copyFileRun.getExceptionThrown();
				if(exception != null)
				{
					if (exception instanceof SessionException)
					{
						throw (SessionException) exception;
					}
					if (exception instanceof CopyFileException)
					{
						throw (CopyFileException) exception;
					}
					throw new CopyFileException("Unexpected exception", 1, exception);
				}
			}
		}
		// no exception thrown, everything OK
	}
	
	/** @see com.sydalia.autodiscovery.shared.injection.FileInjector#injectFiles(java.lang.String[], java.lang.String, boolean)*/
	public void injectFiles(final String[] sourceFiles, final String targetDir, final boolean isAscii) throws SessionException, CopyFileException
	{
		// This flag keeps postInject from running after the session itself has failed. A
		// CopyFileException or runtime failure still lets postInject run.
		boolean sessionExceptionOccurred = false;
		try
		{
			preInject(targetDir, isAscii);
	
			// Files are checked and copied one at a time. A missing file stops the loop, and files
			// injected before it stay on the target.
			for(int i=0; i < sourceFiles.length; i++)
			{
				String sourceFileName = sourceFiles[i];
				File sourceFile = new File(sourceFileName);
				if (! sourceFile.exists()) {
					ADLogger.sharedlogger.log(Level.SEVERE, "1005018", new Object[]{sourceFileName});
	
					// Error code 17 means a missing local source file. preInject has already run,
					// so the target directory may already exist.
					throw new CopyFileException("File " + sourceFileName + " does not exists", 17);
				}
	
				injectFile0(sourceFileName, isAscii);
			}
		}
		catch(SessionException se)
		{
			sessionExceptionOccurred = true;
			throw se; // rethrow
		}
		finally
		{
			// A failure in postInject is logged and swallowed, so it never hides the exception
			// from the injection or turns a successful copy into a failure.
			try
			{
				// In case of exception raised by session, we don't want to try more actions that are connected to the session.
				if(!sessionExceptionOccurred)
				{
					postInject();
				}
			}
			catch(Exception ex)
			{
				ADLogger.sharedlogger.log(Level.WARNING, "1005040", new Object[]{getClass().getName(), m_hostName}, ex);
			}
		}
	}
	
	/** run this method's implementation after injecting all files.
	 * This method is used by injectFiles to allow any post-injection action.
	 * The default implementation does nothing.
	 */
	protected void postInject() throws SessionException, CopyFileException{}
	
	/** injects the file. All checks for legality of file and target have been made already. 
	 * @param sourceFile
	 * @param isAscii  - for some injectors, it's important for copying binary files correctly.
	 * @throws SessionException
	 * @throws CopyFileException
	 */
	protected abstract void injectFile0(String sourceFile, boolean isAscii) throws SessionException, CopyFileException;

	/** run this method's implementation before injecting the files.
	 * This method is used by injectFiles to allow any pre-injection action, like ensuring that the target directory exists.
	 * The default implementation creates the target directory unless it already exists.
	*/
	protected void preInject(final String targetDir, final boolean isAscii) throws SessionException, CopyFileException
	{	
		// This method can be overriden by subclasses for adding special code that need to be run on start of process injection.
		createTargetDir(targetDir);
	}
	
	/** creates the target folder on the remote host. */
	protected void createTargetDir(final String targetDir) throws SessionException, CopyFileException
	{	
		// Verify current inject dir
		String currInjectDir = calculateFullPath(targetDir);
		// The path is built with the remote OS's separator and then converted for that OS before
		// the directory is created.
		String convertedFullPath = FileUtils.convertPathByOsType(m_session.getConnectionProperties().getHostOSType(), currInjectDir);
		createTargetDir0(convertedFullPath);
	}
	
	/** Calculate the full path of the directory target directory (can be relative or absolute)
	 */
	private String calculateFullPath(final String targetDir) throws SessionException, CopyFileException
	{
		String fullPathInjectDir = "";
		String pathSeperator = FileUtils.getPathSeperatorByOs(m_session.getConnectionProperties().getHostOSType());

		// A null or empty target is rejected with code 11 before any remote command is sent.
		if (targetDir==null || targetDir.equals(""))
		{
			Object[] resourceArgs = new Object[]{ getClass().getName() };
			ADLogger.sharedlogger.log(Level.SEVERE, "1005045", resourceArgs);
			throw new CopyFileException("1005045", resourceArgs, 11);
		}
		else
		{
			// An empty prefix marks a relative path, which is resolved against the remote working
			// directory. For example, pwd "/home/u" and target "ad" give "/home/u/ad".
			String targetDirPrefix = FileUtils.getFilePrefix(targetDir);
			if (targetDirPrefix.equals(""))
			{
				// Relative path, not starting by "/"
				fullPathInjectDir = getSessionPwd() + pathSeperator + targetDir; // default to current pwd...
			}
			else 
			{
				// pwd starts with / , this is seen as absolute path...
				fullPathInjectDir = targetDir;
			}
			//If path contains spaces, replace spaces with "\ " (Unix only)
			m_fullPathTargetDir = new EnhancedString(fullPathInjectDir).replaceAll(" ", "\\ ");
		}
		
		ADLogger.sharedlogger.finer(getClass().getName() + ": Current inject directory: " + fullPathInjectDir);
		return fullPathInjectDir;
	}

	/**
	 * Creates the given directory unless it already exists, and gives it permissions 755.
	 */
	protected void createTargetDir0(final String fullPathDir) throws SessionException, CopyFileException
	{	 
		// Permissions are set only on a directory this call creates. An existing directory keeps
		// the permissions it already has. Spaces are escaped for the remote shell commands.
		String shellPathDir = new EnhancedString(fullPathDir).replaceAll(" ", "\\ ");
		if ( ! m_session.isDirectoryExists(shellPathDir))
		{
			long startTime = System.currentTimeMillis();
			try
			{
				m_session.createDirectory(shellPathDir);
			}
			catch(TimeoutException ex)
			{	
				Object[] resourceArgs004 = new Object[] {fullPathDir, m_hostName, getClass().getName(), ex.getCause()};
				ADLogger.sharedlogger.log(Level.SEVERE, "1005004", resourceArgs004, ex);
				// Both timeout and session failures during creation become CopyFileException code
				// 11. Only the timeout path is logged here.
				throw new CopyFileException("1005004", resourceArgs004, 11, ex);
			}
			catch(SessionException ex)
			{
				Object[] resourceArgs004 = new Object[] {fullPathDir, m_hostName, getClass().getName(), ex.getCause()};
				throw new CopyFileException("1005004", resourceArgs004, 11, ex);
			}
			setPermissions(shellPathDir, "755");
			ADLogger.sharedlogger.log(Level.FINER, ADLogger.NO_RESOURCE, "Directory " +  fullPathDir +  " created successfully on server " + m_hostName, null);
			long endTime = System.currentTimeMillis();
			ADLogger.performanceLogger.log(Level.FINER, "1005026", new Object[] {getClass().getName(), "creating directory " + fullPathDir + " on host " + m_hostName, ""+(endTime - startTime)} , null);
		}
	}
	
	/** closes the injector. Closes the session and handling any open objects that persists on the remote host.
	 * @throws SessionException
	 */
	public abstract void close() throws SessionException;
	
	/** @return boolean - true if the injected session is still alive. If the returned value from the associated machine 
	 *                    is incorrect, it means the session should be reset.
	 * @throws SessionException
	 */
	public abstract boolean isValid() throws SessionException;

	/** connect to the given host and logins with the given username and password. 
	 * @param hostName - String, the given host
	 * @param userName - String, userName 
	 * @param password - String
	 * @throws SessionException
	 * @throws CopyFileException 
	 */
	public void connectAndLogin(String hostName, String userName, String password) throws SessionException, CopyFileException
	{
		// The host name is stored before login so that log and error messages from the
		// protocol-specific login can include it.
		m_hostName = hostName;
		connectAndLogin(userName, password);		
	}	
	
	/* 
	 * Will wrap the underlying protocol-dependent connect & login functionality that is relevant for information retrieval 
	 * 
	 * @see com.sydalia.autodiscovery.shared.injection.FileInjector#connectAndLogin()
	 */
	abstract protected void connectAndLogin(String userName, String password) throws SessionException, CopyFileException;
		
	
	/* override toString to create a friendly String contaning all settings and data of the injector */
	public abstract String toString();
	
	/** Set the target path to have the provided permissions.
	 * The method runs <code>chmod</code> on the remote host to set the permissions.
	 * @param target
	 * @param permissions
	 * @throws SessionException
	 * @throws CopyFileException
	 */
	protected void setPermissions(String target, String permissions) throws SessionException, CopyFileException
	{
		try{
			StringBuffer resultSB = new StringBuffer();
			// The chmod command is given a fixed 30000 ms timeout, not the configured run-command
			// timeout. Any output at all is treated as failure, because a successful chmod prints
			// nothing.
			m_session.runCommand("chmod " + permissions + " " + target, 30000, resultSB);
			if (resultSB.length() > 0)
			{
				Object[] resourceArgs025 = { getClass().getName() ,  permissions , target , m_hostName
				, ". Expected empty resultBuffer from runCommand but was: " + resultSB};
				ADLogger.sharedlogger.log(Level.SEVERE, "1005025", resourceArgs025);
				throw new CopyFileException("1005025", resourceArgs025, 12);
			}
		}
		catch(TimeoutException ex)
		{	
			Object[] resourceArgs025 = new Object[] {getClass().getName(), permissions, target, m_hostName, ex.getCause() };
			ADLogger.sharedlogger.log(Level.SEVERE, "1005025", resourceArgs025, ex);
			throw new CopyFileException("1005025", resourceArgs025, 12, ex);
		}
	}

	/** @return SessionConfig - get the sessionConfig of the injector */
	public SessionConfig getSessionConfig()
	{
		return m_session.getSessionConfig();
	}
	
	/** @return String the session pwd
	 * @throws CopyFileException
	 * @throws SessionException
	 */
	protected String getSessionPwd() throws CopyFileException, SessionException
	{
	 	StringBuffer resultSB = new StringBuffer();
		String returnPwd = null;
		try {	
			
		// issue "pwd" command and set the returned buffer to result 
			m_session.runCommand("pwd", m_defaultInjectionRunCommandTimeout, resultSB);	
		} catch (TimeoutException ex) {
			Object[] resourceArgs039 = new Object[] { ex.getCause() };
			ADLogger.sharedlogger.log(Level.SEVERE, "1005039", resourceArgs039, ex);
			throw new CopyFileException("1005039", resourceArgs039, 11, ex);			
		}
		// A pwd result is accepted only if it starts with '/', so a pwd result from any other
		// style of path is rejected with code 11.
		if (resultSB.length() > 0 && (resultSB.charAt(0) == '/'))
		{
			returnPwd = resultSB.toString().trim();
		}
		else
		{
			Object[] resourceArgs039 = new Object[] { "Expected result to start with '/' but got " + resultSB};
			ADLogger.sharedlogger.log(Level.SEVERE, "1005039", resourceArgs039);
			throw new CopyFileException("1005039", resourceArgs039, 11);
		}
		return returnPwd;
	}
	
	/** Changes the working directory to the given directory.  
	 *  normally called optimistically to create correct working dir from given relative path 
	 */
	protected void changeDirectory(String targetDir) throws SessionException, CopyFileException
	{
	 	StringBuffer resultSB = new StringBuffer();
		//	Issue "cd" command to target folder: normally called optimistically to create correct working dir from given relative path
		try
		{
			// Like chmod, a successful cd prints nothing, so any output in the buffer counts as an
			// error.
			m_session.runCommand("cd " + targetDir, m_defaultInjectionRunCommandTimeout, resultSB);
			
			if (resultSB.length() > 0)
			{
				Object[] resourceArgs = new Object[] { getClass().getName() , targetDir, m_hostName
					, "Expected empty result buffer but got " + resultSB};
				ADLogger.sharedlogger.log(Level.SEVERE, "1005035", resourceArgs);
				throw new CopyFileException("1005035", resourceArgs, 11);			
			}
		}
		catch(TimeoutException ex)
		{
			Object[] resourceArgs = new Object[] { getClass().getName() , targetDir, m_hostName, ex.getCause() };
			ADLogger.sharedlogger.log(Level.SEVERE, "1005035", resourceArgs, ex);
			throw new CopyFileException("1005035", resourceArgs, 11, ex);			
		}
	}
	
	/** @return String - get the full path of the target dir. */
	protected String getFullPathTargetDir()
	{
		// This is empty until createTargetDir has run, and it holds the space-escaped form of the
		// path.
		return m_fullPathTargetDir;
	}
}
