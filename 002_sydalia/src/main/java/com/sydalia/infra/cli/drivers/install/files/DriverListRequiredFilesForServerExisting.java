/*
 * Lists the required files for a server that already exists. The server is resolved from the
 * arguments, and the mandatory product and installation strings are turned into codes through
 * RegisteredProducts. All three are then handed to produceList. Any resource is accepted for the
 * permission check.
 */
package com.sydalia.infra.cli.drivers.install.files;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.resources.Resource;
import com.sydalia.shared.util.roles.core.resources.ResourceAny;

/**
 * A driver which produces a list of the files required by an existing server.
 */
public class DriverListRequiredFilesForServerExisting extends
		DriverListRequiredFiles {

	@Override
	protected void addValidArguments() throws PssInternalException {
		// Calling super first keeps "output-file" among the accepted arguments.
		super.addValidArguments();

		getArguments().addValidArgument("product");
		getArguments().addValidArgument("installation");
		getArguments().addValidArgument("server");
		getArguments().addValidArgument("proxy-alias");
	}

	public void doWorkOnMainJvm() throws PssInternalException {

		// The server is resolved before the product and installation are parsed, so a bad server
		// argument fails first.
		DbServer dbServer = getArguments()
				.getServerByArgumentUsingProxyIfRequired(true, false);

		RegisteredProducts products = RegisteredProducts.getInstance();

		// product and installation
		String product = getArguments().getArgument("product", true);
		String installation = getArguments().getArgument("installation", true);
		// Unlike the new-server driver, there are no defaults here: both arguments are required.
		ProductCode productCode = products.produceProduct(product);
		InstallationCode installationCode = products.produceInstallation(installation);

		produceList(dbServer, productCode, installationCode);
	}

	@Override
	protected Resource<?> getRequiredResource() throws PssInternalException {
		return new ResourceAny();
	}
	
}
