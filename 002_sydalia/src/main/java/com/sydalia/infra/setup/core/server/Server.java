package com.sydalia.infra.setup.core.server;

import com.sydalia.infra.communication.core.ProxyServersBelonging;
import com.sydalia.infra.communication.services.CacheUpdate;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.security.core.ServerCryptExtract;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavor;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavorUnix;
import com.sydalia.infra.setup.core.types.os.types.FactoryOsType;
import com.sydalia.infra.transport.ServerConnection;
import com.sydalia.infra.transport.ServerConnectionUnix;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.user.notify.NotifyRequestFreeSpace;

/**
 * represents a server belonging to i3 system
 */
public class Server implements Cloneable
{
    private ServerParameters m_parameters;
    private boolean m_isNew;
    private DbServer m_dbServer;
    /** indicates that a listener is running on the server */
    private boolean m_isListenerRunning;
    /** a cached connection - valid for remote servers */
    private ServerConnection m_connection = null;
    /** indicates that server validated to be in the correct crypt mode */
    private boolean m_isListenerEncryptionVerified = false;

    /**
     * user has specified a server that he wants
     * to install analyzer servers on.
     */
    public Server ( SetupProcess process, String serverGivenParameter, boolean insideInstallation )
        throws PssInternalException
    {
        // The trailing true is passed to ServerParameters; the name must pass syntax validation
        // before any DB or OS lookup runs.
        m_parameters = new ServerParameters ( process, serverGivenParameter, true );
        m_parameters.validateSyntax();
        // Outside an installation no DB server is loaded, so getDbServer returns null and
        // isNewServer stays false.
        if ( insideInstallation )
        {
            loadDbServer ( process );
        }
    }

    public ServerParameters getParameters()
    {
        return m_parameters;
    }

    public DbServer getDbServer()
        throws PssInternalException
    {
        return m_dbServer;
    }

    /**
     * will search the specified server in the Servers table
     * and load information from it. If the server doesn't
     * exist, some parameters will be automatically filled in
     * and used to create the server when the time comes.
     * @throws PssInternalException
     */
    private void loadDbServer ( SetupProcess process )
        throws PssInternalException
    {
        // first, try to locate the server
        SetupLogger.getLogger().fine ( "trying to load (" + m_parameters.getName() + ") from DB" );

        // register the process proxy for this server and port
        ProxyServersBelonging.getInstance().addProxyIdByServerAndPort (
            Integer.valueOf ( process.getProxy().getId() ), m_parameters.getFullName(), m_parameters.getPort(false) );

        // The locator gets the short name, the full name and the port, so a server registered
        // under either name is found within this proxy.
        ServerLocator serverLocator =
            new ServerLocator ( m_parameters.getName(), m_parameters.getFullName(),
                m_parameters.getPort(false), true, true, true, false,
                process.getProxy() );
        m_dbServer = serverLocator.locate();
        // A located server skips the OS probing and support-matrix check below; only new servers
        // are inspected.
        if ( m_dbServer != null )
        {
            SetupLogger.getLogger().fine ( "server located  (" + m_parameters.getName() + ")" );
            m_isNew = false;
            // a located server is considered to have a running listener
            m_isListenerRunning = true;
            return;
        }
        // server doesn't exist - collect its details from the OS
        SetupLogger.getLogger().fine ( "server not located  - add new (" + m_parameters.getName() + ")" );
        // OsDetails probes the machine itself, and its findings decide both the listener flag and
        // the support check.
        OsDetails osDetails = new OsDetails ( this, process.getGuiApi() );
        m_dbServer = osDetails.getFilledDbServer ( process.getProxy() );

        m_isListenerRunning = osDetails.isListenerRunning();
        m_isNew = true;

        // Unsupported OS or libc versions are rejected here, before any security work touches the
        // server.
        verifySupportMatrix ( m_dbServer, osDetails.getLibcVersion() );

        if ( m_isListenerRunning )
        {
            // there's a server listener - handle its security unless
            // this server is the main analyzer server
            DbServer mainDbServer = RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbServer();
            // Security is skipped only when both the name and the proxy match the main installed
            // server; a same-named server under another proxy is still handled.
            if ( !mainDbServer.getName().equals ( m_parameters.getName() ) ||
                !mainDbServer.getProxy().equals ( process.getProxy() ) )
            {
                handleSecurity ( osDetails );
            }
        }
    }

