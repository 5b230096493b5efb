/*
 * Runs a remote shell over SSH using the j2ssh library, and feeds its channel streams to the
 * inherited stream-session machinery. The constructor sets the com.sshtools logging level, fills
 * an unset port and timeout from SessionConfig, records the terminal options, and creates the
 * SshClient. connect then opens the connection, authenticates by password, opens a session
 * channel, requests a pseudo-terminal and starts a shell, so it must succeed before getInputStream
 * is used. close sends "exit" at most once, then disconnects; it forces a disconnect on error and
 * always stops the inherited reader thread. SFTP and SCP clients are opened over the same
 * SshClient connection.
 */
package com.sydalia.autodiscovery.shared.session;

import com.sydalia.autodiscovery.shared.CopyFileException;
import com.sydalia.autodiscovery.shared.SessionException;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.shared.util.logger.Level;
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
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

/**
 * 
 * SSH session implementation for connecting to a remote machine through SSH 
 */
public class SSHSession extends StreamSession {
    
    /**
     * SSH client object
     */
    private SshClient m_sshClient;
    
    /**
     * SSH session object
     */
    private SessionChannelClient m_sessionImpl;
    
    /**
     * Marks that "exit" was already sent, so repeated close calls do not send it again over the
     * channel.
     */
    private AtomicBoolean m_hasRunExit = new AtomicBoolean(false);
    
    /**
     * Creates a ssh session
     * @param connectionProperties The remote host connection properties
     * @param sessionConfig The session configuration
     * @throws SessionException 
     */
    protected SSHSession(ConnectionProperties connectionProperties, SessionConfig sessionConfig) throws SessionException 
    {
        super(connectionProperties, "ssh", sessionConfig);
        
        // Logged at FINER with host name and user only; the password is not included.
        ADLogger.sharedlogger.log(Level.FINER, ADLogger.NO_RESOURCE, new StringBuffer()
                .append("Initializing SSH session to server ")
                .append(connectionProperties.getHostName()).append(" with user ").append(connectionProperties.getUser()).toString(), null);
        
        //set the sshtools logger level
        try
        {
            // setUseParentHandlers(false) stops j2ssh records from reaching the root handlers;
            // only handlers attached to this logger see them.
            Logger sshtoolsLogger = Logger.getLogger("com.sshtools");
            sshtoolsLogger.setUseParentHandlers( false );
            // Level.parse accepts a level name such as "FINE" or an integer value. Anything else
            // throws IllegalArgumentException, which the catch below logs as a warning, and
            // construction goes on with the logger level unchanged.
            java.util.logging.Level level = java.util.logging.Level.parse(sessionConfig.getSSHLoggerLevel());
            sshtoolsLogger.setLevel(level);
        }
        catch(Exception e)
        {
            ADLogger.sharedlogger.log(Level.WARNING, "1005028", new Object[0], e); 
        }
        
        // -1 marks an unset value. For example a port of -1 is replaced by the configured SSH
        // port, while an explicit port is kept. This must happen before connect reads the port.
        if (m_connectionProperties.getHostPort() == -1)
        {
            m_connectionProperties.setHostPort(sessionConfig.getSSHPort());
        }
        if (m_connectionProperties.getConnectionTimeout() == -1)
        {
            m_connectionProperties.setConnectionTimeout(sessionConfig.getSSHConnectionTimeout());
        }
        
        // With term "vt100", 80 cols and 24 rows the stored text is " terminal: vt100 cols: 80
        // rows: 24". The same three config values are used again when connect requests the
        // pseudo-terminal.
        m_sessionContext.setTerminalOptions(new StringBuffer().append(" terminal: ")             
                .append(sessionConfig.getSSHTerminalTerm())
                .append(" cols: ").append(sessionConfig.getSSHTerminalCols())
                .append(" rows: ").append(sessionConfig.getSSHTerminalRows()).toString());
        
        try {
            // A failure here ends construction with SessionException code 6. No SshClient is
            // created in that case.
            ConfigurationLoader.initialize(false);
        } catch (ConfigurationException e) {
            ADLogger.sharedlogger.log(Level.FINER, ADLogger.NO_RESOURCE, "Unable to initialize SSH ConfigurationLoader. Check commons-logging.jar file exist", null, e);
            throw new SessionException("Unable to initialize SSH ConfigurationLoader. Check commons-logging.jar file exist", 6, e);
        }

        // The connection timeout is a long and is cast to int for the socket timeout, so values
        // above Integer.MAX_VALUE milliseconds do not survive the cast.
        m_sshClient = new SshClient();

        // Set the connection timeout using the socket timeout
        m_sshClient.setSocketTimeout((int)m_connectionProperties.getConnectionTimeout());        
    }

