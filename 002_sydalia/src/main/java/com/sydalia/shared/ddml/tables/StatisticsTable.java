package com.sydalia.shared.ddml.tables;

import com.sydalia.shared.dbms.utils.BooleanUtil;
import com.sydalia.shared.ddml.DatabaseEntity;
import com.sydalia.shared.ddml.DdmlFileReader;
import com.sydalia.shared.ddml.DdmlFilesReader;
import com.sydalia.shared.ddml.DdmlLogger;
import com.sydalia.shared.ddml.columns.Column;
import com.sydalia.shared.ddml.columns.ColumnsFactory;
import com.sydalia.shared.ddml.columns.StatisticableColumn;
import com.sydalia.shared.ddml.columns.TimestampStatisticsColumn;
import com.sydalia.shared.ddml.indexes.Index;
import com.sydalia.shared.ddml.indexes.IndicesFactory;
import com.sydalia.shared.ddml.views.StatisticsView;
import com.sydalia.shared.ddml.views.View;
import com.sydalia.shared.partition.PartitionUtilitySQLServer;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.StringUtil;
import com.sydalia.shared.util.xml.XmlUtility;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import org.jdom.Element;

/**
 * Class to represent the Statistics Table XML element
 * 
 */
public class StatisticsTable extends Table {
	/** minimum start time for SQL server partition start time */
	public final static Timestamp startTimeS = Timestamp.valueOf("1970-01-01 00:00:00.0");
	/** maximum start time for SQL server partition end time */
	public final static Timestamp endTimeS = Timestamp.valueOf("1970-12-31 23:59:59.0");



	// ========================================================================
	// Members
	// ========================================================================

	/** Hashmap to store previously created time slice summary tables by their name. */
	private static HashMap<String, StatisticsTable> m_sourceTablesHash = null;

	/** Weekly summary level literal */
	public static final String WEEK = "W";

	/** Monthly summary level literal */
	public static final String MONTH = "M";

	/** Hourly summary level literal */
	public static final String HOUR = "H";

	/** Daily summary level literal */
	public static final String DAY = "D";

	/** The string for environment id in product table */
	public static final String ENVIRONMENT_ID = "_ENV_ID";

	/** Partition range for time slice summary tables */
	public static final int PARTITION_RANGE_FOR_T_BY_DAYS = 1;

	/** Partition range for DAILY summary tables */
	public static final int PARTITION_RANGE_FOR_D_BY_DAYS = 7;

	/** Partition range for MONTHLY summary tables */
	public static final int PARTITION_RANGE_FOR_M_BY_MONTHS = 1;

	/** Baseline literal */
	public static final String BASELINE = "baseline";

	/** pre suffix */
	public static final String PRE_SUFFIX = "_";

	/** String to hold summary levels literals. */
	public static String[] SUMMARY_LITERALS = { "S", "T5", "T", "H", "G", "D", "W", "M" };

	/** Summary level tag */
	private static final String SUMMARY_TIMESLICE = "summary-timeslice";

	/** Summary level tag */
	private static final String SUMMARY_HOUR = "summary-hour";

	/** Summary level tag */
	private static final String SUMMARY_DAY = "summary-day";

	/** Summary level tag */
	private static final String SUMMARY_WEEK = "summary-week";

	/** Summary level tag */
	private static final String SUMMARY_MONTH = "summary-month";

	/** String to hold summary tags */
	public static String[] SUMMARY_TAGS = { null, null, SUMMARY_TIMESLICE, SUMMARY_HOUR, null, SUMMARY_DAY,
			SUMMARY_WEEK, SUMMARY_MONTH };

	/** String for the summary hook attribute */
	private static final String SUMMARY_HOOK = "summary-hook";

	/** String for the external purge attribute */
	private static final String EXTERNAL_PURGE = "external-purge";

	/** String to hold summary levels literals for FS. */
	private static String[] SUMMARY_LITERALS_FORESIGHT = { "T", "H", "G", "D", "W", "M", "Q" };

	/** String to hold summary levels names. */
	private static final String[] SUMMARY_LEVELS_NAMES = { "Short Time Slice", "", "Time Slice", "Hour", "4 Hours",
			"Day", "Week", "Month" };

	/** String to hold summary levels numerical values. */
	private static final int[] SUMMERY_LEVEL_ENUMS = { 1, 5, 10, 20, 30, 40, 50, 60 };

	/** Enum to hold summary levels numerical values for FS. */
	public static int[] SUMMERY_LEVEL_ENUMS_FORESIGHT = { 10, 20, 30, 40, 50, 60, 70 };

	/** Partitions for partitioning summary level tables. */
	private static final String[] PARTITIONS_FOR_SUMMARY = { "T", DAY, DAY, WEEK, WEEK, MONTH, MONTH, MONTH };

	/** The instance id column. */
	private static final String INSTANCE_ID = "_PWII_INSTANCE_ID";
	/** The mandatory columns. */
	private static final String[][] MANDAROY_COLUMNS = {
			{ "PWHG_ID", "INTEGER", "IDENTIFIER", String.valueOf(4), "FALSE" },
			{ "PWII_INSTANCE_ID", "INTEGER", "IDENTIFIER", "9", "FALSE" },
			{ "TIMESTAMP", "TIMESTAMP", "DATE", null, "FALSE" },
			{ "RECIEVED_TIMESTAMP", "TIMESTAMP", "DATE", null, "FALSE" } };

	/**
	 * Control tables involving us.
	 */
	private static final String[] controlTables = { "PS_PWTR_TABLE_RANGE", "PS_PWPR_PARTITION_RANGE",
			"PS_PWSC_SUMMARY_CONTROLLER" };

	/** The nci - index prefix */
	private static final String NCI = "_NCI_";

	/** Value of ignore-on-load for created tables. */
	protected boolean m_ignoreOnLoad;

	/** The partition name. */
	protected String partitionName;

	/** The baseline table if one exists. */
	private BaselineTable m_baselineTable;

	/**
	 * The external purge for some tables that need to been purged with external ids
	 * instead of internal ids ( external purge attribute should contain a list of ids that
	 * will be taken in consideration when purging ).
	 */	
	private ArrayList<String> m_externalPurge;

	/** The summary-level tables if they exist. */
	private StatisticsTable[] m_summaryLevelTables;

	/** Tables for which a temporary table request has already been generated. */
	private static HashSet<String> m_sourceTables;

	/** The summary view if a hourly summary table exists. */
	private View m_summaryView;

	/** The summary hook if one exists. */
	private String m_summaryHook = null;

	private Element m_xml;

	static {
		m_sourceTables = new HashSet<String>();
	}

	/**
	 * Constructs the Statistics Table object.
	 * 
	 * @param inputTable
	 *            The full XML definition.
	 */
	public StatisticsTable(Element inputTable) {
		super(inputTable);
		m_xml = inputTable;

	}

	/**
	 * Must be called between generation runs, or source temporary tables already emitted in a
	 * previous run are skipped.
	 */
	public static void refreshSourceTables() {
		m_sourceTables.clear();
	}

	/**
	 * Returns the valid attribute names, including the statistics table specific ones.
	 * 
	 * @return The valid attribute names.
	 */
	protected List<String> getValidAttributesNames() {
		List<String> validAttributes = super.getValidAttributesNames();
		validAttributes.add("filterable");
		validAttributes.add(SUMMARY_HOOK);
		validAttributes.add(EXTERNAL_PURGE);
		return validAttributes;
	}

	/**
	 * Validate XML format specifics to the Statistics Table and includes the superclass validation.
	 * 
	 * @param parentTable
	 *            The full XML definition.
	 */
	protected void validate(Element parentTable) {
		super.validate(parentTable);
		if (parentTable.getAttribute("full-text-select") != null) {
			DdmlLogger.println("Error: Invalid attribute name \"full-text-select\" found in <table-definition> tag of statistics table");
			valid = false;
		}
		setIgnoreOnLoad(parentTable.getAttributeValue("ignore-on-load"));
		setSummaryHook(parentTable.getAttributeValue(SUMMARY_HOOK));
		setExternalPurge(parentTable.getAttributeValue(EXTERNAL_PURGE));
		// The mandatory checks run in validate; a missing instance id column is an error only for
		// tables whose type is STATISTICS.
		checkColumnsValidity(MANDAROY_COLUMNS);
		// Adding clustered index regular stts tables for mssql

		if (DdmlFileReader.dbms.equals("mssql")) {
			Element dummyElm = new Element("index-definition");
			String indexName = "IW_" + this.getShortcut() + "_CLUS_" + this.getSuffix();

			dummyElm.setAttribute("name", indexName);
			dummyElm.setAttribute("unique", "FALSE");
			dummyElm.setAttribute("primary", "FALSE");
			dummyElm.setAttribute("clustered", "TRUE");
			dummyElm.setAttribute("sts-only-index", "FALSE");
			boolean isEnvColumnExists = false;
			boolean isInstanceColumnExists = false;
			for (int i = 0; i < m_columns.size(); i++) {
				Column c = m_columns.get(i);
				if (c.getName().equals(getInstanceColumnName())) {
					isInstanceColumnExists = true;
				}
				if (c.getName().equals(getEnvColumnName())) {
					isEnvColumnExists = true;
				}
			}
			if (isInstanceColumnExists) {
				dummyElm.setAttribute("columns-order", this.getInstanceColumnName() + " "
						+ "ASC" + " " + this.getShortcut() + "_TIMESTAMP" + " "
						+ "ASC");
			} else if (isEnvColumnExists) {
				dummyElm.setAttribute("columns-order", this.getEnvColumnName() + " " + "ASC"
						+ " " + this.getShortcut() + "_TIMESTAMP" + " " + "ASC");
			} else {
				dummyElm.setAttribute("columns-order", this.getShortcut() + "_TIMESTAMP" + " "
						+ "ASC");
			}

			Index ind = IndicesFactory.createIndex(dummyElm, this);
			if (isClusteredTable(indexName, "mssql") == false) {
				m_indices.add(ind);
			}
		}
	}

	/**
	 * Returns the environment id column name.
	 * @return
	 */
	public String getEnvColumnName() {
		return this.getShortcut() + "_ENV_ID";
	}
	
	/**
	 * Sets the external purge IDs for tables with the corresponding attribute.
	 * 
	 * @param pSource
	 *            The source.
	 */
	protected void setExternalPurge(String pSource)
	{
		
		if (pSource != null)
		{
			m_externalPurge = new ArrayList<String>();
			// "all" is kept as a single entry; any other value is split on commas and stored token
			// by token, and a null attribute leaves the list null.
			if(pSource.equalsIgnoreCase("all")){
				// if equal all the value will be added and none is for default value which that nothing
				// is added to list.
				m_externalPurge.add(pSource);
			}else{
				StringTokenizer tokens = new StringTokenizer(pSource, ",");
				while (tokens.hasMoreTokens()) 
				{
					String token = tokens.nextToken();
					m_externalPurge.add(token);
				}
			}
		}
	}
	

