/*
 * Copies a proxy's database objects into the main database, turning every proxy id into a main id
 * as it goes. save walks the given list in order and hands each object to a type-specific saver
 * through saveDbObject. Savers that create main rows record a "SimpleClassName_proxyId" to main id
 * entry in m_mapping, and later savers look up referenced entities there, so referenced objects
 * must come earlier in the list than the objects that point at them. Roles, role permissions and
 * user-role links are only collected during that pass and are attached afterwards. Definition
 * rules that fail validation are exported to XML files and reported as action items at the end.
 */
package com.sydalia.infra.main.core.attach;

import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.actionitem.core.ActionItemOrigin;
import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.cli.drivers.settingsadmin.grouping.ExportGroupingSettings;
import com.sydalia.infra.cli.drivers.settingsadmin.locations.ExportLocationsSettings;
import com.sydalia.infra.cli.drivers.settingsadmin.sla.ExportSlaSettings;
import com.sydalia.infra.db.DatabaseObject;
import com.sydalia.infra.db.DatabaseObjectKeyInteger;
import com.sydalia.infra.db.DbActionItem;
import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbApplicationApptier;
import com.sydalia.infra.db.DbApplicationConnection;
import com.sydalia.infra.db.DbApplicationType;
import com.sydalia.infra.db.DbApptiersConnection;
import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.db.DbClusterServer;
import com.sydalia.infra.db.DbDashboardIgnore;
import com.sydalia.infra.db.DbDefinition;
import com.sydalia.infra.db.DbDefinitionRule;
import com.sydalia.infra.db.DbDowntimeRule;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbGroupDefinition;
import com.sydalia.infra.db.DbGroupDefinitions;
import com.sydalia.infra.db.DbGroupRule;
import com.sydalia.infra.db.DbGroupRules;
import com.sydalia.infra.db.DbInstallRecommend;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstallationType;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceAppTier;
import com.sydalia.infra.db.DbInstanceDependency;
import com.sydalia.infra.db.DbInstanceInstallation;
import com.sydalia.infra.db.DbInstanceSlaAvailability;
import com.sydalia.infra.db.DbLicense;
import com.sydalia.infra.db.DbLimitViolation;
import com.sydalia.infra.db.DbLocationDefinition;
import com.sydalia.infra.db.DbLocationDefinitions;
import com.sydalia.infra.db.DbLocationRule;
import com.sydalia.infra.db.DbLocationRules;
import com.sydalia.infra.db.DbPermissionOperation;
import com.sydalia.infra.db.DbPermissionType;
import com.sydalia.infra.db.DbProductInstallationType;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbProxyTranslatedId;
import com.sydalia.infra.db.DbRole;
import com.sydalia.infra.db.DbRolePermission;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbSlaDefinition;
import com.sydalia.infra.db.DbSlaDefinitions;
import com.sydalia.infra.db.DbSlaRule;
import com.sydalia.infra.db.DbSlaRules;
import com.sydalia.infra.db.DbSpecificDependency;
import com.sydalia.infra.db.DbTechnology;
import com.sydalia.infra.db.DbUpdate;
import com.sydalia.infra.db.DbUpdateRequired;
import com.sydalia.infra.db.DbUser;
import com.sydalia.infra.db.DbUserRole;
import com.sydalia.infra.main.MainLogger;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.entities.EntityInstanceTier;
import com.sydalia.shared.util.dbms.HsqldbSequence;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.roles.core.permissions.PermissionResourceContext;
import com.sydalia.shared.util.roles.core.permissions.operations.PermissionOperations;
import com.sydalia.shared.util.roles.core.permissions.types.PermissionTypes;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.ui.UiMessage;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * ProxyDbInformationSave gets proxy's db information and write it into main db
 */

public class ProxyDbInformationSave
{

    /**
     * Relative folder that receives the rejected-rule exports; handleRejectedSettings creates it
     * when it does not exist.
     */
    private static final String REJECTED_FOLDER = "products/i3fp/main/attach";
    /**
     * Common path prefix of every rejected export file; the proxy alias, the settings category and
     * a millisecond timestamp are appended after it.
     */
    private static final String REJECTED_FILE_NAME = REJECTED_FOLDER + "/attach-";
    /**
     * Objects to write, in the order save processes them; the constructor replaces this initial
     * empty list with the caller's list.
     */
    private LinkedList<DatabaseObject> m_dbObjects = new LinkedList<DatabaseObject>();
    /**
     * Main-database row of the proxy being attached. Saved servers, instances, clusters, tiers and
     * other entities are assigned to it, and saveProxy copies alias, relay flags and URL onto it.
     */
    private DbProxy m_proxy;
    /**
     * Progress sink passed to GuiApiProgress during save.
     */
    private GuiApi m_guiApi;
    /**
     * Caller-supplied list; addSettingsActionItem appends an action item to it for each
     * rejected-settings export.
     */
    private ActionItems m_items;
    /**
     * Local-attach flag. It switches off relays in saveProxy, lets saveUser overwrite existing
     * passwords, keeps environment names unchanged and selects which installation owns
     * rejected-settings action items.
     */
    private boolean m_isLocal;


    // mapping between classId_idProxy to idMain
    private HashMap<String, Integer> m_mapping = new HashMap<String, Integer>();

    // tables of roles db objects
    private LinkedList<DbRole> m_proxyRoles = new LinkedList<DbRole>();

    // tables of roles db objects
    private LinkedList<DbRolePermission> m_proxyRolesPermissions = new LinkedList<DbRolePermission>();

    // tables of roles db objects
    private LinkedList<DbUserRole> m_proxyUsersRoles = new LinkedList<DbUserRole>();

    // proxy users by their proxy id
    private Map<Integer, DbUser> m_proxyUsers = new HashMap<Integer, DbUser>();

    // rejected rules

    private List<DbDefinitionRule> m_groupRulesRejected = new LinkedList<DbDefinitionRule>();

    /**
     * Location rules whose IP range failed validation, already pointing at their main definition
     * id; exported by handleRejectedSettings.
     */
    private List<DbDefinitionRule> m_locationRulesRejected = new LinkedList<DbDefinitionRule>();

    /**
     * SLA rules whose validation threw, already pointing at their main definition id. Rules for
     * which validateSlaRule returned false are dropped without being added here.
     */
    private List<DbDefinitionRule> m_slaRulesRejected = new LinkedList<DbDefinitionRule>();

    /**
     * Proxy application type id to the main type that was reused or created. Only custom types get
     * an entry, and saveApplicationApptier skips any tier whose type has no entry.
     */
    private Map<Integer, DbApplicationType> m_applicationTypes = new HashMap<Integer, DbApplicationType>();

    /**
     * Proxy application app-tier id to main app tier; saveApplicationConnection resolves both ends
     * of a connection through it and skips the connection when either end is absent.
     */
    private Map<Integer, DbApplicationApptier> m_applicationAppTiers = new HashMap<Integer, DbApplicationApptier>();

    /**
     * Proxy environment name to the name used in main, filled by getNewEnvironmentName;
     * updateIdsInContext uses it to rewrite environment contexts in role permissions.
     */
    private HashMap<String, String> m_environmentsNamesMapping = new HashMap<String, String>();

    /**
     * Proxy SLA definitions as received, stored under the hash code of each definition's key and
     * read back in validateSlaRule using the proxy definition id.
     */
    private Map<Integer, DbDefinition> m_proxySlaDefinitions = new HashMap<Integer, DbDefinition>();

    /**
     * Class constants whose getSimpleName values form the class part of m_mapping keys and the
     * type names reported by handleMissingEntity.
     */
    private static Class rolePermissionClass = DbRolePermission.class;

    private static Class appTierClass = DbAppTier.class;

    private static Class specificDependencyClass = DbSpecificDependency.class;

    private static Class instanceDependencyClass = DbInstanceDependency.class;

    private static Class instanceSlaAvailabilityClass = DbInstanceSlaAvailability.class;

    private static Class installationClass = DbInstallation.class;

    private static Class apptiersConnectionClass = DbApptiersConnection.class;

    private static Class locationDefinitionClass = DbLocationDefinition.class;

    private static Class installRecommendClass = DbInstallRecommend.class;

    private static Class groupDefinitionClass = DbGroupDefinition.class;

    private static Class slaDefinitionClass = DbSlaDefinition.class;

    private static Class instanceAppTierClass = DbInstanceAppTier.class;

    private static Class serverClass = DbServer.class;

    private static Class environmentClass = DbEnvironment.class;

    private static Class updateClass = DbUpdate.class;

    private static Class actionItemClass = DbActionItem.class;

    private static Class downtimeRuleClass = DbDowntimeRule.class;

    private static Class instanceInstallationClass = DbInstanceInstallation.class;

    private static Class clusterClass = DbCluster.class;

    private static Class slaRuleClass = DbSlaRule.class;

    private static Class updateRequiredClass = DbUpdateRequired.class;

    private static Class instanceClass = DbInstance.class;

    private static Class locationRuleClass = DbLocationRule.class;

    private static Class groupRuleClass = DbGroupRule.class;

    private static Class clusterServerClass = DbClusterServer.class;

    /**
     * Constructor
     */
    public ProxyDbInformationSave( LinkedList<DatabaseObject> dbObjects, DbProxy proxy, GuiApi guiApi, ActionItems items, boolean isLocal )
    {
        // The list is stored as given, so save iterates the caller's own list in its existing
        // order.
        m_dbObjects = dbObjects;
        m_proxy = proxy;
        m_guiApi = guiApi;
        m_items = items;
        m_isLocal = isLocal;

    }


