/*
 * Removes JDBC connection-pool entries from each proxy's registry when the pool's server or
 * instance is no longer in the database. For each proxy it reads that proxy's pools subtree from
 * the main registry and writes it to a backup output file. It then splits each pool name into
 * instance and host, looks both up, and deletes the pool if either is missing. The local registry
 * is synced once all proxies are done.
 */
package com.sydalia.infra.cli.drivers.general;

import com.sydalia.db2.setup.components.RegisteredProductDb2;
import com.sydalia.infra.cli.CliLogger;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.registry.sync.RegistrySync;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.xml.XmlPrinter;
import com.sydalia.shared.util.xml.XmlUtility;

import org.jdom.Element;

public class DriverCleanPools extends DriverRunThroughMainLocally
{

    protected void doWorkOnMainJvm() throws PssInternalException
    {

        // Each proxy is handled in turn, so an exception on one proxy leaves later proxies
        // unscanned and skips the final sync.
        for (DbProxy proxy : DbProxies.loadAll(true))
        {
            updatePools(proxy);
        }

        // sync local machine
        new RegistrySync().sync();

    }

    /**
     * The backup is written before scanning, so the `pools_backup_proxy_<id>` file holds every
     * pool as it was before removal.
     */
    private void updatePools(DbProxy dbProxy) throws PssInternalException
    {
        
        // load pools

        Element pools = QuickRegistry.getTree("/main/registry_proxies/proxy" + dbProxy.getId()
                + "/registry/connection-pools/jdbc/pools/");

        // backup
        new XmlPrinter(pools).print(getOutputFile("pools_backup_proxy_" + dbProxy.getId()));

        // scan pools
        scanPools(pools, dbProxy);

    }

    private void scanPools(Element pools, DbProxy dbProxy) throws PssInternalException
    {

        for (Element pool : XmlUtility.getChildren(pools))
        {
            handlePool(pool, dbProxy);
        }

    }

    /**
     * Pool names are "<instance>-<host>"; the instance name is the part before the host suffix.
     */
    private void handlePool(Element pool, DbProxy dbProxy) throws PssInternalException
    {
        String name = pool.getName();

        String serverName = pool.getChildText("host");

        // `lastIndexOf` keeps hyphens inside instance names. With name "my-db-db01" and host
        // "db01", pos is 5 and the instance is "my-db".
        int pos = name.lastIndexOf("-" + serverName);

        // A pool whose name does not contain "-" plus its host is left alone rather than removed.
        if (pos == -1)
        {
            return;
        }

        String instanceName = name.substring(0, pos);

        String type = pool.getChildText("type");

        checkInstance(serverName, instanceName, type, dbProxy);

    }

    private void checkInstance(String serverName, String instanceName, String type, DbProxy dbProxy)
            throws PssInternalException
    {
        // A pool is removed both when its server is missing and when the server exists but lacks
        // the instance.
        boolean exist = isInstanceExist(serverName, instanceName, type, dbProxy);

        if (exist)
        {
            return;
        }

        removePool(instanceName + "-" + serverName, dbProxy);
    }

    private boolean isInstanceExist(String serverName, String instanceName, String type, DbProxy dbProxy)
            throws PssInternalException
    {

        DbServer dbServer = DbServer.loadByProxyAndName(dbProxy, serverName, true, false);

        if (dbServer == null)
        {
            return false;
        }

        // The pool type decides which technology the instance is looked up under.
        TechnologyCode technology = getTechnologyFromType(type);

        DbInstance dbInstance = DbInstance.loadByServerTechnologyAndName(dbServer, technology, instanceName, true,
                false);

        if (dbInstance == null)
        {
            return false;
        }

        return true;
    }

    private TechnologyCode getTechnologyFromType(String type)
    {

        // Only "udb", in any case, maps to DB2. Any other type value is treated as Oracle.
        if (type.equalsIgnoreCase("udb"))
        {
            return RegisteredProductDb2.TECHNOLOGY_DB2;
        }

        return RegisteredProductOracle.TECHNOLOGY_ORACLE;

    }

    private void removePool(String poolName, DbProxy dbProxy) throws PssInternalException
    {

        CliLogger.infoToScreen("removing pool: " + poolName);

        // The path is relative to the given proxy's registry, unlike the `/main/registry_proxies`
        // path used for reading.
        String path = "/registry/connection-pools/jdbc/pools/" + poolName;

        QuickRegistry.delete(path, false, dbProxy);
    }

}
