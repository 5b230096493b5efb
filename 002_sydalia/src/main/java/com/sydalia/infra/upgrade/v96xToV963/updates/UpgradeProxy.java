/*
 * Performs the main upgrade step for one server, first stopping all agents and removing two old
 * registry folders. Every server extracts the same set of product packages. A main server then
 * prunes downtime records, queues an action item and clears old distribution folders. Any other
 * server is treated as a proxy and gets its setup files transferred and its BA restarted. All
 * servers then run the ASD upgrade and the shared BA and non-infra agent handling, and a main
 * server finally resets and re-attaches alert metrics.
 */
package com.sydalia.infra.upgrade.v96xToV963.updates;

import com.sydalia.alerts.settings.attach.AttachManager;
import com.sydalia.infra.communication.services.CacheUpdate;
import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.distribution.DistributionSource;
import com.sydalia.infra.files.core.transferred.TransferredFile;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.components.processes.SetupProcessFramework;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.util.dbms.I3DbFreeQuery;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.files.LocalFilesUtility;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.time.PsDateFormat;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.update.InterfaceUpdateClass;
import com.sydalia.shared.util.update.InterfaceUpdateClassUtilities;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;

import org.jdom.Element;

public class UpgradeProxy implements InterfaceUpdateClass {

    public void initialize(Element theElement) throws PssInternalException {
    }

    public void createPreActionItems(final InterfaceUpdateClassUtilities a_updateClassUtilities) throws PssInternalException {
        UpgradeBa.handlePreActionItems(a_updateClassUtilities);
    }

    public void install(final InterfaceUpdateClassUtilities a_updateClassUtilities) throws PssInternalException {
        // All agents on this server are stopped first, ahead of every registry, file and database
        // change below.
        a_updateClassUtilities.agentsStopAllOnCurrentServer(true, true);
        deleteOldRegistry(a_updateClassUtilities);

        DbServer server = DbServer.loadById(a_updateClassUtilities.getCurrentServerId(), true);
        // A server without the main infrastructure type installed is handled as a proxy in both
        // checks of isMain below.
        boolean isMain = RegisteredProductInfrastructure.TYPE_MAIN.isInstalled(server, false);

        extractProxyFiles(a_updateClassUtilities);

        // part 1 - run upgrade on main
        if(isMain) {
            updateDowntime(a_updateClassUtilities);
            addCloseGuiActionItem(a_updateClassUtilities);
            deleteOldUpdates(a_updateClassUtilities);
        }

        // part 2 - run upgrade on proxy
        else {
            upgradeProxy(server, a_updateClassUtilities);
        }

        // Runs on main and proxy servers alike, after the branch-specific work.
        upgradeAsd(a_updateClassUtilities, server);

        UpgradeBa.handleBa(a_updateClassUtilities);
        UpgradeBa.handleNonInfraAgents(a_updateClassUtilities);

        // try to attach metrics again
        if(isMain) {
            handleAlertsAttach(a_updateClassUtilities);
        }
    }

    private void deleteOldUpdates(InterfaceUpdateClassUtilities a_updateClassUtilities) throws PssInternalException {
        // Scans only the top level of the distribution root, and each entry is tested by name in
        // deleteOldUpdateIfRequired.
        String masterFolderString = DistributionSource.getInstance().getFolderRoot();
        File masterFolder = new File(masterFolderString);
        for(File innerFile : masterFolder.listFiles()) {
            deleteOldUpdateIfRequired(a_updateClassUtilities, innerFile);
        }
    }

    private void deleteOldUpdateIfRequired(InterfaceUpdateClassUtilities a_updateClassUtilities, File a_file) throws PssInternalException {
        // Entries whose name starts with installer_ are removed whole, including subfolders.
        // Entries carrying an old release marker, for example a folder named x_952_y, are only
        // thinned out. A name matching neither is kept.
        if(a_file.getName().startsWith("installer_")) {
            deleteOldUpdate(a_updateClassUtilities, a_file, true);
            return;
        }

        if(a_file.getName().contains("_901_") ||
           a_file.getName().contains("_0901_") ||
           a_file.getName().contains("_950_") ||
           a_file.getName().contains("_951_") ||
           a_file.getName().contains("_952_") ||
           a_file.getName().contains("_953_")) {
            deleteOldUpdate(a_updateClassUtilities, a_file, false);
        }
    }

