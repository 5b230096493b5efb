/*
 * Closes a Session on a ThreadTimedCommand bounded by ServerConnection.DEFAULT_TIMEOUT, starting
 * under the name "free-session" as soon as it is constructed. performTimedWork calls close. The
 * overridden run waits for completion and logs a failure at config level instead of throwing.
 */
package com.sydalia.infra.transport;

import com.sydalia.autodiscovery.shared.session.Session;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.locking.ThreadTimedCommand;

public class ServerConnectionSafeTimeoutThreadFree extends ThreadTimedCommand
{
    private Session m_session;
    private String m_serverName;

    public ServerConnectionSafeTimeoutThreadFree(Session session, String serverName) throws PssInternalException
    {
        m_session = session;
        m_serverName = serverName;

        start("free-session");
    }

    @Override
    protected long getTimeout() throws PssInternalException
    {
        return ServerConnection.DEFAULT_TIMEOUT;
    }

    @Override
    protected void performTimedWork() throws Exception
    {
        m_session.close();
    }

    /**
     * A failure reported by waitUntilCompleteOrTimeout is logged as code 1002207 with the server
     * name and then dropped, so nothing propagates from this thread.
     */
    public void run()
    {
        super.run();

        try
        {
            waitUntilCompleteOrTimeout();
        }
        catch (Exception e)
        {
            TransportLogger.getLogger().config("1002207",
                    "free failed, ignoring",
                    new Object[]{m_serverName},
                    e);
        }
    }

    public void free() throws PssInternalException
    {

    }
}
