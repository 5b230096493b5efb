/*
 * Provides a password-authenticated SSH shell session for a remote host, whose terminal streams
 * feed the stream-based session machinery it extends. The constructor quiets and levels the
 * sshtools loggers, fills an unset port and timeout from the session config, records the terminal
 * options and creates the SSH client. connect() must run before the stream and file-transfer
 * accessors: it opens the connection, authenticates, opens a session channel, requests a pseudo
 * terminal and starts the shell. close() asks the shell to exit, disconnects, and always stops the
 * shared reader thread.
 */
package com.sydalia.autodiscovery.shared.session;

import com.sydalia.autodiscovery.shared.CopyFileException;
import com.sydalia.autodiscovery.shared.SessionException;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sshtools.j2ssh.ScpClient;
import com.sshtools.j2ssh.SftpClient;
import com.sshtools.j2ssh.SshClient;
import com.sshtools.j2ssh.authentication.AuthenticationProtocolState;
import com.sshtools.j2ssh.authentication.PasswordAuthenticationClient;
import com.sshtools.j2ssh.configuration.ConfigurationException;
import com.sshtools.j2ssh.configuration.ConfigurationLoader;
import com.sshtools.j2ssh.configuration.SshConnectionProperties;
import com.sshtools.j2ssh.session.SessionChannelClient;
import com.sshtools.j2ssh.transport.IgnoreHostKeyVerification;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SSHSessionWindows extends StreamSessionWindows {
	
	/**
	 * Created in the constructor; it owns the TCP connection, and the shell channel and the SFTP
	 * and SCP clients are all opened on it.
	 */
	private SshClient m_sshClient;
	/**
	 * Stays null until connect() authenticates and opens the channel, so the streams exist only
	 * after a successful connect.
	 */
	private SessionChannelClient m_sessionImpl;
	
	protected SSHSessionWindows(ConnectionProperties connectionparams,SessionConfig sessionConfig) throws SessionException {
		super(connectionparams, "ssh",sessionConfig);
		
		try {
			 Logger parentLogger = java.util.logging.Logger.getLogger("com.sshtools");
			 parentLogger.setUseParentHandlers(false);
			 // Level.parse throws for a name it does not know, or for null; the catch below only
			 // logs a warning, and construction continues with the logger level unchanged.
			 Level logLevel =  Level.parse(sessionConfig.getSSHLoggerLevel());
			 parentLogger.setLevel(logLevel);
		}
		catch(Exception ex) {
			ADLogger.sharedlogger.log(com.sydalia.shared.util.logger.Level.WARNING,"1005028",new Object[0],ex);
		}
		// A value of -1 means unset; for example, a host port of -1 with a configured SSH port of
		// 22 becomes 22, while an explicit port is kept.
		if(m_connectionProperties.getHostPort() == -1) {// override the port if not set
			m_connectionProperties.setHostPort(sessionConfig.getSSHPort());
		}
		
		if(m_connectionProperties.getConnectionTimeout() == -1) {// override the timeout if not set
			m_connectionProperties.setConnectionTimeout(sessionConfig.getSSHConnectionTimeout());
		}

		// Records the terminal settings as text only; connect() reads the same three config values
		// again when it requests the pseudo terminal.
		m_sessionContext.setTerminalOptions(new StringBuffer()
				.append(" terminal: ").append(sessionConfig.getSSHTerminalTerm())
				.append(" cols: ").append(sessionConfig.getSSHTerminalCols())
				.append(" rows: ").append(sessionConfig.getSSHTerminalRows())
				.toString()
				);
		
		try {
			// A failure here stops construction with status 6, so no SshClient is ever created.
			ConfigurationLoader.initialize(false);
		} catch (ConfigurationException e) {
			ADLogger.sharedlogger.log(com.sydalia.shared.util.logger.Level.FINER,ADLogger.NO_RESOURCE,
					"Unable to initialize SSH ConfigurationLoader. Check commons-logging.jar file exist",
					null,e);
			//TODO: NLSify this
			throw new SessionException("Unable to initialize SSH ConfigurationLoader. Check commons-logging.jar file exist",6, e);
		}
		
		m_sshClient = new SshClient();
		// The connection timeout is a long and is narrowed to int for the socket timeout.
		m_sshClient.setSocketTimeout((int)m_connectionProperties.getConnectionTimeout());
	}


	/**
	 * Connect by opening terminal connection
	 */
	@Override
	protected void connect() throws SessionException {
		SshConnectionProperties sshProperties = new SshConnectionProperties();
		
        sshProperties.setHost(m_connectionProperties.getHostName());
        sshProperties.setPrefPublicKey("ssh-dss");
        sshProperties.setPort(m_connectionProperties.getHostPort());
        int result=2;
		try {
			// IgnoreHostKeyVerification accepts any host key that the server presents.
			m_sshClient.connect(sshProperties, new IgnoreHostKeyVerification());
			
	         PasswordAuthenticationClient pwd = new PasswordAuthenticationClient();
	         pwd.setUsername(m_connectionProperties.getUser());
	         pwd.setPassword(m_connectionProperties.getPassword());
	         result = m_sshClient.authenticate(pwd);
	         
	         // Any state other than COMPLETE, such as a partial or failed result, leads to the
	         // exception below, which carries the numeric state.
	         if(result == AuthenticationProtocolState.COMPLETE) {
	        	 
				m_sessionImpl = m_sshClient.openSessionChannel();
				// Passes the configured terminal type, columns and rows, with pixel width and
				// height of 0 and an empty mode string; a false reply aborts the connect.
				if( ! m_sessionImpl.requestPseudoTerminal(getSessionConfig().getSSHTerminalTerm(),
									   		 getSessionConfig().getSSHTerminalCols(),
									   		 getSessionConfig().getSSHTerminalRows(),
		                                     0,
		                                     0,
		                                     ""  ) ){
	        	 throw new SessionException("Unable to get a pseudo terminal",6);
	         }	
	         
	         // A shell is needed because the session's input and output streams talk to it;
	         // without it there is nothing to read prompts from.
	         if(!m_sessionImpl.startShell()){
					ADLogger.sharedlogger.log(com.sydalia.shared.util.logger.Level.FINER,ADLogger.NO_RESOURCE,"SSH Shell has failed to start",null);
					throw new SessionException("Failed to start the users shell",6);
			}
			else {
					ADLogger.sharedlogger.log(com.sydalia.shared.util.logger.Level.FINER,ADLogger.NO_RESOURCE,"SSH Shell has started successfully",null);
			}	
			
	         }	
	         else {
	         throw new SessionException(new StringBuffer().append("SSH Session failed to connect for user:")
	    	 .append(m_connectionProperties.getUser()).append(" authentication result is: ")
	    	 .append(result).toString(),6);
	         }
	    } catch (UnknownHostException e) {
			ADLogger.sharedlogger.log(com.sydalia.shared.util.logger.Level.FINER,ADLogger.NO_RESOURCE,
					"Unable to connect session through SSH due to UnknownHostException",null,e);
			throw new SessionException("Unable to connect session through SSH due to unknown host exception",6,e);
		
	    } catch (IOException e) {
			ADLogger.sharedlogger.log(com.sydalia.shared.util.logger.Level.FINER,ADLogger.NO_RESOURCE,
					"Unable to connect session through SSH due to IOException",null,e);
			// Both I/O failures, during connect and during authentication, arrive here and become
			// status 6 with the cause kept.
			throw new SessionException("Unable to authenticate session through SSH due to IOException",6,e);
	     }
		
      
		
	}
	
	/**
	 * For Windows/Unix based systems , we don't need to perform any login.
	 * We have already been authenticated.
	 */
	@Override
	protected void login() throws SessionException {
		// Authentication has already happened inside connect(), so no login prompt needs to be
		// handled.
		return;
		
	}

	@Override
	public boolean isConnected() {
		 return m_sshClient.isConnected();
	}

	@Override
	protected OutputStream getOutputStream() {
		// Returns null rather than failing when connect() has not opened the channel yet.
		if (m_sessionImpl != null) {
			return m_sessionImpl.getOutputStream();
		} 
		else {
			return null;
		}
	}

	@Override
	public InputStream getInputStream() {
		return m_sessionImpl.getInputStream();
	}
	
	/**
	 * Create an SSH sftpclient object on top of the connected sshclient.
	 * @return the created SftpClient
	 * @throws CopyFileException if failed to create the client
	 */
	public SftpClient getSftpClient() throws CopyFileException {
		SftpClient rcSftpClient = null;
		try {
			// Opens a new SFTP subsystem on the existing connection, so connect() must have
			// succeeded first.
			rcSftpClient = m_sshClient.openSftpClient();
		} catch (IOException ex) {
			//TODO :: NLSify this.
			Object[] resourceArgs = { this };
			ADLogger.sharedlogger.log(com.sydalia.shared.util.logger.Level.CONFIG,"1005049",resourceArgs,ex);
			throw new CopyFileException("1005049", resourceArgs,9,ex);
		}
		return rcSftpClient;
	}
	
	/**
	 * Create an SSH ScpClient object on top of the connected sshclient.
	 * @return the created ScpClient
	 * @throws CopyFileException if failed to create the client
	 */
	public ScpClient getScpClient() throws CopyFileException {
		ScpClient rcScpClient = null;
		try {
			// Builds the SCP client on the same connection; an I/O failure is logged and rethrown
			// as a copy-file exception with status 9.
			rcScpClient = m_sshClient.openScpClient();
		} 
		catch (IOException ex) {
			Object[] resourceArgs = { this };
			ADLogger.sharedlogger.log(com.sydalia.shared.util.logger.Level.WARNING,"1005050",resourceArgs,ex);
			throw new CopyFileException("1005049", resourceArgs,9,ex);
		}
		return rcScpClient;	
	}


	@Override
	public void close() throws SessionException {
		try {
			if(ADLogger.finerActive(ADLogger.sharedlogger)) {
				ADLogger.sharedlogger.log(com.sydalia.shared.util.logger.Level.FINER,ADLogger.NO_RESOURCE,
						new StringBuffer().append("session ").append(this).append(" is going to be closed")
						.append(" m_sessionImpl is ")
						.append( m_sessionImpl != null ? 
								new StringBuffer().append("existing+").append(m_sessionImpl.isOpen()).toString() 
								: "null").toString(),
								null);
			}
			// Skips both the exit commands and the disconnect when the client is no longer
			// connected, but the finally block still runs.
			if(m_sshClient.isConnected()) {
				
				if (m_sessionImpl != null) {
					if(m_sessionImpl.isOpen()) {	
						// Each exit is written to the shell through sendCommand, and only while
						// the channel is still open.
						sendCommand("exit");
						sendCommand("exit");
						// Pauses 300 ms before disconnecting; an interrupt during the pause is
						// ignored.
						try { Thread.sleep(300); } catch (InterruptedException e) {}
					}
				}	
				m_sshClient.disconnect();
			}
		} 
		catch (Exception exception) {
			// Any failure during close is logged with the host and port but not rethrown, so
			// callers never see it.
			ADLogger.sharedlogger.log(com.sydalia.shared.util.logger.Level.SEVERE,"1005016",new Object[] {m_connectionProperties.getHostName(),m_connectionProperties.getHostPort()+""},exception);
		}
		finally {
			// Runs on every path, whether or not the session was connected, so the reader thread
			// is stopped even after a failed connect.
			m_sessionReaderThread.exit();
		}
	}


	@Override
	protected long getPostLoginTimeout() {
		return getSessionConfig().getSSHPostLoginTimeout();
	}
	

}
