/*
 * Read-only view of collector settings: name, port and SQL-statement handling options.
 */
package com.sydalia.javaperf.lib.config;

public interface CollectorConfiguration
{
	String getName();

	String getPort();

	String getCollapseSql();
	
	boolean getRemoveSQLConstants();
	
	String getSqlConstantToken();
}
