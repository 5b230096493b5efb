package com.sydalia.alerts.custom.exportImport.db;

import au.com.bytecode.opencsv.CSVWriter;

import java.io.FileWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Writes the rows of a query to a CSV file, column names first, in the format that
 * CustomAlertsImportDB reads back.
 */
public class CustomAlertsExportDB extends ConnectionHelper
{
	public static void exportToCSVfile(String fileName, String query)
	{
		// Auto-commit is used because the export only reads.
		Connection conn = getConnection(true);
		Statement stmt = null;
		ResultSet rs = null;
		CSVWriter writer = null;
		try
		{
			stmt = conn.createStatement();
			rs = stmt.executeQuery(query);
			// Separator ',', quote '"' and escape '\'': the import has to read with the same
			// three.
			writer = new CSVWriter(new FileWriter(fileName), ',', '"', '\'');
			// true writes the column names as the first row.
			writer.writeAll(rs, true);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
		finally
		{
			// Close errors are dropped so that the connection is always returned to the pool.
			try { if (writer != null) writer.close(); } catch (Exception e) {};
			try { if (rs != null) rs.close(); } catch (Exception e) {};
			try { if (stmt != null) stmt.close(); } catch (Exception e) {};
			closeConnection(conn);
		}
	}
}