    private void deleteOldUpdate(InterfaceUpdateClassUtilities a_updateClassUtilities, File a_file, boolean a_deleteAll) throws PssInternalException {
        if(a_deleteAll) {
            a_updateClassUtilities.logMessage("deleting entire folder " + a_file.getAbsolutePath());
            new LocalFilesUtility().deleteFileRecursive(a_file.getAbsolutePath());
            return;
        }

        a_updateClassUtilities.logMessage("deleting selective folder " + a_file.getAbsolutePath());
        // if selective delete files
        for(File innerFile : a_file.listFiles()) {
            // don't delete log files and xmls
            if(innerFile.getName().endsWith(".txt")) { continue; }
            if(innerFile.getName().endsWith(".xml")) { continue; }
            // Only direct children are deleted, and File.delete leaves a non-empty subfolder in
            // place; its boolean result is not checked.
            innerFile.delete();
        }
    }

    private void extractProxyFiles(InterfaceUpdateClassUtilities a_updateClassUtilities) throws PssInternalException {
        // Every server extracts the same packages: the i3fp archives for eleven products, then six
        // ini archives.
        a_updateClassUtilities.packageExtractOnCurrentServer("psfs_i3fp_ALL.zip", true);
        a_updateClassUtilities.packageExtractOnCurrentServer("psis_i3fp_ALL.zip", true);
        a_updateClassUtilities.packageExtractOnCurrentServer("psor_i3fp_ALL.zip", true);
        a_updateClassUtilities.packageExtractOnCurrentServer("pspu_i3fp_ALL.zip", true);
        a_updateClassUtilities.packageExtractOnCurrentServer("pspw_i3fp_ALL.zip", true);
        a_updateClassUtilities.packageExtractOnCurrentServer("pssp_i3fp_ALL.zip", true);
        a_updateClassUtilities.packageExtractOnCurrentServer("pssq_i3fp_ALL.zip", true);
        a_updateClassUtilities.packageExtractOnCurrentServer("pssy_i3fp_ALL.zip", true);
        a_updateClassUtilities.packageExtractOnCurrentServer("pstp_i3fp_ALL.zip", true);
        a_updateClassUtilities.packageExtractOnCurrentServer("psud_i3fp_ALL.zip", true);
        a_updateClassUtilities.packageExtractOnCurrentServer("psww_i3fp_ALL.zip", true);

        a_updateClassUtilities.packageExtractOnCurrentServer("psis_ini_ALL.zip", true);
        a_updateClassUtilities.packageExtractOnCurrentServer("pssq_ini_ALL.zip", true);
        a_updateClassUtilities.packageExtractOnCurrentServer("pssp_ini_ALL.zip", true);
        a_updateClassUtilities.packageExtractOnCurrentServer("psor_ini_ALL.zip", true);
        a_updateClassUtilities.packageExtractOnCurrentServer("pspf_ini_ALL.zip", true);
        a_updateClassUtilities.packageExtractOnCurrentServer("pstp_ini_ALL.zip", true);

    }

    private void handleAlertsAttach(InterfaceUpdateClassUtilities a_updateClassUtilities) throws PssInternalException {
        // VC-type indicators are deleted on every main server, even when the self-attach marker is
        // absent.
        deleteVcsMetrics();

        // Without the self-attach marker the step ends here, leaving the three metric tables
        // untouched.
        if(!(new File("products/pulse/self_attach.ind").exists())) {
            return;
        }

        // Backups and deletes finish before any attach, so each proxy's attach starts from empty
        // indicator tables.
        deleteMetricsFromMainDb(a_updateClassUtilities);

        // Attach runs once per proxy loaded from the database; a failure that adds no parent
        // indicator throws and stops the remaining proxies.
        for(DbProxy proxy : DbProxies.loadAll(true)) {
            runSelfAttach(a_updateClassUtilities, proxy);
        }
    }

