package com.sydalia.shared.dbms.nrt.loader;

import java.sql.PreparedStatement;
import java.util.HashMap;

/**
 * A load class that the generator writes for an STS table: the statements that load a time
 * slice into the table, and how the row values are bound to them.
 */
public interface LoadClassInterface
{
	/**
	 * Asked for each slice, because the text may depend on the slice's start time.
	 */
	public String getSqlInsertStatementText(long sliceStartTime);

	/**
	 * @return the statements run after the insert of a slice
	 */
	public String[] getAdditionalDMLsTexts(long sliceStartTime);

	/**
	 * @return the table type, such as Table.TYPE_STATISTICS
	 */
	public String getTableType();

	/**
	 * @return the statement that creates the temporary table of the snapshots, or null when none
	 * is needed
	 */
	public String getCreateTemporaryTableText();

	/**
	 * @return the snapshot tables refreshed from the table
	 */
	public HashMap<String, String> getSnapshotTables();

	/**
	 * Whether the table has a summary; the loader asks this per table.
	 */
	public boolean hasSummary();

	/**
	 * Binds the row's values, as text, to the insert statement.
	 */
	public void setParameters(PreparedStatement ps, String[] values) throws Exception;
}
