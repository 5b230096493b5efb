/*
 * Copies the files required by the component installations to their servers, after checking the
 * transfer rate of each server that needs extraction. The file list is built during the time
 * estimate: getTimeEstimationCommon cleans packages, clears the distribution source cache, then
 * collects and prepares TransferredFiles into m_files, so an edit or install estimate must run
 * before doEdit or doInstall uses m_files. For a framework setup process the install estimate
 * first moves the ba files and the i3fp files found under distribution/ into the installer folder
 * of the distribution source. Uninstall does nothing.
 */
package com.sydalia.infra.setup.components.installers.general;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.TransferRateCheck;
import com.sydalia.infra.files.core.TransferredFiles;
import com.sydalia.infra.files.core.actions.MoveToDistributionSource;
import com.sydalia.infra.files.core.distribution.DistributionSource;
import com.sydalia.infra.files.core.transferred.TransferredFile;
import com.sydalia.infra.renamemove.core.focal.FocalAdminMode;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.components.processes.SetupProcessFramework;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.installers.InstallerProcessOnce;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessDummy;
import com.sydalia.infra.setup.core.types.os.types.FactoryOsType;
import com.sydalia.infra.setup.core.types.os.types.OsType;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.FileExtractEventType;
import com.sydalia.shared.util.registry.QuickRegistry;

import java.io.File;

public class InstallerTransferFiles extends InstallerProcessOnce
  {
    /**
     * Set only by getTimeEstimationCommon and read by worker and handleIgnoreLockError; it stays
     * null until an edit or install estimate has run.
     */
    private TransferredFiles m_files;

    public InstallerTransferFiles(SetupProcess setupProcess) throws PssInternalException
      {
        super(setupProcess);
      }

    @Override
    protected void doInstall() throws PssInternalException
      {
        // The CD path is saved only on install; edit goes straight to worker.
        saveCdPath();
        worker();
      }

    private void saveCdPath() throws PssInternalException
      {
        String path = getParameters().getParameterValue("installation-cd-path-gui", false);
        // Nothing is stored when the GUI parameter is absent, leaving any earlier registry value
        // as it is.
        if (path == null)
          return;

        QuickRegistry.setValue("/registry/products/infrastructure/setup/cd-path/location", path, getSetupProcess());
      }

    @Override
    protected void doUninstall() throws PssInternalException
      {
        // nothing to be done
      }

    @Override
    protected void doEdit() throws PssInternalException
      {
        worker();
      }

    private void worker() throws PssInternalException
      {
        // Rate checks run for every extract server before any file is transferred, so a check that
        // throws stops the step before transfer begins.
        for (DbServer server : m_files.getServersForExtract())
          {
            TransferRateCheck check = new TransferRateCheck(getSetupProcess().getGuiApi(), server);
            check.invoke();
          }

        SetupLogger.trace("transferring files");
        // Lock flags must be set on the prepared files before transfer reads them.
        handleIgnoreLockError();
        m_files.transfer(getSetupProcess(), getEvent());
      }

    private void handleIgnoreLockError() throws PssInternalException
      {
        String file = getParameters().getParameterValue("files-ignore-locked", false);
        if (file == null)
          return;

        // Matches by exact file name: each transferred file with that name is flagged, a name that
        // matches none has no effect, and only one name can be given.
        for (TransferredFile transferredFile : m_files.getAll())
          if (transferredFile.getFileName().equals(file))
            transferredFile.setIgnoreLockedErrors(true);
      }

    private FileExtractEventType getEvent() throws PssInternalException
      {
        FileExtractEventType type = FileExtractEventType.INSTALL;
        String focalMode = getSetupProcess().getParameters().getParameterValueWithDefault("focal-admin-mode", FocalAdminMode.NONE);
        // Any focal-admin-mode value other than NONE turns the event into RENAME_MOVE; a missing
        // parameter defaults to NONE and keeps INSTALL.
        if (!FocalAdminMode.NONE.equals(focalMode))
          type = FileExtractEventType.RENAME_MOVE;
        return type;
      }

    @Override
    protected InstallerPriority getPriority()
      {
        return InstallerPriority.FILE_TRANSFER;
      }

    @Override
    protected int getTimeEstimationEdit() throws PssInternalException
      {
        // getTimeEstimationCommon always returns 0, so the estimate is 5, the package cleanup
        // units that cleanPackages reports inside it.
        return getTimeEstimationCommon() + InstallerPackagesClean.TIME_FOR_PACKAGE_CLEAN;
      }

    @Override
    protected int getTimeEstimationInstall() throws PssInternalException
      {
        // Moving happens before getTimeEstimationCommon, so its cache clear and file collection
        // run after the distribution folder has changed.
        if (getSetupProcess() instanceof SetupProcessFramework)
          moveFilesToDistributionSource();
        return getTimeEstimationCommon() + InstallerPackagesClean.TIME_FOR_PACKAGE_CLEAN;
      }

    @Override
    protected int getTimeEstimationUninstall() throws PssInternalException
      {
        return 0;
      }

    private int getTimeEstimationCommon() throws PssInternalException
      {
        SetupLogger.trace("preparing files transfer");
        // Called with progress reporting on, so its five units are reported during estimation,
        // matching the TIME_FOR_PACKAGE_CLEAN the callers add to their result.
        InstallerPackagesClean.cleanPackages(getSetupProcess(), true, null);

        DistributionSource.clearCache();
        m_files = getSetupProcess().getComponentsInstallations().getTransferFiles(getSetupProcess());
        SetupLogger.trace(new StringBuffer().append("required files are:\n").append(m_files.getStringList()).toString());
        m_files.prepare(getSetupProcess());
        return 0;
      }

    private void moveFilesToDistributionSource() throws PssInternalException
      {
        moveBaFiles();
        moveI3fpFiles();
      }

    private void moveI3fpFiles() throws PssInternalException
      {
        // The i3fp file list is computed for the installed main database server with a dummy setup
        // process, and only the files for that server are moved.
        DbServer main = RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbServer();
        ComponentInstallation i3fp = new ComponentInstallation(RegisteredProductInfrastructure.TYPE_FOCAL, main);
        TransferredFiles files = i3fp.getTransferredFiles(new SetupProcessDummy(null));
        for (TransferredFile file : files.getFilesForServer(main))
          moveFileToDistributionSource(file.getFileName());
      }

    private void moveBaFiles() throws PssInternalException
      {
        for (OsType osType : new FactoryOsType().getAllInstallableTypes())
          moveBaFile(osType, osType.getPackageSelfExtractSuffix());
      }

    private void moveBaFile(OsType osType, String extension) throws PssInternalException
      {
        // For package name P and suffix S the file name is psin_ba_PS, giving one candidate file
        // per installable OS type.
        String baFile = new StringBuffer().append("psin_ba_").append(osType.getPackageName()).append(extension).toString();
        moveFileToDistributionSource(baFile);
      }

    /**
     * silently ignore a non existing file (to cope with all combinations)
     */
    private void moveFileToDistributionSource(String fileName) throws PssInternalException
      {
        SetupLogger.getLogger().fine(new StringBuffer().append("moving start for file ").append(fileName).toString());
        // A relative path, so java.io.File resolves it against the working directory; a missing
        // file returns with only the trace above.
        File file = new File(new StringBuffer().append("distribution/").append(fileName).toString());
        if (!file.exists())
          return;
        MoveToDistributionSource move = new MoveToDistributionSource(getSetupProcess().getGuiApi(), fileName, DistributionSource.getInstance().getFolderInstaller());
        move.invoke();
      }
  }
