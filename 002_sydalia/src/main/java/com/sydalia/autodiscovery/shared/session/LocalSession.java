/*
 * A session under the name "local" that opens no connection. Every lifecycle and command method
 * has an empty body, so runCommand writes nothing to the result stream. isConnected always reports
 * false. The line separator is an empty string and getDirCreateCommand returns null, so callers
 * must handle both values.
 */
package com.sydalia.autodiscovery.shared.session;

import com.sydalia.autodiscovery.shared.SessionException;
import com.sydalia.autodiscovery.shared.TimeoutException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Session for the local host; its operations are placeholders that do nothing.
 */
public class LocalSession extends AbstractSession
{
    protected LocalSession(ConnectionProperties connectionProperties, SessionConfig sessionConfig) throws SessionException 
    {
        // Passes the type name "local" to the base constructor together with the given properties
        // and configuration.
        super(connectionProperties, "local", sessionConfig);
        
        if (m_connectionProperties.getHostName() == null)
        {
        }
        if (m_connectionProperties.getHostOSType() == null)
        {
        }
        if (m_connectionProperties.getUser() == null)
        {
        }
        if (m_connectionProperties.getPassword() == null)
        {
        }
    }

    @Override
    public void close() throws SessionException 
    {   
    }

    @Override
    public boolean isConnected() 
    {
        // Always false, even after connect and login have been called, since neither does any
        // work.
        return false;
    }

    @Override
    public void runCommand(String i_command, InputStream i_commandInputStream, long i_timeoutInMilliSec, OutputStream io_resultOutputStream) throws SessionException 
    {
    }

    @Override
    public void runCommand(Command i_command, Properties i_envp, String i_workingDir, long i_timeoutInMilliSec, OutputStream io_resultOutputStream) throws SessionException, TimeoutException 
    {   
    }

    @Override
    protected void login() throws SessionException 
    {
    }

    @Override
    protected void connect() throws SessionException 
    {
    }

    @Override
    protected void postLogin() throws SessionException 
    {
    }

    @Override
    public String getLineSeparetor()
    {
        // An empty separator, unlike the "\r\n" that the SSH session returns.
        return "";
    }

    @Override
    protected String getDirCreateCommand()
    {
        // Null, not a command string, so any caller building a mkdir command from it must check
        // for null.
        return null;
    }

}
