/*
 * Turns a parsed column-definition XML element into the Column subclass chosen by its data-type
 * attribute and the kind of table that owns it, or builds a bare Column from a type name alone.
 * The element path first drops columns meant for another DBMS, or in summary tables columns past
 * their last level, by returning null, so callers must treat null as "skip this column".
 * Statistics, baseline and STS tables get statistics-aware column classes, and every other table
 * gets plain ones. An unknown type is logged and then thrown as an exception.
 */
package com.sydalia.shared.ddml.columns;

import com.sydalia.shared.ddml.DdmlFileReader;
import com.sydalia.shared.ddml.DdmlLogger;
import com.sydalia.shared.ddml.exceptions.InvalidColumnTypeException;
import com.sydalia.shared.ddml.tables.BaselineTable;
import com.sydalia.shared.ddml.tables.FreeTable;
import com.sydalia.shared.ddml.tables.StatisticsTable;
import com.sydalia.shared.ddml.tables.StsTable;
import com.sydalia.shared.ddml.tables.SummaryTable;
import com.sydalia.shared.ddml.tables.Table;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Element;

public class ColumnsFactory
{

	/**
	 * The DBMS filter runs before the element name is checked, so a wrong element that carries a
	 * non-matching dbms attribute returns null instead of throwing. The match is case-insensitive
	 * against the static DdmlFileReader.dbms. If that field is null, equalsIgnoreCase returns
	 * false, so every column that carries a dbms attribute is skipped.
	 */
	public static Column createColumn(Element inputColumn, Table inputMotherTable) throws PssInternalException
	{
		// Skip if the DBMS specified in this column does not match to the application DB.
		// - Null means this column is intended for all DBMSs, so it
		//   should be included.
		if(inputColumn.getAttributeValue("dbms") != null &&
		   !inputColumn.getAttributeValue("dbms").equalsIgnoreCase(DdmlFileReader.dbms))
		{
			// Leave.
			return(null);
		}
		// Make sure input element is an "column":
		if(!inputColumn.getName().equalsIgnoreCase("column-definition"))
		{
			DdmlLogger.println("Internal Error: ColumnsFactory received non COLUMN element.");
			throw new InfraException(null, "Internal Error: ColumnsFactory received non COLUMN element.");
		}

		// A missing data-type is an error here rather than a skip, unlike a DBMS mismatch.
		String inputDataType = inputColumn.getAttributeValue("data-type");

		if(inputDataType == null)
		{
			DdmlLogger.println("Error: No data-type attribute in column-definition tag.");
			throw new InfraException(null, "No data-type attribute in column-definition tag.");
		}
        
        // Only summary tables honour last-level, and the cast relies on SummaryTable being a
        // StatisticsTable. For example, a table summary level of 3 against a last-level that maps
        // to 2 gives 3 > 2, so the column is omitted. Equal levels keep the column.
        if (inputMotherTable instanceof SummaryTable)
        {
            if (inputColumn.getAttributeValue("last-level") != null)
            {
                if ((((StatisticsTable)inputMotherTable).getSummaryLevel() > StatisticsTable.getLevelEnum(inputColumn.getAttributeValue("last-level"))))
                {
                    return null;
                }
            }
        }

		// Statistics, baseline and STS tables share one type table. XML and LONG VARCHAR are not
		// listed here, so for these tables they fall through to the invalid-type error. IDENTITY
		// reuses the plain IdentityColumn.
		if(inputMotherTable instanceof StatisticsTable ||
		   inputMotherTable instanceof BaselineTable ||
		   inputMotherTable instanceof StsTable)
		{
			if(inputDataType.equalsIgnoreCase("INTEGER"))
				return(new IntegerStatisticsColumn(inputColumn, inputMotherTable));
			else if(inputDataType.equalsIgnoreCase("NUMBER"))
				return(new NumberStatisticsColumn(inputColumn, inputMotherTable));
			else if(inputDataType.equalsIgnoreCase("FLOAT"))
				return(new FloatStatisticsColumn(inputColumn, inputMotherTable));
			else if(inputDataType.equalsIgnoreCase("DECIMAL"))
				return(new DecimalStatisticsColumn(inputColumn, inputMotherTable));
			else if(inputDataType.equalsIgnoreCase("BOOLEAN"))
				return(new BooleanStatisticsColumn(inputColumn, inputMotherTable));
			else if(inputDataType.equalsIgnoreCase("IDENTITY"))
				return(new IdentityColumn(inputColumn, inputMotherTable));
			else if(inputDataType.equalsIgnoreCase("TIMESTAMP"))
            {
                // Only STS tables get the STS timestamp class. Statistics and baseline tables both
                // get TimestampStatisticsColumn.
                if (inputMotherTable instanceof StsTable)
                {
                    return(new TimestampStsColumn(inputColumn, inputMotherTable));
                }
                else
                {
                    return(new TimestampStatisticsColumn(inputColumn, inputMotherTable));
                }
            }
			else if(inputDataType.equalsIgnoreCase("CHAR"))
				return(new CharStatisticsColumn(inputColumn, inputMotherTable));
			else if(inputDataType.equalsIgnoreCase("VARCHAR"))
				return(new VarcharStatisticsColumn(inputColumn, inputMotherTable));
			else if(inputDataType.equalsIgnoreCase("NVARCHAR"))
				return(new NvarcharStatisticsColumn(inputColumn, inputMotherTable));
			else if(inputDataType.equalsIgnoreCase("CLOB"))
				return(new ClobStatisticsColumn(inputColumn, inputMotherTable));
			else if(inputDataType.equalsIgnoreCase("BLOB"))
				return(new BlobStatisticsColumn(inputColumn, inputMotherTable));
			else if(inputDataType.equalsIgnoreCase("UNIQUE INTEGER"))
				return(new UniqueIntegerStatisticsColumn(inputColumn, inputMotherTable));
			else if(inputDataType.equalsIgnoreCase("VARBINARY"))
				return(new VarbinaryStatisticsColumn(inputColumn, inputMotherTable));
		}
		else
		{
			// The FreeTable FLOAT test must come before the generic FLOAT test, or free tables
			// would get the stricter FloatColumn, which parses defaults as numbers.
			if(inputMotherTable instanceof FreeTable && inputDataType.equalsIgnoreCase("FLOAT"))
				return(new FreeFloatColumn(inputColumn, inputMotherTable));
			else if(inputDataType.equalsIgnoreCase("INTEGER"))
				return(new IntegerColumn(inputColumn, inputMotherTable));
			else if(inputDataType.equalsIgnoreCase("NUMBER"))
				return(new NumberColumn(inputColumn, inputMotherTable));
			else if(inputDataType.equalsIgnoreCase("FLOAT"))
				return(new FloatColumn(inputColumn, inputMotherTable));
			else if(inputDataType.equalsIgnoreCase("DECIMAL"))
				return(new DecimalColumn(inputColumn, inputMotherTable));
			else if(inputDataType.equalsIgnoreCase("BOOLEAN"))
				return(new BooleanColumn(inputColumn, inputMotherTable));
			else if(inputDataType.equalsIgnoreCase("TIMESTAMP"))
				return(new TimestampColumn(inputColumn, inputMotherTable));
			else if(inputDataType.equalsIgnoreCase("CHAR"))
				return(new CharColumn(inputColumn, inputMotherTable));
			else if(inputDataType.equalsIgnoreCase("VARCHAR"))
				return(new VarcharColumn(inputColumn, inputMotherTable));
			else if(inputDataType.equalsIgnoreCase("CLOB"))
				return(new ClobColumn(inputColumn, inputMotherTable));
			else if(inputDataType.equalsIgnoreCase("BLOB"))
				return(new BlobColumn(inputColumn, inputMotherTable));
			else if(inputDataType.equalsIgnoreCase("UNIQUE INTEGER"))
				return(new UniqueIntegerColumn(inputColumn, inputMotherTable));
			else if(inputDataType.equalsIgnoreCase("VARBINARY"))
				return(new VarbinaryColumn(inputColumn, inputMotherTable));
            else if(inputDataType.equalsIgnoreCase("XML"))
                return(new XmlColumn(inputColumn, inputMotherTable));
            else if(inputDataType.equalsIgnoreCase("NVARCHAR"))
                return(new NvarcharColumn(inputColumn, inputMotherTable));
            else if(inputDataType.equalsIgnoreCase("LONG VARCHAR"))
                return(new LongVarcharColumn(inputColumn, inputMotherTable));
            else if(inputDataType.equalsIgnoreCase("IDENTITY"))
                return(new IdentityColumn(inputColumn, inputMotherTable));
		}

		// Reached when no branch returned, including a type that is valid only for the other table
		// family. Matching ignores case but nothing else, so "unique integer" matches while
		// "UNIQUE  INTEGER" with two spaces does not.
		DdmlLogger.println("Error: Encountered invalid value of <data-type> tag: " + inputDataType + " for column name: " + 
                                 inputColumn.getAttributeValue("name") + ".");
		throw new InfraException(null, "Received invalid data type: \"" + inputDataType + "\" for column name: " +
                                 inputColumn.getAttributeValue("name"));
	}

