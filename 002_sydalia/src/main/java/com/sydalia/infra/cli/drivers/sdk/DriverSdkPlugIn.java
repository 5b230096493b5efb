/*
 * Plugs an SDK package in after checking that its files exist on disk. doWorkOnMainJvm first runs
 * checkSdkFilesExists, which reads the installation-package parameter, parses that XML file under
 * the relative distribution folder and, through checkPackageFilesExit, checks every listed package
 * file. These checks fill m_packageToSet and m_sdkApptierName, which sendPlugInRequests then hands
 * to SdkPlugInCore, so the checks must run first.
 */
package com.sydalia.infra.cli.drivers.sdk;

import com.sydalia.infra.cli.drivers.general.DriverRunThroughMainLocally;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.sdk.core.SdkPlugInCore;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class DriverSdkPlugIn extends DriverRunThroughMainLocally
{
	public static final String APPTIER_NAME = "apptier-name";
	
	private static final String PARAMETER_INSTALLATION_PACKAGE = "installation-package";
	private static final String PACKAGE_FILES = "package-files";
	/**
	 * A package file whose element has this attribute set to true, in any letter case, is the one
	 * handed to SdkPlugInCore.
	 */
	private static final String ATTRIBUTE_PACKAGE_TO_SET = "package-to-set";	//attribute marking the package file to set
	
	/**
	 * Stays null when no package file is marked; set by checkPackageFilesExit.
	 */
	String m_packageToSet;
    /**
     * Text of the apptier-name child of the package root, or null when that child is absent.
     */
    String m_sdkApptierName;

	
	
	/****************************************************************************
	 * Checks the package files and plugs the SDK in.
	 * @throws PssInternalException
	 */

	protected void doWorkOnMainJvm ( ) throws PssInternalException
	{
		// Any missing file throws here, before any plug-in request is sent.
		checkSdkFilesExists ( );
		sendPlugInRequests ( );
	}

	
	/***********************************************************************
	 Checks that the installation package and its files exist in the distribution folder.
	 @throws PssInternalException
	 */

	private void checkSdkFilesExists ( ) throws PssInternalException
	{
		Parameters parameters = getParameters ( getArguments ( ) );
		String sdkPackageXmlFile = parameters.getParameterValue ( PARAMETER_INSTALLATION_PACKAGE, true );
		// The path is relative to the working directory, so the driver must run from the folder
		// that holds distribution.
		File file = new File ( "distribution/" + sdkPackageXmlFile );
		if ( !file.exists ( ) )
		{
			throw new InfraException ( null, "File " + sdkPackageXmlFile + " does not exist in " + "distribution" );
		}

		XmlBuilder builder = new XmlBuilder ( "distribution/" + sdkPackageXmlFile );
		Element packageParams = builder.getRoot ( );
		checkPackageFilesExit ( packageParams );
		// Read after every package file is checked, so a missing file leaves this field unset.
		m_sdkApptierName = packageParams.getChildText ( APPTIER_NAME );
	}

	
	/***********************************************************************
	 Checks that each package file exists and finds the package to set.
	 @param packageParams
	 @throws PssInternalException
	 */
	@SuppressWarnings ( "unchecked" )
	private void checkPackageFilesExit ( Element packageParams ) throws PssInternalException
	{
		Element packageFilesElement = packageParams.getChild ( PACKAGE_FILES );
		List<Element> packageFiles = packageFilesElement.getChildren ( );
		Iterator<Element> i = packageFiles.iterator ( );
		while ( i.hasNext ( ) )
		{
			Element curPackageFiles = i.next ( );
			// Each child's text is used as a path relative to distribution.
			String file = curPackageFiles.getText ( );

			File sdkFile = new File ( "distribution/" + file );
			if ( !sdkFile.exists ( ) )
			{
				throw new InfraException ( null, "File " + file + " does not exist in " + "distribution" );
			}
			// When several files are marked, the last one in document order wins.
			if ( curPackageFiles.getAttribute ( ATTRIBUTE_PACKAGE_TO_SET ) != null )
				if ( curPackageFiles.getAttributeValue ( ATTRIBUTE_PACKAGE_TO_SET ).equalsIgnoreCase ( "true" ) )
					m_packageToSet = file;
		}
	}

	
	/***********************************************************************
	 Performs the plug in.
	 @throws PssInternalException
	 */
	private void sendPlugInRequests ( ) throws PssInternalException
	{
		// Takes the apptier name and package file found by checkSdkFilesExists.
		SdkPlugInCore sdkPlugInCore = new SdkPlugInCore ( m_sdkApptierName, m_packageToSet );
		sdkPlugInCore.doPlugIn ( null );
	}

	
	/***********************************************************************
	 Returns the permission required to run this driver.
	 @return the install administration permission
	 @throws PssInternalException
	 */
	protected Permission getRequiredPermission ( ) throws PssInternalException
	{
		// Running the plug-in requires the install administration permission.
		return UserPermissionsManager.ADMINISTRATE_INSTALL;
	}

}
