package com.sydalia.infra.setup.core.entities;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.types.os.types.FactoryOsType;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * A server that runs no listener of the product (such as a server whose instance is monitored
 * from a collector on another server): it is added as known by name only, and removed once
 * nothing is left on it.
 */
public class EntityRemoteServer extends EntityServer {

	private boolean m_useLocate = true;

	public EntityRemoteServer(DbProxy dbProxy, String name, String fullName) {
		super(dbProxy, name, fullName);
	}

	public EntityRemoteServer(DbServer dbServer) throws PssInternalException {
		super(dbServer);
	}

	/**
	 * @param useLocate whether a server known by the full name is taken as this one
	 */
	public void setUseLocate(boolean useLocate) {
		m_useLocate = useLocate;
	}

	public DbServer addNew() throws PssInternalException {
		return addNew(false);
	}

	/**
	 * @param vm whether the server is a virtual machine
	 * @return the server, added unless it is known already
	 */
	public DbServer addNew(boolean vm) throws PssInternalException {
		// Unmonitored servers are included, so a server that remove(false, ...) only marked not
		// monitored is found and monitored again rather than added a second time.
		DbServer dbServer = getDbServer(true, false);
		if (dbServer == null && m_useLocate) {
			// A server recorded under another name but with the same full name is taken as this
			// one; setUseLocate(false) makes only the name count.
			dbServer = DbServer.loadByProxyAndFullName(getProxy(), getFullName(), true, false);
		}
		if (dbServer != null) {
			if (!dbServer.getMonitored()) {
				// The thread is checked only when the database is about to change, so finding an
				// already monitored server needs no check.
				verifyThread();
				dbServer.setMonitored(true);
				dbServer.update();
			}
			return dbServer;
		}

		verifyThread();
		dbServer = new DbServer();
		dbServer.setProxy(getProxy());
		dbServer.setName(getName());
		dbServer.setFullName(getFullName());
		// No listener of the product runs here to report the operating system, so OTHER is
		// recorded.
		dbServer.setOsType(FactoryOsType.OTHER);
		dbServer.setOsFlavor(FactoryOsType.OTHER.getOsFlavor());
		dbServer.setVm(vm);
		// Sets port 0, an empty installation folder and no relay, JRE or consumer before the row
		// is added.
		updateDbServer(dbServer);
		dbServer.setEnabled(true);
		dbServer.setMonitored(true);
		dbServer.add();
		SetupLogger.trace("remote server " + getName() + " added");
		return dbServer;
	}

	/**
	 * Removes the server when no instance and no installation is left on it.
	 */
	public void removeIfRequired(boolean realDelete) throws PssInternalException {
		DbServer dbServer = getDbServer(true, false);
		if (dbServer == null) {
			return;
		}
		// Unmonitored instances and installations count as well, so any of them keeps the server.
		if (dbServer.getInstances(true).size() > 0 || dbServer.getInstallations(true).size() > 0) {
			return;
		}
		// removeContent is false because nothing is left on the server.
		remove(realDelete, false);
	}

	/**
	 * Sets the server as one without a listener of the product.
	 */
	public static void updateDbServer(DbServer dbServer) throws PssInternalException {
		dbServer.setPort(0);
		dbServer.setInstallationFolder("");
		dbServer.setRelay(false);
		dbServer.setJre(false);
		dbServer.setConsumer(false);
	}
}
