package com.sydalia.shared.dbms.utils;

import com.sydalia.shared.ddml.columns.Column;
import com.sydalia.shared.ddml.tables.StatisticsTable;
import com.sydalia.shared.ddml.tables.Table;
import com.sydalia.shared.ddml.tables.Tables;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.hash.ConsistentHashValue;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * This class generates load classes for STS statistics tables.
 */
public class StsTablesLoadClassesGenerator extends LoadClassesGenerator
{
	/**
	 * Class' constructor.
	 * 
	 * @param tabs All tables.
	 */
	public StsTablesLoadClassesGenerator(Tables tabs)
	{
		allTabs = tabs;
	}
	

	@Override
	protected String generateJavaClass(Table aggTab, String dbmsType, boolean createOutputFile) throws PssInternalException
	{
		javaSrcText = "";
		String tableName = aggTab.getName();
		// Characters 3 and 4 of the table name are used as the product code, which selects both
		// the output sub-directory and the generated package. Names shorter than five characters
		// throw here.
		String productCode = tableName.substring(3, 5);
		ArrayList<Column> columns = aggTab.getColumns();
		tableConcatenationStr = tableName;
		for (Column col : columns)
		{
			String colName = col.getName();
			
			// Reserved columns are filled by fixed leading parameters and never come from the
			// column loop, so they are kept out of the hash and out of the value list.
			if(colName.endsWith("PWHG_ID") || colName.endsWith("RECIEVED_TIMESTAMP"))
			{
				continue;// skip reserved columns
			}
			
			if(!col.shouldLoadToPw())
			{
				continue; // skip columns that should not be loaded to PW
			}
			
			tableConcatenationStr += "," + colName;
		}

		// The hash covers the table name plus every loaded column name in order. Adding, removing
		// or reordering a loadable column changes the generated class name, so an older class
		// never lines up with a different column layout.
		String tableHashValueStr = Long.toHexString(ConsistentHashValue.getHashValue(tableConcatenationStr));

		EnhancedFile javaSrcFile = new EnhancedFile(m_outputRootDir + JAVA_PACKAGE + productCode + File.separator + 
													tableName + "_" + tableHashValueStr + ".java");

		writePackage(productCode);
		writeImports();
		writeComment();
		writeClassSignature(tableName, tableHashValueStr);
		writeClassConstructor(aggTab, tableHashValueStr);
		writeClassDataMembers(aggTab);
		writeClassMethods(columns, aggTab);
		writeClassClosure();
		// When no file is written the source text is returned to the caller. After a file is
		// written the buffer is cleared, so an empty string is returned.
		if(createOutputFile)
		{
			javaSrcFile.createFoldersForFile();
			javaSrcFile.createWithData(javaSrcText);
			javaSrcText = "";
		}
		return javaSrcText;
	}

	@Override
	protected void writeClassPrivateMethods(Table aggTab)
	{
		writeLine();
		// SQL Server temporary tables need the "#" prefix, while Oracle uses the plain name. This
		// must match the name used in the creation text.
		writeLine("	private static String getTempTableName()");
		writeLine("	{");
		writeLine("		if (StsLoaderPW.getPwDbmsType().equals(\"oracle\"))");
		writeLine("			return \"" + getTempTableName(aggTab.getName()) + "\";");
		writeLine();
		writeLine("		return \"#" + getTempTableName(aggTab.getName()) + "\";"); // sql server specific
		writeLine("	}");
		writeLine();
		writeLine("	private static String getOptionFunction()");
		writeLine("	{");
		// The KEEPFIXED PLAN query hint is SQL Server syntax, so it is left out for Oracle and
		// Postgres.
		writeLine("		if (StsLoaderPW.getPwDbmsType().equals(\"oracle\") || StsLoaderPW.getPwDbmsType().equals(\"postgres\"))");
		writeLine("			return \"\";");
		writeLine();
		writeLine("		return \" OPTION (KEEPFIXED PLAN) \";");
		writeLine("	}");
		writeLine();
		writeLine("	private static String getNoLogging()");
		writeLine("	{");
		// NOLOGGING is Oracle-only syntax and is left out for every other DBMS.
		writeLine("		if (StsLoaderPW.getPwDbmsType().equals(\"oracle\"))");
		writeLine("			return \"NOLOGGING \";");
		writeLine();
		writeLine("		return \"\";");
		writeLine("	}");
	}

