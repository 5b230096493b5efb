package com.sydalia.api.dataloader.infra.datarepository;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Closes JDBC objects in finally blocks: a null one is skipped and a failure to close is ignored.
 */
public class SafeClose
{
	/**
	 * A failure to close is swallowed so that it can't hide the exception that left the try block.
	 */
	public static void closeRS(ResultSet rs)
	{
		if (rs != null)
		{
			try
			{
				rs.close();
			}
			catch (SQLException e)
			{
			}
		}
	}

	public static void closeStatement(Statement stmt)
	{
		if (stmt != null)
		{
			try
			{
				stmt.close();
			}
			catch (SQLException e)
			{
			}
		}
	}
}