    /**
     * extracts the crypt of the server and updates the listener cache.
     */
    public void handleSecurity ( OsDetails osDetails )
        throws PssInternalException
    {
        // Evaluated once up front, because updateCrypt may change the listener's crypt and a later
        // check would answer differently.
        boolean isInstallMode = isInstallMode();

        //crypt
        if ( ! m_parameters.getSecuredProtocols() )
        {
            // Without secured protocols the crypt is extracted with no credentials and no folder.
            updateCrypt ( null, null, null, false, null, isInstallMode );
        }
        else
        {
            // When a security password was given, no extraction happens here and only the listener
            // cache is refreshed.
            if ( m_parameters.getSecurityPassword() == null )
            {
                // Extraction needs both the install user and the stored password; if either is
                // missing the crypt step is silently skipped.
                if ( m_parameters.getInstallUser() != null &&
                    m_parameters.getInstallEncryptedPassword() != null )
                {
                    updateCrypt ( m_parameters.getInstallUser(), new I3Encrypt().decrypt(m_parameters.getInstallEncryptedPassword()), m_parameters.getInstallationFolder( true ),
                        true, m_parameters.getFlavor ( false ), isInstallMode );
                }
            } // end of - if not passed security pass
        } // end of - if secured protocol
        // The cache is refreshed on every path, including when no crypt was extracted.
        CacheUpdate.updateListener ( m_parameters.getFullName(),
            m_parameters.getPort( true ).intValue(), null, false, true );
    }

    private void updateCrypt ( String telnetUser, String telnetPassword, String workingFolder,
        boolean secured, OsFlavor osFlavor, boolean isInstallMode )
        throws PssInternalException
    {
        // The DB server id is required here, so m_dbServer must already be loaded or filled before
        // handleSecurity runs.
        ServerCryptExtract serverRsaKeysExtricator =
            new ServerCryptExtract (
                Integer.valueOf ( m_dbServer.getId() ),
                m_parameters.getName(),
                m_parameters.getFullName(),
                m_parameters.getPort( true ),
                isInstallMode );
        serverRsaKeysExtricator.extricateCryptFromSetup
        (
            telnetUser,
            telnetPassword,
            workingFolder,
            secured,
            osFlavor
        );
    }

    /**
     * check a given server crypt: returns true if the server
     * is considered to be in "xor" crypt.
     */
    private boolean isInstallMode()
        throws PssInternalException
    {
        // The port argument to getPort differs between call sites (true here, false in
        // loadDbServer); keep each as it is.
        String serverFullName = m_parameters.getFullName();
        int serverPort = m_parameters.getPort( true );
        ServerCheck serverCheck = new ServerCheck ( serverFullName, serverPort );
        // ServerCheck treats any failure as xor, so an unreachable server counts as install mode.
        return serverCheck.isCryptXor();
    }

    /**
     * returns a flag indicating if this server was not found in
     * the database and is added as a new server.
     */
    public boolean isNewServer()
    {
        return m_isNew;
    }

    /**
     * determines weather a listener on this server was initialized
     */
    public boolean isListenerRunning()
    {
        return m_isListenerRunning;
    }

    /**
     * returns the server connection - machanism to interact with the
     * target server's OS
     */
    public ServerConnection getServerConnection ()
        throws PssInternalException
    {
        // lazy get connection
        if ( m_connection == null || m_connection.isClosed() )
        {
            // Only Unix flavors get a remote connection; anything else fails with error 17526
            // before a password is decrypted.
            if ( !m_parameters.getFlavor ( true ).equals( new OsFlavorUnix() ) )
            {
                InfraException error =
                    new InfraException ( null, "remote windows not supported" );
                error.setErrorNumber ( 17526 );
                throw error;
            }
            // Reconnection happens only when no connection exists or the cached one reports
            // closed.
            String decryptedPassword = new I3Encrypt().decrypt(m_parameters.getInstallEncryptedPassword());
            m_connection = new ServerConnectionUnix
                (
                    m_parameters.getFullName(),
                    m_parameters.getInstallUser(),
                    decryptedPassword,
                    m_parameters.getSecuredProtocols().booleanValue()
                );
        }
        return m_connection;
    }

    public long getFreeSpaceBytes ( GuiApi guiApi )
        throws PssInternalException
    {
        // With Windows automatic mode the user supplies the figure: 500 MB becomes 500 * 1024 *
        // 1024 = 524288000 bytes.
        if ( getParameters().getWindowsAutomatic() )
        {
            NotifyRequestFreeSpace notify = new NotifyRequestFreeSpace();
            long freeMega = guiApi.signalUserAction ( notify, null ).getFreeSpace().getSpaceMb();
            return freeMega * 1024 * 1024;
        }

        // A running listener answers for the space of its own working directory, not the
        // installation folder.
        if ( m_isListenerRunning )
        {
            DbServer dbServer = getDbServer();
            FilesHandler filesHandler = new FilesHandler ( dbServer.getFullName(), dbServer.getPort() );
            return filesHandler.freeSpaceBytes ( "." );
        }
        else
        {
            ServerConnection connection = getServerConnection();
            // Without a listener the space is read over the OS connection in KB, e.g. 2048 KB
            // gives 2097152 bytes.
            long result = connection.getFreeSpaceKb ( getDbServer().getInstallationFolder() ) * 1024;
            // free() is called after a single use, so the next call to getServerConnection may
            // open a new one.
            connection.free();
            return result;
        }
    }