	@Override
	protected void writeClassPublicMethods(ArrayList<Column> columns, Table aggTab)
	{
		writeLine();
		writeLine("	@Override");
		writeLine("	public String[] getAdditionalDMLsTexts(long sliceStartTime)");
		writeLine("	{");
		writeLine("		return m_AdditionalTexts;");
		writeLine("	}");
		writeLine();
		writeLine("	@Override");
		writeLine("	public String getSqlInsertStatementText(long sliceStartTime)");
		writeLine("	{");
		writeLine("		return m_SqlInsertText;");
		writeLine("	}");
		writeLine();
		writeLine("	@Override");
		writeLine("	public String getTableType()");
		writeLine("	{");
		writeLine("		return " + Table.class.getSimpleName() + "." + "TYPE_STATISTICS;");
		writeLine("	}");
		writeLine();
		writeLine("	@Override");
		writeLine("	public String getCreateTemporaryTableText()");
		writeLine("	{");
		String creationSqlServer = "";

		ArrayList<Table> snapshots = allTabs.getSnapshotsTablesByStsTable(aggTab.getName());

		if (snapshots.size() > 0)
		{
			String tmpTableName = getTempTableName(aggTab.getName());
			
			creationSqlServer = getSqlServerTempTableCreationText(aggTab, tmpTableName);

			// On Oracle the generated class returns no creation text, so the temporary table is
			// not created by this statement there. Only other DBMS types get the SQL Server text.
			writeLine("		if (StsLoaderPW.getPwDbmsType().equals(\"oracle\"))");
			writeLine("			return null;");
			writeLine();
			writeLine("		return \"" + creationSqlServer + "\";");
		} 
		else
			writeLine("		return null;");
		
		writeLine("	}");
		writeLine();
		writeLine("	@Override");
		writeLine("	public HashMap<String, String> getSnapshotTables()");
		writeLine("	{");
		writeLine("		return m_snapshotMap;");
		writeLine("	}");
		writeLine();
		writeLine("	@Override");
		writeLine("	public boolean hasSummary()");
		writeLine("	{");
		
		int literalIndex = 0;
		// If "T" is not found among the summary literals, index 0 is used instead.
		for (int i = 0; i < StatisticsTable.SUMMARY_LITERALS.length; i++)
		{
			if (StatisticsTable.SUMMARY_LITERALS[i].equals("T"))
			{
				literalIndex = i;
				
				break;
			}
		}
		
		// The cast assumes that every table passed to this generator is a StatisticsTable.
		if (((StatisticsTable) aggTab).getSummaryLevelTables()[literalIndex] == null)
		{
			writeLine("		return false;");
		}
		else
			writeLine("		return true;");
		
		writeLine("	}");
		writeLine();
		writeLine("	@Override");
		writeLine("	public void setParameters(PreparedStatement ps, String[] values) throws Exception");
		writeLine("	{");
		
		// Parameters 1 and 2 of the generated insert are the leading RECIEVED_TIMESTAMP and
		// PWHG_ID columns written into m_SqlInsertTextBody, so the per-column parameters start at
		// index 3 while the values array starts at 0.
		int psIndex = 3;
		int valuesIndex = 0;
		for(Column col : columns)
		{
			String colName = col.getName();
			
			// This skip rule has to match the one used in generateJavaClass and
			// writeClassDataMembers; otherwise psIndex drifts away from the placeholder order in
			// the insert text and values get bound to the wrong columns.
			if( colName.endsWith("RECIEVED_TIMESTAMP") ||  colName.endsWith("PWHG_ID") || !col.shouldLoadToPw())
			{
				continue;//skip reserved columns and columns that should not be loaded to PW
			}
			
			String colDataType = col.getDataType();
			Integer colDataLength = col.getDataLength();
			boolean colIsNullable = col.isNullable();
			String colIsTruncated = col.getTruncated();
			
			writeLine("		/* " + colName + " */");
			
			// Integer
			if(colDataType.equals("INTEGER") || colDataType.equals("NUMBER") )
				generateIntegerDataTypeCode(colDataLength, colIsNullable, psIndex, valuesIndex, col);
			// Float
			else if(colDataType.equals("FLOAT") || colDataType.equals("DECIMAL"))
				generateFloatDataTypeCode(colIsNullable, psIndex, valuesIndex);
			// Varchar
			else if(colDataType.equals("CHAR") || colDataType.equals("VARCHAR"))
				generateVarcharDataTypeCode(colDataLength, colIsNullable, colIsTruncated, psIndex, valuesIndex);
			// Nvarchar
			else if(colDataType.equals("NVARCHAR"))
				generateNvarcharDataTypeCode(colDataLength, colIsNullable, psIndex, valuesIndex);
			// Timestamp
			else if(colDataType.equals("TIMESTAMP"))
				generateTimestampDataTypeCode(colIsNullable, psIndex, valuesIndex);
			// Boolean
			else if(colDataType.equals("BOOLEAN"))
				generateBooleanDataTypeCode(colIsNullable, psIndex, valuesIndex);
			// Any other type is bound as text
			else
				writeLine("		ps.setString(" + psIndex + ", values[" + valuesIndex + "]);");
			
			psIndex++;
			valuesIndex++;
			
		}
		writeLine("	}");
	
	}
	