    /**
     * write information to main db
     */
    public void save() throws PssInternalException
    {

        // Single ordered pass. Each saver can resolve only the references whose targets were saved
        // earlier in this same loop.
        for (DatabaseObject databaseObject : m_dbObjects)
        {
            // Objects of types saveDbObject does not test for fall through every check and are
            // ignored.
            saveDbObject( databaseObject );
        }
        // Reports progress after the plain entity pass, before definitions and roles are
        // integrated.
        GuiApiProgress.updateProgress( m_guiApi, 30, "db save" );

        // main db save is handled
        GuiApiProgress.updateProgressMessage( m_guiApi, new UiMessage( 11731, "integrating definitions" ) );
        // Runs after the whole pass, because attaching roles needs every proxy user, permission
        // type and operation already saved and mapped.
        handleRolesDatabaseObjects();
        GuiApiProgress.updateProgress( m_guiApi, 30, "db save roles" );

        // Adds this proxy's translations for the definitions and rules that belong to all proxies,
        // which are not part of the proxy data itself.
        addProxyTranstlationToDefinitionsAll();
        // Runs after all rules are saved, so a definition whose rules were all rejected or dropped
        // ends up with no rules and is deleted here.
        cleanDefinitionsWithNoRules();
        // Static call made once all SLA definitions and rules for this proxy have been processed.
        ProxyDbInformation.clearDefaultSlaDefDummyProxy();
        // Last step, so the rejected lists are complete before they are exported and reported.
        handleRejectedSettings();

    }


    /**
     * Dispatches on the runtime type with a chain of instanceof checks; the first match handles
     * the object and returns. Users, roles, role permissions and user-role links are also kept in
     * fields for the later role step.
     */
    private void saveDbObject( DatabaseObject databaseObject ) throws PssInternalException
    {

        if (databaseObject instanceof DbProxy)
        {
            DbProxy dbProxyObject = (DbProxy)databaseObject;
            saveProxy( dbProxyObject );
            return;
        }

        if (databaseObject instanceof DbServer)
        {
            DbServer dbServer = (DbServer)databaseObject;
            saveServer( dbServer );
            return;
        }


        if (databaseObject instanceof DbEnvironment)
        {
            DbEnvironment dbEnvironment = (DbEnvironment)databaseObject;
            saveEnvironment( dbEnvironment );
            return;
        }

        if (databaseObject instanceof DbAppTier)
        {
            DbAppTier dbAppTier = (DbAppTier)databaseObject;
            saveTier( dbAppTier );
            return;
        }

        if (databaseObject instanceof DbCluster)
        {
            DbCluster dbCluster = (DbCluster)databaseObject;
            saveCluster( dbCluster );
            return;
        }

        if (databaseObject instanceof DbClusterServer)
        {
            DbClusterServer dbClusterServer = (DbClusterServer)databaseObject;
            saveClusterServer( dbClusterServer );
            return;
        }

        if (databaseObject instanceof DbInstance)
        {
            DbInstance dbInstance = (DbInstance)databaseObject;
            saveInstance( dbInstance );
            return;
        }

        if (databaseObject instanceof DbInstanceDependency)
        {
            DbInstanceDependency dbInstanceDependency = (DbInstanceDependency)databaseObject;
            saveInstanceDependency( dbInstanceDependency );
            return;
        }

        if (databaseObject instanceof DbInstanceAppTier)
        {
            DbInstanceAppTier dbInstanceAppTier = (DbInstanceAppTier)databaseObject;
            saveInstanceAppTier( dbInstanceAppTier );
            return;
        }

        if (databaseObject instanceof DbInstallation)
        {
            DbInstallation dbInstallation = (DbInstallation)databaseObject;
            saveInstallation( dbInstallation );
            return;
        }

        if (databaseObject instanceof DbInstanceInstallation)
        {
            DbInstanceInstallation dbInstanceInstallation = (DbInstanceInstallation)databaseObject;
            saveInstanceInstallation( dbInstanceInstallation );
            return;
        }

        if (databaseObject instanceof DbApptiersConnection)
        {
            DbApptiersConnection dbApptiersConnection = (DbApptiersConnection)databaseObject;
            saveApptiersConnection( dbApptiersConnection );
            return;
        }

        if (databaseObject instanceof DbActionItem)
        {
            DbActionItem dbActionItem = (DbActionItem)databaseObject;
            saveActionItem( dbActionItem );
            return;
        }

        if (databaseObject instanceof DbSpecificDependency)
        {
            DbSpecificDependency dependency = (DbSpecificDependency)databaseObject;
            saveSpecificDependency( dependency );
            return;
        }

        if (databaseObject instanceof DbDowntimeRule)
        {
            DbDowntimeRule dbDowntimeRule = (DbDowntimeRule)databaseObject;
            saveDowntimeRule( dbDowntimeRule );
            return;
        }

        if (databaseObject instanceof DbUpdate)
        {
            DbUpdate dbUpdate = (DbUpdate)databaseObject;
            saveUpdate( dbUpdate );
            return;
        }

        if (databaseObject instanceof DbUpdateRequired)
        {
            DbUpdateRequired dbUpdateRequired = (DbUpdateRequired)databaseObject;
            saveUpdateRequired( dbUpdateRequired );
            return;
        }

        if (databaseObject instanceof DbPermissionType)
        {
            DbPermissionType dbPermissionType = (DbPermissionType)databaseObject;
            savePermissionType( dbPermissionType );
            return;
        }

        if (databaseObject instanceof DbPermissionOperation)
        {
            DbPermissionOperation dbPermissionOperation = (DbPermissionOperation)databaseObject;
            savePermissionOperation( dbPermissionOperation );
            return;
        }

        if (databaseObject instanceof DbUser)
        {
            DbUser dbUser = (DbUser)databaseObject;
            saveUser( dbUser );
            // Proxy users are indexed by their proxy id so AttachRole can resolve each user
            // referenced by a role.
            m_proxyUsers.put( dbUser.getId(), dbUser );
            return;
        }

        if (databaseObject instanceof DbRole)
        {
            DbRole dbRole = (DbRole)databaseObject;
            // Roles are not written now; handleRolesDatabaseObjects attaches them after all users
            // and permissions are known.
            m_proxyRoles.add( dbRole );
            return;
        }

        if (databaseObject instanceof DbRolePermission)
        {
            DbRolePermission dbRolePermission = (DbRolePermission)databaseObject;
            // The permission's context is rewritten to main ids at this point, so the instances
            // and app tiers it names must already be in the mapping. Permissions whose instance or
            // tier cannot be resolved are dropped.
            if (updateIdsInContext( dbRolePermission ))
            {
                m_proxyRolesPermissions.add( dbRolePermission );
            }
            return;
        }

        if (databaseObject instanceof DbUserRole)
        {
            DbUserRole dbUserRole = (DbUserRole)databaseObject;
            // Both the link and its user object are flagged as dummy objects before being kept for
            // saveUsersRoles.
            dbUserRole.setDummyObject( true );
            dbUserRole.getUser().setDummyObject( true );
            m_proxyUsersRoles.add( dbUserRole );
            return;
        }

        if (databaseObject instanceof DbLocationDefinition)
        {
            DbLocationDefinition dbDefinition = (DbLocationDefinition)databaseObject;
            // Each definition and rule object from the proxy is flagged as a dummy object before
            // its saver clones it into a new main row.
            dbDefinition.setDummyObject( true );
            saveDialogLocationDef( dbDefinition );
            return;
        }

        if (databaseObject instanceof DbLocationRule)
        {
            DbLocationRule dbDefinitionRule = (DbLocationRule)databaseObject;
            dbDefinitionRule.setDummyObject( true );
            saveDialogLocationRule( dbDefinitionRule );
            return;
        }

        if (databaseObject instanceof DbSlaDefinition)
        {
            DbSlaDefinition dbDefinition = (DbSlaDefinition)databaseObject;
            dbDefinition.setDummyObject( true );
            saveDialogSlaDef( dbDefinition );
            return;
        }

        if (databaseObject instanceof DbSlaRule)
        {
            DbSlaRule dbDefinitionRule = (DbSlaRule)databaseObject;
            dbDefinitionRule.setDummyObject( true );
            saveDialogSlaRule( dbDefinitionRule );
            return;
        }

        if (databaseObject instanceof DbGroupDefinition)
        {
            DbGroupDefinition dbDefinition = (DbGroupDefinition)databaseObject;
            dbDefinition.setDummyObject( true );
            saveDialogGroupDef( dbDefinition );
            return;
        }

        if (databaseObject instanceof DbGroupRule)
        {
            DbGroupRule dbDefinitionRule = (DbGroupRule)databaseObject;
            dbDefinitionRule.setDummyObject( true );
            saveDialogGroupRule( dbDefinitionRule );
            return;
        }

        if (databaseObject instanceof DbInstanceSlaAvailability)
        {
            DbInstanceSlaAvailability dbAvailability = (DbInstanceSlaAvailability)databaseObject;
            saveInstanceSlaAvailability( dbAvailability );
            return;
        }

        if (databaseObject instanceof DbLicense)
        {
            DbLicense dbLicense = (DbLicense)databaseObject;
            saveLicense( dbLicense );
            return;
        }

        if (databaseObject instanceof DbTechnology)
        {
            DbTechnology dbTechnology = (DbTechnology)databaseObject;
            saveTechnology( dbTechnology );
            return;
        }

        if (databaseObject instanceof DbLimitViolation)
        {
            DbLimitViolation dbLimitViolation = (DbLimitViolation)databaseObject;
            saveLimitViolation( dbLimitViolation );
            return;
        }

        if (databaseObject instanceof DbInstallationType)
        {
            DbInstallationType dbInstallationType = (DbInstallationType)databaseObject;
            saveInstallationType( dbInstallationType );
            return;
        }

        if (databaseObject instanceof DbProductInstallationType)
        {
            DbProductInstallationType dbInstallationType = (DbProductInstallationType)databaseObject;
            saveProductInstallationType( dbInstallationType );
            return;
        }

        if (databaseObject instanceof DbApplicationType)
        {
            DbApplicationType applicationType = (DbApplicationType)databaseObject;
            saveApplicationType( applicationType );
            return;
        }

        if (databaseObject instanceof DbApplicationApptier)
        {
            DbApplicationApptier applicationApptier = (DbApplicationApptier)databaseObject;
            saveApplicationApptier( applicationApptier );
            return;
        }

        if (databaseObject instanceof DbApplicationConnection)
        {
            DbApplicationConnection applicationConnection = (DbApplicationConnection)databaseObject;
            saveApplicationConnection( applicationConnection );
            return;
        }

        if (databaseObject instanceof DbInstallRecommend)
        {
            DbInstallRecommend recommend = (DbInstallRecommend)databaseObject;
            saveInstallRecommend( recommend );
            return;
        }

        if (databaseObject instanceof DbDashboardIgnore)
        {
            DbDashboardIgnore ignore = (DbDashboardIgnore)databaseObject;
            saveDashboardIgnore( ignore );
            return;
        }

    }


