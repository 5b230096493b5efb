/*
 * On a Windows server, sends the in-kill-services-manager script request once per server name for
 * the whole setup process, in install, edit and uninstall alike; other OS flavors do nothing.
 * Names of servers already handled are kept in the shared process parameter
 * services-manager-closed-servers, so a second installer for the same server, or a later pass,
 * returns early. In uninstall the step runs first; otherwise it runs with the high install
 * priority.
 */
package com.sydalia.infra.setup.components.installers.general;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.Script;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavorWindows;
import com.sydalia.shared.util.exception.PssInternalException;

public class InstallerCloseServicesManager extends InstallerComponent
  {
    public static final String KILL_SERVICES_REQUEST = "in-kill-services-manager";
    private static final String SERVICES_MANAGER_CLOSED_SERVERS_PARAMETER = "services-manager-closed-servers";

    public InstallerCloseServicesManager(SetupProcess setupProcess, ComponentInstallation componentInstallation) throws PssInternalException
      {
        super(setupProcess, componentInstallation);
      }

    @Override
    protected void doEdit() throws PssInternalException
      {
        // Edit and uninstall both reuse doInstall, so the Windows check and the once-per-server
        // rule apply in every mode.
        doInstall();
      }

    @Override
    protected void doInstall() throws PssInternalException
      {
        if (getComponentInstallation().getServer().getOsFlavor() instanceof OsFlavorWindows)
          {
            Parameters p = getSetupProcess().getParameters();

            String serverClosedServices = p.getParameterValue(SERVICES_MANAGER_CLOSED_SERVERS_PARAMETER, false);
            // Each name is stored wrapped in bars, so after servers A and B the value is "|A||B|"
            // and a search for "|B|" finds B; a server named A searching "|A|" in "|AB|" finds
            // nothing, so one name that is a prefix of another does not match.
            if (serverClosedServices != null)
              {
                // also remote updates do not need to update multiple times
                if (serverClosedServices.indexOf(new StringBuffer().append("|").append(getComponentInstallation().getServer().getName()).append("|").toString()) != -1)
                  return;
              }
            else
              serverClosedServices = "";

            // The request is sent before the name is recorded, so if sendKillServices throws, the
            // server stays unrecorded and a later call tries it again.
            sendKillServices();

            serverClosedServices = new StringBuffer().append(serverClosedServices).append("|").append(getComponentInstallation().getServer().getName()).append("|").toString();
            // Written back to the shared parameters so other installers of the same setup process
            // see this server as handled.
            p.setParameter(SERVICES_MANAGER_CLOSED_SERVERS_PARAMETER, serverClosedServices);
          }
      }

    private void sendKillServices() throws PssInternalException
      {
        // The target is built as /server_n_port/<full name>/<port>, e.g. full name S and port 8080
        // give "/server_n_port/S/8080"; the short name is used only for the handled-servers list.
        Script s = new Script(getSetupProcess(), KILL_SERVICES_REQUEST, null, new StringBuffer().append("/server_n_port/").append(getComponentInstallation().getServer().getFullName()).append("/").append(getComponentInstallation().getServer().getPort()).toString(), false);
        s.setOldStdoutFormat(false, false);

        // the return code is not checked
        s.invoke();
      }

    @Override
    protected void doUninstall() throws PssInternalException
      {
        doInstall();
      }

    @Override
    protected InstallerPriority getPriority() throws PssInternalException
      {
        if (getSetupProcess().getMode() instanceof SetupModeUninstall)
          {
            // must be the first installer
            return InstallerPriority.UNINSTALL_FIRST;
          }
        else
          return InstallerPriority.INSTALL_HIGH;
      }

    @Override
    protected int getTimeEstimationEdit() throws PssInternalException
      {
        return 5;
      }

    @Override
    protected int getTimeEstimationInstall() throws PssInternalException
      {
        return 5;
      }

    @Override
    protected int getTimeEstimationUninstall() throws PssInternalException
      {
        return 0;
      }
  }
