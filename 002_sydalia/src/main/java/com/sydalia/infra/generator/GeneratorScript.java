/*
 * Reads an XML parameters file and fills the database with generated test topology: environments,
 * servers, installations, application tiers and instances, optionally tied to a cluster, and then
 * syncs every proxy. The constructor reads the "parameters" element into fields and turns each
 * child of "consts" into a Technology. doWork marks the thread as main, runs updateDb and then
 * sync. The fields m_serverId, m_serverName, m_instanceId and m_installationId are set by one step
 * and read by the next. For that reason handleInstance must keep its order: server, environment,
 * tier, instance, connections, installations.
 */
package com.sydalia.infra.generator;

import com.sydalia.infra.cluster.core.instances.ClusterManager;
import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbEnvironments;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstallations;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceInstallation;
import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbTechnology;
import com.sydalia.infra.db.DbTechnologyType;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.entities.EntityApplication;
import com.sydalia.infra.setup.core.entities.EntityInstallation;
import com.sydalia.infra.setup.core.entities.EntityInstance;
import com.sydalia.infra.setup.core.entities.EntityTier;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.ApplicationCode;
import com.sydalia.infra.setup.core.types.InstallationCodeFocal;
import com.sydalia.infra.setup.core.types.os.OsVersion;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavorWindows;
import com.sydalia.infra.setup.core.types.os.types.OsTypeWindows;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.sync.SyncProxy;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.web.setup.components.RegisteredProductWeb;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.jdom.Element;

public class GeneratorScript
{
    protected static final String PARAMETERS = "parameters";
    /**
     * Used when server-port is missing, empty or zero, because getConfigurationInt returns 0 in
     * each of those cases.
     */
    protected static final int DEFAULT_PORT = 20702;

    /**
     * Holds one Technology per child of "consts", in file order. determineInstalledTechnologies
     * later replaces it with the subset that has a FOCAL installation, and updateDb picks from
     * that subset at random.
     */
    ArrayList<Technology> m_allTechnologiesSettings = new ArrayList<Technology>();

    /**
     * Stays null until the first handleEnvironment call, which fills it once. Environments created
     * after that call are therefore never picked.
     */
    private ArrayList<DbEnvironment> m_environments;

    private String m_instancePrefix;
    private int m_instancesAmount;
    private int m_environmentsAmount;
    /**
     * When false, only the first instance creates a server and later instances reuse m_serverId.
     * handleInstance forces it to true for a single OS instance.
     */
    private boolean m_addServerPerInstance;
    private String m_serverPrefix;
    private int m_port;

    /**
     * 0 means no existing cluster. In that case the constructor reads cluster-db-name and
     * cluster-db-id, and addInstance creates a new cluster only when both are present.
     */
    private int m_clusterId;
    private String m_clusterDbId; // to be used in case of pure creation (without any matching cluster)
    private String m_clusterDbName; // to be used in case of pure creation (without any matching cluster)
    /**
     * Read with a default of true, so a missing cluster-clone gives each instance its own copy of
     * the cluster.
     */
    private boolean m_cloneCluster;

    private Technology m_technologySettings; // can be null - in this case a technology is randomly
                                             // chosen from m_allTechnologiesSettings

    private boolean m_serverAdded = false;
    /**
     * Written by addServer and read by addInstance and handleInstallation. It always refers to the
     * most recently created server.
     */
    private int m_serverId;
    private String m_serverName;
    private int m_installationId;
    /**
     * Set at the end of addInstance. handleInstanceConnection(int) links installations to this
     * instance, so addInstance must run before any connection is made.
     */
    private int m_instanceId;

