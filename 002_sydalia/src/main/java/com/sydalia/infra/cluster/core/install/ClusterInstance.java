/*
 * Adds a new named instance to an existing cluster on a given server by cloning the setup of an
 * instance already in the cluster. install takes a per-cluster lock and then a per-server lock.
 * Inside both, it returns early if the instance already exists, runs sanity checks, builds
 * parameters from the clone source and overlays the caller's overrides, then runs the setup
 * process as the admin user, marking the cluster installation started and completed around it.
 * Afterwards it removes the instance's recovered ids from the pool, copies the source's action
 * items and runs the template uninstall. The lock tables are static, shared by every object of
 * this class.
 */
package com.sydalia.infra.cluster.core.install;

import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.actionitem.core.ActionItemOrigin;
import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.cluster.core.instances.ClusterType;
import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.renamemove.core.server.RenameServer;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.Users;
import com.sydalia.shared.util.ui.UiLanguage;

import java.util.Hashtable;

public class ClusterInstance
{
    /** one server at a time */
    private static volatile Hashtable<DbServer, Object> m_lockerServers  = new Hashtable<DbServer, Object>();

    /** one cluster at a time */
    private static volatile Hashtable<DbCluster, Object> m_lockerClusters = new Hashtable<DbCluster, Object>();

    private DbServer                              m_server;
    private String                                m_instanceName;
    private DbCluster                             m_cluster;

    public ClusterInstance(DbServer            dbServer,
                           TechnologyCode technology,
                           String             clusterName,
                           String             instanceName)
         throws PssInternalException
    {
        m_server       = dbServer;
        m_instanceName = instanceName;
        // The cluster is looked up through the server's proxy, so it must be registered on that
        // same proxy.
        m_cluster      = DbCluster.loadByProxyTechnologyAndName(m_server.getProxy(), technology, clusterName, true);
    }

    /** get instance id */
    public Integer getId(boolean mandatory)
        throws PssInternalException
    {
        //Compute server
        TechnologyCode    technologyCode = m_cluster.getTechnologyCode();
        DbInstance           dbInstance     = DbInstance.loadByServerTechnologyAndName(m_server, technologyCode, m_instanceName, false, mandatory);
        // A null lookup result means the instance is not installed yet; installLockedServer relies
        // on this to decide whether to install.
        if (dbInstance == null)
            return null;
        return dbInstance.getId();
    }

    /** synch insllation */
    public Integer install(Parameters  override)
        throws PssInternalException
    {
        //synch installation
        Object locker = getLockerCluster(m_cluster);
        // The cluster lock is taken before the server lock; every path here keeps that order, so
        // two threads never wait on each other's locks. Installs into the same cluster therefore
        // run one at a time, even on different servers.
        synchronized(locker)
        {
            return installLockedCluster(override);
        }
    }

    /** install for cluster */
    private Integer installLockedCluster(Parameters  override)
        throws PssInternalException
    {
        //Synch
        Object locker = getLockerServer(m_server);
        // The existence check and the installation happen under both locks, so a second caller for
        // the same instance finds it through getId and returns its id without installing again.
        synchronized(locker)
        {
             //do it
             installLockedServer(override);

             //get id for sure
             return getId(true);
        }
    }

    /** add same action items as cloned instance had */
    private void copyActionItems(DbInstance fromInstance)
        throws PssInternalException
    {
        //Compute server
        Integer id = getId(true);
        DbInstance                   toInstance       = DbInstance.loadById(id, true);

        SetupLogger.trace("copying action items from " +
                          fromInstance.getNiceDescription() + " to " +
                          toInstance.getNiceDescription());

        //foreach
        ActionItems ai = ActionItems.getAllItems();
        // Keeps only the items that belong to the source instance.
        ai = ai.filter(fromInstance);
        for (ActionItem cursor : ai.getItems())
        {
            //server is same type, but diferent id
            DbInstallation     fromI = cursor.getDbActionItem().getInstallation();
            // Installation ids differ between servers, so the matching installation on the new
            // server is found by product and type of the source item's installation.
            DbInstallation       toI = DbInstallation.loadByServerProductAndType(toInstance.getServer(), fromI.getProduct(), fromI.getType(), false, true); //update

            ActionItem item = new ActionItem(toI,                                        //installation
                                             toInstance,
                                             ActionItemOrigin.INSTALL,
                                             null,                                 //installation_old
                                             cursor.getResource(),
                                             cursor.getParameters());

             //adds to me
             item.add();

             //autoperformed by admin (because is logic from install
             int userId =  Users.loadUserByName("admin", true).getKey();
             // Each copied item is marked performed automatically as admin, synchronously, with no
             // session, and with install scheduling requested.
             item.performed(true,       //auto
                            userId,     //by id
                            null,       //disable session
                            UiLanguage.DEFAULT,
                            false,      //not async
                            true);      //schedule install rt
        }
    }

