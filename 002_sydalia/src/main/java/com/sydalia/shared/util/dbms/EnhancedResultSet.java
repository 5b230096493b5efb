package com.sydalia.shared.util.dbms;

import com.sydalia.shared.retriever.RetrieverException;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;

/**
 * Reads a result set row by row, each row as its column values as text by column label.
 */
public class EnhancedResultSet
{
	private ResultSet m_resultSet;

	public EnhancedResultSet(ResultSet resultSet)
	{
		m_resultSet = resultSet;
	}

	/**
	 * @return the next row, or null after the last one; a database null is read as null
	 */
	public HashMap<String, String> getNext() throws RetrieverException
	{
		try
		{
			// After the last row this returns null; the result set is never closed here, so the
			// caller still owns it.
			if (!m_resultSet.next())
			{
				return null;
			}
			ResultSetMetaData metaData = m_resultSet.getMetaData();
			HashMap<String, String> row = new HashMap<String, String>();
			// JDBC numbers columns from 1.
			for (int column = 1; column <= metaData.getColumnCount(); column++)
			{
				// Keyed by label, so a column alias in the query becomes the key; of two columns
				// with the same label only the last value is kept.
				row.put(metaData.getColumnLabel(column), m_resultSet.getString(column));
			}
			return row;
		}
		catch (SQLException e)
		{
			throw new RetrieverException("error reading the result set", e);
		}
	}
}
