package com.sydalia.shared.connectionpool;

import com.sydalia.shared.dbms.dbUtility.DBUtility;
import com.sydalia.shared.dbms.utils.DBTypes;
import com.sydalia.shared.dbms.utils.InvalidDbmsTypeException;
import com.sydalia.shared.dbms.utils.JdbcUrlBuilder;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.registry.RegistryRequestBuilder;
import com.sydalia.shared.util.registry.RegistryResponseHandler;
import com.sydalia.shared.util.xml.XmlUtility;
import com.sun.security.auth.module.NTSystem;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.jdom.Element;

/**
 * Singleton class which controls the entire pools in the PSS. <BR>
 * Use getInstance() to get access to the singleton.<BR>
 * Use release() to decrement the client counter and forceRelease() to close
 * all pools and release their resources.
 * 
 */
public class ConnectionManager {
	/**
	 * The singleton instance for this class.
	 */
	private static volatile ConnectionManager instance = null;
	/**
	 * Counter of the clients in the system.
	 */
	private static int clients = 0;
	/**
	 * A list, which holds the entire <code>Driver</code>'s that were
	 * loaded by the ConnectionManager.
	 */
	private ArrayList<Driver> drivers = new ArrayList<Driver>();
	/**
	 * A hash table of the entire pools currently loaded by the
	 * ConnectionManager.<BR>
	 * The key is the name of the pool, used by the registry. <BR>
	 * The value in the hash table is of type <code>ConnectionPool</code>,
	 * which also contains the name of the pool.
	 */
	private HashMap<String, ConnectionPool> pools = new HashMap<String, ConnectionPool>();
	/**
	 * A hash table of the entire registry tree of pools currently loaded by the
	 * ConnectionManager.<BR>
	 * The key is the name of the pool, used by the registry. <BR>
	 * @see pools.
	 */
	private HashMap<String, Element> poolsTrees = new HashMap<String, Element>();

	/**
	 * A hash table of the aliases in the system. <BR>
	 */
	private HashMap<String, String> aliasTable = new HashMap<String, String>();
	
	/**
	 * A hash table of the case-sensitive setting in the system. <BR>
	 */
	private HashMap<String, Boolean> isCaseSensitivePools = new HashMap<String, Boolean>();

	/*
	 * The time we want to keep unused connection alive.
	 */
	private static final int TIME_TO_KEEP_CONNECTION = 15;

	protected Logger log = LogService.loadLogger("com.sydalia.shared.connectionpool",
			null,
			"IN",
			"INBA",
			null,
			null,
			false,
			null);

	private static String m_implementingConnectionClassName = null;

	/**
	 * The idle time which we want to keep the connection to the pools alive. <BR>
	 * Read from the "keep-alive" element of the pool definition.
	 */
	private int keepAlive = 1;
	
	/**
	 * Flag to mark if it should be allowed to create new connections.
	 * For now it should be only used for PW database connection when the PW password is being changed.
	 */
	private boolean m_enableConnections = true;
	
	/**
	 * C'tor should init only the system drivers for connection with the databases.
	 * 
	 * @throws ConnectionPoolException
	 */
	private ConnectionManager() throws ConnectionPoolException {		
		initDrivers();
	}
	
	/**
	 * The live map is returned, not a copy, so changes made by callers affect the manager
	 * directly.
	 */
	public HashMap<String, ConnectionPool> getPools() {
		return pools;
	}

	/**
	 * Returns a reference to this singleton instance.
	 * 
	 * @return <code>ConnectionManager</code> instance.
	 */
	public static synchronized ConnectionManager getInstance() throws ConnectionPoolException {
		if (instance == null) {
			instance = new ConnectionManager();
		}

		// Every call counts as a new client, including the first one, and release decrements the
		// count. The count is only a counter and never frees anything.
		clients++;
		return instance;
	}

	/**
	 * Inits the jdbc drivers that connect the connection pool to the databases.
	 * 
	 * @throws ConnectionPoolException
	 */
	private void initDrivers() throws ConnectionPoolException {
		try {
			RegistryRequestBuilder rrb = new RegistryRequestBuilder("products/dbms/files/tmp/connection_manager.backup");
			rrb.addGet(2, "registry/connection-pools/jdbc/drivers");
			RegistryResponseHandler rh = rrb.sendRequestToFocal();
			loadDrivers(ConnectionPoolRegistryHelper.transformResponseToProerties(rh, 2));
		} catch (PssInternalException re) {
			throw new ConnectionPoolException("Error unable to read drivers from registry", re);
		}
	}

	public void freeConnection(Connection con) {
		if (null == con) {
			log.fine(new StringBuffer().append("Recieved null connection to free from thread ").append(Thread.currentThread().toString()).toString());
			return;
		}
		// Every connection handed out is expected to be a ConnectionTimestamp; any other
		// Connection throws ClassCastException here.
		String poolName = ((ConnectionTimestamp) con).getPoolName();
		ConnectionPool pool = pools.get(poolName);
		if (pool != null)
			pool.freeConnection(con);
		else {
			try {
				con.close();
			} catch (Exception e) {
			}
			log.log(	Level.FINE,
					new String("2050607"),
					"Got free connection request for unrecognized pool (pool = %s, using thread = %s) closing the connection.",
					new Object[]	{	poolName,
										Thread.currentThread().toString()});
		}
	}

	/**
	 * Returns a connection to the db using the same connection manager
	 * 
	 * @param name
	 *            String holds the name of the connection-pool
	 * @param con
	 *            Holds a Connection object
	 */
	public void freeConnection(String name, Connection con) {
		freeConnection(con);
	}

