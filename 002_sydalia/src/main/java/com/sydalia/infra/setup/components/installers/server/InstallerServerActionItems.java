/*
 * Keeps the pending action items for one server's installation in step with the setup mode.
 * Install adds a startup item on Unix and deletes leftover uninstall items. Uninstall queues
 * folder-deletion items or an optional-uninstall item, and edit adds or removes the
 * optional-uninstall and hostname items. Each new item goes through addActionItem, which stamps
 * the server name, the installation folder and the TYPE_FOCAL server's full name onto a UiMessage
 * and appends it to the setup process's action items. Stale items are found by resource number and
 * deleted only when both server name and normalized folder match. The disable-server-action-items
 * parameter stops additions, but removals still run.
 */
package com.sydalia.infra.setup.components.installers.server;

import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.actionitem.core.ActionItemOrigin;
import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.instance.InstanceUninstallErrorHandler;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.server.ServerCheck;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavorUnix;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.ui.UiMessage;

/**
 * An installer managing action items for server
 */
public class InstallerServerActionItems extends InstallerComponent
{
	/**
	 * Progress units reported once install or uninstall finishes, and returned as the time
	 * estimate for those modes; edit estimates 0 and reports nothing.
	 */
	private static final int TIME = 2;
	
	/**
	 * Resource numbers serve both as UiMessage codes for new items and as the key for fetching
	 * pending items in removeExistingUninstallActionItem.
	 */
	private static final int OPTIONAL_UNINSTALL = 17327;
	
	private static final int DELETE_FOLDER_WINDOWS = 17325;
	
	private static final int DELETE_FOLDER_UNIX = 17326;
	
	public static final int ADD_TO_MACHINE_STARTUP = 17697;
	
	public static final int REMOVE_FROM_MACHINE_STARTUP = 17698;
	
	public static final int REMOVE_SERVER_LEFTOVERS_WIN = 17583;
	
	public static final int REMOVE_SERVER_LEFTOVERS_UNIX = 17584;
	
	public static final int REPLACE_IP_WITH_HOSTNAME = 17701;
	
	/**
	 * Parameter names that addActionItem writes into every item's message and that isEqualServer
	 * and isEqualFolder read back to tie an item to a server.
	 */
	public static final String FOLDER = "folder";
	
	public static final String SERVER = "server";

	/**
	 * Constructor.
	 * @param setupProcess setup process
	 * @param componentInstallation component installation
	 */
	public InstallerServerActionItems(SetupProcess setupProcess, ComponentInstallation componentInstallation) throws PssInternalException
	{
		super(setupProcess, componentInstallation);
	}

	/**
	 * Handles edit mode.
	 * @throws PssInternalException
	 */
	protected void doEdit() throws PssInternalException
	{
		DbServer server = getComponentInstallation().getServer();

		// While any product is installed the optional uninstall item is removed; otherwise it is
		// added, unless the process is a server remover.
		if (RegisteredProductInfrastructure.containsProductInstallation(server, false))
		{
			// products are still installed on the server, so no optional uninstall action item is needed
			removeExistingUninstallActionItem(server, OPTIONAL_UNINSTALL);
		}
		else
		{
			if (!InstallerServer.isServerRemover(getSetupProcess()))
			{
				// Origin UNINSTALL is set here, while doUninstall adds the same item with no
				// origin.
				addActionItem(OPTIONAL_UNINSTALL, getParametersForUninstallOptional(server), ActionItemOrigin.UNINSTALL);
			}
		}

		boolean useCommunicationRelay = getComponentInstallation().getServer().getRelay();
		// A per-server parameter overrides the relay flag stored in the DB, e.g. server srv1 reads
		// server-machine-use-communication-relay-srv1; if it is absent, the DB value stays.
		useCommunicationRelay = getSetupProcess().getParameters().getParameterValueAsBooleanWithDefault("server-machine-use-communication-relay-" + server.getName(), useCommunicationRelay);
		if (useCommunicationRelay)
		{
			// resolved
			removeExistingUninstallActionItem(server, REPLACE_IP_WITH_HOSTNAME);
		}
		else
		{
			handleI3fpResolving();
		}

	}
	
