/*
 * Holds one J2EE vendor entry read from an XML element: its code, supported versions, clustering
 * flags and auto-configuration options. Vendors sort by code, which FactoryJ2eeVendor uses when it
 * lists them. The constructor reads all values once, and the getters only return them.
 */
package com.sydalia.j2ee.setup.components.types.vendors;

import com.sydalia.shared.util.collection.Code;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.LinkedList;

import org.jdom.Element;

@SuppressWarnings({"unchecked"})
public class J2eeVendor extends Code implements Comparable
{
	public static final String OTHER     = "Other";
	public static final String WEBSPHERE = "WebSphere";
	public static final String WEBLOGIC  = "WebLogic";
	public static final String TOMCAT    = "Tomcat";
	public static final String SAP       = "SAP";
	public static final String ORACLE    = "Oracle";
	
	// Filled in the same order as the version elements in the XML.
	private LinkedList < String > m_versions = new LinkedList < String > ();
	private boolean m_isClusterSupport;
	// Stays false unless cluster support is enabled and the XML sets it.
	private boolean m_isClusterUniqueIdentifiers;
	private boolean m_allowAutoConfig;
	private boolean m_allowStartedByNode;
	
	
	public J2eeVendor( Element xml ) throws PssInternalException
	{
		// The "code" child becomes the vendor's code, which is also the key the factory stores it
		// under.
		super( xml.getChildText( "code" ) );
		for ( Object version : xml.getChild( "versions" ).getChildren() )
		{
			Element versionXml = ( Element ) version;
			m_versions.add( versionXml.getText() );
		}
		
		// Both flags are optional and fall back to false when their element is absent.
		m_allowAutoConfig = XmlUtility.getChildTextAsBooleanWithDefault( xml , "allow-auto-config" , false );
		m_allowStartedByNode = XmlUtility.getChildTextAsBooleanWithDefault( xml , "allow-started-by-node" , false );
		
		m_isClusterSupport = XmlUtility.getChildTextMandatoryAsBoolean( xml , "cluster-support" );
		// "cluster-unique-identifiers" is mandatory only for vendors that declare cluster support
		// and is not read at all otherwise.
		if ( m_isClusterSupport )
		{
			m_isClusterUniqueIdentifiers = XmlUtility.getChildTextMandatoryAsBoolean( xml , "cluster-unique-identifiers" );
		}
	}
	
	
	public LinkedList < String > getVersions()
	{
		// Returns the internal list itself, so changes a caller makes show up in this vendor.
		return m_versions;
	}
	
	
	public boolean getAllowAutoConfig()
	{
		return m_allowAutoConfig;
	}
	
	
	public boolean getAllowStartedByNode()
	{
		return m_allowStartedByNode;
	}
	
	
	public int compareTo( J2eeVendor other )
	{
		return getCode().compareTo( other.getCode() );
	}
	
	
	public boolean isClusterSupport()
	{
		return m_isClusterSupport;
	}
	
	
	public boolean isClusterUniqueIdentifiers()
	{
		return m_isClusterUniqueIdentifiers;
	}
	
	
	// Entry point for the raw Comparable interface used by Collections.sort; it casts and
	// delegates, so comparing with a non-J2eeVendor throws ClassCastException.
	public int compareTo( Object other )
	{
		return compareTo( ( J2eeVendor ) other );
	}
}
