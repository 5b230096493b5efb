package com.sydalia.api.retriever.FocalPoint;

import java.io.File;
import java.util.Iterator;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * This is a singleton that represents all of the global configuration settings
 * for Focal Point.
 */
public class FocalPointConfig {
	private static FocalPointConfig m_focalPointConfig = null;

	private String m_productPath;

	private Element m_config = null;

	private boolean m_logPerformance = false;

	private String m_timeSliceType;

	private boolean m_dateGrouping = false;

	private boolean m_remoteExecution = false;

	private boolean m_roundResult = false;

	private String m_filterValue = "";

	private String m_productCode;

	private String m_installationCode;

	private String m_instanceName;

	private String m_technologyCode;

	private String m_timeframeField;

	private boolean m_useBindVariables = false;

	private boolean m_ignoreUseFullNamesInResourceLogic = true;

	/**
	 * private constructor
	 */
	private FocalPointConfig() {
		m_productPath = null;
	}

	/**
	 * @return the one and only instance of this class
	 */
	public static FocalPointConfig getConfig() {
		// Null until initialize has been called; every getter relies on that having happened
		// first.
		return m_focalPointConfig;
	}

	/**
	 * If this parameter is set to false skip the logging of the performance
	 * 
	 * @return true if performance should be logged
	 */
	public boolean logPerformance() {
		return m_logPerformance;
	}

	/**
	 * @return the time slice type (default "T5")
	 */
	public String getTimeSliceType() {
		return m_timeSliceType;
	}

	/**
	 * @return true if date grouping should be performed
	 */
	public boolean performDateGrouping() {
		return m_dateGrouping;
	}

	/**
	 * @return true if remote execution is enabled
	 */
	public boolean getRemoteExecution() {
		return m_remoteExecution;
	}

	/**
	 * @return true if rounding should be performed on the result set
	 */
	public boolean getRoundResult() {
		return m_roundResult;
	}

	/**
	 * @return the filter value
	 */
	public String getFilterValue() {
		return m_filterValue;
	}

	/**
	 * @return the product code (default "SP")
	 */
	public String getProductCode() {
		return m_productCode;
	}

	/**
	 * @return the installation code (default "FP")
	 */
	public String getInstallationCode() {
		return m_installationCode;
	}

	/**
	 * @return the instance name, or null if not configured
	 */
	public String getInstanceName() {
		return m_instanceName;
	}

	/**
	 * @return the technology code (default "SP")
	 */
	public String getTechnologyCode() {
		return m_technologyCode;
	}

	/**
	 * @return the field of the underlying database that gives time.
	 */
	public String getTimeframeField() {
		return m_timeframeField;
	}

	/**
	 * Creates a singleton instance of this class
	 * 
	 * @param productPath
	 *            the product path
	 * @exception Exception
	 *                if the configuration could not be read
	 */
	public static synchronized void initialize(String productPath)
			throws Exception {
		// Only the first call reads the file; later calls, whatever path they pass, keep the
		// instance already built.
		if (m_focalPointConfig == null) {
			FocalPointConfig config = new FocalPointConfig();
			// The path always ends with a separator, so the folder getters below just append
			// names; e.g. "/opt/p" gives "/opt/p/focalpoint/".
			config.m_productPath = new StringBuffer().append(
					productPath).append(File.separator).append("focalpoint")
					.append(File.separator).toString();
			SAXBuilder sax = new SAXBuilder();
			// External entities are turned off before parsing so the config file cannot pull in
			// other files or URLs.
			sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
			sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			String configFileName = new StringBuffer().append(
					config.m_productPath).append("config").append(
					File.separator).append("focalpoint-config.xml").toString();
			// A missing or malformed file throws here, before the instance is stored, so a
			// later call will try again.
			Document doc = sax.build(new File(configFileName));
			config.m_config = doc.getRootElement();
			config.init();
			m_focalPointConfig = config;
		}
	}

	/**
	 * Creates a singleton instance of this class
	 * 
	 * @param productPath
	 *            the product path
	 * @param focalPointDirName
	 *            the name of the Focal Point directory under the product path
	 * @exception Exception
	 *                if the configuration could not be read
	 */
	public static synchronized void initialize(String productPath,
			String focalPointDirName) throws Exception {
		// Same flow as the one-argument form, except the directory under the product path is given
		// instead of "focalpoint".
		if (m_focalPointConfig == null) {
			FocalPointConfig config = new FocalPointConfig();
			config.m_productPath = new StringBuffer().append(
					productPath).append(File.separator).append(
					focalPointDirName).append(File.separator).toString();
			SAXBuilder sax = new SAXBuilder();
			sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
			sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			String configFileName = new StringBuffer().append(
					config.m_productPath).append("config").append(
					File.separator).append("focalpoint-config.xml").toString();
			Document doc = sax.build(new File(configFileName));
			config.m_config = doc.getRootElement();
			config.init();
			m_focalPointConfig = config;
		}
	}

