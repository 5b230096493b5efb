package com.sydalia.infra.sdk.core;

import com.sydalia.infra.sdk.SdkLogger;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.registry.QuickRegistry;

import java.io.File;

import org.jdom.Element;

/**
 * class to handle various opperations of sdk
 *
 */
public class SdkUtilities
{

	/**
	 * create harvester library on given server according to technology code 
	 * @param 	serverName
	 * @param	technologyCode
	 * @throws PssInternalException
	 */
	public static void createHarvesterLibrary( String serverName, TechnologyCode technologyCode ) throws PssInternalException
	{
		// Declared outside the try so the error message can include the name. It stays null if the
		// registry read fails.
		String harvesterDirectoryName = null;
		try
		{
			// create file handler
			FilesHandler filesHandler = new FilesHandler( serverName );
			
			// get harvester directory name
			harvesterDirectoryName = harvesterDirectoryName( technologyCode );
			
			// check if harvester directory already exists
			if( filesHandler.fileExists( harvesterDirectoryName ) )
			{
				// no needs to create - already exists
				return;
			}
			
			// try to create
			SdkLogger.fine( new StringBuffer().append( "Creating harvester directory ( " ).append( harvesterDirectoryName ).append( " ) on server " ).append( serverName ).toString() );
			// Creates the path taken from the registry "dir" attribute on the named server.
			filesHandler.createDirectory( harvesterDirectoryName );
		}
		catch( InfraException e )
		{
			// Only InfraException is wrapped. Other exceptions pass through unwrapped.
			throw new InfraException( e, new StringBuffer().append( "Cannot create harvester directory ( " ).append( harvesterDirectoryName ).append( " ) on server " ).append( serverName ).toString() );
		}
	}

	// read harvester directory name from the technology collection path in registry
	private static String harvesterDirectoryName( TechnologyCode technologyCode ) throws PssInternalException
	{
		// Same layout as the integration path in SdkTechnology, but it ends in "collection".
		String ETD_COLLECTION_PATH =								new StringBuffer().append( File.separatorChar ).append( "etd" ).append( File.separatorChar ).append( "application" ).append( File.separatorChar ).append( "collection" ).toString();
		// Uses a literal "/" here while the suffix uses the platform separator. On Windows this
		// mixes both kinds of separator.
		String techConfigPath = new StringBuffer().append( "registry/external/" ).append( technologyCode ).append( ETD_COLLECTION_PATH ).toString();
		try
		{
			Element collection = QuickRegistry.getTree( techConfigPath );
			
			// get harvester directory name
			String directory = collection.getAttributeValue( "dir" );
	
			// Null if "dir" is missing. Callers then pass null to the file handler.
			return directory;
		}
		catch( Exception x )
		{
			// registry read error
			throw new InfraException( x, new StringBuffer().append( "cannot get configuration for (" ).append( techConfigPath ).append( ")" ).toString() );
		}
	}
		
	/**
	 * remove harvester library on given server according to technology code 
	 * @param 	serverName
	 * @param	technologyCode
	 * @throws PssInternalException
	 */
	public static void removeHarvesterLibrary( String serverName, TechnologyCode technologyCode ) throws PssInternalException
	{
		String harvesterDirectoryName = null;
		
		try
		{
			// create file handler
			FilesHandler filesHandler = new FilesHandler( serverName );

			// get harvester directory name
			harvesterDirectoryName = harvesterDirectoryName( technologyCode );

			// check if harvester directory not exists
			if( ! filesHandler.fileExists( harvesterDirectoryName ) )
			{
				// no needs to remove - not exists
				return;
			}
			
			// remove harvester directory
			SdkLogger.fine( new StringBuffer().append( "Removing harvester directory ( " ).append( harvesterDirectoryName ).append( " ) on server " ).append( serverName ).toString() );
			// The directory is removed with deleteFile on the path read from the registry.
			filesHandler.deleteFile( harvesterDirectoryName );
		}
		catch( InfraException e )
		{
			throw new InfraException( e, new StringBuffer().append( "Cannot remove harvester directory ( " ).append( harvesterDirectoryName ).append( " ) on server " ).append( serverName ).toString() );
		}
	}

//******************************************************************************************//
// the static definition for gsdk installation code
//******************************************************************************************//
	
	/**
	 * return product installation code per technology
	 * @param gsdkTechnoloyCode
	 * @return
	 * @throws PssInternalException
	 */
	public static String getSdkInstallationCode( String gsdkTechnoloyCode ) throws PssInternalException
	{
		// For example, an Insight code "in" and technology "abc" give "in_abc". This must match
		// the code used at plug-in time so plug-out finds the same records.
		return new StringBuffer().append( RegisteredProductInsight.PRODUCT_CODE.getCode() ).append( "_" ).append( gsdkTechnoloyCode ).toString();
	}
	
	/**
	 * return product installation code per technology
	 * @param gsdkTechnoloyCode
	 * @return 
	 * @throws PssInternalException
	 */
	public static String getSdkInstallationCode( TechnologyCode gsdkTechnoloyCode ) throws PssInternalException
	{
		return getSdkInstallationCode( gsdkTechnoloyCode.getCode() );
	}

}
