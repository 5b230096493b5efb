/*
 * Float column for free tables. It keeps FloatColumn's length and scale rules but relaxes the
 * default: any text other than NULL is stored as given, without numeric parsing.
 */
package com.sydalia.shared.ddml.columns;

import com.sydalia.shared.ddml.DdmlLogger;
import com.sydalia.shared.ddml.tables.Table;

import org.jdom.Element;

public class FreeFloatColumn extends FloatColumn
{
	public FreeFloatColumn(Element inputColumn, Table inputMotherTable)
	{
		super(inputColumn, inputMotherTable);
	}

	public FreeFloatColumn()
	{
		super();
	}

	public void setDefault(String inputDefault)
	{
		if(inputDefault == null)
		{
			defaultValue = null;
			return;
		}

		// NULL in any letter case is accepted only for a nullable column. Otherwise the column is
		// marked invalid and no default is kept.
		if (inputDefault.equalsIgnoreCase("NULL"))
		{
			if(m_nullable == true)
			{
				defaultValue = "NULL";
			}
			else
			{
				DdmlLogger.println("Error: Column " + name + " is not nullable while default is \"" +
				        inputDefault + "\".");
				valid = false;
			}
			return;
		}
		else
		{
			try
			{
				// No parse happens here, so a default such as "abc" is stored unchanged, where
				// FloatColumn would reject it.
				defaultValue = inputDefault;
			}
			catch (NumberFormatException e)
			{
				DdmlLogger.println("Error: default attribute value: \"" + inputDefault +
				        "\"" + " conflicts with " + "data-type" + " attribute value: \"" + dataType + "\".");
				valid = false;
				return;
			}
		}
	}
}
