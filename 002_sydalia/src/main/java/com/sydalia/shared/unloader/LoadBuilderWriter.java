/*
 * Adapts LoadBuilder to the RowsetWriter interface, so rows can be written to any stream. Init
 * must run before the other methods, because each one uses the builder that Init creates; a later
 * Init replaces the builder for a new stream.
 */
package com.sydalia.shared.unloader;

import com.sydalia.shared.loader.LoadBuilder;
import com.sydalia.shared.loader.LoaderException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * 
 * RowsetWriter implementation that writes using LoadBuilder.
 *
 */
public class LoadBuilderWriter implements RowsetWriter {
	
	private LoadBuilder lb = null; 
	/**
	 * Counts rows accepted across all streams; Init does not reset it.
	 */
	protected  long rowsNum =0L;
	
	public void Init(OutputStream os , String poolName) throws IOException{
		
		lb = new LoadBuilder(os , poolName);
	}

	public void addRowset(String tableName, List<Object> columns, boolean delete, boolean truncate, boolean singleCommit, boolean ignoreDups, boolean singleInserts, boolean isUpgrade, boolean noCommit, String rowsetName) throws IOException {
		lb.addRowset(tableName, columns, delete, truncate, singleCommit, ignoreDups, singleInserts, isUpgrade, noCommit, rowsetName);
	}

	public void addRowToRowset(List<Object> values) throws IOException {
		try {
			lb.addRowToRowset(values);
			// Incremented only after the builder accepts the row.
			rowsNum++;
		} catch (LoaderException ex) {
			// Converts the LoaderException into an IOException, keeping only its message.
			throw new IOException(ex.getMessage());
		}
	}

	public void flushStream() throws IOException {
		lb.flushStream();
	}
}