	/**
	 * Adds the hostname item only for monitored servers whose I3fp endpoint cannot be reached at
	 * the server's full name and port, and first marks direct connection as disabled for that host
	 * and port.
	 */
	private void handleI3fpResolving() throws PssInternalException
	{
		try
		{
			DbServer server = getComponentInstallation().getServer();
			if (!server.getMonitored())
			{
				return;
			}

			ServerCheck serverCheck = new ServerCheck(server.getFullName(), server.getPort());
			if (serverCheck.canConnectToI3fp())
			{
				return;
			}

			InstallerServerRelayAndJava.updateDisableDirectIndication(server.getFullName(), server.getPort(), true);
			addActionItem(REPLACE_IP_WITH_HOSTNAME, null, null);
		}
		catch(PssInternalException e)
		{
			// The error goes to the uninstall error handler; if it reports the error as handled,
			// the server is skipped, otherwise the exception is rethrown.
			InstanceUninstallErrorHandler hostUninstallErrorHandler = new InstanceUninstallErrorHandler(getSetupProcess());
			if (hostUninstallErrorHandler.handleError(e))
			{
				return; // We ignore the machine in this calculation so no action item will be created
			}

			throw e;
		}
	}

	/**
	 * Handles install mode. In install we need to remove existing uninstall action items.
	 * @throws PssInternalException
	 */
	protected void doInstall() throws PssInternalException
	{
		DbServer server = getComponentInstallation().getServer();

		// Unix
		if ( server.getOsFlavor() instanceof OsFlavorUnix)
		{
			// Only Unix servers get the machine-startup item.
			addActionItem(ADD_TO_MACHINE_STARTUP, null, null);
		}
		
		// Every uninstall-type item pending for this server and folder, of either OS flavor, is
		// deleted, so none of them outlives the fresh install.
		removeExistingUninstallActionItem(server, DELETE_FOLDER_UNIX);
		removeExistingUninstallActionItem(server, DELETE_FOLDER_WINDOWS);
		removeExistingUninstallActionItem(server, REMOVE_FROM_MACHINE_STARTUP);
		removeExistingUninstallActionItem(server, REMOVE_SERVER_LEFTOVERS_UNIX);
		removeExistingUninstallActionItem(server, REMOVE_SERVER_LEFTOVERS_WIN);
		getSetupProcess().progressReportCompleted(TIME, "server action item");
	}
	
	/**
	 * Deletes pending action items of the given resource that match this server and its installation folder.
	 * @param server server
	 * @param resource action item resource number
	 * @throws PssInternalException
	 */
	public static void removeExistingUninstallActionItem(DbServer server, int resource) throws PssInternalException
	{
		// Pending items of one resource cover all servers, so each is matched first by server name
		// and then by installation folder.
		ActionItems items = ActionItems.getPendingItems(resource);
		for (ActionItem item : items.getItems())
		{
			if (isEqualServer(server, item))
			{
				if (isEqualFolder(server, item))
				{
					item.delete(); // equal to this server. We need to delete it
				}
			}
		}

	}
	
	private static boolean isEqualServer(DbServer server, ActionItem item) throws PssInternalException
	{
		// Exact, case-sensitive comparison of the server name stored in the item with the DB
		// server's name.
		String serverName = item.getResource().getParameters().getParameterValue(SERVER, true);
		if (serverName.equals(server.getName()))
		{
			return true;
		}
		return false;
	}
	
	private static boolean isEqualFolder(DbServer server, ActionItem item) throws PssInternalException
	{
		String currentFolder = item.getResource().getParameters().getParameterValue(FOLDER, true);
		// Both folders are brought to their EnhancedFile standard name before comparing. Unix
		// compares case-sensitively and other flavors ignore case, e.g. C:\Prog and c:\prog match
		// on Windows, but /opt/A and /opt/a differ on Unix.
		currentFolder = new EnhancedFile(currentFolder).getStandardName(false, false);
		String serverFolder = new EnhancedFile(server.getInstallationFolder()).getStandardName(false, false);
		
		if ( server.getOsFlavor() instanceof OsFlavorUnix)
		{
			if (currentFolder.equals(serverFolder))
			{
				return true;
			}
		}
		else
		{
			if (currentFolder.equalsIgnoreCase(serverFolder))
			{
				return true;
			}

		}
		return false;
	}

