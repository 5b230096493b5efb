package com.sydalia.infra.main.core.attach;

import com.sydalia.alerts.settings.attach.AttachManager;
import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.encryption.EncryptionSettings;
import com.sydalia.infra.main.MainHandlerSimple;
import com.sydalia.infra.main.MainLogger;
import com.sydalia.infra.main.requests.RequestSetMain;
import com.sydalia.infra.main.requests.attach.RequestAttachGetProxyData;
import com.sydalia.shared.util.communication.SiteConfigParms;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.FileInfo;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.main.MainInformation;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.ui.ProductsResources;
import com.sydalia.shared.util.ui.UiMessageConstants;

import java.util.Map;

import org.jdom.Element;

/**
 * Attaches a main (the proxy) to this main: reads the proxy's database, writes it into this main's
 * tables under a new proxy, moves the proxy's servers to this main's encryption and tells the proxy
 * which main it reports to.
 */
public class Attach
{
    private GuiApi m_guiApi;
    private String m_host;
    private int m_port;
    private String m_alias;
    private String m_encryptionFolder;
    private String m_proxyUser;
    private String m_proxyEncryptedPassword;
    private boolean m_showCopyMessage;
    private boolean m_relayToMain;
    private Boolean m_relayToServers;
    private DbProxy m_addedProxy;

    /**
     * @param guiApi the gui that follows the attach, or null
     * @param host the proxy's host
     * @param port the proxy's listener port
     * @param alias the proxy's alias, or null for the alias the proxy has
     * @param encryptionFolder the folder of the proxy's crypt keys when they differ from this main's
     * @param showCopyMessage on an encryption mismatch, tell to copy the keys folder
     * @param relayToServers null keeps the proxy's setting
     */
    public Attach( GuiApi guiApi, String host, int port, String alias, String encryptionFolder, String proxyUser,
        String proxyEncryptedPassword, boolean showCopyMessage, boolean relayToMain, Boolean relayToServers )
    {
        m_guiApi = guiApi;
        m_host = host;
        m_port = port;
        m_alias = alias;
        m_encryptionFolder = encryptionFolder;
        m_proxyUser = proxyUser;
        m_proxyEncryptedPassword = proxyEncryptedPassword;
        m_showCopyMessage = showCopyMessage;
        m_relayToMain = relayToMain;
        m_relayToServers = relayToServers;
    }

    /**
     * @param reattach attach again a proxy that is attached already, rather than refuse it
     * @return the action items that the attach issued
     */
    public ActionItems invoke( boolean reattach ) throws PssInternalException
    {
        ActionItems items = new ActionItems();
        // Checked first: the folder it returns is the encryption used in every request to the
        // proxy below.
        String usedFolder = new ServerEncryptionCheck( m_guiApi, m_host, m_port, m_encryptionFolder, m_showCopyMessage ).getUsedEncryption();
        GuiApiProgress.updateProgress( m_guiApi, 10, "encryption checked" );

        // Looked up before the proxy's data is requested, so an attached proxy is refused before
        // that request.
        DbProxy existing = DbProxy.loadByNameAndPort( m_host, m_port, false );
        if (existing != null && !reattach)
        {
            InfraException e = new InfraException( null, "proxy is attached already" );
            e.setParameter( "proxy", existing.getAlias() );
            throw e;
        }

        Element proxyData = getProxyData( usedFolder );
        GuiApiProgress.updateProgress( m_guiApi, 20, "proxy data received" );
        // isLocal decides below whether relay settings apply and is passed to the save and to the
        // proxy.
        boolean isLocal = new SiteConfigParms().isLocalAddress( m_host );

        // On reattach the existing row is reused, so the proxy keeps its id.
        m_addedProxy = existing;
        if (m_addedProxy == null)
        {
            m_addedProxy = new DbProxy();
            m_addedProxy.setFullName( m_host );
            m_addedProxy.setPort( m_port );
            m_addedProxy.setAlias( m_alias == null ? m_host : m_alias );
            m_addedProxy.setEnabled( true );
            m_addedProxy.setUrl( "" ); // the proxy's own url is saved with its data below
            // Added before the save, which writes the proxy's data under this proxy row.
            m_addedProxy.add();
        }
        new ProxyDbInformationSave( new ProxyDbInformation( proxyData ).getDbObjects(), m_addedProxy, m_guiApi, items, isLocal ).save();
        // Applied after the save; a null alias leaves the alias as it stands after the save.
        if (m_alias != null)
        {
            m_addedProxy.setAlias( m_alias );
        }
        // Relay settings are only set for a proxy at a non-local address; for a local one they
        // stay as they are.
        if (!isLocal)
        {
            m_addedProxy.setRelayToMain( m_relayToMain );
            if (m_relayToServers != null)
            {
                m_addedProxy.setRelayToServers( m_relayToServers.booleanValue() );
            }
        }
        // One update stores the alias and relay changes together.
        m_addedProxy.update();

        ProxyEncryption encryption = new ProxyEncryption( m_addedProxy, usedFolder );
        encryption.updateCommunicatonEncryption( items );
        // Compares the proxy's flag text with "true" or "false" for this main; only a difference
        // updates password encryption.
        if (!proxyData.getChildText( RequestAttachGetProxyData.NEW_ENCRYPTION ).equals( Boolean.toString( isNewEncryption() ) ))
        {
            encryption.updatePasswordEncryption( items );
        }
        GuiApiProgress.updateProgress( m_guiApi, 20, "encryption updated" );

        // Last step against the proxy: it is told its main only after this main holds its data and
        // encryption.
        setMainOnProxy( isLocal, usedFolder );
        new ProductsResources().attach( m_addedProxy );
        new ProductsResources().updateProxySdkResources( m_addedProxy );
        MainLogger.getLogger().fine( "proxy " + m_addedProxy.getAlias() + " attached" );
        return items;
    }