    /**
     * Both ends are looked up under the DbActionItem class name, so the action items they refer to
     * must have been saved, and mapped by saveActionItem, earlier in the list.
     */
    private void saveSpecificDependency( DbSpecificDependency dependencyProxy ) throws PssInternalException
    {

        Integer firstId = getMainId( actionItemClass.getSimpleName(), dependencyProxy.getFirstId() );
        if (firstId == null)
        {
            // Non-mandatory reference: the missing end is logged and the whole dependency is
            // skipped without an error.
            handleMissingEntity( false, dependencyProxy.getFirstId(), actionItemClass.getSimpleName(), dependencyProxy.getSecondId(),
                specificDependencyClass.getSimpleName() );
            return;
        }

        Integer secondId = getMainId( actionItemClass.getSimpleName(), dependencyProxy.getSecondId() );
        if (secondId == null)
        {
            handleMissingEntity( false, dependencyProxy.getSecondId(), actionItemClass.getSimpleName(), dependencyProxy.getFirstId(),
                specificDependencyClass.getSimpleName() );
            return;
        }

        // Created from the two translated main action item ids, not from the proxy ids.
        DbSpecificDependency dependency = new DbSpecificDependency( firstId, secondId, true );
        dependency.add();

    }


    private void saveDashboardIgnore( DbDashboardIgnore ignoreProxy ) throws PssInternalException
    {
        // Copies the proxy row's properties and then reassigns the copy to this proxy before
        // inserting it.
        DbDashboardIgnore ignoreMain = new DbDashboardIgnore();
        ignoreMain.copyProperties( ignoreProxy );
        ignoreMain.setProxy( m_proxy );

        ignoreMain.add();

    }


    private void saveApplicationConnection( DbApplicationConnection proxyConnection ) throws PssInternalException
    {
        // Both ends are resolved only through m_applicationAppTiers, so they must have been
        // handled by saveApplicationApptier earlier in the list.
        DbApplicationApptier mainProducer = m_applicationAppTiers.get( proxyConnection.getProducer().getId() );
        DbApplicationApptier mainConsumer = m_applicationAppTiers.get( proxyConnection.getConsumer().getId() );
        // If either end was never mapped, for example because its application type is not custom,
        // the connection is skipped silently without calling handleMissingEntity.
        if (mainConsumer == null || mainProducer == null)
            return;
        // An identical consumer/producer connection already in main is kept and nothing new is
        // added, so duplicates are not created.
        DbApplicationConnection existing = DbApplicationConnection.load( mainConsumer, mainProducer, false );
        if (existing != null)
        {
            return;
        }
        DbApplicationConnection newConnection = new DbApplicationConnection( mainConsumer, mainProducer, true );
        newConnection.add();
    }


    /**
     * Reuses a main tier with the same application type and name; otherwise it copies the proxy
     * tier under the main type. In both cases the proxy id is mapped so connections can find it.
     */
    private void saveApplicationApptier( DbApplicationApptier proxyApptier ) throws PssInternalException
    {
        DbApplicationType mainType = m_applicationTypes.get( proxyApptier.getApplicationType().getId() );
        if (mainType == null)
        {
            // The tier's application type was not mapped, either because it is not custom or
            // because it was not seen yet, so the tier is skipped.
            return;
        }
        DbApplicationApptier existing = DbApplicationApptier.loadByTypeAndName( mainType, proxyApptier.getName(), false );
        if (existing != null)
        {
            m_applicationAppTiers.put( proxyApptier.getId(), existing );
            return;
        }
        DbApplicationApptier mainApptier = new DbApplicationApptier();
        mainApptier.copyProperties( proxyApptier );
        mainApptier.setApplicationType( mainType );
        mainApptier.add();
        m_applicationAppTiers.put( proxyApptier.getId(), mainApptier );
    }


    /**
     * Only custom application types are carried over; a main type with the same name is reused,
     * otherwise a copy is added. Either way the proxy id maps to the main type.
     */
    private void saveApplicationType( DbApplicationType proxyApplication ) throws PssInternalException
    {
        // Non-custom types get no mapping entry, so their tiers and connections are skipped later
        // as well.
        if (!proxyApplication.getCustom())
        {
            return;
        }
        DbApplicationType existing = DbApplicationType.loadByName( proxyApplication.getName(), false );
        if (existing != null)
        {
            m_applicationTypes.put( proxyApplication.getId(), existing );
            return;
        }
        DbApplicationType mainApplicationType = new DbApplicationType();
        mainApplicationType.copyProperties( proxyApplication );
        mainApplicationType.add();
        m_applicationTypes.put( proxyApplication.getId(), mainApplicationType );
    }


    /**
     * The source instance is a mandatory reference: if it is not mapped, handleMissingEntity
     * throws and aborts the save.
     */
    private void saveInstallRecommend( DbInstallRecommend proxyRecommend ) throws PssInternalException
    {
        DbInstallRecommend mainRecommend = new DbInstallRecommend();
        mainRecommend.copyProperties( proxyRecommend );

        Integer mainInstanceId = getMainId( instanceClass.getSimpleName(), proxyRecommend.getSourceInstance() );
        if (mainInstanceId == null)
        {
            handleMissingEntity( true, proxyRecommend.getSourceInstance(), instanceClass.getSimpleName(), proxyRecommend.getId(),
                installRecommendClass.getSimpleName() );
            return;
        }
        // The copied properties still hold the proxy instance id; it is replaced with the main id
        // before inserting.
        mainRecommend.setSourceInstance( mainInstanceId );

        mainRecommend.add();

    }


    /**
     * Copies the proxy violation over a newly constructed object and inserts it through
     * addIfNotExist, which avoids adding a duplicate of an existing violation.
     */
    private void saveLimitViolation( DbLimitViolation proxyLimitViolation ) throws PssInternalException
    {
        DbLimitViolation mainLimitViolation = new DbLimitViolation( "dummy", true );
        mainLimitViolation.copyProperties( proxyLimitViolation );
        mainLimitViolation.addIfNotExist();
    }


    /**
     * Updates the existing main proxy row from the proxy's own record instead of inserting a new
     * row.
     */
    private void saveProxy( DbProxy dbProxyObject ) throws PssInternalException
    {
        // handle alias
        DbProxy existingInMain = DbProxy.loadByAlias( dbProxyObject.getAlias(), false );
        // The proxy alias is adopted only when no main proxy uses it yet or when this proxy
        // already owns it; otherwise the current alias is kept.
        if (existingInMain == null || existingInMain.equals( m_proxy ))
        {
            m_proxy.setAlias( dbProxyObject.getAlias() );
        }

        // handle relays
        if (m_isLocal == true)
        {
            // A local attach always switches off both relay flags; a remote attach copies the
            // proxy's own relay settings.
            m_proxy.setRelayToMain( false );
            m_proxy.setRelayToServers( false );
        }
        else
        {
            m_proxy.setRelayToMain( dbProxyObject.getRelayToMain() );
            m_proxy.setRelayToServers( dbProxyObject.getRelayToServers() );
        }

        // handle url
        m_proxy.setUrl( dbProxyObject.getUrl() );

        // One update persists the alias, relay and URL changes together.
        m_proxy.update();
    }


    /**
     * Writes one XML export per rule category that had rejections and raises one action item for
     * each file. Categories with no rejected rules produce no file and no item.
     */
    private void handleRejectedSettings() throws PssInternalException
    {
        String fileName;
        File f = new File( REJECTED_FOLDER );
        if (!f.exists())
        {
            // The folder is created only when it is absent.
            f.mkdir();
        }

        if (m_locationRulesRejected.size() > 0)
        {
            // The file name joins the prefix, alias, category and current millis, e.g. alias "px1"
            // gives "products/i3fp/main/attach/attach-px1-rejected-locations-" followed by the
            // millis and ".xml".
            fileName = new StringBuffer().append( REJECTED_FILE_NAME ).append( m_proxy.getAlias() ).append( "-rejected-locations-" ).append(
                    System.currentTimeMillis() ).append( ".xml" ).toString();
            ExportLocationsSettings export = new ExportLocationsSettings();
            export.doExport( m_locationRulesRejected, fileName );
            // The action item names the category, the written file and the proxy alias, so the
            // rejected rules can be reviewed and imported manually.
            addSettingsActionItem( "Location", fileName, m_items, m_proxy );
        }

        if (m_groupRulesRejected.size() > 0)
        {
            fileName = new StringBuffer().append( REJECTED_FILE_NAME ).append( m_proxy.getAlias() ).append( "-rejected-groups-" ).append(
                    System.currentTimeMillis() ).append( ".xml" ).toString();
            ExportGroupingSettings export = new ExportGroupingSettings();
            export.doExport( m_groupRulesRejected, fileName );
            addSettingsActionItem( "Group", fileName, m_items, m_proxy );
        }
        if (m_slaRulesRejected.size() > 0)
        {
            fileName = new StringBuffer().append( REJECTED_FILE_NAME ).append( m_proxy.getAlias() ).append( "-rejected-SLAs-" ).append(
                    System.currentTimeMillis() ).append( ".xml" ).toString();
            ExportSlaSettings export = new ExportSlaSettings();
            export.doExport( m_slaRulesRejected, fileName );
            addSettingsActionItem( "SLA", fileName, m_items, m_proxy );
        }
    }


    /**
     * Builds message 11716 with entity, file and proxy parameters, stores it as an action item and
     * also adds it to the caller's item list.
     */
    private void addSettingsActionItem( String entity, String fileName, ActionItems items, DbProxy dbProxy ) throws PssInternalException
    {
        UiMessage message = new UiMessage( 11716, "Rejected settings" );
        message.setParameter( "entity", entity );
        message.setParameter( "file_name", fileName );
        message.setParameter( "proxy", dbProxy.getAlias() );

        DbInstallation dbInstallation;
        // A local attach attaches the item to the focal installation, looked up anywhere in the
        // database; otherwise it goes to the installed main installation.
        if (m_isLocal)
        {
            dbInstallation = RegisteredProductInfrastructure.TYPE_FOCAL.getInstalledDbInstallationAnywhereInDb();
        }
        else
        {
            dbInstallation = RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbInstallation();
        }

        // Created with INSTALL as its origin and no instance, so the item refers to the
        // installation as a whole.
        ActionItem item = new ActionItem( dbInstallation, null, ActionItemOrigin.INSTALL, null, message, null );
        item.add();
        items.add( item );

    }