	/**
	 * Sets the summary hook for the table.
	 * 
	 * @param pSource
	 *            The source.
	 */
	protected void setSummaryHook(String pSource) {
		if (pSource != null) {
			m_summaryHook = pSource;
		}
	}

	/**
	 * Gets the summary hook.
	 * 
	 * @return The summary hook.
	 */
	public String getSummaryHook() {
		return m_summaryHook;
	}

	/**
	 * Gets the external purge ids.
	 * 
	 * @return The external purge.
	 */
	public ArrayList<String> getExternalPurge()
	{
		return m_externalPurge;
	}

	/**
	 * Initialize the summary level arrays.
	 * 
	 */
	protected void initializeSummaryLevels() {
		// Initialize summary levels arrays to satisfy short time slice.

		m_summaryLevelTables = new StatisticsTable[SUMMARY_LITERALS.length];
		for (int i = 0; i < m_summaryLevelTables.length; i++)
			m_summaryLevelTables[i] = null;
		m_baselineTable = null;
		m_summaryView = null;
	}

	/**
	 * Get the summary level literal according to the name
	 * 
	 * @return the summary level literal according to the summary table name.
	 */
	public int getSummaryLevel() {
		// The level comes from the last character of the name, e.g. "_H" gives 20; an unknown
		// letter gives -1.
		return getLevelEnum(getName().substring(getName().length() - 1));
	}

	/**
	 * Check that the statistic table columns are valid.
	 * 
	 * @param pColumnsData
	 *            Mandatory columns data.
	 */
	protected void checkColumnsValidity(String[][] pColumnsData) {
		// Checking existence, data type, nullables and lengths of the mandatory columns
		for (int i = 0; i < pColumnsData.length; i++) {
			Column currentColumn = getColumn(getShortcut() + "_" + pColumnsData[i][0]);

			if (currentColumn == null) {
				if (("_" + pColumnsData[i][0]).equals(INSTANCE_ID)) {
					if (getTableType().equals("STATISTICS")) { // The instance id column is required only in
						// statistics tables
						DdmlLogger.println("Error: The " + getTableType() + " Table \"" + getName()
								+ "\" must include the \"" + getShortcut() + "_" + pColumnsData[i][0] + "\" column.");
						valid = false;
					}
				} else {
					DdmlLogger.println("Error: The " + getTableType() + " Table \"" + getName()
							+ "\" must include the \"" + getShortcut() + "_" + pColumnsData[i][0] + "\" column.");
					valid = false;
				}
			} else {
				if (!currentColumn.getDataType().equals(pColumnsData[i][1])) {
					DdmlLogger.println("Error: The column \"" + currentColumn.getName() + "\" in " + getTableType()
							+ " Table \"" + getName() + "\" must be of data type \"" + pColumnsData[i][1] + "\".");
					valid = false;
				}
				if ((currentColumn.requiresDataLength())
						&& (currentColumn.getDataLength().intValue() != Integer.parseInt(pColumnsData[i][3]))) {
					DdmlLogger.println("Error: The data length of column \"" + currentColumn.getName() + "\" in "
							+ getTableType() + " Table \"" + getName() + "\" should be \"" + pColumnsData[i][3]
							+ "\".");
					valid = false;
				}
				if (currentColumn.isNullable() != BooleanUtil.convertBooleanStringToBoolean(pColumnsData[i][4])) {
					DdmlLogger.println("Error: The column \"" + currentColumn.getName() + "\" must "
							+ (currentColumn.isNullable() ? "not" : "") + " accept nulls.");
					valid = false;
				}
				if (!(currentColumn instanceof StatisticableColumn)) {
					DdmlLogger.println("Internal Error: Column \"" + currentColumn.getName() + "\" is not a "
							+ getTableType() + " Table column.");
					valid = false;
				} else {
					StatisticableColumn currentStatColumn = (StatisticableColumn) currentColumn;
					// A column with no statistics type set passes the type check.
					if ((currentStatColumn.getType() != null)
							&& (!currentStatColumn.getType().equals(pColumnsData[i][2]))) {
						DdmlLogger.println("Error: The column \"" + currentColumn.getName() + "\" in "
								+ getTableType() + " Table \"" + getName() + "\" must be of type \""
								+ pColumnsData[i][2] + "\".");
						valid = false;
					}
				}
			}
		}
	}

	/**
	 * Sets the name of the Statistics Table and verifies that it matches the expected pattern and creates the all the
	 * related summary levels tables.
	 * 
	 * @param pName
	 *            The name.
	 */
	protected void setName(String pName) {
		setName(pName, true);
	}

	/**
	 * Sets the name and initialize summary levels tables array if requested.
	 * 
	 * @param pName
	 *            The name.
	 * @param initializeSummary
	 *            <code>true</code> if the summary level tables should be initialized.
	 */
	protected void setName(String pName, boolean initializeSummary) {
		// The pattern must be set before super.setName validates the name; it accepts PW_, a
		// four-character shortcut, a 2 to 20 character body and one level letter.
		tableNameRegExpS = "^(PW)_([A-Z|0-9]{4})_([A-Z|0-9|_]{2,20})_[S|H|T|D|W|M]$";
		super.setName(pName);

		// If name is valid allocate summary levels array.
		if (valid && initializeSummary) {
			initializeSummaryLevels();
		}
	}

	/**
	 * Sets the Baseline table if one exists.
	 * 
	 * @param pTable
	 *            The baseline table to add.
	 */
	protected void setBaselineTable(BaselineTable pTable) {
		m_baselineTable = pTable;
	}

	/**
	 * Sets the ignore-on-load attribute for the Statistics Table.
	 * 
	 * @param pIgnoreOnLoad
	 *            The value for ignore on load.
	 */
	protected void setIgnoreOnLoad(String pIgnoreOnLoad) {
		// A table that has a source is always ignored on load, whatever the attribute says; an
		// unparseable value counts as false.
		if (m_source != null)
			m_ignoreOnLoad = true;
		else {
			if (pIgnoreOnLoad != null) {
				try {
					m_ignoreOnLoad = BooleanUtil.convertBooleanStringToBoolean(pIgnoreOnLoad);
				} catch (IllegalArgumentException e) {
					m_ignoreOnLoad = false;
				}
			} else
				m_ignoreOnLoad = false;
		}
	}

	/**
	 * overriding the setSource method to set the ignoreOnLoad to true if source is set.
	 */
	protected void setSource(String pSource) {
		super.setSource(pSource);
		// Runs after the superclass sets m_source, so the ignore flag follows the new source even
		// when validate already set it from the attribute.
		if (m_source != null)
			setIgnoreOnLoad("true");
	}
	
	/**
	 * Returns the instance id column name.
	 * 
	 * @return The name.
	 */
	public String getInstanceColumnName() {
		return this.getShortcut() + INSTANCE_ID;
	}

	/**
	 * Handles XML children of table elements. In addition to the handling done in the superclass, Statistics Tables are
	 * also expected to contain summary levels tables definitions.
	 * 
	 * @param pChild
	 *            The XML element being handled.
	 * @param pTable
	 *            The parent table XML component.
	 * @return True if the child was handled and false otherwise.
	 */
	protected boolean handleChild(Element pChild, Element pTable) {
		if (super.handleChild(pChild, pTable)) {
			return true;
		} else if (!valid) {
			return false;
		} else if (pChild.getName().equalsIgnoreCase(BASELINE) && !(this instanceof SummaryTable)) {
			// Validating and clearing parameters of baseline element.
			if (checkBaselineTableName(pChild.getAttributeValue("name"), pChild.getName())) {
				Element baselineElement = (Element) pTable.clone();
				baselineElement.setAttribute("name", pChild.getAttributeValue("name"));
				BaselineTable baselineTable = new BaselineTable(baselineElement, pTable.getAttributeValue("name"));
				setBaselineTable(baselineTable);
				return true;
			}
		} else if (pChild.getName().equalsIgnoreCase(SUMMARY_TIMESLICE)
				|| pChild.getName().equalsIgnoreCase(SUMMARY_HOUR) || pChild.getName().equalsIgnoreCase(SUMMARY_DAY)
				|| pChild.getName().equalsIgnoreCase(SUMMARY_WEEK) || pChild.getName().equalsIgnoreCase(SUMMARY_MONTH)) {
			return addSummaryTable(pTable, pChild);
		}

		return false;
	}

	/**
	 * Create the related summary table and add it to the summary level array.
	 * 
	 * @param pTable
	 *            The statistic table parent.
	 * @param pChild
	 *            The summary element.
	 * @return <code>true</code> if the name is valid else returns <code>false</code>.
	 */
	private boolean addSummaryTable(Element pTable, Element pChild) {
		if (checkSummaryTableName(pChild.getAttributeValue("name"), pChild.getName())) {
			Element summaryElement = (Element) pTable.clone();
			// Replacing statistics table name with the appropriate summary name.

			String summaryName = StringUtil.replaceSuffix(pChild.getAttributeValue("name"),
					getLevelLiteral(pChild.getAttributeValue("name")));

			summaryElement.setAttribute("name", summaryName);
			String baseSource = summaryElement.getAttributeValue("source");
			String summarySource = "";

			if (baseSource != null) {
				StringTokenizer st = new StringTokenizer(baseSource, ",");
				while (st.hasMoreTokens()) {
					String currTable = st.nextToken();
					if (!(summarySource.equals("")))
						summarySource = summarySource + ",";

					// Replacing the summary level suffix of the source table with the level of this summary table.
					String summarySuffix = currTable.substring(currTable.length() - 2);
					if (summarySuffix.equals("_S") || summarySuffix.equals("_T") || summarySuffix.equals("_H")
							|| summarySuffix.equals("_G") || summarySuffix.equals("_D") || summarySuffix.equals("_W")
							|| summarySuffix.equals("_M")) {
						summarySource = summarySource
								+ StringUtil.replaceSuffix(currTable, getLevelLiteral(summaryName));
					} else {
						summarySource = summarySource + currTable;
					}
				}

				summaryElement.setAttribute("source", summarySource);
			}

			// Removing summary levels children in order to prevent endless recursion.
			summaryElement.removeChild(SUMMARY_TIMESLICE);
			summaryElement.removeChild(SUMMARY_HOUR);
			summaryElement.removeChild(SUMMARY_DAY);
			summaryElement.removeChild(SUMMARY_WEEK);
			summaryElement.removeChild(SUMMARY_MONTH);

			// m_name is the base table name here; type and parent are set before the table is
			// stored and given its storage parameters.
			SummaryTable summaryTable = new SummaryTable(summaryElement, m_name);
			summaryTable.setTableType(getTableType());
			summaryTable.setParentTable(this);

			setSummaryLevelTable(summaryTable);
			setSummaryTableParameters(summaryTable, pChild);
			
			// The time slice hash is static and shared by all tables, so a later _T table whose
			// summary source names an earlier _T table is linked to it as its source table.
			if (summaryName.endsWith("_T")
					&& (m_sourceTablesHash == null)) {
				m_sourceTablesHash = new HashMap<String, StatisticsTable>();
			}
			if (!summarySource.isEmpty()) {
				if (summaryName.endsWith("_T")) {
					// Lookup uses the whole rewritten source string, so a source list of several
					// tables matches only if a _T table had that exact comma-joined name.
					StatisticsTable sTable = m_sourceTablesHash.get(summarySource);
					if (sTable != null)
						summaryTable.setSourceTable(sTable);
				}
			}
			if (summaryName.endsWith("_T"))
				m_sourceTablesHash.put(summaryName, summaryTable);

			return true;
		} else
			return false;
	}

