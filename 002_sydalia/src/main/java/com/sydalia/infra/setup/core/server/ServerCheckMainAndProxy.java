package com.sydalia.infra.setup.core.server;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;

/**
 * Checks that a server is fit for an installation both as this (main) JVM sees it and as the
 * proxy that will serve it sees it; the proxy is asked only when the main check passes.
 */
public class ServerCheckMainAndProxy
{
    private DbProxy m_proxy;
    private String m_serverFullName;
    private int m_port;
    private UiMessage m_lastError;
    /**
     * Reflects the last check that ran.
     */
    private boolean m_serverDown;

    public ServerCheckMainAndProxy ( DbProxy dbProxy, String serverFullName, int port )
    {
        m_proxy = dbProxy;
        m_serverFullName = serverFullName;
        m_port = port;
    }

    /**
     * @param beforeBaInstalled a down listener is acceptable
     * @return false, with getLastError telling why, when either side finds the server unfit
     */
    public boolean isOkForInstallation ( boolean beforeBaInstalled )
        throws PssInternalException
    {
        ServerCheck mainCheck = new ServerCheck ( m_serverFullName, m_port );
        boolean ok = mainCheck.isOkForInstallation ( beforeBaInstalled );
        // The error and down state come from the main check, and the proxy check overwrites them
        // when it runs.
        m_lastError = mainCheck.getLastError();
        m_serverDown = mainCheck.isDetectedDown();
        // A failed main check skips the proxy. Without a proxy, the main check alone decides.
        if ( !ok || m_proxy == null )
        {
            return ok;
        }

        ServerCheckOnProxy proxyCheck = new ServerCheckOnProxy ( m_proxy, m_serverFullName, m_port );
        ok = proxyCheck.isOkForInstallation ( beforeBaInstalled );
        m_lastError = proxyCheck.getLastError();
        m_serverDown = proxyCheck.isDetectedDown();
        return ok;
    }

    public void verifyOkForInstallation ( boolean beforeBaInstalled )
        throws PssInternalException
    {
        if ( isOkForInstallation ( beforeBaInstalled ) )
        {
            return;
        }
        // A check can fail without giving an error; a generic message naming the server and port
        // is thrown then.
        if ( m_lastError != null )
        {
            throw new InfraException ( m_lastError );
        }
        throw new InfraException ( null, "server " + m_serverFullName + ":" + m_port + " is not fit for installation" );
    }

    public UiMessage getLastError()
    {
        return m_lastError;
    }

    public boolean isDetectedDown()
    {
        return m_serverDown;
    }
}