	/**
	 * Generate Code for Boolean data type for setparameters method.
	 * 
	 * @param colIsNullable states if column is nullable
	 * @param psIndex int value represents the index of ps
	 * @param valuesIndex int value represents the index of values
	 */
	private void generateBooleanDataTypeCode(boolean colIsNullable, int psIndex, int valuesIndex)
	{
		if(colIsNullable)
		{
			writeLine("		if(values[" + valuesIndex +"] != null)");
			writeLine("		{");
			writeLine("			ps.setString(" + psIndex + ", values["+ valuesIndex +"]); ");
			writeLine("		}");
			writeLine("		else");
			writeLine("		{");
			writeLine("			ps.setNull(" + psIndex + " , Types.BOOLEAN);");
			writeLine("		}");
		}
		else
			writeLine("		ps.setString("+ psIndex + ", values["+ valuesIndex +"]);");
		
		writeLine();
	}

	/**
	 * Generate Code for TIMESTAMP data type for setparameters method.
	 * 
	 * @param colIsNullable states if column is nullable
	 * @param psIndex int value represents the index of ps
	 * @param valuesIndex int value represents the index of values
	 */
	private void generateTimestampDataTypeCode(boolean colIsNullable, int psIndex, int valuesIndex)
	{
		if(colIsNullable)
		{
			writeLine("		if(values[" + valuesIndex +"] != null)");
			writeLine("		{");
			writeLine("			ps.setTimestamp(" + psIndex + ", PsDateFormat.parse(values["+ valuesIndex +"]));");
			writeLine("		}");
			writeLine("		else");
			writeLine("		{");
			writeLine("			ps.setNull(" + psIndex + " , Types.TIMESTAMP);");
			writeLine("		}");
		}
		else
			writeLine("		ps.setTimestamp("+ psIndex + ", PsDateFormat.parse(values["+ valuesIndex +"]));");
		
		writeLine();
	}

	/**
	 * Generate Code for NVARCHAR data type for setparameters method.
	 * 
	 * @param colDataLength the length of column.
	 * @param colIsNullable states if column is nullable
	 * @param psIndex int value represents the index of ps
	 * @param valuesIndex int value represents the index of values
	 */
	private void generateNvarcharDataTypeCode(Integer colDataLength, boolean colIsNullable, int psIndex, int valuesIndex)
	{
		if(colIsNullable)
		{
			writeLine("		if(values[" + valuesIndex +"] != null)");
			writeLine("		{");
			if(colDataLength == null)
				writeLine("			ps.setString(" + psIndex + ", values["+ valuesIndex +"]); ");
			else
				writeLine("			ps.setString(" + psIndex + ", StsLoaderPW.truncate(values["+ valuesIndex +"], " + (colDataLength) +"));");
			
			writeLine("		}");
			writeLine("		else");
			writeLine("		{");
			writeLine("			ps.setNull(" + psIndex + " , Types.VARCHAR);");
			writeLine("		}");
		}
		else
		{
			if(colDataLength == null)
				writeLine("		ps.setString("+ psIndex + ", values["+ valuesIndex +"]); ");
			else
				writeLine("		ps.setString("+ psIndex + ", StsLoaderPW.truncate(values["+ valuesIndex +"], " + (colDataLength) +"));");
		}
		
		writeLine();
	}