	/**
	 * Add the new summary table to the array.
	 * 
	 * @param pSummaryTable
	 *            The summary table to add.
	 * @return The object's location at the summary levels array else return -1
	 */
	protected int setSummaryLevelTable(SummaryTable pSummaryTable) {
		String levelLiteral = getLevelLiteral(pSummaryTable.getName());
		if (m_summaryLevelTables != null) {
			for (int i = 0; i < SUMMARY_LITERALS.length; i++) {
				if (SUMMARY_LITERALS[i].equalsIgnoreCase(levelLiteral)) {
					// A second summary table at the same level marks the table invalid but keeps
					// the first one, and still returns the slot index.
					if (m_summaryLevelTables[i] != null) {
						DdmlLogger.println("Error: Duplicate summary table \"" + pSummaryTable.getName() + "\".");
						valid = false;
					} else {
						m_summaryLevelTables[i] = pSummaryTable;
					}
					return i;
				}
			}

		}
		return -1;
	}

	/**
	 * Sets the summary level table parameters.
	 * 
	 * @param pSummaryTable
	 *            The table to set.
	 * @param pSummaryElement
	 *            The xml component.
	 */
	protected void setSummaryTableParameters(SummaryTable pSummaryTable, Element pSummaryElement) {
		pSummaryTable.setPctfree(pSummaryElement.getAttributeValue("pctfree"));
		pSummaryTable.setPctused(pSummaryElement.getAttributeValue("pctused"));
		pSummaryTable.setInitrans(pSummaryElement.getAttributeValue("initrans"));
		pSummaryTable.setMaxtrans(pSummaryElement.getAttributeValue("maxtrans"));
		pSummaryTable.setOracleStorageClause(pSummaryElement.getAttributeValue("oracle-storage-clause"));
	}

	/**
	 * Returns the summary level literal according to the summary table name.
	 * 
	 * @param pTableName
	 *            The table name.
	 * @return Summary level literal.
	 */
	public static String getLevelLiteral(String pTableName) {
		if (pTableName != null)
			return pTableName.substring(pTableName.length() - 1);
		return null;
	}

	/**
	 * Checks to see that a summarized table name follows the required guidelines.
	 * 
	 * @param summaryTableName
	 *            The name of the summary table to be checked.
	 * @param inputTag
	 *            The level tag.
	 * @return Whether the summary table name is valid.
	 */
	protected boolean checkSummaryTableName(String summaryTableName, String inputTag) {
		if (summaryTableName == null) {
			DdmlLogger.println("Error: Missing name attribute in <" + inputTag + "> tag.");
			valid = false;
			return false;
		}

		for (int i = 0; i < SUMMARY_TAGS.length; i++) {
			if ((SUMMARY_TAGS[i] != null) && SUMMARY_TAGS[i].equalsIgnoreCase(inputTag)) {
				// The expected name is the base name with its last level literal swapped for this
				// tag's literal; for "T5" two characters are cut, e.g. PW_ABCD_X_S with
				// summary-timeslice gives PW_ABCD_X_T.
				if (summaryTableName.equals(m_name.substring(0, m_name.length() - SUMMARY_LITERALS[i].length())
						+ SUMMARY_LITERALS[i])) {
					return true;
				} else {
					DdmlLogger.println("Error: Summary table name: " + summaryTableName
							+ " does not match base table name.");
					valid = false;
					return false;
				}
			}
		}

		DdmlLogger.println("Internal Error: Unknown summary tag: \"" + inputTag + "\".");
		valid = false;
		return false;
	}

	/**
	 * Check that the baseline table name mathces the required format by the application.
	 * 
	 * @param baselineTableName
	 *            The baseline table name to check.
	 * @param inputTag
	 *            The baseline tag.
	 * @return Whether the baseline table name is valid.
	 */
	protected boolean checkBaselineTableName(String baselineTableName, String inputTag) {
		if (baselineTableName != null) {
			// Check that the name is in the required format.
			if (baselineTableName.equals(m_name.substring(0, m_name.length() - 1) + "B")) {
				return true;
			}

			DdmlLogger.println("Error: Baseline table name: " + baselineTableName
					+ " does not match base table name.");
			valid = false;
			return false;
		}

		DdmlLogger.println("Error: Missing name attribute in <" + inputTag + "> tag.");
		valid = false;
		return false;
	}

	/**
	 * Returns the partitioning clause of the Statistics Table creation statement based on a specified SQL syntax
	 * (DBMS).
	 * 
	 * @param pDBMS
	 *            The SQL syntax (DBMS).
	 * @param dbmsVersion
	 * 			  The version of the DBMS
	 * @param pTimeSliceTableExists
	 *            The partitioning flag passed to the partition utility.
	 * @return The partitioning clause.
	 */
	public String getPartitioning(String pDBMS, String dbmsVersion, boolean pTimeSliceTableExists) {
		if (pDBMS.equalsIgnoreCase("oracle")) {
			if (DdmlFileReader.partitionEnabled) {
				if (getTableType().equals("ENVIRONMENT")) {
					return " PARTITION BY RANGE(" + this.getShortcut() + "_TIMESTAMP" + ")"
							+ " (PARTITION PW_DUMMY VALUES LESS THAN (TO_DATE('01-01-1970', 'DD-MM-YYYY')))";
				} else {
					return " PARTITION BY RANGE(" + getShortcut() + "_TIMESTAMP) " + "SUBPARTITION BY LIST("
							+ getShortcut() + "_PWII_INSTANCE_ID) " + "("
							+ "PARTITION PW_DUMMY VALUES LESS THAN (TO_DATE('01-01-1970', 'DD-MM-YYYY')) "
							+ "(SUBPARTITION PW_DUMMY_SUB VALUES (null)))";
				}
			} else {
				return "";
			}
		} else {
			if (PartitionUtilitySQLServer.isCompositePartition(dbmsVersion, pDBMS, pTimeSliceTableExists))
				return getSqlPartitionStatement();
			else
				return "";
		}
	}

	/**
	 * Returns the current Table DDL based on a specified SQL syntax (DBMS).
	 * 
	 * @param pDBMS
	 *            The SQL syntax (DBMS).
	 * @param dbmsVersion
	 *            The version of the DBMS.
	 * @param pTimeSliceTableExists
	 *            The partitioning flag passed to the partition utility.
	 * @param pDelimiter
	 *            Text delimiter for the DDL. This may be a set of characters or blank space. For example in Oracle this
	 *            is done by using a forward slash at the end of a DDL statement. In SQL Server this is done with a GO
	 *            statement on the next line.
	 * @param pIndentation
	 *            Indentation style to use.
	 * @return DDL to create the Table.
	 */
	public String getDDL(String pDBMS, String dbmsVersion, boolean pTimeSliceTableExists, String pDelimiter,
			String pIndentation, boolean containsMoreStatements, String tableDescription,
			boolean creatingTableOnly, String upgradeType) {
		if (isUpgradeRequired(pDBMS, upgradeType, dbmsVersion) == false)
			return "";
		StringBuffer sqlText = new StringBuffer();
		createPartitionFunctionAndSchema(pDBMS, dbmsVersion, pTimeSliceTableExists, pDelimiter, pIndentation,
				containsMoreStatements, sqlText);
		sqlText.append(getTableCreationClause(pDBMS, dbmsVersion, pTimeSliceTableExists, pDelimiter, pIndentation,
				containsMoreStatements, tableDescription, creatingTableOnly, upgradeType));
		
		if (m_baselineTable != null && (!creatingTableOnly) && !((this instanceof SummaryTable))) {
			sqlText.append(pDelimiter);
			sqlText.append(m_baselineTable.getDDL(pDBMS, dbmsVersion, pTimeSliceTableExists, pDelimiter, pIndentation,
					containsMoreStatements,null, false, upgradeType));
		}
		
		if(!creatingTableOnly)
		{
		if ((upgradeType == null || !upgradeType.equals("PRE_UPGRADE")) && (m_summaryLevelTables != null)) {
			
				// Starts at index 1, so a slot for "S" is never emitted here; PRE_UPGRADE skips
				// summary DDL entirely.
				for (int i = 1; i < m_summaryLevelTables.length; i++) {		
					if (m_summaryLevelTables[i] != null) {				
						sqlText.append(pDelimiter);
						sqlText.append(m_summaryLevelTables[i].getDDL(pDBMS, dbmsVersion, pTimeSliceTableExists,
								pDelimiter, pIndentation, containsMoreStatements, tableDescription, false, upgradeType));
					}
				}

			
		}
		
		 if (m_summaryView != null) { 
			 sqlText.append(pDelimiter);
			 sqlText.append(m_summaryView.getDBMSSpecificDDL(pDBMS, dbmsVersion,
			 pTimeSliceTableExists, pDelimiter, pIndentation, containsMoreStatements,
			 upgradeType));
			 }
		}
		return sqlText.toString();
	}

	private void createPartitionFunctionAndSchema(String pDBMS, String dbmsVersion, boolean pTimeSliceTableExists,
			String pDelimiter, String pIndentation, boolean containsMoreStatements, StringBuffer sqlText) {
		if ((pDBMS.equalsIgnoreCase("mssql"))) {
			if (PartitionUtilitySQLServer.isCompositePartition(dbmsVersion, pDBMS, pTimeSliceTableExists)) {
				sqlText.append(PartitionUtilitySQLServer.getPFCreateByDateStmt(pDBMS, dbmsVersion, this.getName(),
						pDelimiter, pIndentation, containsMoreStatements));
				sqlText.append(PartitionUtilitySQLServer.getPSCreateByDateStmt(pDBMS, dbmsVersion, this.getName(),
						pDelimiter, pIndentation, containsMoreStatements));
			}
		}
	}

