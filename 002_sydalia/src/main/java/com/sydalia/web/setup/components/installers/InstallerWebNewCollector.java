/*
 * Installs and removes the web collector by running setup scripts against the collector database
 * server, and skips both steps when the collector machine is the web focal server. Before
 * installing, it looks up whether a new-collector installation is already registered on the server
 * named by the "collector-server-machine-name" parameter. Before uninstalling, it requires that
 * this installation have exactly one instance left. That server name is read again in each helper,
 * so each helper looks it up on its own.
 */
package com.sydalia.web.setup.components.installers;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.scripts.ScriptInstallation;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.web.setup.components.RegisteredProductWeb;
import com.sydalia.web.setup.components.processes.SetupProcessTierWeb;

public class InstallerWebNewCollector extends InstallerComponent
{

    public InstallerWebNewCollector(SetupProcess setupProcess, ComponentInstallation componentInstallation)
            throws PssInternalException
    {
        super(setupProcess, componentInstallation);
    }

    

    @Override
    protected void doInstall() throws PssInternalException
    {
		// Checked before the focal test, so an existing collector installation on the named server
		// stops the install without any lookup of the focal server.
		if (isAlreadyInstalledOnThisServer())
		{
			return;
		}

		// The focal server already hosts the collector
		if (isWebFocalServer())
		{
			return;
		}
		

		// The cast throws ClassCastException unless the running process is a SetupProcessTierWeb,
		// which is what supplies the collector database server for the script.
		SetupProcessTierWeb process = (SetupProcessTierWeb)getSetupProcess();
		ScriptInput input = new ScriptInput();
		input.setAutoInput(false);
		// The install and uninstall scripts are built the same way and differ only in the script
		// name, so a change to the script setup belongs in both places.
		ScriptInstallation script = new ScriptInstallation(getSetupProcess(), "ww-install-web-collector", input, process.getCollectorDbServer());
		script.setOldStdoutFormat(true, false);
		script.invoke();
		
    }

    @Override
    protected void doEdit() throws PssInternalException
    {
    }

    @Override
    protected void doUninstall() throws PssInternalException
    {
		// Mirrors doInstall: a collector on the focal server is never uninstalled by this
		// installer.
		if (isWebFocalServer())
		{
			return;
		}
		
		// Only the last instance using this collector removes it
		if (!isLastInstance())
		{
			return;
		}
		
		SetupProcessTierWeb process = (SetupProcessTierWeb)getSetupProcess();
		ScriptInput input = new ScriptInput();
		input.setAutoInput(false);
		ScriptInstallation script = new ScriptInstallation(getSetupProcess(), "ww-uninstall-web-collector", input, process.getCollectorDbServer());
		script.setOldStdoutFormat(true, false);
		script.invoke();   	
    }
    
    
    /**
     * Loads the server by name and then its new-collector installation, and counts that
     * installation's instances. A count of exactly 1 gives true, and 2 or more gives false, which
     * keeps the collector while other instances still use it.
     */
    private boolean isLastInstance() throws PssInternalException
    {
    	DbProxy dbProxy =  getSetupProcess().getProxy();
        String serverName = getParameters().getParameterValue("collector-server-machine-name", true);
        DbServer dbServer = DbServer.loadByProxyAndName(dbProxy, serverName, false, true);
    	DbInstallation dbInstallation = DbInstallation.loadByServerProductAndType(dbServer, RegisteredProductWeb.PRODUCT_CODE, 
    			RegisteredProductWeb.INSTALLATION_NEW_COLLECTOR, false, true);
    	if (dbInstallation.getInstallationInstances(false).size() == 1)
    	{
    		return true;
    	}
    	return false;
    }
    
    /**
     * Uses the same lookup as isLastInstance with a different final flag, and treats a null
     * installation as "not installed". Any non-null result counts as installed, even one with no
     * instances.
     */
    private boolean isAlreadyInstalledOnThisServer() throws PssInternalException
    {
    	DbProxy dbProxy =  getSetupProcess().getProxy();
        String serverName = getParameters().getParameterValue("collector-server-machine-name", true);
        DbServer dbServer = DbServer.loadByProxyAndName(dbProxy, serverName, false, true);
    	DbInstallation dbInstallation = DbInstallation.loadByServerProductAndType(dbServer, RegisteredProductWeb.PRODUCT_CODE, 
    			RegisteredProductWeb.INSTALLATION_NEW_COLLECTOR, false, false);
    	if (dbInstallation == null)
    	{
    		return false;
    	}
    	return true;
    	
    }
    
    private boolean isWebFocalServer() throws PssInternalException
    {
    	// Is the collector server the same as the focal server?
    	
        String server = getParameters().getParameterValue("collector-server-machine-name", true);
    	// The focal server is resolved through the focal product type from the process proxy, not
    	// from this installer's parameters.
    	DbServer dbServerFocal = RegisteredProductWeb.TYPE_FOCAL.getInstalledDbServer(getSetupProcess().getProxy());

    	// Exact, case-sensitive name comparison: "Web01" and "web01" count as different servers.
    	return dbServerFocal.getName().equals(server);
    }

    @Override
    protected int getTimeEstimationEdit() throws PssInternalException
    {
        return 0;
    }

    @Override
    protected int getTimeEstimationInstall() throws PssInternalException
    {
        // Install and uninstall each report an estimate of 5, and edit reports 0 because doEdit
        // does nothing.
        return 5;
    }

    @Override
    protected int getTimeEstimationUninstall() throws PssInternalException
    {
        return 5;
    }

    @Override
    protected InstallerPriority getPriority() throws PssInternalException
    {
        return InstallerPriority.INSTALL_NORMAL;
    }

}
