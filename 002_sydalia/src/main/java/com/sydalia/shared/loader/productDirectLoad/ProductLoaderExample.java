package com.sydalia.shared.loader.productDirectLoad;

import com.sydalia.shared.dbms.jobHistory.JobGroup;
import com.sydalia.shared.util.communication.ServerClassDataInterface;

import java.io.File;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The smallest product loader: it loads no files. A real loader returns its data files from
 * getFiles and describes the tables of the current file (m_curFile) in the other methods.
 */
public class ProductLoaderExample extends ProductLoader
{
	public ProductLoaderExample(boolean pwResponse, JobGroup jobGroup, ServerClassDataInterface data)
	{
		super(pwResponse, jobGroup, data);
	}

	public Set<File> getFiles()
	{
		// An empty set: runLoadProcess loads nothing, but still sends the answer when asked to.
		return new HashSet<File>();
	}

	public void rowLoading() throws PwLoadException
	{
		// a loader adds the file's rows here: m_loader.addRow(values)
	}

	public void setTableOptions()
	{
		// True is the default already; a loader sets its own options here, once m_loader exists
		// for the table.
		m_loader.setSingleCommit(true);
	}

	public Set<String> getTables()
	{
		// Empty, so no table is loaded and the per-table methods below are never called.
		return Collections.emptySet();
	}

	public List<Object> getTableColumns(String tableName)
	{
		return Arrays.<Object> asList();
	}

	public Set<String> getTableStatments(String tableName)
	{
		return null;
	}

	public int getInstanceID(String tableName)
	{
		return 0;
	}

	public Timestamp getTimestamp(String tableName)
	{
		return null;
	}

	public boolean isLoadDataToTable(String tableName)
	{
		return true;
	}

	public void preLoadProcess()
	{
	}

	public void postFileLoading()
	{
	}

	public void postFileLoadingWithError()
	{
	}
}
