/*
 * Cleans packages through the component installations of the setup process, or through a
 * ServerCleaner for one given server, unless the packages-clean parameter is false. The static
 * cleanPackages is also called from other installers, such as the file transfer estimate, and the
 * instance methods route every mode to it with progress reporting on and no specific server. A
 * PssInternalException raised while cleaning goes to InstanceUninstallErrorHandler, which either
 * absorbs it or lets it propagate.
 */
package com.sydalia.infra.setup.components.installers.general;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.ServerCleaner;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.installers.InstallerProcessOnce;
import com.sydalia.infra.setup.core.instance.InstanceUninstallErrorHandler;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.shared.util.exception.PssInternalException;

public class InstallerPackagesClean extends InstallerProcessOnce
  {
    /**
     * Public so other installers can add the cleanup's progress units to their own estimates; it
     * is also the amount reported on completion here.
     */
    public static final int TIME_FOR_PACKAGE_CLEAN = 5;

    public InstallerPackagesClean(SetupProcess setupProcess) throws PssInternalException
      {
        super(setupProcess);
      }

    @Override
    protected void doInstall() throws PssInternalException
      {
        cleanPackages();
      }

    @Override
    protected void doUninstall() throws PssInternalException
      {
        cleanPackages();
      }

    @Override
    protected void doEdit() throws PssInternalException
      {
        cleanPackages();
      }

    @Override
    protected InstallerPriority getPriority() throws PssInternalException
      {
        if (getSetupProcess().getMode() instanceof SetupModeUninstall)
          {
            return InstallerPriority.UNINSTALL_LAST;
          }
        else
          return InstallerPriority.POST_COMMIT_INSTALL_HIGH;
      }

    @Override
    protected int getTimeEstimationEdit() throws PssInternalException
      {
        return TIME_FOR_PACKAGE_CLEAN;
      }

    @Override
    protected int getTimeEstimationInstall() throws PssInternalException
      {
        return TIME_FOR_PACKAGE_CLEAN;
      }

    @Override
    protected int getTimeEstimationUninstall() throws PssInternalException
      {
        return TIME_FOR_PACKAGE_CLEAN;
      }

    private void cleanPackages() throws PssInternalException
      {
        // Every mode takes this path, so the installer always cleans all component installations
        // and always reports its progress on success.
        InstallerPackagesClean.cleanPackages(getSetupProcess(), true, null);
      }

    /**
     * handles exceptions (ignore error in uninstall). if progress is true then also report completion of operation.
     * if specificServer is not null then only that one will be cleared.
     */
    public static void cleanPackages(SetupProcess setupProcess, boolean reportProgress, DbServer specificServer) throws PssInternalException
      {
        Parameters parameters = setupProcess.getParameters();
        // Defaults to true, so cleanup runs unless the parameter is explicitly false; when it is
        // false, no progress is reported.
        boolean clean = parameters.getParameterValueAsBooleanWithDefault("packages-clean", true);
        if (!clean)
          {
            SetupLogger.trace("packages cleanup disabled");
            return;
          }

        SetupLogger.trace("cleaning packages");

        try
          {
            // A null server means every component installation of the process is cleaned;
            // otherwise only the given server is.
            if (specificServer == null)
              setupProcess.getComponentsInstallations().cleanPackages(setupProcess);
            else
              new ServerCleaner(setupProcess, specificServer).clean();
          }
        catch (PssInternalException e)
          {
            // When the handler accepts the error, the method returns without reporting progress.
            // When it does not, the exception is rethrown.
            InstanceUninstallErrorHandler handler = new InstanceUninstallErrorHandler(setupProcess);
            boolean handled = handler.handleError(e);
            if (handled)
              return;
            throw e;
          }

        // Reached only after a successful clean, since both the disabled path and the
        // handled-error path return earlier, so their progress units are not reported here.
        if (reportProgress)
          setupProcess.progressReportCompleted(TIME_FOR_PACKAGE_CLEAN, "packages cleanup");
      }
  }