	public String getTableCreationClause(String pDBMS, String dbmsVersion, boolean pTimeSliceTableExists,
			String pDelimiter, String pIndentation, boolean containsMoreStatements, String tableDescription,
			boolean creatingTableOnly, String upgradeType) {
		if (isUpgradeRequired(pDBMS, upgradeType, dbmsVersion) == false)
			return "";
		StringBuffer sqlText = new StringBuffer();
		sqlText.append(super.getDDL(pDBMS, dbmsVersion, pTimeSliceTableExists, pDelimiter, pIndentation,
				containsMoreStatements, tableDescription, creatingTableOnly, upgradeType));
		recreateStagingTable(pDBMS, dbmsVersion, pTimeSliceTableExists, pDelimiter, pIndentation,
				containsMoreStatements, upgradeType, creatingTableOnly, sqlText);
		if (pDBMS != null)
			if (pDBMS.equalsIgnoreCase("oracle") && (m_sourceTable != null)) {
				// Source table.
				try {
					String sourceTabName = m_sourceTable.getPrevName();
					if (sourceTabName == null)
						sourceTabName = m_sourceTable.getName();
					// The static set makes each source table's temporary table request appear only
					// once per run, until refreshSourceTables clears it.
					if (!m_sourceTables.contains(sourceTabName)) {
						sqlText.append(m_sourceTable.generateTemporaryTableRequest(pDBMS, dbmsVersion));

						DatabaseEntity.addStatementEnd(sqlText, pDBMS, containsMoreStatements, pDelimiter);
						m_sourceTables.add(sourceTabName);
					}
				} catch (PssInternalException exp) {
				}
			}
		return sqlText.toString();
	}

	/**
	 * Returns the DDL of the table only. For MSSQL the table is created as the given partition with a timestamp
	 * constraint for the given period.
	 * 
	 * @param pDBMS
	 *            The SQL syntax (DBMS).
	 * @param dbmsVersion
	 *            The version of the DBMS.
	 * @param pTimeSliceTableExists
	 *            The partitioning flag passed to the partition utility.
	 * @param pDelimiter
	 *            Text delimiter for the DDL. This may be a set of characters or blank space. For example in Oracle this
	 *            is done by using a forward slash at the end of a DDL statement. In SQL Server this is done with a GO
	 *            statement on the next line.
	 * @param pIndentation
	 *            Indentation style to use.
	 * @return DDL to create the table.
	 */
	public String getDBMSSpecificDDLTableOnly(String pDBMS, String dbmsVersion, boolean pTimeSliceTableExists,
			String pDelimiter, String pIndentation, boolean containsMoreStatements, Timestamp start, Timestamp end,
			String partitionLevel, String tableDescription, boolean creatingTableOnly, boolean getSubstitute,
			String upgradeType) throws PssInternalException {

		if (isUpgradeRequired(pDBMS, upgradeType, dbmsVersion) == false)
			return "";
		StringBuffer sqlText = new StringBuffer();

		if (pDBMS.equals("mssql")) {
			if (tableDescription != null)
				partitionName = tableDescription;
			setTimestampColumnConstraint(start, end);
			sqlText.append(super.getDDL(pDBMS, dbmsVersion, pTimeSliceTableExists, pDelimiter, pIndentation,
					containsMoreStatements, tableDescription, creatingTableOnly, upgradeType));
			if (tableDescription == null) {
				// For MSSQL with no description, overwrites the table name right after the fixed
				// 13-character statement prefix with the partition name; this depends on the
				// superclass DDL starting with exactly 13 characters before the name, so changing
				// that prefix moves the replaced range.
				sqlText.replace(13, 13 + getName().length(), getPartitionName());
				sqlText.append(pDelimiter);
			}

		} else
			sqlText.append(super.getDDL(pDBMS, dbmsVersion, pTimeSliceTableExists, pDelimiter, pIndentation,
					containsMoreStatements, tableDescription, creatingTableOnly, upgradeType));

		if (getSubstitute)
			return (DdmlFilesReader.getSubstituted(sqlText.toString()));
		return sqlText.toString();
	}

	/**
	 * returns the partitions specific part of the script
	 * 
	 * @param sqlText
	 * @param dbmsVersion
	 * @param pDelimiter
	 */
	protected void getDBMSSpecificPartitionedViewCreationText(StringBuffer sqlText, String pDBMS, String dbmsVersion,
			String pDelimiter, boolean containsMoreStatements) {
		// Every occurrence of the table name in the script, including inside longer identifiers,
		// is replaced with the partition name before the view over that partition is added.
		int start = sqlText.indexOf(m_name);
		int end;
		while (start > -1) {
			end = start + m_name.length();
			sqlText.replace(start, end, getPartitionName());
			start = sqlText.indexOf(m_name, end);
		}
		sqlText.append(pDelimiter);
		sqlText.append(getDBMSSpecificPartitionedView(pDBMS, dbmsVersion));
		DatabaseEntity.addStatementEnd(sqlText, pDBMS, containsMoreStatements, pDelimiter);
		sqlText.append(updatePartitionRange(pDBMS, dbmsVersion));
		DatabaseEntity.addStatementEnd(sqlText, pDBMS, containsMoreStatements, pDelimiter);
	}

	/**
	 * Returns the DDL to update the partition ranges.
	 * 
	 * @param pDBMS
	 *            The sql syntax.
	 * @param dbmsVersion The version of the DBMS.
	 * @return the DDL
	 */
	private String updatePartitionRange(String pDBMS, String dbmsVersion) {
		if (pDBMS.equals("oracle"))
			return "";
		// The range row always covers the fixed period from startTimeS to endTimeS, with instance
		// 0 and level 10.
		return "INSERT INTO PS_PWPR_PARTITION_RANGE"
				+ " (PWPR_TABLE_NAME,PWPR_PARTITION_NAME, PWPR_START_TIMESTAMP, PWPR_END_TIMESTAMP, PWPR_PWII_ID,"
				+ "PWPR_SUMMARY_LEVEL, PWPR_SUBPARTITION_NAME) VALUES ('" + this.getName() + "','"
				+ this.getPartitionName() + "'," + "convert(datetime,'" + startTimeS + "',120)," + "convert(datetime,'"
				+ endTimeS + "',120),0,10,NULL)";
	}

	/**
	 * sets the range of a timestamp column.
	 * 
	 * @param pStart
	 *            the start of period.
	 * @param pEnd
	 *            the end of period.
	 */
	private void setTimestampColumnConstraint(Timestamp pStart, Timestamp pEnd) {
		TimestampStatisticsColumn col = (TimestampStatisticsColumn) this.getColumn(m_shortcut + "_TIMESTAMP");
		col.setMssqlConstraintStartTime(pStart);
		col.setMssqlConstraintEndTime(pEnd);
	}

 /**
 * Returns the current Table DROP DDL for upgrade based on a specified SQL syntax (DBMS).
 * 
 * @param pDBMS
 *            The SQL syntax (DBMS).
 * @param dbmsVersion
 * 			  The sql version.
 * @param pDelimiter
 *            Text delimiter for the DDL. This may be a set of characters or blank space. For example in Oracle this
 *            is done by using a forward slash at the end of a DDL statement. In SQL Server this is done with a GO
 *            statement on the next line.
 * @param pIndentation
 *            Indentation style to use.
 * @param upgradeType
 *            The upgrade type.
 * @return DROP DDL to delete the Table.
 */
	public String getDropDDLUpgrade(String pDBMS, String dbmsVersion, String pDelimiter, String pIndentation,
			boolean containsMoreStatements, String upgradeType) {
		if (isUpgradeRequired(pDBMS, upgradeType, dbmsVersion) == false)
			return "";
		StringBuffer sqlText = new StringBuffer();
		if (pDBMS.equals("mssql")){
			addDropTableText(sqlText, pDBMS, m_name +"_STAGING", containsMoreStatements, dbmsVersion, pDelimiter);
		}
		else if(pDBMS.equalsIgnoreCase("oracle")){
			addDropTableText(sqlText, pDBMS, getTmpTableName(pDBMS), containsMoreStatements, dbmsVersion, pDelimiter);			
		}
		addDropTableText(sqlText, pDBMS, m_name, containsMoreStatements, dbmsVersion, pDelimiter);			
		sqlText.append(checkForConstraintsFromOtherTables(m_name, pDBMS));
		DatabaseEntity.addStatementEnd(sqlText, pDBMS, containsMoreStatements, pDelimiter);
		if (m_baselineTable != null && !(this instanceof SummaryTable)){
			sqlText.append(pDelimiter);
			sqlText.append(m_baselineTable.getDropDDL(pDBMS, dbmsVersion, pDelimiter, pIndentation, containsMoreStatements,  upgradeType));
		}
		if (m_summaryView != null) {
			sqlText.append(m_summaryView.getDBMSSpecificDropDDL(pDBMS, dbmsVersion, pDelimiter, pIndentation, containsMoreStatements, upgradeType));
		}
		StringBuffer deleteTablesText = new StringBuffer();
		for (int tableIndex = 0; tableIndex < StatisticsTable.controlTables.length; tableIndex++) {
			if (pDBMS.equals("oracle")) {
				deleteTablesText.append(" DELETE FROM " + " ").append(StatisticsTable.controlTables[tableIndex])
				.append(" " + " WHERE ").append(
						StatisticsTable.controlTables[tableIndex].substring(3, 7) + "_TABLE_NAME ")
						.append(" " + " like  '").append(this.m_name).append("%' ").append(pDelimiter);
				DatabaseEntity.addStatementEnd(deleteTablesText, pDBMS, containsMoreStatements, pDelimiter);
			} else if (pDBMS.equals("mssql")) {
				// PS_PWPR_PARTITION_RANGE is skipped for MSSQL
				if (!StatisticsTable.controlTables[tableIndex].equals("PS_PWPR_PARTITION_RANGE")) {
					deleteTablesText.append(" IF OBJECT_ID('")
							.append(StatisticsTable.controlTables[tableIndex]).append("') ")
							.append("IS NOT NULL DELETE FROM  ")
							.append(StatisticsTable.controlTables[tableIndex]).append(" " + " WHERE ")
							.append(StatisticsTable.controlTables[tableIndex].substring(3, 7) + "_TABLE_NAME ")
							.append(" " + " like  '" + this.m_name).append("%' ").append(pDelimiter);
					DatabaseEntity.addStatementEnd(deleteTablesText, pDBMS, containsMoreStatements, pDelimiter);
				}
			}
		}
		sqlText.append(deleteTablesText);
		Table summaryTables[] = this.getSummaryTables();
		if (summaryTables != null){
			for (int i = 0; i < summaryTables.length; i++){
				Table summaryTable = summaryTables[i];
				if (summaryTable != null) {	                
					sqlText.append(summaryTable.getDropDDLUpgrade(pDBMS, dbmsVersion, pDelimiter, pIndentation,
							containsMoreStatements, upgradeType));
				}
			}
		}
		return sqlText.toString();
	}    

