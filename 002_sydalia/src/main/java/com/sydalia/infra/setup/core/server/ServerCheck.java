package com.sydalia.infra.setup.core.server;

import com.sydalia.infra.communication.core.client.SiteConfiguration;
import com.sydalia.infra.communication.core.streams.crypt.CryptStreamFactory;
import com.sydalia.infra.communication.services.ListenerIdCheck;
import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.communication.CommunicationConnectException;
import com.sydalia.shared.util.communication.CommunicationException;
import com.sydalia.shared.util.communication.CommunicationVerifier;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.streams.EnhancedInputStream;
import com.sydalia.shared.util.ui.UiMessage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * a series of test to determine weather a server is appropriate for
 * installing a i3 server listener on it.
 */
public class ServerCheck
{
    private String m_serverFullName;
    private int m_port;
    private UiMessage m_lastError;
    /** consider the server down */
    private boolean m_serverDown;

    /**
     * ctor for a general check: not knowing if there is an i3 listener
     * running on this server or not.
     */
    public ServerCheck ( String serverFullName, int port )
        throws PssInternalException
    {
        m_serverFullName = serverFullName;
        m_port = port;
    }

    /**
     * verifies that the current version is same as the version
     * that is currently running.
     *
     * @return the result of the check which is in turn used to
     * detect other problems (like a non-local encryption and so on)
     */
    public ListenerIdCheck verifyCurrentVersion()
        throws PssInternalException
    {
        ListenerIdCheck listenerIdCheck =
            new ListenerIdCheck ( m_serverFullName, m_port );
        listenerIdCheck.verifyCurrentVersion();
        return listenerIdCheck;
    }

    /**
     * throws an error if the specified port is bound
     * @throws PssInternalException
     */
    public void verifyPortFree()
        throws PssInternalException
    {
        if ( ! isPortFree() )
        {
            throw new InfraException ( null,
                "port " + m_port + " on server " + m_serverFullName +
                    " is already used by another application." );
        }
    }

    public boolean isPortFree()
        throws PssInternalException
    {
        try
        {
            // if no exception is caught, some app' is usin' the port -> fail.
            Socket socket = new Socket ( m_serverFullName, m_port );
            // Closing errors are ignored since the successful connect already proved the port is
            // taken.
            try
            {
                socket.close();
            }
            catch ( Exception ignore )
            {
            }
            // Any accepted connection counts as busy, whoever listens.
            return false;
        }
        catch ( ConnectException ok )
        {
            //ok - this port is not in use - good for us
            return true;
        }
        catch ( UnknownHostException e )
        {
            throw new InfraException ( e, "host " + m_serverFullName + " is unknown" );
        }
        catch ( IOException e1 )
        {
            throw new InfraException ( e1, "unable to communicate with host " +
                m_serverFullName + " on port " + m_port );
        }
    }

    /**
     * use the ping-pong messages - the ultimate test.
     * will throw an exception if the port is used by a
     * non-i3 listener
     * @param encrypt if true then the ping request will
     * be encrypted - for authenticating the server.
     */
    public void verifyPingOk ( boolean encrypt )
        throws PssInternalException
    {
        try
        {
            // The reply must start with "PONG"; any other payload means a foreign application owns
            // the port.
            String outString = "PING";
            InputStream in = new ByteArrayInputStream ( outString.getBytes ( "UTF-8" ) );
            ClientData cd = new ClientData ( in );
            ClientRequestor cr = new ClientRequestor ( "in-ping-pong", m_serverFullName, m_port );
            cr.setEncrypt ( encrypt );
            // Thirty seconds, in milliseconds.
            cr.setTimeout ( 30000 );
            cd = cr.sendAndReceive ( cd );
            InputStream ret = cd.getReturnedInputStream();
            String result = new EnhancedInputStream ( ret ).loadToString();
            if ( ! result.startsWith ( "PONG" ) )
            {
                throw new InfraException ( null,
                    "port " + m_port + " on host " + m_serverFullName + " is used by another application" );
            }
        }
        catch ( IOException e )
        {
            throw new InfraException ( e, "io error while trying to verify port " + m_port +
                " on host " + m_serverFullName );
        }
    }

    /**
     * this method returns an exception if it is not possible
     * to maintain regular ping-pong exchange with the server.
     * @return the specified error - if exists. null otherwise.
     */
    public PssInternalException checkPing()
    {
        try
        {
            verifyPingOk ( false );
        }
        catch ( PssInternalException e )
        {
            return e;
        }
        // ping was ok
        return null;
    }

