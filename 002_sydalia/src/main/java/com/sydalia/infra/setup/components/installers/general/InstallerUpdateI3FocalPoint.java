/*
 * Refreshes caches after setup: it always updates the main cache, then, unless a framework process
 * is uninstalling, updates the FP alias of every focal installation reachable through the process
 * proxy. updateProducts is public and static, so it can run with any DbProxy outside an installer.
 * The step runs in every mode, last during uninstall and as a normal post-commit step otherwise,
 * with twenty estimated units each time.
 */
package com.sydalia.infra.setup.components.installers.general;

import com.sydalia.infra.communication.services.CacheUpdate;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstallations;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.components.processes.SetupProcessFramework;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.installers.InstallerProcessOnce;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.ui.UiMessage;

public class InstallerUpdateI3FocalPoint extends InstallerProcessOnce
  {
    private static final int TIME_FOR_UPDATE = 20;

    public InstallerUpdateI3FocalPoint(SetupProcess setupProcess) throws PssInternalException
      {
        super(setupProcess);
      }

    @Override
    protected void doInstall() throws PssInternalException
      {
        update();
      }

    @Override
    protected void doUninstall() throws PssInternalException
      {
        update();
      }

    @Override
    protected void doEdit() throws PssInternalException
      {
        update();
      }

    @Override
    protected InstallerPriority getPriority() throws PssInternalException
      {
        if (getSetupProcess().getMode() instanceof SetupModeUninstall)
          {
            return InstallerPriority.UNINSTALL_LAST;
          }
        else
          {
            return InstallerPriority.POST_COMMIT_INSTALL_NORMAL;
          }
      }

    @Override
    protected int getTimeEstimationEdit() throws PssInternalException
      {
        return TIME_FOR_UPDATE;
      }

    @Override
    protected int getTimeEstimationInstall() throws PssInternalException
      {
        return TIME_FOR_UPDATE;
      }

    @Override
    protected int getTimeEstimationUninstall() throws PssInternalException
      {
        return TIME_FOR_UPDATE;
      }

    private void update() throws PssInternalException
      {
        UiMessage uiMessage = new UiMessage(17536, "updating i3fp");
        GuiApiProgress.updateProgressMessage(getSetupProcess().getGuiApi(), uiMessage);
        // Runs before isRequired is checked, so even a framework uninstall shows the message and
        // updates the main cache.
        CacheUpdate.updateMain(false, false, false, false);

        if (!isRequired())
          return;

        // The proxy of the setup process decides which installations are loaded and which ids go
        // into the alias paths.
        DbProxy proxy = getSetupProcess().getProxy();
        updateProducts(proxy);
      }

    public static void updateProducts(DbProxy proxy) throws PssInternalException
      {
        // Checked once before the loop, so the same answer applies to each installation.
        boolean main = RegisteredProductInfrastructure.TYPE_MAIN.isInstalled(proxy);

        // Only installations with the FOCAL code on this proxy are visited; an empty result leaves
        // only the main cache update done.
        for (DbInstallation installation : DbInstallations.loadByProxyAndType(proxy, InstallationCode.FOCAL, false))
          {
            // the infrastructure product is skipped when the main is installed
            if (main && RegisteredProductInfrastructure.PRODUCT_CODE.equals(installation.getProduct().getCode()))
              continue;

            worker(proxy, installation);
          }
      }

    private static void worker(DbProxy proxy, DbInstallation installation) throws PssInternalException
      {
        // For proxy id 7 and product code C the alias path is "/proxy/7/product_n_code/C/FP"; one
        // alias update is made per installation.
        String path = new StringBuffer().append("/proxy/").append(proxy.getId()).append("/product_n_code/").append(installation.getProduct().getCode()).append("/FP").toString();
        CacheUpdate.updateAlias(path);
      }

    /**
     * Returns false only when both hold: the process is a SetupProcessFramework and its mode
     * equals FactorySetupMode.UNINSTALL; any other process or mode returns true.
     */
    private boolean isRequired() throws PssInternalException
      {
        // nothing to do when the framework process uninstalls
        if (getSetupProcess() instanceof SetupProcessFramework)
          if (getSetupProcess().getMode().equals(FactorySetupMode.UNINSTALL))
            return false;
        return true;
      }
  }
