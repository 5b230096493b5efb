package com.sydalia.infra.hotfix;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.update.InterfaceUpdateClass;
import com.sydalia.shared.util.update.InterfaceUpdateClassUtilities;

import org.jdom.Element;

public class Sql2014Hotfix implements InterfaceUpdateClass
{

	/**
	 * ID is SQ_962_001, and each package name ends in _001.zip.
	 */
	public static final String ID_PREFIX = "SQ_962_";
	public static final String SEQUENCE = "001";

	public static final String ID = ID_PREFIX + SEQUENCE;

	// package definitions
	public static final String PACKAGE_BA_WIN = "pssq_ba_WIN_" + SEQUENCE + ".zip";
	public static final String PACKAGE_SHARED_WIN = "pssq_shared_WIN_" + SEQUENCE + ".zip";
	public static final String PACKAGE_SIEBEL_WIN = "pssq_siebel_WIN_" + SEQUENCE + ".zip";
	public static final String PACKAGE_COLLECTOR_WIN = "pssq_collector_WIN_" + SEQUENCE + ".zip";
	public static final String PACKAGE_DDMLS_ALL = "pssq_ddmls_ALL_" + SEQUENCE + ".zip";
	
	public void initialize(Element parameters) throws PssInternalException
	{
	}

	public void createPreActionItems(InterfaceUpdateClassUtilities utilities) throws PssInternalException
	{
	}

	/**
	 * The SQ agents are stopped first and restarted last, so extraction runs while the agents are
	 * down. An exception in between skips the restart, and rollback does nothing.
	 */
	public void install(InterfaceUpdateClassUtilities utilities) throws PssInternalException
	{
		//step #A) stop SQ agent on this node
		utilities.agentsStopOnCurrentServerAllPerProduct(true, true, "SQ");
		
		//step #B) extract the focal packages and update the PW schema
		//The code is being activated ONLY if PW is installed in same node
		if (utilities.isFocalInstalledInCurrentNode("PW"))
		{
			//extract packages focal
			if(utilities.getServerDetailsCurrent().getOsType().equals(TYPE_WIN))
			{
				//extract package PACKAGE_BA_WIN
				utilities.packageExtractOnCurrentServer(PACKAGE_BA_WIN, false);
				
				//extract package PSSQ_SIEBEL_WIN
				utilities.packageExtractOnCurrentServer(PACKAGE_SIEBEL_WIN, false);
				
				//extract package PSSQ_SHARED_WIN
				utilities.packageExtractOnCurrentServer(PACKAGE_SHARED_WIN, false);
				
				//extract package PACKAGE_DDMLS_ALL
				utilities.packageExtractOnCurrentServer(PACKAGE_DDMLS_ALL, false);
			}
			
			//If SQ installation is present it means that we need to run SQL update
			if (utilities.isFocalInstalledInCurrentNode("SQ"))
			{
				updateSchema(utilities);
			}
		}
		
		//step #C) extract collector package
		if (utilities.isInstallationOnCurrentServer("SQ", "SQCOL"))
		{
			// The collector package exists only for Windows.
			if(utilities.getServerDetailsCurrent().getOsType().equals(TYPE_WIN))
			{
				//extract package PSSQ_COLLECTOR_WIN
				utilities.packageExtractOnCurrentServer(PACKAGE_COLLECTOR_WIN, false);	
			}	
		}
		
		//step #D) start SQ agent on this node
		utilities.agentsStartOnCurrentServerAllPerProduct(true, true, "SQ");
		
	}
	
	/**
	 * updates the till version of the SQL Server performance counters
	 */
	private void updateSchema(InterfaceUpdateClassUtilities utilities) throws PssInternalException
	{
		// Sets every row in the table, with no WHERE clause, so running it again gives the same
		// result.
		String sql = "UPDATE PW_SQPC_PERFORMANCE_COUNTERS SET SQPC_TILL_VERSION = 12999999;";
		utilities.queryPwFree(sql);
	}

	public void rollback(Throwable error, InterfaceUpdateClassUtilities utilities) throws PssInternalException
	{
	} 

	public long getDiskSpaceRequirements(InterfaceUpdateClassUtilities utilities) throws PssInternalException
	{
		// 1024 * 1024 * 50 = 52428800 bytes.
		return (1024 * 1024 * 50); // 50MB
	}

}