	/**
	 * Generate Code for Varchar data type for setParameters method.
	 * 
	 * @param colDataLength the length of column.
	 * @param colIsNullable states if column is nullable
	 * @param colIsTruncated states if column is truncated
	 * @param psIndex int value represents the index of ps
	 * @param valuesIndex int value represents the index of values
	 */
	private void generateVarcharDataTypeCode(Integer colDataLength, boolean colIsNullable, String colIsTruncated, int psIndex, int valuesIndex)
	{
		if(colIsNullable)
		{
			writeLine("		if(values[" + valuesIndex +"] != null)");
			writeLine("		{");
			if(colIsTruncated == null)//set the value as is
				writeLine("			ps.setString(" + psIndex + ", values["+ valuesIndex +"]); ");
			else if(colIsTruncated.equals("prefix"))//set the prefix
				writeLine("			ps.setString(" + psIndex + ", values["
									+ valuesIndex + "].length() > " + (colDataLength/3) + " ? values["
									+ valuesIndex + "].substring(values[" 
									+ valuesIndex + "].length() - " + (colDataLength/3) + ") : values["
									+ valuesIndex + "]); ");
			else//suffix
				writeLine("			ps.setString(" + psIndex + ", values["
						+ valuesIndex + "].length() > " + (colDataLength/3) + " ? values["
						+ valuesIndex + "].substring(0, "+ (colDataLength/3) +") : values["
						+ valuesIndex + "]); ");
			
			writeLine("		}");
			writeLine("		else");
			writeLine("		{");
			writeLine("			ps.setNull(" + psIndex + " , Types.VARCHAR);");
			writeLine("		}");
		}
		else
		{
			if(colIsTruncated == null)//set the value as is
				writeLine("			ps.setString(" + psIndex + ", values["+ valuesIndex +"]); ");
			else if(colIsTruncated.equals("prefix"))//set the prefix
				writeLine("			ps.setString(" + psIndex + ", values["
						+ valuesIndex + "].length() > " + (colDataLength/3) + " ? values["
						+ valuesIndex + "].substring(values[" 
						+ valuesIndex + "].length() - " + (colDataLength/3) + ") : values["
						+ valuesIndex + "]); ");
			else//suffix
				writeLine("			ps.setString(" + psIndex + ", values["
						+ valuesIndex + "].length() > " + (colDataLength/3) + " ? values["
						+ valuesIndex + "].substring(0, "+ (colDataLength/3) +") : values["
						+ valuesIndex + "]); ");
		}
		writeLine();
	}

	/**
	 * Generate Code for Float data type for setParameters method.
	 * 
	 * @param colIsNullable states if column is nullable
	 * @param psIndex int value represents the index of ps
	 * @param valuesIndex int value represents the index of values
	 */
	private void generateFloatDataTypeCode(boolean colIsNullable, int psIndex, int valuesIndex)
	{
		if(colIsNullable)
		{
			writeLine("		if(values[" + valuesIndex +"] != null)");
			writeLine("		{");
			writeLine("			ps.setDouble(" + psIndex + ", Double.parseDouble(values["+ valuesIndex +"]));");
			writeLine("		}");
			writeLine("		else");
			writeLine("		{");
			writeLine("			ps.setNull(" + psIndex + " , Types.DOUBLE);");
			writeLine("		}");
		}
		else
			writeLine("		ps.setDouble("+ psIndex + ", Double.parseDouble(values["+ valuesIndex +"]));");
		
		writeLine();
		
	}

