/*
 * Holds a dormant template's settings: the main server version, the proxy address and port, and
 * the recorded package folders. The proxy constructor captures current values when a template is
 * built, addFile records packages, and save writes everything as Parameters XML. The other two
 * constructors read that file from the working directory or a "settings" child of a request.
 * DormantInstall compares getMainVersion with the current version and calls
 * handlePackagesVersions, which delegates to DormantPackages.
 */
package com.sydalia.infra.setup.core.dormant;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.ParametersXml;
import com.sydalia.infra.update.core.UpdatesCache;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.File;

import org.jdom.Element;

public class DormantSettings
{
    private static String FILE_NAME = "template-listener.xml";
    private static final String ROOT_NAME = "settings";
    private static String PARAMETER_MAIN_VERSION = "main-version";
    private static String PARAMETER_PROXY_ADDRESS = "proxy-address";
    private static String PARAMETER_PROXY_PORT = "proxy-port";
    private String m_proxyAddress;
    private int m_proxyPort;
    private UpdateVersion m_mainVersion;
    /**
     * Starts empty so addFile works on a freshly captured template; load replaces it with the
     * packages read back.
     */
    private DormantPackages m_packages = new DormantPackages();

    public DormantSettings( DbProxy proxy ) throws PssInternalException
    {
        m_proxyAddress = proxy.getFullName();
        m_proxyPort = proxy.getPort();
        // The version is captured at creation and later compared with the live main version in
        // DormantInstall.checkMainVersion.
        m_mainVersion = UpdatesCache.getServersVersions( false ).getMainServerVersion();
    }

    public DormantSettings() throws PssInternalException
    {
        // Unlike the override file, this file is read without an existence check.
        Element xml = new XmlBuilder( FILE_NAME ).getRoot();
        load( xml );
    }

    public DormantSettings( Element request ) throws PssInternalException
    {
        Element xml = request.getChild( ROOT_NAME );
        load( xml );
    }

    private void load( Element xml ) throws PssInternalException
    {
        Parameters parameters = ParametersXml.produce( xml, false );
        String mainVersion = parameters.getParameterValue( PARAMETER_MAIN_VERSION, true );
        m_mainVersion = new UpdateVersion( mainVersion );
        m_proxyAddress = parameters.getParameterValue( PARAMETER_PROXY_ADDRESS, true );
        m_proxyPort = parameters.getParameterValueAsInteger( PARAMETER_PROXY_PORT, true );
        // Package folders are read from the same parameter set, through its "files" entry.
        m_packages = new DormantPackages( parameters );
    }

    public void save( String outputFolder ) throws PssInternalException
    {
        // The folder and file name are joined with "/", so "out" becomes
        // "out/template-listener.xml".
        new XmlPrinter( toXml() ).print( outputFolder + "/" + FILE_NAME );
    }

    private Element toXml() throws PssInternalException
    {
        Parameters parameters = new Parameters();
        parameters.setParameter( PARAMETER_MAIN_VERSION, m_mainVersion.toString() );
        parameters.setParameter( PARAMETER_PROXY_ADDRESS, m_proxyAddress );
        parameters.setParameter( PARAMETER_PROXY_PORT, m_proxyPort );
        // The package list is stored as one complex parameter beside the scalar values, so load
        // can rebuild it through the DormantPackages constructor.
        parameters.setParameter( m_packages.toParameter() );
        return ParametersXml.toXml( parameters );
    }

    public void addFile( File file ) throws PssInternalException
    {
        m_packages.addFile( file );
    }

    public String getProxyAddress()
    {
        return m_proxyAddress;
    }

    public int getProxyPort()
    {
        return m_proxyPort;
    }

    /**
     * The root is renamed to "settings" and detached, matching the child name the request
     * constructor looks for.
     */
    public Element getAllFile() throws PssInternalException
    {
        Element xml = new XmlBuilder( FILE_NAME ).getRoot();
        xml.detach();
        xml.setName( ROOT_NAME );
        return xml;
    }

    public UpdateVersion getMainVersion()
    {
        return m_mainVersion;
    }

    public void handlePackagesVersions( DbServer dbServer ) throws PssInternalException
    {
        m_packages.handlePackagesVersions( dbServer );
    }
}
