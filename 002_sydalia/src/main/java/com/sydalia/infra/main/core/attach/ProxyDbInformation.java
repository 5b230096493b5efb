package com.sydalia.infra.main.core.attach;

import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.db.DatabaseObject;
import com.sydalia.infra.db.DbAppTiers;
import com.sydalia.infra.db.DbApplicationApptiers;
import com.sydalia.infra.db.DbApplicationConnections;
import com.sydalia.infra.db.DbApplicationType;
import com.sydalia.infra.db.DbApplicationTypes;
import com.sydalia.infra.db.DbApptiersConnections;
import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.db.DbClusterServer;
import com.sydalia.infra.db.DbClusters;
import com.sydalia.infra.db.DbDashboardIgnores;
import com.sydalia.infra.db.DbDowntimeRules;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbEnvironments;
import com.sydalia.infra.db.DbGroupDefinitions;
import com.sydalia.infra.db.DbGroupRules;
import com.sydalia.infra.db.DbInstallRecommends;
import com.sydalia.infra.db.DbInstallationType;
import com.sydalia.infra.db.DbInstallations;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceAppTiers;
import com.sydalia.infra.db.DbInstanceDependencies;
import com.sydalia.infra.db.DbInstanceInstallations;
import com.sydalia.infra.db.DbInstanceSlaAvailability;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbLicense;
import com.sydalia.infra.db.DbLimitViolations;
import com.sydalia.infra.db.DbLocationDefinitions;
import com.sydalia.infra.db.DbLocationRules;
import com.sydalia.infra.db.DbProductInstallationType;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbRolePermission;
import com.sydalia.infra.db.DbRoles;
import com.sydalia.infra.db.DbRolesPermissions;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.db.DbSlaDefinitions;
import com.sydalia.infra.db.DbSlaRules;
import com.sydalia.infra.db.DbSpecificDependencies;
import com.sydalia.infra.db.DbTechnologies;
import com.sydalia.infra.db.DbUpdates;
import com.sydalia.infra.db.DbUpdatesRequired;
import com.sydalia.infra.db.DbUsers;
import com.sydalia.infra.db.DbUsersRoles;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.dbms.QuickBind;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.main.MainInformation;
import com.sydalia.shared.util.xml.XmlUtility;
import com.sydalia.shared.util.xml.syntax.XmlSyntaxParameters;

import java.util.Collection;
import java.util.LinkedList;

import org.jdom.Element;

/**
 * The database objects of a proxy (a main that is being attached to another main), in the order in
 * which ProxyDbInformationSave writes them into the attaching main: each object after the objects
 * it refers to.
 */
public class ProxyDbInformation
{
    /**
     * Element name that toXml writes and the response constructor requires; both sides must use
     * the same one.
     */
    private static final String PROXY_DB_INFORMATION = "proxy-db-information";

    /** stands for "all proxies" when the definitions shared by all proxies are read */
    private static DbProxy s_defaultSlaDefDummyProxy;

    private LinkedList<DatabaseObject> m_dbObjects = new LinkedList<DatabaseObject>();

