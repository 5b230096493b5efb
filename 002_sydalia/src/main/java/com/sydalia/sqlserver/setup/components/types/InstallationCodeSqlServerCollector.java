package com.sydalia.sqlserver.setup.components.types;

import com.sydalia.infra.setup.core.types.InstallationCode;

/**
 * Installation code for the SQL Server collector.
 */
public class InstallationCodeSqlServerCollector extends InstallationCode
{
	public InstallationCodeSqlServerCollector()
	{
		super("SQCOL");
	}
	
	/*--------------------------------------------------------------------------------------------------*/
  /**
   * this method will be true for applications that use the user credentials 
   * entered at collector collection to connect to the servers 
   * 
   */
  public boolean isAlwaysConnectedToInstance()
  {
    return true;
  }

}