	/**
	 * @return the product path
	 */
	public String getProductPath() {
		return m_productPath;
	}

	/**
	 * @return the product id
	 */
	public String getProductId() {
		return getSingleConfigValue("product-id");
	}

	/**
	 * @return the logger prefix
	 */
	public String getLoggerPrefix() {
		return getSingleConfigValue("log-prefix");
	}

	/**
	 * @return the logger name
	 */
	public String getLoggerName() {
		String name = getSingleConfigValue("log-name");
		// getSingleConfigValue never returns null, so equals is safe; an absent or empty tag falls
		// back to the prefix.
		if (name.equals("")) {
			name = getLoggerPrefix();
		}
		return name;
	}

	/**
	 * @return the logger file name, or the logger prefix if not configured
	 */
	public String getLoggerFilename() {
		String name = getSingleConfigValue("log-filename");
		if (name.equals("")) {
			name = getLoggerPrefix();
		}
		return name;
	}

	/**
	 * @param TagName
	 * @return the value of a single XML defined parameter
	 */
	private String getSingleConfigValue(String TagName) {
		// Only the first child with this name is read; a missing tag yields "" rather than null.
		Element elem = m_config.getChild(TagName);
		String val = "";
		if (elem != null) {
			val = m_config.getChild(TagName).getText();
		}
		return val;
	}

	/**
	 * @return the path to the "config" folder.
	 */
	public String getConfigFolder() {
		return new StringBuffer().append(m_productPath).append("config")
				.append(File.separator).toString();
	}

	/**
	 * @return the path to the "dictionary" folder.
	 */
	public String getDictFolder() {
		return new StringBuffer().append(m_productPath)
				.append("dataretriever").append(File.separator).append(
						"dictionary").append(File.separator).toString();
	}

	/**
	 * @return the path to the "resource" folder.
	 */
	public String getResourceFolder() {
		return new StringBuffer().append(m_productPath)
				.append("dataretriever").append(File.separator).append(
						"resource").append(File.separator).toString();
	}

	/**
	 * @return the path to the "settings-dialogs" folder.
	 */
	public String getSettingsDlgFolder() {
		return new StringBuffer().append(m_productPath)
				.append("settings-dialogs").append(File.separator).toString();
	}

	/**
	 * @param DataSource
	 * @return a boolean indicating whether the given data source name is
	 *         enabled
	 */
	public boolean isDataSourceEnabled(String DataSource) {
		boolean isEnabled = false;
		// Throws NullPointerException if the config has no data-sources element; the name match
		// ignores case.
		Iterator<?> dataSourcesIterator = m_config.getChild("data-sources")
				.getChildren().iterator();

		while (!isEnabled && dataSourcesIterator.hasNext()) {
			Element el = (Element) dataSourcesIterator.next();

			if (el.getText().equalsIgnoreCase(DataSource)) {
				isEnabled = true;
			}
		}
		return isEnabled;
	}

	/**
	 * returns a boolean value indicating whether nested comma should be ignored
	 * 
	 * @return true if ignoring nested commas is enabled
	 */
	public boolean isIgnoreCommas() {
		boolean isEnabled = false;

		// Without this element the feature is off; only a child named enabled with text "true", in
		// any case, turns it on.
		if (m_config.getChild("ignore-nested-comma-in-in-operator") != null) {
			Iterator<?> iter = m_config.getChild(
					"ignore-nested-comma-in-in-operator").getChildren()
					.iterator();
			while (!isEnabled && iter.hasNext()) {
				Element el = (Element) iter.next();
				if (el.getName().equalsIgnoreCase("enabled")
						&& el.getText().equalsIgnoreCase("true")) {
					isEnabled = true;
				}
			}
		} else {
			return isEnabled;
		}

		return isEnabled;
	}

