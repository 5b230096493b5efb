/*
 * Prepares the local machine as a setup server and then sends a simple-setup request to the main
 * host. doWork clears the main-thread flag, runs preSetupActions and then sendSetupRequest.
 * Preparation refuses to run on an i3fp machine, rejects a parameters file named setup.xml, and
 * loads the parameters into m_parameters and m_server. Only in install mode does it also record
 * the i3fp address, write setup.xml, install and verify the listener, refresh crypt keys and
 * authenticate. sendSetupRequest reads both fields, so it must run after preSetupActions has
 * filled them.
 */
package com.sydalia.infra.cli.drivers.install;

import com.sydalia.infra.cli.CliLogger;
import com.sydalia.infra.cli.drivers.ScriptDriver;
import com.sydalia.infra.communication.core.streams.crypt.CryptStreamFactory;
import com.sydalia.infra.main.core.registry.MainRegistryDetails;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.ParametersXml;
import com.sydalia.infra.setup.components.installers.server.ListenerStartupWait;
import com.sydalia.infra.setup.components.processes.SetupProcessServer;
import com.sydalia.infra.setup.core.LocalInfraAgent;
import com.sydalia.infra.setup.core.server.ServerParameters;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.shared.util.command.Command;
import com.sydalia.shared.util.communication.CommunicationRootFolder;
import com.sydalia.shared.util.communication.CommunicationVerifier;
import com.sydalia.shared.util.communication.PortsData;
import com.sydalia.shared.util.communication.SiteConfigParms;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.os.LocalOsDetails;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.xml.XmlFlat;

import org.jdom.Element;

public class DriverServer extends ScriptDriver {

	/**
	 * Built on the first loadParameters call and reused by later calls; it is also the payload
	 * sent by sendSetupRequest.
	 */
	private Parameters m_parameters = null;
	private ServerParameters m_server;
	public static final String PASSWORD = "ABCDabcd";

	private boolean m_isNewFormatParametersFile = true;

	protected boolean isNewFormatParametersFile() {
		return m_isNewFormatParametersFile;
	}

	public void setNewFormatParametersFile(final boolean newFormat) {
		m_isNewFormatParametersFile = newFormat;
	}

	@Override
	protected void addValidArguments() throws PssInternalException {
		// Registers this driver's own arguments and then lets the base class add its arguments.
		getArguments().addValidArgument("parametersfile");
		getArguments().addValidArgument("parameter");
		super.addValidArguments();
	}

	public void doWork() throws PssInternalException {
		MainThread.setMainThread(false);
		preSetupActions();
		sendSetupRequest();
	}

	private void preSetupActions() throws PssInternalException {
		if (new CommunicationVerifier().isI3fpMachine(false)) {
			throw new InfraException(null, "this should be invoked on the server itself, not on i3 FocalPoint server");
		}
		checkParametersFileCollision();
		loadParameters();

		// Only the install code triggers the extra steps below; any other mode goes straight to
		// the setup request.
		final String mode = m_parameters.getParameterValue("setup-mode", true);

		if (mode.equals(FactorySetupMode.INSTALL.getCode())) {
			updateI3fpData();
			createSetupXmlFile();
			installListenerAndWait();
			updateCrypt();
			authenticateAndCheckPermissions();
		}
	}

	private void checkParametersFileCollision() throws PssInternalException {
		final String parametersFile = getArguments().getArgument("parametersfile", false);
		if (parametersFile == null) {
			return;
		}
		// The name is compared ignoring case, so "SETUP.XML" is also rejected; createSetupXmlFile
		// writes a file with that name.
		if (!parametersFile.equalsIgnoreCase("setup.xml")) {
			return;
		}
		throw new InfraException(null, "use a file name different than setup.xml");
	}

	private void loadParameters() throws PssInternalException {
		if (m_parameters == null) {
			m_parameters = getParameters(getArguments());
			// Runs only when the parameters are first built, so a reload keeps any earlier
			// setup-process value.
			m_parameters.setParameter("setup-process", new SetupProcessServer().getName());
		}
		// A fresh process is initialised from the current parameters on every call, so m_server
		// always reflects m_parameters.
		final SetupProcessServer process = new SetupProcessServer();
		process.init(m_parameters, null);
		m_server = new ServerParameters(process, "handle-server-machine-name", false);

		m_server.setOsFlavor(new LocalOsDetails().getOsFlavor());
	}

	private void updateI3fpData() throws PssInternalException {
		String i3fpName = m_parameters.getParameterValue("i3fp-server-machine-name", true);
		// Lowercasing makes the per-machine keys match. For example, "HostA" reads
		// "server-machine-port-hosta", and the physical name falls back to "hosta" when it is
		// absent.
		i3fpName = EnhancedString.lower(i3fpName);
		final int i3fpPort = m_parameters.getParameterValueAsInteger("server-machine-port-" + i3fpName, true);
		final String i3fpFullName = m_parameters.getParameterValueWithDefault("server-machine-physical-name-" + i3fpName, i3fpName);
		SiteConfigParms.manualUpdate(i3fpFullName, i3fpPort, m_server.getName());
	}