    private void runSelfAttach(final InterfaceUpdateClassUtilities a_updateClassUtilities, final DbProxy a_proxy) throws PssInternalException {
        // The count taken before the attach is the baseline for the catch block. Example: 40 rows
        // before and 40 after a failure raises InfraException, while 40 before and 52 after lets
        // the failure pass.
        int rowsBefore = countParentIndicators();
        try {
            String arg1 = String.valueOf(a_proxy.getId());

            Class c = AttachManager.class;

            // AttachManager runs as a Java program on this server, given attach and the proxy id
            // as arguments, under the infrastructure focal codes.
            a_updateClassUtilities.runJavaScriptOnCurrentServer(c.getName(), null, new String[]{"attach", arg1},
                    null, "", "", RegisteredProductInfrastructure.PRODUCT_CODE.getCode(),
                    InstallationCode.FOCAL.getCode(), 300000);

        } catch (Exception e) {
            // the failure is tolerated when this attach added parent indicators
            if(countParentIndicators() <= rowsBefore) {
                throw new InfraException(e, "Alerts self attach failed");
            }
        }
    }

    private int countParentIndicators() throws PssInternalException {
        // Counts by fetching every row one at a time, so the cost grows with table size; the query
        // is freed after the loop.
        I3DbFreeQuery query = new I3DbFreeQuery("select * from MN_PUPI_PARENT_INDICATORS");
        int count = 0;
        while(query.getNext() != null) {
            count++;
        }
        query.free();
        return count;
    }

    private void deleteMetricsFromMainDb(final InterfaceUpdateClassUtilities a_updateClassUtilities) throws PssInternalException {
        // All three tables are copied to BCK_-prefixed tables before any of them is emptied, so
        // the deleted metrics stay in the database.
        backUpTable("MN_PUPI_PARENT_INDICATORS", a_updateClassUtilities);
        backUpTable("MN_PUIS_INDICATOR_SETTINGS", a_updateClassUtilities);
        backUpTable("MN_PUIN_INDICATORS", a_updateClassUtilities);

        new I3DbFreeQuery("delete from MN_PUPI_PARENT_INDICATORS").free();
        new I3DbFreeQuery("delete from MN_PUIS_INDICATOR_SETTINGS").free();
        new I3DbFreeQuery("delete from MN_PUIN_INDICATORS").free();
    }

    private void backUpTable(String tableName, final InterfaceUpdateClassUtilities a_updateClassUtilities) throws PssInternalException {
        // Example: MN_PUIN_INDICATORS is backed up into BCK_MN_PUIN_INDICATORS, replacing any
        // backup left by an earlier run.
        String tempTable = "BCK_" + tableName;
        try {
            new I3DbFreeQuery("drop table " + tempTable).free();
        } catch (Exception e) {
            // we don't really care if this fails
            a_updateClassUtilities.logMessage("ignoring error while dropping temp table " + tempTable + e.getMessage());
        }

        String selectIntoSql = "create table " + tempTable + " as (select * from " + tableName +")";
        // The CREATE TABLE AS form is replaced by SELECT INTO only when the PW type equals mssql
        // exactly; any other value, including a different letter case, keeps the default.
        if(a_updateClassUtilities.getPwType().equals("mssql")) {
            selectIntoSql = "select * into " + tempTable + " from " + tableName;
        }
        new I3DbFreeQuery(selectIntoSql).free();
    }

    /**
     * delete VCS metrics from infra
     */
    private void deleteVcsMetrics() throws PssInternalException {
        new I3DbFreeQuery("delete from MN_PUIN_INDICATORS where PUIN_PRODUCT_TYPE = 'VC'").free();
    }

