/*
 * Component installer for storage mapping that runs named scripts on the component's server.
 * Install runs "st-install", then the EMC action-items script, then the root action-items script
 * unless the server's OS flavor is Windows. Uninstall runs "st-uninstall" and edit does nothing.
 * It reports normal priority and time estimates of 10 for install and 0 for edit and uninstall.
 */
package com.sydalia.storage.setup.components.installers;

import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.types.os.flavors.FactoryOsFlavor;
import com.sydalia.shared.util.exception.PssInternalException;

public class InstallerStorageMapping extends InstallerComponent
{
	/**
	 * Script name for the EMC action-items step. Unlike the other script names in this class, it
	 * is a public constant.
	 */
	public static final String EMC_ACTION_ITEMS="st-action-items-emc";	
	
	public InstallerStorageMapping(SetupProcess setupProcess,ComponentInstallation componentInstallation) throws PssInternalException
	{
		super(setupProcess,componentInstallation);
	}

	@Override
	protected void doInstall() throws PssInternalException
	{
		// The steps run in this order. A PssInternalException from one step propagates out of
		// doInstall, so the later steps do not run.
		emcInstall();
		emcActionItems();
		rootActionItems();
	}
	
	private void emcInstall() throws PssInternalException
	{
		ScriptInput scriptInput=new ScriptInput();
		
		// Every script call in this class passes an empty ScriptInput and false for both flags.
		runScriptOnComponentServer("st-install",scriptInput,false,false);
	}
	
	private void emcActionItems() throws PssInternalException
	{		
		ScriptInput scriptInput=new ScriptInput();
		
		runScriptOnComponentServer(EMC_ACTION_ITEMS,scriptInput,false,false);
	}
	
	private void rootActionItems() throws PssInternalException
	{
		// Returns early when the component server's OS flavor equals WINDOWS, so the root
		// action-items script runs only on other flavors.
		if (getComponentInstallation().getServer().getOsFlavor().equals(FactoryOsFlavor.WINDOWS))
			return;
		
		ScriptInput scriptInput=new ScriptInput();
		
		runScriptOnComponentServer("st-action-items-root",scriptInput,false,false);
	}
	
	@Override
	protected void doEdit() throws PssInternalException
	{
	}
	
	@Override
	protected void doUninstall() throws PssInternalException
	{
		ScriptInput scriptInput=new ScriptInput();
		
		// Uninstall is a single script, with no separate action-items steps.
		runScriptOnComponentServer("st-uninstall",scriptInput,false,false);
	}

	@Override
	protected InstallerPriority getPriority()
	{
		return InstallerPriority.INSTALL_NORMAL;
	}

	@Override
	protected int getTimeEstimationInstall() throws PssInternalException
	{
		return 10;
	}

	@Override
	protected int getTimeEstimationEdit() throws PssInternalException
	{
		return 0;
	}

	@Override
	protected int getTimeEstimationUninstall() throws PssInternalException
	{
		return 0;
	}
}