	/**
	 * add drop table text if table exists
	 * @param sqlText
	 * @param pDBMS
	 * @param containsMoreStatements
	 * @param dbmsVersion
	 * @param pDelimiter
	 */
	private void addDropTableText(StringBuffer sqlText, String pDBMS, String tableName, boolean containsMoreStatements, String dbmsVersion, String pDelimiter) {
		if (pDBMS.equals("mssql")){		
			sqlText.append(" IF OBJECT_ID('"+tableName+"') IS NOT NULL DROP TABLE "+ tableName);
		}
		else if(pDBMS.equalsIgnoreCase("oracle")){
			sqlText.append("DROP TABLE "+tableName);
		}	
		DatabaseEntity.addStatementEnd(sqlText, pDBMS, containsMoreStatements, pDelimiter);	
	}  

	/**
	 * Returns the current Table DROP DDL based on a specified SQL syntax (DBMS).
	 * 
	 * @param pDBMS
	 *            The SQL syntax (DBMS).
	 * @param dbmsVersion
	 * 			  The sql version.
	 * @param pDelimiter
	 *            Text delimiter for the DDL. This may be a set of characters or blank space. For example in Oracle this
	 *            is done by using a forward slash at the end of a DDL statement. In SQL Server this is done with a GO
	 *            statement on the next line.
	 * @param pIndentation
	 *            Indentation style to use.
	 * @param upgradeType
	 *            The upgrade type.
	 * @return DROP DDL to delete the Table.
	 */
	public String getDropDDL(String pDBMS, String dbmsVersion, String pDelimiter, String pIndentation,
			boolean containsMoreStatements, String upgradeType) {
		if (isUpgradeRequired(pDBMS, upgradeType, dbmsVersion) == false)
			return "";

		StringBuffer sqlText;

		if (pDBMS.equals("mssql")) {
			String stagingTable = m_name+"_STAGING";
			// On MSSQL the staging table is dropped first, then constraints from other tables,
			// before the table itself later.
			sqlText = new StringBuffer(" IF OBJECT_ID('"+stagingTable+"') IS NOT NULL ");
			sqlText.append("DROP TABLE "+ stagingTable);
			DatabaseEntity.addStatementEnd(sqlText, pDBMS, containsMoreStatements, pDelimiter);
			sqlText.append(checkForConstraintsFromOtherTables(m_name, pDBMS));
			DatabaseEntity.addStatementEnd(sqlText, pDBMS, containsMoreStatements, pDelimiter);
		}
		else
		{
			sqlText = new StringBuffer();
			sqlText.append(checkForConstraintsFromOtherTables(m_name, pDBMS));
			DatabaseEntity.addStatementEnd(sqlText, pDBMS, containsMoreStatements, pDelimiter);
			sqlText.append("DROP TABLE "+ m_name);
			DatabaseEntity.addStatementEnd(sqlText, pDBMS, containsMoreStatements, pDelimiter);
		}

		// A statement end is added again after either branch, so the script may hold an empty
		// statement here.
		DatabaseEntity.addStatementEnd(sqlText, pDBMS, containsMoreStatements, pDelimiter);
		if (m_baselineTable != null && !(this instanceof SummaryTable)){
			sqlText.append(pDelimiter);
			sqlText.append(m_baselineTable.getDropDDL(pDBMS, dbmsVersion, pDelimiter, pIndentation, containsMoreStatements,  upgradeType));
		}
		if (m_summaryView != null) {
			sqlText.append(m_summaryView.getDBMSSpecificDropDDL(pDBMS, dbmsVersion, pDelimiter, pIndentation, containsMoreStatements, upgradeType));
		}
		if (pDBMS.equalsIgnoreCase("oracle")){
			sqlText.append("DROP TABLE "+getTmpTableName(pDBMS));			
		}	
		DatabaseEntity.addStatementEnd(sqlText, pDBMS, containsMoreStatements, pDelimiter);

		// Drop the table itself in MSSQL
		sqlText.append(getDBMSSpecificDropPartitionTablePLSQL(pDBMS, dbmsVersion, pDelimiter, containsMoreStatements,
				this.getName()));

		StringBuffer deleteTablesText = new StringBuffer();
		for (int tableIndex = 0; tableIndex < StatisticsTable.controlTables.length; tableIndex++) {
			if (pDBMS.equals("oracle")) {
				deleteTablesText.append(" DELETE FROM " + " ").append(StatisticsTable.controlTables[tableIndex])
				.append(" " + " WHERE ").append(
						StatisticsTable.controlTables[tableIndex].substring(3, 7) + "_TABLE_NAME ")
						.append(" " + " like  '").append(this.m_name).append("%' ").append(pDelimiter);
				DatabaseEntity.addStatementEnd(deleteTablesText, pDBMS, containsMoreStatements, pDelimiter);
			} else if (pDBMS.equals("mssql")) {
				// PS_PWPR_PARTITION_RANGE is skipped for MSSQL
				if (!StatisticsTable.controlTables[tableIndex].equals("PS_PWPR_PARTITION_RANGE")) {
					deleteTablesText.append(" IF OBJECT_ID('")
							.append(StatisticsTable.controlTables[tableIndex]).append("') ")
							.append("IS NOT NULL DELETE FROM  ")
							.append(StatisticsTable.controlTables[tableIndex]).append(" " + " WHERE ")
							.append(StatisticsTable.controlTables[tableIndex].substring(3, 7) + "_TABLE_NAME ")
							.append(" " + " like  '" + this.m_name).append("%' ").append(pDelimiter);
					DatabaseEntity.addStatementEnd(deleteTablesText, pDBMS, containsMoreStatements, pDelimiter);
				}
			}
		}
		sqlText.append(deleteTablesText);
		Table summaryTables[] = this.getSummaryTables();
		if (summaryTables != null){
			for (int i = 0; i < summaryTables.length; i++){
				Table summaryTable = summaryTables[i];
				if (summaryTable != null) {	                
					sqlText.append(summaryTable.getDropDDL(pDBMS, dbmsVersion, pDelimiter, pIndentation,
							containsMoreStatements, upgradeType));
				}
			}
		}

		// drop partition function and scheme
		if (pDBMS.equals("mssql")){
			sqlText.append(PartitionUtilitySQLServer.getPSDropStmt(pDBMS, dbmsVersion, this.getName(), pDelimiter,
					pIndentation, containsMoreStatements));
			sqlText.append(PartitionUtilitySQLServer.getPFDropStmt(pDBMS, dbmsVersion, this.getName(), pDelimiter,
					pIndentation, containsMoreStatements));
		}
		return sqlText.toString();
	}

	/**
	 * Returns the DDL dropping the table in MSSQL if it exists.
	 * 
	 * @param pDBMS
	 *            The sql syntax.
	 * @param dbmsVersion The version of the DBMS.
	 * @return the DDL for dropping.
	 */
	private Object getDBMSSpecificDropPartitionTablePLSQL(String pDBMS, String dbmsVersion, String pDelimiter,
			boolean containsMoreStatements, String name) {
		StringBuffer sqlText = new StringBuffer("");
		if (pDBMS.equals("mssql")) {
			sqlText.append("IF OBJECT_ID('" + this.getName() + "') IS NOT NULL DROP TABLE " + this.getName());
			DatabaseEntity.addStatementEnd(sqlText, pDBMS, containsMoreStatements, pDelimiter);
		}
		return sqlText.toString();
	}

	/**
	 * Returns the baseline table if one exists.
	 * 
	 * @return The baseline table.
	 */
	public Table getBaselineTable() {
		return m_baselineTable;
	}

	/**
	 * Returns the table type.
	 * 
	 * @return The table type.
	 */
	public String getTableType() {
		return "STATISTICS";
	}

	/**
	 * Returns the state of the ignore on load attribute for the table.
	 * 
	 * @return The state.
	 */
	public boolean getIgnoreOnLoad() {
		return m_ignoreOnLoad;
	}

	/**
	 * Sets the application product (product-id) the table belongs to.
	 * 
	 * @param pProduct
	 *            The product change to set.
	 */
	public void setProduct(String pProduct) {
		super.setProduct(pProduct);
		if (m_baselineTable != null) {
			m_baselineTable.setProduct(pProduct);
		}
		if (m_summaryLevelTables != null) {
			for (int i = 0; i < m_summaryLevelTables.length; i++) {
				if (m_summaryLevelTables[i] != null) {
					((SummaryTable) m_summaryLevelTables[i]).setProduct(pProduct);
				}
			}
		}
	}

	/**
	 * returns the columns name + type.
	 * 
	 * @return string of the columns with their class.
	 */
	public Properties getColumnsType() {
		// Every column is cast to StatisticableColumn; a plain column would throw here.
		Properties cols = new Properties();
		for (int colCounter = 0; colCounter < this.m_columns.size(); colCounter++) {
			cols.setProperty(m_columns.get(colCounter).getName(),
					((StatisticableColumn) m_columns.get(colCounter)).getType());
		}
		return cols;
	}

	/**
	 * Returns the columns that have a baseline-value attribute.
	 * 
	 * @return List of the columns with a baseline value.
	 */
	public List<Column> getBaselinesWhereColumns() {
		ArrayList<Column> cols = new ArrayList<Column>();
		for (int colCounter = 0; colCounter < this.m_columns.size(); colCounter++) {
			String baselineVal = (m_columns.get(colCounter)).getBaselineValue();
			if (baselineVal != null) {
				cols.add(m_columns.get(colCounter));
			}
		}
		return cols;
	}

	/**
	 * Returns the numeric value of a summary level according to the literal.
	 * 
	 * @param pLevelLiteral
	 *            The literal.
	 * @return The enum value of the literal.
	 */
	public static int getLevelEnum(String pLevelLiteral) {
		for (int i = 0; i < SUMMARY_LITERALS.length; i++) {
			if (SUMMARY_LITERALS[i].equalsIgnoreCase(pLevelLiteral)) {
				return SUMMERY_LEVEL_ENUMS[i];
			}
		}
		return -1;
	}

