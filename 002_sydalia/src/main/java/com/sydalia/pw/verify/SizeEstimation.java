/*
 * Prints a size report for the "pw" database to the stream given to runEstimation. One pooled
 * connection is borrowed for the whole run. The report prints a notice, then the current size,
 * then an estimated total range. On Oracle it adds per-technology and per-instance tables, which
 * buildResultTable lays out. getCurrentSizeEstimation stores its result in totalSize before
 * returning it. runEstimation sets m_ps, and println drops output while it is null, so calling the
 * public getters alone prints nothing.
 */
package com.sydalia.pw.verify;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.pw.DBType;
import com.sydalia.shared.util.exception.InfraException;

import java.io.PrintStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.DecimalFormat;

public class SizeEstimation 
{
	private long totalSize						= 0;
	private PrintStream m_ps					= null;
	/**
	 * When true, both size methods read PW_PWSP_SIZE_PREDICTION. When false, the current size
	 * comes from USER_SEGMENTS and the total estimate is skipped, returning -1; this class never
	 * assigns it.
	 */
	private boolean m_sizeEstimationWasCalculated = true;
	
	public void runEstimation(PrintStream ps) throws Exception
	{
		m_ps = ps;
		Connection conn = null;
		ConnectionManager cm = null;
		try
		{
			cm = ConnectionManager.getInstance();
			conn = cm.getConnection("pw");
			printIWarning();
			
			println("\n");
			getCurrentSizeEstimation(conn);
			
			println("\n");
			getTotalSizeEstimation(conn);
						
			println("\n");
			// The technology and instance breakdowns query the partition and index size tables,
			// and they are run only when the database type is Oracle.
			if (DBType.getPWDBType().equalsIgnoreCase("oracle"))
			{
				getTechnologySizeEstimation(conn);
				println("\n");
				
				getInstanceSizeEstimation(conn);
				println("\n");
			}
			// The connection is freed here on success; the catch below frees it on failure, so
			// each path frees it once before the exception is rethrown.
			cm.freeConnection(conn);
		}
		catch (Exception e)
		{
			if (conn != null && cm != null)
			{
				cm.freeConnection(conn);
			}
			throw e;
		}
	}
	
	private void printIWarning()
	{
		println("\n\nThis is a PMDB size estimation utility.");
		println("Please take under consideration the following:");
		println("1. The following numbers are based on the current PMDB configuration.");
		println("2. The PMDB should run for at least 8 weeks before it can estimate accuratly");
		println("3. It is impossible to predict some of the Indepth/Oracle internal data so \n   Oracle technology/instances might be slightly changed");
	}
	
	public long getCurrentSizeEstimation(Connection conn) throws Exception
	{
		Statement stmt		= null;
		String query		= null;
		ResultSet rs		= null;
		try
		{
			String dbType		= DBType.getPWDBType();
			stmt	= conn.createStatement();
			if (m_sizeEstimationWasCalculated)
			{
				if (dbType.equalsIgnoreCase("mssql"))
				{
					// sys.database_files reports size in 8 KB pages
					query	= "select sum(size)*0.0078125 from sys.database_files with(nolock) where type = 0";
				}
				else
				{
					// The partition sizes are estimates, computed per row as average size times
					// partition count and then summed.
					query	= "SELECT SUM(PWSP_PARTITION_SIZE_AVG*PWSP_PARTITION_COUNT) FROM PW_PWSP_SIZE_PREDICTION";
				}
				rs		= stmt.executeQuery(query);	
			}
			else
			{
				if (dbType.equalsIgnoreCase("mssql"))
				{
					// Same MSSQL data-file query as the calculated branch; the factor 0.0078125 is
					// 8/1024, so 1280 pages give 10 MB.
					query	= "select sum(size)*0.0078125 from sys.database_files with(nolock) where type = 0";
				}
				else
				{
					// Bytes are divided down to MB, so 5,242,880 bytes give 5.
					query	= "SELECT SUM(BYTES)/1024/1024 FROM USER_SEGMENTS";
				}
				rs		= stmt.executeQuery(query);
			}			
			if (rs.next())
			{
				// An aggregate without GROUP BY returns one row even on an empty table; SUM is
				// then NULL and getLong reads it as 0. The MSSQL fraction is cut off, so 10.9 MB
				// becomes 10.
				totalSize = rs.getLong(1);
				println("Current size of the PW is " + totalSize + " MB.");
			}	
			else
			{   
				throw new InfraException(null, "Unable to calculate data, PMDB might not contain enough data, please re-run next week");
			}	
		}
		finally
		{
			if (rs != null)
				rs.close();
			
			if (stmt != null)
				stmt.close();
		}
		return totalSize;
	}