	/**
	 * Handles uninstall mode.
	 * @throws PssInternalException
	 */
	protected void doUninstall() throws PssInternalException
	{
		DbServer server = getComponentInstallation().getServer();
		// A required full uninstall queues folder deletion, plus removal from startup on Unix, and
		// drops any earlier optional item; otherwise only an optional uninstall item is queued.
		if (InstallerServer.isUninstallRequired(getSetupProcess(), server)) // full uninstall will handle this
		{


			if ( server.getOsFlavor() instanceof OsFlavorUnix)
			{
				// Unix
				addActionItem(DELETE_FOLDER_UNIX, null, null);
				addActionItem(REMOVE_FROM_MACHINE_STARTUP, null, null);
			}
			else
			{
				addActionItem(DELETE_FOLDER_WINDOWS, null, null);
			}

			// if there was a previous optional uninstall, remove it.
			removeExistingUninstallActionItem(server, OPTIONAL_UNINSTALL);
		}
		else
		{
			// only make this server uninstallable (via healing uninstall - optional setup uninstall)
			addActionItem(OPTIONAL_UNINSTALL, getParametersForUninstallOptional(server), null);
		}
		getSetupProcess().progressReportCompleted(TIME, "server action item");
	}

	/**
	 * Builds CLI parameters for a later setup run: cli-action=setup plus numbered entries carrying
	 * the process, uninstall mode, server name, proxy id and uninstall-ignore flag.
	 */
	private Parameters getParametersForUninstallOptional(DbServer server) throws PssInternalException
	{
		Parameters parameters = new Parameters();
		parameters.setParameter("cli-action", "setup");
		// The pre-increment makes the keys run from cli-dynamic-parameter-to-replace1 to
		// cli-dynamic-parameter-to-replace5.
		int index = 0;
		parameters.setParameter("cli-dynamic-parameter-to-replace" + ++index, "setup-process=server");
		parameters.setParameter("cli-dynamic-parameter-to-replace" + ++index, "setup-mode=" + FactorySetupMode.UNINSTALL);
		parameters.setParameter("cli-dynamic-parameter-to-replace" + ++index, "handle-server-machine-name=" + server.getName());
		parameters.setParameter("cli-dynamic-parameter-to-replace" + ++index, "detected-proxy-id=" + server.getProxy().getId());

		// When this process has no uninstall-ignore parameter, the later run receives
		// uninstall-ignore=false.
		boolean ignore = getParameters().getParameterValueAsBooleanWithDefault("uninstall-ignore", false);
		parameters.setParameter("cli-dynamic-parameter-to-replace" + ++index, "uninstall-ignore=" + ignore);
		
		return parameters;
	}

	/**
	 * Adds new action item.
	 * @param code resource number.
	 * @param parameters additional message parameters, may be null
	 * @param actionItemOrigin origin of the action item, may be null
	 * @throws PssInternalException
	 */
	private void addActionItem(int code, Parameters parameters, ActionItemOrigin actionItemOrigin) throws PssInternalException
	{
		// When disabled, nothing is queued, but callers still run their removals and any side
		// effects that come before the call.
		boolean actionItemDisabled = getParameters().getParameterValueAsBooleanWithDefault("disable-server-action-items", false);
		if (actionItemDisabled)
		{
			return;
		}
		DbServer server = getComponentInstallation().getServer();
		UiMessage message = new UiMessage(code);
		// Caller parameters are applied first, and the server, folder and i3fp-server entries are
		// set on the message afterwards.
		if (parameters != null)
		{
			message.setParameters(parameters);
		}
		message.setParameter(SERVER, server.getName());
		message.setParameter(FOLDER, server.getInstallationFolder());
		// Every item records the full name of the server where TYPE_FOCAL is installed for the
		// process's proxy.
		DbServer i3fpServer = RegisteredProductInfrastructure.TYPE_FOCAL.getInstalledDbServer(getSetupProcess().getProxy());
		message.setParameter("i3fp-server", i3fpServer.getFullName());
		ActionItem actionItem = new ActionItem(getComponentInstallation(), getSetupProcess(), message);
		if (actionItemOrigin != null)
		{
			actionItem.setOrigin(actionItemOrigin);
		}

		getSetupProcess().getActionItems().add(actionItem);
	}


	/**
	 * @return installer priority
	 */
	protected InstallerPriority getPriority() throws PssInternalException
	{
		// Runs after commit in both cases, with the uninstall priority in uninstall mode and the
		// normal install priority otherwise.
		if (getSetupProcess().getMode() instanceof SetupModeUninstall)
		{
			return InstallerPriority.POST_COMMIT_UNINSTALL;
		}
		else
		{
			return InstallerPriority.POST_COMMIT_INSTALL_NORMAL;
		}
	}

	@Override
	protected int getTimeEstimationEdit() throws PssInternalException
	{
		// Edit can still add or remove items, but it reserves and reports no progress time.
		return 0;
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