	/**
	 * @return the starting char in which to look for finding the 'in' clause
	 */
	public String getIgnoreCommasStartChar() {
		// Unlike isIgnoreCommas, this assumes the element exists; if several start-char children
		// appear, the last one wins.
		Iterator<?> iter = m_config.getChild(
				"ignore-nested-comma-in-in-operator").getChildren().iterator();
		String startChar = "";
		while (iter.hasNext()) {
			Element el = (Element) iter.next();
			if (el.getName().equalsIgnoreCase("start-char")) {
				startChar = el.getText();
			}
		}
		return startChar;
	}

	/**
	 * @return the ending char in which to look for finding the 'in' clause
	 */
	public String getIgnoreCommasEndChar() {
		Iterator<?> iter = m_config.getChild(
				"ignore-nested-comma-in-in-operator").getChildren().iterator();
		// Reads end-char; if several appear, the last one wins.
		String startChar = "";
		while (iter.hasNext()) {
			Element el = (Element) iter.next();
			if (el.getName().equalsIgnoreCase("end-char")) {
				startChar = el.getText();
			}
		}
		return startChar;
	}

	/**
	 * Initializes all of the class member variables using the specified XML.
	 */
	private void init() {
		String val;

		// Any value other than "true", in any case, including an absent tag, leaves the flag
		// false.
		m_logPerformance = getSingleConfigValue("log-performance")
				.equalsIgnoreCase("true");

		m_timeSliceType = getSingleConfigValue("time-slice-type");
		if (m_timeSliceType.equals("")) {
			m_timeSliceType = "T5";
		}

		val = getSingleConfigValue("date-grouping");
		if (val.equalsIgnoreCase("true")) {
			m_dateGrouping = true;
		}

		val = getSingleConfigValue("remote-execution");
		if (val.equalsIgnoreCase("true")) {
			m_remoteExecution = true;
		}

		val = getSingleConfigValue("round-numbers");
		if (val.equalsIgnoreCase("true")) {
			m_roundResult = true;
		}

		m_filterValue = getSingleConfigValue("filter-value");

		m_productCode = getSingleConfigValue("product-code");
		if (m_productCode.equals("")) {
			m_productCode = "SP";
		}

		m_installationCode = getSingleConfigValue("installation-code");
		if (m_installationCode.equals("")) {
			m_installationCode = "FP";
		}

		// An empty instance name becomes null, unlike the other codes, which get defaults.
		m_instanceName = getSingleConfigValue("instance-name");
		if (m_instanceName.equals("")) {
			m_instanceName = null;
		}

		m_technologyCode = getSingleConfigValue("technology-code");
		if (m_technologyCode.equals("")) {
			m_technologyCode = "SP";
		}

		m_timeframeField = getSingleConfigValue("timeframe-field");
		if (m_timeframeField.equals("")) {
			m_timeframeField = "DATESTAMP";
		}

		String useBindVariablesStr = getSingleConfigValue("bind-variables");
		// The null checks never fire, since getSingleConfigValue always returns a string; only
		// "ON", in any case, enables bind variables.
		if (useBindVariablesStr != null
				&& useBindVariablesStr.equalsIgnoreCase("ON")) {
			this.m_useBindVariables = true;
		}

		String ignoreUseFullNamesInResourceLogicStr = getSingleConfigValue("ignore-use-full-names-in-resource-logic");
		// The flag stays true unless the tag is exactly "false", in any case.
		if (ignoreUseFullNamesInResourceLogicStr != null
				&& ignoreUseFullNamesInResourceLogicStr
						.equalsIgnoreCase("false")) {
			this.m_ignoreUseFullNamesInResourceLogic = false;
		}
	}

	/**
	 * @return the root element of the configuration document.
	 */
	public Element getConfigRootElement() {
		return m_config;
	}

	/**
	 * Returns a boolean value indicating whether to use bind variables in
	 * queries or not.
	 * 
	 * @return true to use bind variables in queries false - otherwise.
	 */
	public boolean isUseBindVariables() {
		return m_useBindVariables;
	}

	/**
	 * Returns a boolean value indicating whether to ignore UseFullName
	 * attribute in the Resource.xml file or not.
	 * 
	 * Possible values: true - ignore UseFullName attribute in Resource.xml
	 * file. false - use UseFullName attribute in Resource.xml file.
	 * 
	 * @return a boolean value indicating whether to ignore UseFullName
	 *         attribute in Resource.xml file or not.
	 */
	public boolean isIgnoreUseFullNamesInResourceLogic() {
		return m_ignoreUseFullNamesInResourceLogic;
	}
}