    /**
     * Definitions and rules stored under proxy id -1 apply to all proxies. Each of them gets a
     * translation row for this proxy so it can be addressed in this proxy's id space as well.
     */
    private void addProxyTranstlationToDefinitionsAll() throws PssInternalException
    {
        DbProxy proxyAll = new DbProxy( -1, false );
        DbLocationDefinitions locations = DbLocationDefinitions.loadByProxy( proxyAll );
        for (DbLocationDefinition location : locations)
        {
            addTranslation( location );
        }

        DbLocationRules locationRules = DbLocationRules.loadByProxy( proxyAll );
        for (DbLocationRule locationRule : locationRules)
        {
            addTranslation( locationRule );
        }

        DbGroupDefinitions groups = DbGroupDefinitions.loadByProxy( proxyAll );
        for (DbGroupDefinition group : groups)
        {
            addTranslation( group );
        }

        // Group rules are loaded with the extra true argument, unlike the other categories.
        for (DbGroupRule groupRule : DbGroupRules.loadByProxy( proxyAll, true ))
        {
            addTranslation( groupRule );
        }

        DbSlaDefinitions slas = DbSlaDefinitions.loadByProxy( proxyAll );
        for (DbSlaDefinition sla : slas)
        {
            addTranslation( sla );
        }

        DbSlaRules slaRules = DbSlaRules.loadByProxy( proxyAll );
        for (DbSlaRule sla : slaRules)
        {
            addTranslation( sla );
        }

    }


    /**
     * The translation's main id is the object's own id. The proxy-side id is a new value taken
     * from HsqldbSequence rather than an id from the proxy data.
     */
    private void addTranslation( DatabaseObjectKeyInteger dbObject ) throws PssInternalException
    {
        DbProxyTranslatedId translationId = new DbProxyTranslatedId( m_proxy, dbObject.getId(), dbObject.getClass().getSimpleName(), true );
        translationId.setIdProxy( HsqldbSequence.getCounter() );
        translationId.add();
    }


    /**
     * Deletes this proxy's location, SLA and group definitions that have no rules left.
     * Definitions already marked deleted are skipped.
     */
    private void cleanDefinitionsWithNoRules() throws PssInternalException
    {
        for (DbLocationDefinition location : DbLocationDefinitions.loadByProxy( m_proxy ))
        {
            // getRules is called with false for every category, matching the lenient lookup flag
            // used throughout this class.
            if (location.getRules( false ).size() == 0 && !location.getDeleted())
            {
                location.delete();
            }
        }
        for (DbSlaDefinition sla : DbSlaDefinitions.loadByProxy( m_proxy ))
        {
            if (sla.getRules( false ).size() == 0 && !sla.getDeleted())
            {
                sla.delete();
            }
        }
        for (DbGroupDefinition group : DbGroupDefinitions.loadByProxy( m_proxy ))
        {
            if (group.getRules( false ).size() == 0 && !group.getDeleted())
            {
                group.delete();
            }
        }
    }


    /**
     * A mandatory reference throws InfraException 11745, carrying missing id, missing type,
     * referencing id and referencing type, which aborts save. A non-mandatory one is only logged
     * at config level and the caller skips its object.
     */
    private void handleMissingEntity( boolean mandatory, int missingProxyId, String missingType, Object referencingProxyId,
        String referancingType ) throws PssInternalException
    {
        if (mandatory)
        {
            InfraException e = new InfraException( null, "missing proxy entity" );
            e.setErrorNumber( 11745 );
            e.setParameter( "missing-id", missingProxyId );
            e.setParameter( "missing-type", missingType );
            // The referencing id is an Object because callers pass int ids or keys; it is turned
            // into a string for the exception parameter.
            e.setParameter( "referencing-id", referencingProxyId.toString() );
            e.setParameter( "referencing-type", referancingType );
            throw e;
        }
        MainLogger.getLogger().config( "1002811", "ignoring missing proxy entity",
            new Object[] { missingProxyId, missingType, referencingProxyId, referancingType } );
    }


    /**
     * Translates the rule's definition id and validates non-deleted rules against the main
     * definition. A rule that fails validation is stored as rejected; a valid rule is inserted
     * under a new sequence id and translated.
     */
    private void saveDialogGroupRule( DbGroupRule proxyDefinitionRule ) throws PssInternalException
    {
        boolean isValid = false;
        Integer mainDefinitionId = getMainId( groupDefinitionClass.getSimpleName(), proxyDefinitionRule.getDefinitionId() );
        if (mainDefinitionId == null)
        {
            // The parent definition is not mapped, so the rule is logged and skipped rather than
            // rejected.
            handleMissingEntity( false, proxyDefinitionRule.getDefinitionId(), groupDefinitionClass.getSimpleName(), proxyDefinitionRule.getId(),
                groupRuleClass.getSimpleName() );
            return;

        }
        try
        {
            // Deleted rules skip validation and still reach isValid = true, so they are copied
            // into main as well.
            if (!proxyDefinitionRule.getDeleted())
            {
                DbGroupDefinition group = DbGroupDefinition.loadById( mainDefinitionId, true );
                DbGroupDefinitions.validateRule( mainDefinitionId, m_proxy.getId(), group.getEntity(), group.getTechnology(),
                    proxyDefinitionRule.getRule() );
            }
            isValid = true;

        }
        catch (PssInternalException e)
        {
            // Before rejecting, the proxy rule is pointed at the main definition id, so the
            // exported XML references the definition as it exists in main.
            proxyDefinitionRule.setDefinitionId( mainDefinitionId );
            m_groupRulesRejected.add( proxyDefinitionRule );
            MainLogger.getLogger().fine( e );
        }

        if (!isValid)
        {
            return;
        }

        // A new id comes from the sequence, and clone copies the proxy rule onto it; the
        // definition id is then overwritten with the main id.
        DbGroupRule mainRule = new DbGroupRule( HsqldbSequence.getCounter(), true );
        proxyDefinitionRule.clone( mainRule );
        mainRule.setDefinitionId( mainDefinitionId );
        mainRule.add();

        // Records main rule id to proxy rule id for this proxy under the DbGroupRule simple name.
        updateTranslations( mainRule, proxyDefinitionRule, groupRuleClass.getSimpleName() );

    }


    /**
     * Copies a proxy group definition into a new main row with a sequence id, renaming it when the
     * name is taken. It then records the proxy-to-main mapping that rules use and a translation
     * row.
     */
    private void saveDialogGroupDef( DbGroupDefinition proxyDefinition ) throws PssInternalException
    {
        DbGroupDefinition mainDefinition = new DbGroupDefinition( HsqldbSequence.getCounter(), true );
        // The proxy id is set on the proxy object before clone, so the main copy carries this
        // proxy's id.
        proxyDefinition.setProxyId( m_proxy.getId() );
        proxyDefinition.clone( mainDefinition );

        // Only definitions that are not deleted are checked for name clashes; deleted ones keep
        // the proxy name as it is.
        if (!mainDefinition.getDeleted())
        {

            DbGroupDefinition existingDefinition = DbGroupDefinition.loadByName( proxyDefinition.getName(), false );
            int counter = 0;
            // Repeats until the name is free; setDefinitionName appends the alias or a counter
            // each time (see its trace).
            while (existingDefinition != null)
            {
                counter = setDefinitionName( mainDefinition, counter );
                existingDefinition = DbGroupDefinition.loadByName( mainDefinition.getName(), false );
            }
        }

        mainDefinition.add();
        // Must happen before this definition's rules are processed, since the rule savers resolve
        // their parent through m_mapping.
        saveMapping( proxyDefinition, mainDefinition );
        updateTranslations( mainDefinition, proxyDefinition, groupDefinitionClass.getSimpleName() );
    }


    /**
     * Like the group rule saver, except that validateSlaRule can return false, which silently
     * drops the rule, and a deleted rule leaves isValid false and is not copied.
     */
    private void saveDialogSlaRule( DbSlaRule dbDefinitionRule ) throws PssInternalException
    {

        boolean isValid = false;
        Integer mainDefinitionId = getMainId( slaDefinitionClass.getSimpleName(), dbDefinitionRule.getDefinitionId() );
        if (mainDefinitionId == null)
        {
            handleMissingEntity( false, dbDefinitionRule.getDefinitionId(), slaDefinitionClass.getSimpleName(), dbDefinitionRule.getId(),
                slaRuleClass.getSimpleName() );
            return;

        }

        // verify sla is valid
        try
        {
            // Deleted rules skip validation entirely and keep isValid false.
            if (!dbDefinitionRule.getDeleted())
            {
                DbSlaDefinition sla = DbSlaDefinition.loadById( mainDefinitionId, true );
                // Passes both the main and the proxy definition id: the main id is excluded from
                // the collision search, and the proxy id selects the proxy's own definition name.
                if (validateSlaRule( mainDefinitionId, dbDefinitionRule.getDefinitionId(), m_proxy.getId(), sla.getEntityId(), sla.getTechnologyCode(),
                    sla.getType(), sla.getRfcInd(), dbDefinitionRule.getRule() ))
                {
                    isValid = true;
                }
                else
                {
                    isValid = false;
                }
            }
        }
        catch (PssInternalException e)
        {
            // Only an exception, here or from loading the definition, puts the rule on the
            // rejected list; a false result does not.
            dbDefinitionRule.setDefinitionId( mainDefinitionId );
            m_slaRulesRejected.add( dbDefinitionRule );
            MainLogger.getLogger().fine( e );
        }

        if (!isValid)
        {
            return;
        }

        // Valid rule: new sequence id, proxy values cloned in, parent set to the main definition
        // id.
        DbSlaRule rule = new DbSlaRule( HsqldbSequence.getCounter(), true );
        dbDefinitionRule.clone( rule );
        rule.setDefinitionId( mainDefinitionId );
        rule.add();

        updateTranslations( rule, dbDefinitionRule, slaRuleClass.getSimpleName() );
    }


