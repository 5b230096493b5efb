/*
 * Manages the action items for the i3fp service on a component's server. Install queues an item to
 * add i3fp to machine startup and deletes pending uninstall items left for the same server and
 * installation folder. Edit queues the startup item only when none exists for that server.
 * Uninstall queues an item to remove the i3fp service and, on UNIX, another to remove it from
 * machine startup. Queued items go to the setup process's action item list, and each mode
 * estimates two time units.
 */
package com.sydalia.infra.setup.components.installers.framework;

import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.renamemove.core.server.ServerOperationMode;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.components.installers.server.InstallerServerActionItems;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.os.flavors.FactoryOsFlavor;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavorUnix;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavorWindows;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;

public class InstallerI3fpActionItem extends InstallerComponent
{
	private static final int TIME = 2;
	
	/**
	 * Resource ids of the uninstall messages for Windows servers and for all other servers;
	 * doInstall clears pending items of both kinds.
	 */
	private static final int ACTION_ITEM_REMOVE_I3FP_WIN = 17599;
	private static final int ACTION_ITEM_REMOVE_I3FP_UNIX = 17579;

	public InstallerI3fpActionItem(SetupProcess p_process, ComponentInstallation p_componentInstallation) throws PssInternalException
	{
		super(p_process, p_componentInstallation);
	}
	
	@Override
	protected void doEdit() throws PssInternalException
	{
		// 17697: add i3fp as machine startup process
		ActionItems items = ActionItems.getAllItems().filterByResourceId(InstallerServerActionItems.ADD_TO_MACHINE_STARTUP).filterByInstallationServer(getComponentInstallation().getServer());
		if (items.getSize() == 0)
		{
			addToMachineStartup();
		}
		
		// send progress
		getSetupProcess().progressReportCompleted(TIME, "action item");
	}
	
	@Override
	protected void doInstall() throws PssInternalException
	{
		// addToMachineStartup applies its own skip rules, so install may queue nothing here.
		addToMachineStartup();

		// Remove all previous Uninstall action items
		removeExistingUninstallActionItem(ACTION_ITEM_REMOVE_I3FP_UNIX);
		removeExistingUninstallActionItem(ACTION_ITEM_REMOVE_I3FP_WIN);
		
		// Send progress
		getSetupProcess().progressReportCompleted(TIME, "action item");
	}

	private void removeExistingUninstallActionItem(final int p_resourceId) throws PssInternalException
	{
		DbServer server = getComponentInstallation().getServer();
	
		// Pending items with this resource id are narrowed to those on the server by name; a match
		// then also needs the item's folder parameter to equal the server's installation folder.
		ActionItems items = ActionItems.getPendingItems(p_resourceId);
		items = items.filterByInstallationServerGlobal(server.getName());
		
		for (ActionItem extisingItem : items.getItems())
		{
			boolean isTheSameItem = false;
			
			String folderLocation = extisingItem.getResource().getParameters().getParameterValue("folder", true);
			
			// on UNIX the folder is compared case sensitively
			if (server.getOsFlavor() instanceof OsFlavorUnix)
			{
				// On a UNIX server, two installations whose folders differ only by case are
				// therefore kept apart.
				if (folderLocation.equals(server.getInstallationFolder()))
				{
					isTheSameItem = true;
				}
			}
			else
			{
				// otherwise the folder is compared ignoring case
				if (folderLocation.equalsIgnoreCase(server.getInstallationFolder()))
				{
					isTheSameItem = true;
				}
			}
			
			if (isTheSameItem)
			{
				// Only matching items are deleted; pending items for other folders on the same
				// server remain.
				extisingItem.delete();
			}					
		}
	}

	private void addToMachineStartup() throws PssInternalException
	{
		// No startup item is queued when move-pw-db is true (default false), nor when the server
		// operation mode is RENAME.
		boolean movePwDb = getParameters().getParameterValueAsBooleanWithDefault("move-pw-db", false);
		if (movePwDb)
		{
			return;
		}

		ServerOperationMode mode = ServerOperationMode.produce(getSetupProcess().getParameters());
		if (mode.equals(ServerOperationMode.RENAME))
		{
			return;
		}
		DbServer server = getComponentInstallation().getServer();

		// only UNIX servers get an action item to start i3fp at machine boot
		if (!server.getOsFlavor().equals(FactoryOsFlavor.UNIX))
		{
			return;
		}
		
		UiMessage message = new UiMessage(InstallerServerActionItems.ADD_TO_MACHINE_STARTUP);
		message.setParameter("server", server.getName());
		message.setParameter("folder", server.getInstallationFolder());
		// The item is queued on the setup process, tied to this component installation, rather
		// than added directly.
		ActionItem actionItem = new ActionItem(getComponentInstallation(), getSetupProcess(), message);
		
		getSetupProcess().getActionItems().add(actionItem);
	}

	@Override
	protected void doUninstall() throws PssInternalException
	{	
		DbProxy proxy = getSetupProcess().getProxy();
		// On the main infrastructure proxy, the uninstall items are created only when it is the
		// sole proxy. With two or more proxies loaded, nothing is queued and no progress is
		// reported.
		if (proxy.equals(RegisteredProductInfrastructure.TYPE_MAIN.getProxy())
			&& DbProxies.loadAll(true).size() > 1)
		{
			return;
		}
		DbServer server = getComponentInstallation().getServer();
		
		// create an action item on the server to remove the i3fp service
		int resourceId;
		// Windows servers get the Windows removal message; every other flavor, including UNIX,
		// gets the UNIX one.
		if (server.getOsFlavor() instanceof OsFlavorWindows) 
		{
			resourceId = ACTION_ITEM_REMOVE_I3FP_WIN;
		}
		else
		{
			resourceId = ACTION_ITEM_REMOVE_I3FP_UNIX;
		}
		
		UiMessage message = new UiMessage(resourceId, "remove i3fp service");
		message.setParameter("folder", server.getInstallationFolder());
		ActionItem actionItem = new ActionItem(getComponentInstallation(), getSetupProcess(), message);
		
		getSetupProcess().getActionItems().add(actionItem);
		
		// Only UNIX servers also get the removal from machine startup, the reverse of the startup
		// item queued on install.
		if (server.getOsFlavor() instanceof OsFlavorUnix)
		{
			// create an action item to remove i3fp from machine startup
			message = new UiMessage(InstallerServerActionItems.REMOVE_FROM_MACHINE_STARTUP);
			message.setParameter("server", server.getName());
			message.setParameter("folder", server.getInstallationFolder());
			actionItem = new ActionItem(getComponentInstallation(), getSetupProcess(), message);
			
			getSetupProcess().getActionItems().add(actionItem);
		}
		
		// send progress
		getSetupProcess().progressReportCompleted(TIME, "action item");
	}

	@Override
	protected InstallerPriority getPriority() throws PssInternalException
	{
		return InstallerPriority.INSTALL_NORMAL;
	}

	@Override
	protected int getTimeEstimationEdit() throws PssInternalException
	{
		return TIME;
	}

	@Override
	protected int getTimeEstimationInstall() throws PssInternalException
	{
		return TIME;
	}

	@Override
	protected int getTimeEstimationUninstall() throws PssInternalException
	{
		return TIME;
	}
}
