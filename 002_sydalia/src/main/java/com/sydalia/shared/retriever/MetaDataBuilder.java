/*
 * Carries one query request's settings from the side that builds the request to the query that
 * runs it. Constructors and setters fill the fields, toElement writes them as child elements with
 * a value attribute, and fromElement reads such an element back over the current fields. Null
 * settings, false flags and a rows-in-file of -1 are left out of the element, so the reader keeps
 * its own value for them. The fill-holes child is written only when an axis column is set.
 */
package com.sydalia.shared.retriever;

import java.util.HashMap;

import org.jdom.Element;

/**
 * The meta-data of a query request: how many rows to fetch (-1 for all) and to skip, the timeout
 * in seconds, where an export writes its files, and how holes in a time axis are filled. It is
 * written into the request as a meta-data element, each setting a child with a value attribute,
 * and read back from it by the query that runs.
 */
public class MetaDataBuilder {
	public static final String META_DATA = "meta-data";
	public static final String VALUE = "value";
	private static final String FETCH_ROWS = "fetch-rows";
	private static final String SKIP_ROWS = "skip-rows";
	private static final String TIMEOUT = "timeout";
	private static final String PATH = "path";
	private static final String ROWS_IN_FILE = "rows-in-file";
	private static final String SINGLE_INSERTS = "single-inserts";
	private static final String IGNORE_DUPLICATES = "ignore-duplicates";
	private static final String SUFFIX = "suffix";
	private static final String UPGRADE = "upgrade";
	private static final String GZIP = "gzip";
	private static final String PERFORM_COUNT_QUERIES = "perform-count-queries";
	private static final String FILL_HOLES = "fill-holes";
	private static final String AXIS_COLUMN = "axis-column";
	private static final String SUM_LEVEL = "sum-level";
	private static final String FROM = "from";
	private static final String TO = "to";
	private static final String FILL = "fill";
	private static final String FILL_BEFORE = "before";
	private static final String FILL_AFTER = "after";
	private static final String FILL_AVG = "avg";
	private static final String DATES = "dates";
	private static final String COLUMN = "column";
	private static final String NAME = "name";

	/**
	 * Together with the skip count and timeout, this is written by toElement every time, unlike
	 * every other setting.
	 */
	private int m_fetchRows = -1;
	private int m_skipRows = 0;
	private int m_timeout = -1;
	private String m_path;
	/**
	 * A value of -1 means no rows-in-file setting, so toElement leaves it out and a reader keeps
	 * its own value.
	 */
	private int m_rowsInFile = -1;
	private boolean m_singleInserts;
	private boolean m_ignoreDuplicates;
	private String m_suffix;
	private boolean m_upgrade;
	private boolean m_gzip;
	private boolean m_performCountQueries;
	private String m_axisColumn;
	private String m_sumLevel;
	private String m_fromValue;
	private String m_toValue;
	/**
	 * The mode tested by isFillBefore, isFillAfter and isFillAvg; any other text, null included,
	 * makes all three false.
	 */
	private String m_fill;
	private boolean m_fillingDates;
	/** What a filled row holds (and its rownum): every query's answer builds one, so never null. */
	private String m_fillValue = "";
	/**
	 * Maps a column name to its fill value; a column missing here takes m_fillValue through
	 * getFillValue(String). When fromElement meets a fill-holes element, this map is replaced, not
	 * merged.
	 */
	private HashMap<String, String> m_fillValues = new HashMap<String, String>();

	public MetaDataBuilder() {
	}

	public MetaDataBuilder(int fetchRows, int skipRows, int timeout) {
		m_fetchRows = fetchRows;
		m_skipRows = skipRows;
		m_timeout = timeout;
	}

	public MetaDataBuilder(int fetchRows, int skipRows, int timeout, String path) {
		this(fetchRows, skipRows, timeout);
		m_path = path;
	}