    /**
     * throws an error if i3 does not support the OS (or libc
     * version) of the given server.
     */
    public static void verifySupportMatrix ( DbServer dbServer, String libcVersion )
        throws PssInternalException
    {
        if ( ! isServerSupported ( dbServer, libcVersion ) )
        {
            // Linux servers get their own message, since they are rejected by libc version rather
            // than OS version.
            int resource = 17676;
            if ( dbServer.getOsType().toString().equalsIgnoreCase
                ( FactoryOsType.LINUX.getDbName() ) )
            {
                resource = 17733;
            }
            InfraException error =
                new InfraException ( null, "not supported" );
            error.setErrorNumber ( resource );
            error.setParameter ( "name", dbServer.getName() );
            error.setParameter ( "os", dbServer.getOsType() );
            error.setParameter ( "version", dbServer.getOsVersion().toString() );
            throw error;
        }
    }

    /**
     * returns a flag indicating weather i3 supports this server.
     * (old versions of unix are not supported)
     */
    private static boolean isServerSupported ( DbServer dbServer, String libcVersion )
        throws PssInternalException
    {
        return isServerSupported ( dbServer.getOsType().toString(), dbServer.getOsVersion().toString(),
            libcVersion, dbServer.getBits() );
    }

    /**
     * returns a flag indicating weather i3 supports this server.
     * should our support range change - change this method.
     */
    private static boolean isServerSupported ( String osType, String osVersion, String libcVersion, int bits )
    {
        // Checks are prefix matches on the OS version string, so "11.0" also rejects "11.00"; a
        // 64-bit "11.11" passes.
        if ( osType.equalsIgnoreCase ( FactoryOsType.HP.getDbName() ) )
        {
            if ( osVersion.startsWith ( "10" ) ||
                osVersion.startsWith ( "11.0" ) ||
                ( osVersion.startsWith ( "11.11" ) && bits == 32 ) )
            {
                return false;
            }
        }
        else if ( osType.equalsIgnoreCase ( FactoryOsType.SUNOS.getDbName() ) ||
            osType.equalsIgnoreCase ( FactoryOsType.SUNOS_X86.getDbName() ) )
        {
            // Both Sun variants share one rule; "5.8" is refused only on 32 bits.
            if ( osVersion.startsWith ( "5.5" ) ||
                osVersion.startsWith ( "5.6" ) ||
                osVersion.startsWith ( "5.7" ) ||
                ( osVersion.startsWith ( "5.8" ) && bits == 32 ) )
            {
                return false;
            }
        }
        else if ( osType.equalsIgnoreCase ( FactoryOsType.AIX.getDbName() ) )
        {
            if ( osVersion.startsWith ( "4" ) ||
                osVersion.startsWith ( "5.1" ) ||
                osVersion.startsWith ( "5.2" ) )
            {
                return false;
            }
        }
        else if ( osType.equalsIgnoreCase ( FactoryOsType.LINUX.getDbName() ) )
        {
            // For Linux only the libc version matters and the OS version is ignored; libcVersion
            // must not be null on this path.
            if ( libcVersion.startsWith ( "1." ) )
            {
                return false;
            }
            // Exact or dotted prefix match keeps "2.10" and "2.2.10" accepted while "2.1" and
            // "2.1.3" are refused.
            if ( libcVersion.equals ( "2.1" ) || libcVersion.startsWith ( "2.1." ) )
            {
                return false;
            }
            if ( libcVersion.equals ( "2.2.1" ) || libcVersion.startsWith ( "2.2.1." ) )
            {
                return false;
            }
            if ( libcVersion.equals ( "2.2.2" ) || libcVersion.startsWith ( "2.2.2." ) )
            {
                return false;
            }
            if ( libcVersion.equals ( "2.2.3" ) || libcVersion.startsWith ( "2.2.3." ) )
            {
                return false;
            }
        }
        // Unknown OS types are treated as supported.
        return true;
    }

    public String getName()
    {
        return m_parameters.getName();
    }

    public String getFullName()
    {
        return m_parameters.getFullName();
    }

    public Server deepClone()
        throws PssInternalException
    {
        Server clone = null;
        try
        {
            // Shallow copy: the clone shares parameters, DB server and the cached connection with
            // this object.
            clone = ( Server ) clone();
        }
        catch ( CloneNotSupportedException never )
        {
            throw new InfraException ( never, "internal error" );
        }
        return clone;
    }

    public void setListenerRunning ( boolean value )
    {
        m_isListenerRunning = value;
    }

    /**
     * be sure that we are communicating with the server in
     * full security.
     */
    public void ensureEncryptionOk()
        throws PssInternalException
    {
        // Once verified, later calls never recheck, even if the listener's crypt changes
        // afterwards.
        if ( m_isListenerEncryptionVerified )
        {
            return;
        }
        // No listener means nothing to verify; the flag stays false so a later call checks again.
        if ( ! m_isListenerRunning )
        {
            return;
        }
        ServerCheck serverCheck = new ServerCheck ( getFullName(),
            getParameters().getPort( true ) );
        // an encrypted ping succeeded - encryption is fine
        if ( serverCheck.isPingOk ( true ) )
        {
            m_isListenerEncryptionVerified = true;
            return;
        }
        // On failure the crypt is re-extracted with fresh OS details and no GUI; the verified flag
        // is not set, so the next call pings again.
        handleSecurity ( new OsDetails ( this, null ) );
    }
}
