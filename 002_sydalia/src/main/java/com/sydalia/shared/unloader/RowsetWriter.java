package com.sydalia.shared.unloader;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * Writes the rows that a query unloads, rowset by rowset, in the form that a loader reads back.
 */
public interface RowsetWriter {

	/**
	 * Spelled with a capital initial; an implementing class must use this exact name.
	 */
	public void Init(OutputStream os, String poolName) throws IOException;

	/**
	 * Starts a rowset of the table with the columns, and the load options its loader applies.
	 */
	public void addRowset(String tableName, List<Object> columns, boolean delete, boolean truncate, boolean singleCommit, boolean ignoreDups,
			boolean singleInserts, boolean isUpgrade, boolean noCommit, String rowsetName) throws IOException;

	/**
	 * Adds one row to the rowset that the latest addRowset call started.
	 */
	public void addRowToRowset(List<Object> values) throws IOException;

	public void flushStream() throws IOException;
}
