package com.sydalia.shared.util.sync.core;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.sync.Config.TableConfig;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.File;

import org.jdom.Element;

/**
 * Syncs one table from the proxy-specific MAIN diff file, and optionally asks the proxy to forward
 * the table to PW.
 */
public class SyncSingleTable implements Runnable
{
	private String m_tableName;
	private int m_proxyId;
	private boolean m_suppressError;
	private boolean m_waitToComplete;
	private boolean m_fullSync;
	private boolean m_syncToPw;
	private String m_filePath;
	/**
	 * Set only by run(); it is read back only when sync() runs in the caller's thread.
	 */
	private Throwable m_exception;

	/**
	 * Constructor
	 * 
	 * @param tableName Table name
	 * @param proxyId Proxy id
	 * @param suppressError Suppress error
	 * @param waitToComplete Wait to complete
	 * @param fullSync Full sync or not
	 * @param syncToPw Whether to sync to PW as well
	 */
	public SyncSingleTable(String tableName, int proxyId, boolean suppressError,
			boolean waitToComplete, boolean fullSync, boolean syncToPw)
	{
		m_suppressError = suppressError;
		m_waitToComplete = waitToComplete;
		m_fullSync = fullSync;
		m_syncToPw = syncToPw;
		m_tableName = tableName;
		m_proxyId = proxyId;
	}

	/**
	 * To sync only one table at a time
	 * 
	 * @throws PssInternalException any infra exception
	 */
	public void sync() throws PssInternalException
	{
		// full file name contains the proxy id as the prefix
		// used for separating files of different proxies which we sync it to
		m_filePath = SyncFilesHandler.FILES_ETC_PATH + "100_" + m_proxyId + "_"
				+ SyncRunner.MAIN + "_IN_SYNC_DIFF.xml";
		// if not wait for end run in new thread
		if (!m_waitToComplete)
		{
			// run in new thread
			new Thread(this).start();
		}
		// wait for end
		else
		{
			// In the same thread m_exception is visible straight after run() returns, so the error
			// can be rethrown here.
			run();
			// if suppress, then return
			if (m_suppressError)
			{
				// Suppression takes priority, so a failure is dropped silently here.
				return;
			}
			if (m_exception == null)
			{
				return;
			}
			throw new InfraException(m_exception, "Unable to run sync for table: "
					+ m_tableName);
		}
	}

	/**
	 * Run the table sync
	 */
	public void run()
	{
		try
		{
			// set as main thread so the actual sync would run
			// in the sync thread
			MainThread.setMainThread(true);
			// sync only the specified table
			syncOnlyOneTable(m_filePath, m_tableName, m_fullSync);
			// if to sync to PW
			if (m_syncToPw)
			{
				sendRequestSyncProxyToPw();
			}
		}
		catch (Throwable e)
		{
			// Throwable is caught so that Errors are also kept for sync() instead of killing a
			// detached thread unreported.
			m_exception = e;
		}
	}

	/**
	 * Sync only one table
	 * 
	 * @param filePath
	 * @param tableName
	 * @param fullSync full sync or not
	 * @throws PssInternalException
	 */
	public static void syncOnlyOneTable(String filePath, String tableName, boolean fullSync)
			throws PssInternalException
	{
		// get the sync element for that specific table
		Element table = getTableSyncElement(filePath, tableName);
		// if full sync, put on table sync_type full
		if (fullSync)
		{
			// Only the parsed element is changed; the file on disk is not.
			table.setAttribute("sync_type", "full");
		}
		// prepare TableConfig for table sync thread
		TableConfig tc = new TableConfig(table);
		// sync table
		TableSync ts = new TableSync(tc, null, true);
		// A false result is turned into an exception so that callers see one single failure path.
		if (!ts.run(false))
		{
			throw new InfraException(null, "sync for file " + filePath + " tavle " + tableName
					+ " failed, see sync logs");
		}
	}

	/**
	 * Send sync-single-table request to the proxy
	 * 
	 * @throws PssInternalException
	 */
	private void sendRequestSyncProxyToPw() throws PssInternalException
	{
		// just send data
		Element data = new Element("root");
		data.addContent(new Element("table-name").setText(m_tableName));
		data.addContent(new Element("full-sync").setText(Boolean.toString(m_fullSync)));
		// send the "sync-single-table" request
		Requestor requestor = new Requestor("in-sync-handler", "/proxy/"
				+ m_proxyId);
		requestor.addRequest("sync-single-table", data);
		requestor.sendRequests();
	}

	/**
	 * Gets the sync element for specific table
	 * 
	 * @param filePath
	 * @param tableName
	 * @return
	 * @throws PssInternalException
	 */
	private static Element getTableSyncElement(String filePath, String tableName)
			throws PssInternalException
	{
		// parse the xml
		XmlBuilder build = new XmlBuilder(filePath);
		Element tables = build.getRoot();
		for (Element table : XmlUtility.getChildren(tables))
		{
			// Every child of the root is expected to hold a dst element with a table_name
			// attribute.
			Element dst = table.getChild("dst");
			// if found table
			if (dst.getAttributeValue("table_name").equals(tableName))
			{
				return table;
			}
		}
		// Reached when no entry matches, including when the file has no tables at all.
		throw new InfraException(null, "Table " + tableName + " not found on sync file "
				+ filePath);
	}

	/**
	 * Perform table sync from proxy to PW
	 * 
	 * @throws PssInternalException
	 */
	public static void runTableSyncFromProxyToPw(String tableName, boolean fullSync)
			throws PssInternalException
	{
		// get the appropriate xml file
		String filePath = SyncRunner.SYNC_PATH + File.separator + INFRA_TO_PW;
		// perform the sync of the table
		syncOnlyOneTable(filePath, tableName, fullSync);
	}

	// sync file of Infra to PW tables
	public static final String INFRA_TO_PW = "1000_IN_PW_SYNC_DIFF.xml";
}