    /**
     * @return the proxy's data, once it is known to be a main of this main's version and login method
     */
    private Element getProxyData( String encryptionFolder ) throws PssInternalException
    {
        // Sends this main's host and port with the proxy user and its encrypted password.
        Element request = new Element( "request" );
        request.addContent( new Element( "host" ).setText( MainInformation.getMainHost() ) );
        request.addContent( new Element( "port" ).setText( Integer.toString( MainInformation.getMainPort() ) ) );
        request.addContent( new Element( "i3-user" ).setText( m_proxyUser ) );
        request.addContent( new Element( "i3-encrypted-password" ).setText( m_proxyEncryptedPassword ) );
        Element response = send( RequestAttachGetProxyData.REQUEST_TYPE, request, encryptionFolder );

        // Checks run in order: a main at all, same version, same login method; each mismatch
        // throws naming the host.
        if (response.getChild( RequestAttachGetProxyData.NOT_MAIN ) != null)
        {
            InfraException e = new InfraException( null, "attached server is not a main" );
            e.setParameter( "server", m_host );
            throw e;
        }
        new ProxyVersionInformation().verifySameVersion( ProxyVersionInformation.loadFromXml( response ), m_host );
        if (!new ProxyLoginMethod().equals( ProxyLoginMethod.loadFromXml( response ) ))
        {
            InfraException e = new InfraException( null, "proxy login method differs from main login method" );
            e.setParameter( "server", m_host );
            throw e;
        }
        return response;
    }

    private void setMainOnProxy( boolean isLocal, String encryptionFolder ) throws PssInternalException
    {
        Element request = new Element( "request" );
        request.addContent( new Element( RequestSetMain.IS_LOCAL ).setText( Boolean.toString( isLocal ) ) );
        request.addContent( new Element( RequestSetMain.PROXY_ID ).setText( Integer.toString( m_addedProxy.getId() ) ) );
        request.addContent( new Element( "host" ).setText( MainInformation.getMainHost() ) );
        request.addContent( new Element( "port" ).setText( Integer.toString( MainInformation.getMainPort() ) ) );
        send( RequestSetMain.REQUEST_TYPE, request, encryptionFolder );
    }

    private Element send( String requestType, Element request, String encryptionFolder ) throws PssInternalException
    {
        // Each call opens its own requestor, sends one request and returns only the first
        // response.
        Requestor requestor = new Requestor( MainHandlerSimple.SERVICE_ID, m_host, m_port );
        requestor.setEncryptionFolder( encryptionFolder );
        requestor.addRequest( requestType, request );
        requestor.sendRequests();
        return requestor.getFirstResponse();
    }

    /**
     * Checks, before a node is added, that this server is the main that nodes attach to.
     */
    public static void preAttachVerifications() throws PssInternalException
    {
        MainInformation.verifyMainServer();
    }

    private static boolean isNewEncryption() throws PssInternalException
    {
        // True only when the current encryption name starts with this prefix.
        return new EncryptionSettings().getCurrentEncryption().startsWith( "_EncryptI3_D_" ); //NOSONAR
    }

    public DbProxy getAddedProxy()
    {
        return m_addedProxy;
    }

    /**
     * Attaches the alerts of a proxy to the main's alerts (its metric definitions), or detaches them.
     */
    public static void alertsAttach( DbProxy proxy, GuiApi guiApi, boolean detach ) throws PssInternalException
    {
        // The alerts manager keys the proxy by its id as text.
        AttachManager manager = new AttachManager( Integer.toString( proxy.getId() ), guiApi );
        if ( detach )
        {
            manager.detach();
        }
        else
        {
            manager.attach();
        }
    }

    /**
     * Copies the main's SDK resource files (the resSDK files of each language) to this proxy.
     *
     * @param sourceHandler the main's files
     */
    public static void updateSdkResources( FilesHandler sourceHandler ) throws PssInternalException
    {
        String folder = UiMessageConstants.GUI_ADMIN_FILES_PATH;
        for (Map.Entry<String, FileInfo> file : sourceHandler.listFilesRecursive( folder ).getMapFiles().entrySet())
        {
            // Directories are skipped; only files whose name starts with the SDK prefix are
            // copied.
            if (!file.getValue().isDirectory() && file.getValue().getName().startsWith( UiMessageConstants.SDK_FILE_PREFIX ))
            {
                // The map key is the path below the folder; the file is fetched from the main into
                // the same path here.
                String path = folder + file.getKey();
                sourceHandler.getFile( path, path );
            }
        }
    }
}
