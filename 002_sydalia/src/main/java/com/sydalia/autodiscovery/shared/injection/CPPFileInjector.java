package com.sydalia.autodiscovery.shared.injection;

import com.sydalia.autodiscovery.shared.CopyFileException;
import com.sydalia.autodiscovery.shared.SessionException;
import com.sydalia.autodiscovery.shared.TimeoutException;
import com.sydalia.autodiscovery.shared.session.CPPSession;
import com.sydalia.autodiscovery.shared.session.Session;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.shared.util.logger.Level;

/** This class is responsible for performing CPP-related activities for discovery and sensor
 * purposes.
 */

public class CPPFileInjector extends AbstractFileInjector
{	
	private static final String CPP_INJECTOR = "AD CPP";
	/** Creates a new instance of CPPInjector
	 * @throws CopyFileException 
	 * @throws SessionException */
	public CPPFileInjector(final Session session) throws SessionException, CopyFileException
	{
		super(session);
	}

	/* overrides injectFile0 on AbstractFileInjector */
	protected void injectFile0(String sourceFile, boolean isAscii) throws SessionException, CopyFileException 
	{
		String targetDir = getFullPathTargetDir();

		// The cast assumes the session given to the constructor is a CPPSession; any other type
		// fails here with ClassCastException.
		CPPSession cppSession = (CPPSession)m_session;
		// Copy source file
		try
		{
			String result = null;
			result = cppSession.copyFile(sourceFile, targetDir);
			
			// Verify there are no errors
			if (! result.equals(""))
			{
				String[] errorArgs = { "CPP", sourceFile, targetDir, m_hostName, result };
			    ADLogger.sharedlogger.log(Level.WARNING, "1005036", errorArgs, null);
			    throw new CopyFileException("1005036", errorArgs, 5);
			}
		}
		catch (TimeoutException ex)
		{
			// The error message reports Long.MAX_VALUE as the timeout because this method receives
			// no timeout value.
			Object[] errorArgs = { sourceFile, targetDir, m_hostName, Long.valueOf(Long.MAX_VALUE) };
			ADLogger.sharedlogger.log(Level.WARNING,"1005053", errorArgs);
			throw new CopyFileException("1005053", errorArgs,4,ex);
		}
	}
	
	/** we override the default behaviour, because CPP is a local injector and there is no point in checking the target on another machine... */
	protected String getSessionPwd() throws CopyFileException, SessionException {
		// The working directory comes from the CPP session instead of running "pwd", so the '/'
		// prefix check in the base class does not apply here.
		return ((CPPSession)m_session).getSessionPwd();
	}
	
	/** always return true because CPP is a local injector and there is no point in checking the remote data. */
	public boolean isValid() {
		return true;
	}

	/* 
	 * This methods is disabled for CPP because there is not-protocol-dependent connect &login 
	 * (in this case). 
	 */
	protected void connectAndLogin(String userName, String password) throws SessionException, CopyFileException 
	{
      //	do nothing here			
	}

	// override toString to create a friendly String
	public String toString() 
	{
		return "CPP Injector. \nSession: " + m_session;
	}

	// check if given dir exists on local machine
	protected boolean isDirExists(final String targetDir) throws SessionException 
	{
		boolean rc = false;
		final String DIR_EXISTS = "AD_EXISTS";
		
		StringBuffer resultSB = new StringBuffer();
		// The path is quoted so that paths with spaces work with the "if exist" shell test.
		// Existence is decided by finding the marker text in the output.
		String command = "if exist " + '"' + targetDir + '"' + " echo " + DIR_EXISTS;
		try 
		{
			m_session.runCommand(command, getSessionConfig().getInjectionRunCommandTimeout(), resultSB);
			rc = resultSB.indexOf(DIR_EXISTS) > -1;
			if (rc)
			{
				ADLogger.sharedlogger.log(Level.FINER, ADLogger.NO_RESOURCE, "Directory " +  targetDir +  " exists on server ", null);
			}
			else
			{
				ADLogger.sharedlogger.log(Level.FINER, ADLogger.NO_RESOURCE, "Directory " +  targetDir +  " does not exists on server ", null);
			}
		} catch (TimeoutException e) {
			// On timeout the directory is reported as missing, not as an error.
			ADLogger.sharedlogger.log(Level.WARNING, "1005017", new Object[]{targetDir}, e);
		}
		return rc;
	}
	
	/* 
	 * This methods is disabled for CPP because there is not-protocol-dependent close...  
	 */
	public void close() throws SessionException {
		// do nothing here...
		
	}
	
	/* 
	 * This methods is disabled for CPP; no permissions are set.
	 */
	protected void setPermissions(String target, String permissions) throws SessionException, CopyFileException {
		// do nothing here...	
	}

	public String getInjectorNiceName()
	{
		return CPP_INJECTOR;
	}
}
