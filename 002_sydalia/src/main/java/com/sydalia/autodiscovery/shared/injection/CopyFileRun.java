package com.sydalia.autodiscovery.shared.injection;

/**
 * This class is used to create threads that is copying files for us even when a TimeoutException is thrown by the copying mechanism. 
 * After each run, the object retrieves an exception that was thrown by the copy mechanism if there is any.
 */
public class CopyFileRun implements Runnable
{
	private Exception m_lastExceptionThrown;
	private AbstractFileInjector m_fileInjector;
	private boolean m_isAscii;
	private String[] m_sourceFiles;
	private String m_targetDir;
	private boolean m_timeoutOccured = false;
	
	public CopyFileRun(FileInjector injector, String[] sourceFiles, String targetDir, boolean isAscii)
	{
		// The cast requires an AbstractFileInjector because the untimed injectFiles is not part of
		// the FileInjector interface.
		m_fileInjector = (AbstractFileInjector)injector;
		m_sourceFiles = sourceFiles;
		m_targetDir = targetDir;
		m_isAscii = isAscii;
	}
	
	public void run()
	{
		 try
	     {
			 m_fileInjector.injectFiles(m_sourceFiles, m_targetDir, m_isAscii);
	     }
	     catch (Exception e)
	     {
	         // Save an exception that thrown if timeout didn't occured, 
	    	 // if we assign exceptions that are thrown when timeout occurred they will be useless.
	         if (! m_timeoutOccured)
	         {
	        	 // The flag is written by another thread without synchronization, so whether a
	        	 // late exception gets saved is not guaranteed. The caller reads this field only
	        	 // after join shows the thread has finished.
	        	 m_lastExceptionThrown = e;
	         }
	     }
	}
	
	/**
	 * 
	 * @return the last exception that thrown from copy thread, if there is any. 
	 * Note that if timeout occurred while running a copying thread, the exception will be lost because not useful -
	 * The relevant exception is the timeout exception.
	 */
	public Exception getExceptionThrown()
	{
		return m_lastExceptionThrown;
	}
	
	public void setTimeoutOccured(boolean timeoutOccured)
	{
		m_timeoutOccured = timeoutOccured;
	}
}
