/*
 * Copies local files to a remote host over FTP with an Apache Commons Net FTPClient, as one
 * AbstractFileInjector variant. The constructor sets the configured port on the client,
 * connectAndLogin then opens the control connection and authenticates, and isValid checks that the
 * client is connected and that FTP sees the same /tmp as the session's command shell.
 * createTargetDir0 builds the target path one level at a time, and injectFile0 uploads a file in
 * binary passive mode and then sets mode 755 on it. close logs out, disconnects and sets the
 * client to null, so the injector must not be used after it. Failures are logged and rethrown as
 * CopyFileException with type 9 (connect, login, validation), 10 (transfer) or 11 (directory
 * creation).
 */
package com.sydalia.autodiscovery.shared.injection;

import com.sydalia.autodiscovery.shared.CopyFileException;
import com.sydalia.autodiscovery.shared.SessionException;
import com.sydalia.autodiscovery.shared.TimeoutException;
import com.sydalia.autodiscovery.shared.session.Session;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.autodiscovery.shared.util.FileUtils;
import com.sydalia.autodiscovery.shared.util.StringUtils;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class FTPFileInjector extends AbstractFileInjector
{
	/**
	 * Single client shared by every method of the injector; it is null after close, which is why
	 * isValid and close test it first.
	 */
	private FTPClient      m_ftpClient = null;

	/**
	 * Read once from the session configuration and reused as the client's default port, in error
	 * arguments and in toString.
	 */
	private int m_ftpPort;

	/**
	 * Label used in performance log entries and returned by getInjectorNiceName.
	 */
	private final static String FTP_INJECTOR = "FTP";

	protected FTPFileInjector(Session session) throws SessionException,
			CopyFileException
	{
		super(session);
		m_ftpClient = new FTPClient();
		m_ftpPort =  getSessionConfig().getFtpPort();
		// Setting the default port lets connect pass only the host name and still reach the
		// configured port.
		m_ftpClient.setDefaultPort(m_ftpPort);
	}

	/**
	 * Opens the control connection and checks the server greeting; a non-2xx reply disconnects and
	 * throws type 9, and on success the elapsed milliseconds go to the performance log.
	 */
	private void connect(String hostName) throws SessionException,
			CopyFileException
	{
		
		try
		{
			long startTime = System.currentTimeMillis();
			m_ftpClient.connect(hostName);
			int reply = m_ftpClient.getReplyCode();
			// isPositiveCompletion is true only for 2xx codes, such as a 220 greeting; a 421
			// greeting takes this branch.
			if (!FTPReply.isPositiveCompletion(reply))
			{
				m_ftpClient.disconnect();
				Object[] resourceArgs = new Object[]
				{ hostName, new Integer(m_ftpPort), "ftp", m_ftpClient.getReplyString() };
				ADLogger.sharedlogger.log(Level.CONFIG, "1005000",
						resourceArgs);
				throw new CopyFileException("1005000", resourceArgs,
						9);
			}
			ADLogger.sharedlogger.log(Level.FINER, ADLogger.NO_RESOURCE,
                    new StringBuffer()
                    .append("FTP connected successfully to server ")
                    .append(hostName).append(" on port ").append(m_ftpPort)
                    .toString(), null);
			long endTime = System.currentTimeMillis();
			ADLogger.performanceLogger.log(Level.FINER,"1005026",new Object[] { FTP_INJECTOR, 
					"connecting", "" + (endTime - startTime) }, null);
		} catch (IOException ioex)
		{
			// The reply text is read before close, because close sets m_ftpClient to null and it
			// could no longer be queried.
			String replyString = "";
			if (m_ftpClient != null)
			{
				replyString = m_ftpClient.getReplyString();
			}
			// Logs out if still connected and disconnects, so a failed connect leaves no open
			// socket.
			close();
			Object[] resourceArgs = new Object[]
			{ hostName, new Integer(m_ftpPort), "ftp", replyString };
			ADLogger.sharedlogger.log(Level.CONFIG, "1005000",
					resourceArgs, ioex);

			throw new CopyFileException("1005000", resourceArgs,
					9, ioex);
		}
	}

	/**
	 * Authenticates on the already open connection; a false result from FTPClient.login means the
	 * server rejected the credentials, and this is reported as type 9.
	 */
	private void login(String hostName, String user, String password)
			throws SessionException, CopyFileException
	{
		
		try
		{
			long startTime = System.currentTimeMillis();
			if (!m_ftpClient.login(user, password))
			{
				String replyString = "";
				if (m_ftpClient != null)
				{
					replyString = m_ftpClient.getReplyString();
				}
				// Called only after the reply text is captured, for the same reason as in connect.
				close();

				Object[] resourceArgs = new Object[]
				{ hostName, user, "ftp", replyString };
				ADLogger.sharedlogger.log(Level.CONFIG, "1005001",
						resourceArgs);

				throw new CopyFileException("1005001", resourceArgs,
						9);
			}
			ADLogger.sharedlogger.log(Level.FINER, ADLogger.NO_RESOURCE,
                    new StringBuffer()
                    .append("FTP login successful to server ")
                    .append(hostName).append(" with user ")
                    .append(user).toString(), null);
			long endTime = System.currentTimeMillis();
			ADLogger.performanceLogger.log(Level.FINER,"1005026",new Object[] { FTP_INJECTOR, 
					"login", "" + (endTime - startTime) }, null);
		} catch (IOException ex)
		{
			Object[] resourceArgs = new Object[]
			{ hostName, user, "ftp", m_ftpClient.getReplyString() };
			ADLogger.sharedlogger.log(Level.CONFIG, "1005001",
					resourceArgs, ex);
			throw new CopyFileException("1005001", resourceArgs,
					9, ex);
		}
	}

	/**
	 * Uploads one local file into the target directory under its base name, then applies mode 755;
	 * the stream is closed whatever the outcome.
	 */
	protected void injectFile0(String sourceFile, boolean isAscii)
			throws SessionException, CopyFileException
	{
		String remoteFileFullName = "";
		InputStream in = null;
		boolean success = false;
		long startTime = System.currentTimeMillis();
		try
		{
			
			// Binary type sends the bytes unchanged; passive mode makes the client open the data
			// connection to the server.
			m_ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
			m_ftpClient.enterLocalPassiveMode();
			// Example: target dir /opt/agent and source /local/x/a.sh give /opt/agent/a.sh.
			remoteFileFullName = new StringBuffer().append(
					getFullPathTargetDir()).append("/").append(
					new File(sourceFile).getName()).toString();
			in = new FileInputStream(sourceFile);
			// storeFile returns false when the server refuses the transfer; that result is checked
			// after the stream is closed.
			success = m_ftpClient.storeFile(remoteFileFullName, in);
		} catch (IOException ex)
		{
			// Covers both a local file that cannot be opened and a transfer that breaks; both
			// become type 10.
			Object[] resourceArgs=new Object[]{getClass().getName(), sourceFile, getFullPathTargetDir(), m_hostName, ex.getCause()};
			ADLogger.sharedlogger.log(Level.SEVERE, "1005002", resourceArgs, ex);
			throw new CopyFileException("1005002", resourceArgs, 
					10, ex);
		}
		finally
        {
		    // Closing in finally releases the local file handle even when the upload threw; a
		    // failure to close is ignored so it cannot hide the real error.
		    try
            {
		        if (in != null)
		        {
		            in.close();   
		        }
            } catch (Exception ex)
            {
                //Ignore exception
            }
        }       
		
		
		// A refused transfer carries the server's reply text in the exception message.
		if (!success)
		{
			ADLogger.sharedlogger.log(
					Level.SEVERE,
					"1005002",
					new Object[]
					{ "FTPInjector", sourceFile, getFullPathTargetDir(),
							m_hostName, m_ftpClient.getReplyString() });
			throw new CopyFileException(new StringBuffer().append(
					"Failed to inject file ").append(sourceFile).append(" to ")
					.append(remoteFileFullName).append(":\n").append(
							m_ftpClient.getReplyString()).toString(),
					10);
		}
		long endTime = System.currentTimeMillis();
		ADLogger.performanceLogger.log(Level.FINER,"1005026",new Object[] { FTP_INJECTOR, 
				new StringBuffer().append("injecting file ").append(new File(sourceFile)
						.getAbsolutePath()).toString(), "" + (endTime - startTime) },null);
		// The permission change goes through the inherited setPermissions after a successful
		// upload only.
		setPermissions(remoteFileFullName, "755");

	}

	/**
	 * Creates one directory level unless the session already reports it as existing; a failed MKD
	 * still counts as success when the lower-cased reply mentions "file exists" or "directory
	 * exists", e.g. "550 /opt: File exists".
	 */
	private void createSingleDir(String dirToCreate) throws SessionException,
			CopyFileException
	{
		boolean indDirCreated = false;

		if (!m_session.isDirectoryExists(dirToCreate))
		{
			long startTime = System.currentTimeMillis();;
			try
			{
				indDirCreated = m_ftpClient.makeDirectory(dirToCreate);
				String stReply = EnhancedString
						.lower(m_ftpClient.getReplyString().trim());
				if (!indDirCreated)
				{
					if ((stReply.indexOf("file exists") > -1)
							|| (stReply.indexOf("directory exists") > -1))
					{
						indDirCreated = true;
					}
				}
				// Any other refusal is fatal for the injection and thrown as type 11.
				if (!indDirCreated)
				{
					Object[] resourceArgs=new Object[]{dirToCreate, m_hostName, getClass().getName(), stReply};
					ADLogger.sharedlogger.log(Level.SEVERE, "1005004", resourceArgs);
					throw new CopyFileException("1005004", resourceArgs,
							11);
				}
				ADLogger.sharedlogger.log(Level.FINER,
						ADLogger.NO_RESOURCE, new StringBuffer().append(
								"Directory ").append(dirToCreate).append(
								" created successfully on server ").append(
								m_hostName).toString(), null);
				long endTime = System.currentTimeMillis();
				ADLogger.performanceLogger.log(Level.FINER,"1005026",new Object[] { FTP_INJECTOR, 
						new StringBuffer().append("creating dir ").append(dirToCreate)
						.toString(), "" + (endTime - startTime) },null);
			} catch (IOException ex)
			{
				Object[] resourceArgs=new Object[]{dirToCreate, m_hostName, getClass().getName(), m_ftpClient.getReplyString()};
				ADLogger.sharedlogger.log(Level.SEVERE, "1005004", resourceArgs, ex);
				throw new CopyFileException("1005004", resourceArgs,
						11, ex);
			}
		}

	}

	/**
	 * Expects an absolute path starting with "/": index 0 of the split is the empty part before
	 * the first slash and is skipped.
	 */
	protected void createTargetDir0(String fullPathTargetDir)
			throws SessionException, CopyFileException
	{
		String[] directories = fullPathTargetDir.split("/");
		// /opt/PreciseAgent
		// directories[0] = ""
		// directories[1] = opt
		String directoryToCreate = "";
		for (int i = 1; i < directories.length; i++)
		{ // Each step creates one more level below the root
			// For /opt/PreciseAgent this builds /opt, then /opt/PreciseAgent, so each parent
			// exists before its child is made.
			directoryToCreate = directoryToCreate.concat(new StringBuffer()
					.append("/").append(directories[i]).toString());
			createSingleDir(directoryToCreate);
		}
	}

	/**
	 * Valid only when the client is connected and the /tmp probe finds no logical mapping; a
	 * CopyFileException from the probe is logged and leaves the result false.
	 */
	public boolean isValid() throws SessionException
	{
		boolean rc = false;
		if (m_ftpClient != null && m_ftpClient.isConnected())
		{ 
			try
			{
				rc = (! hasLogicalMapping());
			}catch (CopyFileException ex)
			{
				ADLogger.sharedlogger.log(Level.CONFIG,"1005034",new Object[] { "ftp", m_hostName, "it has logical mapping" });
			}
			
			
		}
		if (rc)
		{
			ADLogger.sharedlogger.log(Level.FINER,
					ADLogger.NO_RESOURCE, "FTP Inejector is valid", null);
		} else
		{
			ADLogger.sharedlogger.log(Level.CONFIG,"1005034",new Object[] { "ftp", m_hostName, "it is null or not connected while performing isValid test" });
		}
		return rc;
	}

	/**
	 * Logs out first and disconnects in finally, so the socket is closed even if logout fails; a
	 * second call does nothing because the field is then null.
	 */
	public void close() throws SessionException
	{
		
		if (m_ftpClient != null)
		{
			ADLogger.sharedlogger.finer(new StringBuffer().append("closing the ftp injector to host: ").append(m_hostName).toString());
			try
			{
				if (m_ftpClient.isConnected())
				{
					m_ftpClient.logout();	
				}
			} catch (IOException ex)
			{
				ADLogger.sharedlogger.log(Level.FINER,
						ADLogger.NO_RESOURCE, new StringBuffer().append("FTP Logout failed on server ").append(m_hostName).append(". StackTrace: ").append(StringUtils.getStackTraceStr(ex)).toString(), null);
			}
			finally
            {
			    if (m_ftpClient.isConnected())
                {
			        try
                    {
                        m_ftpClient.disconnect();     
                    } catch (IOException ioe)
                    {
                        //Ignored
                    }
                }
            }
			
			m_ftpClient = null;
		}
	}

	/**
	 * Order matters: login needs the connection that connect opens, and both use the host name
	 * held by the base class.
	 */
	protected void connectAndLogin(String userName, String password)
			throws SessionException, CopyFileException
	{
		connect(m_hostName);
		login(m_hostName, userName, password);
	}

	/**
	 * As ftp client does not return enough info about the server, and getting the mount point
	 * can be costly, we touch a file on /tmp and then list it; if the daemon can see it, there is no logical mapping.
	 */
	private boolean hasLogicalMapping() throws SessionException,
			CopyFileException
	{
		
		
		// Timeout for the touch command only; the later removal uses a fixed 3500 ms.
		long timeout = getSessionConfig().getInjectionRunCommandTimeout();
		// A unique name keeps concurrent probes from seeing each other's file.
		String fileName = new StringBuffer().append("/tmp/").append(FileUtils.generateUniqueFileName()).toString();
		boolean fileWasFound = false;
		try
		{
			StringBuffer stBuffer = new StringBuffer();
			// The file is created through the session's command channel, so it lands in the host's
			// real /tmp.
			m_session.runCommand(new StringBuffer().append("touch ").append(fileName).toString(), timeout, stBuffer);
			try
            {
                String names[] = m_ftpClient.listNames(fileName);
                // Exactly one listed name means the FTP server sees the same /tmp; a chrooted
                // server lists nothing for this path.
                fileWasFound = (names != null && m_ftpClient.listNames(fileName).length == 1);
				
            } catch (IOException ex)
            {
				throw new CopyFileException(new StringBuffer().append("Could not list files on FTP injector on folder ").append(fileName).toString(), 9);
            }
			// Removes the probe file; this step is skipped when listing throws.
			m_session.runCommand(new StringBuffer().append("rm -f ").append(fileName).toString(), 3500L, stBuffer);
		}catch(TimeoutException ex)
		{
			// A timeout in either command makes the mapping unknown, which isValid treats as not
			// valid.
			throw new CopyFileException(new StringBuffer().append("Unable to determine logical mapping (Chroot) for FTP injector on host ").append(m_hostName).toString(),9);
		}
		
		return  (! fileWasFound);
	}

	/**
	 * Shows the port and the session, for use in log messages.
	 */
	public String toString()
	{
		return new StringBuffer().append("FTP Injector. \nFTPPort ").append(
				m_ftpPort).append("\nSession: ").append(m_session).toString();
	}
	
	public String getInjectorNiceName()
	{
		return FTP_INJECTOR;
	}

}