    /**
     * Reads this proxy's database for the attaching main (whose name and port
     * verifyAllowedOnProxy has checked).
     *
     * @param includeDeleted include the definitions and rules marked deleted
     */
    public ProxyDbInformation( String attachingMainName, int attachingMainPort, boolean includeDeleted ) throws PssInternalException
    {
        // The first proxy row is read as this main's own, and its SLA definitions are loaded for
        // it below.
        DbProxy proxy = DbProxy.loadFirst();
        m_dbObjects.add( proxy );
        // the codes that instances and installations name, the licences and their violations
        m_dbObjects.addAll( DbTechnologies.loadAll() );
        m_dbObjects.addAll( DbInstallationType.loadAll() );
        m_dbObjects.addAll( DbProductInstallationType.loadAll() );
        m_dbObjects.addAll( DbLicense.loadAll() );
        m_dbObjects.addAll( DbLimitViolations.loadAll() );
        m_dbObjects.addAll( DbServers.loadAll( false, true ) );
        m_dbObjects.addAll( DbUpdates.loadAll() );
        m_dbObjects.addAll( DbUpdatesRequired.loadAll() );
        DbEnvironments environments = DbEnvironments.loadAll();
        m_dbObjects.addAll( environments );
        DbAppTiers tiers = DbAppTiers.loadAll();
        m_dbObjects.addAll( tiers );
        // Instances of all proxies, not only of this one.
        DbInstances instances = DbInstances.loadAllOnAllProxies( true );
        // the clusters of the instances come before them
        DbClusters clusters = new DbClusters();
        for (DbInstance instance : instances)
        {
            // An instance without a cluster adds none, and a cluster shared by several instances
            // is added once.
            if (instance.getCluster() != null)
            {
                clusters.addIfNotExists( instance.getCluster() );
            }
        }
        m_dbObjects.addAll( clusters );
        // Each cluster's servers follow all clusters and all servers.
        for (DbCluster cluster : clusters)
        {
            m_dbObjects.addAll( DbClusterServer.loadByCluster( cluster ) );
        }
        m_dbObjects.addAll( instances );
        m_dbObjects.addAll( DbInstanceDependencies.loadAll() );
        m_dbObjects.addAll( DbInstanceAppTiers.loadAll() );
        m_dbObjects.addAll( DbInstallations.loadAll( true ) );
        // Per-instance installations and recommendations follow all instances and all
        // installations.
        for (DbInstance instance : instances)
        {
            DbInstanceInstallations instanceInstallations = DbInstanceInstallations.loadByInstance( instance, true );
            m_dbObjects.addAll( instanceInstallations );
            m_dbObjects.addAll( DbInstallRecommends.loadBySourceInstance( instance ) );
        }
        // the action items of the installations and instances, then the dependencies between items
        for (ActionItem item : ActionItems.getAllItems().getItems())
        {
            m_dbObjects.add( item.getDbActionItem() );
        }
        m_dbObjects.addAll( DbSpecificDependencies.loadAll() );
        for (DbEnvironment environment : environments)
        {
            DbApptiersConnections connections = DbApptiersConnections.loadByEnvironment( environment );
            m_dbObjects.addAll( connections );
        }
        for (DbInstance instance : instances)
        {
            DbInstanceSlaAvailability availability = DbInstanceSlaAvailability.loadByInstance( instance, false );
            // An instance without an SLA availability row contributes none.
            if (availability != null)
            {
                m_dbObjects.add( availability );
            }
            DbDowntimeRules downtimeRules = DbDowntimeRules.loadByInstance( instance );
            m_dbObjects.addAll( downtimeRules );
        }
        // includeDeleted affects only the location and group definitions and rules.
        m_dbObjects.addAll( DbLocationDefinitions.loadAll( includeDeleted ) );
        m_dbObjects.addAll( DbLocationRules.loadAll( includeDeleted ) );
        // the proxy's own SLA definitions, then those it shares with all proxies
        m_dbObjects.addAll( DbSlaDefinitions.loadByProxy( proxy ) );
        m_dbObjects.addAll( DbSlaDefinitions.loadByProxy( getDefaultSlaDefDummyProxy() ) );
        m_dbObjects.addAll( DbSlaRules.loadAll() );
        m_dbObjects.addAll( DbGroupDefinitions.loadAll( includeDeleted ) );
        m_dbObjects.addAll( DbGroupRules.loadAll( includeDeleted ) );
        // each application type before its tiers, and the tiers before their connections
        for (DbApplicationType type : DbApplicationTypes.loadAllSortedByName())
        {
            m_dbObjects.add( type );
            m_dbObjects.addAll( DbApplicationApptiers.loadByTypeSorted( type ) );
            m_dbObjects.addAll( DbApplicationConnections.loadByType( type ) );
        }
        m_dbObjects.addAll( DbDashboardIgnores.loadAll() );
        // Permissions, users and roles come last.
        addRolesObjects();
    }

    /**
     * The objects that an attached proxy sent.
     */
    public ProxyDbInformation( Element response ) throws PssInternalException
    {
        Element xml = XmlUtility.getChildMandatory( response, PROXY_DB_INFORMATION );
        // Rows are kept in the order they were sent, so the sender's order is preserved.
        for (Element row : XmlUtility.getChildren( xml ))
        {
            DatabaseObject dbObject = DatabaseObject.fromXml( row, null );
            // A row that DatabaseObject.fromXml turns into null is dropped.
            if (dbObject != null)
            {
                m_dbObjects.add( dbObject );
            }
        }
    }