    /**
     * @return true if a ping-pong exchange with the server
     * succeeded, false otherwise.
     */
    public boolean isPingOk ( boolean encrypt )
        throws PssInternalException
    {
        try
        {
            verifyPingOk ( encrypt );
        }
        catch ( PssInternalException e )
        {
            // Every ping failure, including unknown host, becomes false here rather than an
            // exception.
            return false;
        }
        // ping was ok
        return true;
    }

    /**
     * this validation determines if this server was already installed under
     * the given name in the given proxy with a listener.
     */
    public void verifyServerNotAlreadyInstalled ( DbProxy dbProxy, String name )
        throws PssInternalException
    {
        // Only a DB entry that also carries a listener blocks the install; an entry without one is
        // allowed.
        DbServer dbServer = DbServer.loadByProxyAndName ( dbProxy, name, true, false );
        if ( dbServer == null )
        {
            return;
        }
        if ( ! RegisteredProductInfrastructure.containsListener ( dbServer, false ) )
        {
            return;
        }
        InfraException error = new InfraException ( null, "exists as other server" );
        error.setErrorNumber ( 17590 );
        error.setParameter ( "server", m_serverFullName );
        error.setParameter ( "port", m_port );
        error.setParameter ( "existing-server", name );
        throw error;
    }

    /**
     * this validation determines if this server already has a listener
     * installed and that it does not belong to this system. if it does, the
     * server is clearly not fine and we cannot allow proceeding.
     */
    public void verifyListenerFree()
        throws PssInternalException
    {
        SiteConfiguration serverI3fpConfiguration =
            SiteConfiguration.getServerSiteConfiguration ( m_serverFullName, m_port, false );
        if ( serverI3fpConfiguration == null )
        {
            return;
        }
        // if i3fp is local then this is a local installation.
        // we can ignore this warning.
        if ( serverI3fpConfiguration.getI3fpAddress().equals ( "127.0.0.1" ) )
        {
            return;
        }
        if ( ! isServerConnectedToAnyProxyButNotInDb ( serverI3fpConfiguration ) )
        {
            return;
        }
        InfraException error = new InfraException ( null, "belong to another i3 system" );
        error.setErrorNumber ( 17693 );
        error.setParameter ( "server", m_serverFullName );
        error.setParameter ( "port", m_port );
        throw error;
    }

    private boolean isServerConnectedToAnyProxyButNotInDb ( SiteConfiguration serverI3fpConfiguration )
        throws PssInternalException
    {
        DbProxies dbProxies = DbProxies.loadAll( true );
        for ( DbProxy dbProxy : dbProxies )
        {
            // A proxy matches by full name or, failing that, by its resolved IP, always together
            // with the port.
            if ( dbProxy.getFullName().equals ( serverI3fpConfiguration.getI3fpAddress() ) &&
                dbProxy.getPort() == serverI3fpConfiguration.getI3fpPort() )
            {
                // A matching proxy still throws if this local name is already installed there;
                // otherwise it is ours.
                verifyServerNotAlreadyInstalled ( dbProxy, serverI3fpConfiguration.getLocalName() );
                return false;
            }
            try
            {
                String proxyServerIp =
                    InetAddress.getByName ( dbProxy.getFullName() ).getHostAddress();
                if ( proxyServerIp.equals ( serverI3fpConfiguration.getI3fpAddress() ) &&
                    dbProxy.getPort() == serverI3fpConfiguration.getI3fpPort() )
                {
                    verifyServerNotAlreadyInstalled ( dbProxy, serverI3fpConfiguration.getLocalName() );
                    return false;
                }
            }
            catch ( UnknownHostException e )
            {
            }
        }
        // No proxy in the DB matched, so the listener reports to a focal point outside this
        // system.
        return true;
    }

    /**
     * will connect to a focal point on this server - if exists
     * @return a flag indicating that a connection to
     * the FP was established in the CommunicationVerifier
     * creation process.
     */
    public boolean canConnectToI3fp()
        throws PssInternalException
    {
        try
        {
            return CommunicationVerifier.canGetToI3FP
                (
                    m_serverFullName,
                    m_port
                );
        }
        catch ( CommunicationException e )
        {
            throw new InfraException ( e,
                "failed checking if server " + m_serverFullName + " can reach to i3 FocalPoint" );
        }
    }

