package com.sydalia.shared.pres;

import com.sydalia.shared.ddml.columns.ColumnsFactory;
import com.sydalia.shared.ddml.exceptions.InvalidColumnTypeException;

/**
 * This class implements the DATATYPE function: the DBMS's own name of a ddml data type, such as
 * INTEGER or VARCHAR.
 */
public class DataTypeCommand
{
	private String m_type;

	/**
	 * @param length the length the caller puts after the type; the type name is returned without it
	 */
	public DataTypeCommand(String type, String length)
	{
		// The length is dropped, and only the type name reaches the column factory.
		m_type = type;
	}

	public DataTypeCommand(String type)
	{
		this(type, null);
	}

	/**
	 * @throws InvalidColumnTypeException when the type is not a ddml data type
	 */
	public String getDbmsSpecificFunction(String dbms, String version) throws InvalidColumnTypeException
	{
		// A column is built on every call just to ask for the name of its type.
		return ColumnsFactory.createColumn(m_type).getDBMSSpecificOnlyDataType(dbms, version);
	}
}
