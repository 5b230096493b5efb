package com.sydalia.shared.util.dbms;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.retriever.RetrieverException;
import com.sydalia.shared.util.exception.PssInternalException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;

/**
 * class to get meta data about database
 */
public class InfraDbMetaData 
{
	private Connection m_connection;
	private DatabaseMetaData m_data;
	private boolean m_autoFree;

    /**
     * main constructor
	 * @param autoFreeAfterUse if true free after every use.
	 * else you must call free() at end
     */
     public InfraDbMetaData(boolean autoFreeAfterUse) throws PssInternalException
     {
    	 this(autoFreeAfterUse,I3DbQuery.getPoolName());
     }

    /**
     * main constructor
	 * @param autoFreeAfterUse if true free after every use.
	 * else you must call free() at end
	 * @param connectionName connection name (from pools file)
     */
     public InfraDbMetaData(boolean autoFreeAfterUse, String connectionName) throws PssInternalException
     {
    	m_autoFree=autoFreeAfterUse;
		try
		{
	 		// The connection is taken in the constructor and held until free.
	 		m_connection = ConnectionManager.getInstance().getConnection(connectionName);
	 		m_data = m_connection.getMetaData();
		}
		catch( Exception ex)
		{
			throw new RetrieverException("failed getting meta data",ex);
		}
    }

    /**
     * check if given table exists
     * @param tableName table to check
     */
     public boolean isTableExists(String tableName) throws PssInternalException
     {
     	try
     	{
     		try
		     {
	     		// Table name is used as a pattern with no catalog, schema or type filter, so any
	     		// match counts; the result set is closed after the check.
	     		ResultSet rs = m_data.getTables(null,null,tableName,null);
	     		try
	     		{
	    			return rs.next();
	     		}
	     		finally
	     		{
	     			rs.close();
	     		}
		     }
	     	catch( Exception ex)
	    	{
	    		throw new RetrieverException("failed checking table "+tableName,ex);
	    	}
     	}
     	finally
     	{
     		// With auto free the connection is closed after the first check, so a second call on
     		// the same object uses a closed connection.
     		if( m_autoFree )
     			free();
     	}
     }

    /**
     * find out if a particular column exists on a table 
     * @param tableName table to check
     * @param columnName column to look for
     */
     public boolean isColumnExists(String tableName, String columnName) throws PssInternalException
     {
     	try
     	{
     		try
		     {
	     		// Both names are metadata patterns; true if any matching column is found.
	     		ResultSet rs = m_data.getColumns(null,null,tableName, columnName);
	     		try
	     		{
	    			return rs.next();
	     		}
	     		finally
	     		{
	     			rs.close();
	     		}
		     }
	     	catch( Exception ex)
	    	{
	    		throw new RetrieverException("failed checking table "+tableName,ex);
	    	}
     	}
    	finally
     	{
     		if( m_autoFree )
     			free();
     	}
     }
	
    /**
     * close the connection.
     */
    public void free() throws PssInternalException
    {
    	try
    	{
	    	m_connection.close();
    	}
    	catch( Exception ex)
    	{
    		throw new RetrieverException("failed closing connction",ex);
    	}
    }
}