	/**
	 * Generate Code for Integer data type for setParameters method.
	 * 
	 * @param colDataLength the length of column.
	 * @param colIsNullable states if column is nullable
	 * @param psIndex int value represents the index of ps
	 * @param valuesIndex int value represents the index of values
	 * @param col the current column
	 */
	private void generateIntegerDataTypeCode(Integer colDataLength, boolean colIsNullable, int psIndex, int valuesIndex, Column col)
	{
		// Lengths 0 to 9 always fit in an int, 10 to 19 in a long, and any other length, null
		// included, goes through double.
		if(colDataLength != null && (colDataLength) >= 0 && (colDataLength) <= 9) 
		{
			if(colIsNullable)
			{
				writeLine("		if(values[" + valuesIndex +"] != null)");
				writeLine("		{");
				
				// Normalized columns bind the sequence looked up in the cache field that
				// writeClassConstructor declares for the same four-character slice of the
				// normalized table name. Both places must use substring(3, 7) the same way.
				if(col.getNormalizedValue() == null)
					writeLine("			ps.setInt(" + psIndex + ", Integer.parseInt(values["+ valuesIndex +"]));");
				else
					writeLine("			ps.setInt(" + psIndex + ", m_normalizedCache" + col.getNormalizedValue().substring(3, 7) + ".getSequance(values["+ valuesIndex +"]).intValue());");

				writeLine("		}");
				writeLine("		else");
				writeLine("		{");
				writeLine("			ps.setNull(" + psIndex + " , Types.NUMERIC);");
				writeLine("		}");
			}
			else
			{
				if(col.getNormalizedValue() == null)
					writeLine("		ps.setInt("+ psIndex + ", Integer.parseInt(values["+ valuesIndex +"]));");
				else
					writeLine("		ps.setInt("+ psIndex + ", m_normalizedCache" + col.getNormalizedValue().substring(3, 7) + ".getSequance(values["+ valuesIndex +"]).intValue());");
			}
		}
		else if(colDataLength != null && ((colDataLength) > 9) && ((colDataLength) <= 19) )
		{
			if(colIsNullable)
			{
				writeLine("		if(values[" + valuesIndex +"] != null)");
				writeLine("		{");
				writeLine("			ps.setLong(" + psIndex + ", Long.parseLong(values["+ valuesIndex +"]));");
				writeLine("		}");
				writeLine("		else");
				writeLine("		{");
				writeLine("			ps.setNull(" + psIndex + " , Types.NUMERIC);");
				writeLine("		}");
			}
			else
				writeLine("		ps.setLong("+ psIndex + ", Long.parseLong(values["+ valuesIndex +"]));");
		}
		else
		{
			if(colIsNullable)
			{
				writeLine("		if(values[" + valuesIndex +"] != null)");
				writeLine("		{");
				writeLine("			ps.setDouble(" + psIndex + ", Double.parseDouble(values["+ valuesIndex +"]));");
				writeLine("		}");
				writeLine("		else");
				writeLine("		{");
				writeLine("			ps.setNull(" + psIndex + " , Types.DOUBLE);");
				writeLine("		}");
			}
			else
				writeLine("		ps.setDouble("+ psIndex + ", Double.parseDouble(values["+ valuesIndex +"]));");
		}
		writeLine();
		
	}

