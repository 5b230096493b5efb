package com.sydalia.infra.cluster.core;

import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.registry.sync.QuickRegistryFileSync;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.infra.setup.core.types.os.types.FactoryOsType;
import com.sydalia.infra.setup.core.types.os.types.OsType;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.web.setup.components.RegisteredProductWeb;

/**
 * Stores the template settings of a cluster (installation folder, os)
 * inside the proxy registry, so they can be read back when a new
 * node is added to the cluster.
 */
public class ClusterTemplateRegistry {

    /**
     * Both keys sit under m_registryPath, so save() and getSetting() must build the same path for
     * them to meet.
     */
    private static final String SERVER_FOLDER = "server-folder";
    private static final String SERVER_OS   = "server-os";

    private          String  m_registryPath;

    /** where infra is registered */
    private DbProxy m_proxy;

    public ClusterTemplateRegistry(DbCluster dbCluster)
        throws PssInternalException
    {
        this(dbCluster.getTechnologyCode(),
             dbCluster.getName(),
             dbCluster.getProxy());
    }

    /**
     * @param technologyCode - j2ee/www/oracle
     * @param clusterName name of the cluster
     * @param dbProxy proxy whose registry holds the settings
    */
    public ClusterTemplateRegistry(TechnologyCode technologyCode,
                                   String         clusterName,
                                   DbProxy        dbProxy)
        throws PssInternalException
    {
        m_proxy        = dbProxy;

        //make registry path
        m_registryPath = "/registry/clusters/";

        // A technology other than j2ee or www adds no segment, giving
        // "/registry/clusters//<name>/template_settings"; such clusters still share that one path
        // per name.
        if (technologyCode.equals(RegisteredProductJ2ee.TECHNOLOGY_J2EE))
        {
            m_registryPath += "j2ee";
        } else
        if (technologyCode.equals(RegisteredProductWeb.TECHNOLOGY_WEB))
        {
            m_registryPath += "www";
        }

        // Example: j2ee cluster "c1" gives "/registry/clusters/j2ee/c1/template_settings".
        m_registryPath += "/" + clusterName + "/template_settings";
    }

    /** save whatever we can about template, to help users later */
    public boolean save(Parameters parameters)
        throws PssInternalException
    {
        //only in install mode
        if (! FactorySetupMode.INSTALL.equals(parameters.getParameterValue("setup-mode", true)))
            return false;

        //only when installing a cluster
        if (false == parameters.getParameterValueAsBoolean("is-cluster", true))
            return false;

        //the node installed is not the cluster node, so ignore
        if (parameters.getParameterValueAsBooleanWithDefault("cluster-another-instance", false))
            return false;

        //parameters
        String server = parameters.getParameterValue("collector-server-machine-name", true);
        // The server is looked up in this proxy, and its own proxy then receives the synced
        // registry dir.
        DbServer     dbServer = DbServer.loadByProxyAndName(m_proxy, server, false, true);

        //register in path
        QuickRegistry.createDir(m_registryPath, m_proxy);
        // The directory is created first so the two values below have a parent to be written
        // under.
        QuickRegistry.setValue(m_registryPath + "/" + SERVER_FOLDER, dbServer.getInstallationFolder(), m_proxy);
        QuickRegistry.setValue(m_registryPath + "/" + SERVER_OS,   dbServer.getOsType().toString(), m_proxy);

        //replicate
        QuickRegistryFileSync.syncFileToProxyByPath(m_registryPath, dbServer.getProxy().getId(), false);
        // True only when all three mode checks passed and both values were written and synced.
        return true;
    }

    /** get last where is going to be installed a node */
    public String getInstallationFolder()
        throws PssInternalException
    {
        // Returns whatever QuickRegistry gives for an absent key when save() never ran for this
        // cluster.
        return getSetting(SERVER_FOLDER);
    }

    /** get the os type of the template server */
    public OsType getOsType()
        throws PssInternalException
    {
        String value = getSetting(SERVER_OS);
        // The stored text is dbServer.getOsType().toString(), so FactoryOsType must map that same
        // text back.
        final OsType ot = new FactoryOsType().getByDbName(value);
        return ot;
    }

    private String getSetting(String name)
        throws PssInternalException
    {
        String path = m_registryPath + "/" + name;
        String value = QuickRegistry.getValue(path, m_proxy);
        return value;
    }
}
