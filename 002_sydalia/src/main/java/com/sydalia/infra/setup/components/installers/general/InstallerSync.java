/*
 * Starts a database sync once per setup process in every mode by invoking SyncWrapper, after
 * showing a progress message in the GUI. The skip-sync-db and manual-schema parameters, both false
 * by default, each turn the step off before any message is shown. Priority uses separate sync
 * slots for uninstall and for install or edit.
 */
package com.sydalia.infra.setup.components.installers.general;

import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.installers.InstallerProcessOnce;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.sync.core.SyncWrapper;
import com.sydalia.shared.util.ui.UiMessage;

public class InstallerSync extends InstallerProcessOnce
  {
    /**
     * Twenty progress units, returned as the estimate for all three modes.
     */
    private static final int TIME_FOR_SYNC = 20;

    public InstallerSync(SetupProcess setupProcess) throws PssInternalException
      {
        super(setupProcess);
      }

    @Override
    protected void doInstall() throws PssInternalException
      {
        sync();
      }

    @Override
    protected void doUninstall() throws PssInternalException
      {
        sync();
      }

    @Override
    protected void doEdit() throws PssInternalException
      {
        sync();
      }

    @Override
    protected InstallerPriority getPriority() throws PssInternalException
      {
        if (getSetupProcess().getMode() instanceof SetupModeUninstall)
          return InstallerPriority.POST_COMMIT_UNINSTALL_SYNC;
        else
          return InstallerPriority.POST_COMMIT_INSTALL_SYNC;
      }

    @Override
    protected int getTimeEstimationEdit() throws PssInternalException
      {
        return TIME_FOR_SYNC;
      }

    @Override
    protected int getTimeEstimationInstall() throws PssInternalException
      {
        return TIME_FOR_SYNC;
      }

    @Override
    protected int getTimeEstimationUninstall() throws PssInternalException
      {
        return TIME_FOR_SYNC;
      }

    private void sync() throws PssInternalException
      {
        // Checked first, so a skipped sync is traced to the log while a manual-schema run returns
        // without any trace.
        if (getParameters().getParameterValueAsBooleanWithDefault("skip-sync-db", false))
          {
            SetupLogger.trace("skipping sync db");
            return;
          }

        boolean manualSchema = getParameters().getParameterValueAsBooleanWithDefault("manual-schema", false);
        if (manualSchema)
          return;

        // The progress message is updated only when the sync actually runs, just before it starts.
        UiMessage uiMessage = new UiMessage(17537, "sync");
        GuiApiProgress.updateProgressMessage(getSetupProcess().getGuiApi(), uiMessage);

        SyncWrapper wrapper = new SyncWrapper(getSetupProcess());
        wrapper.invoke();
      }
  }
