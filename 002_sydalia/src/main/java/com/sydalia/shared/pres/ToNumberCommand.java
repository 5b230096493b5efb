/*
 * Converts an expression to a number in SQL, with the dialect chosen by dbms name. For mssql, asa
 * and hsql, it wraps the expression in a CAST to the type text that DataTypeCommand produces from
 * the type and length. For oracle and udb, it uses TO_NUMBER. getLength supplies the dialect's
 * length suffix, and other dbms names throw PresException.
 */
package com.sydalia.shared.pres;

import com.sydalia.shared.ddml.exceptions.InvalidColumnTypeException;

/**
 * This class implements the TO_NUMBER function.
 */
public class ToNumberCommand
{
	private String m_expression;
	private String m_type;
	private String m_length = null;

	/**
	 * Constructor.
	 *
	 */
	public ToNumberCommand(String inputExpression, String type)
	{
		m_expression = inputExpression;
		m_type = type;
	}

	/**
	 * Constructor with length
	 *
	 */
	public ToNumberCommand(String inputExpression, String type, String length)
	{
		m_expression = inputExpression;
		m_type = type;
		m_length = length;
	}
	
	/**
	 * Returns the DBMS specific function (implemented here)
	 */
	public String getDbmsSpecificFunction(String dbms, String version) throws PresException, InvalidColumnTypeException
	{
		if (dbms.equalsIgnoreCase("mssql") ||
			dbms.equalsIgnoreCase("asa") ||
			dbms.equalsIgnoreCase("hsql"))
		{
			DataTypeCommand dataTypeCommand = new DataTypeCommand(m_type, m_length);
			// For mssql, a non-null length appends "(length)" after the type text. For asa or
			// hsql, a non-null length makes getLength throw.
			return "CAST(" + m_expression + " AS " + dataTypeCommand.getDbmsSpecificFunction(dbms, version) + getLength(dbms) + ")";
		}
		else if (dbms.equalsIgnoreCase("oracle") || 
			dbms.equalsIgnoreCase("udb"))
		{
			return "TO_NUMBER(" + m_expression + getLength(dbms) + ")";
		}
        else
			throw new PresException(Configuration.logger.getMSGTranslation("2050142", null, new Object[] {dbms}));
	}

	/**
	 * Returns the size of the data
	 */
	private String getLength(String dbms) throws PresException
	{
		if (m_length != null) {
			if (dbms.equalsIgnoreCase("mssql"))
				return "(" + m_length + ")";
			else if (dbms.equalsIgnoreCase("oracle") ||
				dbms.equalsIgnoreCase("udb"))
			{
				String nines = "";
				int len = Integer.parseInt(m_length);
				// A length of "5" builds the mask ",'fm99999'". A length of "0" gives ",'fm'", and
				// a non-numeric length throws NumberFormatException from parseInt.
				for (int i=0 ; i<len ; i++)
					nines = nines + "9";

				return ",'fm" + nines + "'";
			}
			else
				throw new PresException(Configuration.logger.getMSGTranslation("2050142", null, new Object[] {dbms}));
		}
		else
			return "";
	}
}
