package com.sydalia.shared.ddml.indexes;

import com.sydalia.shared.ddml.DdmlLogger;
import com.sydalia.shared.ddml.tables.Table;
import com.sydalia.shared.util.string.StringUtil;

import org.jdom.Element;

/**
 * This class represents a table index which is defined under the "index-definition" tag in the DDMLEntity.
 * Inherits from the Index class.
 * @see Index
 */
public class StatisticsTableIndex extends Index
{
        /**
         * The name must end in an underscore plus one period letter, e.g. "IW_ABCD_SALES_D"; the
         * middle part may be at most 8 characters.
         */
        public static final String statisticsTableIndexNameRegExpS = "^IW_([A-Z|0-9]{4})_([A-Z|0-9|_]{1,8}_[S|T|H|D|W|M])$";
	/**
	 * StatisticsTable index constructor
	 *
	 * @param inputIndex the given index element
	 * @param inputMotherTable the mother table
	 */
	public StatisticsTableIndex(Element inputIndex, Table inputMotherTable)
	{
		super(inputIndex, inputMotherTable);

		// This runs after super has set name; if the name was missing, name may be null here and
		// endsWith would throw.
		if (primary && !name.endsWith("PK1")) {
			DdmlLogger.println("Primary key index must end with PK1.");
			valid = false;
			return;
		}
	}

	/**
	 * Sets index name by a string according to statistics-table index name regular expression.
	 *
	 * @param inputName A String specifying index name
	 */
	protected void setName(String inputName) {
		// Must be assigned before delegating, since the base setName checks the name against
		// indexNameRegExpS.
		indexNameRegExpS = statisticsTableIndexNameRegExpS;
		super.setName(inputName);
	}
	
	public void replaceSuffix(String inputSuffix)
	{
		// The suffix is replaced in both the current and the old name, so a rename still matches
		// the renamed index.
		name = StringUtil.replaceSuffix(name, inputSuffix);
		
		if(oldName != null) {
			oldName = StringUtil.replaceSuffix(oldName, inputSuffix);
		}
		
	}
	
	public String getDBMSSpecificDDL(String dbms, String version, String delimiter, String indentation, boolean inScript, String tableName, boolean externalTable, String installationType, String tbsSize, boolean checkIfExists)
	{
		// Nothing to generate when the index scope check fails
		if(! checkIndexScope() ) return("");

		// Passes null for the argument between tbsSize and checkIfExists.
		return super.getDBMSSpecificDDL(dbms, version, delimiter, indentation, inScript, tableName, externalTable, installationType, tbsSize, null, checkIfExists);

	}
}
