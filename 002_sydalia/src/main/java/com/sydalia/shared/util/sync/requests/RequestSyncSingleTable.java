/*
 * Runs a proxy-to-PW sync on one named table. The table-name and full-sync values are read from
 * the request through XmlUtility's mandatory getters. The current thread is then flagged as not
 * the main thread before SyncSingleTable runs the sync. No result is returned.
 */
package com.sydalia.shared.util.sync.requests;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.sync.core.SyncSingleTable;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;

import org.jdom.Element;

/**
 * Runs tables sync on a single table.
 *
 */
public class RequestSyncSingleTable implements InterfaceRequestXml {

	/**
	 * request code
	 */
	public static final String REQUEST_CODE = "sync-single-table";

	/**
	 * table name.
	 */
	public static final String TABLE = "table-name";

	/**
	 * Child element name for the boolean full-sync flag.
	 */
	public static final String FULL_SYNC = "full-sync";

	/**
	 * @see com.sydalia.shared.util.requests.InterfaceRequestXml#getReturnedStream()
	 */
	public InputStream getReturnedStream() throws Exception {
		return null;
	}

	/**
	 * @see com.sydalia.shared.util.requests.InterfaceRequestXml#doWork(org.jdom.Element, org.jdom.Element)
	 */
	public void doWork(Element requestElem, Element returnedElem) throws Throwable {
		// Both values are read before the thread flag changes, so a bad request stops before the
		// thread state or any table is touched.
		String tableName = XmlUtility.getChildTextMandatory(requestElem, TABLE);
		boolean fullSync = XmlUtility.getChildTextMandatoryAsBoolean(requestElem, FULL_SYNC);
		// Must precede the sync call so that the sync runs with this thread flagged as non-main.
		MainThread.setMainThread(false);

		SyncSingleTable.runTableSyncFromProxyToPw(tableName, fullSync);
	}

}
