/*
 * Purges records marked as deleted from a long, fixed series of infrastructure tables, then purges
 * action items. When run on the main JVM it then syncs the result to all proxies. The static
 * `clean` does the purge alone, without the sync.
 */
package com.sydalia.infra.cli.drivers.general;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.db.DbActionItem;
import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbApplicationApptier;
import com.sydalia.infra.db.DbApplicationConnection;
import com.sydalia.infra.db.DbApplicationType;
import com.sydalia.infra.db.DbApptiersConnection;
import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.db.DbDashboardIgnore;
import com.sydalia.infra.db.DbDowntimeCalendar;
import com.sydalia.infra.db.DbDowntimeRule;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbGroupDefinition;
import com.sydalia.infra.db.DbGroupRule;
import com.sydalia.infra.db.DbInstallRecommend;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstallationType;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceAppTier;
import com.sydalia.infra.db.DbInstanceDependency;
import com.sydalia.infra.db.DbInstanceInstallation;
import com.sydalia.infra.db.DbInstanceSlaAvailability;
import com.sydalia.infra.db.DbLicense;
import com.sydalia.infra.db.DbLocationDefinition;
import com.sydalia.infra.db.DbLocationRule;
import com.sydalia.infra.db.DbPermissionOperation;
import com.sydalia.infra.db.DbPermissionType;
import com.sydalia.infra.db.DbProductInstallationType;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbProxyTranslatedId;
import com.sydalia.infra.db.DbRole;
import com.sydalia.infra.db.DbRolePermission;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbSlaDefinition;
import com.sydalia.infra.db.DbSlaRule;
import com.sydalia.infra.db.DbSpecificDependency;
import com.sydalia.infra.db.DbTechnology;
import com.sydalia.infra.db.DbUpdate;
import com.sydalia.infra.db.DbUpdateRequired;
import com.sydalia.infra.db.DbUser;
import com.sydalia.infra.db.DbUserRole;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.sync.SyncProxy;

public class DriverCleanInfraDb extends DriverRunThroughMainLocally
{

    protected void doWorkOnMainJvm() throws PssInternalException
    {

        clean();

        // The sync follows the purge so proxies receive the state after deletion.
        SyncProxy.syncToAllProxies(true, true, true);

    }

    /**
     * Tables are purged strictly one after another. An exception from any `cleanDeleted` stops the
     * method, so later tables and the action-item purge are skipped on that run.
     */
    public static void clean() throws PssInternalException
    {

        // Proxies, servers, licenses, technologies and installation types come first.
        DbProxy.cleanDeleted();
        DbServer.cleanDeleted();
        DbLicense.cleanDeleted();
        DbTechnology.cleanDeleted();
        DbInstallationType.cleanDeleted();
        DbProductInstallationType.cleanDeleted();

        // Environment topology follows: environments, app tiers, clusters, instances,
        // instance-to-app-tier links and installations.
        DbEnvironment.cleanDeleted();
        DbAppTier.cleanDeleted();
        DbCluster.cleanDeleted();
        DbInstance.cleanDeleted();
        DbInstanceAppTier.cleanDeleted();
        DbInstallation.cleanDeleted();

        // App-tier connections and instance dependencies are purged after the instances and app
        // tiers they join.
        DbApptiersConnection.cleanDeleted();

        DbInstanceDependency.cleanDeleted();

        // Downtime rules are purged before downtime calendars.
        DbDowntimeRule.cleanDeleted();
        DbDowntimeCalendar.cleanDeleted();

        // Updates and required updates come next, then the permission types and operations, users,
        // roles and the role-permission and user-role links.
        DbUpdate.cleanDeleted();
        DbUpdateRequired.cleanDeleted();
        DbPermissionType.cleanDeleted();
        DbPermissionOperation.cleanDeleted();
        DbUser.cleanDeleted();
        DbRole.cleanDeleted();
        DbRolePermission.cleanDeleted();
        DbUserRole.cleanDeleted();
        
        // Proxy-translated ids and instance installations are purged after the entities they refer
        // to.
        DbProxyTranslatedId.cleanDeleted();
        
        DbInstanceInstallation.cleanDeleted();
        
        // Action-item records are purged here in the table pass, separately from the `invokePurge`
        // on all action items at the end.
        DbActionItem.cleanDeleted();
        
        
        // Application types, their app-tier and connection links and install recommendations
        // follow.
        DbApplicationType.cleanDeleted();
        DbApplicationApptier.cleanDeleted();
        DbApplicationConnection.cleanDeleted();
        DbInstallRecommend.cleanDeleted();
        
        DbDashboardIgnore.cleanDeleted();
        
        
        // Each definition table that follows (group, SLA, location) is purged just before its rule
        // table.
        DbSpecificDependency.cleanDeleted();
        
        DbGroupDefinition.cleanDeleted();
        DbGroupRule.cleanDeleted();
        
        DbSlaDefinition.cleanDeleted();
        DbSlaRule.cleanDeleted();
        
        DbLocationDefinition.cleanDeleted();
        DbLocationRule.cleanDeleted();
        
        DbInstanceSlaAvailability.cleanDeleted();
        
        // The purge over all action items runs last, after every table above.
        ActionItems.getAllItems().invokePurge();
    }

}
