/*
 * Installs update IN_960_101 through the InterfaceUpdateClass callbacks, where only install does
 * work. It always extracts the base package on the current server, then adds collector and shared
 * packages according to the OS flavor and the installations present there. The other callbacks do
 * nothing, and the disk requirement is a constant.
 */
package com.sydalia.infra.hotfix;

import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.update.InterfaceUpdateClass;
import com.sydalia.shared.util.update.InterfaceUpdateClassUtilities;
import com.sydalia.sybase.setup.components.RegisteredProductSybase;

import org.jdom.Element;

 /* **********************************************************************************************************************************************************************
 *	 Update IN_960_101
 * *********************************************************************************************************************************************************************/
public class Hotfix960 implements InterfaceUpdateClass 
{

	public static final String ID_PREFIX = "IN_960_";
	public static final String SEQUENCE = "101";

	/**
	 * The package names below reuse SEQUENCE, so changing it renames every package this class
	 * extracts; "101" gives psor_ba_ALL_101.zip.
	 */
	public static final String ID = ID_PREFIX + SEQUENCE;

	//package defenitions
	public static final String PACKAGE_PSOR_BA_ALL = "psor_ba_ALL_" + SEQUENCE + ".zip";
	public static final String PACKAGE_PSOR_COLLECTOR_UNIX = "psor_collector_UNIX_" + SEQUENCE + ".zip";
	public static final String PACKAGE_PSOR_I4O_UNIX = "psor_i4o_UNIX_" + SEQUENCE + ".zip";
	
	public static final String PACKAGE_PSSY_SHARED_WIN = "pssy_shared_WIN_" + SEQUENCE + ".zip";
	
	public void initialize(Element parameters) throws PssInternalException
	{
	}

	public void createPreActionItems(InterfaceUpdateClassUtilities utilities) throws PssInternalException
	{
	}

	public void install(InterfaceUpdateClassUtilities utilities) throws PssInternalException
	{
		//basic for oracle + mapping
		utilities.packageExtractOnCurrentServer(PACKAGE_PSOR_BA_ALL, false);
		
		//depends on agent installed in node
		//extract packages for oracle = collector (unix in this case)
		extactPackagesOracle(utilities);
		
		//sybase
		extactPackagesSybase(utilities);
	}

	/**
	 * extracts the packages of oracle
	 */
	private void extactPackagesOracle(InterfaceUpdateClassUtilities utilities) throws PssInternalException
	{
		//only for unix
		if (!utilities.getServerDetailsCurrent().getOsFlavor().equals(FLAVOR_UNIX))
		{
			// FLAVOR_UNIX is not declared in this class, so it comes from the implemented
			// interface; on any other flavor this method extracts nothing.
			return;
		}
		
		//collector and oracle agent needs collector package and i4o files
		if(utilities.isInstallationOnCurrentServer(RegisteredProductOracle.PRODUCT_CODE.getCode(), RegisteredProductOracle.INSTALLATION_COLLECTOR.getCode()))
		{
			utilities.packageExtractOnCurrentServer(PACKAGE_PSOR_COLLECTOR_UNIX, false);
			utilities.packageExtractOnCurrentServer(PACKAGE_PSOR_I4O_UNIX, false);
		}
		
		//focal
		if(utilities.isInstallationOnCurrentServer(RegisteredProductOracle.PRODUCT_CODE.getCode(), InstallationCode.FOCAL.getCode()))
		{
			// A server with both the collector and the focal installation gets this I4O extraction
			// a second time, with the same arguments.
			utilities.packageExtractOnCurrentServer(PACKAGE_PSOR_I4O_UNIX, false);
		}
	}
	
	/**
	 * extracts the packages of sybase
	 */
	private void extactPackagesSybase(InterfaceUpdateClassUtilities utilities) throws PssInternalException
	{
		//sybase collector or focal needs the sybase shared package
		if(utilities.isInstallationOnCurrentServer(RegisteredProductSybase.PRODUCT_CODE.getCode(), RegisteredProductSybase.INSTALLATION_COLLECTOR.getCode()) ||
		   utilities.isInstallationOnCurrentServer(RegisteredProductSybase.PRODUCT_CODE.getCode(), InstallationCode.FOCAL.getCode())
		  )
		{
			// Unlike the collector branch above, this path has no OS check, so the WIN-named
			// package is requested on any server with either installation.
			utilities.packageExtractOnCurrentServer(PACKAGE_PSSY_SHARED_WIN, false);
		}
	}
	
	public void rollback(Throwable error, InterfaceUpdateClassUtilities utilities) throws PssInternalException
	{
	}

	public long getDiskSpaceRequirements(InterfaceUpdateClassUtilities utilities) throws PssInternalException
	{
		// Int arithmetic gives 1024 * 1024 * 100 = 104,857,600 bytes (100 MiB), well below the int
		// limit, and the value is widened to long on return.
		return (1024 * 1024 * 100);
	}

}
