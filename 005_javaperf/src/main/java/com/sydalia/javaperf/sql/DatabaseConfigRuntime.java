/*
 * Holds one database entry: a product name, the database product names it covers, a product code
 * and a query, all set once in the constructor.
 */
package com.sydalia.javaperf.sql;

/**
 * This class will contain the information appears in 
 * Databases element
 * 
 *
 */
public class DatabaseConfigRuntime
{

	private String productName;
	private String[] databaseProductName;
	private String productCode;
	private String query;
	
	
	public DatabaseConfigRuntime(String productName, String[] databaseProductName, String productCode, String query)
	{
		this.productName = productName;
		this.databaseProductName = databaseProductName;
		this.productCode = productCode;
		this.query = query;
	}


	public String getProductName()
	{
		return productName;
	}


	/**
	 * Returns the constructor's array itself, so changes through either reference show in both.
	 */
	public String[] getDatabaseProductName()
	{
		return databaseProductName;
	}


	public String getProductCode()
	{
		return productCode;
	}


	public String getQuery()
	{
		return query;
	}
	
	
	
}
