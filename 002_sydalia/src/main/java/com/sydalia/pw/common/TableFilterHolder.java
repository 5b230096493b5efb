/*
 * Builds a map from table name to TableFilterTable describing how each table's columns are
 * filtered. Each table is first seeded from its DDML column list. Then rows from
 * PS_PWTF_TABLES_FILTER are applied, global rows (null instance id) before rows for the given
 * instance, so instance rows update the global ones. Rows for a table not already in the map are
 * ignored. The single-table constructor propagates query failures, while the product constructor
 * logs them and keeps whatever it loaded.
 */
package com.sydalia.pw.common;

import com.sydalia.shared.ddml.DdmlFilesReader;
import com.sydalia.shared.ddml.tables.StatisticsTable;
import com.sydalia.shared.ddml.tables.Table;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

public class TableFilterHolder
{
	/**
	 * The IN list is closed with a single placeholder plus END_STATEMENT, so one table name is
	 * bound per query.
	 */
	private final static String COMPLETE_STATEMENT = "SELECT " +
		"PWTF_TABLE_NAME," +
		"PWTF_COLUMN_NAME," +
		"PWTF_HANDLE_COLUMN," +
		"PWTF_OPERATOR," +
		"PWTF_VALUE," +
		"PWTF_FREE_SQL " +
		"FROM PS_PWTF_TABLES_FILTER " +
		"WHERE PWTF_PWII_ID IS NULL AND PWTF_TABLE_NAME IN (";
	/**
	 * Sorting by table name lets fillEntities look up the map only when the name changes.
	 */
	private final static String END_STATEMENT = ") ORDER BY 1";
	
	
	/**
	 * The first parameter is the instance id and the second is the table name.
	 */
	private final static String TABLE_ONLY_COMPLETE_STATEMENT = "SELECT " +
	"PWTF_TABLE_NAME," +
	"PWTF_COLUMN_NAME," +
	"PWTF_HANDLE_COLUMN," +
	"PWTF_OPERATOR," +
	"PWTF_VALUE," +
	"PWTF_FREE_SQL " +
	"FROM PS_PWTF_TABLES_FILTER " +
	"WHERE PWTF_PWII_ID = ? AND PWTF_TABLE_NAME IN (";
	
	/**
	 * Order matches the SELECT list: fillEntities reads the table name by label and the other five
	 * values by positions 2 to 6.
	 */
	private static final String[] COLUMNS = new String[] {"PWTF_TABLE_NAME", "PWTF_COLUMN_NAME", "PWTF_HANDLE_COLUMN", "PWTF_OPERATOR", "PWTF_VALUE", "PWTF_FREE_SQL"};
	
	private HashMap<String, TableFilterTable> tables = new HashMap<String, TableFilterTable>();
	
	private static Logger log = LogService.loadLogger("com.sydalia.pw.common", null, "PW", "FP", null, null, false, null);
	
	
	public TableFilterHolder(Connection p_conn, String p_tableName, int p_instanceId) throws PssInternalException
	{
		defineTable(p_tableName,  p_instanceId, p_conn);
	}

