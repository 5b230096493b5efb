package com.sydalia.infra.sdk.core;

import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;

import java.io.File;

import org.jdom.Element;

/**
 * handling sdk technology
 *
 */
public class SdkTechnology
{
	public static final String SESSION_NAME =						"technology";
	
	// sdk registry path
	private static final String									REGISTRY_EXTERNAL_PATH =					new StringBuffer().append( "registry" ).append( File.separatorChar ).append( "external" ).append( File.separatorChar ).toString(); 
	/**
	 * Starts with a separator, so the full path reads
	 * registry/external/<code>/etd/application/integration.
	 */
	private static final String									ETD_INTEGRATION_PATH =						new StringBuffer().append( File.separatorChar ).append( "etd" ).append( File.separatorChar ).append( "application" ).append( File.separatorChar ).append( "integration" ).toString();
	
	// sdk technology
	private TechnologyCode										m_technologyCode;
	private String												m_agentType;
	
	/**
	 * constructor with technology code
	 * @param code
	 * @throws PssInternalException
	 */
	public SdkTechnology( String code ) throws PssInternalException
	{
		// init external technology
		m_technologyCode = RegisteredProducts.getInstance().produceTechnologyDynamic( code );
		// The registry is read during construction, so an unreadable configuration makes the
		// constructor throw.
		this.initTechnologyParameters();
	}
	
	/**
	 * return the technology from sdk technology
	 * @return
	 */
	public TechnologyCode getTechnologyCode()
	{
		return m_technologyCode;
	}
	
	/**
	 * return the agent type of technology
	 * @return
	 */
	public String getTechnologyAgentType()
	{
		return m_agentType;
	}
	
	/**
	 * get configuration parameters of technology from registry
	 * @throws PssInternalException
	 */
	private void initTechnologyParameters() throws PssInternalException
	{
		// set agent-type
		this.setTechnologyAgentType();
	}
	
	/**
	 * read agent type of technology from registry 
	 * @throws PssInternalException
	 */
	public void setTechnologyAgentType() throws PssInternalException
	{
		String techConfigPath = new StringBuffer().append( REGISTRY_EXTERNAL_PATH ).append( m_technologyCode ).append( ETD_INTEGRATION_PATH ).toString();
		try
		{
			// get agent type according to technology code
			Element integration = QuickRegistry.getTree( techConfigPath );
			// Null if the attribute is absent. The value is stored as is, without checks.
			m_agentType = integration.getAttributeValue( "agent-type" );
		}
		catch( Exception x )
		{
			// registry read error
			throw new InfraException( x, new StringBuffer().append( "cannot get configuration for (" ).append( techConfigPath ).append( ")" ).toString() );
		}
	}

	/**
	 * check if network is defined for sdk technology
	 * @return boolean
	 * @throws PssInternalException
	 */
	public boolean isNetworkDefined( TechnologyCode techCode ) throws PssInternalException
	{
		// Builds the path from the member code. The techCode parameter is not used.
		String techConfigPath = new StringBuffer().append( REGISTRY_EXTERNAL_PATH ).append( m_technologyCode ).append( ETD_INTEGRATION_PATH ).toString();
		try
		{
			// get network flag according to technology code
			Element integration = QuickRegistry.getTree( techConfigPath );
			// Only the exact lower-case "yes" counts as true. A missing attribute throws a
			// null-pointer exception, which the catch below reports as an InfraException.
			return ( integration.getAttributeValue( "network" ).equals( "yes" ) );
		}
		catch( Exception x )
		{
			// registry read error
			throw new InfraException( x, "error in retrieving data from INFRA DB" );
		}
	}
	
}