	/**
	 * Returns the numeric value of a summary level according to the literal for FS.
	 * 
	 * @param pLevelLiteral
	 *            The literal.
	 * @return The enum value of the literal.
	 */
	public static int getLevelEnumFS(String pLevelLiteral) {
		for (int i = 0; i < SUMMARY_LITERALS_FORESIGHT.length; i++) {
			if (SUMMARY_LITERALS_FORESIGHT[i].equalsIgnoreCase(pLevelLiteral)) {
				return SUMMERY_LEVEL_ENUMS_FORESIGHT[i];
			}
		}
		return -1;
	}

	/**
	 * Returns the summary level literal according to the numeric value.
	 * 
	 * @param pLevelEnum
	 *            The numeric value.
	 * @return The literal.
	 */
	public static String getLevelString(int pLevelEnum) {
		for (int i = 0; i < StatisticsTable.SUMMERY_LEVEL_ENUMS.length; i++) {
			if (StatisticsTable.SUMMERY_LEVEL_ENUMS[i] == pLevelEnum) {
				return SUMMARY_LITERALS[i];
			}
		}
		return null;
	}

	/**
	 * Returns the summary level literal according to the numeric value for FS.
	 * 
	 * @param pLevelEnum
	 *            The numeric value.
	 * @return The literal.
	 */
	public static String getLevelStringFS(int pLevelEnum) {
		for (int i = 0; i < StatisticsTable.SUMMERY_LEVEL_ENUMS_FORESIGHT.length; i++) {
			if (SUMMERY_LEVEL_ENUMS_FORESIGHT[i] == pLevelEnum) {
				return SUMMARY_LITERALS_FORESIGHT[i];
			}
		}
		return null;
	}

	/**
	 * Returns the partition level according to the level enum.
	 * 
	 * @param pLevelEnum
	 *            The level enum.
	 * @return the partition literal.
	 */
	public static String getPartitionLevel(int pLevelEnum) {
		for (int i = 0; i < SUMMERY_LEVEL_ENUMS.length; i++) {
			if (SUMMERY_LEVEL_ENUMS[i] == pLevelEnum) {
				return PARTITIONS_FOR_SUMMARY[i];
			}
		}
		return null;
	}

	/**
	 * Returns the readable name of the numeric value.
	 * 
	 * @param pLevelEnum
	 *            The numeric value.
	 * @return The name.
	 */
	public static String getLevelName(int pLevelEnum) {
		for (int i = 0; i < StatisticsTable.SUMMERY_LEVEL_ENUMS.length; i++) {
			if (StatisticsTable.SUMMERY_LEVEL_ENUMS[i] == pLevelEnum) {
				return SUMMARY_LEVELS_NAMES[i];
			}
		}
		return null;
	}

