/*
 * Runs one backup per setup process, whether the setup installs, uninstalls or edits, unless the
 * skip-backup parameter is true, and then reports three units of progress as done. The same
 * constant feeds the time estimate for every mode and the completion report, so the estimated and
 * reported amounts stay equal. getPriority places the step last in an uninstall and among the high
 * post-commit steps in other modes.
 */
package com.sydalia.infra.setup.components.installers.general;

import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.installers.InstallerProcessOnce;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.shared.util.backup.BackupTask;
import com.sydalia.shared.util.exception.PssInternalException;

public class InstallerBackup extends InstallerProcessOnce
  {
    /**
     * Progress units shared by the three estimate methods and the three completion reports, so
     * changing it changes both sides together.
     */
    private static final int TIME_FOR_BACKUP = 3;

    public InstallerBackup(SetupProcess setupProcess) throws PssInternalException
      {
        super(setupProcess);
      }

    @Override
    protected void doInstall() throws PssInternalException
      {
        backupIfRequired();
        // Runs even when backupIfRequired skipped the backup, so the estimated units are reported
        // as done in both cases; uninstall and edit follow the same order.
        getSetupProcess().progressReportCompleted(TIME_FOR_BACKUP, "backup");
      }

    @Override
    protected void doUninstall() throws PssInternalException
      {
        backupIfRequired();
        getSetupProcess().progressReportCompleted(TIME_FOR_BACKUP, "backup");
      }

    @Override
    protected void doEdit() throws PssInternalException
      {
        backupIfRequired();
        getSetupProcess().progressReportCompleted(TIME_FOR_BACKUP, "backup");
      }

    @Override
    protected InstallerPriority getPriority() throws PssInternalException
      {
        if (getSetupProcess().getMode() instanceof SetupModeUninstall)
          {
            // must be the last backup
            return InstallerPriority.UNINSTALL_LAST;
          }
        else
          return InstallerPriority.POST_COMMIT_INSTALL_HIGH;
      }

    @Override
    protected int getTimeEstimationEdit() throws PssInternalException
      {
        return TIME_FOR_BACKUP;
      }

    @Override
    protected int getTimeEstimationInstall() throws PssInternalException
      {
        return TIME_FOR_BACKUP;
      }

    @Override
    protected int getTimeEstimationUninstall() throws PssInternalException
      {
        return TIME_FOR_BACKUP;
      }

    public void backupIfRequired() throws PssInternalException
      {
        // A missing parameter counts as false, so the backup runs by default and only an explicit
        // true skips it.
        if (getParameters().getParameterValueAsBooleanWithDefault("skip-backup", false))
          {
            SetupLogger.trace("skipping backup");
            return;
          }

        BackupTask.backup();
      }
  }