	public static void installListenerAndWait() throws PssInternalException {
		installBa();
		// The bind address is cleared between install and wait; checkFolder later passes
		// getLocalBindAddress to verifyListener.
		SiteConfigParms.clearLocalBindAddress();
		waitForListener();
	}

	private static void installBa() throws PssInternalException {
		final LocalOsDetails os = new LocalOsDetails();

		// With separator "/" and script extension "sh", this yields
		// "./infra/bin/psin_run_listener.sh elevated", which is relative to the current folder.
		final String installCommand = "." + os.getPathSeparator() + "infra" + os.getPathSeparator() + "bin" + os.getPathSeparator() + "psin_run_listener."
				+ os.getScriptExtension() + " elevated";

		try {
			final Command cmd = new Command(installCommand);
			cmd.run();
			// The output is read only so the command can complete; any failure, including a
			// failure to start, is wrapped with the command text.
			cmd.getAllResult();
		} catch (final Exception e) {
			throw new InfraException(e, "Failed installing listener (" + installCommand + ")");
		}
	}

	private static void waitForListener() throws PssInternalException {
		// Waits up to 120000 ms, that is two minutes, then confirms which folder the listener
		// serves.
		new ListenerStartupWait(null, false).waitForStartup(120000, false);
		checkFolder();
	}

	private static void checkFolder() throws PssInternalException {
		final int localPort = new PortsData().getProductPort("IN");
		final CommunicationVerifier verifier = new CommunicationVerifier();
		verifier.verifyListener(SiteConfigParms.getLocalBindAddress(), localPort);

		final String installedFolder = verifier.getFolder();
		final String requiredFolder = CommunicationRootFolder.getRootFolder();

		// A case-insensitive mismatch means some listener answered on the product port but serves
		// a different root folder.
		if (!installedFolder.equalsIgnoreCase(requiredFolder)) {
			throw new InfraException(null, "listener was supposed to be installed on folder (" + requiredFolder + ") but it is installed on folder("
					+ installedFolder + "). Make sure you don't have another existing listener on (" + installedFolder + ") that is using the same port.");
		}
	}

	private void createSetupXmlFile() throws PssInternalException {
		new SetupFileCliServer(m_server).create("setup.xml");
	}

	private void updateCrypt() throws PssInternalException {

		// Keys are extricated with the class password only when secured protocols are off; the
		// agent restart below happens either way.
		if (!m_server.getSecuredProtocols()) {
			extricateCrypt(PASSWORD);
		}

		// restart the local agent so the new keys are picked up
		final LocalInfraAgent agent = new LocalInfraAgent();
		agent.stop();
		// The cache is cleared while the agent is stopped, so streams built after the restart use
		// the current keys rather than cached ones.
		CryptStreamFactory.clearCache();
		agent.startAndWait(0, false);

	}

	public static void extricateCrypt(final String clearPassword) throws PssInternalException {
		final LocalOsDetails os = new LocalOsDetails();
		final String command = "." + os.getPathSeparator() + "infra" + os.getPathSeparator() + "bin" + os.getPathSeparator() + "psin_infra"
				+ os.getBinaryExtension();

		try {
			final Command install = new Command(new String[] { command, "-manual-extricate-crypt", clearPassword });
			install.run();
			final String stdout = install.getAllResult();
			// Success requires output that begins with "Done". The InfraException thrown here is
			// caught by the catch below and rewrapped as the generic failure.
			if (!stdout.startsWith("Done")) {
				throw new InfraException(null, "Extricate crypt command failed: " + stdout);
			}
		} catch (final Exception e) {
			throw new InfraException(e, "Failed extricate security keys.");
		}
	}

	private void sendSetupRequest() throws PssInternalException {
		m_parameters.setParameter("login-user-id", getUserId());
		m_parameters.setParameter("listener-running", true);

		m_parameters.setParameter("handle-server-machine-name", m_server.getName());
		// These per-server keys are suffixed with the server name, so the main host can tell which
		// machine's folder and OS flavor they describe.
		m_parameters.setParameter("server-machine-installation-folder-" + m_server.getName(), EnhancedFile.getCurrentFolder());
		m_parameters.setParameter("server-machine-flavor-" + m_server.getName(), new LocalOsDetails().getOsFlavor());

		Requestor requestor;
		final Boolean relay = m_server.getUseRelay(false);
		// A null relay flag counts as no relay, so the request goes directly to the registered
		// main host and port.
		if (relay != null && relay) {
			requestor = new Requestor("in-setup-simple", "/main");
		} else {
			requestor = new Requestor("in-setup-simple", MainRegistryDetails.getInstance().getMainHost(), MainRegistryDetails.getInstance().getMainPort());
		}

		requestor.addRequest("simple-setup", ParametersXml.toXml(m_parameters));
		final Element responses = requestor.sendRequests();
		// Any non-empty action-items text at this path in the response makes the CLI report that
		// action items were issued.
		if (new XmlFlat(responses).getElementText("response/action-items/selected/rowset/row/action-items").length() > 0) {
			CliLogger.infoActionItemsWereIssued();
		}

	}
}
