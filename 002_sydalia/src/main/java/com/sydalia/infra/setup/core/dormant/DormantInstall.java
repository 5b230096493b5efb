/*
 * Installs a server from a dormant template. The constructor loads the sending proxy. install
 * first refuses if a listener is already registered under the alias, or if the template's main
 * version differs from the current main server version. It then runs a server-install setup
 * process for the listener, reloads the server record, updates packages whose folders changed, and
 * runs the override's instance setups. Action items from every setup process are merged into one
 * list returned to the caller.
 */
package com.sydalia.infra.setup.core.dormant;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.infra.update.core.UpdatesCache;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

public class DormantInstall
{
    private int m_userId;
    private DbProxy m_proxy;
    private String m_serverAlias;
    private String m_serverFullName;
    private int m_serverPort;
    private DormantOverride m_override;
    private DormantSettings m_settings;

    public DormantInstall( String serverAlias, String serverFullName, int serverPort, 
        DormantOverride override, DormantSettings settings, int sendingProxyId, int userId ) throws PssInternalException
    {
        m_serverAlias = serverAlias;
        m_serverFullName = serverFullName;
        m_serverPort = serverPort;
        m_override = override;
        m_settings = settings;
        // The proxy is loaded once here and reused for both server lookups and as the detected
        // proxy id passed to the listener setup.
        m_proxy = DbProxy.loadById( sendingProxyId, true );
        m_userId = userId;
    }

    public ActionItems install() throws PssInternalException
    {
        ActionItems ais = new ActionItems();

        // Both checks run before any setup process starts, so a failing check throws
        // InfraException without changing anything.
        checkServerNotInstalled();
        checkMainVersion();

        installListener( ais );
        // The server record is fetched only after the listener setup has run, and both the package
        // update and the instance setups act on this record.
        DbServer dbServer = DbServer.loadByProxyAndName( m_proxy, m_serverAlias, false, false );
        m_settings.handlePackagesVersions( dbServer );
        ais.add( m_override.installInstances( dbServer, m_userId ) );

        return ais;
    }

    private void installListener( ActionItems ais ) throws PssInternalException
    {
        Parameters parameters = new Parameters();
        
        parameters.setParameter( "setup-process", "server" );
        parameters.setParameter( "setup-mode", FactorySetupMode.INSTALL );
        parameters.setParameter( "detected-proxy-id", m_proxy.getId() );
        parameters.setParameter( "handle-server-machine-name", m_serverAlias );
        parameters.setParameter( "listener-running", true );
        // Per-server keys end with the alias, so an alias "srv1" gives "server-machine-port-srv1".
        parameters.setParameter( "server-machine-port-" + m_serverAlias, m_serverPort );
        parameters.setParameter( "server-machine-physical-name-" + m_serverAlias, m_serverFullName );
        parameters.setParameter( "server-machine-secured-protocol-" + m_serverAlias, true );
        parameters.setParameter( "packages-clean", false );
        // The relay key is set only when the override supplied a value; otherwise the setup
        // process gets no relay parameter at all.
        if ( m_override.getServerRelay() != null )
        {
            parameters.setParameter( "server-machine-use-communication-relay-" + m_serverAlias, m_override.getServerRelay().booleanValue() );
        }

        SetupProcess process = SetupProcess.produceAndRun( parameters, null, m_userId, false );
        ais.add( process.getActionItems() );
    }

    private void checkMainVersion() throws PssInternalException
    {
        UpdateVersion mainVersion = UpdatesCache.getServersVersions( false ).getMainServerVersion();
        // Any mismatch between the current main version and the template's version throws error
        // 17563, carrying both versions as text.
        if ( mainVersion.equals( m_settings.getMainVersion() ) )
        {
            return;
        }
        InfraException e = new InfraException( null, "dormant template wrong version" );
        e.setErrorNumber( 17563 );
        e.setParameter( "name", m_serverAlias );
        e.setParameter( "dormant-version", m_settings.getMainVersion().toString() );
        e.setParameter( "main-version", mainVersion.toString() );
        throw e;
    }

    private void checkServerNotInstalled() throws PssInternalException
    {
        // A missing server record, or one without a registered listener, lets installation
        // proceed; only a server that already has a listener stops it with error 17562.
        DbServer dbServer = DbServer.loadByProxyAndName( m_proxy, m_serverAlias, true, false );
        if ( dbServer == null )
        {
            return;
        }
        if ( !RegisteredProductInfrastructure.containsListener( dbServer, false ) )
        {
            return;
        }

        InfraException e = new InfraException( null, "server already exists" );
        e.setErrorNumber( 17562 );
        e.setParameter( "name", m_serverAlias );
        throw e;
    }

}
