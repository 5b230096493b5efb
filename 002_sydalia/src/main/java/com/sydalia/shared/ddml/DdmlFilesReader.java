/*
 * Loads the table definitions for a connection pool by listing the ddml folder, keeping the index
 * files whose names end in "<dbmsType>_ddmls.xml" and parsing each one with JDOM. Every
 * pw-ddml-file and ps-ddml-file entry of an index is read by its own DdmlFileReader, and the
 * resulting Tables are appended into the single m_tables of the instance. getInstance caches one
 * reader per original pool name in a static map under the class lock, so the files are parsed once
 * until refresh or removeFromDfrs drops the entry. Most query methods delegate to m_tables and
 * return an empty collection when nothing was loaded. Static helpers fill %%name%% placeholders
 * from install parameters and keep a shared segment-to-filegroup map.
 */
package com.sydalia.shared.ddml;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.dbms.install.BaseSchemaInstaller;
import com.sydalia.shared.dbms.utils.InstallParamsManager;
import com.sydalia.shared.ddml.tables.FreeTable;
import com.sydalia.shared.ddml.tables.NonStatisticsTable;
import com.sydalia.shared.ddml.tables.NormalizedTable;
import com.sydalia.shared.ddml.tables.StatisticsTable;
import com.sydalia.shared.ddml.tables.StsTable;
import com.sydalia.shared.ddml.tables.Table;
import com.sydalia.shared.ddml.tables.Tables;
import com.sydalia.shared.pw.InstanceServersController;
import com.sydalia.shared.util.communication.PreciseServer;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.FileInfo;
import com.sydalia.shared.util.files.Files;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class DdmlFilesReader {
	/**
	 * Index files are matched by dbmsType + "_" + this suffix, so dbmsType "oracle" selects names
	 * ending in "oracle_ddmls.xml".
	 */
	protected static final String DDML_SUFFIX = "ddmls.xml"; //$NON-NLS-1$
	protected static final String DDMLS_FOLDER = BaseSchemaInstaller.m_ddmlFolder;
	protected static final String PW_DDML_FILE_TAG = "pw-ddml-file"; //$NON-NLS-1$
	protected static final String PS_DDML_FILE_TAG = "ps-ddml-file"; //$NON-NLS-1$
	/**
	 * The same parser class name is handed to every DdmlFileReader created in
	 * constructControlFile.
	 */
	private static final String DEFAULT_SAX_DRIVER_CLASS = "org.apache.xerces.parsers.SAXParser"; //$NON-NLS-1$

	/*
	 * <ddml-files> <ddml-file/> . . . <ddml-file/> </ddml-files>
	 */

	public final static String MAIN_TAG = "ddml-files"; //$NON-NLS-1$
	public final static String FILE_TAG = "ddml-file"; //$NON-NLS-1$
	public final static String FILENAME_ATTR = "name"; //$NON-NLS-1$
	private final static Logger m_logger = LogService
			.loadLogger("com.sydalia.shared.ddml", null, "IN", "INBA", null, null, false, null, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					InstanceServersController.getInstance()); // log files with
																// an IN prefix
	// one instance per original pool name, created on the first call to
	// getInstance for that pool
	private static HashMap<String, DdmlFilesReader> m_instances = new HashMap<String, DdmlFilesReader>();
	/**
	 * Static and shared by all pools; it stays null until the first setFileGroupName, and refresh
	 * does not clear it.
	 */
	private static HashMap<String, String> m_fileGroupNames = null;

	/**
	 * Stays null until a parsed index yields tables; the query methods test for null before
	 * delegating.
	 */
	private Tables m_tables = null;

	private SnapshotHolder m_snapshotHolder = null;

	/**
	 * Parse output goes to a PrintStream over an in-memory buffer that is never read, so whatever
	 * the readers print is dropped. setSnapshotTablesList receives this only after m_tables has
	 * been filled.
	 */
	private DdmlFilesReader(String poolName, String dbmsType,
			boolean usePartitions, String installationType, String poolVersion)
			throws JDOMException, IOException, PssInternalException {
		m_snapshotHolder = new SnapshotHolder();
		constructDdmlFilesReader(poolName, dbmsType, new PrintStream(
				new ByteArrayOutputStream()), usePartitions, installationType,
				poolVersion);

		SnapshotHolder.setSnapshotTablesList(this);
	}

	/**
	 * A new FilesHandler is created on every call; no handler is kept between calls.
	 */
	private FilesHandler getFilesHandler() throws PssInternalException {
		return new FilesHandler();
	}

	private InputStream getDdmlFile(String path) throws PssInternalException {
		return getFilesHandler().getFileInputStream(path);
	}

	/**
	 * Two passes: first collect the index file names that fit the dbms type and the registered
	 * product, then parse each one in list order and merge its tables into m_tables.
	 */
	private void constructDdmlFilesReader(String poolName, String dbmsType,
			PrintStream out, boolean usePartitions, String installationType,
			String dbmsVersion) throws JDOMException, IOException,
			PssInternalException {
		InputStream in;

		// read the directory and parse all the ddml files
		//
		Files filesObj = getFilesHandler().listFiles(DDMLS_FOLDER);

		// get the list of files under ddmls directory
		Map<String, FileInfo> filesHash = filesObj.getMapFiles();
		ArrayList<String> filesList = new ArrayList<String>();
		for (Iterator<String> keys = filesHash.keySet().iterator(); keys
				.hasNext();) {
			String key = keys.next();
			m_logger.fine("checking file to load " + key); //$NON-NLS-1$
			// Only the end of the name is tested, so any prefix is accepted here and filtered by
			// product below.
			if (key.endsWith(dbmsType + "_" + DdmlFilesReader.DDML_SUFFIX)) //$NON-NLS-1$
			{
				// Looked up again for every matching key, not once per construction.
				String containerProductCode = PreciseServer
						.getAnyRegisteredProduct();

				// With no registered product, or with "PW" or "IN", every matching file is kept.
				// Otherwise a key must start with the lower-cased product code or "pw", or start
				// with "or_oracle" when the product is "IS". For example, with product "IS",
				// "or_oracle_ddmls.xml" is kept and "ab_oracle_ddmls.xml" is skipped.
				if (containerProductCode != null
						&& !containerProductCode.equals("PW") //$NON-NLS-1$
						&& !containerProductCode.equals("IN")) //$NON-NLS-1$
				{
					// in a product container load only the files of that
					// product, the files prefixed by pw, and the or_oracle
					// files when the product is IS
					if (!key.startsWith(EnhancedString
							.lower(containerProductCode)) //
							&& !key.startsWith("pw") // //$NON-NLS-1$
							&& !(key.startsWith("or_oracle") //$NON-NLS-1$
											&& containerProductCode
													.equalsIgnoreCase("IS"))) { //$NON-NLS-1$
						continue;
					}
				}

				filesList.add(key);
				m_logger.fine("file is required " + key); //$NON-NLS-1$
			}
		}

		int listSize = filesList.size();

		for (int counter = 0; counter < listSize; counter++) {
			String fileName = filesList.get(counter);

			in = getDdmlFile(DDMLS_FOLDER + fileName);

			Tables newTables = null;
			newTables = constructControlFile(dbmsType, out, usePartitions,
					installationType, in, dbmsVersion);

			// The first index that returns tables becomes the accumulator, and later ones are
			// appended into it.
			if (m_tables == null) {
				m_tables = newTables;
			} else {
				m_tables.append(newTables);
			}
		}
	}

	/**
	 * Removes the entry by the exact key given. getInstance stores readers under the original pool
	 * name, so an alias name leaves the cached reader in place.
	 */
	public void removeFromDfrs(String poolName) {
		m_instances.remove(poolName);
	}

	/**
	 * Parses the stream into a Document with a default SAXBuilder, then hands it to the overload
	 * below.
	 */
	private Tables constructControlFile(String dbmsType, PrintStream out,
			boolean usePartitions, String installationType, InputStream in,
			String dbmsVersion) throws JDOMException, IOException {
		Document doc;

		SAXBuilder builder = new SAXBuilder();
		doc = builder.build(in);

		Tables tables = constructControlFile(dbmsType, out, usePartitions,
				installationType, doc, dbmsVersion);
		return tables;
	}

	/**
	 * Validates the root, then reads each referenced ddml file from DDMLS_FOLDER plus its name
	 * attribute. A file that fails is logged and skipped. The result is null when the index has no
	 * entries or every entry failed.
	 */
	private Tables constructControlFile(String dbmsType, PrintStream out,
			boolean usePartitions, String installationType, Document doc,
			String dbmsVersion) throws JDOMException {

		Element root = doc.getRootElement();
		if (!root.getName().equals(MAIN_TAG)) {
			throw new JDOMException(
					"Root element found in ddml file is not " + MAIN_TAG); //$NON-NLS-1$
		}

		Tables returnedTables = null;

		// read the files children - pw-ddml-file/ps-ddml-file
		ArrayList<Element> tablesList = new ArrayList<Element>();
		// All pw entries are gathered before any ps entries, and this order is the order in which
		// their tables are appended.
		List<Element> pwDdmlFilesList = XmlUtility.getChildren(root,
				PW_DDML_FILE_TAG);
		tablesList.addAll(pwDdmlFilesList);
		tablesList.addAll(XmlUtility.getChildren(root, PS_DDML_FILE_TAG));
		Iterator<Element> i = tablesList.iterator();
		while (i.hasNext()) {
			Element ddmlFile = i.next();
			DdmlFileReader reader = null;
			{
				// A fresh reader per entry, because getTables returns only the tables of the one
				// file that reader read.
				reader = new DdmlFileReader(DEFAULT_SAX_DRIVER_CLASS, dbmsType,
						usePartitions, installationType, dbmsVersion);
			}

			String file = DDMLS_FOLDER
					+ ddmlFile.getAttributeValue(FILENAME_ATTR);
			m_logger.fine("reading file " + file); //$NON-NLS-1$
			// Any exception from a single file is caught, so one broken file does not abort the
			// rest of the index.
			try {
				reader.read(file, getDdmlFile(file), out);
			} catch (Exception e) {
				m_logger.warning("2050172", "unable to read file", //$NON-NLS-1$//$NON-NLS-2$
						new Object[0], e);
				continue; // continue to the next file
			}

			// The first successful reader's Tables collects the tables of all later files through
			// append.
			if (returnedTables == null) {
				returnedTables = reader.getTables();
			} else {
				returnedTables.append(reader.getTables());
			}
		}

		return returnedTables;
	}

	public Tables getTables() {
		return m_tables;
	}

	/**
	 * Builds a name-to-table map from every loaded table, plus the summary tables of each
	 * StatisticsTable; a later entry with the same name replaces an earlier one. Unlike most query
	 * methods it reads m_tables without a null check, so the reader must have loaded tables.
	 */
	public HashMap<String,Table> getAllTablesIncludingSummaryTables(boolean withFreeTables) {
		Table table = null;
		Table[] summaryTables = null;
		Table tabSum = null;

		HashMap<String,Table> returnedTables = new HashMap<String,Table>();

		for (int counter = 0; counter < m_tables.getTablesNumber(); counter++) {
			table = m_tables.getTable(counter);

			// A FreeTable is added only when withFreeTables is true, and the continue then skips
			// the summary lookup for it.
			if (!(table instanceof FreeTable)) {
				returnedTables.put(table.getName(), table);
			}

			else if (withFreeTables) {
				returnedTables.put(table.getName(), table);
				continue;
			}

			if (table instanceof StatisticsTable) {
				summaryTables = (((StatisticsTable) table).getSummaryTables());

				if (summaryTables != null) {
					for (int counter1 = 0; counter1 < summaryTables.length; counter1++) {
						tabSum = summaryTables[counter1];
						// Null slots in the summary array are skipped rather than stored.
						if (tabSum != null) {
							returnedTables.put(tabSum.getName(),
									summaryTables[counter1]);
						}
					}
				}
			}
		}

		return returnedTables;
	}

	/**
	 * This and the similar query methods below return a new empty list or map when m_tables is
	 * null, and otherwise return the result of the Tables method with the same name.
	 */
	public ArrayList<StatisticsTable> getStatisticsTables() {
		if (m_tables == null) {
			return new ArrayList<StatisticsTable>();
		} else {
			return m_tables.getStatisticTables();
		}
	}

	public ArrayList<StatisticsTable> getAllStatisticsTables() {
		if (m_tables == null) {
			return new ArrayList<StatisticsTable>();
		} else {
			return m_tables.getAllStatisticsTables();
		}
	}

	public ArrayList<NormalizedTable> getNormalizedTables() {
		if (m_tables == null) {
			return new ArrayList<NormalizedTable>();
		} else {
			return m_tables.getNormalizedTables();
		}
	}

	/**
	 * The result is copied into a new ArrayList, so the caller gets its own list rather than the
	 * one Tables returned.
	 */
	public ArrayList<Table> getAnalyzeDailyTables() {
		ArrayList<Table> analyze = new ArrayList<Table>();
		if (m_tables == null) {
			return analyze;
		}

		analyze.addAll(m_tables.getAnalyzeDailyTables());
		return analyze;
	}

	public ArrayList<Table> getClearDeletedInstanceDataTables() {
		ArrayList<Table> analyze = new ArrayList<Table>();
		if (m_tables == null) {
			return analyze;
		}

		analyze.addAll(m_tables.getClearDeletedInstanceDataTables());
		return analyze;
	}

	public ArrayList<NormalizedTable> getNormalizedTablesOfProduct(
			String productCode) {
		if (m_tables == null) {
			return new ArrayList<NormalizedTable>();
		} else {
			return m_tables.getNormalizedTablesOfProduct(productCode);
		}
	}

	public ArrayList<NonStatisticsTable> getInternalTablesOfProduct(
			String productCode) {
		if (m_tables == null) {
			return new ArrayList<NonStatisticsTable>();
		} else {
			return m_tables.getInternalTablesOfProduct(productCode);
		}
	}

	public HashMap<String,ArrayList<Object[]>> getNormalizedTablesColumns() {
		if (m_tables == null) {
			return new HashMap<String,ArrayList<Object[]>>();
		} else {
			return m_tables.getNormalizedTablesColumns();
		}
	}

	public ArrayList<StatisticsTable> getStatisticsTablesOfProduct(
			String productCode) {
		if (m_tables == null) {
			return new ArrayList<StatisticsTable>();
		} else {
			return m_tables.getStatisticsTablesOfProduct(productCode);
		}
	}

	public ArrayList<StsTable> getStsTablesOfProduct(String productCode) {
		if (m_tables == null) {
			return new ArrayList<StsTable>();
		} else {
			return m_tables.getStsTablesOfProduct(productCode);
		}
	}

	public ArrayList<StatisticsTable> getStatisticsTablesOfProductForLoad(
			String productCode) {
		if (m_tables == null) {
			return new ArrayList<StatisticsTable>();
		} else {
			return m_tables.getStatisticsTablesOfProductForLoad(productCode);
		}
	}

	public ArrayList<Table> getSnapshotsTables() {
		if (m_tables == null) {
			return new ArrayList<Table>();
		} else {
			return m_tables.getSnapshotsTables();
		}
	}

	/**
	 * 
	 * @param tableName
	 * @param mandatory
	 *            if is set to true - will throw an exception if table is not
	 *            found, otherwise will return null if table is not found
	 * @return the table with the given name, or null if not found
	 * @throws PssInternalException
	 */
	public Table getTable(String tableName, boolean mandatory)
			throws PssInternalException {
		// Without loaded tables, mandatory lookups throw and optional ones return null.
		if (m_tables == null) {
			if (mandatory) {
				throw new InfraException(null, "tables not initialized"); //$NON-NLS-1$
			} else {
				return null;
			}
		}

		Table table = null;
		table = m_tables.getTable(tableName);

		if (mandatory && table == null) {
			throw new InfraException(null, "table " + tableName + " not found"); //$NON-NLS-1$ //$NON-NLS-2$
		}

		return table;
	}

	public ArrayList<StsTable> getStsTables() {
		if (m_tables == null) {
			return new ArrayList<StsTable>();
		} else {
			return m_tables.getStsTables();
		}
	}

	public ArrayList<StsTable> getStsEnvironmentTables() {
		if (m_tables == null) {
			return new ArrayList<StsTable>();
		} else {
			return m_tables.getStsEnvironmentTables();
		}
	}

	public HashMap<String,Table> getStatisticsAndSummaryTables() {
		if (m_tables == null) {
			return new HashMap<String,Table>();
		} else {
			return m_tables.getStatisticsAndSummaryTables();
		}
	}

	public HashMap<String,Table> getStatAndSummaryTables() {
		if (m_tables == null) {
			return new HashMap<String,Table>();
		} else {
			return m_tables.getStatAndSummaryTables();
		}
	}

	public HashMap<String,StatisticsTable> getStatAndSummaryTablesOfProduct(
			String product) {
		if (m_tables == null) {
			return new HashMap<String,StatisticsTable>();
		} else {
			return m_tables.getStatAndSummaryTablesOfProduct(product);
		}
	}

	/**
	 * Builds a reader directly, bypassing getInstance and ConnectionManager, for pool "pw" on
	 * "oracle" with partitions and version "80", then prints every table name.
	 */
	public static void main(String[] args) {
		DdmlFilesReader reader = null;
		try {

			reader = new DdmlFilesReader("pw", "oracle", true, null, "80");
			for (int i = 0; i < reader.getTables().getTablesNumber(); i++) {
				System.out.println(reader.getTables().getTable(i).getName());
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// get singleton from the instance table
	// if not in the table - will construct the instance of type this
	public static synchronized DdmlFilesReader getInstance(String poolName)
			throws PssInternalException {
		ConnectionManager cm = null;
		cm = ConnectionManager.getInstance();

		if (!cm.isPoolDefined(poolName)) {
			throw new ConnectionPoolException("pool " + poolName //$NON-NLS-1$
					+ " is not defined"); //$NON-NLS-1$
		}

		// The cache is keyed by the original pool name, so aliases of one pool share one reader.
		// Type, version and installation type are read through the given name, while partitions
		// are read through the original name.
		String newPool = cm.getOriginalPoolName(poolName);
		String poolType = cm.getPoolType(poolName);
		boolean usePartitions = cm.isUsingPartitions(newPool, null);
		String poolVersion = cm.getPoolVersion(poolName);
		String installationType = cm.getInstallationType(poolName);

		DdmlFilesReader reader = m_instances.get(newPool);

		// When construction fails, nothing is cached and the error is wrapped, so the next call
		// tries the parse again.
		if (reader == null) {
			try {
				reader = new DdmlFilesReader(newPool, poolType, usePartitions,
						installationType, poolVersion);

				m_instances.put(newPool, reader);
			} catch (Exception e) {
				throw new InfraException(e, "ddml read error"); //$NON-NLS-1$

			}
		}

		return reader;
	}

	/**
	 * Repeats full scans of the parameter keys until a scan finds no "%%key%%" left; each hit
	 * replaces only the first occurrence and restarts the scan. For example, with {A: "x"}, "%%A%%
	 * + %%A%%" becomes "x + %%A%%" and then "x + x", and a third scan ends the loop. Placeholders
	 * with no matching key stay as they are.
	 */
	public static String getSubstituted(String commands)
			throws PssInternalException {
		// fill in the parameters in the sql
		int index = 0;
		boolean finishedSubst = false;

		// Parameters are read again on every call; nothing is cached here.
		InstallParamsManager ipm = new InstallParamsManager(); // just in order
																// to read
																// parameters
		HashMap<String, String> parameters = ipm.getParams();
		Set<String> keySet = parameters.keySet();

		// as long as we find a parameter to replace - keep the while loop
		// running
		while (!finishedSubst) {
			// Assume this scan finishes the work unless a replacement below clears the flag.
			finishedSubst = true;

			// loop on all the params to see if we find one present in the
			// command
			Iterator<String> keyIter = keySet.iterator();
			while (keyIter.hasNext()) {
				String lookFor = keyIter.next();
				String lookForStr = "%%" + lookFor + "%%"; //$NON-NLS-1$ //$NON-NLS-2$

				index = commands.indexOf(lookForStr);

				// if we found the parameter - replace it with proper string
				if (index != -1) {
					finishedSubst = false;
					String replaceWith = parameters.get(lookFor);
					commands = commands.substring(0, index) + replaceWith
							+ commands.substring(index + lookForStr.length());
					// commands has just changed, so the key iteration starts over from the first
					// key.
					break; // start from scratch again
				}
			}
		}

		return commands;
	}

	public SnapshotHolder getSnapshotHolder() {
		return m_snapshotHolder;
	}

	/**
	 * Swaps in an empty map, so the next getInstance for each pool parses the ddml files again.
	 * Readers already handed out stay as they are.
	 */
	public static synchronized void refresh() {
		m_instances = new HashMap<String, DdmlFilesReader>();
	}

	public static synchronized void setFileGroupName(String segmentName,
			String fileGroupName) {
		// Created lazily so that getFileGroupName can return null before any name is set.
		if (m_fileGroupNames == null) {
			m_fileGroupNames = new HashMap<String, String>();
		}
		m_fileGroupNames.put(segmentName, fileGroupName);
	}

	public static synchronized String getFileGroupName(String segmentName) {
		if (m_fileGroupNames != null) {
			return m_fileGroupNames.get(segmentName);
		} else {
			return null;
		}
	}
}