	/**
	 * Any exception ends the loop and is only logged, so tables handled before the failure stay
	 * defined.
	 */
	public TableFilterHolder(String productName, int p_instanceId, Connection p_conn)
	{
		try
		{
			DdmlFilesReader dfr = DdmlFilesReader.getInstance("pw");
			List<StatisticsTable> a_ddmlTables = dfr.getStatisticsTablesOfProductForLoad(productName);
			for (int counter = 0; counter < a_ddmlTables.size(); counter++)
			{	
				Table currTable = a_ddmlTables.get(counter);
				defineTable(currTable.getName(),  p_instanceId, p_conn);
			}		
		}
		catch(Exception e)
		{
			log.log(Level.WARNING, "2000064", null, new Object[] {productName}, e);
		}
	}
	
	
	/**
	 * Order matters: the DDML seed must come first because fillEntities skips tables not in the
	 * map, and the global query precedes the instance query so instance rows win.
	 */
	private void defineTable(String p_tableName, int p_instanceId, Connection p_conn) throws PssInternalException
	{
		completeFilteringFromDDMLOfTable(p_tableName);
		String sqlText = "";
		
		// Step 1 - try to fill the TableFilterTable from global filter settings (instance id is null).
		// Note - if a Table of this name is already defined the method will avoid redefining it.
		sqlText = COMPLETE_STATEMENT + '?' + END_STATEMENT;	
		
		PreparedStatement pstmt = null; ResultSet rs; 
		try
		{
			pstmt = p_conn.prepareStatement(sqlText);
			pstmt.setString(1, p_tableName);
			rs = pstmt.executeQuery();		
			fillEntities(rs);
			pstmt.close(); rs.close();
			
			// Step 2 - overwrite the table definition with instance specific table data according to p_instanceId
			sqlText = TABLE_ONLY_COMPLETE_STATEMENT + '?' + END_STATEMENT;	
			pstmt = p_conn.prepareStatement(sqlText);
			pstmt.setInt(1, p_instanceId);
			pstmt.setString(2, p_tableName);
			rs = pstmt.executeQuery();
			fillEntities(rs);
			pstmt.close(); rs.close();
		}
		catch (Exception e)
		{
			// Every failure, including SQLException, is wrapped in an InfraException.
			throw new InfraException(e, "define table failed");
		}
		finally
		{
			// Close errors are swallowed so they do not replace the exception already being
			// thrown.
			if(pstmt != null){try{pstmt.close();}catch(Exception e){}}
		}
	}
	
	
	private void fillEntities(ResultSet rs) throws SQLException
	{		
		String currentTableName = "";
		String previousTableName = "";
		TableFilterTable table = null;
		
		while(rs.next())
		{
			// With rows ordered by table name, rows A, A, B cause only two map lookups.
			currentTableName = rs.getString(COLUMNS[0]);						
			if (!currentTableName.equals(previousTableName))
			{
				table = this.tables.get(currentTableName);
				previousTableName = currentTableName;
			}				
			// A row for a table that was never seeded is dropped.
			if (table != null)
			{
				TableFilterLine tfl = new TableFilterLine(rs.getString(2),
														rs.getString(3),
														rs.getString(4),
														rs.getString(5),
														rs.getString(6));
				table.updateFilterLine(tfl); // update or add the table columns as needed.
			}
		}					
	}
	
	
	private void completeFilteringFromDDMLOfTable(String p_tableName)
	{
		try
		{
			DdmlFilesReader dfr = DdmlFilesReader.getInstance("pw");
			Table a_ddmlTable = dfr.getTable(p_tableName, true);
			
			TableFilterTable table;
			// If the name is already present, its existing lines are kept rather than reset from
			// DDML.
			if (!tableWasAlreadyDefined(a_ddmlTable.getName()))
			{
				table = new TableFilterTable(a_ddmlTable.getName());
				TableFilterLine tfl;
				
				for(int colCounter = 0; colCounter < a_ddmlTable.getColumnsNumber(); colCounter++)
				{
					// Each column starts with handle column "T" and no operator, value or free
					// SQL.
					tfl = new TableFilterLine(a_ddmlTable.getColumn(colCounter).getName(), "T", null, null, null);
					table.addFilterLine(tfl);
				}	
				
				this.tables.put(a_ddmlTable.getName(), table);
			}			
		}
		catch (Exception e)
		{
			// The failure is not rethrown; the table stays out of the map, so its filter rows are
			// ignored later.
			log.log(Level.WARNING, "2000066", null, new Object[] {p_tableName}, e);
		}
	}
	
	
	private boolean tableWasAlreadyDefined(String p_newTableName)
	{
		boolean defined = this.tables.containsKey(p_newTableName); 
		return defined;
	}

	
	public HashMap<String, TableFilterTable> getFilterTables()
	{
		return this.tables;
	}
	

	/**
	 * Unknown names raise an exception instead of returning null, including tables whose DDML
	 * lookup failed.
	 */
	public TableFilterTable getFilterTableByName(String p_tableName) throws PssInternalException
	{
		TableFilterTable tft = this.tables.get(p_tableName); 
		if (tft == null)
			throw new InfraException(null, "table not found " + p_tableName);
		
		return tft;
	}
}
