/*
 * Exports the setup parameters of each instance that DbInstances.loadByProxy returns for the proxy
 * into one extricate-all XML file. It reuses DriverExtricate.extricate for each instance and
 * writes the file once, after the loop.
 */
package com.sydalia.infra.cli.drivers.install;

import com.sydalia.infra.cli.drivers.general.DriverRunThroughMainLocally;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.ParametersXml;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlPrinter;

import org.jdom.Element;

/**
 * Writes the setup parameters of every monitored instance of a proxy to one file, without their
 * passwords: a "parameters" element an instance, as DriverExtricate writes it.
 */
public class DriverExtricateAll extends DriverRunThroughMainLocally {

	@Override
	protected void addValidArguments() throws PssInternalException {
		getArguments().addValidArgument("proxy-alias");
		getArguments().addValidArgument("output-file");
	}

	@Override
	protected void doWorkOnMainJvm() throws PssInternalException {
		// The proxy comes from the arguments and the file name from getOutputFile with
		// "extricate_all".
		extricateAll(getOutputFile("extricate_all"), getArguments().getProxy());
		informOnFile();
	}

	public void extricateAll(String outputFile, DbProxy dbProxy) throws PssInternalException {
		Element root = new Element("extricate-all");
		for (DbInstance dbInstance : DbInstances.loadByProxy(dbProxy, false)) {
			Parameters parameters = DriverExtricate.extricate(dbInstance);
			// Instances for which extricate returns null are left out without an error. The file
			// may therefore hold fewer entries than the proxy has instances, and with none it
			// holds only the empty extricate-all root.
			if (parameters != null) {
				root.addContent(ParametersXml.toXml(parameters));
			}
		}
		new XmlPrinter(root).print(outputFile);
	}
}
