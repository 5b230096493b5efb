/*
 * Exports the setup parameters of one installed instance to an XML file. doWorkOnMainJvm resolves
 * the instance from the required technology and instance name and from the server argument, then
 * calls the static extricate. extricate produces an edit-mode setup process for the instance,
 * loads its parameters in extricate password mode, and removes those not meant for the user. A
 * null result is turned into an error; otherwise the parameters are printed as XML to the output
 * file.
 */
package com.sydalia.infra.cli.drivers.install;

import com.sydalia.infra.cli.drivers.general.DriverRunThroughMainLocally;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.ParametersXml;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlPrinter;

/**
 * Writes the setup parameters of an installed instance to a file, without its passwords, in the
 * form that the setup action reads from -parametersfile.
 */
public class DriverExtricate extends DriverRunThroughMainLocally {

	@Override
	protected void addValidArguments() throws PssInternalException {
		getArguments().addValidArgument("proxy-alias");
		getArguments().addValidArgument("technology");
		getArguments().addValidArgument("instance-server-machine-name");
		getArguments().addValidArgument("instance-name");
		getArguments().addValidArgument("output-file");
	}

	@Override
	protected void doWorkOnMainJvm() throws PssInternalException {
		// Both the technology and the instance name are required.
		String technology = getArguments().getArgument("technology", true);
		String instanceName = getArguments().getArgument("instance-name", true);
		DbServer instanceServer = getArguments().getServerByArgumentUsingProxyIfRequired("instance-server-machine-name", false, true);
		// The technology string is turned into a TechnologyCode by the registered products before
		// the instance lookup, which needs the code rather than the text.
		TechnologyCode technologyCode = RegisteredProducts.getInstance().produceTechnology(technology);
		DbInstance dbInstance = DbInstance.loadByServerTechnologyAndName(instanceServer, technologyCode, instanceName, true, true);

		Parameters parameters = extricate(dbInstance);
		// Null comes only from extricate when no setup process could be produced, so the message
		// names the instance.
		if (parameters == null) {
			throw new InfraException(null, "instance " + dbInstance.getNiceDescription() + " is not installed by setup");
		}
		new XmlPrinter(ParametersXml.toXml(parameters)).print(getOutputFile("extricate"));
		informOnFile();
	}

	/**
	 * @return the instance's setup parameters with no passwords, or null for an instance that no
	 *         setup installs
	 */
	public static Parameters extricate(DbInstance dbInstance) throws PssInternalException {
		// The process is produced in EDIT mode for the existing instance. A null process means
		// there is nothing to export, and the caller gets null.
		SetupProcessTier process = SetupProcessTier.produce(dbInstance, null, FactorySetupMode.EDIT);
		if (process == null) {
			return null;
		}
		// Parameters must be loaded before removeNonUserParameters runs, or there would be nothing
		// for the removal to act on.
		process.loadParameters(LoadPasswords.EXTRICATE, false);
		process.removeNonUserParameters();
		return process.getParameters();
	}
}