	/**
	 * For an export into files under path, rowsInFile rows a file, each file name ending with
	 * suffix.
	 */
	public MetaDataBuilder(int fetchRows, int skipRows, int timeout, String path, int rowsInFile, boolean singleInserts,
			boolean ignoreDuplicates, String suffix, boolean upgrade, boolean gzip) {
		this(fetchRows, skipRows, timeout, path);
		m_rowsInFile = rowsInFile;
		m_singleInserts = singleInserts;
		m_ignoreDuplicates = ignoreDuplicates;
		m_suffix = suffix;
		m_upgrade = upgrade;
		m_gzip = gzip;
	}

	public Element toElement() {
		Element result = new Element(META_DATA);
		add(result, FETCH_ROWS, Integer.toString(m_fetchRows));
		add(result, SKIP_ROWS, Integer.toString(m_skipRows));
		add(result, TIMEOUT, Integer.toString(m_timeout));
		add(result, PATH, m_path);
		if (m_rowsInFile != -1) {
			add(result, ROWS_IN_FILE, Integer.toString(m_rowsInFile));
		}
		addFlag(result, SINGLE_INSERTS, m_singleInserts);
		addFlag(result, IGNORE_DUPLICATES, m_ignoreDuplicates);
		add(result, SUFFIX, m_suffix);
		addFlag(result, UPGRADE, m_upgrade);
		addFlag(result, GZIP, m_gzip);
		addFlag(result, PERFORM_COUNT_QUERIES, m_performCountQueries);
		// Only the axis column decides whether fill-holes is written. The other attributes are
		// left out when null, while dates and value are always written because neither is ever
		// null here.
		if (m_axisColumn != null) {
			Element fill = new Element(FILL_HOLES);
			setAttribute(fill, AXIS_COLUMN, m_axisColumn);
			setAttribute(fill, SUM_LEVEL, m_sumLevel);
			setAttribute(fill, FROM, m_fromValue);
			setAttribute(fill, TO, m_toValue);
			setAttribute(fill, FILL, m_fill);
			setAttribute(fill, DATES, Boolean.toString(m_fillingDates));
			setAttribute(fill, VALUE, m_fillValue);
			// Each entry becomes its own column child, in the HashMap's iteration order, which is
			// not fixed.
			for (String column : m_fillValues.keySet()) {
				fill.addContent(new Element(COLUMN).setAttribute(NAME, column).setAttribute(VALUE, m_fillValues.get(column)));
			}
			result.addContent(fill);
		}
		return result;
	}

	/**
	 * Leaving null values out keeps an absent setting absent, so fromElement falls back to the
	 * reader's current value for it.
	 */
	private static void add(Element metaData, String name, String value) {
		if (value != null) {
			metaData.addContent(new Element(name).setAttribute(VALUE, value));
		}
	}

	/**
	 * Only true flags are written; on a fresh builder, whose flags start false, a false flag and a
	 * missing one read back the same.
	 */
	private static void addFlag(Element metaData, String name, boolean value) {
		if (value) {
			add(metaData, name, Boolean.TRUE.toString());
		}
	}

	private static void setAttribute(Element element, String name, String value) {
		if (value != null) {
			element.setAttribute(name, value);
		}
	}

