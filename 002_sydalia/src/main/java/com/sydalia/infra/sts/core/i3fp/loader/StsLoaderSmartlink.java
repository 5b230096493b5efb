/*
 * Buffers the rows of a unit in memory and, on commit, appends them as tab-separated UTF-8 lines
 * to a file named after the unit, then remembers that file's path.
 */
package com.sydalia.infra.sts.core.i3fp.loader;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.sts.StsEntryProperties;
import com.sydalia.shared.util.sts.StsLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.LinkedList;

/**
 * Loads the smartlink tables: the rows of a unit are written on commit to a data file under
 * ./infra/sts/smartlink/SERVER/, one file a unit, for the smartlink analysis to read. The loader
 * made without properties only receives the reports of a pull.
 */
public class StsLoaderSmartlink extends StsLoaderInternal
{
	private static final String FOLDER = "./infra/sts/smartlink/";
	private static final String SEPARATOR = "\t";

	private final StsEntryProperties m_properties;
	private final LinkedList<String[]> m_rows = new LinkedList<String[]>();
	private String m_dataFileName;

	private StsLoaderSmartlink(StsEntryProperties properties)
	{
		// Not a memory-only loader: its rows are written to disk.
		super(false);
		m_properties = properties;
	}

	public static StsLoaderSmartlink getLoader(StsEntryProperties properties)
	{
		return new StsLoaderSmartlink(properties);
	}

	@Override
	public boolean isSmartlink()
	{
		return true;
	}

	@Override
	public void addRow(String[] row) throws PssInternalException
	{
		m_rows.add(row);
	}

	@Override
	public void commitRows() throws PssInternalException
	{
		// The server name must be set through setServerName before a commit; a null name makes the
		// folder end in "null".
		File folder = new File(FOLDER + m_serverName);
		folder.mkdirs();
		// A unit with table LINKS, entity 7 and timeslice 3 is written to LINKS_7_3.dat.
		File file = new File(folder, new StringBuffer().append(m_properties.getTableName()).append("_")
			.append(m_properties.getEntityId()).append("_").append(m_properties.getTimeslice()).append(".dat").toString());
		PrintStream out = null;
		try
		{
			// Opened in append mode, so a second commit for the same table, entity and timeslice
			// adds to the file instead of replacing it.
			out = new PrintStream(new FileOutputStream(file, true), false, "UTF-8");
			for (String[] row : m_rows)
			{
				for (int i = 0; i < row.length; i++)
				{
					if (i > 0)
						out.print(SEPARATOR);
					out.print(row[i]);
				}
				out.println();
			}
			// PrintStream keeps write failures to itself, so checkError, which also flushes, is
			// how a failed write is found and turned into an exception.
			if (out.checkError())
				throw new IOException("write error");
		}
		catch (IOException e)
		{
			throw new InfraException(e, "writing smartlink data file " + file + " failed");
		}
		finally
		{
			if (out != null)
				out.close();
		}
		// Reached only after a successful write; when writing fails the rows stay buffered and the
		// next commit writes them again.
		m_rows.clear();
		m_dataFileName = file.getPath();
	}

	@Override
	public String getDataFileName()
	{
		return m_dataFileName;
	}

	@Override
	public void reportEndOfStream(String serverName)
	{
		// Uses only the server name given, not the unit properties.
		StsLogger.getLoader().fine(new StringBuffer().append("smartlink pull from ").append(serverName).append(" ended").toString());
	}

	public void reportPullError(String serverName)
	{
		StsLogger.getLoader().warning("-1", new StringBuffer().append("smartlink pull from ").append(serverName).append(" failed").toString(), null);
	}
}
