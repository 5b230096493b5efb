/*
 * Holds one mapping from a JDBC URL to a product name, database server and database name, set once
 * in the constructor and read through getters.
 */
package com.sydalia.javaperf.sql;

/**
 * This class will contain the information appears in 
 * JdbcUrlMappings element
 * 
 *
 */
public class JdbcUrlMappingRuntime
{
	private String jdbcUrl;
	private String productName;
	private String databaseServer;
	private String databaseName;
	
	
	/**
	 * Stores the values without checks, so any of them may be null.
	 */
	public JdbcUrlMappingRuntime(String jdbcUrl, String productName, String databaseServer, String databaseName)
	{
		this.jdbcUrl = jdbcUrl;
		this.productName = productName;
		this.databaseServer = databaseServer;
		this.databaseName = databaseName;
	}


	public String getJdbcUrl()
	{
		return jdbcUrl;
	}


	public String getProductName()
	{
		return productName;
	}


	public String getDatabaseServer()
	{
		return databaseServer;
	}


	public String getDatabaseName()
	{
		return databaseName;
	}	
	

}