	/**
	 * Returns a connection for the given pool name.
	 * 
	 * @param name
	 *            String Holds the name of the connection pool to give the
	 *            connection for.
	 * @return Connection instance.
	 * @throws ConnectionPoolException
	 *             contains the SQL exception.
	 */

	public Connection getConnection(String name) throws ConnectionPoolException {
		return getConnection(name, false, false, keepAlive);
	}

	/**
	 * Returns a connection for the given pool name.
	 * 
	 * @param name
	 *            String Holds the name of the connection pool to give the
	 *            connection for.
	 * @param usePres
	 *            Boolean specifies if the pool should be before check presence
	 *            on each connection returned from the pool.
	 * @return Connection instance.
	 * @throws ConnectionPoolException
	 *             contains the SQL exception.
	 */
	public Connection getConnection(String name, boolean usePres) throws ConnectionPoolException {
		return getConnection(name, usePres, false, keepAlive);
	}
	
	/**
	 * Returns a read-only connection for the given pool name.
	 * 
	 * @param name
	 *            String Holds the name of the connection pool to give the
	 *            connection for.
	 * @return Connection instance.
	 * @throws ConnectionPoolException
	 *             contains the SQL exception.
	 */
	public Connection getReadOnlyConnection(String name) throws ConnectionPoolException {
		return getConnection(name, false, true, keepAlive);
	}

	/**
	 * Returns a read-only connection for the given pool name.
	 * 
	 * @param name
	 *            String Holds the name of the connection pool to give the
	 *            connection for.
	 * @param usePres
	 *            Boolean specifies if the pool should be before check presence
	 *            on each connection returned from the pool.
	 * @return Connection instance.
	 * @throws ConnectionPoolException
	 *             contains the SQL exception.
	 */
	public Connection getReadOnlyConnection(String name, boolean usePres) throws ConnectionPoolException {
		return getConnection(name, usePres, true, keepAlive);
	}
	
	/**
	 * Returns a connection for the given pool name, using the given timeout.
	 * 
	 * @param name
	 *            String Holds the name of the connection pool to give the
	 *            connection for.
	 * @param timeOut
	 *            the timeout to use for the connection.
	 * @return Connection instance.
	 * @throws ConnectionPoolException
	 *             contains the SQL exception.
	 * @see getConnection(String name)
	 */

	public Connection getConnection(String name, long timeOut) throws ConnectionPoolException {
		return getConnection(name, false, false, keepAlive, timeOut, false);
	}

	/**
	 * Returns a connection for the given pool name, using the given timeout.
	 * 
	 * @param name
	 *            String Holds the name of the connection pool to give the
	 *            connection for.
	 * @param timeOut
	 *            the timeout to use for the connection.
	 * @param startTimeout
	 *            passed on to the pool together with the timeout.
	 * @return Connection instance.
	 * @throws ConnectionPoolException
	 *             contains the SQL exception.
	 * @see getConnection(String name)
	 */

	public Connection getConnection(String name, long timeOut, boolean startTimeout) throws ConnectionPoolException {
		return getConnection(name, false, false, keepAlive, timeOut, startTimeout);
	}

	/**
	 * Returns a connection for the given pool name.
	 * 
	 * @param name
	 *            String Holds the name of the connection pool to give the
	 *            connection for.
	 * @param usePres
	 *            Boolean specifies if the pool should be before check presence
	 *            on each connection returned from the pool.
	 * @param readOnly
	 *            Boolean specify if a read-only connection is required.
	 * @return Connection instance.
	 * @throws ConnectionPoolException
	 *             contains the SQL exception.
	 */
	public Connection getConnection(String name, boolean usePres, boolean readOnly, int keepAliveValue) throws ConnectionPoolException {
		return getConnection(name, usePres, readOnly, keepAliveValue, 0L, false);
	}

	/**
	 * Returns a connection for the given pool name. If the pool is not loaded
	 * yet, it is read from the registry.
	 * 
	 * @param name
	 *            String Holds the name of the connection pool to give the
	 *            connection for.
	 * @param usePres
	 *            Boolean specifies if the pool should be before check presence
	 *            on each connection returned from the pool.
	 * @param readOnly
	 *            Boolean specify if a read-only connection is required.
	 * @return Connection instance.
	 * @throws ConnectionPoolException
	 *             contains the SQL exception.
	 */
	public Connection getConnection(String name, boolean usePres, boolean readOnly, int keepAliveValue, long timeOut, boolean startTimeout)	throws ConnectionPoolException {
		// check if the pool exists and get it if not try to read from the
		// registry
		String poolName = getOriginalPoolName(name);
		ConnectionPool pool = pools.get(poolName);
		// An unknown "pw-sts" falls back to the already loaded "pw" pool, and the name is switched
		// so the disabled-connections check below also applies to it.
		if (pool == null && poolName.equals("pw-sts")) {
			pool = pools.get("pw");
			poolName = "pw";
		}
		if (pool == null) {
			initPool(poolName, true);
			pool = pools.get(poolName);
		}
		if (pool != null) {
			// if the pool exists or we also created it from the registry try to
			// get a connection
			Connection conn = null;
			try {
				// Disabling connections affects only the "pw" and "pw-sts" pools; it only stops
				// new connections from being handed out.
				if (	(poolName.equals("pw") || poolName.equals("pw-sts")) 
						&& !m_enableConnections)
					throw new ConnectionPoolException("Could not get connection for PW because the PW password is being changed at this time.");
				conn = pool.getConnection(usePres, readOnly, keepAliveValue, timeOut, startTimeout);
			} catch (SQLException sqlE) {
				// The SQL failure is wrapped with error number 8101, and the caller's name, before
				// alias resolution, is passed as a parameter.
				ConnectionPoolException e = new ConnectionPoolException("get connection failed", sqlE);
				e.setErrorNumber(8101);
				e.setParameter("name", name);
				e.setParameter("error", sqlE.getMessage());
				throw e;
			}
			// if the connection was created and you have one return it else
			// raise an exception
			if (null != conn)
				return conn;
			else
				throw new ConnectionPoolException(new StringBuffer().append("Error could not get connection for connection pool ").append(poolName).append(
						" name ").append(name).toString());
		}
		// if the pool was not found, and we couldn't create it, raise an
		// exception.
		throw new ConnectionPoolException(new StringBuffer().append("Error connection pool does not exists: ").append(poolName).toString());
	}