    /**
     * Returns true when no other SLA definition already has this rule value for the same entity,
     * technology, SLA type and activity type. It returns false when the proxy's own definition
     * name starts with the colliding definition's name, and otherwise throws InfraException 11135.
     */
    public boolean validateSlaRule( Integer mainDefinitionId, Integer proxyDefinitionId, int proxyId, String definitionEntity,
        String definitionTech, String definitionSlaType, String definitionActivityType, String ruleValue ) throws PssInternalException
    {

        Integer collidingDefinition = getCollidingDefinition( proxyId, definitionEntity, definitionTech, definitionSlaType, definitionActivityType,
            ruleValue, mainDefinitionId );

        if (collidingDefinition == null)
            return true;

        // The colliding definition is loaded only for its name, used in both the prefix check and
        // the error message.
        String definitionName = DbSlaDefinition.loadById( collidingDefinition, true ).getName();
        DbDefinition proxySlaDef = m_proxySlaDefinitions.get( proxyDefinitionId );
        // Example: the colliding definition is "Gold" and the proxy definition is named "Gold" or
        // "Gold - px1", so the prefix matches and the rule is dropped without being rejected.
        if (proxySlaDef != null && proxySlaDef.getName().startsWith( definitionName ))
        {
            return false;
        }

        // The message reads "<rule value> already included in <definition name>", and the same
        // values are also set as parameters.
        InfraException e = new InfraException( 11135, new StringBuffer().append( ruleValue ).append(
            " already included in " ).append( definitionName ).toString() );
        e.setParameter( "rule-value", ruleValue );
        e.setParameter( "name", definitionName );
        e.setParameter( "rule", "clause" );
        throw e;
    }


    /**
     * Collects ids of SLA definitions matching entity, technology, SLA type, activity type and
     * rule value within the relevant proxy scope. It then excludes the definition being checked
     * and returns the first remaining id, or null.
     */
    private Integer getCollidingDefinition( int proxyId, String definitionEntity, String definitionTech, String definitionSlaType,
        String definitionActivityType, String ruleValue, Integer mainDefinitionId ) throws PssInternalException
    {

        LinkedList<Integer> definitionsIds;

        // Proxy id -1 means the global scope, so definitions of all proxies are searched at once.
        if (proxyId == -1)
        {
            definitionsIds = DbSlaDefinition.findByEntityTechTypeAndRuleValue( definitionEntity, definitionTech, definitionSlaType,
                definitionActivityType, ruleValue );
        }
        else
        {
            // For a specific proxy, that proxy's matches are combined with the matches from the -1
            // scope that applies to all proxies.
            definitionsIds = DbSlaDefinition.findByProxyEntityTechTypeAndRuleValue( proxyId, definitionEntity, definitionTech, definitionSlaType,
                definitionActivityType, ruleValue );

            definitionsIds.addAll( DbSlaDefinition.findByProxyEntityTechTypeAndRuleValue( -1, definitionEntity, definitionTech,
                definitionSlaType, definitionActivityType, ruleValue ) );
        }

        // Given an Integer, remove(Object) removes the first element equal to that id rather than
        // an element by index, so the rule's own definition does not collide with itself.
        definitionsIds.remove( mainDefinitionId );

        if (definitionsIds.size() > 0)
        {
            // Only the first colliding id is reported, even if several definitions match.
            return definitionsIds.getFirst();
        }

        return null;
    }


    private void saveDialogSlaDef( DbSlaDefinition proxyDefinition ) throws PssInternalException
    {
        // Kept before cloning so validateSlaRule can later read the name the definition had on the
        // proxy.
        m_proxySlaDefinitions.put( proxyDefinition.getKey().hashCode(), proxyDefinition );

        DbSlaDefinition mainDefinition = new DbSlaDefinition( HsqldbSequence.getCounter(), true );
        proxyDefinition.setProxyId( m_proxy.getId() );
        proxyDefinition.clone( mainDefinition );

        // Deleted SLA definitions are inserted under their proxy name without a clash check.
        if (!mainDefinition.getDeleted())
        {
            DbSlaDefinition existingDefinition = DbSlaDefinition.loadByName( proxyDefinition.getName(), false );
            int counter = 0;
            while (existingDefinition != null)
            {
                counter = setDefinitionName( mainDefinition, counter );
                existingDefinition = DbSlaDefinition.loadByName( mainDefinition.getName(), false );
            }
        }

        mainDefinition.add();
        // The mapping must exist before the SLA rules for this definition are processed.
        saveMapping( proxyDefinition, mainDefinition );
        updateTranslations( mainDefinition, proxyDefinition, slaDefinitionClass.getSimpleName() );
    }


    /**
     * Translates the parent definition id, validates the IP range of a non-deleted rule against
     * the main definition, and rejects the rule when validation throws. A valid or deleted rule is
     * inserted under a new sequence id and translated.
     */
    private void saveDialogLocationRule( DbLocationRule dbDefinitionRule ) throws PssInternalException
    {
        boolean isValid = false;
        Integer mainDefinitionId = getMainId( locationDefinitionClass.getSimpleName(), dbDefinitionRule.getDefinitionId() );
        if (mainDefinitionId == null)
        {
            handleMissingEntity( false, dbDefinitionRule.getDefinitionId(), locationDefinitionClass.getSimpleName(), dbDefinitionRule.getId(),
                locationRuleClass.getName() );
            return;
        }
        try
        {
            if (!dbDefinitionRule.getDeleted())
            {
                // Both numeric and string forms of the start and end addresses are passed to
                // validateIpRange.
                DbLocationDefinitions.validateIpRange( mainDefinitionId, m_proxy.getId(), dbDefinitionRule.getStartIp(), dbDefinitionRule.getEndIp(),
                    dbDefinitionRule.getStartIpStr(), dbDefinitionRule.getEndIpStr() );
            }
            isValid = true;
        }
        catch (PssInternalException e)
        {
            // Rejected rules are pointed at the main definition id so the exported file matches
            // main.
            dbDefinitionRule.setDefinitionId( mainDefinitionId );
            m_locationRulesRejected.add( dbDefinitionRule );
            MainLogger.getLogger().fine( e );
        }

        if (!isValid)
        {
            return;
        }

        DbLocationRule rule = new DbLocationRule( HsqldbSequence.getCounter(), true );
        dbDefinitionRule.clone( rule );
        rule.setDefinitionId( mainDefinitionId );
        rule.add();

        updateTranslations( rule, dbDefinitionRule, locationRuleClass.getSimpleName() );
    }


    /**
     * Same flow as the group and SLA definition savers: sequence id, proxy id stamped, clone,
     * rename on clash unless deleted, insert, then mapping and translation.
     */
    private void saveDialogLocationDef( DbLocationDefinition proxyLocation ) throws PssInternalException
    {
        DbLocationDefinition mainDefinition = new DbLocationDefinition( HsqldbSequence.getCounter(), true );
        proxyLocation.setProxyId( m_proxy.getId() );
        proxyLocation.clone( mainDefinition );

        if (!mainDefinition.getDeleted())
        {
            DbLocationDefinition existingDefinition = DbLocationDefinition.loadByName( proxyLocation.getName(), false );
            int counter = 0;
            while (existingDefinition != null)
            {
                counter = setDefinitionName( mainDefinition, counter );
                existingDefinition = DbLocationDefinition.loadByName( mainDefinition.getName(), false );
            }
        }

        mainDefinition.add();
        saveMapping( proxyLocation, mainDefinition );
        updateTranslations( mainDefinition, proxyLocation, locationDefinitionClass.getSimpleName() );
    }


    /**
     * collects roles database objects such as roles, users and permissions and reunite them to previous role from proxy
     */
    private void handleRolesDatabaseObjects() throws PssInternalException
    {
        MainLogger.getLogger().fine( "starting roles attach..." );

        // Both caches are cleared before roles are attached, after the pass has saved permission
        // types and operations from the proxy.
        PermissionTypes.clearCache();
        PermissionOperations.clearCache();

        for (DbRole proxyRole : m_proxyRoles)
        {
            // Also removes the returned permissions from the shared list, so each permission is
            // handed to one role only.
            LinkedList<DbRolePermission> rolePermissions = getProxyRolePermissions( proxyRole );
            LinkedList<DbUserRole> userRoles = getProxyRoleUsers( proxyRole );

            // May drop old user-specific permissions from rolePermissions, or throw and abort the
            // whole attach when the role has users.
            verifyNotBlocked( rolePermissions, userRoles );

            // AttachRole receives this object so it can translate proxy ids through getMainId and
            // reach the proxy users collected during the pass.
            AttachRole attachRole = new AttachRole( proxyRole, rolePermissions, userRoles, m_proxyUsers, m_proxy, this );
            attachRole.attach();
            // The role mapping is needed by saveUsersRoles, which runs only after every role has
            // been attached.
            saveMapping( proxyRole, attachRole.getMainRole() );
        }
        saveUsersRoles();

        MainLogger.getLogger().fine( "roles attach done" );

    }


    /**
     * drops old style user specific permissions of a role without users; a role with users and such a permission cannot be attached
     */
    private void verifyNotBlocked( LinkedList<DbRolePermission> rolePermissions, LinkedList<DbUserRole> userRoles )
        throws PssInternalException
    {
        // An explicit iterator is used so matching permissions can be removed while iterating
        // without a ConcurrentModificationException.
        for (Iterator<DbRolePermission> permissions = rolePermissions.iterator(); permissions.hasNext();)
        {
            DbRolePermission rolePermission = permissions.next();
            if (rolePermission.isUserSpecificForAttachOld())
            {
                // With no users linked to the role, the user-specific permission is simply
                // discarded; with any users it blocks the attach with error 11760.
                if (userRoles.size() == 0)
                {
                    // remove user specific case
                    permissions.remove();
                }
                else
                {
                    throw new InfraException( 11760, "cannot attach on user specific environment" );
                }
            }
        }
    }


