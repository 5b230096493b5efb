package com.sydalia.shared.dbms.utils;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.ddml.DdmlFilesReader;
import com.sydalia.shared.ddml.tables.StsEnvironmentTable;
import com.sydalia.shared.ddml.tables.StsTable;
import com.sydalia.shared.pw.DBType;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * On an Oracle warehouse, sets the subpartition template of every STS table (not the
 * environment ones) to one list subpartition per instance of the table's technology, plus the
 * default subpartition: SUBPARTITION &lt;shortcut&gt;_&lt;id&gt; VALUES (&lt;id&gt;), ...,
 * SUBPARTITION &lt;shortcut&gt;_DFLT VALUES (DEFAULT). Partitions created later get a
 * subpartition per instance; existing partitions are not changed. Nothing is done on other
 * DBMSs.
 */
public class StsOracleSubPartitionTemplateUpdater
{
	private static final Logger m_logger = LogService.loadLogger("com.sydalia.shared.dbms.utils", null, "IN", "INBA", null, null, false, null);

	private static final String SELECT_INSTANCES = "SELECT PWII_ID FROM PW_PWII_INSTANCE_ID WHERE PWII_TECHNOLOGY = ? ORDER BY PWII_ID";

	public void updateSTSOracleSubPartitions() throws PssInternalException
	{
		// Returns quietly on other DBMSs, so callers need not check the type first.
		if (!"oracle".equalsIgnoreCase(DBType.getPWDBType()))
			return;
		ConnectionManager cm = ConnectionManager.getInstance();
		Connection con = cm.getConnection("pw");
		try
		{
			for (StsTable table : DdmlFilesReader.getInstance("pw").getStsTables())
			{
				// Environment tables keep their subpartitioning as it is.
				if (table instanceof StsEnvironmentTable)
					continue;
				String alterText = getTemplateText(con, table);
				m_logger.fine("Setting the subpartition template: " + alterText);
				// One statement per table. The first failure stops the loop and is reported as an
				// InfraException. Oracle commits DDL at once, so tables already altered keep their
				// new template.
				Statement stmt = con.createStatement();
				try
				{
					stmt.execute(alterText);
				}
				finally
				{
					stmt.close();
				}
			}
		}
		catch (SQLException e)
		{
			throw new InfraException(e, "Unable to update the subpartition templates of the STS tables");
		}
		finally
		{
			// The connection is given back on success and on failure.
			cm.freeConnection(con);
		}
	}

	private String getTemplateText(Connection con, StsTable table) throws SQLException
	{
		String shortcut = table.getShortcut();
		StringBuffer text = new StringBuffer("ALTER TABLE ").append(table.getName()).append(" SET SUBPARTITION TEMPLATE (");
		PreparedStatement pstmt = con.prepareStatement(SELECT_INSTANCES);
		try
		{
			// The technology is the first two characters of the shortcut, so a shortcut shorter
			// than two characters throws. For example, shortcut XYZ1 with instances 3 and 7 gives
			// "SUBPARTITION XYZ1_3 VALUES (3), SUBPARTITION XYZ1_7 VALUES (7), SUBPARTITION
			// XYZ1_DFLT VALUES (DEFAULT))".
			pstmt.setString(1, shortcut.substring(0, 2));
			ResultSet rs = pstmt.executeQuery();
			while (rs.next())
			{
				int id = rs.getInt(1);
				text.append("SUBPARTITION ").append(shortcut).append("_").append(id).append(" VALUES (").append(id).append("), ");
			}
			rs.close();
		}
		finally
		{
			pstmt.close();
		}
		// The default subpartition always ends the list. With no instances, it is the only
		// subpartition.
		return text.append("SUBPARTITION ").append(shortcut).append("_DFLT VALUES (DEFAULT))").toString();
	}
}