	/**
	 * Takes the settings that the element holds; the others keep their values.
	 * @throws RetrieverXMLException when a number setting is not a number
	 */
	public void fromElement(Element metaData) throws RetrieverXMLException {
		m_fetchRows = getInt(metaData, FETCH_ROWS, m_fetchRows);
		m_skipRows = getInt(metaData, SKIP_ROWS, m_skipRows);
		m_timeout = getInt(metaData, TIMEOUT, m_timeout);
		m_rowsInFile = getInt(metaData, ROWS_IN_FILE, m_rowsInFile);
		m_path = getValue(metaData, PATH, m_path);
		m_suffix = getValue(metaData, SUFFIX, m_suffix);
		m_singleInserts = getFlag(metaData, SINGLE_INSERTS, m_singleInserts);
		m_ignoreDuplicates = getFlag(metaData, IGNORE_DUPLICATES, m_ignoreDuplicates);
		m_upgrade = getFlag(metaData, UPGRADE, m_upgrade);
		m_gzip = getFlag(metaData, GZIP, m_gzip);
		m_performCountQueries = getFlag(metaData, PERFORM_COUNT_QUERIES, m_performCountQueries);
		Element fill = metaData.getChild(FILL_HOLES);
		// When fill-holes is present, each attribute it lacks sets its field to null (dates to
		// false), whatever the field held before.
		if (fill != null) {
			m_axisColumn = fill.getAttributeValue(AXIS_COLUMN);
			m_sumLevel = fill.getAttributeValue(SUM_LEVEL);
			m_fromValue = fill.getAttributeValue(FROM);
			m_toValue = fill.getAttributeValue(TO);
			m_fill = fill.getAttributeValue(FILL);
			m_fillingDates = Boolean.parseBoolean(fill.getAttributeValue(DATES));
			// The value attribute is optional; when it is missing the current fill value stays, so
			// m_fillValue keeps a non-null value.
			m_fillValue = fill.getAttributeValue(VALUE, m_fillValue);
			m_fillValues = new HashMap<String, String>();
			for (Object column : fill.getChildren(COLUMN)) {
				Element columnXml = (Element) column;
				m_fillValues.put(columnXml.getAttributeValue(NAME), columnXml.getAttributeValue(VALUE));
			}
		}
	}

	/**
	 * A child that is present but has no value attribute yields null here, not the default; for
	 * path and suffix that null replaces the current value.
	 */
	private static String getValue(Element metaData, String name, String defaultValue) {
		Element setting = metaData.getChild(name);
		return setting == null ? defaultValue : setting.getAttributeValue(VALUE);
	}

	private static boolean getFlag(Element metaData, String name, boolean defaultValue) {
		String value = getValue(metaData, name, null);
		return value == null ? defaultValue : Boolean.parseBoolean(value);
	}

	/**
	 * Surrounding spaces are trimmed, so " 12 " gives 12, while "12a" throws with the setting's
	 * name in the message. A child without a value attribute keeps the default.
	 */
	private static int getInt(Element metaData, String name, int defaultValue) throws RetrieverXMLException {
		String value = getValue(metaData, name, null);
		if (value == null) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			throw new RetrieverXMLException(RetrieverXMLException.toMessage("invalid " + name, metaData), e);
		}
	}

	public int getFetchRows() {
		return m_fetchRows;
	}

	public void setFetchRows(int fetchRows) {
		m_fetchRows = fetchRows;
	}

	public int getSkipRows() {
		return m_skipRows;
	}

	public void setSkipRows(int skipRows) {
		m_skipRows = skipRows;
	}

	public int getTimeout() {
		return m_timeout;
	}

	public void setTimeout(int timeout) {
		m_timeout = timeout;
	}

	public boolean getPerformCountQueries() {
		return m_performCountQueries;
	}

	/**
	 * @return the column of the time axis whose holes are filled, or null when none are
	 */
	public String getAxisColumn() {
		return m_axisColumn;
	}

	public String getSumLevel() {
		return m_sumLevel;
	}

	public String getFromValue() {
		return m_fromValue;
	}

	public String getToValue() {
		return m_toValue;
	}

	public boolean isFillBefore() {
		return FILL_BEFORE.equals(m_fill);
	}

	public boolean isFillAfter() {
		return FILL_AFTER.equals(m_fill);
	}

	public boolean isFillAvg() {
		return FILL_AVG.equals(m_fill);
	}

	public boolean isFillingDates() {
		return m_fillingDates;
	}

	public String getFillValue() {
		return m_fillValue;
	}

	/**
	 * @return the value a filled row gets in the column, or the general fill value
	 */
	public String getFillValue(String column) {
		// With fill values {CPU=0} and fill value "", getFillValue("CPU") gives "0" and
		// getFillValue("MEM") gives "".
		String value = m_fillValues.get(column);
		return value == null ? m_fillValue : value;
	}

	/**
	 * Returns the map held in the field, so changes made to it through this reference show in a
	 * later toElement.
	 */
	public HashMap<String, String> getFillValues() {
		return m_fillValues;
	}
}
