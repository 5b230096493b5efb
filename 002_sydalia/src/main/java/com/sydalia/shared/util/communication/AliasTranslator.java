/*
 * Resolves an alias to routing data (product, server name, full host name, port) by trying sources
 * in turn: an in-memory table, then either the local database server when PmdbManager is not ready
 * or a request to the in-target-router service, then an XML file kept per alias on disk. A
 * successful service answer is written both to the memory table and to the file, so later lookups
 * can be served locally even while the service is unreachable. An expiration file drops the memory
 * table when it reports expiry, and clearCache also deletes the files.
 */
package com.sydalia.shared.util.communication;

import com.sydalia.infra.communication.CommunicationLogger;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.manage.PmdbManager;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.LocalFilesUtility;
import com.sydalia.shared.util.logger.LogContext;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.time.ExpirationFile;
import com.sydalia.shared.util.xml.XmlAnswer;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.File;
import java.util.Hashtable;
import java.util.Random;

import org.jdom.Document;
import org.jdom.Element;

public class AliasTranslator {
	/**
	 * Checked at the start of each translation; expiry drops only the memory table, and the alias
	 * files stay.
	 */
	private static volatile ExpirationFile m_expirationFile = new ExpirationFile(CommunicationRootFolder.getFullPath("./infra/listener/alias/expires.txt"));
	/**
	 * Shared by all instances and keyed by the alias alone; it is replaced with a new table rather
	 * than emptied, and volatile makes the new reference visible to other threads.
	 */
	private static volatile Hashtable<String, TargetRouterData> m_cache = new Hashtable<String, TargetRouterData>();
	private String m_alias;
	private TargetRouterData m_data;
	/**
	 * Serializes alias file writes among threads of this process.
	 */
	private static volatile Object m_locker = new Object();
	
	public AliasTranslator(String alias) throws CommunicationException {
		this(alias, null);
	}
	
	public AliasTranslator(String alias, String focalAlias) throws CommunicationException {
		Exception error;
		
		m_alias = alias;
		try {
			if (m_expirationFile.isExpired()) {
				// clear memory cache. thread safe. may have extra work
				clearCacheMemory();
			}
			// try to get from memory
			getFromMemory();
			// A memory hit skips both the service call and the file.
			if (m_data != null) return;
			
			error = null;
			// check if default alias
			PmdbManager manager = PmdbManager.getInstance();
			// When the database manager is not ready, the data comes from its default server with
			// the infrastructure product code, and this result is not cached.
			if (! manager.isReady()) {
				DbServer server = manager.getServer(null);
				m_data = new TargetRouterData(RegisteredProductInfrastructure.PRODUCT_CODE.getCode(), server.getName(), server.getFullName(), server.getPort());
			} else {
				// try to get from i3FP
				error = getFromI3FP(focalAlias);
			}
			// At this point m_data is null only when the service call returned a connection error,
			// which is passed on to the file lookup.
			if (m_data != null) return;

			// get from file cache
			getFromFileCache(error);
		} catch (Exception e) {
			throw new CommunicationException("error translating alias (" + m_alias + ")", e);
		}
	}
	
	private void getFromMemory() {
		m_data = m_cache.get(m_alias);
	}
	
	private Exception getFromI3FP(String focalAlias) throws PssInternalException {
		Element main, alias;
		ClientRequestor req;
		ClientData data;
		Document ret;
		
		main = new Element("root");
		alias = new Element("alias");
		main.addContent(alias);
		alias.setText(m_alias);
		if (focalAlias == null) {
			req = new ClientRequestor("in-target-router");	
		} else {
			req = new ClientRequestor("in-target-router", focalAlias);
		}
		req.setEncrypt(false);
		req.setDirect(false);
		
		data = new ClientData(new Document(main));
		try {
			data = req.sendAndReceive(data);
		} catch (PssInternalException e) {
			// check if no connection error
			if (CommunicationConnectException.isConnectError(e)) {
				// A connection failure is returned rather than thrown so the caller can fall back
				// to the file cache; any other failure propagates.
				return e;
			}
			throw e;
		}
		ret = data.getReturnedXml();
		translateAliasFromResult(ret.getRootElement());
		return null;
	}
	