    /**
     * delete downtime older than the configured number of history days
     */
    private void updateDowntime(InterfaceUpdateClassUtilities a_updateClassUtilities) throws PssInternalException {

        String registryPath = "/registry/products/infrastructure/downtime/settings/history-days";
        // A missing setting is written back as 7, so later runs read the stored default; a
        // non-numeric stored value makes Integer.parseInt throw NumberFormatException.
        String daysString = QuickRegistry.getValueIgnoreNotFound(registryPath);
        if(null == daysString) {
            daysString = "7";
            QuickRegistry.setValue(registryPath, daysString);
        }
        int days = Integer.parseInt(daysString);

        // delete records marked as deleted
        String sqlString = "delete from MN_INDC_DOWNTIME_CALENDAR where INDC_DELETED = 'T'";
        a_updateClassUtilities.queryMainFree(sqlString);

        // keep the record a few days before deleting
        long currentTime = System.currentTimeMillis();
        // The L suffix makes this multiplication long. Example: 7 days subtracts 7 * 86400000 =
        // 604800000 ms, putting the cutoff one week before now, formatted in GMT without
        // milliseconds.
        currentTime -= days * 86400000L;
        String timeString = PsDateFormat.formatGMTNoMilliseconds(currentTime);

        // Only rows of rules with a non-null reoccurring type that also ended before the cutoff
        // are deleted; rows of other rules are kept regardless of age.
        sqlString = " delete from MN_INDC_DOWNTIME_CALENDAR where INDC_INDR_ID in (select INDR_ID from MN_INDR_DOWNTIME_RULES where INDR_REOCCURING_TYPE is not null) ";
        sqlString += " and INDC_END_TIME < {pss TO_DATE('" + timeString + "','YYYY-MM-DD HH24:MI:SS')}";

        a_updateClassUtilities.queryMainFree(sqlString);

    }

    private void upgradeAsd(InterfaceUpdateClassUtilities a_updateClassUtilities, DbServer a_server) throws PssInternalException {
        // The ASD upgrade class from psuiUtil.jar receives this server's proxy id as its only
        // argument.
        int proxyId = a_server.getProxy().getId();
        String[] args = new String[1];
        args[0] = Integer.toString(proxyId);

        a_updateClassUtilities.runJavaScriptOnCurrentServer(
                "com.sydalia.tomcat.upgrade.UpgradeASD95",
                "java/lib/psuiUtil.jar",
                args,
                null,
                "dummy", "dummy", "IN", "FP", 0);
    }

    private void addCloseGuiActionItem(final InterfaceUpdateClassUtilities a_updateClassUtilities)
            throws PssInternalException {
        // Queues UI message 23049 as an action item under the infrastructure main installation on
        // this server.
        UiMessage reopenUiAI = new UiMessage(23049);
        a_updateClassUtilities.actionItemCreateForCurrentServer(RegisteredProductInfrastructure.PRODUCT_CODE.getCode(),
                RegisteredProductInfrastructure.INSTALLATION_MAIN.getCode(), reopenUiAI);
    }

    private void deleteOldRegistry(final InterfaceUpdateClassUtilities a_updateClassUtilities) throws PssInternalException {
        // Both removals are recursive and run on every server before the main/proxy check.
        String logLogger = "./products/i3fp/registry/products/infrastructure/logger/settings/old";
        new LocalFilesUtility().deleteFileRecursive(logLogger);

        String setupLogger = "./products/i3fp/registry/products/infrastructure/setup/products_old";
        new LocalFilesUtility().deleteFileRecursive(setupLogger);
    }

    private void upgradeProxy(final DbServer a_server, final InterfaceUpdateClassUtilities a_updateClassUtilities) throws PssInternalException {
        // A proxy resets the distribution registry and clears the sync template postfix. It then
        // pushes the focal files and extracts the shared and OS-flavor upgrade packages. Finally
        // it restarts the BA, passing restart_i3fp_result.txt as the indication file.
        cleanSetupDistributionRegistry(a_updateClassUtilities);
        cleanSyncRegistry(a_updateClassUtilities, a_server);
        transferFilesToServer(a_server, a_updateClassUtilities);

        a_updateClassUtilities.packageExtractOnCurrentServer("psin_upgrade_ALL.zip", true);
        // The second package name embeds the server's OS flavor, so each platform extracts its own
        // archive after the shared ALL one.
        a_updateClassUtilities.packageExtractOnCurrentServer("psin_upgrade_" + a_updateClassUtilities.getServerDetailsCurrent().getOsFlavor() + ".zip", true);

        String restartIndicationParameter = "./infra/patch-scripts/restart_i3fp_result.txt";
        // 20 minutes timeout
        a_updateClassUtilities.restartBaOnCurrentServer("dummy", "UpgradeProxy", "01", 1200000L, restartIndicationParameter);
    }

