/*
 * Lists the required files for a server that is not yet in the database. It builds an in-memory
 * DbServer from the os, bits, cpu-model and proxy arguments and passes it to produceList. Product
 * and installation default to the infrastructure product and BA installation, so a call without
 * them makes produceList choose the server CLI file set. The two static getDummyServer overloads
 * let other code build the same kind of server.
 */
package com.sydalia.infra.cli.drivers.install.files;

import com.sydalia.infra.cli.core.Arguments;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.os.OsVersion;
import com.sydalia.infra.setup.core.types.os.types.CpuModel;
import com.sydalia.infra.setup.core.types.os.types.FactoryOsType;
import com.sydalia.infra.setup.core.types.os.types.OsType;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * A driver which produces a list of the files required by a new server,
 * described by its OS, bits and CPU model.
 */
public class DriverListRequiredFilesForServerNew extends
		DriverListRequiredFiles {

	@Override
	protected void addValidArguments() throws PssInternalException {
		super.addValidArguments();
		getArguments().addValidArgument("os");
		getArguments().addValidArgument("cpu-model");
		getArguments().addValidArgument("bits");
		getArguments().addValidArgument("proxy-alias");
		getArguments().addValidArgument("product");
		getArguments().addValidArgument("installation");
	}

	public void doWorkOnMainJvm() throws PssInternalException {

		RegisteredProducts products = RegisteredProducts.getInstance();

		// product and installation
		String product = getArguments().getArgumentWithDefault("product",
				RegisteredProductInfrastructure.PRODUCT_CODE.getCode());
		String installation = getArguments().getArgumentWithDefault(
				"installation",
				RegisteredProductInfrastructure.INSTALLATION_BA.getCode());
		ProductCode productCode = products.produceProduct(product);
		InstallationCode installationCode = products.produceInstallation(installation);

		// create "server" 
		DbServer dbServer = getDummyServer(getArguments());

		// list
		produceList(dbServer, productCode, installationCode);
	}

	/**
	 * os and bits are required, and cpu-model is optional here; whether it is needed is decided by
	 * the other overload.
	 */
	public static DbServer getDummyServer(Arguments arguments)
			throws PssInternalException {
		String os = arguments.getArgument("os", true);
		String bitsString = arguments.getArgument("bits", true);
		String cpuModel = arguments.getArgument("cpu-model", false);
		DbProxy dbProxy = arguments.getProxy();
		DbServer dbServer = getDummyServer(dbProxy, os, bitsString, cpuModel);
		return dbServer;
	}

	public static DbServer getDummyServer(DbProxy dbProxy, String os,
			String bitsString, String cpuModel) throws PssInternalException {
		OsType osType = new FactoryOsType().getByDbName(os);
		// bits must be a plain decimal integer: "64" parses, but "64bit" throws
		// NumberFormatException before any server is built.
		int bits = Integer.parseInt(bitsString);
		CpuModel model = null;
		// cpu-model is demanded only for 64 bits on WIN, LINUX or HP. For example, bits 32 on
		// LINUX, or 64 on any other OS type, leaves model null even if cpu-model was given.
		if (bits == 64
				&& (osType.equals(FactoryOsType.WIN)
						|| osType.equals(FactoryOsType.LINUX) || osType
						.equals(FactoryOsType.HP))) {
			if (cpuModel == null) {
				throw new InfraException(null, "cpu-model is missing");
			}
			model = CpuModel.produce(cpuModel);
		}
		// name and port are taken from the main server
		DbServer main = RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbServer(); 
		DbServer dbServer = new DbServer();
		dbServer.setName(main.getName());
		dbServer.setFullName(main.getFullName());
		dbServer.setPort(main.getPort());
		// minimal info
		dbServer.setCleanVersion("9.6.3.000");
		dbServer.setOsVersion(new OsVersion("dummy"));
		dbServer.setBits(bits);
		dbServer.setVm(false);

		// used:
		dbServer.setOsFlavor(osType.getOsFlavor());
		dbServer.setOsType(osType);
		dbServer.setProxy(dbProxy);
		dbServer.setInstallationFolder("dummy");
		// With no CPU model the hardware model is the literal "dummy"; otherwise the OS type maps
		// the model to its hardware model string.
		if (model == null) {
			dbServer.setOsHardwareModel("dummy");
		}else {
			dbServer.setOsHardwareModel(osType.getOsHardwareModel(model));
		}
		return dbServer;
	}
}