	/**
	 * Generates a code line, which will be a string representing an 
	 * SQL insert statement, for a given snapshot table.
	 * 
	 * @param snapshotTab A given snapshot table.
	 * 
	 * @return A string representing an SQL insert statement for a given snapshot table.
	 */
	private String getSnapshotSqlInsertText(Table snapshotTab)
	{
		StringBuffer sqlInsertTextBuf = new StringBuffer();
		String tableName = snapshotTab.getName();
		ArrayList<Column> columns = snapshotTab.getColumns();
		
		writeLine2Buffer(sqlInsertTextBuf, 5, "\"INSERT INTO " + tableName + " \" + getNoLogging() + \"(\" + ");
		
		// The last column is found by name equality, so any earlier column that shares its name
		// would also be handled as the last one.
		Column lastCol = columns.get(columns.size() - 1);

		for(Column col : columns)
		{
			String colName = col.getName();
			String lastColName = lastCol.getName();
			
			if(colName.equals(lastColName))
			{
				// last column
				if(col.shouldLoadToPw())// if it should not load to PW replace last comma
					writeLine2Buffer(sqlInsertTextBuf, 6, "\"" + colName + ") \" +");
				else
				{
					// The last column is not loaded, so the trailing comma already written after
					// the previous column is replaced to close the column list.
					sqlInsertTextBuf = replaceLastCommaWith(")", sqlInsertTextBuf);
				}
				
				writeLine2Buffer(sqlInsertTextBuf, 5, "\"SELECT \" +");	

				for(Column snapshotCol : columns)
				{
					String snapshotColName = snapshotCol.getName();
					
					if(snapshotColName.equals(lastColName))
					{
						// last column
						if(snapshotCol.shouldLoadToPw())
							writeLine2Buffer(sqlInsertTextBuf, 6, "\"" + snapshotCol.getSource() + " \" +");
						else
							sqlInsertTextBuf = replaceLastCommaWith("", sqlInsertTextBuf);

						condWwriteLine2Buffer(sqlInsertTextBuf, 5, "FROM", "\" + getTempTableName() + \"");
						condWwriteLine2Buffer(sqlInsertTextBuf, 5, "WHERE", snapshotTab.getWhereClause());
						condWwriteLine2Buffer(sqlInsertTextBuf, 5, "GROUP BY", snapshotTab.getGroupBy());
						condWwriteLine2Buffer(sqlInsertTextBuf, 5, "HAVING", snapshotTab.getHavingClause());
						condWwriteLine2Buffer(sqlInsertTextBuf, 5, "ORDER BY", snapshotTab.getInsertOrderBy());
						// This removes the character two places before the end, which is the
						// trailing "+" left by the last clause line, so that the option suffix can
						// be joined with its own " + ".
						sqlInsertTextBuf.deleteCharAt(sqlInsertTextBuf.length() - 2);
						writeLine2Buffer(sqlInsertTextBuf, 5, " + getOptionFunction()");
					}
					else
					{
						if(snapshotCol.shouldLoadToPw())
							writeLine2Buffer(sqlInsertTextBuf, 6, "\"" + snapshotCol.getSource() + ", \" +");							
					}
				}
			}
			else
			{
				if(col.shouldLoadToPw())
					writeLine2Buffer(sqlInsertTextBuf, 6, "\"" + colName + ", \" +");
			}
		}
		
		return sqlInsertTextBuf.toString();
	}
	
	/**
	 * Generates sql server temporary table creation statement.
	 * 
	 * @param stsTab An aggregative table.
	 * @param tmpTabName A temporary table name.
	 * 
	 * @return Sql server temporary table creation statement.
	 */
	private String getSqlServerTempTableCreationText(Table stsTab, String tmpTabName)
	{
		StringBuffer createTableStrBuf = new StringBuffer();
		
		// table name
		String tmpTableName = "#" + tmpTabName;
		// "#" makes this a SQL Server local temporary table. Inside this statement the column
		// definitions always use the "mssql" types and defaults, whatever the target DBMS is.
		createTableStrBuf.append("CREATE TABLE " + tmpTableName + " (");
		
		int counter = 0;
		//build create table
		for(Column currColumn : stsTab.getColumns())
		{
			if (counter > 0)
				createTableStrBuf.append(",");
			
			//column name
			createTableStrBuf.append(currColumn.getName() + " ");
			
			//column data type
			createTableStrBuf.append(currColumn.getDBMSSpecificDataType("mssql", null) + " " + 
									 currColumn.getDBMSSpecificDefault("mssql", null));
			
			counter++;
		}
		
		createTableStrBuf.append(")");
		
		return createTableStrBuf.toString();
	}
	
	/**
	 * Get temporary table name from the statistics table name.
	 * 
	 * @param stsTabName The statistics table name.
	 * @return temporary table name.
	 */
	private String getTempTableName(String stsTabName)
	{
		// Skips the first 3 characters, keeps at most 23 of the following ones and appends the last character.
		return "TMP_" + String.valueOf(stsTabName.toCharArray(), 3, Math.min(24, stsTabName.length() - 3) - 1) + stsTabName.substring(stsTabName.length() - 1);
	}
	