    private void cleanSyncRegistry(InterfaceUpdateClassUtilities a_updateClassUtilities, DbServer a_server) throws PssInternalException {
        int proxyId = a_server.getProxy().getId();
        // The postfix is read per proxy; an empty or missing value is left as is, and a non-empty
        // one is overwritten with an empty string for this proxy only.
        String proxyTemplateString = QuickRegistry.getValueIgnoreNotFound("/registry/products/infrastructure/sync/settings/proxy-template-postfix", proxyId);
        EnhancedString enhancedString = new EnhancedString(proxyTemplateString);
        if(enhancedString.isEmptyOrNull()) {
            return;
        }
        QuickRegistry.setValue("/registry/products/infrastructure/sync/settings/proxy-template-postfix", "", proxyId);
    }

    private void cleanSetupDistributionRegistry(InterfaceUpdateClassUtilities a_updateClassUtilities) throws PssInternalException {
        // The distribution folder is deleted and recreated empty before the local-only CacheUpdate
        // runs.
        a_updateClassUtilities.registryDelete("/registry/products/infrastructure/setup/distribution", true);
        a_updateClassUtilities.registryCreateDir("/registry/products/infrastructure/setup/distribution");
        new CacheUpdate().updateLocalOnly();
    }

    private void transferFilesToServer(DbServer a_server, final InterfaceUpdateClassUtilities a_updateClassUtilities) throws PssInternalException {
        FilesHandler proxyFileHandler = new FilesHandler(a_server);
        Collection<String> neededFiles = getFilesForI3fp(a_server);
        for(String file : neededFiles) {
            // Files flagged disabled are skipped without a progress message.
            if(TransferredFile.isFileDisabled(file)) { continue; }
            UiMessage transferring = new UiMessage(17750, "transferring");
            transferring.setParameter("file", file);
            transferring.setParameter("server", a_server.getName());
            a_updateClassUtilities.guiUpdateDescription(transferring);
            // Each file is first copied to staging, then located there for this server's proxy and
            // sent under its bare name through the FilesHandler bound to the server.
            a_updateClassUtilities.packageCopyToStaging(file, true);
            File fullFileInStaging = DistributionSource.getInstance().getFile(a_server.getProxy(), file, null, true);
            proxyFileHandler.transferFile(fullFileInStaging.getPath(), file);
        }
    }

    private Collection<String> getFilesForI3fp(DbServer a_server) throws PssInternalException {
        SetupProcessFramework setupProcess = new SetupProcessFramework();
        setupProcess.init(new Parameters(), null);
        // Files of the infrastructure focal and PW focal types are gathered into one HashSet, so a
        // file needed by both is transferred once.
        HashSet<String> returnList = new HashSet<String>();

        returnList.addAll(getFilesForType(setupProcess, returnList, a_server, RegisteredProductInfrastructure.TYPE_FOCAL));
        returnList.addAll(getFilesForType(setupProcess, returnList, a_server, RegisteredProductPw.TYPE_FOCAL));

        return returnList;
    }

    private Collection<String> getFilesForType(SetupProcessFramework a_setupProcess, HashSet<String> a_returnList, DbServer a_server, ComponentInstallationType a_componentType) throws PssInternalException {
        // Adds the transferred file names of the given component type on this server into
        // a_returnList and returns that same set.
        ComponentInstallation componentInstallation = new ComponentInstallation(a_componentType, a_server);
        for(TransferredFile file : componentInstallation.getTransferredFiles(a_setupProcess).getAll()) {
            a_returnList.add(file.getFileName());
        }

        return a_returnList;
    }

    public void rollback(Throwable reason, InterfaceUpdateClassUtilities a_utilities) throws PssInternalException {

    }

    @Override
    public long getDiskSpaceRequirements(InterfaceUpdateClassUtilities a_utilities) throws PssInternalException {
        // 3 * 1024 * 1024 is computed as int, giving 3145728, and the trailing long literal makes
        // the last step long, giving 3221225472 bytes (3 GiB). In int alone the product would pass
        // Integer.MAX_VALUE.
        return 3 * 1024 * 1024 * 1024l;
    }
}