	/**
	 * Gets the next summary level literal according to the inputed literal.
	 * 
	 * @param pLevelLiteral
	 *            The inputed literal.
	 * @return The next summary level literal.
	 * @throws ArrayIndexOutOfBoundsException
	 *             Exception thrown in case there is no such summary level.
	 */
	public static String getNextSummaryLevel(String pLevelLiteral) throws ArrayIndexOutOfBoundsException {
		for (int i = 0; i < SUMMARY_LITERALS.length; i++) {
			if (SUMMARY_LITERALS[i].equalsIgnoreCase(pLevelLiteral)) {
				try {
					// The last level has no next one and returns null; an unknown literal also
					// returns null.
					return SUMMARY_LITERALS[i + 1];
				} catch (ArrayIndexOutOfBoundsException e) {
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * Gets the previous summary level literal according to the inputed literal.
	 * 
	 * @param pLevelLiteral
	 *            The inputed literal.
	 * @return The previous summary level literal.
	 * @throws ArrayIndexOutOfBoundsException
	 *             Exception thrown in case there is no such summary level.
	 */
	public static String getPrevSummaryLevel(String pLevelLiteral) throws ArrayIndexOutOfBoundsException {
		for (int i = SUMMARY_LITERALS.length - 1; i >= 0; i--) {
			if (SUMMARY_LITERALS[i].equalsIgnoreCase(pLevelLiteral)) {
				try {
					// The first level has no previous one and returns null.
					return SUMMARY_LITERALS[i - 1];
				} catch (ArrayIndexOutOfBoundsException e) {
					return null;
				}

			}
		}
		return null;
	}

	/**
	 * Gets the partition name.
	 * 
	 * @return The partition name.
	 */
	public String getPartitionName() {
		return partitionName;
	}

	/**
	 * builds the per db part of the text for the Partitioned view
	 * 
	 * @param pDBMS
	 *            the database type
	 * @param dbmsVersion
	 *            the version of the database
	 */
	protected String getDBMSSpecificPartitionedView(String pDBMS, String dbmsVersion) {
		if (pDBMS.equals("oracle"))
			return "";
		return "CREATE VIEW " + this.getName() + " AS SELECT * FROM " + this.getPartitionName();
	}

	/**
	 * returns the primary key statement.
	 * 
	 * @param pDBMS
	 *            the database type
	 * @param dbmsVersion
	 *            the version of the database
	 * @param tableNameToCreate
	 *            the name of the table or partition
	 */
	public String addPrimaryKey(String pDBMS, String dbmsVersion, String tableNameToCreate) {
		if (pDBMS.equals("oracle"))
			return "";
		String instanceAddition = "";
		if (getTableType().equals("ENVIRONMENT") == false) {
			instanceAddition = getShortcut() + "_PWII_INSTANCE_ID ASC" + ", ";
		}

		// These tables add locale and application server keys to the key, so rows differing only
		// there stay distinct.
		if (this.getName().startsWith("PW_SPVS_AVAIL_STAT_LS_"))
			// primary key of PW_SPVS_AVAIL_STAT_LS tables in mssql:
			// instance+RECIVED_TIMESTAMP+TIMESTAMP+LOCALE_KEY+APPSVR_KEY
			return ",CONSTRAINT IW_" + tableNameToCreate + "_PK1_"
					+ getLevelLiteral(getName()) + " PRIMARY KEY NONCLUSTERED (" + instanceAddition + getShortcut()
					+ "_RECIEVED_TIMESTAMP" + " ASC, " + getShortcut() + "_TIMESTAMP" + " ASC ,"
					+ getShortcut() + "_LOCALE_KEY ASC, " + getShortcut() + "_APPSVR_KEY ASC " + " ) "
					+ "WITH (IGNORE_DUP_KEY = ON) ";
		else
			return ",CONSTRAINT IW_" + tableNameToCreate + "_PK1_"
					+ getLevelLiteral(getName()) + " PRIMARY KEY NONCLUSTERED (" + instanceAddition + getShortcut()
					+ "_RECIEVED_TIMESTAMP" + " ASC, " + getShortcut() + "_TIMESTAMP" + " ASC " + " ) "
					+ "WITH (IGNORE_DUP_KEY = ON) ";
	}

	/**
	 * returns the add non clustred index on summary tables
	 * 
	 * @param pDBMS
	 *            the database type
	 * @param dbmsVersion
	 *            the version of the database
	 */
	public String addIndexForSummary(String pDBMS, String dbmsVersion, String tableNameToCreate) {
		if (pDBMS.equals("oracle"))
			return "";
		String instanceAddition = "";
		boolean isEnvColumnExists = false;
		if (getTableType().equals("ENVIRONMENT") == false) {
			instanceAddition = getShortcut() + "_PWII_INSTANCE_ID ASC" + ", \n";
		} else {
			// Environment tables are indexed by the environment column when it exists
			for (int i = 0; i < m_columns.size(); i++) {
				Column c = m_columns.get(i);
				if (c.getName().equals(this.getEnvColumnName())) {
					isEnvColumnExists = true;
				}
			}

			if (isEnvColumnExists) {				
				instanceAddition = getEnvColumnName() + " ASC" + ", \n";
			}
		}
		
		

		String levelLiteral = getLevelLiteral(getName());

		String shortcut = getShortcut();

		String result = "IF NOT EXISTS (SELECT name FROM sys.indexes where name =  " + "'IW_"
				+ tableNameToCreate + StatisticsTable.NCI + levelLiteral + "') \n"
				+ "CREATE NONCLUSTERED INDEX IW_" + tableNameToCreate + StatisticsTable.NCI + levelLiteral
				+ " ON " + tableNameToCreate + "(" + " \n" + instanceAddition + shortcut
				+ "_RECIEVED_TIMESTAMP" + " ASC, \n" + shortcut + "_TIMESTAMP" + " ASC ";

		if (this.getName().startsWith("PW_SPVS_AVAIL_STAT_LS_")) {
			result = result + ", \n" + shortcut + "_LOCALE_KEY ASC" + ", \n" + shortcut + "_APPSVR_KEY ASC ";
		}
		result = result + ")";
		return result;
	}

	/**
	 * returns the drop of non clustred index on the summary tables
	 * 
	 * @param pDBMS
	 *            the database type
	 * @param dbmsVersion
	 *            the version of the database
	 */
	public String dropIndexForSummary(String pDBMS, String dbmsVersion, String tableNameToCreate) {
		return "DROP INDEX " + tableNameToCreate + "." + "IW_" + tableNameToCreate + StatisticsTable.NCI
				+ getLevelLiteral(getName());
	}

	/**
	 * returns the drop primary key statement.
	 * 
	 * @param pDBMS
	 *            the database type
	 * @param dbmsVersion
	 *            the version of the database
	 * @param tableNameToCreate
	 *            the name of the table or partition
	 */
	public String dropPrimaryKey(String pDBMS, String dbmsVersion, String tableNameToCreate) {
		if (pDBMS.equals("oracle"))
			return "";
		StringBuffer sqlText = new StringBuffer(addPrimaryKey(pDBMS, dbmsVersion, tableNameToCreate));
		// Replaces the leading comma of the ",CONSTRAINT ..." text from addPrimaryKey with the
		// ALTER TABLE ... DROP prefix, so addPrimaryKey must keep that single leading comma.
		sqlText.replace(0, 1, "ALTER TABLE " + tableNameToCreate + " DROP ");
		int start = sqlText.indexOf("PRIMARY KEY");
		int end = sqlText.length();
		// Cuts everything from "PRIMARY KEY" to the end, leaving "ALTER TABLE t DROP CONSTRAINT
		// name ", because DROP needs only the constraint name and no column list.
		sqlText.replace(start, end, "");
		sqlText.append("\n");
		return sqlText.toString();
	}

	/**
	 * returns the create primary key statement.
	 * 
	 * @param pDBMS
	 *            the database type
	 * @param dbmsVersion
	 *            the version of the database
	 * @param tableNameToCreate
	 *            the name of the table or partition
	 */
	public String createPrimaryKey(String pDBMS, String dbmsVersion, String tableNameToCreate) {
		if (pDBMS.equals("oracle"))
			return "";
		StringBuffer sqlText = new StringBuffer(addPrimaryKey(pDBMS, dbmsVersion, tableNameToCreate));
		if (sqlText.length() == 0)
			return "";
		// Same leading-comma replacement as in dropPrimaryKey, here keeping the full constraint
		// body so it becomes an ADD statement.
		sqlText.replace(0, 1, "ALTER TABLE " + tableNameToCreate + " ADD ");
		sqlText.append("\n");
		return sqlText.toString();
	}

	/**
	 * gets the partition scheme name.
	 * 
	 * @return
	 */
	public String getPartitionSchemeName() {
		return this.getName() + "_PARTITION_SCHEMA";
	}

	/**
	 * gets the partition function name.
	 * 
	 * @return
	 */
	public String getPartitionFunctionName() {
		return this.getName() + "_PARTITION_FUNC";
	}

	/**
	 * gets the partition statement to be added to the create statement.
	 * Use only for composite partition
	 * 
	 * @return
	 */
	protected String getSqlPartitionStatement() {
		StringBuffer sqlText = new StringBuffer("");
		sqlText.append(" on ");
		sqlText.append(getPartitionSchemeName());
		sqlText.append(" (");
		sqlText.append(getShortcut());
		sqlText.append("_TIMESTAMP) ");
		return sqlText.toString();
	}

	/**
	 * 
	 * Returns all the summary levels tables of the statistic table.
	 * 
	 * @return The summary levels tables.
	 */
	public StatisticsTable[] getSummaryTables() {
		return m_summaryLevelTables;
	}

	/**
	 * Sets the QUERY inorder to create view for HOURLY summary.
	 * 
	 * @param pChild
	 *            : Element for the summary table.
	 */

	protected void setHourlySummaryView(Element pChild) {

		Element summaryViewElement = new Element("view-definition");

		summaryViewElement.setAttribute("name", pChild.getAttributeValue("name"));

		String view_header = "";

		for (int i = 0; i < m_columns.size(); i++) {
			StatisticableColumn c = (StatisticableColumn) m_columns.get(i);
			view_header = view_header + c.getName() + " ";
		}

		summaryViewElement.setAttribute("view-columns", view_header);
		String select_header = "SELECT ";

		for (int i = 0; i < m_columns.size(); i++) {
			if (i > 0)
				select_header = select_header + ",";
			StatisticableColumn c = (StatisticableColumn) m_columns.get(i);
			String type = c.getType();
			String colName = c.getName();
			// SUM columns except the minutes count are divided by the minutes count so the view
			// shows per-minute averages.
			if (type.equals("SUM") && (!colName.equals(m_shortcut + "_MINUTES_COUNT_SUM")))
				select_header = select_header + colName + "/" + m_shortcut + "_MINUTES_COUNT_SUM ";
			else
				select_header = select_header + colName + " ";
		}
		summaryViewElement.setAttribute("as-query", select_header + " FROM " + this.m_name + " ");
		summaryViewElement.setAttribute("type", "STATISTICS");

		m_summaryView = new StatisticsView(summaryViewElement);

	}

	/**
	 * Returns the next level summary table name for a statistics table or null if there is no such summary level.
	 * 
	 * @return The next level summary table name.
	 */
	public String getNextLevelTableName() {
		if (this.getSummaryLevelTables() != null) {
			// Stops before the last slot, so a summary defined only at the last level is never
			// returned as the next level.
			for (int i = 0; i < this.getSummaryLevelTables().length - 1; i++) {
				if (this.getSummaryLevelTables()[i] != null) {
					return this.getSummaryLevelTables()[i].getName();
				}
			}
		}
		return null;
	}

	/**
	 * 
	 * Returns the next level summary table name for current table or null if there is no next level summary level
	 * table.
	 * 
	 * @param pCurrentTableName
	 *            The current table name.
	 * @return The next summary level table name else return <code>null</code> if there
	 *         is no such table.
	 */
	public String getNextLevelTableName(String pCurrentTableName) {
		if (pCurrentTableName == null) {
			return null;
		}
		if (this.getSummaryLevelTables() != null) {
			for (int i = 0; i < this.getSummaryLevelTables().length - 1; i++) {
				if (this.getSummaryLevelTables()[i] != null) {
					if (this.getName().equals(pCurrentTableName)) {
						return this.getSummaryLevelTables()[i].getName();
					} else if (this.getSummaryLevelTables()[i].getName().equals(pCurrentTableName)) {
						// Skips empty slots after the matched level; i is bounded by length - 1
						// before i + 1 is read, so the last level returns null instead of
						// overrunning the array.
						while (this.getSummaryLevelTables()[i + 1] == null) {
							i++;
							if (i == this.getSummaryLevelTables().length - 1) {
								return null;
							}
						}
						return this.getSummaryLevelTables()[i + 1].getName();
					}
				}
			}
		}
		return null;
	}

	/**
	 * Returns the previous level summary table name for current table or null if current table is the statistics table.
	 * 
	 * @param pCurrentLevelTableName
	 *            The current table name.
	 * @return The previous summary level table name else return <code>null</code> if
	 *         currentLevelTableName equals the base table name.
	 */
	public String getPreviousLevelTableName(String pCurrentLevelTableName) {
		if (pCurrentLevelTableName == null || pCurrentLevelTableName.equals(this.getName())) {
			return null;
		}

		// if Monthly, return daily table name
		if (pCurrentLevelTableName.endsWith("_" + MONTH)) {
			// Monthly tables always map back to the daily table by swapping the final suffix, e.g.
			// PW_ABCD_X_M gives PW_ABCD_X_D, without checking whether a daily table is defined.
			return (pCurrentLevelTableName.substring(0, pCurrentLevelTableName.lastIndexOf("_")) + "_" + DAY);
		}
		if (this.getSummaryLevelTables() != null) {
			for (int i = this.getSummaryLevelTables().length - 1; i > 0; i--) {
				if (this.getSummaryLevelTables()[i] != null
						&& this.getSummaryLevelTables()[i].getName().equals(pCurrentLevelTableName)) {
					while (this.getSummaryLevelTables()[i - 1] == null) {
						// Walks down past missing levels; reaching slot 0 returns the base table
						// name, so a table whose lower levels are all absent rolls up from the
						// base table.
						if (--i == 0) {
							return this.getName();
						}
					}
					return this.getSummaryLevelTables()[i - 1].getName();
				}
			}
		}
		return null;
	}

	/**
	 * Returns the summary level tables.
	 * 
	 * @return The summary level tables.
	 */
	public Table[] getSummaryLevelTables() {
		return m_summaryLevelTables;
	}

	/**
	 * Returns the enum level of summary table.
	 * 
	 * @param pTableName
	 *            The table name.
	 * @return the level of the table.
	 */
	public static int getEnumSummaryLevel(String pTableName) {
		// Extract the level from the table name.

		String level = pTableName.substring(pTableName.lastIndexOf("_") + 1);
		return StatisticsTable.getLevelEnum(level);
	}

	/**
	 * Used to create the table space in mssql
	 * 
	 */
	protected String getTableTypeElementName() {
		return "stats-fg-name";
	}

	/**
	 * Returns the current table's tablespace.
	 * 
	 * @param pDBMS
	 *            The SQL syntax (DBMS).
	 * @param version
	 *            The version of the DBMS.
	 * @param pTimeSliceTableExists
	 *            The partitioning flag passed to the partition utility.
	 * @return Tablespace component of the Table.
	 */
	public String getTablespace(String pDBMS, String version, boolean pTimeSliceTableExists) {
		if (pDBMS.equalsIgnoreCase("mssql") == false)
			return super.getTablespace(pDBMS, version, pTimeSliceTableExists);
		else if (PartitionUtilitySQLServer.isCompositePartition(version, pDBMS, pTimeSliceTableExists)) {
			// Composite partitioned MSSQL tables get no tablespace clause since the partition
			// scheme places them.
			if (pDBMS.equalsIgnoreCase("mssql"))
				return "";
		}
		return super.getTablespace(pDBMS, version, pTimeSliceTableExists);
	}

	/**
	 * Returns the DDL for renaming the table, including the updates of the control tables.
	 * 
	 * @param pDbms
	 *            The DBMS.
	 * @param dbmsVersion
	 *            The version of the DBMS.
	 * @param containsMoreStatements
	 *            tells if there are more statements.
	 * @return ddl script of the change.
	 * @throws PssInternalException
	 */
	protected String upgradeChangeName(String pDbms, String dbmsVersion, boolean pTimeSliceTableExists,
			String pDelimiter, String pIndentation, boolean containsMoreStatements, Object attribs, boolean oldPrimaryKey,
			String crYYYY) throws PssInternalException {
		StringBuffer sqlText = new StringBuffer();
		sqlText.append(super.upgradeChangeName(pDbms, dbmsVersion, pTimeSliceTableExists, pDelimiter, pIndentation,
				containsMoreStatements, attribs, oldPrimaryKey, crYYYY));
		// Only the prefix before the last underscore is replaced, so one UPDATE renames rows of
		// the base table and all its summary levels.
		String oldPrefix = getNameWithoutSummaryLevel(getOldName());
		String newPrefix = getNameWithoutSummaryLevel(getName());

		if (pDbms.equalsIgnoreCase("oracle")) {
			// update PS_PWPR_PARTITION_RANGE control table
			// to update the new partition table name
			sqlText.append("UPDATE PS_PWPR_PARTITION_RANGE "
					+ "SET PWPR_TABLE_NAME = REPLACE(PWPR_TABLE_NAME,'" + oldPrefix + "','" + newPrefix
					+ "') " + "where PWPR_TABLE_NAME like '" + oldPrefix + "%'\n");
			DatabaseEntity.addStatementEnd(sqlText, pDbms, containsMoreStatements, pDelimiter);
		}

		// create the partition function and the partition scheme (mssql only)
		this.createPartitionFunctionAndSchema(pDbms, dbmsVersion, pTimeSliceTableExists, pDelimiter,
				pIndentation, containsMoreStatements, sqlText);

		sqlText.append("UPDATE PS_PWTR_TABLE_RANGE " + "SET PWTR_TABLE_NAME = REPLACE(PWTR_TABLE_NAME,'"
				+ oldPrefix + "','" + newPrefix + "') " + "where PWTR_TABLE_NAME like '" + oldPrefix + "%'\n");
		DatabaseEntity.addStatementEnd(sqlText, pDbms, containsMoreStatements, pDelimiter);

		sqlText.append("UPDATE PS_PWSC_SUMMARY_CONTROLLER "
				+ "SET PWSC_TABLE_NAME = REPLACE(PWSC_TABLE_NAME,'" + oldPrefix + "','" + newPrefix + "') "
				+ "where PWSC_TABLE_NAME like '" + oldPrefix + "%'\n");
		DatabaseEntity.addStatementEnd(sqlText, pDbms, containsMoreStatements, pDelimiter);

		return sqlText.toString();

	}

	/**
	 * Returns the name without summary level, e.g. x_y for x_y_S.
	 * 
	 * @param name
	 * @return
	 * @throws PssInternalException
	 */
	private String getNameWithoutSummaryLevel(String name) throws PssInternalException {
		int pos = name.lastIndexOf('_');
		if (pos == -1) {
			// A name without an underscore cannot carry a level suffix and stops the rename.
			throw new InfraException(null, "unable to find summary level in " + name);
		}
		String result = name.substring(0, pos);
		return result;

	}

	/**
	 * Returns the current Table UPGRADE DDL based on a specified SQL syntax (DBMS) and table column configuration.
	 * 
	 * @param pDBMS
	 *            The SQL syntax (DBMS).
	 * @param dbmsVersion
	 *            The version of the DBMS.
	 * @param pTimeSliceTableExists
	 *            The partitioning flag passed to the partition utility.
	 * @param pDelimiter
	 *            Text delimiter for the DDL. This may be a set of characters or blank space. For example in Oracle this
	 *            is done by using a forward slash at the end of a DDL statement. In SQL Server this is done with a GO
	 *            statement on the next line.
	 * @param pIndentation
	 *            Indentation style to use.
	 * @param oldTable
	 *            The old table definition so definitions can be compared and incremental changes can be created. If
	 *            it is NULL the full DDL of the table is returned.
	 * @return DDL to upgrade the table.
	 * @throws PssInternalException
	 *             for errors where internal consistency has been violated.
	 */
	public String getUpgradeDDL(String pDBMS, String dbmsVersion, boolean pTimeSliceTableExists, String pDelimiter,
			String pIndentation, boolean containsMoreStatements, String upgradeType,
			boolean onlyCreateTableDdl, Table oldTable, ArrayList<Index> upgradeIndices) throws PssInternalException {
		if (isUpgradeRequired(pDBMS, upgradeType, dbmsVersion) == false)
			return "";
		if (oldTable == null) // this is a new table, no ALTERs to create.
			return getDDL(pDBMS, dbmsVersion, pTimeSliceTableExists, pDelimiter, pIndentation,
					containsMoreStatements, null, onlyCreateTableDdl, upgradeType);
		// An old definition of another table class yields no upgrade script.
		if(!(oldTable instanceof StatisticsTable)){
			return "";
		}
		StatisticsTable olsStatisticTab = (StatisticsTable)oldTable;
		StringBuffer sqlText = new StringBuffer();

		// super class create upgrade script
		sqlText.append(super.getUpgradeDDL(pDBMS, dbmsVersion, pTimeSliceTableExists, pDelimiter, pIndentation,
				containsMoreStatements, upgradeType, onlyCreateTableDdl, olsStatisticTab, upgradeIndices));

		if(!onlyCreateTableDdl)
		{
			recreateStagingTable(pDBMS, dbmsVersion, pTimeSliceTableExists, pDelimiter, pIndentation,
					containsMoreStatements, upgradeType, onlyCreateTableDdl, sqlText);
			if (m_summaryLevelTables != null) {
				for (int currentLevel = 1; currentLevel < m_summaryLevelTables.length; currentLevel++) {
					if (m_summaryLevelTables[currentLevel] != null) {
						Table summaryLevelTable = m_summaryLevelTables[currentLevel];
						String tableName;
						// Looks up the old summary by its old name when renamed, so a renamed
						// level is upgraded rather than dropped and created.
						if(summaryLevelTable.isChangedName){
							tableName = summaryLevelTable.getOldName();
						}else{
							tableName = summaryLevelTable.getName();
						}
						Table oldSummaryLevelTable = olsStatisticTab.getSummaryTable(tableName);

						sqlText.append(summaryLevelTable.getUpgradeDDL(pDBMS, dbmsVersion, pTimeSliceTableExists,
								pDelimiter, pIndentation, containsMoreStatements, upgradeType, onlyCreateTableDdl,
								oldSummaryLevelTable, upgradeIndices));
						if(oldSummaryLevelTable != null){
							// Marks matched old levels so the following loop drops only levels
							// missing from the new definition.
							oldSummaryLevelTable.setOldTableToBeDroppedInUpgrade(false);
						}
					}
				}

				for (int currentTable = 0; currentTable < olsStatisticTab.getSummaryLevelTables().length; currentTable++) {
					Table oldT = (olsStatisticTab.getSummaryLevelTables())[currentTable];
					if (oldT != null && oldT.getOldElementToBeDroppedInUpgrade()) {
						sqlText.append(oldT.getDropDDL(pDBMS, dbmsVersion, pDelimiter, pIndentation,
								containsMoreStatements, upgradeType));
					}
				}
			}

			Table oldBaselineTab = olsStatisticTab.getBaselineTable();
			if (m_baselineTable != null) {
				sqlText.append(m_baselineTable.getUpgradeDDL(pDBMS, dbmsVersion, pTimeSliceTableExists, pDelimiter,
						pIndentation, containsMoreStatements, upgradeType, onlyCreateTableDdl, oldBaselineTab, upgradeIndices));
			}
			// A baseline present only in the old definition is dropped.
			if(m_baselineTable == null && oldBaselineTab != null){
				sqlText.append(oldBaselineTab.getDropDDL(pDBMS, dbmsVersion, pDelimiter, pIndentation,
						containsMoreStatements, upgradeType));
			}

		}
		// Upgrading the summary view if there is one
		if (m_summaryView != null) {
			View oldView;
			if(oldTable instanceof StatisticsTable){
				oldView = ((StatisticsTable)oldTable).m_summaryView;
			}else{
				oldView = null;
			}
			sqlText.append(pDelimiter);
			sqlText.append(m_summaryView
					.getDBMSSpecificUpgradeDDL(pDBMS, dbmsVersion, pTimeSliceTableExists,
							pDelimiter, pIndentation, containsMoreStatements, upgradeType, oldView));
		}

		//dropping temporery table for upgrade for oracle
		if (!sqlText.toString().equals("") && this.getIsLoadLevelTab() && pDBMS.equalsIgnoreCase("oracle")) {
			sqlText.append("DROP TABLE "+getTmpTableName(pDBMS, false));
			DatabaseEntity.addStatementEnd(sqlText, pDBMS, containsMoreStatements, pDelimiter);
		}

		if (m_sourceTable != null && pDBMS.equalsIgnoreCase("oracle") ) {
			// Source table.
			try {
				String sourceTabName = m_sourceTable.getPrevName();
				if (sourceTabName == null)
					sourceTabName = m_sourceTable.getName();
				if (!m_sourceTables.contains(sourceTabName)) {               
					sqlText.append("DROP TABLE "+m_sourceTable.getTmpTableName(pDBMS, false));
					DatabaseEntity.addStatementEnd(sqlText, pDBMS, containsMoreStatements, pDelimiter);
					sqlText.append(m_sourceTable.generateTemporaryTableRequest(pDBMS, dbmsVersion));
					DatabaseEntity.addStatementEnd(sqlText, pDBMS, containsMoreStatements, pDelimiter);
					m_sourceTables.add(sourceTabName);
				}
			} catch (PssInternalException exp) {
			}
		}
		return sqlText.toString();
	}

	/**
	 * MSSQL only: the staging table is dropped and recreated with the table's own columns, using
	 * the staging name as the description.
	 */
	private void recreateStagingTable(String pDBMS, String dbmsVersion, boolean pTimeSliceTableExists, String pDelimiter,
			String pIndentation, boolean containsMoreStatements, String upgradeType, boolean onlyCreateTableDdl, StringBuffer sqlText) {
		if (pDBMS == null) return;
		if (pDBMS.equalsIgnoreCase("mssql") == false) return;
		String stagingTable = m_name+"_STAGING";
		sqlText.append(" IF OBJECT_ID('"+stagingTable+"') IS NOT NULL ");
		sqlText.append(" DROP TABLE "+stagingTable);
		DatabaseEntity.addStatementEnd(sqlText, pDBMS, containsMoreStatements, pDelimiter);
		sqlText.append(super.getDDL(pDBMS, dbmsVersion, pTimeSliceTableExists, pDelimiter, pIndentation,
				containsMoreStatements, stagingTable, onlyCreateTableDdl, upgradeType));
		DatabaseEntity.addStatementEnd(sqlText, pDBMS, containsMoreStatements, pDelimiter);	
	}

	/**
	 * returns the old table's summary level table.
	 * 
	 * @param name
	 *            the summary level table's name.
	 * @return the old table's summary level table.
	 */
	public Table getSummaryTable(String name) {
		for (int currentTable = 0; currentTable < m_summaryLevelTables.length; currentTable++) {
			Table t = m_summaryLevelTables[currentTable];
			if (t != null && t.getName().equals(name)) {
				return m_summaryLevelTables[currentTable];
			}
		}
		return null;
	}

	/**
	 * Turns this table into the _S table and adds the current table as its time slice summary table.
	 * 
	 * @param newTable The new table. Get all the columns information from this table.
	 */
	public void updateForAddSts(StatisticsTable newTable) throws PssInternalException {
		// set the baseName of the .xml.
		String currentName = m_name;
		// The current table becomes the _S base and its previous name is re-added as the time
		// slice summary, e.g. PW_ABCD_X_T becomes PW_ABCD_X_S with summary PW_ABCD_X_T.
		m_name = m_name.substring(0, m_name.length() - 1) + 'S';
		
		// Add to the summary levels list the current table as the time slice summary table.
		Element inputChild = new Element(SUMMARY_TIMESLICE); 
		inputChild.setAttribute("name",currentName);
		addSummaryTable(m_xml, inputChild);
		
		// set the table space.
		
		setTablespaceSize("sts");
		setTablespace();
		
		//update the columns to the columns defined at the new XML.
		m_columns = new ArrayList<Column>();
		for (Element child : XmlUtility.getChildren(newTable.m_xml, "column-definition")) {
			Column col = ColumnsFactory.createColumn(child, this);
			m_columns.add(col);
		}
	}
}
