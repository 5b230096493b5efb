/*
 * Deletes group 8 custom alerts from the main (MN) and proxy (PS) tables in three scopes. Each
 * public method builds an ordered list of DELETE statements, and execute runs that list as one
 * transaction, so a clean either removes all its rows or, after a rollback, none of them.
 */
package com.sydalia.alerts.custom.exportImport.handler;

import com.sydalia.alerts.custom.exportImport.db.ConnectionHelper;

import java.sql.Connection;
import java.sql.Statement;

/**
 * Deletes custom alerts (group 8) from the tables that the export writes: all of them, only their
 * instance settings (every instance but -99, the settings of all instances), or the rows of
 * instances that no longer exist. Each clean runs in one transaction.
 */
public class CustomAlertsCleanHandler
{
	/**
	 * Subquery of the group 8 indicator ids of the main. Each statement that uses it runs it again
	 * when that statement executes.
	 */
	private static final String MN_GROUP_INDICATORS = "(SELECT PUIN_INDICATOR_ID FROM MN_PUIN_INDICATORS where PUIN_GROUP_ID = 8)";
	private static final String PS_GROUP_INDICATORS = "(SELECT PUIN_INDICATOR_ID FROM PS_PUIN_INDICATORS where PUIN_GROUP_ID = 8)";

	public static void cleanAllAlertTables()
	{
		// Settings, action and matrix rows are deleted before the indicator rows because the IN
		// subqueries read the indicator tables. If MN_PUIN_INDICATORS were emptied first, those
		// subqueries would select nothing and the settings rows would stay.
		execute(new String[] {
			"DELETE FROM MN_PUIS_INDICATOR_SETTINGS where PUIS_INDICATOR_ID in " + MN_GROUP_INDICATORS,
			"DELETE FROM MN_PUAS_ACTION_SETTINGS where PUAS_INDICATOR_ID in " + MN_GROUP_INDICATORS,
			"DELETE FROM MN_PUIN_INDICATORS where PUIN_GROUP_ID = 8",
			"DELETE FROM PS_PUIS_INDICATOR_SETTINGS where PUIS_INDICATOR_ID in " + PS_GROUP_INDICATORS,
			"DELETE FROM PS_PUAS_ACTION_SETTINGS where PUAS_INDICATOR_ID in " + PS_GROUP_INDICATORS,
			"DELETE FROM PS_PUAM_ALERT_MATRIX where PUAM_GROUP_ID = 8",
			"DELETE FROM PS_PUIN_INDICATORS where PUIN_GROUP_ID = 8" });
	}

	public static void cleanAlertInstanceData()
	{
		// The indicator rows themselves stay. Only rows bound to a single instance are deleted,
		// and the matrix rows are chosen by their own group column.
		execute(new String[] {
			"DELETE FROM MN_PUIS_INDICATOR_SETTINGS where PUIS_INSTANCE_ID <> -99 and PUIS_INDICATOR_ID in " + MN_GROUP_INDICATORS,
			"DELETE FROM MN_PUAS_ACTION_SETTINGS where PUAS_INSTANCE_ID <> -99 and PUAS_INDICATOR_ID in " + MN_GROUP_INDICATORS,
			"DELETE FROM PS_PUIS_INDICATOR_SETTINGS where PUIS_INSTANCE_ID <> -99 and PUIS_INDICATOR_ID in " + PS_GROUP_INDICATORS,
			"DELETE FROM PS_PUAS_ACTION_SETTINGS where PUAS_INSTANCE_ID <> -99 and PUAS_INDICATOR_ID in " + PS_GROUP_INDICATORS,
			"DELETE FROM PS_PUAM_ALERT_MATRIX where PUAM_INSTANCE_ID <> -99 and PUAM_GROUP_ID = 8" });
	}

	/**
	 * Main (MN) rows are checked against the main's instances, proxy (PS) rows against the proxy's
	 * instances.
	 */
	public static void deleteNonExistingInstanceIdRows()
	{
		String mnInstances = "(SELECT INCE_ID FROM MN_INCE_INSTANCE)";
		String psInstances = "(SELECT INCE_ID FROM PS_INCE_INSTANCE)";
		// For example, an MN setting of instance 5 is deleted once 5 is missing from
		// MN_INCE_INSTANCE, while rows of instance -99 are always kept.
		execute(new String[] {
			"DELETE FROM MN_PUIS_INDICATOR_SETTINGS where PUIS_INSTANCE_ID <> -99 and PUIS_INSTANCE_ID not in " + mnInstances
				+ " and PUIS_INDICATOR_ID in " + MN_GROUP_INDICATORS,
			"DELETE FROM MN_PUAS_ACTION_SETTINGS where PUAS_INSTANCE_ID <> -99 and PUAS_INSTANCE_ID not in " + mnInstances
				+ " and PUAS_INDICATOR_ID in " + MN_GROUP_INDICATORS,
			"DELETE FROM PS_PUIS_INDICATOR_SETTINGS where PUIS_INSTANCE_ID <> -99 and PUIS_INSTANCE_ID not in " + psInstances
				+ " and PUIS_INDICATOR_ID in " + PS_GROUP_INDICATORS,
			"DELETE FROM PS_PUAS_ACTION_SETTINGS where PUAS_INSTANCE_ID <> -99 and PUAS_INSTANCE_ID not in " + psInstances
				+ " and PUAS_INDICATOR_ID in " + PS_GROUP_INDICATORS,
			"DELETE FROM PS_PUAM_ALERT_MATRIX where PUAM_INSTANCE_ID <> -99 and PUAM_INSTANCE_ID not in " + psInstances
				+ " and PUAM_GROUP_ID = 8" });
	}

	private static void execute(String[] statements)
	{
		Connection conn = ConnectionHelper.getConnection(false);
		Statement stmt = null;
		try
		{
			stmt = conn.createStatement();
			for (String statement : statements)
			{
				// Statements run in array order. The deleted row counts are not used, and a
				// statement that matches nothing is no error.
				stmt.executeUpdate(statement);
			}
			conn.commit();
		}
		catch (Exception e)
		{
			// Undoes the deletes already run. A failing rollback is dropped so that the first
			// error is the one thrown.
			try { conn.rollback(); } catch (Exception rollbackError) {};
			throw new RuntimeException(e);
		}
		finally
		{
			try { if (stmt != null) stmt.close(); } catch (Exception closeError) {};
			ConnectionHelper.closeConnection(conn);
		}
	}
}