    protected void connect() throws SessionException 
    {
        // The j2ssh properties are rebuilt on each connect from the current connection properties,
        // with "ssh-dss" as the preferred public key type.
        SshConnectionProperties sshProperties = new SshConnectionProperties();
        sshProperties.setHost(m_connectionProperties.getHostName());
        sshProperties.setPrefPublicKey("ssh-dss");
        sshProperties.setPort(m_connectionProperties.getHostPort());

        // Starts as FAILED and is replaced by the authenticate result. Any value other than
        // COMPLETE ends in the SessionException below, which includes that value in its message.
        int result = AuthenticationProtocolState.FAILED;
        try {
            // Connect
            m_sshClient.connect(sshProperties, new IgnoreHostKeyVerification());

            // Set properties for normal Password authentication
            PasswordAuthenticationClient pwd = new PasswordAuthenticationClient();
            pwd.setUsername(m_connectionProperties.getUser());
            pwd.setPassword(m_connectionProperties.getPassword());
            
            //authenticate password into the server
            result = m_sshClient.authenticate(pwd);

            //after we are logged into the remote machine, 
            //establish the terminal - the shell
            if (result == AuthenticationProtocolState.COMPLETE) 
            {
                // The channel is opened only after authentication reports COMPLETE. The
                // pseudo-terminal must be requested before startShell so the shell runs on that
                // terminal; the two zeros and the empty string fill the remaining terminal
                // parameters.
                m_sessionImpl = m_sshClient.openSessionChannel();
                if (!m_sessionImpl.requestPseudoTerminal(getSessionConfig().getSSHTerminalTerm(),
                        getSessionConfig().getSSHTerminalCols(),
                        getSessionConfig().getSSHTerminalRows(),
                        0, 0, "")) 
                {
                    // Code 6 is used for every connection failure in this method, so callers
                    // cannot tell these cases apart by the code.
                    throw new SessionException("Unable to get a pseudo terminal", 6);
                }

                // Start a shell on the session
               if (!m_sessionImpl.startShell())
               {
            	   ADLogger.sharedlogger.log(Level.FINER, ADLogger.NO_RESOURCE,
            			   "SSH Shell has failed to start", null);
            	   throw new SessionException("Failed to start the users shell", 6); 
               }
               else
               {
            	   ADLogger.sharedlogger.log(Level.FINER, ADLogger.NO_RESOURCE,
            	   "SSH Shell has started successfully", null);
               }
               
            } 
            else {
                // Covers every non-COMPLETE authentication result, including partial ones. The
                // user name is in the message, but the password is not.
                throw new SessionException(new StringBuffer().append("\nSSH Session failed to connect for user:").
                      append(m_connectionProperties.getUser()).append(" authentication result is: ").append(result).toString(), 6);
             }
        } 
        catch (UnknownHostException e) 
        {
            // UnknownHostException is a subclass of IOException, so its catch must come first or
            // the compiler rejects it as unreachable. Both are rethrown as SessionException code
            // 6.
            ADLogger.sharedlogger.log(Level.FINER, ADLogger.NO_RESOURCE, "Unable to connect session through SSH due to UnknownHostException", null, e);
            throw new SessionException("Unable to connect session through SSH due to unknown host exception", 6, e);
        } 
        catch (IOException e) 
        {
            ADLogger.sharedlogger.log(Level.FINER, ADLogger.NO_RESOURCE, "Unable to connect session through SSH due to IOException", null, e);
            throw new SessionException("Unable to authenticate session through SSH due to IOException", 6, e);
        }

    }
    
    /**
     * Empty because password authentication and shell start already happen in connect.
     */
    protected void login() throws SessionException
    {
     
    }

    public boolean isConnected() {
        // Reports the state of the SSH transport, not of the session channel, so it can be true
        // while the shell channel is closed.
        return m_sshClient.isConnected();
    }


    protected OutputStream getOutputStream() {

        // Null before connect succeeds, or after a failed close has cleared the channel.
        if(m_sessionImpl != null)
            return m_sessionImpl.getOutputStream();

        return null;
    }

