/*
 * Inspects and alters schema objects for SQL Server or for Oracle, chosen once by the constructor
 * flag. Each check builds a dictionary query for that dialect, with names escaped by quote, and
 * gets an I3DbFreeQuery through runQuery. The first row decides the answer, and the query is then
 * freed. The drop methods build DDL the same way, and their IfExists variants run the matching
 * check first. Each SQL statement and result is logged through stdout with a timestamp.
 */
package com.sydalia.shared.util.dbms;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.time.EnhancedTime;

import java.io.PrintStream;

public class SchemaUtil
{
	/**
	 * When null, stdout prints nothing.
	 */
	private PrintStream	m_debug;
	/**
	 * Selects the dialect of every statement this instance builds.
	 */
	private boolean 	m_isSqlServer;

	public SchemaUtil(PrintStream debugOut,boolean isSqlServer)
	{
		m_debug = debugOut;
		m_isSqlServer = isSqlServer;
	}


	private I3DbFreeQuery runQuery(String sql) throws PssInternalException
	{
		stdout("runing SQL:\n"+sql);

		// Every caller in this class frees the returned query once it has read the one row it
		// needs.
		I3DbFreeQuery qry = new I3DbFreeQuery(sql);
		return qry;
	}


	// escapes single quotes so that a name can be placed inside an SQL string literal
	private static String quote(String value)
	{
		if (value == null)
			return null;
		// Doubling quotes keeps a name inside its literal, for example O'Brien becomes O''Brien. A
		// null stays null and is then concatenated as the text null.
		return value.replace("'", "''");
	}


	public void stdout(String str)
	{
		if (m_debug==null)
			return;

		// Each message is prefixed with the current time.
		str = new EnhancedTime().getTimeForTextMessage(true)+" "+str;

		System.out.println(str);		
	}


	public boolean isTableExists(String tableName) throws PssInternalException
	{
		String sql = null;
		if (m_isSqlServer)
			sql = "select * from sys.tables where name = '"+quote(tableName)+"'";
		else		
			sql = "select * from dba_tables where table_name = '"+quote(tableName)+"'";

		I3DbFreeQuery qry = runQuery(sql);
	    boolean exists = true;
	    // Only the first row is fetched, so any matching row means true.
	    if (qry.getNextRow()==null)
	        exists = false;

        qry.free();

		
		if (exists)
			stdout("table "+tableName+" exists");
		else
			stdout("table "+tableName+" does NOT exist");

		return exists;
	}

	
	
	public String getColumnType(String tableName, String columnName) throws PssInternalException
	{
		String sql;
		// A shared alias lets one lookup read the type column in both dialects.
		String alias="MYTYPE";
		if (m_isSqlServer)
			sql = "select DATA_TYPE as "+alias+" from INFORMATION_SCHEMA.COLUMNS where TABLE_NAME = '"+quote(tableName)+"' and COLUMN_NAME = '"+quote(columnName)+"'";
		else
			sql = "select data_type as "+alias+" from user_tab_columns  where upper(table_name) = '"+quote(tableName)+"' AND upper(column_name) = '"+quote(columnName)+"'";

			
		I3DbFreeQuery qry = runQuery(sql);
		
		Parameters params = qry.getNextRow();
		// The query is freed right after the single row is fetched, before its value is read.
		qry.free();

		// If the column is missing, getNextRow returns null and no type is returned.
		if (params == null)
			return null;
		String type = params.getParameterValue(alias,true); 
		// The type is returned in lower case, so an Oracle VARCHAR2 comes back as varchar2.
		type = EnhancedString.lower(type);
		return type;
	}



	public boolean isColumnExists(String tableName, String colum) throws PssInternalException
	{
		String sql = null;
		// On SQL Server, Object_ID turns the table name into the id that sys.columns is keyed by.
		if (m_isSqlServer)
			sql = "select * from sys.columns where name = '"+quote(colum)+"' and object_id = Object_ID('"+quote(tableName)+"')";
		else		
			sql = "select * from user_tab_columns where column_name = '"+quote(colum)+"' and table_name = '"+quote(tableName)+"'";

		I3DbFreeQuery qry = runQuery(sql);
	    boolean exists = true;
	    if (qry.getNextRow()==null)
	        exists = false;

        qry.free();

		
		if (exists)
			stdout("column "+colum+" in table "+tableName+" exists");
		else
			stdout("column "+colum+" in table "+tableName+" does NOT exist");

		return exists;
	}
	

	