	/**
	 * Sets the timeout of the given connection in the pool of the given name.
	 * 
	 * @param name
	 *            String holds the name of the pool.
	 * @param timeOut
	 *            long holds the timeoutFromUser.
	 * @param con
	 *            the connection to set the timeout for.
	 */
	public void setTimeOutLong(String name, long timeOut, ConnectionTimestamp con) {
		String poolName = getOriginalPoolName(name);
		ConnectionPool pool = pools.get(poolName);
		// pools.get returns null for an unknown or alias-only pool, so this throws
		// NullPointerException.
		pool.setTimeOutLong(con, timeOut);

	}

	/**
	 * returns the parameters associated with a given pool
	 * 
	 * @param name
	 * @return
	 */
	public String getPoolInformation(String name) {
		String poolName = getOriginalPoolName(name);
		ConnectionPool pool = pools.get(poolName);

		if (pool != null) {
			return new StringBuffer().append(pool.getURL()).append(" user-name=").append(pool.getUser()).toString();
		} else {
			return new StringBuffer().append("pool: ").append(poolName).append("does not exists").toString();
		}
	}

	/**
	 * Decrement the counter of current clients.<BR>
	 * The pools are not released here, even when no clients remain.
	 */
	public void release() {
		// The count is decremented without synchronization and can go below zero if release is
		// called more often than getInstance.
		if ((--clients) != 0)
			return; // clients still exist
		// do not completely release resources now, may be still useful
	}

	/**
	 * Immediate closes all pools managed by the current connection manager. <BR>
	 * Do not use this, unless you are absolutely know what you are doing...
	 * 
	 * @see release()
	 */
	public synchronized void forceRelease() {
		Iterator<ConnectionPool> allPools = pools.values().iterator();
		while (allPools.hasNext()) {
			ConnectionPool pool = allPools.next();
			// Each pool is released, but the maps are not cleared; the instance is dropped right
			// after.
			pool.release(false);
		}
		Iterator<Driver> allDrivers = drivers.iterator();
		while (allDrivers.hasNext()) {
			Driver driver = allDrivers.next();
			// unregister all drivers.
			try {
				DriverManager.deregisterDriver(driver);
			} catch (SQLException e) {
			}
		}
		// Clearing the instance makes the next getInstance build a new manager and register its
		// drivers again. The client count is not reset.
		instance = null;
	}

	/**
	 * Close only the given connection pool.<BR>
	 * 
	 * @param poolName
	 *            is the name of the pool to shut down.
	 * @param refreshPoolRelease
	 *            Boolean specifies if the pool is being closed and initialized
	 *            in refresh scenario.
	 */
	public void forceRelease(String poolName, boolean refreshPoolRelease) {
		ConnectionPool pool = pools.get(poolName);
		if (pool != null) {
			pool.release(refreshPoolRelease);
		}
	}

