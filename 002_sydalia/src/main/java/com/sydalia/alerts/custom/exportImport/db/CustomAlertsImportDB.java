/*
 * Loads custom-alert rows from CSV exports into database tables and supplies the lookups those
 * imports rely on. Each file's name without ".csv" names the target table; its header row becomes
 * the column list and every later row becomes one parameterized insert on the caller's connection.
 * Indicator ids are remapped through PS_names and PS_new_ids or shifted by iddiff, and the mapping
 * variant also translates instance ids through maps filled by readMappingFile. The lookup and
 * update methods open their own connection with getConnection(true) and close it in finally, while
 * the import methods neither open nor close the connection they are given.
 */
package com.sydalia.alerts.custom.exportImport.db;

import au.com.bytecode.opencsv.CSVReader;

import com.sydalia.alerts.custom.exportImport.Alert;
import com.sydalia.alerts.custom.exportImport.driver.DriverImportAlerts;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomAlertsImportDB extends ConnectionHelper
{
	/**
	 * The first CSV row is the header, and every later row is inserted. PS_new_ids is changed in
	 * place: for indicator tables, export ids whose name is found in PS_names get mapped to the
	 * existing database id, and later files use those entries. A failed insert is logged and
	 * skipped. Any other exception, such as a missing file or a non-numeric id, is logged and
	 * rethrown as RuntimeException.
	 */
	public static void importCSVToDB(Connection conn, String filename, int iddiff, Map<String,Integer> PS_names, Map<Integer,Integer> PS_new_ids)
	{
		CSVReader reader = null;
		String nextLine[];
		PreparedStatement stmt;
		String sql;
		
		File file = new File(filename);
		// For example, "PS_PUIN_INDICATORS.csv" gives table PS_PUIN_INDICATORS. Every ".csv" in
		// the name is removed, not just the suffix.
		String tableName = file.getName().replace(".csv", "");
		
		try
		{
			// Fields are split on commas and quoted with double quotes, and the single quote is
			// the escape character.
			reader = new CSVReader(new FileReader(filename), ',', '"','\'');
			
			boolean first = true;
			String insertLine = null;
			int sampleIdColumn = -1;
			int idcolumn = -1;
			int index;
			int exportId;
			int newId;

			while ((nextLine = reader.readNext()) != null)
			{
				String line = "";
				List<String> values = new ArrayList<String>();
				if(first)
				{
					index = 0;
					for(String token : nextLine)
					{
						// If a header repeats, the last matching column wins.
						if(token.equalsIgnoreCase("PUAM_SAMPLE_ID"))
						{
							sampleIdColumn = index;
						}
						
						if(token.equalsIgnoreCase("PUIN_INDICATOR_ID") 	||
						   token.equalsIgnoreCase("PUAS_INDICATOR_ID") 	||
						   token.equalsIgnoreCase("PUIS_INDICATOR_ID")    ||
						   token.equalsIgnoreCase("PUAM_INDICATOR_ID"))
						{
							idcolumn = index;
						}
						
						// Column names are validated before being joined, because they are
						// concatenated into the SQL text.
						line += checkIdentifier(token)+",";
						index++;
					}
				}
				else
				{
					index = 0;
					for(String token : nextLine)
					{
						if(index == sampleIdColumn)
						{
							// An empty sample id is bound as SQL null rather than as an empty
							// string. The line text is used only for logging.
							values.add(token != null && token.isEmpty() == false ? token : null);
							if(token != null && token.isEmpty() == false)
								line += token+",";
							else
								line += "null"+",";	
						}
						else if(index == idcolumn)
						{
							// An empty or non-numeric id throws NumberFormatException here. The
							// outer catch then ends the whole file, not just this row.
							exportId = new Integer(token);
							
							if((tableName.equalsIgnoreCase("MN_PUIN_INDICATORS") ||tableName.equalsIgnoreCase("PS_PUIN_INDICATORS")))
							{
								// The indicator name is read two columns after the id. A row with
								// fewer fields throws, and an unknown name yields 0, which adds no
								// mapping.
								String name = nextLine[idcolumn+2];
								int dbId = PS_names.get(name) == null ? 0 : PS_names.get(name);
								if(dbId != 0)
								{
									PS_new_ids.put(Integer.valueOf(exportId), Integer.valueOf(dbId));
								}
							}
							
							// Example: export id 30005 with iddiff 120 and no mapping gives 30125.
							// If PS_new_ids maps 30005 to 42, the id is 42. A mapped value of 0
							// counts as no mapping.
							newId = PS_new_ids.get(Integer.valueOf(exportId)) == null ? 0 : PS_new_ids.get(Integer.valueOf(exportId)).intValue();
							if(newId != 0)
							{
								line += "'"+newId+"'"+",";
								values.add(String.valueOf(newId));
							}
							else 
							{
								line += "'"+(exportId + iddiff)+"'"+",";
								values.add(String.valueOf(exportId + iddiff));
							}
						}
						else 
						{
							line += "'"+token+"'"+",";
							values.add(token);
						}
						index++;
					}
				}
				// Drops the trailing comma left by the loops above.
				line = line.substring(0,line.length() - 1);
				if(first)
				{
					insertLine = line;
					first = false;
				}
				else
				{
					// The placeholder count follows this row's field count, not the header's. A
					// row whose length differs from the header fails at execution, and that
					// failure is logged by the inner catch.
					sql = "insert into " + checkIdentifier(tableName) + " ("+insertLine+") values(" + placeholders(values.size()) + ")";
					stmt = conn.prepareStatement(sql);
					DriverImportAlerts.getLogger().log(3, "3511120",new Object[]{sql});
					// Only this row is abandoned on error. Rows inserted earlier stay, subject to
					// the connection's commit mode.
					try{
					for(int i = 0; i < values.size(); i++)
						stmt.setString(i + 1, values.get(i));
					stmt.executeUpdate();
					}
					catch(Exception e)
					{
						DriverImportAlerts.getLogger().log(3, "3511121",new Object[]{line,tableName});
					}
					stmt.close();
				}
			}
			DriverImportAlerts.getLogger().log(3, "3511122");
		}
		catch (Exception e)
		{
			DriverImportAlerts.getLogger().log(1, "3511123",new Object[]{e.getMessage()});
			throw new RuntimeException(e);
		}
		finally
		{
			try {
				if(reader != null)
					reader.close();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Skips the header. For each row, column 0 maps to column 2 in MN_ids, and column 1 maps to
	 * the id looked up for column 2 in PS_ids. Each row costs one query on its own connection. A
	 * missing lookup stores null, and a row with fewer than three fields ends the read.
	 */
	public static void readMappingFile(String filename,HashMap<String,String> MN_ids,
												       HashMap<String,String> PS_ids)
	{
		
		CSVReader reader = null;
		String nextLine[];
		try
		{
			reader = new CSVReader(new FileReader(filename), ',', '"','\'');
			
			boolean first = true;
			
			while ((nextLine = reader.readNext()) != null)
			{
				if(first)
					first = false;
				else
				{
					MN_ids.put(nextLine[0], nextLine[2]);
					PS_ids.put(nextLine[1], getPSInstanceId(nextLine[2]));
				}
			}
		}
		catch (Exception e)
		{
			DriverImportAlerts.getLogger().log(1, "3511124",new Object[]{e.getMessage()});
			throw new RuntimeException(e);
		}
		finally
		{
			try {
				if(reader != null)
					reader.close();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Returns INCE_TID of the first row matching INCE_id, or null when there is none.
	 */
	private static String getPSInstanceId(String  INCE_id)
	{
		Connection conn = getConnection(true);
		ResultSet rs = null;
		PreparedStatement stmt = null; 
		try
		{
			String query = "SELECT INCE_TID PS_INSTANCE_ID FROM MN_INCE_INSTANCE where INCE_ID = ?";
			stmt = conn.prepareStatement(query);
			stmt.setString(1, INCE_id);
			rs = stmt.executeQuery();
			if(rs.next())
			{
				return rs.getString("PS_INSTANCE_ID");
			}
		}
		catch (Exception e)
		{
			DriverImportAlerts.getLogger().log(1, "3511125");
			throw new RuntimeException(e); 
		}
		finally
		{
			try { if(rs != null) rs.close(); } catch (Exception e) {};
			try { if(stmt != null) stmt.close(); } catch (Exception e) {};
			closeConnection(conn);
		}
		return null;
	}
	
	/**
	 * Works like importCSVToDB, but the instance-id column is translated through MN_ids or PS_ids,
	 * and rows without a usable translation are not inserted. For PS_PUAM_ALERT_MATRIX, the
	 * columns one and eight places after the instance id get extra handling. The PUAM_SAMPLE_ID
	 * header is not looked for here.
	 */
	public static void importCSVToDBWithMapping(Connection conn, String filename, HashMap<String, String> MN_ids,
	                                         HashMap<String, String> PS_ids, int iddiff, Map<String,Integer> PS_names, Map<Integer,Integer> PS_new_ids)
	{
		CSVReader reader = null;
		String nextLine[];
		PreparedStatement stmt;
		String sql;
		
		File file = new File(filename);
		String tableName = file.getName().replace(".csv", "");
		
		try
		{
			reader = new CSVReader(new FileReader(filename), ',', '"','\'');
			
			boolean first = true;
			String insertLine = null;
			int instanceIdColumn = -1;
			int idcolumn = -1;
			int index;
			int exportId;
			int newId;
			boolean insert = true;

			while ((nextLine = reader.readNext()) != null)
			{
				insert = true;
				String line = "";
				List<String> values = new ArrayList<String>();
				if(first)
				{
					index = 0;
					for(String token : nextLine)
					{
						if(token.equalsIgnoreCase("PUAS_INSTANCE_ID") 	||
					       token.equalsIgnoreCase("PUIS_INSTANCE_ID")   ||
					       token.equalsIgnoreCase("PUAM_INSTANCE_ID"))
						{
							instanceIdColumn = index;
						}
						
						if(token.equalsIgnoreCase("PUIN_INDICATOR_ID") 	||
						   token.equalsIgnoreCase("PUAS_INDICATOR_ID") 	||
						   token.equalsIgnoreCase("PUIS_INDICATOR_ID")    ||
						   token.equalsIgnoreCase("PUAM_INDICATOR_ID"))
						{
							idcolumn = index;
						}
						
						line += checkIdentifier(token)+",";
						index++;
					}
				}
				else
				{
					index = 0;
					for(String token : nextLine)
					{
						if(index == instanceIdColumn)
						{
							// The prefix test is case-sensitive. Tables starting with neither "MN"
							// nor "PS" keep the token unchanged.
							if(tableName.startsWith("MN"))
								token = MN_ids.get(token);
							else if(tableName.startsWith("PS"))
								token = PS_ids.get(token);
							
							// A null, empty or "0" result means there is no target instance. The
							// break leaves the row half-built, and insert=false makes sure it is
							// discarded.
							if(token != null && token.isEmpty() == false && token.equals("0") == false)
							{
								line += "'"+token+"'"+",";
								values.add(token);
							}
							else
							{
								insert = false;
								break;
							}
						}
						else if(index == (instanceIdColumn + 1) && tableName.equalsIgnoreCase("PS_PUAM_ALERT_MATRIX") )
						{
							// Example: "-17" has every hyphen removed to give "17", which is
							// looked up in PS_ids; a result of "205" produces "-205". With no
							// entry, the value becomes "-null".
							token = "-"+PS_ids.get(token.replaceAll("-", ""));
							values.add(token);
							line += "'"+token+"'"+",";	
						}
						else if(index == (instanceIdColumn + 8) && tableName.equalsIgnoreCase("PS_PUAM_ALERT_MATRIX") )
						{
							// As with the sample id in importCSVToDB, an empty field is bound as
							// SQL null.
							values.add(token != null && token.isEmpty() == false ? token : null);
							if(token != null && token.isEmpty() == false)
								line += token+",";
							else
								line += "null"+",";	
						}
						else if(index == idcolumn)
						{
							exportId = new Integer(token);
							
							if((tableName.equalsIgnoreCase("MN_PUIN_INDICATORS") || tableName.equalsIgnoreCase("PS_PUIN_INDICATORS")))
							{
								String name = nextLine[idcolumn+2];
								int dbId = PS_names.get(name) == null ? 0 : PS_names.get(name);
								if(dbId != 0)
								{
									PS_new_ids.put(Integer.valueOf(exportId), Integer.valueOf(dbId));
								}
							}
							
							newId = PS_new_ids.get(Integer.valueOf(exportId)) == null ? 0 : PS_new_ids.get(Integer.valueOf(exportId)).intValue();
							if(newId != 0)
							{
								line += "'"+newId+"'"+",";
								values.add(String.valueOf(newId));
							}
							else 
							{
								line += "'"+(exportId + iddiff)+"'"+",";
								values.add(String.valueOf(exportId + iddiff));
							}
						}
						else 
						{
							line += "'"+token+"'"+",";
							values.add(token);
						}
						index++;
					}
				}
				// Skipped rows keep their trailing comma, but their text is never used.
				if(insert)
					line = line.substring(0,line.length() - 1);
				if(first)
				{
					insertLine = line;
					first = false;
				}
				else if(insert)
				{
					sql = "insert into " + checkIdentifier(tableName) + " ("+insertLine+") values(" + placeholders(values.size()) + ")";
					stmt = conn.prepareStatement(sql);
					DriverImportAlerts.getLogger().log(3, "3511120",new Object[]{sql});
					try{
					for(int i = 0; i < values.size(); i++)
						stmt.setString(i + 1, values.get(i));
					stmt.executeUpdate();
					}
					catch(Exception e)
					{
						DriverImportAlerts.getLogger().log(3, "3511121",new Object[]{line,tableName});
					}
					stmt.close();
				}
			}
			DriverImportAlerts.getLogger().log(3, "3511122");
		}
		catch (Exception e)
		{
			DriverImportAlerts.getLogger().log(1, "3511123",new Object[]{e.getMessage()});
			throw new RuntimeException(e);
		}
		finally
		{
			try {
				if(reader != null)
					reader.close();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}		
	}
	
	/**
	 * Accepts only letters, digits, '_', '$' and '#'. A space, quote or dot throws
	 * IllegalArgumentException, and an empty name passes. Table and column names reach the SQL
	 * only through this check.
	 */
	private static String checkIdentifier(String name)
	{
		for(int i = 0; i < name.length(); i++)
		{
			char c = name.charAt(i);
			if(!(Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#'))
				throw new IllegalArgumentException("Invalid identifier: " + name);
		}
		return name;
	}
	
	/**
	 * For example, 3 gives "?,?,?" and 0 gives an empty string.
	 */
	private static String placeholders(int count)
	{
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < count; i++)
			sb.append(i == 0 ? "?" : ",?");
		return sb.toString();
	}
	
	/**
	 * Runs the given SQL text unchanged. On failure it logs the query text and rethrows.
	 */
	public static void update(String query)
	{
		Connection conn = getConnection(true);
		Statement stmt = null;
		try
		{
			stmt = conn.createStatement();
			stmt.executeUpdate(query);
		}
		catch (Exception e)
		{
			DriverImportAlerts.getLogger().log(1, "3511126",new Object[]{query});
			throw new RuntimeException(e);
		}
		finally
		{
			try { if(stmt != null) stmt.close(); } catch (Exception e) {};
			closeConnection(conn);
		}
	}
	
	/**
	 * Builds one Alert per group-8 indicator row, holding the indicator id and the technology id.
	 * The list is empty when there are no rows.
	 */
	public static List<Alert> getAllCustomAlerts()
	{
		Connection conn = getConnection(true);
		Statement stmt = null;
		ResultSet rs = null;
		List<Alert> alerts = new ArrayList<Alert>();
		Alert alert;
	
		try
		{
			stmt = conn.createStatement();
			String query = "SELECT PUIN_TECHNOLOGY_ID, PUIN_INDICATOR_ID FROM PS_PUIN_INDICATORS where PUIN_GROUP_ID = 8";
			rs = stmt.executeQuery(query);
			while(rs.next())
			{
				alert = new Alert();
				alert.setIndicatorId(rs.getInt("PUIN_INDICATOR_ID"));
				alert.setTechType(rs.getString("PUIN_TECHNOLOGY_ID"));
				alerts.add(alert);
			}
		}
		catch (Exception e)
		{
			DriverImportAlerts.getLogger().log(1,"3511127");
			throw new RuntimeException(e); 
		}
		finally
		{
			try { if(rs != null) rs.close(); } catch (Exception e) {};
			try { if(stmt != null) stmt.close(); } catch (Exception e) {};
			
			closeConnection(conn);
		}
		return alerts;
	}
	
	public static int getIndicatorIdDiff()
	{
		Connection conn = getConnection(true);
		Statement stmt = null;
		ResultSet rs = null;
		int id = 0;
		String indicatorId; 
	
		try
		{
			stmt = conn.createStatement();
			// The filter keeps indicator ids of 8500 and above, and max then returns the highest
			// one plus one.
			String query = "select max(PUIN_INDICATOR_ID+1) INDICATOR_ID FROM PS_PUIN_INDICATORS where PUIN_GROUP_ID = 8 and PUIN_INDICATOR_ID+1 > 8500";
			rs = stmt.executeQuery(query);
			if(rs.next())
			{				
				indicatorId = rs.getString("INDICATOR_ID");
				// Example: a highest id of 30200 gives 30201 - 30001 = 200, and 9000 gives -21000.
				// With no qualifying row, max is null and the result is 0.
				id = indicatorId == null ? 0 : new Integer(indicatorId)-30001;
			}
		}
		catch (Exception e)
		{
			DriverImportAlerts.getLogger().log(1,"3511128");
			throw new RuntimeException(e); 
		}
		finally
		{
			try { if(rs != null) rs.close(); } catch (Exception e) {};
			try { if(stmt != null) stmt.close(); } catch (Exception e) {};
			
			closeConnection(conn);
		}
		return id;
	}
	
	/**
	 * Maps each group-8 indicator name to its id. For duplicate names, the row read last wins.
	 * Failures are rethrown without being logged.
	 */
	public static Map<String,Integer> getAllNamesWithIds()
	{
		Connection conn = getConnection(true);
		Statement stmt = null;
		ResultSet rs = null;
		Map<String,Integer> map = new HashMap<String,Integer>();
	
		try
		{
			stmt = conn.createStatement();
			String query = "select PUIN_INDICATOR_ID,PUIN_INDICATOR_NAME FROM PS_PUIN_INDICATORS where PUIN_GROUP_ID = 8";
			rs = stmt.executeQuery(query);
			while(rs.next())
			{
				map.put(rs.getString("PUIN_INDICATOR_NAME"), Integer.valueOf(rs.getInt("PUIN_INDICATOR_ID")));				
			}
		}
		catch (Exception e)
		{
			throw new RuntimeException(e); 
		}
		finally
		{
			try { if(rs != null) rs.close(); } catch (Exception e) {};
			try { if(stmt != null) stmt.close(); } catch (Exception e) {};
			closeConnection(conn);
		}
		return map;
	}
	
	/**
	 * Collects the ids of instances whose INCE_INTE_CODE equals techType and which are not deleted
	 * and are monitored. The list is empty when none match.
	 */
	public static List<Integer> getAllInstanceIdsForThisType(String techType)
	{
		Connection conn = getConnection(true);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Integer> instanceIds = new ArrayList<Integer>();
	
		try
		{
			String query = "SELECT INCE_ID FROM PS_INCE_INSTANCE where INCE_INTE_CODE = ? and INCE_DELETED = 'F' and INCE_MONITORED = 'T'";
			stmt = conn.prepareStatement(query);
			stmt.setString(1, techType);
			rs = stmt.executeQuery();
			while(rs.next())
			{				
				instanceIds.add(Integer.valueOf(rs.getInt("INCE_ID")));
			}
		}
		catch (Exception e)
		{
			DriverImportAlerts.getLogger().log(1,"3511129",new Object[]{techType});
			throw new RuntimeException(e); 
		}
		finally
		{
			try { if(rs != null) rs.close(); } catch (Exception e) {};
			try { if(stmt != null) stmt.close(); } catch (Exception e) {};
			closeConnection(conn);
		}
		return instanceIds;
	}
	
	/**
	 * Returns true when at least one alert-matrix row has this instance and indicator pair. The
	 * two ints are concatenated directly into the query.
	 */
	public static boolean mappingExistsForInstanceIdNIndicatorId(int instanceId,int indicatorId)
	{
		Connection conn = getConnection(true);
		Statement stmt = null;
		ResultSet rs = null;
		boolean exists = false;
	
		try
		{
			stmt = conn.createStatement();
			String query = "SELECT count(*) as total FROM PS_PUAM_ALERT_MATRIX where PUAM_INSTANCE_ID = "+instanceId+" and PUAM_INDICATOR_ID = "+indicatorId;
			rs = stmt.executeQuery(query);
			if(rs.next())
			{				
				exists = rs.getInt("total") == 0 ? false : true;
			}
		}
		catch (Exception e)
		{
			throw new RuntimeException(e); 
		}
		finally
		{
			try { if(rs != null) rs.close(); } catch (Exception e) {};
			try { if(stmt != null) stmt.close(); } catch (Exception e) {};
			closeConnection(conn);
		}
		return exists;
	}
}
