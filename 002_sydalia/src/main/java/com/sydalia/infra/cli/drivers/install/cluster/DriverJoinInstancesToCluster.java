/*
 * Command-line driver that joins existing instances into a named cluster. It gathers the proxy,
 * cluster name, upgrade flag, optional installation path and an ordered list of instance ids, then
 * runs a cluster-join step with them and reports the action items it returns. Order in the list
 * matters because an optional template instance is moved to the front before the join.
 */
package com.sydalia.infra.cli.drivers.install.cluster;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.cli.drivers.general.DriverRunThroughMainLocally;
import com.sydalia.infra.cluster.core.install.ClusterJoin;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.shared.util.collection.EnhancedList;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.LinkedList;
import java.util.List;

public class DriverJoinInstancesToCluster extends DriverRunThroughMainLocally
{
	@Override
	protected void addValidArguments()
	        throws PssInternalException
	{
		super.addValidArguments();
		getArguments().addValidArgument("installation-cd-path");
		getArguments().addValidArgument("proxy-alias");
		getArguments().addValidArgument("instances-ids");
		getArguments().addValidArgument("cluster-name");
		getArguments().addValidArgument("upgrade-mode");
		getArguments().addValidArgument("template");
		getArguments().addValidArgument("internal-action-items-auto-mode");
	}

	@Override
	protected void doWorkOnMainJvm()
	        throws PssInternalException
	{
		DbProxy dbProxy = getArguments().getProxy();
		String clusterName = getArguments().getArgument("cluster-name", true);
		// Upgrade mode defaults to false when the option is absent.
		boolean upgradeMode = getArguments().getArgumentAsBooleanWithDefault("upgrade-mode", false);
		String cdPath = getArguments().getArgument("installation-cd-path", false);
		LinkedList<Integer> instances = getInstances();
		ActionItems items = new ClusterJoin(dbProxy, upgradeMode, instances, clusterName, cdPath).invoke();
		actionItemsReport(items);
	}

	/**
	 * Parses the comma-separated ids with Integer.parseInt, so a non-numeric id throws
	 * NumberFormatException; duplicate ids are kept as given.
	 */
	private LinkedList<Integer> getInstances()
	        throws PssInternalException
	{
		String instancesCommaSeparated = getArguments().getArgument("instances-ids", true);
		List<String> instancesString = EnhancedList.fromNiceString(instancesCommaSeparated).getRaw();
		LinkedList<Integer> instances = new LinkedList<Integer>();
		for (String id : instancesString)
		{
			instances.add(Integer.parseInt(id));
		}
		Integer templateInstance = getArguments().getArgumentAsInteger("template", false);
		if (templateInstance != null)
		{
			// Because templateInstance is an Integer, remove(Object) is chosen rather than
			// remove(int index), and it drops only the first match. For example, ids 4,7,9 with
			// template 7 become 7,4,9. A template not in the list is still added, so 4,7,9 with
			// template 5 becomes 5,4,7,9.
			instances.remove(templateInstance);
			instances.addFirst(templateInstance);
		}
		return instances;
	}

}