	private void translateAliasFromResult(Element main) throws CommunicationException {
		int port;
		String serverAlias, serverFullName;
		String product;
		
		try {
			// An error answer becomes a CommunicationException, and all four child elements are
			// mandatory, so m_data is set only from a complete answer.
			XmlAnswer.checkNoError(main);
			serverAlias = XmlUtility.getChildTextMandatory(main, "server-alias");
			serverFullName = XmlUtility.getChildTextMandatory(main, "host");
			product = XmlUtility.getChildTextMandatory(main, "product");
			port = XmlUtility.getChildTextMandatoryAsInt(main, "communication-port");
			m_data = new TargetRouterData(product, serverAlias, serverFullName, port);
		} catch (PssInternalException e) {
			throw new CommunicationException("error returned from i3 FocalPoint", e);
		}
		
		// save to cache
		m_cache.put(m_alias, m_data);
		saveToFileCache();
	}
	
	private void getFromFileCache(Exception i3fpConnectError) throws PssInternalException {
		String name;
		Document doc;
		
		name = getAliasFileName();
		try {
			doc = new XmlBuilder(name).getDocument();
			m_data = new TargetRouterData(doc);
		} catch (Exception fileAccessError) {
			// Whether the file exists decides the report: an existing but unreadable file reports
			// both failures, while a missing file reports only the connection error as the cause.
			if (new File(name).exists()) {
				// file exists but cannot be read
				throw new CommunicationException("cannot translate alias. get from i3 FocalPoint failed (" + i3fpConnectError.getMessage() + ") and get translation from local cache file failed", fileAccessError);
			} else {
				// file does not exist
				throw new CommunicationException("cannot translate alias", i3fpConnectError);
			}
		}
	}

	private void saveToFileCache() throws CommunicationException {
		try {
			String name;
			Document doc;

			name = getAliasFileName();
			doc = m_data.toXml();

			// save to file
			// might be already called by parallel thread
			// need to make sure no corrupted file due to dual write
			synchronized (m_locker) {
				// Allows up to three write attempts, with a random pause of 0 to 299 ms after each
				// of the first two failures; the third failure is rethrown to the outer catch.
				int times = 3;
				while (true) {
					times--;
					try {
						new XmlPrinter(doc).print(name);
						break;
					} catch (Throwable e) {
						if (times == 0) {
							throw e;
						}
						// wait random interval from 0 to 300ms
						// give time to the other thread to finish writing
						EnhancedTime.sleep(new Random().nextInt(300));
					}
				}
			}
		} catch (Throwable e) {
			// A failed save is only logged, so the caller still receives the translation that
			// succeeded.
			new CommunicationLogger(null).logConfig("1000005", "Cannot cache alias translation", null, e);
		}
	}

	private String getAliasFileName() {
		String product, changedAlias, name;
		LogContext logContext;
		String temp;
		
		product = "default";
		logContext = LogContext.getLogContext();
		if (logContext != null) {
			temp = logContext.getProductCode();
			if (temp != null) product = temp; 
		}
		// Example: alias "/main" with no log context gives product "default" and the file
		// default_main.xml in the alias folder.
		changedAlias = m_alias.replace('/', '_');		// remove / and replace with _
		name = "./infra/listener/alias" + File.separator + product + changedAlias + ".xml";
		name = CommunicationRootFolder.getFullPath(name);
		return name;
	}

	public TargetRouterData getRoutingData() {
		return m_data;
	}
	
	public static void clearCache() throws PssInternalException {
		clearCacheFile();
		clearCacheMemory();
	}

	private static void clearCacheMemory() throws PssInternalException {
		m_cache = new Hashtable<String, TargetRouterData>();
	}

	private static void clearCacheFile() throws PssInternalException {
		LocalFilesUtility utility;
		int i;
		Exception error;
		
		error = null;
		// Allows up to three attempts, 10 ms apart, because a locked file can make the delete
		// fail; after the third failure the last error is thrown.
		for (i = 0; i < 3; i++) {
			try {
				m_cache = new Hashtable<String, TargetRouterData>();
				utility = new LocalFilesUtility();
				utility.deleteFileRecursive(CommunicationRootFolder.getFullPath("./infra/listener/alias"), true);
				m_expirationFile.clearCache();
				return;
			} catch (Exception e) {
				error = e;
				new CommunicationLogger(null).logFine("ignoring error - might be locked file", e);
				EnhancedTime.sleep(10);
			}
		}
		throw new CommunicationException("failed updating cache", error);
	}
}