	protected void writeClassConstructor(Table table, String tableHashValueStr)
	{
		// Find all normalized tables prefix related to the given table.
		HashSet<String> normTabNamesSet = new HashSet<String>();
		for(Column col : table.getColumns())
		{
			String normTabName = col.getNormalizedValue();
			
			if(normTabName == null)
				continue;
			
			normTabNamesSet.add(normTabName);
		}
		
		// When no column is normalized, neither the cache fields nor the constructor are emitted,
		// and the generated class keeps the default constructor.
		if(normTabNamesSet.size() == 0)
		{
			// In case no normalization involved - no constructor is written.
			return;
		}
		
		for(String normTabName : normTabNamesSet)
		{
			// Cache fields are named after characters 3 to 6 of each normalized table name. Two
			// names that share this slice would produce a duplicate field in the generated source.
			writeLine("	private final NormalizedCache m_normalizedCache" + normTabName.substring(3, 7) + ";");
		}
		writeLine();
		
		writeLine("	public " + table.getName() + "_" + tableHashValueStr + "() throws PssInternalException, SQLException");
		writeLine("	{");
		
		for(String normTabName : normTabNamesSet)
		{
			writeLine("		m_normalizedCache" + normTabName.substring(3, 7) + " = NormalizedCache.getCache(" + "\"" + normTabName + "\"" + ");");
		}
		
		writeLine("	}");
		writeLine();
	}