	public boolean isColumnWithDefault(String tableName, String colmName) throws PssInternalException
	{
		String sql = null;
		// On SQL Server a default is a separate object of xtype 'D', reached through the column's
		// cdefault. The second join ties the column to the named table. On Oracle, a non-null
		// data_default is enough.
		if (m_isSqlServer)
			sql = "select * from sysobjects o inner join syscolumns c on o.id = c.cdefault inner join sysobjects t on c.id = t.id where o.xtype = 'D' and c.name = '"+quote(colmName)+"' and t.name = '"+quote(tableName)+"'";
		else		
			sql = "select * from all_tab_cols where table_name ='"+quote(tableName)+"' and column_name = '"+quote(colmName)+"' and data_default is not null";

		I3DbFreeQuery qry = runQuery(sql);
	    boolean exists = true;
	    if (qry.getNextRow()==null)
	        exists = false;

        qry.free();

		
		if (exists)
			stdout("column "+colmName+" in table has default");
		else
			stdout("column "+colmName+" in table has not default");

		return exists;
	}


	public boolean isColumnNullable(String tableName, String colmName) throws PssInternalException
	{
		String sql = null;
		// Both dialects return a row only when the column allows nulls.
		if (m_isSqlServer)
			sql = "select  * from    sys.columns  where object_id = object_id('"+quote(tableName)+"')  and name = '"+quote(colmName)+"' and is_nullable =1";
		else		
			sql = "select * from user_tab_columns where table_name = '"+quote(tableName)+"' and column_name = '"+quote(colmName)+"' and nullable = 'Y'";


		I3DbFreeQuery qry = runQuery(sql);
	    boolean exists = true;
	    if (qry.getNextRow()==null)
	        exists = false;
        qry.free();

        
		if (exists)
			stdout("column "+colmName+" in table "+tableName+" is nullable");
		else
			stdout("column "+colmName+" in table "+tableName+" is not nullable");

		return exists;
	}

	

	public void dropTable(String table) throws PssInternalException
	{
		// No existence check is made here; dropTableIfExists does one first.
		String sql = "drop table "+table;
		runQuery(sql).free();
	}

	public void dropTableIfExists(String table) throws PssInternalException
	{
		if(!isTableExists(table))
			return;
		
		dropTable(table);
	}

	public void dropIndex(String table, String indexName) throws PssInternalException
	{
		String sql = "drop index "+indexName;
		// SQL Server needs the owning table in the statement, for example "drop index IX1 on
		// ORDERS". Elsewhere the table argument is not used.
		if (m_isSqlServer)
			sql += " on "+table;

		runQuery(sql).free();
	}


	public void dropIndexIfExists(String table, String indexName) throws PssInternalException
	{
		if(!isIndexExists(table, indexName))
			return;
		
		dropIndex(table,indexName);
	}


	public boolean isIndexExists(String tableName, String indexName) throws PssInternalException
	{
		String sql = null;
		// The Oracle branch filters only by index name, so an index of that name on any table
		// counts.
		if (m_isSqlServer)
			sql = "select * from sysindexes where name = '"+quote(indexName)+"' and OBJECT_NAME(id)='"+quote(tableName)+"'";
			
		else		
			sql = "select * from dba_indexes where index_name = '"+quote(indexName)+"'";
		

		I3DbFreeQuery qry = runQuery(sql);
	    boolean exists = true;
	    if (qry.getNextRow()==null)
	        exists = false;

        qry.free();

		
		if (exists)
			stdout("index "+indexName+" exists");
		else
			stdout("index "+indexName+" does NOT exist");
		
		return exists;
	}

}