    /** install for each instance */
    private void installLockedServer(Parameters  override)
        throws PssInternalException
    {
        //was already installe for this server?
        if (getId(false) != null)
            return;

        //sanity tests
        sanityTests();

        //get template instance
        DbInstance clonedInstance = getInstanceToClone();

        //admin
        int uid =  Users.loadUserByName("admin", true).getKey();

        //make parameter
        Parameters parameters = getParameters(clonedInstance, uid);

        //override with caller
        parameters.setParameters(override);

        //do it
        try
        {
            // updateStart here and updateComplete in the finally block pair up, so the cluster
            // installation is marked complete even when the setup run throws; the exception still
            // propagates and the steps after it are skipped.
            ClustersInstallations.updateStart(m_cluster,
                                              m_server);

            // The parameters carry cluster-another-instance set to true, which makes
            // ClusterTemplateRegistry.save return false, so the template settings are not
            // rewritten by this added node.
            SetupProcess.produceAndRun(parameters,            //instance we will install
                                       null,                  //session
                                       uid,                   //user
                                       false);                //report
        }
        finally
        {
            ClustersInstallations.updateComplete(m_cluster,
                                                 m_server);

        }

        //delete from global, now active
        ClusterRecoveredIdsPool.removeId (parameters, m_cluster,  m_instanceName);

        //copy action items from template to new instance
        copyActionItems(clonedInstance);

        //uninstall
        TemplateUninstall un = new TemplateUninstall(m_cluster);
        // The template uninstall runs last, only after the new instance exists and its action
        // items are in place.
        un.uninstall();
    }

    /** sanity tests */
    private void sanityTests()
        throws PssInternalException
    {
        //tests
        if (ClusterType.STANDALONE.equals(m_cluster.getType()))
        {
            // Standalone clusters are refused before any other check.
            InfraException e = new InfraException(null, "not real cluster");
            e.setErrorNumber(17573);
            e.setParameter("instance-name", m_instanceName);
            e.setParameter("cluster-name",  m_cluster.getName());
            throw e;
        }

        //should exists at least 1
        DbInstances insts = m_cluster.getInstances(false);
        // An empty cluster leaves no instance to clone, so the install stops here.
        if (insts.size() == 0)
        {
            InfraException e = new InfraException(null, "cluster is empty");
            e.setErrorNumber(17567);
            e.setParameter("instance-name", m_instanceName);
            e.setParameter("cluster-name",  m_cluster.getName());
            throw e;
        }

        //same proxy as 1st instance
        DbInstance first = insts.getFirst();
        // The new node must share the proxy of the cluster's first instance; the error reports
        // both proxy aliases so the mismatch is visible.
        if (! first.getProxy().equals(m_server.getProxy()))
        {
            InfraException e = new InfraException(null, "wrong node");
            e.setErrorNumber(17568);
            e.setParameter("instance-name" , m_instanceName);
            e.setParameter("cluster-name"  , m_cluster.getName());
            e.setParameter("instance-node" , m_server.getProxy().getAlias());
            e.setParameter("cluster-node"  , first.getProxy().getAlias());
            throw e;
        }
    }

    /** get parameters for this installation */
    private Parameters getParameters(DbInstance  cloned,
                                     int         uid)
        throws PssInternalException
    {
        //Clone existing process but for a diferent server
        SetupProcessTier base = SetupProcessTier.produce(cloned, uid, FactorySetupMode.INSTALL);
        // Parameters are loaded with full passwords so the cloned install has the same credentials
        // the source used.
        base.loadParameters(LoadPasswords.FULL, true);

        //base for this instance
        Parameters parameters = base.getParameters();

        //name of this instance
        parameters.setParameter("instance-name", m_instanceName);

        //indicate another node in cluster, so server is not installed again
        parameters.setParameter("cluster-another-instance", true);

        //machine differs
        RenameServer.updateServerParameters(parameters, cloned.getServer().getName(), m_server.getName());

        //install in parallel
        parameters.setParameter("queue-parallel-installations", true);

        //client machine is set automatically
        TemplateUninstall.setAutomaticClientMachine(parameters);

        //recovered ids for this instance
        ClusterRecoveredIdsPool.updateParameters(parameters, m_cluster, m_instanceName);

        // The caller's overrides are applied after this returns, so they win over every value set
        // here, instance-name included.
        return parameters;
    }

    /** get locker */
    public static synchronized Object getLockerCluster(DbCluster dbCluster)
        throws PssInternalException
    {
        // The method is synchronized, so the get and the put act as one step and concurrent
        // callers for the same cluster always receive the same lock object.
        Object ret = m_lockerClusters.get(dbCluster);

        if (ret == null)
        {
            ret = new Object();
            m_lockerClusters.put(dbCluster, ret);
        }

        return ret;
    }

    /** get locker */
    public static synchronized Object getLockerServer(DbServer dbServer)
        throws PssInternalException
    {
        // Same check-then-create as for clusters, guarded by the same class-level lock.
        Object ret = m_lockerServers.get(dbServer);

        if (ret == null)
        {
            ret = new Object();
            m_lockerServers.put(dbServer, ret);
        }

        return ret;
    }

    /** get instance to clone: first non-template instance, else the last one */
    private DbInstance getInstanceToClone()
        throws PssInternalException
    {
        DbInstance last     = null;

        //template name
        String     templateName = m_cluster.getName() + "_TEMPLATE";

        //foreach
        for (DbInstance cursor : m_cluster.getInstances(false))
        {
            //save
            last = cursor;

            // For cluster "sales" the template instance is "sales_TEMPLATE" and is skipped.
            if (cursor.getName().equals(templateName))
            {
                continue;
            }
            // The first non-template instance in list order is the clone source.
            return cursor;
        }

        // If the only instance is the template, it is returned; an empty list gives null, though
        // sanityTests rejects empty clusters first.
        return last;
    }
}