	/**
	 * Loads the drivers into DriverManager and adds the driver object to the
	 * driver list. <BR>
	 * This will be used later if we want to release this class.
	 * 
	 * @param driversProp
	 *            a properties object containing the drivers, as read from the
	 *            registry.
	 * @throws ConnectionPoolException
	 */
	private void loadDrivers(Properties driversProp) throws ConnectionPoolException {
		Enumeration<Object> driversNames = driversProp.elements();
		while (driversNames.hasMoreElements()) {
			// Every property value is taken as a driver class name, and blank values are skipped.
			// A class that fails to load or register is skipped without any log entry.
			String driverClassName = ((String) driversNames.nextElement()).trim();
			if (!driverClassName.equals("")) {

				try {
					Driver driver = (Driver) Class.forName(driverClassName).newInstance();
					DriverManager.registerDriver(driver);
					drivers.add(driver);
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Returns the original pool name from the alias pool name.
	 * 
	 * @param name
	 *            the name of the pool we try to get.
	 * @return the original pool name if the pool is defined as alias, or the
	 *         given name if it is a legal name.
	 */
	public String getOriginalPoolName(String name) {
		String alias = name;
		try {
			// Loading the pool first is what fills the alias table for this name; a failure is
			// ignored so an unknown name comes back unchanged. Loading a pool also loads any pool
			// its alias points to.
			initPool(name, true);
		} catch (Exception e) {
		}
		String originalName = name;
		// The chain is followed to its end, so an alias of an alias resolves to the last name. Two
		// names aliased to each other would loop here forever.
		while ((alias = aliasTable.get(alias)) != null)
			originalName = alias;
		return originalName;
	}

	/**
	 * Returns the "timeout" parameter of the pool.
	 * 
	 * @param poolName
	 *            the pool to check.
	 * @return the timeout value.
	 */
	public int getPoolTimeout(String poolName) {
		// Throws NumberFormatException when the attribute is missing or not numeric.
		return Integer.parseInt(getPoolAttribute(poolName, "timeout"));
	}

	/**
	 * Checks if the given pool uses partitions. For the PW pools the database
	 * is checked. Otherwise, if pool<Name>.use-partitions is missing or true
	 * the pool uses partitions, else it doesn't.
	 * 
	 * @param poolName
	 *            is the pool name to check.
	 * @return true if the pool uses partitions.
	 */
	public boolean isUsingPartitions(String poolName, Connection pwConn) throws ConnectionPoolException {
		if (poolName.equals("pw") || poolName.equals("pw-sts"))
			return isPWUsePartitions(pwConn);
		// A missing attribute means the pool uses partitions; any value other than "true" means it
		// does not.
		if (getPoolAttribute(poolName, "use-partitions") == null)
			return true;
		// check the definition of partitions in the pool.
		if (getPoolAttribute(poolName, "use-partitions").equals("true"))
			return true;
		return false;
	}

	/**
	 * Checks in the PW database whether partitions are used.
	 * 
	 * @param conn
	 *            a connection from the PW tree.
	 * @return true if partitions are used.
	 * @throws ConnectionPoolException
	 *             if an error occurred while checking.
	 */
	public boolean isPWUsePartitions(Connection conn) throws ConnectionPoolException {
		String poolType = getPoolType("pw");
		boolean usePartitions = true;
		try {
			// The "pw" type chooses the database-specific handler; any failure is logged and
			// rethrown, so the default true is never returned after an error.
			DBUtility dbUtill = DBUtility.handlerFactory(poolType);
			usePartitions = dbUtill.isUsedPartition(conn);
		} catch (Exception e) {
			log.log(Level.SEVERE, "6600003", null, new Object[] { e.getMessage()}, e);
			throw new ConnectionPoolException(e.getMessage(), e);
		}
		return usePartitions;
	}

	/**
	 * Returns the product type, defined in the registry via the
	 * "product-type" attribute of the pool.
	 * 
	 * @return the products type.
	 */
	public String getInstallationType(String poolName) {
		return getPoolAttribute(poolName, "product-type");
	}

	/**
	 * Returns a boolean stating whether second session on the same database can
	 * identify changes made by session 1 before session 1 commits them.
	 * 
	 * @return a boolean stating whether second session on the same database can
	 *         identify changes made by session 1 before session 1 commits them.
	 */
	public boolean getPoolDirtyBlock(String poolName) {
		String dirty = getPoolAttribute(poolName, "isolation-level");
		if (null == dirty)
			return false;
		// Only the exact value "1" counts as dirty reads; a missing value counts as false.
		if (dirty.equals("1"))
			return true;
		return false;
	}

	/* Pool attributes related methods */

	/**
	 * No authentication is performed; always returns true.
	 * 
	 * @param poolName
	 *            is the pool to be authenticated.
	 * @return true.
	 */
	public boolean authenticatePool(String poolName) throws ConnectionPoolException {
		return true;
	}

	/**
	 * Holds the database type for the pool, this type is defined per pool via
	 * the registry.
	 * 
	 * @param poolName
	 *            : Holds the name of the pool to extract its type.
	 * @return String contains the pool type. (e.g. - oracle)
	 */
	public String getPoolType(String poolName) {
		return getPoolAttribute(poolName, "type");
	}

	/**
	 * Return string which indicates whether windows authentication is used or
	 * not.
	 * 
	 * @param poolName
	 * @return
	 */
	public String getPoolUseWinAuth(String poolName) {
		return getPoolAttribute(poolName, "use_win_authentication");
	}

	/**
	 * Return connection timeout from registry or 10 if it does not exist.
	 * 
	 * @param poolName
	 * @return
	 */
	public String getLoginTimeout(String poolName) {
		// The default "10" is returned as a string, and it is different from the 10000 that
		// createFullPool uses when it builds the pool.
		String loginTimeOut = getPoolAttribute(poolName, "timeout");
		if (loginTimeOut == null)
			return "10";
		else
			return loginTimeOut;
	}

	/**
	 * Holds the database version for the pool, this type is defined per pool
	 * via the registry. In case the version is not found, null is returned.
	 * 
	 * @param poolName
	 *            : Holds the name of the pool to extract its version.
	 * @return String contains the pool version.
	 */
	public String getPoolVersion(String poolName) {
		return getPoolAttribute(poolName, "version");
	}

	/**
	 * Holds the username for the &ltpool&gt, this name is defined per pool via
	 * the registry.
	 * 
	 * @param poolName
	 *            is the pool to extract its user name.
	 * @return a user name for the pool.
	 */
	public String getPoolUserName(String poolName) {
		return getPoolAttribute(poolName, "user");
	}

	/**
	 * Holds the password for the &ltpool&gt, this password is
	 * defined per pool via the registry.
	 * 
	 * @param poolName
	 *            is the pool to extract its password.
	 * @return a password for the pool.
	 */
	public String getPoolPassword(String poolName) {
		return getPoolAttribute(poolName, "password");
	}

	/**
	 * Returns a registry attribute value as String for a specific pool name.
	 * This method should not be used for &lt;alias&gt; attribute.
	 * 
	 * @param poolName
	 *            is the name of the pool we want to get attributes from.
	 * @param attributeName
	 *            is the name of the attribute to get from the registry tree.
	 * @return the attribute value, or null if the pool or the attribute
	 *         doesn't exist.
	 */
	public String getPoolAttribute(String poolName, String attributeName) {
		// The name is resolved through the alias table first, so an alias pool returns the
		// attributes of the pool it points to. Resolving may load the pool from the registry as a
		// side effect.
		Element poolE = poolsTrees.get(getOriginalPoolName(poolName));
		if (poolE == null || poolE.getChild(attributeName) == null)
			return null;
		else
			return poolE.getChild(attributeName).getText();
	}

	/**
	 * Force to refresh pools registry attributes. <br>
	 * 
	 * @param poolName
	 *            is the name of the pool to refresh.
	 * @param allPools
	 *            indicate weather to refresh only the given pool or all of the
	 *            pools.
	 * @throws ConnectionPoolException
	 */
	public void refreshPools(String poolName, boolean allPools) throws ConnectionPoolException {
		refreshPools(poolName, allPools, false);	
		}

	/**
	 * Force to refresh pools registry attributes. <br>
	 * The refreshed pools are closed and read again.
	 * 
	 * @param poolName
	 *            is the name of the pool to refresh.
	 * @param allPools
	 *            indicate weather to refresh only the given pool or all of the
	 *            pools.
	 * @param withInitPool
	 *            Boolean specify if the refresh is in scenario of readConfig
	 *            operation (if specified as true, connections will be
	 *            established to db after the refresh)
	 * @throws ConnectionPoolException 
	 */
	public synchronized void refreshPools(String poolName, boolean allPools, boolean withInitPool) throws ConnectionPoolException {
		// Refresh only one specific pool.
		if (!allPools) {
			// The order matters here: the pool is released first, then both maps are cleared so
			// initPool does not treat the pool as existing and reads it again from the registry.
			if (poolName != null) {
				forceRelease(poolName, true);
				poolsTrees.remove(poolName);
				pools.remove(poolName);

				initPool(poolName, withInitPool);
			}
		} else {
			// The names are copied before the maps are cleared, so the same set of pools can be
			// rebuilt afterwards.
			ArrayList<String> list = new ArrayList<String>(poolsTrees.size());
			Iterator<String> itor = poolsTrees.keySet().iterator();
			while (itor.hasNext()) {
				String name = itor.next();
				list.add(name);
				forceRelease(name, true);
			}

			poolsTrees.clear();
			pools.clear();

			itor = list.iterator();
			while (itor.hasNext()) {
				String name = itor.next();
				initPool(name, withInitPool);
			}
		}
	}

	/**
	 * Force to refresh the PW pool registry attributes.</br> The PW pool is
	 * closed and read again.
	 * 
	 * @throws ConnectionPoolException
	 *             in case the pool can't be read.
	 */
	public void refreshPWPool() throws ConnectionPoolException {
		forceRelease("pw", true);
		poolsTrees.remove("pw");
		pools.remove("pw");
		initPool("pw", true);
		//Re-create the pw-sts default pool if we're on MSS
		if(getPoolType("pw").equals("mssql")){
			forceRelease("pw-sts", true);
			poolsTrees.remove("pw-sts");
			pools.remove("pw-sts");
			initPool("pw-sts", true);			
		}
	}

	/**
	 * init the pool name given in the name parameter.
	 * 
	 * @param poolName
	 *            the name of the pool to init.
	 * @param withMinConnections
	 *            Boolean specify if it is required to create min connections
	 *            according to the pool settings.
	 * @throws ConnectionPoolException
	 * @see initDrivers
	 */
	private synchronized void initPool(String poolName, boolean withMinConnections) throws ConnectionPoolException {
		// if the pool exists we don't need to initiate it again
		if (isPoolExists(poolName))
			return;

		Element poolElement = null;
		String poolLoc = new StringBuffer().append("registry/connection-pools/jdbc/pools/").append(poolName).toString();
		try {
			// create pool from the registry
			poolElement = QuickRegistry.getTree(poolLoc, new StringBuffer().append("products/dbms/files/tmp/connection_manager_").append(poolName).append(
					".backup").toString());
			createPool(poolElement, withMinConnections);
		} catch (PssInternalException re) {
			// Only "pw-sts" may be missing from the registry: it is then written to the registry
			// as an alias of "pw", and "pw" is loaded in its place. A failure there is swallowed,
			// leaving "pw-sts" undefined.
			if (!poolName.equals("pw-sts")) { // if it is not the
															// pw sts pool - we
															// throw a standard
															// error
				log.log(Level.SEVERE, "2050132", null, new Object[] { re
						.getMessage()}, re);
				throw new ConnectionPoolException(new StringBuffer().append("Error unable to read pool information from registry. URL=").append(
						poolLoc).toString(), re);
			} else {// if nevertheless it is the pw-sts pool - see if
					// you can find the pw pool instead
				try {
					QuickRegistry.setValue("registry/connection-pools/jdbc/pools/pw-sts/alias", "pw");
					initPool("pw", true);
					aliasTable.put("pw-sts", "pw");
				} catch (PssInternalException piExp) {
					// no pool definition exists
				}
			}
		}
	}

	/**
	 * Uses the element to configure the pool, by reading the required
	 * properties and creates the pool.
	 * 
	 * @param poolElement
	 *            containing element with connection pool configurations.
	 * @param withMinConnections
	 *            Boolean specify if it is required to create min connections
	 *            according to the pool settings.
	 * @throws ConnectionPoolException
	 */
	private void createPool(Element poolElement, boolean withMinConnections) throws ConnectionPoolException {
		ConnectionPool pool = null;

		// if there is an alias
		if (poolElement.getChild("alias") != null)
			createAliasPool(poolElement);
		else
			// create full definition of a pool
			pool = createFullPool(poolElement);

		// add the pool root element to the poolTrees map
		poolsTrees.put(poolElement.getName(), poolElement);

		// A pool built here with withMinConnections false opens no connections until it is first
		// used.
		if (pool != null && withMinConnections)
			pool.createMinConnections();

	}

	/**
	 * Uses the element to configure the pool, by reading the required
	 * properties and creates an empty pool.
	 * 
	 * @param poolElement
	 *            containing element with connection pool configurations.
	 * @throws ConnectionPoolException
	 * @require that the element is not alias.
	 * @return pool ConnectionPool the connection pool.
	 */
	private ConnectionPool createFullPool(Element poolElement) throws ConnectionPoolException {
		// p/name/<URL, USER, PASSWORD, DRIVERS>
		String poolName = poolElement.getName();

		String url = poolElement.getChild("url").getText();
		String user = poolElement.getChild("user").getText();
		String password = poolElement.getChild("password").getText();
		// getChild returns null when an element is absent, so a missing url, user or password
		// element fails on getText before this check is reached; only a null text would reach it.
		if (null == url || null == user || null == password)
			throw new ConnectionPoolException("ERROR user, password or url are not defined");

		// check if there's a "decrypted" element in the xml, if there is - the
		// password shouldn't be decrypted
		if (poolElement.getChild("decrypted") == null)
			try {
				I3Encrypt enc = new I3Encrypt();
				password = enc.decrypt(password);
			} catch (PssInternalException exp) {
				throw new ConnectionPoolException(exp.getMessage(), exp);
			}

		int max = 30;
		int min = 0;
		int timeout = 10000;
		int keepConn = ConnectionManager.TIME_TO_KEEP_CONNECTION;
		int isolation = Connection.TRANSACTION_READ_COMMITTED;
		int checkConnection = 4;
		String[] initializeCommands = null;
		// if other than default values for max connections is defined in the
		// registry, get it from there
		Element tempElement = poolElement.getChild("max-connections");
		if (tempElement != null)
			try {
				max = Integer.valueOf(tempElement.getText()).intValue();
			} catch (NumberFormatException e) {
				log.log(Level.WARNING,
						new String("2050609"),
						"Invalid %s value %s for pool %s, setting default value to %s",
						new Object[]	{	"max connections",
											tempElement.getText(),
											poolName,
											"30"});
				max = 30;
			}

		// if other than default values for min-connections is defined in the
		// registry, get it from there
		tempElement = poolElement.getChild("min-connections");
		if (tempElement != null)
			try {
				min = Integer.valueOf(tempElement.getText()).intValue();
			} catch (NumberFormatException e) {
				log.log(Level.WARNING,
						new String("2050609"),
						"Invalid %s value %s for pool %s, setting default value to %s",
						new Object[]	{	"min connections",
											tempElement.getText(),
											poolName,
											"0"});
				min = 0;
			}

		// if other than default values for timeout is defined in the registry,
		// get it from there
		tempElement = poolElement.getChild("timeout");
		if (tempElement != null)
			try {
				timeout = Integer.valueOf(tempElement.getText()).intValue();
			} catch (NumberFormatException e) {
				log.log(Level.WARNING,
						new String("2050609"),
						"Invalid %s value %s for pool %s, setting default value to %s",
						new Object[]	{	"timeout",
											tempElement.getText(),
											poolName,
											"10000"});
				timeout = 10000;
			}

		// if other than default values for keepConn is defined in the registry,
		// get it from there
		tempElement = poolElement.getChild("time-to-keep-connection");
		if (tempElement != null)
			try {
				keepConn = Integer.valueOf(tempElement.getText()).intValue();
			} catch (NumberFormatException e) {
				log.log(Level.WARNING,
						new String("2050609"),
						"Invalid %s value %s for pool %s, setting default value to %s",
						new Object[]	{	"time to keep connection",
											tempElement.getText(),
											poolName,
											new Integer(ConnectionManager.TIME_TO_KEEP_CONNECTION).toString()});
				keepConn = ConnectionManager.TIME_TO_KEEP_CONNECTION;
			}

		// Raising max to min keeps the pool able to hold its minimum; for example, min 40 with max
		// 30 gives max 40. The check runs after both values are parsed, including their defaults.
		if (min > max) {
			log.log(Level.WARNING,
					new String("2050610"),
					"Minimum number of connections (%s) is larger than the maximum number of connections(%s), setting max to min",
					new Object[]{Integer.toString(min), Integer.toString(max)});
			max = min;
		}

		tempElement = poolElement.getChild("isolation-level");
		if (tempElement != null)
			try {
				isolation = Integer.valueOf(tempElement.getText()).intValue();
			} catch (NumberFormatException e) {
				log.log(Level.WARNING,
						new String("2050609"),
						"Invalid %s value %s for pool %s, setting default value to %s",
						new Object[]	{	"isolation level",
											tempElement.getText(),
											poolName,
											"READ_COMMITED"});
				isolation = Connection.TRANSACTION_READ_COMMITTED;
			}

		// keep alive
		tempElement = poolElement.getChild("keep-alive");
		if (tempElement != null)
			try {
				// keepAlive is a single field for the whole manager, so the last pool parsed sets
				// the default that every getConnection overload without an explicit value uses.
				keepAlive = Integer.valueOf(tempElement.getText()).intValue();
			} catch (NumberFormatException e) {
				log.log(Level.WARNING,
						new String("2050609"),
						"Invalid %s value %s for pool %s, setting default value to %s",
						new Object[]	{	"keep alive",
											tempElement.getText(),
											poolName,
											"1"});

				keepAlive = 1;
			}

		// Connection check frequency
		tempElement = poolElement.getChild("check-connection");
		if (tempElement != null)
			try {
				checkConnection = Integer.valueOf(tempElement.getText()).intValue();
			} catch (NumberFormatException e) {
				log.log(Level.WARNING,
						new String("2050609"),
						"Invalid %s value %s for pool %s, setting default value to %s",
						new Object[]	{	"check connection interval",
											tempElement.getText(),
											poolName,
											"30"});
				// On a parse error the value used is -1, even though the log message reports 30.
				checkConnection = -1;
			}

		Element typeEl = poolElement.getChild("type");

		if (typeEl != null) {
			// for oracle, build "alter session" commands from the
			// initialize params defined in the registry
			if (typeEl.getText().equals("oracle")) {
				tempElement = poolElement.getChild("initialize-params");
				if (tempElement != null) {
					List<String> initializeParamsList = new ArrayList<String>();
					List<Element> commands = XmlUtility.getChildren(tempElement, "parameter");
					Iterator<Element> iter = commands.iterator();
					while (iter.hasNext()) {
						Element commandEl = iter.next();
						// Each parameter becomes "alter session set <name> = <value>", with the
						// values taken as they appear in the registry.
						initializeParamsList.add(new StringBuffer().append("alter session set ").append(commandEl.getChildText("name")).append(" = ")
								.append(commandEl.getChildText("value")).toString());
					}
					initializeCommands = new String[initializeParamsList.size()];
					for (int i = 0; i < initializeParamsList.size(); i++) {
						initializeCommands[i] = initializeParamsList.get(i);
					}
				}
			} else if (typeEl.getText().equals("mssql") && poolName.equals("pw-sts")) {
				// appending the domain to the url in order to get a successful
				// windows authentication connection
				tempElement = poolElement.getChild("use_win_authentication");
				// Only "pw-sts" on mssql with Windows authentication gets the current NT domain
				// appended, for example "...;domain=CORP".
				if (tempElement != null && tempElement.getText().equals("true")) {
					String domain = new NTSystem().getDomain();
					url = new StringBuffer().append(url).append(";domain=").append(domain).toString();
				}
			}
		}

		Element propertiesElement = poolElement.getChild("properties");
		Properties properties = null;
		if (propertiesElement != null) {
			properties = new Properties();
			List<Element> props = XmlUtility.getChildren(propertiesElement, "parameter");
			Iterator<Element> itor = props.iterator();
			while (itor.hasNext()) {
				Element param = itor.next();
				String name = param.getChildText("name");
				String value = param.getChildText("value");
				// A parameter with a missing name or value makes Properties.put throw
				// NullPointerException, since Hashtable rejects null keys and values.
				properties.put(name, value);
			}

		}
		ConnectionPool pool = new ConnectionPool(poolName, url, user, password, max, min, timeout, keepConn, isolation, checkConnection, keepAlive,
				initializeCommands, properties);
		// add the pool to the hash
		pools.put(poolName, pool);
		log.finer(new StringBuffer().append("Initialized pool ").append(poolName).toString());
		return pool;
	}

	/**
	 * The elements contains alias, hence it is built as Alias<br>
	 * Add to alias table & create the aliased pool in order to make use of it.
	 * 
	 * @param poolElement
	 *            the element to read the alias from; its name is the alias
	 *            name.
	 * @throws ConnectionPoolException
	 */
	private void createAliasPool(Element poolElement) throws ConnectionPoolException {
		// alias
		// name&value(original)
		String alias = poolElement.getChild("alias").getText();
		// The target pool is loaded before the alias is recorded, so resolving the alias never
		// reaches a target that is not loaded yet.
		initPool(alias, true);
		aliasTable.put(poolElement.getName(), alias);
	}

	/**
	 * Tries to init the pool and checks if it is defined.
	 * 
	 * @param poolName
	 *            is the name of the pool we search.
	 * @return true if the pool is define, otherwise false.
	 */
	public boolean isPoolDefined(String poolName) {
		try {
			initPool(poolName, true);
		} catch (Exception e) {
		}
		// Failure to load the pool is ignored, so the result depends only on whether a tree is
		// stored for this name.
		return isPoolExists(poolName);
	}

	/**
	 * Return a boolean which true if pool is already defined and false if not.
	 * 
	 * @param poolName
	 *            is the name of the pool to query.
	 * @return a Boolean (true if the pool is already defined in the connection
	 *         pool manager, false otherwise.
	 */
	private boolean isPoolExists(String poolName) {
		// A pool counts as existing once its tree is stored, which is true for full pools, alias
		// pools and pools created by createDBConnectionPool.
		return poolsTrees.containsKey(poolName);
	}

	/**
	 * Creates a new pool for the given database instance. <BR>
	 * 
	 * @param name
	 *            is the name of the new pool to create
	 * @param user
	 *            is the username for the new pool.
	 * @param password
	 *            is the password for the new pool.
	 * @param host
	 *            is the host of the remote server for this instance.
	 * @param port
	 *            is the port of the (newly) monitored DB instance.
	 * @param sid
	 *            is the SID of the (newly) monitored DB instance.
	 * @throws ConnectionPoolException
	 *             if an error occurred while creating the pool; no changes were
	 *             made in the connection pool manager.
	 */
	public void createDBConnectionPool(	DBTypes type,
										String name,
										String user,
										String password,
										String host,
										String port,
										String sid) throws ConnectionPoolException {
		createDBConnectionPool(type, name, user, password, host, port, sid, true);
	}

	/**
	 * Creates a new pool for the given database instance. <BR>
	 * 
	 * @param name
	 *            is the name of the new pool to create
	 * @param user
	 *            is the username for the new pool.
	 * @param password
	 *            is the password for the new pool.
	 * @param host
	 *            is the host of the remote server for this instance.
	 * @param port
	 *            is the port of the (newly) monitored DB instance.
	 * @param sid
	 *            is the SID of the (newly) monitored DB instance.
	 * @param decrypted
	 *            Boolean specify if the passed password is in not-encrypted form
	 *            of already crypted password passed.
	 * @throws ConnectionPoolException
	 */
	public void createDBConnectionPool(	DBTypes type,
										String name,
										String user,
										String password,
										String host,
										String port,
										String sid,
										boolean decrypted) throws ConnectionPoolException {
		createDBConnectionPool(type, name, user, password, host, port, sid, decrypted, ConnectionManager.TIME_TO_KEEP_CONNECTION);

	}
	
	/**
	 * Creates a new pool for the given database instance. <BR>
	 * 
	 * @param name
	 *            is the name of the new pool to create
	 * @param user
	 *            is the username for the new pool.
	 * @param password
	 *            is the password for the new pool.
	 * @param host
	 *            is the host of the remote server for this instance.
	 * @param port
	 *            is the port of the (newly) monitored DB instance.
	 * @param sid
	 *            is the SID of the (newly) monitored DB instance.
	 * @param decrypted
	 *            Boolean specify if the passed password is in not-encrypted form
	 *            of already crypted password passed.
	 * @param timeToKeepConnection
	 *            The time to keep connection alive.
	 * @throws ConnectionPoolException
	 */
	public void createDBConnectionPool(	DBTypes type,
										String name,
										String user,
										String password,
										String host,
										String port,
										String sid,
										boolean decrypted,
										int timeToKeepConnection) throws ConnectionPoolException {
		int portInt = 0;
		String url = null;
		try {
			// A port that is not a number is rethrown before any map is touched, so the manager is
			// left unchanged.
			portInt = Integer.parseInt(port);
		} catch (Exception exp) {
			throw new ConnectionPoolException(exp.getMessage(), exp);
		}
		try {
			url = JdbcUrlBuilder.getJdbcUrl(type, host, portInt, sid, null, name, null, user, password, null);
		} catch (InvalidDbmsTypeException exp) {
			throw new ConnectionPoolException(exp.getMessage(), exp);
		}
		// The flag has the opposite sense to its name: false means the password is encrypted and
		// is decrypted now.
		if (!decrypted)
			try {
				I3Encrypt enc = new I3Encrypt();
				password = enc.decrypt(password);
			} catch (PssInternalException exp) {
				throw new ConnectionPoolException(exp.getMessage(), exp);
			}

		// These pools use fixed values: max 20, min 0, timeout 10000, read committed,
		// check-connection -1 and keep-alive 1, with no initialize commands and no properties.
		ConnectionPool pool = new ConnectionPool(	name,
													url,
													user,
													password,
													20,
													0,
													10000,
													timeToKeepConnection,
													Connection.TRANSACTION_READ_COMMITTED,
													-1,
													1,
													null,
													null);

		// Only a type child is stored, so getPoolAttribute returns null for every other attribute
		// of pools created here.
		Element poolE = new Element(name);
		Element poolType = new Element("type").setText(type.toString());
		poolE.addContent(poolType);

		pools.put(name, pool);
		poolsTrees.put(name, poolE);

	}

	/**
	 * Removes the connection pool of the given name. <BR>
	 * The current pool is closed, and all resources released.
	 * 
	 * @param poolName
	 *            is the name of the pool to abolish.
	 */
	public void removeOracleConnectionPool(String poolName) {
		// Existence is checked on the tree map, so an alias-only name passes this check while
		// pools.get returns null, and pool.release then throws.
		if (!isPoolExists(poolName))
			return;
		ConnectionPool pool = pools.get(poolName);
		pool.release(false);
		pools.remove(poolName);
		poolsTrees.remove(poolName);
	}
	
	public boolean isCaseSensitivePool(String poolName) {
		Boolean res = isCaseSensitivePools.get(poolName);
		if (null == res) {
			ConnectionTimestamp con = null;
			try {
				// The answer is cached per pool name only after a successful check. Any failure
				// returns true without caching, so the next call tries again.
				con = (ConnectionTimestamp) getReadOnlyConnection(poolName);
				res = new Boolean(con.isCaseSensetive());
				freeConnection(con);
				isCaseSensitivePools.put(poolName, res);
				return res.booleanValue();
			} catch (Exception e) {
				if (con != null)
					freeConnection(con);
				return true;
			}
		} else
			return res.booleanValue();
	}

	public static String getImplementingConnectionClassName() {
		return m_implementingConnectionClassName;
	}

	public static void setImplementingConnectionClassName(String implementingConnectionClassName) {
		ConnectionManager.m_implementingConnectionClassName = implementingConnectionClassName;
	}
	
	public void enableConnections() {
		m_enableConnections = true;
	}
	
	public void disableConnections() {
		m_enableConnections = false;
	}
	
	public String getTraceMode(String poolName) {
		return getPoolAttribute(poolName, "trace-mode");
	}
	
	public String getTraceFile(String poolName) {
		return getPoolAttribute(poolName, "trace-file");
	}
	
	public static void closeStatement(Statement s) {
        if (s == null)
            return;
        try {
            s.close();
        } catch (SQLException se) {
        } // ignore the SQLException.
    }
}