    /**
     * Return the SSH session input stream
     */
    public InputStream getInputStream() 
    {
        // Unlike getOutputStream there is no null check, so calling this before a successful
        // connect throws NullPointerException.
        return m_sessionImpl.getInputStream();
    }

    /**
     * 
     * Return sftp client to use copy through sftp
     * @return the sftp client object
     * @throws CopyFileException
     */
    public SftpClient getSftpClient() throws CopyFileException 
    {
        SftpClient rcSftpClient = null;
        try 
        {
            // Opens a new SFTP subsystem over the existing connection. An IOException is logged
            // and rethrown as CopyFileException code 9, with this session as the message argument.
            rcSftpClient = m_sshClient.openSftpClient();
        } catch (IOException ex) 
        {
            Object[] resourceArgs = {this};
            ADLogger.sharedlogger.log(Level.CONFIG, "1005049", resourceArgs, ex);
            throw new CopyFileException("1005049", resourceArgs, 9, ex);

        }
        return rcSftpClient;
    }
    
    /**
     * 
     * Return scp client to use copy through scp
     * @return the scp client object
     * @throws CopyFileException
     */
    public ScpClient getScpClient() throws CopyFileException 
    {
        ScpClient rcScpClient = null;
        try 
        {
            // Opens an SCP client over the existing connection. Failures are wrapped as
            // CopyFileException code 9, like the SFTP case.
            rcScpClient = m_sshClient.openScpClient();
        } catch (IOException ex) 
        {
            Object[] resourceArgs = {this};
            ADLogger.sharedlogger.log(Level.WARNING, "1005050", resourceArgs, ex);
            throw new CopyFileException("1005049", resourceArgs, 9, ex);
        }
        return rcScpClient;
    }
    
    public void close() throws SessionException {
        try{
            // Checks the level first, so the message string and the isOpen call are built only
            // when FINER is active.
            if (ADLogger.finerActive(ADLogger.sharedlogger))
            {
                ADLogger.sharedlogger.log(Level.FINER, ADLogger.NO_RESOURCE, new StringBuffer()
                        .append("session ")
                        .append(this)
                        .append(" is going to be closed m_sessionImpl is ")
                        .append(m_sessionImpl == null ? "null": "existing+" + m_sessionImpl.isOpen()).toString(), null);
            }
            //the client may not be connected, e.g. when the connection failed
            if (m_sshClient.isConnected())
            {
                //close the session channel
                if(m_sessionImpl != null &&  m_sessionImpl.isOpen() && !m_hasRunExit.get()) {
                    // Set before runCommand so that a close reached again while sending exit does
                    // not resend it. The exit output is collected into a throwaway buffer, with a
                    // 4000 ms limit.
                    m_hasRunExit.set(true);
                    runCommand("exit", 4000L, new StringBuffer());
                    try
                    {
                        // Pauses 300 ms between the exit command and the disconnect; an interrupt
                        // only cuts the pause short.
                        Thread.sleep(300);
                    }
                    catch (InterruptedException e)
                    {}
                }
                //close the connection
                m_sshClient.disconnect();
            }
        
        }catch(Exception exception){
            // Any failure while sending exit or disconnecting is logged as SEVERE with host and
            // port. Then one more disconnect is tried, and a failure of that one is only logged as
            // a warning, so close never rethrows.
            ADLogger.sharedlogger.log(Level.SEVERE, "1005016", new Object[]{
                    m_connectionProperties.getHostName(),
                   "" +m_connectionProperties.getHostPort()}, exception);
            try {
                m_sshClient.disconnect();
            }
            catch (Exception ex2) {
                ADLogger.sharedlogger.log(Level.WARNING, "1005016", new Object[]{
                        m_connectionProperties.getHostName(),
                        "" +m_connectionProperties.getHostPort()}, ex2);
            }
            
            //nullify the channel, so we know later on not to call this session.
            m_sessionImpl = null;
        }finally{
            // Runs on every path, including success and swallowed failures, so the inherited
            // reader thread is told to exit even when the connection was never made.
            m_sessionReaderThread.exit();
        }
    }
    
    protected long getPostLoginTimeout() {
        // Uses the SSH-specific post-login timeout from the session configuration.
        return getSessionConfig().getSSHPostLoginTimeout();
    }

    @Override
    public String getLineSeparetor()
    {
        // Reports CR LF as the line separator for this session, unlike the empty string the local
        // session returns.
        return "\r\n";
    }


}
