/*
 * Opens a Session on a ThreadTimedCommand so the wait is bounded by getTimeout, which is
 * ServerConnection.DEFAULT_TIMEOUT. The constructor stores every argument and then calls start
 * with the name "session-<host>". performTimedWork picks the session factory, and getSession waits
 * through waitUntilCompleteOrTimeout before returning the result. ServerConnection calls
 * getSession immediately after construction.
 */
package com.sydalia.infra.transport;

import com.sydalia.autodiscovery.shared.session.Session;
import com.sydalia.autodiscovery.shared.session.SessionFactory;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.locking.ThreadTimedCommand;

public class ServerConnectionSafeTimeoutThreadCreate extends ThreadTimedCommand
{
    private Integer m_serverId;
    private String m_osType;
    private String m_host;
    private String m_user;
    private String m_password;
    private boolean m_enforceSecuredSession;
    private boolean m_useWindowsCpp;

    private Session m_session;

    public ServerConnectionSafeTimeoutThreadCreate(Integer serverId, String osType, String host, String user,
            String password, boolean enforceSecuredSession, boolean useWindowsCpp) throws PssInternalException
    {
        m_serverId = serverId;
        m_osType = osType;
        m_host = host;
        m_user = user;
        m_password = password;
        m_enforceSecuredSession = enforceSecuredSession;
        m_useWindowsCpp = useWindowsCpp;

        // All fields are assigned before start because performTimedWork reads them.
        start(new StringBuffer().append("session-").append(m_host).toString());
    }

    @Override
    protected long getTimeout() throws PssInternalException
    {
        return ServerConnection.DEFAULT_TIMEOUT;
    }

    @Override
    protected void performTimedWork() throws Exception
    {
        // The match is an exact, case-sensitive check for "windows". A null os type throws a
        // NullPointerException here. Windows with useWindowsCpp uses the same registry-config
        // factory call as every other OS. Windows without it uses an SSH session that receives
        // neither the os type nor enforceSecuredSession.
        if (m_osType.equals("windows"))
        {
            if (m_useWindowsCpp)
            {
                m_session = SessionFactory.getInstanceByi3RegistryConfig().getSession(m_serverId,
                        m_host,
                        m_osType,
                        m_user,
                        m_password,
                        m_enforceSecuredSession);
            }
            else
            {
                m_session = SessionFactory.getInstance().getSSHSessionWindows(m_serverId,
                        m_host,
                        m_user,
                        m_password);
            }
        }
        else
        {
            m_session = SessionFactory.getInstanceByi3RegistryConfig().getSession(m_serverId,
                    m_host,
                    m_osType,
                    m_user,
                    m_password,
                    m_enforceSecuredSession);
        }
    }

    /**
     * Exceptions from waitUntilCompleteOrTimeout propagate to the ServerConnection constructor,
     * which wraps them with error 11564.
     */
    public Session getSession() throws PssInternalException
    {
        waitUntilCompleteOrTimeout();

        return m_session;
    }

}
