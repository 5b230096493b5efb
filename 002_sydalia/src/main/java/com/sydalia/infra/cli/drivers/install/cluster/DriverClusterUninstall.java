/*
 * Command-line driver that uninstalls one cluster. It reads the technology, cluster name and
 * historical-data flag, resolves the technology code and proxy, and loads the matching cluster
 * record. It then hands that record to a cluster manager to uninstall and reports the action items
 * it returns.
 */
package com.sydalia.infra.cli.drivers.install.cluster;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.cli.drivers.general.DriverRunThroughMainLocally;
import com.sydalia.infra.cluster.core.instances.ClusterManager;
import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.exception.PssInternalException;

public class DriverClusterUninstall extends DriverRunThroughMainLocally
{

	@Override
	protected void addValidArguments()
	        throws PssInternalException
	{
		super.addValidArguments();
		getArguments().addValidArgument("internal-action-items-auto-mode");
		getArguments().addValidArgument("cluster-name");
		getArguments().addValidArgument("proxy-alias");
		getArguments().addValidArgument("technology");
		getArguments().addValidArgument("show-historical-data");
	}

	@Override
	protected void doWorkOnMainJvm()
	        throws PssInternalException
	{
		String technology = getArguments().getArgument("technology", true);
		String name = getArguments().getArgument("cluster-name", true);
		// All three options are read with a second argument of true. Elsewhere the optional CD
		// path is read with false and then null-checked.
		boolean showHistoricalData = getArguments().getArgumentAsBoolean("show-historical-data", true);

		TechnologyCode technologyCode = RegisteredProducts.getInstance().produceTechnology(technology);
		DbProxy dbProxy = getArguments().getProxy();
		// The cluster is looked up by proxy, technology and name together, so the same name under
		// another technology or proxy is a different cluster.
		DbCluster dbCluster = DbCluster.loadByProxyTechnologyAndName(dbProxy, technologyCode, name, true);
		ClusterManager cluster = new ClusterManager(dbCluster);
		// The user id and a null third argument go to the manager; the returned action items are
		// only reported here.
		ActionItems items = cluster.uninstall(showHistoricalData, getUserId(), null);
		actionItemsReport(items);
	}

}