	/**
	 * Builds a column with no element, owner table or DBMS filter, from a smaller set of types:
	 * NUMBER, NVARCHAR, XML and LONG VARCHAR are rejected here. inputDataType must not be null,
	 * since it is the receiver of every comparison.
	 */
	public static Column createColumn(String inputDataType) throws InvalidColumnTypeException
	{
		{
			if(inputDataType.equalsIgnoreCase("INTEGER"))
				return(new IntegerColumn());
			else if(inputDataType.equalsIgnoreCase("FLOAT"))
				return(new FloatColumn());
			else if(inputDataType.equalsIgnoreCase("DECIMAL"))
				return(new DecimalColumn());
			else if(inputDataType.equalsIgnoreCase("BOOLEAN"))
				return(new BooleanColumn());
			else if(inputDataType.equalsIgnoreCase("TIMESTAMP"))
				return(new TimestampColumn());
			else if(inputDataType.equalsIgnoreCase("CHAR"))
				return(new CharColumn());
			else if(inputDataType.equalsIgnoreCase("VARCHAR"))
				return(new VarcharColumn());
			else if(inputDataType.equalsIgnoreCase("CLOB"))
				return(new ClobColumn());
			else if(inputDataType.equalsIgnoreCase("BLOB"))
				return(new BlobColumn());
			else if(inputDataType.equalsIgnoreCase("UNIQUE INTEGER"))
				return(new UniqueIntegerColumn());
			else if(inputDataType.equalsIgnoreCase("VARBINARY"))
				return(new VarbinaryColumn());
			else if(inputDataType.equalsIgnoreCase("IDENTITY"))
				return(new IdentityColumn());
		}

		// Unlike the element overload, this one throws InvalidColumnTypeException, which a caller
		// can catch on its own.
		DdmlLogger.println("Error: Received invalid data type: \"" + inputDataType + "\".");
		throw new InvalidColumnTypeException("Received invalid data type: \"" + inputDataType + "\".");
	}
}
