package com.sydalia.infra.main.core.attach;

import com.sydalia.infra.update.core.UpdatesCache;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Element;

/**
 * The version of a main: the attached main sends its own, and the attaching main accepts it only
 * when it runs the same version.
 */
public class ProxyVersionInformation
{
    private static final String PROXY_VERSION = "proxy-version";

    private UpdateVersion m_version;

    /**
     * the version of this main
     */
    public ProxyVersionInformation() throws PssInternalException
    {
        // The main server's version, as this server's update cache holds it.
        m_version = UpdatesCache.getServersVersions( false ).getMainServerVersion();
    }

    private ProxyVersionInformation( UpdateVersion version )
    {
        m_version = version;
    }

    public Element toXml()
    {
        // loadFromXml reads the text of a version child under this element, so the version's xml
        // must supply one.
        return new Element( PROXY_VERSION ).addContent( m_version.toXml() );
    }

    /**
     * @return the version that the response holds, or null when it holds none (not a main)
     */
    public static ProxyVersionInformation loadFromXml( Element response ) throws PssInternalException
    {
        // A response without this element yields null rather than an error.
        Element version = response.getChild( PROXY_VERSION );
        if (version == null)
        {
            return null;
        }
        return new ProxyVersionInformation( new UpdateVersion( version.getChildText( "version" ) ) );
    }

    /**
     * @throws InfraException when the other main runs another version
     */
    public void verifySameVersion( ProxyVersionInformation other, String proxyName ) throws PssInternalException
    {
        // other must not be null, so a null from loadFromXml has to be handled before this call;
        // the versions must be equal, not merely close.
        if (!m_version.equals( other.m_version ))
        {
            InfraException e = new InfraException( null, "proxy version differs from main version" );
            e.setParameter( "proxy", proxyName );
            e.setParameter( "proxy-version", other.m_version.toString() );
            e.setParameter( "main-version", m_version.toString() );
            throw e;
        }
    }
}
