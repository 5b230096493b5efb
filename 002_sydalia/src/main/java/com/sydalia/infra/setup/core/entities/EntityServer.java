package com.sydalia.infra.setup.core.entities;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.server.GetOs;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Adds and removes a server of a proxy in the database. By default only the main thread may
 * change it; setMainThreadOnly(false) lifts this.
 */
public class EntityServer {

	private DbProxy m_dbProxy;
	private String m_name;
	private String m_fullName;
	private boolean m_mainThreadOnly = true;

	public EntityServer(DbServer dbServer) throws PssInternalException {
		this(dbServer.getProxy(), dbServer.getName(), dbServer.getFullName());
	}

	/**
	 * @param fullName the full name (or address) of the server, or null when it is the name
	 */
	public EntityServer(DbProxy dbProxy, String name, String fullName) {
		m_dbProxy = dbProxy;
		m_name = name;
		// Falls back to the name, so GetOs and lookups by full name use the name when no full name
		// is given.
		m_fullName = fullName == null ? name : fullName;
	}

	public void setMainThreadOnly(boolean onlyMain) {
		m_mainThreadOnly = onlyMain;
	}

	protected void verifyThread() throws PssInternalException {
		if (m_mainThreadOnly) {
			MainThread.verifyMainThread();
		}
	}

	protected DbProxy getProxy() {
		return m_dbProxy;
	}

	protected String getName() {
		return m_name;
	}

	protected String getFullName() {
		return m_fullName;
	}

	public DbServer getDbServer(boolean includeUnmonitored, boolean mandatory) throws PssInternalException {
		// Only the proxy and the name identify the server; the full name plays no part here.
		return DbServer.loadByProxyAndName(m_dbProxy, m_name, includeUnmonitored, mandatory);
	}

	/**
	 * Adds the server, or updates the one of that name, with the operating system details that its
	 * listener at the port reports.
	 *
	 * @param monitored whether the server is monitored
	 */
	public DbServer addByGetOs(int port, boolean monitored) throws PssInternalException {
		verifyThread();
		GetOs getOs = new GetOs(m_fullName, port);
		// The listener is asked before anything is written, so if this throws, the database is
		// left unchanged.
		getOs.invoke();

		// An existing row, even an unmonitored one, is reused and every field below is
		// overwritten, including the monitored flag.
		DbServer dbServer = getDbServer(true, false);
		if (dbServer == null) {
			dbServer = new DbServer();
		}
		dbServer.setProxy(m_dbProxy);
		dbServer.setName(m_name);
		dbServer.setFullName(m_fullName);
		dbServer.setPort(port);
		getOs.fillDbServer(dbServer);
		dbServer.setEnabled(true);
		dbServer.setMonitored(monitored);
		dbServer.addOrUpdate();
		SetupLogger.trace("server " + m_name + " added");
		return dbServer;
	}

	/**
	 * @param realDelete delete the server, rather than only mark it not monitored
	 * @param removeContent remove the instances and installations of the server first
	 */
	public void remove(boolean realDelete, boolean removeContent) throws PssInternalException {
		verifyThread();
		DbServer dbServer = getDbServer(true, false);
		if (dbServer == null) {
			SetupLogger.trace("remove server - not located: " + m_name);
			return;
		}
		if (removeContent) {
			// Instances go before installations, since an installation lists the instances it
			// serves.
			for (DbInstance dbInstance : dbServer.getInstances(true)) {
				new EntityInstance(dbInstance).remove(false);
			}
			for (DbInstallation dbInstallation : dbServer.getInstallations(true)) {
				new EntityInstallation(dbInstallation).remove(true);
			}
		}
		if (realDelete) {
			dbServer.delete();
			SetupLogger.trace("remove server - deleted: " + m_name);
		} else {
			// The row is kept, so getDbServer(true, ...) and addNew still find it and can monitor
			// it again.
			dbServer.setMonitored(false);
			dbServer.update();
			SetupLogger.trace("remove server - un-monitored: " + m_name);
		}
	}
}
