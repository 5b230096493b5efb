/*
 * Upgrade step, run through the update framework, that moves the current server to the new
 * release. install first stops agents, removes two old registry folders and extracts a fixed list
 * of packages. It then branches on whether the main infrastructure component is installed. On the
 * main server it prunes the downtime calendar, adds a UI action item and clears old update
 * folders; elsewhere it resets setup registry state, transfers component files, extracts upgrade
 * packages and restarts the BA. Both paths then run the ASD upgrade and the shared BA handling,
 * and the main server finally resets and re-attaches alert metrics per proxy.
 */
package com.sydalia.infra.upgrade.v96xToV961.updates;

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

  public void initialize(Element xmlUpdateDetails) throws PssInternalException {
  }

  public void createPreActionItems(InterfaceUpdateClassUtilities utilities) throws PssInternalException {
    // Pre-action items come entirely from the shared UpgradeBa helper, so this step adds none of
    // its own.
    UpgradeBa.handlePreActionItems(utilities);
  }

  public void install(InterfaceUpdateClassUtilities utilities) throws PssInternalException {
    // Agents are stopped before any registry folder is deleted or package extracted, so every
    // later step runs with them down.
    utilities.agentsStopAllOnCurrentServer(true, true);
    deleteOldRegistry(utilities);
    DbServer localServer = DbServer.loadById(utilities.getCurrentServerId(), true);
    // The main-installed flag is read once, before extraction, and drives both branches below, so
    // files extracted later cannot change which path runs.
    boolean mainInstalled = RegisteredProductInfrastructure.TYPE_MAIN.isInstalled(localServer, false);

    extractProxyFiles(utilities);

    if (mainInstalled) {
      updateDowntime(utilities);
      addCloseGuiActionItem(utilities);
      deleteOldUpdates(utilities);
    } else {
      upgradeProxy(localServer, utilities);
    }

    upgradeAsd(utilities, localServer);
    UpgradeBa.handleBa(utilities);
    UpgradeBa.handleNonInfraAgents(utilities);
    if (mainInstalled) {
      handleAlertsAttach(utilities);
    }
  }

  /**
   * Each entry directly under the distribution root is checked by name; only folders matching the
   * patterns below are touched.
   */
  private void deleteOldUpdates(InterfaceUpdateClassUtilities utilities) throws PssInternalException {
    String productsFolder = DistributionSource.getInstance().getFolderRoot();
    File[] productFolders = new File(productsFolder).listFiles();
    for (File productFolder : productFolders) {
      deleteOldUpdateIfRequired(utilities, productFolder);
    }
  }

  private void deleteOldUpdateIfRequired(InterfaceUpdateClassUtilities utilities, File productFolder) throws PssInternalException {
    // Folders whose names start with "installer_" are removed whole and the method returns, so the
    // version check below never applies to them.
    if (productFolder.getName().startsWith("installer_")) {
      deleteOldUpdate(utilities, productFolder, true);
      return;
    }

    // Names holding one of the listed version markers, such as "x_952_y", get selective deletion;
    // a name like "x_960_y" matches none and is left alone.
    if (productFolder.getName().contains("_901_")
        || productFolder.getName().contains("_0901_")
        || productFolder.getName().contains("_950_")
        || productFolder.getName().contains("_951_")
        || productFolder.getName().contains("_952_")
        || productFolder.getName().contains("_953_")){
      deleteOldUpdate(utilities, productFolder, false);
    }
  }

  private void deleteOldUpdate(InterfaceUpdateClassUtilities utilities, File productFolder, boolean deleteFile) throws PssInternalException {
    if (deleteFile) {
      utilities.logMessage("deleting entire folder "+productFolder.getAbsolutePath());
      // With deleteFile set, the whole folder goes recursively and the selective loop below is
      // skipped.
      new LocalFilesUtility().deleteFileRecursive(productFolder.getAbsolutePath());
      return;
    }

    utilities.logMessage("deleting selective folder "+productFolder.getAbsolutePath());
    // Selective mode deletes only direct children and keeps any whose names end in .txt or .xml.
    for (File file : productFolder.listFiles()) {
      if (file.getName().endsWith(".txt") || file.getName().endsWith(".xml")){
        continue;
      }

      file.delete();
    }

  }

  private void extractProxyFiles(InterfaceUpdateClassUtilities utilities) throws PssInternalException {
    // Every package is extracted on the current server with the same true flag, in this fixed
    // order.
    utilities.packageExtractOnCurrentServer("psfs_i3fp_ALL.zip", true);
    utilities.packageExtractOnCurrentServer("psis_i3fp_ALL.zip", true);
    utilities.packageExtractOnCurrentServer("psor_i3fp_ALL.zip", true);
    utilities.packageExtractOnCurrentServer("pspu_i3fp_ALL.zip", true);
    utilities.packageExtractOnCurrentServer("pspw_i3fp_ALL.zip", true);
    utilities.packageExtractOnCurrentServer("pssp_i3fp_ALL.zip", true);
    utilities.packageExtractOnCurrentServer("pssq_i3fp_ALL.zip", true);
    utilities.packageExtractOnCurrentServer("pssy_i3fp_ALL.zip", true);
    utilities.packageExtractOnCurrentServer("pstp_i3fp_ALL.zip", true);
    utilities.packageExtractOnCurrentServer("psud_i3fp_ALL.zip", true);
    utilities.packageExtractOnCurrentServer("psww_i3fp_ALL.zip", true);

    utilities.packageExtractOnCurrentServer("psis_ini_ALL.zip", true);
    utilities.packageExtractOnCurrentServer("pssq_ini_ALL.zip", true);
    utilities.packageExtractOnCurrentServer("pssp_ini_ALL.zip", true);
    utilities.packageExtractOnCurrentServer("psor_ini_ALL.zip", true);
    utilities.packageExtractOnCurrentServer("pspf_ini_ALL.zip", true);
    utilities.packageExtractOnCurrentServer("pstp_ini_ALL.zip", true);
  }

  private void handleAlertsAttach(InterfaceUpdateClassUtilities utilities) throws PssInternalException {
    //vcenter metrics are deleted here
    deleteVcsMetrics();
    // self attach runs only when the indicator file exists
    if (!new File("products/pulse/self_attach.ind").exists()){
      return;
    }
    // The indicator tables are backed up and emptied before any attach runs, so each proxy's
    // attach writes into a cleared parent-indicator table.
    deleteMetricsFromMainDb(utilities);

    // Self attach runs once per proxy returned by loadAll, one after another.
    for (DbProxy proxy : DbProxies.loadAll(true)) {
      runSelfAttach(utilities, proxy);
    }
  }

  private void runSelfAttach(InterfaceUpdateClassUtilities utilities, DbProxy proxy) throws PssInternalException {
    // The row count taken before the attach lets a failure be judged by its effect rather than by
    // the exception alone.
    int rowsBefore = countParentIndicators();
    try {
      String[] params = new String[2];
      params[0] = "attach";
      params[1] = String.valueOf(proxy.getId());

      // The attach job gets two arguments: the word "attach" and the proxy id as a decimal string.
      utilities.runJavaScriptOnCurrentServer(AttachManager.class.getName(),
          null, params, null, "", "",
          RegisteredProductInfrastructure.PRODUCT_CODE.getCode(), InstallationCode.FOCAL.getCode(), 300000);
    } catch (Exception e) {
      // An exception is swallowed when the parent-indicator table gained rows during the attach;
      // it is rethrown as InfraException only when the count stayed the same or fell.
      if (countParentIndicators() <= rowsBefore) {
        throw new InfraException(e, "Alerts self attach failed");
      }
    }
  }

  /**
   * Rows are counted by reading every row of the table and incrementing, then the query is freed.
   */
  private int countParentIndicators() throws PssInternalException {
    I3DbFreeQuery q = new I3DbFreeQuery("select * from MN_PUPI_PARENT_INDICATORS");
    int count = 0;
    while (q.getNext() != null) {
      count++;
    }
    q.free();
    return count;
  }

  private void deleteMetricsFromMainDb(InterfaceUpdateClassUtilities utilities) throws PssInternalException {

    // All three tables are copied before any delete runs, so the BCK_ copies hold the rows as they
    // were before this step.
    backUpTable("MN_PUPI_PARENT_INDICATORS", utilities);
    backUpTable("MN_PUIS_INDICATOR_SETTINGS", utilities);
    backUpTable("MN_PUIN_INDICATORS", utilities);

    new I3DbFreeQuery("delete from MN_PUPI_PARENT_INDICATORS").free();
    new I3DbFreeQuery("delete from MN_PUIS_INDICATOR_SETTINGS").free();
    new I3DbFreeQuery("delete from MN_PUIN_INDICATORS").free();
  }

  private void backUpTable(String tableName, InterfaceUpdateClassUtilities utilities) throws PssInternalException {
    String tempTableName = "BCK_" + tableName;
    try {
      // Dropping a leftover backup may fail, for example when no such table exists; that error is
      // only logged, so a first run proceeds.
      new I3DbFreeQuery("drop table " + tempTableName).free();
    } catch (Exception e) {
      utilities.logMessage("ignoring error while dropping temp table " + tempTableName + e.getMessage());
    }
    String fullQuery = "create table " + tempTableName + " as (select * from " + tableName + ")";
    // MSSQL builds the copy with select into; every other type uses create table as select, giving
    // BCK_<table> either way.
    if (utilities.getPwType().equals("mssql")) {
      fullQuery = "select * into " + tempTableName + " from " + tableName;
    }
    new I3DbFreeQuery(fullQuery).free();
  }

  private void deleteVcsMetrics() throws PssInternalException {
    // Vcenter rows are removed whether or not the self-attach indicator file exists.
    new I3DbFreeQuery("delete from MN_PUIN_INDICATORS where PUIN_PRODUCT_TYPE = 'VC'").free();
  }

  private void updateDowntime(InterfaceUpdateClassUtilities utilities) throws PssInternalException {
    String key = "/registry/products/infrastructure/downtime/settings/history-days";
    // When the history-days key is absent, seven days is both used and written back to the
    // registry; a value that is not an integer makes parseInt throw NumberFormatException.
    String daysStr = QuickRegistry.getValueIgnoreNotFound(key);
    if (daysStr == null){
      daysStr = "7";
      QuickRegistry.setValue(key, daysStr);
    }

    int days = Integer.parseInt(daysStr);

    // Soft-deleted calendar entries are removed regardless of age.
    String sql = "delete from MN_INDC_DOWNTIME_CALENDAR where INDC_DELETED = 'T'";
    utilities.queryMainFree(sql);

    // The cutoff is now minus days times 86400000 ms; with 7 days that is 604800000 ms earlier,
    // formatted in GMT without milliseconds.
    String lastTime = PsDateFormat.formatGMTNoMilliseconds(System.currentTimeMillis() - (days * 86400000L));
    // Only entries of rules with a reoccurring type set and an end time before the cutoff are
    // removed; entries of one-off rules stay.
    sql = new StringBuffer()
        .append(" delete from MN_INDC_DOWNTIME_CALENDAR where INDC_INDR_ID in (select INDR_ID from MN_INDR_DOWNTIME_RULES where INDR_REOCCURING_TYPE is not null) ")
        .append(" and INDC_END_TIME < {pss TO_DATE('")
        .append(lastTime).append("','YYYY-MM-DD HH24:MI:SS')}")
        .toString();
    utilities.queryMainFree(sql);
  }

  private void upgradeAsd(InterfaceUpdateClassUtilities utilities, DbServer server) throws PssInternalException {
    // The ASD upgrade class receives the id of the proxy that the local server belongs to as its
    // only argument.
    int proxyId = server.getProxy().getId();
    String[] javaArguments = new String[1];
    javaArguments[0] = Integer.toString(proxyId);
    utilities.runJavaScriptOnCurrentServer("com.sydalia.tomcat.upgrade.UpgradeASD95", // java class name
        "java/lib/psuiUtil.jar", // classpath
        javaArguments, // string[] args
        null, // String[] jvmParameters
        "dummy",
        "dummy",
        "IN",
        "FP", 0);
  }

  private void addCloseGuiActionItem(InterfaceUpdateClassUtilities utilities) throws PssInternalException {
    UiMessage reopenUiAI = new UiMessage(23049);
    utilities.actionItemCreateForCurrentServer(RegisteredProductInfrastructure.PRODUCT_CODE.getCode(),
        RegisteredProductInfrastructure.INSTALLATION_MAIN.getCode(), reopenUiAI);
  }

  private void deleteOldRegistry(InterfaceUpdateClassUtilities utilities) throws PssInternalException {
    // Both old registry folders are removed recursively from paths relative to the working
    // directory.
    new LocalFilesUtility().deleteFileRecursive("./products/i3fp/registry/products/infrastructure/logger/settings/old");
    new LocalFilesUtility().deleteFileRecursive("./products/i3fp/registry/products/infrastructure/setup/products_old");
  }

  private void upgradeProxy(DbServer localServer, InterfaceUpdateClassUtilities utilities) throws PssInternalException {
    // Setup distribution registry state is reset before any files are transferred.
    cleanSetupDistributionRegistry(utilities);
    // clear the proxy template postfix registry key
    cleanSyncRegistry(utilities, localServer);
    transferFilesToServer(localServer, utilities);
    // The generic upgrade package is extracted first, then the one named for the server's OS
    // flavor.
    utilities.packageExtractOnCurrentServer("psin_upgrade_ALL.zip", true);
    utilities.packageExtractOnCurrentServer("psin_upgrade_" + utilities.getServerDetailsCurrent().getOsFlavor() + ".zip", true);

    // The BA restart is given this indication file together with a 20-minute limit.
    String indicationFile = "./infra/patch-scripts/restart_i3fp_result.txt";
    utilities.restartBaOnCurrentServer("dummy",
        "UpgradeProxy",
        "01",
        ((long) 1200000), //20 minutes
        indicationFile);
  }

  private void cleanSyncRegistry(InterfaceUpdateClassUtilities utilities, DbServer localServer) throws PssInternalException {
    int proxyId = localServer.getProxy().getId();
    String value = QuickRegistry.getValueIgnoreNotFound("/registry/products/infrastructure/sync/settings/proxy-template-postfix",
                                                proxyId);
    // Only a non-empty, non-null value is overwritten, so an already clear key gets no registry
    // write.
    EnhancedString tmp = new EnhancedString(value);

    if (tmp.isEmptyOrNull()){
      return;
    }

    QuickRegistry.setValue("/registry/products/infrastructure/sync/settings/proxy-template-postfix", "", proxyId);
  }

  private void cleanSetupDistributionRegistry(InterfaceUpdateClassUtilities utilities) throws PssInternalException {
    // The distribution subtree is deleted recursively and recreated empty, then the local cache is
    // refreshed.
    utilities.registryDelete("/registry/products/infrastructure/setup/distribution", true);
    utilities.registryCreateDir("/registry/products/infrastructure/setup/distribution");
    CacheUpdate cacheUpdate = new CacheUpdate();
    cacheUpdate.updateLocalOnly();
  }

  private void transferFilesToServer(DbServer localServer, InterfaceUpdateClassUtilities utilities) throws PssInternalException {
    FilesHandler filesHandler = new FilesHandler(localServer);
    Collection<String> filesForI3fp = getFilesForI3fp(localServer);
    for (String fileName : filesForI3fp) {
      // Files flagged as disabled are skipped before any GUI update, staging or transfer.
      if (TransferredFile.isFileDisabled(fileName)) {
        continue;
      }

      UiMessage status = new UiMessage(17750, "transferring");
      status.setParameter("file", fileName);
      status.setParameter("server", localServer.getName());
      utilities.guiUpdateDescription(status);
      // Each file is copied to staging, located through the distribution source for this server's
      // proxy, and then transferred to the server under its own file name.
      utilities.packageCopyToStaging(fileName, true);
      File file = DistributionSource.getInstance().getFile(localServer.getProxy(), fileName, null, true);
      filesHandler.transferFile(file.getPath(), fileName);
    }
  }

  private Collection<String> getFilesForI3fp(DbServer localServer) throws PssInternalException {
    SetupProcessFramework setupProcessFramework = new SetupProcessFramework();
    setupProcessFramework.init(new Parameters(), null);
    // A HashSet is used, so a file name needed by both component types is transferred only once.
    HashSet<String> files = new HashSet<String>();
    files.addAll(getFilesForType(setupProcessFramework, files, localServer, RegisteredProductInfrastructure.TYPE_FOCAL));
    files.addAll(getFilesForType(setupProcessFramework, files, localServer, RegisteredProductPw.TYPE_FOCAL));

    return files;
  }

  /**
   * Names are added straight into the passed set, and that same set is returned, so the caller's
   * addAll adds nothing new.
   */
  private Collection<String> getFilesForType(SetupProcessFramework setupProcessFramework, HashSet<String> files, DbServer localServer, ComponentInstallationType type) throws PssInternalException {
    ComponentInstallation installation = new ComponentInstallation(type, localServer);
    for (TransferredFile next : installation.getTransferredFiles(setupProcessFramework).getAll()) {
      files.add(next.getFileName());
    }
    return files;
  }

  public void rollback(Throwable exception, InterfaceUpdateClassUtilities utilities) throws PssInternalException {
  }

  public long getDiskSpaceRequirements(InterfaceUpdateClassUtilities utilities) throws PssInternalException {
    // 3221225472 bytes is 3 × 1024³, or 3 GiB.
    return 3221225472L;
  }
}
