/*
 * Driver that lists the action items visible to the current user, narrowed by the optional id,
 * resource-id, server, instance-name, technology and status arguments. The list is written to
 * output-file, or to a generated action_items path. Work happens through the main JVM path of its
 * base class, the driver is allowed from a machine without the i3fp setup, and it skips the
 * permission check. getActionItems is shared with DriverActionItemHandle.
 */
package com.sydalia.infra.cli.drivers.actionitem;

import com.sydalia.infra.actionitem.core.ActionItemStatus;
import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.cli.CliLogger;
import com.sydalia.infra.cli.drivers.general.DriverRunThroughMainFromAnyProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;

/**
 	<p>This script presents the action items 
*/

public class DriverActionItemList extends DriverRunThroughMainFromAnyProxy {
	/**
	 * Registers the filter and output names; subclasses call this through super, so they accept
	 * all of these too.
	 */
	protected void addValidArguments() throws PssInternalException {
		getArguments().addValidArgument("proxy-alias");

		getArguments().addValidArgument("status");
		getArguments().addValidArgument("id");
		getArguments().addValidArgument("resource-id");
		getArguments().addValidArgument("server");
		getArguments().addValidArgument("instance-name");
		getArguments().addValidArgument("technology");

		getArguments().addValidArgument("output-file");
		
		super.addValidArguments();
	}

	@Override protected boolean isAllowedFromNonI3fpMachine() {
		return true;
	}

	protected void doWorkOnMainJvm() throws PssInternalException {
		ActionItems items = getActionItems();
		
		// An empty result only prints a message. Otherwise the list goes to the output path, along
		// with the current user's permissions manager.
		if (items.getSize() == 0)
			CliLogger.infoToScreen("No action items exist");
		else
			items.list(getOutputFile("action_items"), getUserManager());
	}
	
	//	Reusable in DriverActionItemHandle
	protected ActionItems getActionItems() throws PssInternalException {
		ActionItems items;
		
		// Filters run twice. Expanding dependencies of the filtered set can bring in items that
		// fail the argument or user filters, so both filters are applied again after the
		// expansion.
		items = ActionItems.getAllItems();
		items = items.filterByUser(getUserId());
		items = filterByArguments(items);		
		items = items.getExpandedDependencies(UiLanguage.DEFAULT);	//	will require re-filtering
		items = filterByArguments(items);		
		items = items.filterByUser(getUserId());		
		
		return (items);
	}

	/**
	 * Each argument that is present narrows the set further, so the filters combine as AND; absent
	 * arguments leave the set unchanged.
	 */
	private ActionItems filterByArguments(ActionItems items) throws PssInternalException {
		// id and resource-id are parsed as integers, so a non-numeric value throws
		// NumberFormatException.
		String id = getArguments().getArgument("id", false);
		if (id != null)
			items = items.filterBySequenceId(Integer.parseInt(id));

		id = getArguments().getArgument("resource-id", false);
		if (id != null)
			items = items.filterByResourceId(Integer.parseInt(id));
		
		String server = getArguments().getArgument("server", false);
		if (server != null) {
			// Only the presence of the server argument is tested here; the server itself is
			// resolved by the server lookup in Arguments.
			DbServer dbServer = getArguments().getServerByArgumentUsingProxyIfRequired(false, true);
			items = items.filterByDisplayServer(dbServer);
		}

		String instanceName = getArguments().getArgument("instance-name", false);
		if (instanceName != null)
			items = items.filterByInstanceName(instanceName);
		
		String instanceTechnology = getArguments().getArgument("technology", false);
		if (instanceTechnology != null)
			items = items.filterByTechnology(instanceTechnology);

		String statusString = getArguments().getArgument("status", false);
		if (statusString != null) {
			// The status text is turned into an ActionItemStatus by produce before filtering.
			ActionItemStatus status = ActionItemStatus.produce(statusString);
			items = items.filterByStatus(status);
		}

		return items;
	}

	@Override
	protected boolean isPermissionsCheckRequired() throws PssInternalException {
		return false;
	}
}