    /**
     * updates context in role permission to attach it correctly
     */
    private boolean updateIdsInContext( DbRolePermission proxyRolePermission ) throws PssInternalException
    {
        // Rewrites each part of the permission's resource context from proxy to main values, with
        // "*" treated as a wildcard left untouched. It returns false, after logging, when a
        // referenced instance or app tier has not been mapped.
        String proxyContextString = proxyRolePermission.getContextString();
        PermissionResourceContext proxyContext = new PermissionResourceContext( proxyContextString );

        // handle instance id context
        String proxyInstanceId = proxyContext.getInstanceIdContext();
        if (!proxyInstanceId.equals( "*" ))
        {
            // The throwaway DbInstance exists only to build the "DbInstance_<id>" mapping key; the
            // context id must be numeric for parseInt.
            Integer mainId = getMainId( new DbInstance( Integer.parseInt( proxyInstanceId ), false ) );
            if (mainId == null)
            {
                handleMissingEntity( false, Integer.parseInt( proxyInstanceId ), instanceClass.getSimpleName(), proxyRolePermission.getKey(),
                    rolePermissionClass.getSimpleName() );
                return false;
            }
            else
            {
                proxyContext.setInstanceContext( mainId.toString() );
            }
        }

        // handle apptierId context
        String proxyApptierId = proxyContext.getApptierContextValue();
        if (!proxyApptierId.equals( "*" ))
        {
            // Same lookup for the app tier, using a temporary DbAppTier to form the key.
            Integer id = getMainId( new DbAppTier( Integer.parseInt( proxyApptierId ), false ) );
            if (id == null)
            {
                handleMissingEntity( false, Integer.parseInt( proxyApptierId ), appTierClass.getSimpleName(), proxyRolePermission.getKey(),
                    rolePermissionClass.getSimpleName() );
                return false;
            }
            else
            {
                proxyContext.setApptierContext( id.toString() );
            }
        }

        // handle environment name context
        String proxyEnvironmentContext = proxyContext.getEnvironmentNameContext();
        if (!proxyEnvironmentContext.equals( "*" ))
        {
            // The environment context is a name, not an id, so it goes through the name map filled
            // when environments were saved.
            String newEnvironmentName = m_environmentsNamesMapping.get( proxyEnvironmentContext );
            proxyContext.setEnvironmentContext( newEnvironmentName );
        }

        // handle proxy id context
        String proxyProxyId = proxyContext.getProxyContext();
        if (!proxyProxyId.equals( "*" ))
        {
            // Any specific proxy id in the context is replaced by this proxy's main id, whatever
            // value it held on the proxy.
            proxyContext.setProxyContext( String.valueOf( m_proxy.getId() ) );
        }

        // The rebuilt context key is written back onto the proxy permission object, which is then
        // used for attaching.
        proxyRolePermission.setContextString( proxyContext.getKey() );

        return true;

    }


    /**
     * get users that connected to this proxyRole
     */
    private LinkedList<DbUserRole> getProxyRoleUsers( DbRole proxyRole ) throws PssInternalException
    {
        // Scans all collected user-role links and keeps those whose role id equals the given proxy
        // role's id; the shared list itself is not changed.
        LinkedList<DbUserRole> proxyRoleUsers = new LinkedList<DbUserRole>();

        for (DbUserRole proxyUserRole : m_proxyUsersRoles)
        {
            if (proxyUserRole.getRole().getId() != proxyRole.getId())
            {
                continue;
            }
            proxyRoleUsers.add( proxyUserRole );
        }
        return proxyRoleUsers;
    }


    /**
     * save users-roles
     */
    private void saveUsersRoles() throws PssInternalException
    {
        // Each proxy link is translated through the user and role mappings to main objects and
        // added only if main has no link for that pair yet, so repeating the attach does not
        // create duplicates.
        for (DbUserRole proxyUserRole : m_proxyUsersRoles)
        {
            // Requires the user and role to be mapped by saveUser and handleRolesDatabaseObjects
            // before this runs.
            DbUser mainUser = DbUser.loadById( getMainId( proxyUserRole.getUser() ), true );
            DbRole mainRole = DbRole.loadById( getMainId( proxyUserRole.getRole() ), true );

            DbUserRole mainUserRole = DbUserRole.load( mainUser.getId(), mainRole.getId(), false );
            if (mainUserRole == null)
            {
                mainUserRole = new DbUserRole( mainUser, mainRole, true );
                mainUserRole.add();
            }
        }
    }


    /**
     * get permissions that related to this proxy role
     */
    private LinkedList<DbRolePermission> getProxyRolePermissions( DbRole proxyRole ) throws PssInternalException
    {
        // Unlike getProxyRoleUsers, the permissions that match are removed from
        // m_proxyRolesPermissions after being copied out.
        LinkedList<DbRolePermission> proxyRolePermissions = new LinkedList<DbRolePermission>();

        for (DbRolePermission proxyRolePermission : m_proxyRolesPermissions)
        {

            if (proxyRolePermission.getRole().getId() == proxyRole.getId())
            {
                proxyRolePermissions.add( proxyRolePermission );
            }
        }
        m_proxyRolesPermissions.removeAll( proxyRolePermissions );
        return proxyRolePermissions;
    }


    /**
     * save user properties
     */
    private void saveUser( DbUser proxyUser ) throws PssInternalException
    {
        // Matches users by name. The stored password is decrypted with I3Encrypt and encrypted
        // again before being written to main.
        DbUser mainUser = DbUser.loadByName( proxyUser.getName(), false );
        String clearPassword = new I3Encrypt().decrypt( proxyUser.getPassword() );
        String encriptedPassword = new I3Encrypt().encrypt( clearPassword );
        // A new user is created with the re-encrypted password; an existing main user keeps its
        // password unless the attach is local.
        if (mainUser == null)
        {
            mainUser = new DbUser( proxyUser.getName(), encriptedPassword );
            mainUser.add();
        }
        else
        {
            // update password for local proxy
            if (m_isLocal)
            {
                mainUser.setPassword( encriptedPassword );
                mainUser.update();
            }
        }
        // Mapped in both cases, so role links and role attachment resolve to the main user.
        saveMapping( proxyUser, mainUser );
    }


    /**
     * save permission operation
     */
    private void savePermissionOperation( DbPermissionOperation proxyPermissionOperation ) throws PssInternalException
    {
        // Permission operations and types are matched by name: an existing main row is reused and
        // a new one is added only when the name is unknown.
        DbPermissionOperation mainPermissionOperation = DbPermissionOperation.loadByName( proxyPermissionOperation.getName(), false );
        if (mainPermissionOperation == null)
        {
            mainPermissionOperation = new DbPermissionOperation( proxyPermissionOperation.getName() );
            mainPermissionOperation.add();
        }
        saveMapping( proxyPermissionOperation, mainPermissionOperation );
    }


    /**
     * save permission type
     */
    private void savePermissionType( DbPermissionType proxyPermissionType ) throws PssInternalException
    {
        DbPermissionType mainPermissionType = DbPermissionType.loadByName( proxyPermissionType.getName(), false );
        if (mainPermissionType == null)
        {
            mainPermissionType = new DbPermissionType( proxyPermissionType.getName() );
            mainPermissionType.add();
        }
        saveMapping( proxyPermissionType, mainPermissionType );
    }


    private void saveServer( DbServer dbObject ) throws PssInternalException
    {
        // Copies the proxy server, assigns it to this proxy and uses addOrUpdate, so an existing
        // server row is updated instead of duplicated.
        DbServer mainServer = new DbServer();
        mainServer.copyProperties( dbObject );
        mainServer.setProxy( m_proxy );

        mainServer.addOrUpdate();

        saveMapping( dbObject, mainServer );
        return;
    }


    /**
     * Both the instance and the app tier are mandatory, so an unmapped one aborts the save. The
     * link is created through EntityInstanceTier rather than directly.
     */
    private void saveInstanceAppTier( DbInstanceAppTier proxyInstanceAppTier ) throws PssInternalException
    {
        Integer mainInstanceId = getMainId( proxyInstanceAppTier.getInstance() );
        if (mainInstanceId == null)
        {
            handleMissingEntity( true, proxyInstanceAppTier.getInstance().getId(), instanceClass.getSimpleName(), proxyInstanceAppTier.getAppTier()
                .getId(), instanceAppTierClass.getSimpleName() );
            return;
        }
        DbInstance mainInstance = DbInstance.loadById( mainInstanceId, true );

        Integer mainAppTierId = getMainId( proxyInstanceAppTier.getAppTier() );
        if (mainAppTierId == null)
        {
            handleMissingEntity( true, proxyInstanceAppTier.getAppTier().getId(), appTierClass.getSimpleName(), proxyInstanceAppTier.getInstance()
                .getId(), instanceAppTierClass.getSimpleName() );
            return;
        }
        DbAppTier mainAppTier = DbAppTier.loadById( mainAppTierId, true );

        EntityInstanceTier instanceAppTier = new EntityInstanceTier( mainInstance, mainAppTier );
        instanceAppTier.add( false );
    }


    /**
     * The server is mandatory and must have been saved earlier in the list. A cluster, when
     * present, is translated the same way and passed to EntityInstanceTier.handleCluster.
     */
    private void saveInstance( DbInstance proxyInstance ) throws PssInternalException
    {

        DbInstance mainInstance = new DbInstance();
        mainInstance.copyProperties( proxyInstance );

        Integer mainServerId = getMainId( proxyInstance.getServer() );
        if (mainServerId == null)
        {
            handleMissingEntity( true, proxyInstance.getServer().getId(), serverClass.getSimpleName(), proxyInstance.getId(), instanceClass.getSimpleName() );
            return;
        }
        DbServer mainServer = DbServer.loadById( mainServerId, true );
        mainInstance.setServer( mainServer );

        if (proxyInstance.getCluster() == null)
            mainInstance.setCluster( null );
        else
        {
            // Unlike the server, the cluster id is not null-checked; the lookup relies on the
            // cluster having been saved earlier.
            DbCluster dbCluster = DbCluster.loadById( getMainId( proxyInstance.getCluster() ), true );
            mainInstance.setCluster( dbCluster );
            EntityInstanceTier.handleCluster( dbCluster );
        }

        mainInstance.setProxy( m_proxy );
        // Inserted as a new row, not addOrUpdate, and then mapped so instance-level objects later
        // in the list can resolve it.
        mainInstance.add();

        saveMapping( proxyInstance, mainInstance );
    }


