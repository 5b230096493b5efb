/*
 * Dimension-type table. It installs a stricter name pattern, forces a "large" tablespace, and
 * checks a hash column and a received-timestamp column. It also adds a unique, primary, clustered
 * index on the hash column unless an index of the same name already exists for the current dbms.
 */
package com.sydalia.shared.ddml.tables;

import com.sydalia.shared.dbms.utils.BooleanUtil;
import com.sydalia.shared.ddml.DdmlLogger;
import com.sydalia.shared.ddml.columns.Column;
import com.sydalia.shared.ddml.indexes.Index;
import com.sydalia.shared.ddml.indexes.IndicesFactory;

import org.jdom.Element;

public class DimensionTable extends NonStatisticsTable {

	/**
	 * Matches "P", then S, W or a literal '|', then "_", four uppercase letters or digits, "_" and
	 * 2 to 22 such characters or '_'. For example "PW_AB12_HOST_INFO" matches.
	 */
	private final static String dimensionTableNameRegExpS = "^(P[S|W])_([A-Z|0-9]{4})_([A-Z|0-9|_]{2,22})$"; 
	public final static String HASH_VALUE_COL = "HASH";
	public final static String RECIEVED_TIMESTAMP_COL = "RECIEVED_TIMESTAMP";

	/**
	 * Each row holds: column suffix, data type, expected length, the length text shown in the
	 * error, and the nullable flag. The length fields are read only when the column reports that
	 * it requires a data length.
	 */
	protected static String[][] dimensionMandatoryColumns = {   {HASH_VALUE_COL, "INTEGER", "19", "19","FALSE"},
																{RECIEVED_TIMESTAMP_COL, "TIMESTAMP", "DATE", null,"FALSE"}};

	public DimensionTable(Element inputTable) {
		super(inputTable);
	}

	public String getTableType() {
		return "DIMENSION";
	}

	/**
	 * The mandatory-column check and the hash index both use the table shortcut and its columns
	 * and indices, so they follow super.validate.
	 */
	protected void validate(Element table) {
		super.validate(table);
		setTablespaceSize("large");
		setTablespace();
		checkColumnsValidity(dimensionMandatoryColumns);
		//adding mandatory unique index on hash value since this is a dimension table
		Element uniqueIndex = new Element("index-definition");
		// For shortcut "AB12" this gives "IW_AB12_HASH", and the column order below becomes
		// "AB12_HASH ASC".
		String indexName = new StringBuffer().append("IW_").append(getShortcut()).append("_").append(HASH_VALUE_COL).toString();
		uniqueIndex.setAttribute("name", indexName);
		uniqueIndex.setAttribute("unique", "TRUE");
		uniqueIndex.setAttribute("primary", "TRUE");
		uniqueIndex.setAttribute("clustered", "TRUE");
		// IGNORE_DUP_KEY is passed as the SQL Server clause of this index.
		uniqueIndex.setAttribute("mssql-additional-clause", "IGNORE_DUP_KEY");
		
		uniqueIndex.setAttribute("columns-order", new StringBuffer().append(getShortcut()).append("_").append(HASH_VALUE_COL).append(" ").append("ASC").toString());
		// The index is always built, but it is added only when getIndex finds none with this name
		// for the current dbms. An index already declared under that name therefore stays and no
		// duplicate is added.
		Index ind = IndicesFactory.createIndex(uniqueIndex, this);
		Index existInd = getIndex(indexName, getDbms()); 
		if (existInd == null) {
			m_indices.add(ind);
		}
	}

	/**
	 * The pattern must be set before super.setName, which reads tableNameRegExpS.
	 */
	protected void setName(String inputName) {
		tableNameRegExpS = dimensionTableNameRegExpS;
		super.setName(inputName);
	}

	/**
	 * For each row it looks up "<shortcut>_<suffix>", for example "AB12_HASH". A missing column
	 * logs an error and clears valid. Otherwise it checks exact data type, then length when
	 * required, then nullability. Every failed check logs and clears valid without stopping the
	 * loop.
	 */
	private void checkColumnsValidity(String[][] columnsData) {
		for (int i=0; i<columnsData.length; i++) {
			//Each mandatory column must exist with the expected type, length and nullability
			Column currentColumn = getColumn(new StringBuffer().append(getShortcut()).append("_").append(columnsData[i][0]).toString());
			if (currentColumn == null){
				DdmlLogger.println(new StringBuffer().append("Error: The ").append(getTableType()).append(" Table \"")
											.append(getName()).append("\" must include the \"").append(getShortcut())
											.append("_").append(columnsData[i][0]).append("\" column.").toString());
				valid = false;
			} else {
				if (!currentColumn.getDataType().equals(columnsData[i][1])){
					DdmlLogger.println(new StringBuffer().append("Error: The column \"").append(currentColumn.getName())
														.append("\" in ").append(getTableType()).append(" Table \"")
														.append(getName()).append("\" must be of data type \"")
														.append(columnsData[i][1]).append("\".").toString());
					valid = false;
				}

				if (currentColumn.requiresDataLength()) {
					// Compares with the third field but prints the fourth; for the hash row both
					// are 19.
					if (currentColumn.getDataLength().intValue() != Integer.parseInt(columnsData[i][2])) {
						DdmlLogger.println(new StringBuffer().append("Error: The data length of column \"")
															.append(currentColumn.getName()).append("\" in ").append(getTableType())
															.append(" Table \"").append(getName()).append("\" should be \"")
															.append(columnsData[i][3]).append("\".").toString());
						valid = false;
					}
				}
				// A flag of "FALSE" means the column must not accept nulls.
				if (currentColumn.isNullable() != BooleanUtil.convertBooleanStringToBoolean(columnsData[i][4])) {
					DdmlLogger.println(new StringBuffer().append("Error: The column \"").append(currentColumn.getName())
														.append("\" must ").append(currentColumn.isNullable() ? "not" : "")
														.append(" accept nulls.").toString());
					valid = false;
				}					
			}
		}
	}

	@Override
	protected String getTableTypeElementName() {
		return "sts-fg-name";
	}
}
