/*
 * Writes a plain-text sizing report to a log file for a fixed list of product codes, reading every
 * figure from the database. The constructor loads the DDML table definitions for "pw", opens a
 * connection, settles the pool type and creates the log file, and it exits the process if any of
 * these steps fails. For each product, estimateSizes runs four sections in a set order: row counts
 * per slice, day, week and month with compression ratios, then average counts for normalized
 * tables, then for internal tables, then per-table row lengths. The sections share one connection
 * and one writer, and the writer is closed only after the last product.
 */
package com.sydalia.pw.verify;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionTimestamp;
import com.sydalia.shared.ddml.DdmlFilesReader;
import com.sydalia.shared.ddml.tables.EnvironmentTable;
import com.sydalia.shared.ddml.tables.NonStatisticsTable;
import com.sydalia.shared.ddml.tables.NormalizedTable;
import com.sydalia.shared.ddml.tables.StatisticsTable;
import com.sydalia.shared.ddml.tables.Table;

import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class InstanceEstimation
{
	/**
	 * Source of the statistics, normalized and internal table lists for each product code, loaded
	 * once in the constructor.
	 */
	DdmlFilesReader dm = null;
	/**
	 * Single connection reused by every query in the report; it is not closed here.
	 */
	Connection con = null;
	FileWriter file = null;
	/**
	 * Database kind, compared case-insensitively with "oracle" and "mssql" to pick the row length
	 * query; it must be non-null by the time getAvgRowLen runs.
	 */
	String poolType = null;


	public InstanceEstimation()
	{		
		
		try
		{
			dm = DdmlFilesReader.getInstance("pw");
		}
		catch (Exception e)
		{
			System.out.println("Error while reading DDML control files. The process will stop.\n");        	
			e.printStackTrace();
			System.exit(-1);
		}
		
		try
		{
			con = ConnectionManager.getInstance().getConnection("pw");
			// A ConnectionTimestamp connection reports its own pool type; any other connection
			// falls back to the manager's setting for "pw".
			if (con instanceof ConnectionTimestamp)
			poolType = ((ConnectionTimestamp)con).getPoolType();
			else
			poolType = ConnectionManager.getInstance().getPoolType("pw");
		}
		catch (Exception e)
		{
			System.out.println("Error connecting to PMDB. The process will stop.\n");
			e.printStackTrace();
			System.exit(-1);
		} 

		try
		{
			// FileWriter opened without the append flag, so each run replaces the previous log.
			file = new FileWriter("products/dbms/files/sqlscripts/InstanceEstimation.log");
		}	
		catch (IOException e)
		{
			System.out.println("Error while trying to open log file. The process will stop.\n");
			e.printStackTrace();
			System.exit(-1);
		}
	
	}
		
	public static void main(String[] args)
	{
		
		
		System.out.println("Output will be written to products/dbms/files/sqlscripts/InstanceEstimation.log");

		InstanceEstimation ie = new InstanceEstimation();

		try
		{
			// A constructor failure has already ended the process, so this is reached only with a
			// usable connection and log file.
			ie.estimateSizes();
		}
		catch (Exception e)
		{
			System.out.println("Error while trying to estimate instance size. The process will stop.\n");
			e.printStackTrace();
			System.exit(-1);
		}
		
	}


	/*  
	 * Writes the row count and row length estimations of every product to the log file.
	 */
	public void estimateSizes() throws Exception
	{
		// Each code is passed to the DDML reader and also embedded in the Oracle row length
		// query's table name pattern.
		String[] products = new String[]
							{ "OR", "IS", "WW", "JE", "SP", "ST", "SQ", "PU", "FS" };			
		
		for (int i=0;i<products.length;i++)
		{
			String product = products[i];
			getAvgRows(product);		
			getAvgNormlizedValues(product);
			getAvgInternalValues(product);
			getAvgRowLen(product);
		}
		
		 
		// Closing here means estimateSizes can run only once per instance; every later write
		// fails.
		file.close();
	}


	private void getAvgRows(String product) throws SQLException,IOException
	{
		Statement stmt = null;
		String sql = null;
			
		try
		{		
			//1) slice
			HashMap<String,Integer> slicehb = new HashMap<String,Integer>();
			ArrayList<StatisticsTable> tables = dm.getStatisticsTablesOfProduct(product);
			
			//find the environment table if found we dont want it to be in the output
			for (int i=0;i<tables.size();i++)
			{
				StatisticsTable table= tables.get(i);
				if (table instanceof EnvironmentTable)
				tables.remove(table);
			}
			
			file.write("\nAverage number of rows per timesilce/hour for product : " + product + "\n");				
			file.write("-----------------------------------------------------------------------------------------------\n");
			file.write("INSTANCE NAME                                    SLICE ROWS | DAY ROWS | WEEK ROWS | MONTH ROWS\n");
			file.write("-----------------------------------------------------------------------------------------------\n");			
			file.flush();
			
			// Unlike the other sections, this one does not return, so the empty rows table and the
			// compression header are still written.
			if (tables.size() == 0)
			{
				file.write("Product is not installed\n");
				file.flush();
			}
			
			for (int i=0;i<tables.size();i++)
			{
				StatisticsTable table= tables.get(i);
				String shortName = table.getShortcut();
				String name = table.getName();
				
				// The inner query counts rows per instance for each timestamp, joined to
				// PS_INCE_INSTANCE for the name, and the outer query averages those counts per
				// instance. Column 1 is that average and column 3 is the instance name.
				sql = "SELECT AVG(ROWS_PER_SLICE)," + shortName + "_PWII_INSTANCE_ID,INCE_NAME FROM " + 
				      "(SELECT COUNT(*) ROWS_PER_SLICE," + shortName + "_PWII_INSTANCE_ID,INCE_NAME FROM PS_INCE_INSTANCE," + name + 
					  " WHERE " + shortName + "_PWII_INSTANCE_ID = INCE_ID GROUP BY " + shortName + "_PWII_INSTANCE_ID,INCE_NAME," + shortName + "_TIMESTAMP) A " +
					  "GROUP BY " + shortName + "_PWII_INSTANCE_ID,INCE_NAME";
	
				try
				{

					// An SQLException from one table is swallowed after closing its statement, so
					// a missing or failing table only leaves its instances out of the map.
					stmt = con.createStatement();
					ResultSet rset = stmt.executeQuery (sql);
					
					while (rset.next ())
					{
						int rows = rset.getInt(1);
						String instanceName = rset.getString(3);
						// The same instance can appear for several tables, so results are combined
						// as a running halving average: 40 then 80 gives 60, and a third value of
						// 20 gives 40.
						if (slicehb.containsKey(instanceName))
						{
							int currAvg = slicehb.get(instanceName);
							slicehb.put(instanceName,new Integer((currAvg+rows)/2));
						}
						else
						{
							slicehb.put(instanceName,new Integer(rows));
						}
					
					}
			        
		        	stmt.close();
					rset.close();
														
				}
				catch (SQLException sqle2)
				{
					if (stmt!=null)	stmt.close();
				}


			}

		
			//2) day
			HashMap<String,Integer> dayhb = new HashMap<String,Integer>();

			for (int i=0;i<tables.size();i++)
			{
				StatisticsTable table= tables.get(i);	
				String shortName = table.getShortcut();		
				String name = table.getName();
				// The day table name is the slice table name with its part after the last
				// underscore replaced by "D", so "X_Y_S" becomes "X_Y_D". A name with no
				// underscore makes substring throw, and that exception is not caught here.
				String tableName = name.substring(0,name.lastIndexOf("_")) + "_D";
				
				sql = "SELECT AVG(ROWS_PER_DAY)," + shortName + "_PWII_INSTANCE_ID,INCE_NAME FROM " +
				      "(SELECT COUNT(*) ROWS_PER_DAY," + shortName + "_PWII_INSTANCE_ID,INCE_NAME FROM PS_INCE_INSTANCE," +	tableName + 
					  " WHERE " + shortName + "_PWII_INSTANCE_ID=INCE_ID GROUP BY " + shortName + "_PWII_INSTANCE_ID,INCE_NAME," +
					  shortName + "_TIMESTAMP) A GROUP BY " + shortName + "_PWII_INSTANCE_ID,INCE_NAME";
		
				try
				{

					stmt = con.createStatement();
					ResultSet rset = stmt.executeQuery (sql);
					
					while (rset.next ())
					{
						int rows = rset.getInt(1);
						String instanceName = rset.getString(3);
						if (dayhb.containsKey(instanceName))
						{
							int currAvg = dayhb.get(instanceName);
							dayhb.put(instanceName,new Integer((currAvg+rows)/2));
						}
						else
						{
							dayhb.put(instanceName,new Integer(rows));
						}
					
					}
			        
		        	stmt.close();
					rset.close();

				}
				catch (SQLException sqle2)
				{
					if (stmt!=null)	stmt.close();
				}

			}
						
		
			//3) week
			HashMap<String,Integer> weekhb = new HashMap<String,Integer>();

			for (int i=0;i<tables.size();i++)
			{
				StatisticsTable table= tables.get(i);	
				String shortName = table.getShortcut();		
				String name = table.getName();
				// Same derivation with the "W" suffix; the query and the averaging match the day
				// step.
				String tableName = name.substring(0,name.lastIndexOf("_")) + "_W";
				
				sql = "SELECT AVG(ROWS_PER_WEEK)," + shortName + "_PWII_INSTANCE_ID,INCE_NAME FROM " +
				      "(SELECT COUNT(*) ROWS_PER_WEEK," + shortName + "_PWII_INSTANCE_ID,INCE_NAME FROM PS_INCE_INSTANCE," +	tableName + 
					  " WHERE " + shortName + "_PWII_INSTANCE_ID=INCE_ID GROUP BY " + shortName + "_PWII_INSTANCE_ID,INCE_NAME," +
					  shortName + "_TIMESTAMP) A GROUP BY " + shortName + "_PWII_INSTANCE_ID,INCE_NAME";
		
				try
				{

					stmt = con.createStatement();
					ResultSet rset = stmt.executeQuery (sql);
					
					while (rset.next ())
					{
						int rows = rset.getInt(1);
						String instanceName = rset.getString(3);
						if (weekhb.containsKey(instanceName))
						{
							int currAvg = weekhb.get(instanceName);
							weekhb.put(instanceName,new Integer((currAvg+rows)/2));
						}						
						else
						{
							weekhb.put(instanceName,new Integer(rows));
						}
					
					}
			        
		        	stmt.close();
					rset.close();

				}
				catch (SQLException sqle2)
				{
					if (stmt!=null)	stmt.close();
				}

			}
						
			
			//4) month
			HashMap<String,Integer> monthhb = new HashMap<String,Integer>();

			for (int i=0;i<tables.size();i++)
			{
				StatisticsTable table= tables.get(i);	
				String shortName = table.getShortcut();		
				String name = table.getName();
				// Same derivation with the "M" suffix for monthly rows.
				String tableName = name.substring(0,name.lastIndexOf("_")) + "_M";
				
				sql = "SELECT AVG(ROWS_PER_MONTH)," + shortName + "_PWII_INSTANCE_ID,INCE_NAME FROM " +
				      "(SELECT COUNT(*) ROWS_PER_MONTH," + shortName + "_PWII_INSTANCE_ID,INCE_NAME FROM PS_INCE_INSTANCE," +tableName + 
					  " WHERE " + shortName + "_PWII_INSTANCE_ID=INCE_ID GROUP BY " + shortName + "_PWII_INSTANCE_ID,INCE_NAME," +
					  shortName + "_TIMESTAMP) A GROUP BY " + shortName + "_PWII_INSTANCE_ID,INCE_NAME";
		
				try
				{

					stmt = con.createStatement();
					ResultSet rset = stmt.executeQuery (sql);
					
					while (rset.next ())
					{
						int rows = rset.getInt(1);
						String instanceName = rset.getString(3);
						if (monthhb.containsKey(instanceName))
						{
							int currAvg = monthhb.get(instanceName);
							monthhb.put(instanceName,new Integer((currAvg+rows)/2));
						}						
						else
						{
							monthhb.put(instanceName,new Integer(rows));
						}
					
					}
			        
		        	stmt.close();
					rset.close();

				}
				catch (SQLException sqle2)
				{
					if (stmt!=null)	stmt.close();
				}

			}


			//calc slize/day and day/week , day/month
			HashMap<String,float[]> compressionRatio = new HashMap<String,float[]>();
			
			// Only instances that have slice rows are reported; an instance present only in the
			// day, week or month maps is never printed.
			Iterator<String> keys = slicehb.keySet().iterator();
			while (keys.hasNext())
			{
				String key = keys.next();
				String value = null;
				String dayValue = null;
				String weekValue = null;
				String monthValue = null;

				
				if (slicehb.get(key) == null)
				value = "1";
				else
				value = slicehb.get(key).toString();
				
				if (dayhb.get(key) == null)
				dayValue = "1";
				else
				dayValue = dayhb.get(key).toString();

				if (weekhb.get(key) == null)
				weekValue = "1";
				else
				weekValue = weekhb.get(key).toString();

				if (monthhb.get(key) == null)
				monthValue = "1";
				else
				monthValue = monthhb.get(key).toString();

								
				file.write(key);
				// Pads the name to 55 columns; a name 55 characters or longer gets no padding and
				// pushes its row out of alignment.
				for (int size=key.length();size < 55;size++)
				file.write(" ");
				
				file.write(value + "           ");
				file.write(dayValue + "           ");
				file.write(weekValue + "           ");
				file.write(monthValue + "\n");
				file.flush();
				
				float[] ratio = new float[] {0,0,0};
				// The slice/day ratio assumes 96 slices per day (24 times 4). For a slice average
				// of 10 and a day average of 480, the result is (1 - 480/960)*100 = 50%.
				ratio[0] = (float)(1-(new Long(dayValue).longValue() / (new Long(value).longValue() * 24.0 * 4.0)))*100;
				// Day/week ratio against seven days of day rows: a day average of 100 and a week
				// average of 350 give (1 - 350/700)*100 = 50%. Day/month works the same way with
				// 30 days.
				ratio[1] = (float)(1-(new Long(weekValue).longValue() / (new Long(dayValue).longValue() * 7.0)))*100;
				ratio[2] = (float)(1-(new Long(monthValue).longValue() / (new Long(dayValue).longValue() * 30.0)))*100;
				compressionRatio.put(key, ratio);
				
			}
			
			
			file.write("\nCompression ratio (in precent) for product : " + product + "\n");
			file.write("-------------------------------------------------------------------------------------\n");
			file.write("INSTANCE NAME                                      SLICE/DAY   |  DAY/WEEK  |  DAY/MONTH \n");
			file.write("-------------------------------------------------------------------------------------\n");
			file.flush();
			
			keys = compressionRatio.keySet().iterator();
			while (keys.hasNext())
			{
				String key = keys.next();
				float[] value = compressionRatio.get(key);
				
				file.write(key);
				for (int size=key.length();size < 55;size++)
				file.write(" ");
		
				DecimalFormat frm = new DecimalFormat("#.##");
				String temp = frm.format(value[0]);
				
				// "#.##" prints at most two decimals and drops trailing zeros, so 50.0 is written
				// as "50".
				file.write(new DecimalFormat("#.##").format(value[0]) + "%         ");
				file.write(new DecimalFormat("#.##").format(value[1]) + "%         ");
				file.write(new DecimalFormat("#.##").format(value[2]) + "%\n");
			}

			file.flush();
				
		}
		catch (SQLException sqle)
		{
			// A failure outside the per-table queries, such as loading the tables, is logged and
			// then rethrown, which stops estimateSizes for all remaining products.
			file.write(sqle.getMessage());
			file.flush();
			if (stmt!=null)	stmt.close();
			throw sqle;
		}
		
	}




	private void getAvgNormlizedValues(String product) throws Exception
	{
		Statement stmt = null;
		String sql = null;
		
		try
		{
			int avgRows = 0;
			int counted = 0;
			ArrayList<NormalizedTable> tables = dm.getNormalizedTablesOfProduct(product);
			
			file.write("\nAverage number of rows for normalized tables , product : " + product + "\n");				
			file.write("------------------------------------------------------------\n");
			file.write("ROWS\n");
			file.write("------------------------------------------------------------\n");			
			file.flush();
			
			// An empty list writes the notice and returns, so no average line follows the header.
			if (tables.size() == 0)
			{
				file.write("Product is not installed\n");
				file.flush();
				return;
			}

	
			for (int i=0;i<tables.size();i++)
			{
				Table table= tables.get(i);
				
				// Counts every row of the table with no grouping by instance or time.
				sql = "SELECT COUNT(*) FROM " + table.getName();
			
				try
				{

					stmt = con.createStatement();
					ResultSet rset = stmt.executeQuery (sql);
					
					while (rset.next ())
					{
						int rows = rset.getInt(1);
						// Running halving average over tables, so later tables weigh more: counts
						// 100, 200, 400 give 100, 150, 275.
						avgRows = (counted++ == 0) ? rows : (rows + avgRows) / 2;
					}

		        	stmt.close();
					rset.close();
														
				}
				catch (SQLException sqle2)
				{
					if (stmt!=null)	stmt.close();
				}


			}
			
			// If every query failed or returned no row, this prints the initial 0.
			file.write(avgRows + "\n");
			file.flush();
			
		}
		catch (Exception e)
		{
			file.write(e.getMessage());
			file.flush();
			if (stmt!=null)	stmt.close();
			throw e;
		}
	}




	private void getAvgInternalValues(String product) throws Exception
	{
		Statement stmt = null;
		String sql = null;
		
		try
		{
			int avgRows = 0;
			int counted = 0;
			ArrayList<NonStatisticsTable> tables = dm.getInternalTablesOfProduct(product);
			
			file.write("\nAverage number of rows for internal tables , product : " + product + "\n");				
			file.write("------------------------------------------------------------\n");
			file.write("ROWS\n");
			file.write("------------------------------------------------------------\n");			
			file.flush();

			if (tables.size() == 0)
			{
				file.write("Product is not installed\n");
				file.flush();
				return;
			}


			for (int i=0;i<tables.size();i++)
			{
				Table table= tables.get(i);
				
				sql = "SELECT COUNT(*) FROM " + table.getName();
			
				try
				{

					stmt = con.createStatement();
					ResultSet rset = stmt.executeQuery (sql);
					
					while (rset.next ())
					{
						int rows = rset.getInt(1);
						// Uses the same halving average as the normalized tables, so the last
						// table counted carries half the weight.
						avgRows = (counted++ == 0) ? rows : (rows + avgRows) / 2;
					}

		        	stmt.close();
					rset.close();
														
				}
				catch (SQLException sqle2)
				{
					if (stmt!=null)	stmt.close();
				}


			}

			file.write(avgRows + "\n");
			file.flush();
		}
		catch (Exception e)
		{
			file.write(e.getMessage());
			file.flush();
			if (stmt!=null)	stmt.close();
			throw e;
		}
	}

	private void getAvgRowLen(String product) throws Exception
	{
		// A pool type other than the two named ones writes nothing for this section.
		if (poolType.equalsIgnoreCase("oracle"))
			getAvgRowLenForOracle(product);
		else if (poolType.equalsIgnoreCase("mssql"))
			getAvgRowLenForSqlServer(product);
	}
	
	private void getAvgRowLenForOracle(String product) throws Exception
	{
		Statement stmt = null;
		
		file.write("\nAverage row len per table for product : " + product + "\n");
		file.write("------------------------------------------------------------------------------------\n");
		file.write("TABLE NAME                                          AVG ROW LEN \n");
		file.write("------------------------------------------------------------------------------------\n");
		file.flush();
		

		try
		{
			stmt = con.createStatement();			
			// USER_TAB_PARTITIONS holds optimizer statistics for each partition of the current
			// schema's tables. Averaging per table name and keeping only positive averages leaves
			// out partitioned tables whose statistics show no row length.
			String sql = "select table_name,avg(AVG_ROW_LEN) len from user_Tab_partitions where table_name like 'PW_" + product + "%' group by table_name having avg(AVG_ROW_LEN) >0";
			ResultSet rset = stmt.executeQuery (sql);
			
			while (rset.next ())
			{
				String tableName = rset.getString(1);
				// getInt drops the fractional part of the per-table average.
				int rowlen = rset.getInt(2);
								
				file.write(tableName);
				for (int size=tableName.length();size < 55;size++)
					file.write(" ");
				
				file.write(rowlen + "\n");
			}
			
			// This total averages over partitions rather than tables: two partitions of 100 and
			// 200 plus one of 300 in another table give a per-table listing of 150 and 300, but a
			// total of 200. Executing on the same statement closes the previous result set.
			sql = "select avg(AVG_ROW_LEN) len from user_Tab_partitions where table_name like 'PW_" + product + "%' and AVG_ROW_LEN >0";
			rset = stmt.executeQuery (sql);	

			if (rset.next())
			{
				float len = rset.getFloat(1);
				for (int size=0;size < 55;size++)
					file.write(" ");
				
				file.write("--------\n");	
				
				for (int size=0;size < 55;size++)
					file.write(" ");				
				// The total is printed under a dashed rule and indented 55 columns so that it
				// lines up with the per-table values.
				file.write(new DecimalFormat("#.##").format(len) + "\n");
			}

			file.flush();
			stmt.close();
		}
		catch (SQLException sqle)
		{
			file.write(sqle.getMessage());
			file.flush();
			if (stmt!=null)	stmt.close();
			throw sqle;
		}
	}

	private void getAvgRowLenForSqlServer(String product) throws Exception
	{
		
	}


}