    /**
     * Each argument is a separate parameters file, handled in order. The catch surrounds the whole
     * loop, so one failing file prints its stack trace and the remaining files are not processed.
     */
    public static void main(final String[] args) throws Exception
    {
        System.out.println("starting");

        if (args.length == 0)
        {
            System.err.println("specify parameters file name as argument");
            System.exit(1);
        }

        // go over all the files (parameters)
        try
        {
            for (String filePath : args)
            {
                new GeneratorScript(filePath).doWork();
                System.out.println("handling " + filePath + " done");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public GeneratorScript(final String filePath) throws Exception
    {
        // parse the parameters file and set the values accordingly
        Element root = new XmlBuilder(filePath).getRoot();

        // getChild returns null when there is no "parameters" element. The first getConfiguration
        // call then fails.
        Element main = root.getChild(PARAMETERS);

        // get script settings
        String m_technology = getConfiguration(main, "technology-code");

        m_instancePrefix = getConfiguration(main, "instances-prefix");
        m_instancesAmount = getConfigurationInt(main, "instances-amount");
        m_environmentsAmount = getConfigurationInt(main, "environments-amount");
        m_addServerPerInstance = getConfigurationBoolean(main, "add-server-per-instance");
        m_serverPrefix = getConfiguration(main, "server-prefix");
        m_port = getConfigurationInt(main, "server-port");

        if (m_port == 0)
        {
            m_port = DEFAULT_PORT;
        }

        // When the id is 0, the cluster name and id are read instead; otherwise those two fields
        // stay null.
        m_clusterId = getConfigurationInt(main, "cluster-id");

        if (m_clusterId == 0)
        {
            m_clusterDbName = getConfiguration(main, "cluster-db-name");
            m_clusterDbId = getConfiguration(main, "cluster-db-id");
        }
        m_cloneCluster = getConfigurationBooleanWithDefault(main, "cluster-clone", true);

        // Every const element becomes a Technology. If two share the requested code, the later one
        // overwrites m_technologySettings, so the last match wins.
        Iterator<?> consts = root.getChild("consts").getChildren().iterator();

        while (consts.hasNext())
        {
            Element constElement = (Element) consts.next();

            Technology technology = new Technology(constElement);
            m_allTechnologiesSettings.add(technology);

            // set the technology settings accordingly
            if (technology.getTechnologyCode().equals(m_technology))
            {
                m_technologySettings = technology;
            }
        }

        // Construction fails unless a const matched the code or the wildcard "*" was given.
        if (m_technologySettings == null && !m_technology.equals("*"))
        {
            throw new Exception("technology (" + m_technology + ") not found");
        }
    }

    protected boolean getConfigurationBoolean(final Element main, final String name) throws Exception
    {
        return getConfigurationBooleanWithDefault(main, name, false);
    }

    /**
     * Boolean(String) is true only for "true" in any letter case. Any other text, for example
     * "yes", gives false, and a missing value gives defaultValue.
     */
    private boolean getConfigurationBooleanWithDefault(final Element main, final String name,
                                                       final boolean defaultValue) throws Exception
    {
        String value = getConfiguration(main, name);

        if (value == null)
        {
            return defaultValue;
        }
        else
        {
            return new Boolean(value);
        }
    }

    /**
     * A missing or empty value gives 0. Text that is not a number throws NumberFormatException
     * from parseInt.
     */
    protected int getConfigurationInt(final Element main, final String name) throws Exception
    {
        String value = getConfiguration(main, name);

        if (value == null)
        {
            return 0;
        }

        return Integer.parseInt(getConfiguration(main, name));
    }

    /**
     * getChildText returns null for a missing child. Empty text is treated the same way, with a
     * warning. For example, an empty <server-port/> becomes null, then 0, then DEFAULT_PORT.
     */
    protected String getConfiguration(final Element main, final String name) throws Exception
    {
        String value = main.getChildText(name);

        if (value == null || value.length() == 0)
        {
            System.out.println("Warning: No value was provided for parameter (" + name + ")");
            value = null;
        }

        return value;
    }

    /**
     * Saves the thread's main flag and restores it at the end. If updateDb or sync throws, the
     * restore line is not reached and the thread stays marked as main.
     */
    public void doWork() throws Exception
    {
        boolean isMain = MainThread.isMainThread();

        // temporarily make the current thread a main thread
        MainThread.setMainThread(true);

        // Checked before any database change is made.
        Utils.verifyI3fpUp();

        updateDb();
        // Runs only after every generated row has been written, so each proxy is synced with the
        // complete set.
        sync();

        MainThread.setMainThread(isMain);
    }

    private void sync() throws PssInternalException
    {
        // Every proxy returned by loadAll(true) is synced, each with the same fixed set of flags.
        for (DbProxy proxy : DbProxies.loadAll(true))
        {
            SyncProxy.syncToProxy(proxy.getId(), true, true, true, true, false);
        }
    }

    private void updateDb() throws Exception
    {
        // add environments
        Environment.doWork(m_environmentsAmount);

        // Only the random-choice list is filtered. A technology that was fixed in the constructor
        // is used even when its product has no FOCAL installation.
        determineInstalledTechnologies();

        // add instances
        for (int currentInstanceNumber = 0; currentInstanceNumber < m_instancesAmount; currentInstanceNumber++)
        {
            System.out.println("handling instance " + (currentInstanceNumber + 1) + " of " + m_instancesAmount
                    + "...");
            // A fixed technology is used for every instance; otherwise each instance draws its own
            // technology from the filtered list.
            if (m_technologySettings != null)
            {
                handleInstance(m_technologySettings);
            }
            else
            {
                // choose one of the technologies in random
                int i = new Random().nextInt(m_allTechnologiesSettings.size());
                // If filtering left the list empty, nextInt(0) throws IllegalArgumentException
                // before any instance is added.
                Technology tech = m_allTechnologiesSettings.get(i);
                System.out.println("Technology type: " + tech.getTechnologyCode());

                handleInstance(tech);
            }
        }
    }

    /**
     * Checks which technologies are installed in the system and updates the technologies accordingly
     *
     * @throws PssInternalException
     */
    private void determineInstalledTechnologies() throws PssInternalException
    {
        DbInstallations installations = DbInstallations.loadAll(false);
        List<DbInstallation> list = installations;
        ArrayList<Technology> filteredTechnologies = new ArrayList<Technology>();

        for (Technology tech : m_allTechnologiesSettings)
        {
            for (DbInstallation installation : list)
            {
                // A technology is kept if any installation of its product code has the FOCAL
                // installation code. The break stops it from being added twice, and the original
                // order is preserved.
                if (tech.getProductCode().equals(installation.getProduct().getCode())
                && installation.getType().getInstallationCode() == InstallationCodeFocal.FOCAL)
                {
                    filteredTechnologies.add(tech);

                    break;
                }
            }
        }

        m_allTechnologiesSettings = filteredTechnologies;
    }

    private void handleInstance(final Technology technologySettings) throws Exception
    {
        // Saves the configured flag so the OS override affects only the server decision for this
        // one instance.
        boolean addServerPerInstance = m_addServerPerInstance;

        // an OS instance always gets its own server
        if (technologySettings.getTechnologyCode().equals("OS"))
        {
            m_addServerPerInstance = true;
        }

        handleServer();
        // Restored right after handleServer, so the next non-OS instance follows the configured
        // setting again.
        m_addServerPerInstance = addServerPerInstance;
        DbEnvironment env = handleEnvironment();
        DbAppTier apptier = handleAppTier(technologySettings, env);
        // Sets m_instanceId, which the connection step and the installation step on the next two
        // lines depend on.
        addInstance(technologySettings.getTechnologyCode(), apptier);
        handleInstanceConnections(technologySettings.getProductCode());
        handleInstallations(technologySettings.getInstallations());
    }

    private DbEnvironment handleEnvironment() throws PssInternalException
    {
        // On the first call, Default is created if it does not exist and all environments are
        // loaded. Every call then picks one of them uniformly at random.
        if (m_environments == null)
        {
            addDefaultEnvironment();
            DbEnvironments envs = DbEnvironments.loadAll();
            m_environments = new ArrayList<DbEnvironment>(envs);
        }

        int i = new Random().nextInt(m_environments.size());
        DbEnvironment env = m_environments.get(i);
        return env;
    }

    private void handleInstallations(final LinkedList<Installation> installations) throws Exception
    {
        // Each installation is added to the current server (m_serverId) and connected to the
        // instance created just before.
        for (Installation installation : installations)
        {
            handleInstallation(installation.getProductCode(), installation.getInstallationCode(), false, true);
        }
    }

    private void handleInstanceConnections(final String techProductCode) throws Exception
    {
        // connect the instance to the FP installations of PW, PF and IS
        handleInstanceConnection("PW", "FP");
        handleInstanceConnection("PF", "FP");
        handleInstanceConnection("IS", "FP");
    }

    /**
     * Looks up the installation through a predefined query. Only the first returned row is used,
     * and when no row matches nothing is linked.
     */
    private void handleInstanceConnection(final String product, final String installation) throws Exception
    {
        Parameters parms = new Parameters();
        parms.setParameter("product_code", product);
        parms.setParameter("installation_code", installation);

        I3DbQuery query = new I3DbQuery("GetInstallationByInstallationCode", "in_in_predefined_queries.xml", parms);

        if (query.skipToNextRow())
        {
            int id = query.getCurrentRowColumnValueAsInteger("INSTALLATION_ID");
            handleInstanceConnection(id);
        }
    }

    /**
     * Both rows are loaded with the true flag, then the link is written with addOrUpdate, which is
     * used rather than a plain add.
     */
    private void handleInstanceConnection(final int id) throws Exception
    {
        DbInstance dbInstance = DbInstance.loadById(m_instanceId, true);
        DbInstallation dbInstallation = DbInstallation.loadById(id, true);

        DbInstanceInstallation instanceInstallation = new DbInstanceInstallation(dbInstance, dbInstallation, true);
        instanceInstallation.addOrUpdate();
    }

    private DbAppTier handleAppTier(final Technology technologySettings, final DbEnvironment env) throws Exception
    {
        DbAppTier apptier = null;
        // Derives the candidate id from the environment and the technology's tier id. For example,
        // environment 3 with tier id 5 gives 3005.
        int apptierId = env.getId() * 1000 + technologySettings.getAppTierId();
        // An OS tier is found by its name "OS" within the environment rather than by the computed
        // id.
        if (RegisteredProductInsight.TECHNOLOGY_OS.equals(technologySettings.getTechnologyCode()))
        {
            apptier = DbAppTier.loadByEnvironmentAndName(env, "OS", false);
        }
        else
        {
            apptier = DbAppTier.loadById(apptierId, false);
        }

        // An existing tier is reused as it is, so the attribute settings below apply only to newly
        // created tiers.
        if (apptier != null)
        {
            return apptier;
        }

        TechnologyCode technologyCode = RegisteredProducts.getInstance().produceTechnology(
                                                                                           technologySettings.getTechnologyCode());

        // The name is validated against the technology before EntityTier adds anything.
        EntityTier.validateName(technologySettings.getAppTierName(), null, technologyCode);

        apptier = new EntityTier(technologySettings.getAppTierName(), env, technologyCode).add(false);
        apptier.setTechnology(DbTechnology.loadByCode(technologySettings.getTechnologyCode(), true).getTechnologyCode());
        apptier.setOrder(0);
        apptier.setTechnologyType(DbTechnologyType.loadByCode(technologySettings.getAppTierType(), false));
        apptier.setFrontEnd(false);
        apptier.setTacOrder(0);
        apptier.setSprOrder(0);
        // The attributes are set after add has already stored the tier, so this update is needed
        // to persist them.
        apptier.update();

        return apptier;
    }

    /**
     * Creates Default only when no environment of that name exists, so repeated calls do not
     * duplicate it.
     */
    private static void addDefaultEnvironment() throws PssInternalException
    {
        DbEnvironment defaultEnvironment = DbEnvironment.loadByName("Default", false);

        if (defaultEnvironment != null)
        {
            return;
        }

        new EntityApplication("Default").add(DbProxy.loadFirst(), null, false, false);
    }

    private void addInstance(final String technologyString, final DbAppTier dbApptier) throws Exception
    {
        // formalize instance name
        String instanceName;
        TechnologyCode technologyCode = RegisteredProducts.getInstance().produceTechnology(technologyString);

        // we want to have one OS instance per server
        if (technologyString.equals("OS"))
        {
            instanceName = m_serverName;
        }
        else
        {
            // Other technologies get the prefix, an underscore and a generated suffix, for example
            // prefix "inst" becomes "inst_" followed by the suffix.
            instanceName = m_instancePrefix + "_"
                + Utils.getMaxGenerated("PS_INCE_INSTANCE", "INCE_NAME", m_instancePrefix);
        }

        DbServer server = DbServer.loadById(m_serverId, true);

        EntityInstance entityInstance = new EntityInstance(instanceName, technologyCode, server,
                                                           dbApptier.getEnvironment().getName(), dbApptier.getName());

        entityInstance.setAvailabilitySlaThreshold(98);

        // add the instance to the db
        DbInstance dbInstance = entityInstance.add();

        // The web application code is set after add has stored the instance, so a second update is
        // required.
        if (RegisteredProductWeb.TECHNOLOGY_WEB.equals(technologyString))
        {
            dbInstance.setApplicationCode(ApplicationCode.WEB.getCode());
            dbInstance.update();
        }

        // There are three outcomes: attach the configured cluster (cloned or shared), create a new
        // standalone cluster from the db id and name, or leave the instance without a cluster.
        if (m_clusterId != 0)
        {
            // optionally using a cloned cluster for each instance
            DbCluster dbCluster = DbCluster.loadById(m_clusterId, true);

            if (m_cloneCluster)
            {
                DbCluster dbClusterCloned = new DbCluster();
                dbCluster.clone(dbClusterCloned);
                // The clone is named "instance(server)", for example "inst_7(srv_2)", which
                // distinguishes one copy per instance.
                dbClusterCloned.setName(instanceName + "(" + m_serverName + ")");
                dbClusterCloned.addOrUpdate();
                dbCluster = dbClusterCloned;
            }

            dbInstance.setCluster(dbCluster);
            dbInstance.setClusterData("1");
            dbInstance.update();
        }
        else if (m_clusterDbId != null && m_clusterDbName != null) // pure creation
        {
            DbCluster dbCluster = new DbCluster();
            dbCluster.setName(instanceName + "(" + m_serverName + ")");
            dbCluster.setProxy(DbProxy.loadFirst());
            dbCluster.setTechnologyCode(technologyCode);
            dbCluster.setPhysicalId(m_clusterDbId);
            dbCluster.setPhysicalName(m_clusterDbName);
            dbCluster.setType("SA");

            dbCluster.addOrUpdate();

            dbInstance.setCluster(dbCluster);
            dbInstance.setClusterData("1");
            dbInstance.update();
        }

        // The ClusterManager refresh runs only when instances share the original cluster; cloned
        // clusters skip it.
        if (m_clusterId != 0 && !m_cloneCluster)
        {
            ClusterManager cluster = new ClusterManager(m_clusterId);
            cluster.updateInstancesInfo();
        }

        m_instanceId = dbInstance.getId();
    }

    private void handleServer() throws Exception
    {
        // The server is created on the first call. Later calls create another one only when the
        // per-instance flag is set.
        if (!m_addServerPerInstance && m_serverAdded)
        {
            return;
        }

        addServer();
        m_serverAdded = true;
    }

    private void addServer() throws Exception
    {
        DbServer dbServer;

        // Follows the same naming pattern as instances, using the server prefix and the server
        // machine table.
        m_serverName = m_serverPrefix + "_"
            + Utils.getMaxGenerated("PS_INSM_SERVER_MACHINE", "INSM_NAME", m_serverPrefix);
        dbServer = new DbServer();
        dbServer.setName(m_serverName);
        dbServer.setFullName(m_serverName);
        dbServer.setCpus(1);
        dbServer.setCores(1);
        dbServer.setBits(32);
        dbServer.setVm(false);
        dbServer.setEnabled(true);
        dbServer.setMonitored(true);
        dbServer.setInstallationFolder("D:\\i3\\server1");
        dbServer.setOsFlavor(new OsFlavorWindows());
        dbServer.setJre(true);
        dbServer.setPort(m_port);
        dbServer.setProxy(DbProxy.loadFirst());
        dbServer.setOsType(new OsTypeWindows());
        dbServer.setOsVersion(new OsVersion("5.0"));
        dbServer.setOsHardwareModel("x86");
        dbServer.setRelay(false);
        dbServer.setBind(false);
        dbServer.setCleanVersion("9.6.3.000");
        dbServer.addOrUpdate();

        m_serverId = dbServer.getId();

        // Every new server gets an IN/INBA installation. It is not connected to an instance,
        // because handleServer runs before addInstance has created one.
        handleInstallation("IN", "INBA", true, false);
    }

    /**
     * The installation is always added to the server identified by m_serverId. That field must
     * already be set, so handleServer has to run before this method is called.
     */
    private void handleInstallation(final String productCode, final String installationCode, final boolean selfFocal,
                                    final boolean connectToInstance) throws Exception
    {
        DbServer server = DbServer.loadById(m_serverId, true);

        EntityInstallation installation = new EntityInstallation(server,
                        RegisteredProducts.getInstance().produceProduct(productCode),
                        RegisteredProducts.getInstance().produceInstallation(installationCode));

        DbInstallation dbInstallation = installation.add();

        // Records the new installation's id, which the connection step on the following lines
        // uses.
        m_installationId = dbInstallation.getId();

        if (connectToInstance)
        {
            handleInstanceConnection(m_installationId);
        }
    }
}
