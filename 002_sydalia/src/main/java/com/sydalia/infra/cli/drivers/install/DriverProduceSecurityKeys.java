/*
 * Produces the crypt parameters of a server from a server name and a clear password, both
 * required. ServerCryptFileEncryption returns them as an element, which is printed as XML to the
 * output file.
 */
package com.sydalia.infra.cli.drivers.install;

import com.sydalia.infra.cli.drivers.ScriptDriver;
import com.sydalia.infra.security.core.ServerCryptFileEncryption;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlPrinter;

import org.jdom.Element;

/**
 * Produces the crypt keys of a server, as the setup file carries them, into an output file.
 */
public class DriverProduceSecurityKeys extends ScriptDriver {

	@Override
	protected void addValidArguments() throws PssInternalException {
		getArguments().addValidArgument("server");
		getArguments().addValidArgument("password");
		getArguments().addValidArgument("output-file");
		super.addValidArguments();
	}

	/**
	 * This driver extends ScriptDriver directly, so doWork runs without the main-thread marking
	 * and the main-server check that DriverRunThroughMainLocally applies.
	 */
	@Override
	public void doWork() throws PssInternalException {
		String server = getArguments().getArgument("server", true);
		String clearPassword = getArguments().getArgument("password", true);
		// The clear password given on the command line is passed unchanged to the encryption
		// object.
		Element crypt = new ServerCryptFileEncryption(server, clearPassword).produceCryptParametersToSetupFile();
		new XmlPrinter(crypt).print(getOutputFile("crypt-keys"));
		informOnFile();
	}
}