	public long getTotalSizeEstimation(Connection conn) throws Exception
	{
		Statement stmt	= null;
		String query	= null;
		ResultSet rs	= null;
		try
		{
			if (m_sizeEstimationWasCalculated)
			{
				if (DBType.getPWDBType().equalsIgnoreCase("mssql"))
				{
					query	= "select sum(size)*0.0078125 from sys.database_files with(nolock) where type = 0";
				}
				else
				{
					query	= "SELECT SUM(PWSP_ESTIMATED_SIZE) FROM PW_PWSP_SIZE_PREDICTION";
				}
				stmt	= conn.createStatement();
				rs		= stmt.executeQuery(query);	
				if (rs.next())
				{
					// The range is 1.2 to 1.4 times the summed estimate, and the returned midpoint
					// uses 1.3. A sum of 1000 prints 1200 to 1400 and returns 1300; each product
					// is truncated to a whole MB.
					println("Estimated PMDB size is between "+ (long)(rs.getLong(1)*1.2) + " MB and " + (long)(rs.getLong(1)*1.4) + " MB");
					long i= (long)(rs.getLong(1)*1.3);
					rs.close();
					stmt.close();
					return i;
				}	
				else
				{   
					rs.close();
					stmt.close();
					throw new InfraException(null, "Unable to calculate data, PMDB might not contain enough data, please re-run next week");
				}				
			}
			else
			{
				// With the estimate disabled only this notice is printed, and the method falls
				// through to return -1.
				println("The calculation of estimated Performace Warehouse size is disabled. In order to get a realistic value set the registry key 'save-oracle-db-sizes' to 'true'.");
			}			
		}
		catch (SQLException e)
		{
			if (rs != null)
				rs.close();
			
			if (stmt != null)
				stmt.close();
			
			throw e;	
		}
		return -1L;
	}	
	
	private void getTechnologySizeEstimation(Connection conn) throws Exception
	{
		Statement stmt	= null;
		ResultSet rs	= null;
		try
		{
			stmt	= conn.createStatement();
			// Per technology, the partition sum and index sum are added and scaled by 1.3. The
			// inner join drops any technology absent from either table, and rows are sorted by
			// that estimate, largest first.
			rs		= stmt.executeQuery("SELECT IIS.T TECHNOLOGY,(IIS.S+PS.S)*1.3 \"ESTIMATED SIZE\" FROM (SELECT PWPS_TECHNOLOGY T ,SUM(PWPS_ESTIMATED_SIZE) S FROM PW_PWPS_PARTITIONS_SIZES GROUP BY PWPS_TECHNOLOGY) PS, (SELECT PWIS_TECHNOLOGY T ,SUM(PWIS_ESTIMATED_SIZE) S FROM PW_PWIS_INDEXES_SIZES GROUP BY PWIS_TECHNOLOGY) IIS WHERE IIS.T = PS.T ORDER BY 2 DESC");	

			buildResultTable(rs);	
			
			rs.close();
			stmt.close();
		}
		catch (SQLException e)
		{
			if (rs != null)
				rs.close();
			
			if (stmt != null)
				stmt.close();
			
			throw e;
		}
	}	
	