    /**
     * if there's no FP installed - no go.
     */
    public void verifyConnectToI3fp()
        throws PssInternalException
    {
        CommunicationVerifier.verifyGetToI3FP (  m_serverFullName, m_port );
    }

    /**
     * validates that this server is alive, can be connected
     * to, and its listener doesn't belong to another i3 system.
     * <p>silently returns true if the server passes the test.
     * <br>silently returns false otherwise. the reason can be
     * collected from the result of getLastError
     * @param beforeBaInstalled a flag indicating that a down
     * listener is acceptable.
     */
    public boolean isOkForInstallation ( boolean beforeBaInstalled )
        throws PssInternalException
    {
        try
        {
            verifyOkForInstallation ( beforeBaInstalled );
            SetupLogger.trace ( m_serverFullName + " check status: server ok, listener down: " + m_serverDown );
            return true;
        }
        catch ( Exception e )
        {
            m_lastError = PssInternalException.getError ( e );
            SetupLogger.trace ( m_serverFullName + " check status: " + e.getMessage() );
            return false;
        }
    }

    public UiMessage getLastError()
    {
        return m_lastError;
    }

    public void verifyOkForInstallation ( boolean beforeBaInstalled )
        throws PssInternalException
    {
        // A clean unencrypted ping means a listener is up, so version, ownership and crypt must
        // all pass.
        PssInternalException pingError = checkPing();
        if ( pingError == null )
        {
            m_serverDown = false;
            ListenerIdCheck idCheck = verifyCurrentVersion ();
            verifyListenerFree ();
            verifyEncryptionOk ( idCheck );
            return;
        }
        // ping failed!
        m_serverDown = true;
        // check the ping reason. if we see it cannot be resolved
        // or we got a connect exception, we won't continue.
        if ( beforeBaInstalled )
        {
            // Before installation an unreachable host still fails, while a refused connection
            // means the port is simply free.
            if ( CommunicationConnectException.isUnknownHostError ( pingError ) )
            {
                throw pingError;
            }
            // if it's a pure connect exception - we're all set!
            if ( CommunicationConnectException.isConnectError ( pingError ) )
            {
                return;
            }
            // if it's some other error - let's advise this poor guy.
            InfraException error =
                new InfraException ( pingError, "busy by non i3 listener" );
            error.setErrorNumber ( 17691 );
            error.setParameter ( "server", m_serverFullName );
            error.setParameter ( "port", m_port );
            throw error;
        }
        // the listener should be up - a ping error fails
        InfraException error = new InfraException ( null, "listener down" );
        error.setErrorNumber ( 17692 );
        error.setParameter ( "server", m_serverFullName );
        error.setParameter ( "port", m_port );
        throw error;
    }

    /**
     * throws an error if the server crypt differs from ours
     * (a server in "simple" crypt is accepted).
     */
    private void verifyEncryptionOk ( ListenerIdCheck idCheck )
        throws PssInternalException
    {
        CryptStreamFactory cryptStreamFactory = CryptStreamFactory.getInstance();
        String myId = cryptStreamFactory.getCryptId();
        String serverId = idCheck.getCryptId();
        // A server in "simple" crypt is accepted whatever our own crypt id is.
        if ( serverId.equals ( "simple" ) )
        {
            return;
        }
        if ( ! myId.equals ( serverId ) )
        {
            InfraException error = new InfraException ( null, "server crypt invalid" );
            error.setErrorNumber ( 17575 );
            error.setParameter ( "server", m_serverFullName );
            error.setParameter ( "port", m_port );
            error.setParameter ( "my-crypt", myId );
            error.setParameter ( "server-crypt", serverId );
            throw error;
        }
    }

    /**
     * determines if the other server is in xor mode
     * this is a heuristic method that in case of an error
     * in the verification assumes that the answer is yes.
     */
    public boolean isCryptXor()
        throws PssInternalException
    {
        try
        {
            // A fresh ServerCheck is used so this test leaves this object's state untouched.
            ServerCheck testIfCryptRight =
                new ServerCheck ( m_serverFullName, m_port );
            // an encrypted ping succeeded - not xor
            if ( testIfCryptRight.isPingOk ( true ) )
            {
                return false;
            }
            return true;
        }
        catch ( PssInternalException e )
        {
        }
        return true;
    }

    public boolean isDetectedDown()
    {
        return m_serverDown;
    }
}