	@Override
	protected void writeClassDataMembers(Table table)
	{
		String tableName = table.getName();
		ArrayList<Column> columns = table.getColumns();
		
		ArrayList<Table> snapshots = allTabs.getSnapshotsTablesByStsTable(tableName);
		
		// The map is built with an instance initializer inside an anonymous subclass, which is why
		// the generated code declares a serialVersionUID.
		writeLine("	private final HashMap<String, String> m_snapshotMap = new HashMap<String, String>(5)");
		writeLine("	{");
		writeLine("		private static final long serialVersionUID = 1L;");
		writeLine("		{");
		
		for (Table snapshotTab : snapshots)
		{
			writeLine("			put(\"" + snapshotTab.getName() + "\",");
			
			writeLine(getSnapshotSqlInsertText(snapshotTab) 
				+ "\t" + "\t" + "\t" + ");");
		}
		
		writeLine("		}");
		writeLine("	};");
		writeLine();
		writeLine("	private static final String m_SqlInsertTextBody = \" (\"+");
		
		String shortcut = tableName.substring(3, 7);
		// The first four-character slice of the table name is used as the prefix of the two
		// reserved columns. Those columns always lead the insert column list and fill parameters 1
		// and 2.
		writeLine("		\"" + shortcut + "_RECIEVED_TIMESTAMP" + ", \" +"); // always start with AAA_RECIEVED_TIMESTAMP (STS specific)
		writeLine("		\"" + shortcut + "_PWHG_ID" + ", \" +"); // always continue with AAA_PWHG_ID (STS specific)
		Column lastCol = columns.get(columns.size() - 1);
		
		for(Column col : columns)
		{
			String colName = col.getName();
			String lastColName = lastCol.getName();

			if(colName.equals(lastColName))
			{
				// last column
				StringBuffer questionMarkStr = new StringBuffer();
				
				// This adds one placeholder for each loaded column before the last one, and the
				// final "?" added below stands for the last column. The reserved columns are not
				// filtered out here.
				for(int i=0; i < columns.size()-1; i++) // An additional question mark for each column except the last 1
				{
					if(columns.get(i).shouldLoadToPw())
						questionMarkStr.append("?,");
				}
					
				// This builds the list for a last column that is a reserved column but is still
				// loaded: the trailing comma is removed and the final "?" is kept.
				if(!(colName.endsWith("RECIEVED_TIMESTAMP") || colName.endsWith("PWHG_ID") || !col.shouldLoadToPw()))
					writeLine("		\"" + colName + ") VALUES(" + questionMarkStr.toString() + "?)\";");
				else if(col.shouldLoadToPw()) // last column is one of the special columns (STS specific)
				{
					removeLastComma();
					writeLine("		\") VALUES(" + questionMarkStr.toString() + "?)\";");
				}
				else
				{
					// The last column is not loaded, so the trailing comma of the column list is
					// removed and the trailing comma of the placeholders is dropped too.
					removeLastComma();
					writeLine("		\") VALUES(" + questionMarkStr.toString().substring(0, questionMarkStr.toString().length() - 1) + ")\";");
				}
			}
			
			else
			{
				if(! (colName.endsWith("RECIEVED_TIMESTAMP") || colName.endsWith("PWHG_ID")|| !col.shouldLoadToPw()))
					writeLine("		\"" + colName + ", \" +");
			} 
		}
		
		writeLine();
		
		// Without snapshot tables, rows are inserted straight into the statistics table. With
		// snapshots, they go into the temporary table, and the additional texts copy them into the
		// statistics table and the snapshot tables.
		if (snapshots.size() <= 0) // empty array
			writeLine("	private static final String[] m_AdditionalTexts = {};");
		else
		{
			String orderByClause = "";

			if (table.getInsertOrderBy() != null)
			{
				// The ORDER BY of the statistics table is applied only to the copy from the
				// temporary table.
				orderByClause = " + \" ORDER BY " + table.getInsertOrderBy() + "\"";
			}

			writeLine("	private static final String[] m_AdditionalTexts = {");
			writeLine("		\"INSERT INTO " + tableName + " \" + getNoLogging() + \"(\" +");

			for(Column col : columns)
			{
				String colName = col.getName();
				String lastColName = lastCol.getName();
				
				if(colName.equals(lastColName))
				{
					// last column
					if(col.shouldLoadToPw())// if it should not load to PW replace last comma
					{ 
						writeLine("			\"" + colName + ") \" +");
					}
					else
					{
						removeLastComma();
						writeLine("			\") \" +");
					}
					
					writeLine("		\"SELECT \" +");
					
					for(Column col2 : columns)
					{
						String colName2 = col2.getName();						
						if(colName2.equals(lastColName))
						{
							if(col2.shouldLoadToPw())// if it should not load to PW replace last comma
							{
								writeLine("			\"" + colName2 + " \" +");
							}
							else
							{
								removeLastComma();
								writeLine( "			\" \" +" );
							}
							
							writeLine( "		\"FROM \" + getTempTableName()" + orderByClause );
							writeLine( "		 + getOptionFunction()" );
						}
						else
						{
							if(col2.shouldLoadToPw())
								writeLine("			\"" + colName2 + ", \" +");
						}
					}
				}
				else
				{
					if(col.shouldLoadToPw())
						writeLine("			\"" + colName + ", \" +");
				} 
			}
			
			writeLine("		};");
		}
		
		writeLine();

		if (snapshots.size() <= 0) // empty array
			writeLine("	private static final String m_SqlInsertText = \"INSERT INTO " + tableName + " \" + getNoLogging() + m_SqlInsertTextBody;");
		else
		{
			writeLine("	private static final String m_SqlInsertText = " +
					  "\"INSERT INTO \" + getTempTableName() + \" \" + getNoLogging() + m_SqlInsertTextBody;");
		}

		writeLine();
	}

	@Override
	protected void writeImports()
	{
		writeLine( "import java.sql.*;" );
		writeLine( "import java.util.*;" );
		writeLine();
		writeLine( "import com.sydalia.shared.dbms.normalize.*;" );
		writeLine( "import com.sydalia.shared.util.exception.*;" );
		writeLine( "import com.sydalia.shared.dbms.nrt.loader.*;" );
		writeLine( "import com.sydalia.shared.ddml.tables.*;" );
		writeLine( "import com.sydalia.shared.util.string.*;" );
		writeLine( "import com.sydalia.shared.util.time.*;" );		
		writeLine();
	}
	
	/**
	 * The field is static, so constructing a new generator replaces the tables seen by every
	 * instance.
	 */
	private static Tables allTabs = null;
}