	private void getInstanceSizeEstimation(Connection conn) throws Exception
	{
		Statement stmt	= null;
		ResultSet rs	= null;
		try
		{
			stmt	= conn.createStatement();
			// Same as the technology breakdown but grouped per instance id, joined on id, with
			// technology, instance name and server carried along.
			rs		= stmt.executeQuery("SELECT IIS.ID \"INSTANCE ID\",IIS.TECH \"TECHNOLOGY\", IIS.NAME \"INSTANCE NAME\", IIS.SERVER \"SERVER NAME\", (IIS.S+PS.S)*1.3 \"ESTIMATED SIZE\" FROM (SELECT PWPS_PWII_ID ID , PWPS_TECHNOLOGY TECH, PWPS_INSTANCE_NAME NAME, PWPS_SERVER SERVER, SUM(PWPS_ESTIMATED_SIZE) S FROM PW_PWPS_PARTITIONS_SIZES GROUP BY PWPS_PWII_ID,PWPS_TECHNOLOGY, PWPS_INSTANCE_NAME, PWPS_SERVER) PS,(SELECT PWIS_PWII_ID ID , PWIS_INSTANCE_NAME NAME, PWIS_TECHNOLOGY TECH, PWIS_SERVER SERVER, SUM(PWIS_ESTIMATED_SIZE) S FROM PW_PWIS_INDEXES_SIZES GROUP BY PWIS_PWII_ID,PWIS_TECHNOLOGY, PWIS_INSTANCE_NAME, PWIS_SERVER) IIS WHERE IIS.ID = PS.ID ORDER BY 5 DESC");
			buildResultTable(rs);	
			
			rs.close();
			stmt.close();
		}
		catch (SQLException e)
		{
			if (rs != null)
				rs.close();
			
			if (stmt != null)
				stmt.close();
			
			throw e;
		}
	}		
	
	/**
	 * Prints a text table: a header of column labels and a row of '=' under it before the first
	 * data row, then one line per row. Each cell is padded to 30 characters and followed by a tab.
	 */
	private void buildResultTable(ResultSet rs) throws Exception
	{
		boolean firstRun	= true;
		StringBuffer strbuf = new StringBuffer();
		StringBuffer strbuf2 = new StringBuffer();
		StringBuffer strbuf3	= null;
		ResultSetMetaData rsm	= rs.getMetaData();
		
		while(rs.next())
		{
			strbuf3	= new StringBuffer();
			for (int counter = 1; counter <= rsm.getColumnCount(); counter++)
			{
				if (firstRun)
				{
					strbuf.append(rsm.getColumnLabel(counter));
					// A label of 30 or more characters gets no padding and is not shortened, so
					// later columns shift.
					for(int counter2 = 30-rsm.getColumnLabel(counter).length(); counter2 > 0; counter2--)
					{
						strbuf.append(" ");
					}
					strbuf2.append("==============================");
					strbuf.append("\t");
					strbuf2.append("\t");
				}
				String value	= rs.getString(counter);
				// Float, double and numeric columns are reformatted with at most two decimals, so
				// 1234.5678 becomes "1234.57". Other types keep their getString text.
				if (rsm.getColumnType(counter) == Types.FLOAT ||
					rsm.getColumnType(counter) == Types.DOUBLE ||
					rsm.getColumnType(counter) == Types.NUMERIC)
				{
					double d	= rs.getDouble(counter);
					DecimalFormat df	= new DecimalFormat("#.##");
					value = df.format(d);							
				}
				// Values over 30 characters are cut to the first 30 with no padding.
				if (value.length() > 30)
				{
					strbuf3.append(value.substring(0,30));
				}
				else
				{
					strbuf3.append(value);
					for(int counter2 = 30-value.length(); counter2 > 0; counter2--)
					{
						strbuf3.append(" ");
					}
				}
				strbuf3.append("\t");
			}
			if (firstRun)
			{
				println(strbuf.toString());
				println(strbuf2.toString());
				firstRun = false;
			}
			println(strbuf3.toString());	
		}
		// A still-true firstRun means the result set had no rows.
		if (firstRun)	
		{	
			throw new InfraException(null, "Unable to calculate data, PMDB might not contain enough data, please re-run next week");
			}	
	}
	
	private void println(String str)
	{
		if (m_ps != null)
			m_ps.println(str);
	}	
	
	/**
	 * Runs the report to standard output and prints the stack trace of any failure.
	 */
	public static void main(String[] args)
	{
		try
		{		

			SizeEstimation se	= new SizeEstimation();
			se.runEstimation(System.out);	
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}	
}