    /**
     * The instance is a non-mandatory reference, so an unmapped instance skips the record with a
     * log entry.
     */
    private void saveInstanceSlaAvailability( DbInstanceSlaAvailability proxyAvailability ) throws PssInternalException
    {
        DbInstanceSlaAvailability mainInstanceSla = new DbInstanceSlaAvailability();
        Integer mainInstanceId = getMainId( proxyAvailability.getInstance() );
        if (mainInstanceId == null)
        {
            handleMissingEntity( false, proxyAvailability.getInstance().getId(), instanceClass.getSimpleName(), proxyAvailability.getId(),
                instanceSlaAvailabilityClass.getSimpleName() );
            return;
        }
        DbInstance mainInstance = DbInstance.loadById( mainInstanceId, true );
        // The proxy object's instance is replaced by the main instance before copyProperties, so
        // the copy carries the main reference.
        proxyAvailability.setInstance( mainInstance );
        mainInstanceSla.copyProperties( proxyAvailability );
        mainInstanceSla.add();

    }


    /**
     * Stores a translation row for this proxy linking the main object's id to the proxy object's
     * id under the given entity type name.
     */
    private void updateTranslations( DatabaseObjectKeyInteger mainObject, DatabaseObjectKeyInteger proxyObject, String entityType )
        throws PssInternalException
    {
        DbProxyTranslatedId dbProxyTranslatedId = new DbProxyTranslatedId( m_proxy, mainObject.getId(), entityType, true );

        dbProxyTranslatedId.setIdProxy( proxyObject.getId() );
        dbProxyTranslatedId.add();
    }


    /**
     * Installations of the main type are skipped. Every other installation needs its server, and
     * its focal installation when different from itself, already mapped, so a focal installation
     * must come before the installations that reference it.
     */
    private void saveInstallation( DbInstallation dbInstallation ) throws PssInternalException
    {
        if (RegisteredProductInfrastructure.INSTALLATION_MAIN.equals( dbInstallation.getType().getCode() ))
        {
            return;
        }

        DbInstallation mainInstallation = new DbInstallation();
        mainInstallation.copyProperties( dbInstallation );

        Integer mainServerId = getMainId( dbInstallation.getServer() );
        if (mainServerId == null)
        {
            handleMissingEntity( true, dbInstallation.getServer().getId(), serverClass.getSimpleName(), dbInstallation.getId(),
                installationClass.getSimpleName() );
            return;
        }

        DbServer mainServer = DbServer.loadById( mainServerId, true );
        mainInstallation.setServer( mainServer );

        // An installation that is its own focal gets no focal reference in main instead of
        // pointing at itself.
        if (dbInstallation.getId() == dbInstallation.getFocal().getId())
        {
            mainInstallation.setFocal( null );
        }
        else
        {
            Integer mainFocal = getMainId( dbInstallation.getFocal() );
            if (mainFocal == null)
            {
                handleMissingEntity( true, dbInstallation.getFocal().getId(), installationClass.getSimpleName(), dbInstallation.getId(),
                    installationClass.getSimpleName() );
                return;
            }

            DbInstallation focal = DbInstallation.loadById( mainFocal, true );
            mainInstallation.setFocal( focal );
        }

        mainInstallation.setProxy( m_proxy );
        // addIncludingTimes is used here, as for updates, instead of plain add.
        mainInstallation.addIncludingTimes();

        saveMapping( dbInstallation, mainInstallation );
    }


    private void saveCluster( DbCluster proxyCluster ) throws PssInternalException
    {

        // Copied, assigned to this proxy and stored with addOrUpdate, then mapped so instances and
        // cluster-server links can resolve it.
        DbCluster mainCluster = new DbCluster();
        mainCluster.copyProperties( proxyCluster );
        mainCluster.setProxy( m_proxy );

        mainCluster.addOrUpdate();
        saveMapping( proxyCluster, mainCluster );
    }


    /**
     * Both the server and the cluster are mandatory; the link is stored with addOrUpdate to avoid
     * a duplicate pair.
     */
    private void saveClusterServer( DbClusterServer proxyClusterServer ) throws PssInternalException
    {
        Integer mainServerId = getMainId( proxyClusterServer.getServer() );
        if (mainServerId == null)
        {
            handleMissingEntity( true, proxyClusterServer.getServer().getId(), serverClass.getSimpleName(), proxyClusterServer.getCluster().getId(),
                clusterServerClass.getSimpleName() );
            return;
        }
        DbServer mainServer = DbServer.loadById( mainServerId, true );

        Integer mainClusterId = getMainId( proxyClusterServer.getCluster() );
        if (mainClusterId == null)
        {
            handleMissingEntity( true, proxyClusterServer.getCluster().getId(), clusterClass.getSimpleName(), proxyClusterServer.getServer().getId(),
                clusterServerClass.getSimpleName() );
            return;
        }
        DbCluster mainCluster = DbCluster.loadById( mainClusterId, true );

        DbClusterServer mainClusterServer = new DbClusterServer( mainServer, mainCluster, true );
        mainClusterServer.addOrUpdate();

    }


    /**
     * The environment name may be changed by getNewEnvironmentName to avoid clashing with main
     * environments before the row is inserted and mapped.
     */
    private void saveEnvironment( DbEnvironment dbObject ) throws PssInternalException
    {
        DbEnvironment mainEnvironment = new DbEnvironment();
        mainEnvironment.copyProperties( dbObject );

        mainEnvironment.setName( getNewEnvironmentName( dbObject, m_proxy ) );
        mainEnvironment.setProxy( m_proxy );
        mainEnvironment.add();

        saveMapping( dbObject, mainEnvironment );
        return;
    }


    /**
     * Local attach keeps the proxy name. Otherwise, on a clash, the name becomes "<name>_<alias>",
     * then "<name>_<alias>_1", "_2" and so on until no main environment has it, and the choice is
     * recorded for role contexts.
     */
    private String getNewEnvironmentName( DbEnvironment proxyEnvironment, DbProxy dbProxy ) throws PssInternalException
    {
        String name = proxyEnvironment.getName();
        if (m_isLocal)
        {
            m_environmentsNamesMapping.put( name, name );
            return name;
        }

        Integer sequence = null;

        String useProxyAlias = new EnhancedString( dbProxy.getAlias() ).replaceAll( ".", "_" );
        // Trace for "prod" with alias "px1": a clash gives "prod_px1" with sequence 0, the next
        // clash gives "prod_px1_1", then "prod_px1_2"; no "_0" name is ever produced.
        while (DbEnvironment.loadByName( name, false ) != null)
        {

            // Each round rebuilds from the original proxy name, so suffixes do not pile up.
            name = new StringBuffer().append( proxyEnvironment.getName() ).append( "_" ).append( useProxyAlias ).toString();

            if (sequence == null)
            {
                sequence = 0;
            }
            else
            {
                sequence++;
                name = new StringBuffer().append( name ).append( "_" ).append( sequence ).toString();
            }
        }

        // Recorded under the original proxy name, so updateIdsInContext can map permission
        // contexts to the new name.
        m_environmentsNamesMapping.put( proxyEnvironment.getName(), name );

        return name;
    }


    /**
     * The environment reference is not mandatory: an unmapped environment logs and skips the tier
     * instead of aborting.
     */
    private void saveTier( DbAppTier dbObject ) throws PssInternalException
    {

        DbAppTier mainTier = new DbAppTier();
        mainTier.copyProperties( dbObject );

        Integer mainEnvironmentId = getMainId( dbObject.getEnvironment() );
        if (mainEnvironmentId == null)
        {
            handleMissingEntity( false, dbObject.getEnvironment().getId(), environmentClass.getSimpleName(), dbObject.getId(),
                appTierClass.getName() );
            return;
        }

        DbEnvironment mainEnvironment = DbEnvironment.loadById( mainEnvironmentId, true );

        mainTier.setEnvironment( mainEnvironment );

        mainTier.setProxy( m_proxy );
        mainTier.add();

        saveMapping( dbObject, mainTier );
        return;
    }


    /**
     * Both the installation and the instance are mandatory; the link joins the two translated main
     * objects.
     */
    private void saveInstanceInstallation( DbInstanceInstallation proxyInstanceInstallation ) throws PssInternalException
    {
        Integer mainInstallationId = getMainId( proxyInstanceInstallation.getInstallation() );
        if (mainInstallationId == null)
        {
            handleMissingEntity( true, proxyInstanceInstallation.getInstallation().getId(), installationClass.getSimpleName(), proxyInstanceInstallation
                .getInstance().getId(), instanceInstallationClass.getSimpleName() );
            return;
        }
        DbInstallation mainInstallation = DbInstallation.loadById( mainInstallationId, true );

        Integer mainInstanceId = getMainId( proxyInstanceInstallation.getInstance() );
        if (mainInstanceId == null)
        {
            handleMissingEntity( true, proxyInstanceInstallation.getInstance().getId(), instanceClass.getSimpleName(), proxyInstanceInstallation
                .getInstallation().getId(), instanceInstallationClass.getSimpleName() );
            return;
        }
        DbInstance mainInstance = DbInstance.loadById( mainInstanceId, true );

        DbInstanceInstallation mainInstanceInstallation = new DbInstanceInstallation( mainInstance, mainInstallation, true );
        mainInstanceInstallation.add();
    }


    /**
     * Both ends are optional references: an unmapped consumer or producer is logged and the
     * connection skipped. The link is stored with addOrUpdate.
     */
    private void saveApptiersConnection( DbApptiersConnection proxyApptiersConnection ) throws PssInternalException
    {
        Integer mainConsumerId = getMainId( proxyApptiersConnection.getConsumer() );
        if (mainConsumerId == null)
        {
            handleMissingEntity( false, proxyApptiersConnection.getConsumer().getId(), appTierClass.getSimpleName(), proxyApptiersConnection
                .getProducer().getId(), apptiersConnectionClass.getSimpleName() );
            return;
        }
        DbAppTier mainConsumer = DbAppTier.loadById( mainConsumerId, true );

        Integer mainProducerId = getMainId( proxyApptiersConnection.getProducer() );
        if (mainProducerId == null)
        {
            handleMissingEntity( false, proxyApptiersConnection.getProducer().getId(), appTierClass.getSimpleName(), proxyApptiersConnection
                .getConsumer().getId(), apptiersConnectionClass.getSimpleName() );
            return;
        }
        DbAppTier mainProducer = DbAppTier.loadById( mainProducerId, true );

        DbApptiersConnection mainApptiersConnection = new DbApptiersConnection( mainConsumer, mainProducer, true );

        mainApptiersConnection.addOrUpdate();

    }