    /**
     * permission types and operations, users and roles come before the role permissions and user
     * roles that join them
     */
    private void addRolesObjects() throws PssInternalException
    {
        DbRolesPermissions rolePermissions = DbRolesPermissions.loadAll();
        // apart, since objects are equal by key alone and a type and an operation may share an id
        LinkedList<DatabaseObject> types = new LinkedList<DatabaseObject>();
        LinkedList<DatabaseObject> operations = new LinkedList<DatabaseObject>();
        for (DbRolePermission rolePermission : rolePermissions)
        {
            // A permission type or operation named by several role permissions is kept once, in
            // first-seen order.
            addIfMissing( types, rolePermission.getPermissionType() );
            addIfMissing( operations, rolePermission.getPermissionOperation() );
        }
        m_dbObjects.addAll( types );
        m_dbObjects.addAll( operations );
        m_dbObjects.addAll( DbUsers.loadAll() );
        m_dbObjects.addAll( DbRoles.loadAll() );
        m_dbObjects.addAll( rolePermissions );
        m_dbObjects.addAll( DbUsersRoles.loadAll() );
    }

    /**
     * Compares with equals, so with key-only equality the first object seen for a key is the one
     * kept.
     */
    private static void addIfMissing( Collection<DatabaseObject> objects, DatabaseObject dbObject )
    {
        if (!objects.contains( dbObject ))
        {
            objects.add( dbObject );
        }
    }

    /**
     * Returns the list itself, so changes by the caller change this object and what toXml writes.
     */
    public LinkedList<DatabaseObject> getDbObjects()
    {
        return m_dbObjects;
    }

    public Element toXml() throws PssInternalException
    {
        XmlSyntaxParameters xmlSyntax = new XmlSyntaxParameters();
        Element xml = new Element( PROXY_DB_INFORMATION );
        // Written in list order with one syntax object for all rows, so the receiver reads them
        // back in the same order.
        for (DatabaseObject dbObject : m_dbObjects)
        {
            xml.addContent( dbObject.toXml( xmlSyntax ) );
        }
        return xml;
    }

    /**
     * A main may be attached only while it stands alone, or again to the main that it is attached
     * to already.
     *
     * @throws InfraException when this proxy is attached to another main
     */
    public static void verifyAllowedOnProxy( String attachingMainName, int attachingMainPort ) throws PssInternalException
    {
        String currentMainName = MainInformation.getMainHost();
        // A missing or empty main host means this server stands alone, and a server that is a main
        // itself passes too.
        if (currentMainName == null || currentMainName.length() == 0 || MainInformation.isMainServer())
        {
            return;
        }
        // Attaching again to the same main passes: the host is compared ignoring case, the port
        // exactly.
        if (currentMainName.equalsIgnoreCase( attachingMainName ) && MainInformation.getMainPort() == attachingMainPort)
        {
            return;
        }
        InfraException e = new InfraException( null, "proxy is attached to another main" );
        e.setParameter( "main", currentMainName );
        e.setParameter( "attaching-main", attachingMainName );
        throw e;
    }

    /**
     * @return the stand-in for "all proxies" under which the shared SLA definitions are read
     */
    private static synchronized DbProxy getDefaultSlaDefDummyProxy()
    {
        // Built once on first use and kept until clearDefaultSlaDefDummyProxy; the lock keeps two
        // callers from building two.
        if (s_defaultSlaDefDummyProxy == null)
        {
            s_defaultSlaDefDummyProxy = new DbProxy( DbProxy.PROXY_ALL_ID, false );
            s_defaultSlaDefDummyProxy.setDummyObject( true );
        }
        return s_defaultSlaDefDummyProxy;
    }

    /**
     * The next getDefaultSlaDefDummyProxy builds a new dummy proxy.
     */
    public static synchronized void clearDefaultSlaDefDummyProxy()
    {
        s_defaultSlaDefDummyProxy = null;
    }

    /**
     * Drops the rows of the proxy from the cache of the processes that the dashboard shows.
     */
    public static void clearDashboardProcessesCache( int proxyId ) throws PssInternalException
    {
        // The proxy id is the query's only bound variable.
        QuickBind bind = new QuickBind();
        bind.add( proxyId );
        I3DbQuery.runAndCheck( "ClearDashboardProcessesCache", "in_dashboard.xml", bind.getVariables() );
    }
}