    /**
     * The installation must be mapped. An instance is needed only when the proxy item has one, and
     * an unmapped one skips the item with a log entry instead of throwing.
     */
    private void saveActionItem( DbActionItem proxyActionItem ) throws PssInternalException
    {
        DbActionItem mainActionItem = new DbActionItem();
        mainActionItem.copyProperties( proxyActionItem );

        Integer mainInstallaionId = getMainId( proxyActionItem.getInstallation() );
        if (mainInstallaionId == null)
        {
            handleMissingEntity( false, proxyActionItem.getInstallation().getId(), installationClass.getSimpleName(), proxyActionItem.getId(),
                actionItemClass.getSimpleName() );
            return;
        }
        else
        {
            mainActionItem.setInstallation( DbInstallation.loadById( mainInstallaionId, true ) );
        }

        if (proxyActionItem.getInstance() != null)
        {

            Integer mainInstanceId = getMainId( proxyActionItem.getInstance() );
            if (mainInstanceId == null)
            {
                handleMissingEntity( false, proxyActionItem.getInstance().getId(), instanceClass.getSimpleName(), proxyActionItem.getId(),
                    actionItemClass.getSimpleName() );
                return;
            }
            else
            {
                mainActionItem.setInstance( DbInstance.loadById( mainInstanceId, true ) );
            }
        }

        mainActionItem.add();

        // Mapped so specific dependencies, which key on action item ids, can resolve both their
        // ends.
        saveMapping( proxyActionItem, mainActionItem );
    }


    /**
     * The server is an optional reference. The update is constructed with the main server and
     * update id, and the server is set again after copyProperties so the main reference is the one
     * kept.
     */
    private void saveUpdate( DbUpdate proxyUpdate ) throws PssInternalException
    {
        Integer mainServerId = getMainId( proxyUpdate.getServer() );
        if (mainServerId == null)
        {
            handleMissingEntity( false, proxyUpdate.getServer().getId(), serverClass.getSimpleName(), proxyUpdate.getUpdateId(),
                updateClass.getSimpleName() );
            return;
        }
        DbServer mainServer = DbServer.loadById( mainServerId, true );

        DbUpdate mainUpdate = new DbUpdate( mainServer, proxyUpdate.getUpdateId(), true );
        mainUpdate.copyProperties( proxyUpdate );
        mainUpdate.setServer( mainServer );
        mainUpdate.addIncludingTimes();

    }


    /**
     * Same pattern as saveUpdate, but stored with add instead of addIncludingTimes.
     */
    private void saveUpdateRequired( DbUpdateRequired proxyUpdateRequired ) throws PssInternalException
    {
        Integer mainServerId = getMainId( proxyUpdateRequired.getServer() );
        if (mainServerId == null)
        {
            handleMissingEntity( false, proxyUpdateRequired.getServer().getId(), serverClass.getSimpleName(), proxyUpdateRequired.getUpdateId(),
                updateRequiredClass.getSimpleName() );
            return;
        }
        DbServer mainServer = DbServer.loadById( mainServerId, true );

        DbUpdateRequired mainUpdateRequired = new DbUpdateRequired( mainServer, proxyUpdateRequired.getUpdateId(), true );
        mainUpdateRequired.copyProperties( proxyUpdateRequired );
        mainUpdateRequired.setServer( mainServer );
        mainUpdateRequired.add();

    }


    /**
     * A copied license is inserted only if an identical license does not already exist in main.
     */
    private void saveLicense( DbLicense proxyLicense ) throws PssInternalException
    {
        DbLicense mainLicense = new DbLicense();
        mainLicense.copyProperties( proxyLicense );
        if (mainLicense.existsIdentical())
        {
            return;
        }
        mainLicense.add();
    }


    /**
     * Keyed by technology code and stored with addOrUpdate, so an existing technology is
     * overwritten with the proxy's values.
     */
    private void saveTechnology( DbTechnology proxyTechnology ) throws PssInternalException
    {
        DbTechnology mainTechnology = new DbTechnology( proxyTechnology.getCode(), true );
        mainTechnology.copyProperties( proxyTechnology );
        mainTechnology.addOrUpdate();
    }


    /**
     * Keyed by installation code and stored with addOrUpdate.
     */
    private void saveInstallationType( DbInstallationType proxyInstallationType ) throws PssInternalException
    {
        DbInstallationType mainInstallationType = new DbInstallationType( proxyInstallationType.getInstallationCode(), true );
        mainInstallationType.copyProperties( proxyInstallationType );
        mainInstallationType.addOrUpdate();
    }


    /**
     * Keyed by the product and installation code pair, also with addOrUpdate.
     */
    private void saveProductInstallationType( DbProductInstallationType proxyProductInstallationType ) throws PssInternalException
    {
        DbProductInstallationType mainProductInstallationType = new DbProductInstallationType( proxyProductInstallationType.getProductCode(),
            proxyProductInstallationType.getInstallationCode(), true );
        mainProductInstallationType.copyProperties( proxyProductInstallationType );
        mainProductInstallationType.addOrUpdate();
    }


    /**
     * The instance is an optional reference; an unmapped instance skips the downtime rule with a
     * log entry.
     */
    private void saveDowntimeRule( DbDowntimeRule proxyDowntimeRule ) throws PssInternalException
    {

        DbDowntimeRule mainDowntimeRule = new DbDowntimeRule();
        mainDowntimeRule.copyProperties( proxyDowntimeRule );

        Integer mainInstanceId = getMainId( proxyDowntimeRule.getInstance() );
        if (mainInstanceId == null)
        {
            handleMissingEntity( false, proxyDowntimeRule.getInstance().getId(), instanceClass.getSimpleName(), proxyDowntimeRule.getId(),
                downtimeRuleClass.getSimpleName() );
            return;
        }
        mainDowntimeRule.setInstance( DbInstance.loadById( mainInstanceId, true ) );
        mainDowntimeRule.add();
    }


    /**
     * Both instances are mandatory; the dependency is rebuilt from the main instances and assigned
     * to this proxy.
     */
    private void saveInstanceDependency( DbInstanceDependency proxyInstanceDependency ) throws PssInternalException
    {
        Integer majorInstanceId = getMainId( proxyInstanceDependency.getMajorInstance() );
        if (majorInstanceId == null)
        {
            handleMissingEntity( true, proxyInstanceDependency.getMajorInstance().getId(), instanceClass.getSimpleName(), proxyInstanceDependency
                .getMinorInstance().getId(), instanceDependencyClass.getSimpleName() );
            return;
        }

        DbInstance majorInstance = DbInstance.loadById( majorInstanceId, true );

        Integer minorInstanceId = getMainId( proxyInstanceDependency.getMinorInstance() );
        if (minorInstanceId == null)
        {
            handleMissingEntity( true, proxyInstanceDependency.getMinorInstance().getId(), instanceClass.getSimpleName(), proxyInstanceDependency
                .getMajorInstance().getId(), instanceDependencyClass.getSimpleName() );
            return;
        }

        DbInstance minorInstance = DbInstance.loadById( minorInstanceId, true );

        DbInstanceDependency dbInstanceDependency = new DbInstanceDependency( majorInstance, minorInstance, true );
        dbInstanceDependency.setProxy( m_proxy );

        dbInstanceDependency.add();
    }


    /**
     * Key example: a proxy DbServer with id 12 gives "DbServer_12". A later call with the same
     * class and proxy id overwrites the earlier main id.
     */
    private void saveMapping( DatabaseObjectKeyInteger proxy, DatabaseObjectKeyInteger main ) throws PssInternalException
    {
        m_mapping.put( new StringBuffer().append( proxy.getClass().getSimpleName() ).append( "_" ).append( proxy.getId() ).toString(), main.getId() );
    }


    /**
     * Renames a definition to avoid a clash and returns the updated counter. A name without the
     * proxy alias gets " - <alias>" appended; a name containing it is cut after the first alias
     * and gets " - <counter+1>".
     */
    private int setDefinitionName( DbDefinition definition, int counter ) throws PssInternalException
    {
        String proxyName = "";
        String defName = definition.getName();

        String proxyAlias = m_proxy.getAlias();
        int indexOfAlias = defName.indexOf( m_proxy.getAlias() );
        // Trace with alias "px1": "Gold" becomes "Gold - px1" and the counter stays 0; on the next
        // clash the alias is found, giving "Gold - px1 - 1", then "Gold - px1 - 2".
        if (indexOfAlias != -1)
        {
            proxyName = proxyAlias;
            counter++;
            defName = new StringBuffer().append( defName.substring( 0, indexOfAlias ) ).append( proxyName ).append( " - " ).append( counter ).toString();
        }
        else
        {
            defName = new StringBuffer().append( defName ).append( " - " ).append( m_proxy.getAlias() ).toString();
        }

        definition.setName( defName );
        return counter;
    }


    /**
     * @return the translated proxy value at main db
     */
    public Integer getMainId( DatabaseObjectKeyInteger proxy ) throws PssInternalException
    {
        return getMainId( proxy.getClass().getSimpleName(), proxy.getId() );
    }


    private Integer getMainId( String className, Integer proxyId ) throws PssInternalException
    {
        // Builds the same "SimpleClassName_proxyId" key as saveMapping, so the lookup must use the
        // simple name of the class that was saved.
        return m_mapping.get( new StringBuffer().append( className ).append( "_" ).append( proxyId ).toString() );
    }


    /**
     * get new proxy
     */
    public DbProxy getProxy()
    {
        // Returns the main proxy row, including alias, relay and URL changes already applied by
        // saveProxy.
        return m_proxy;
    }
}
