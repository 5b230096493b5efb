/*
 * Changes the IN listener port of the local server. doWork stores the port and local name in
 * fields and refuses to run on the i3fp machine. It then stops the server's agents and updates
 * three places in order: setup.xml, a central record through an update-server-port request, and
 * ListenerPortsData. Finally it restarts the local infra agent and the agents. The helper methods
 * read the fields, so they must run only after doWork has set them.
 */
package com.sydalia.infra.cli.drivers.install.port;

import com.sydalia.infra.agents.core.Agents;
import com.sydalia.infra.cli.CliLogger;
import com.sydalia.infra.cli.drivers.ScriptDriver;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.setup.core.LocalInfraAgent;
import com.sydalia.shared.util.communication.ListenerPortsData;
import com.sydalia.shared.util.communication.SiteConfigParms;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;
import com.sydalia.shared.util.xml.XmlUtility;

import org.jdom.Element;

/**
 * Changes the IN port of the local server.
 * Not allowed on the FocalPoint machine.
 */
public class DriverPortChange extends ScriptDriver {

	/**
	 * Set at the start of doWork and read by updateFocal and updateListenerPorts and
	 * updateSetupFile.
	 */
	private String m_localServerName;
	private int m_localServerPort;
	
	@Override
	public void doWork() throws PssInternalException {

		m_localServerPort = getArguments().getArgumentAsInteger("port", true);

		SiteConfigParms siteParams = new SiteConfigParms();
		m_localServerName = siteParams.getLocalName();

		
		// This check runs before any agent is stopped, so a refused call changes nothing.
		if (siteParams.isI3fpMachine()) {
			throw new InfraException(null, "Replacing the FocalPoint port is not allowed.");
		}
		
		Agents agents = Agents.loadByServer(siteParams.getLocalDbServer(), true);
		agents.setIgnoreControlErrors(true);
		// Control errors are ignored, and the wait is bounded at 30000 ms.
		agents.stopAndWaitForStatusGuiWrapper(null, 30000L);

		updateSetupFile();
		updateFocal();
		updateListenerPorts();
		// stop the local infra agent twice, ignoring errors
		for (int i = 0; i < 2; i++) {
			try {
				new LocalInfraAgent().stop();
			} catch (Exception e) {
				CliLogger.getLogger().fine("ignoring error", e);
			}
		}

		new LocalInfraAgent().startAndWait(0L, false);
		
		// Agents are started only after the local infra agent has finished starting.
		agents.startAndWaitForStatusGuiWrapper(null, 30000L);
	}

	@Override
	protected void addValidArguments() throws PssInternalException {
		getArguments().addValidArgument("port");
		super.addValidArguments();
	}

	private void updateFocal() throws PssInternalException {
		Requestor requestor = new Requestor("in-main-simple-handler-with-user");

		Element data = new Element("root");
		// The request body is root containing server (the local name) and port (the new port as
		// decimal text).
		data.addContent(new Element("server").setText(m_localServerName));
		data.addContent(new Element("port").setText(String.valueOf(m_localServerPort)));

		requestor.addRequest("update-server-port", data);
		// send the requests as a non-main thread
		MainThread.setMainThread(false);
		requestor.sendRequests();
		MainThread.setMainThread(true);
		
	}

	private void updateListenerPorts() throws PssInternalException {
		ListenerPortsData listenerPorts = new ListenerPortsData();
		listenerPorts.updateProductPort("IN", m_localServerPort);
	}

	private void updateSetupFile() throws PssInternalException {
		Element setupXml = new XmlBuilder("infra/setup.xml").getRoot();
		// The descendant path uses backslash separators: listener-ports, then ports, then IN, then
		// port.
		Element infraPort = 
			XmlUtility.getDescendant(setupXml, "listener-ports\\ports\\IN\\port");
		infraPort.setText(String.valueOf(m_localServerPort));

		// The whole document is written back to the same path it was read from.
		new XmlPrinter(setupXml).print("infra/setup.xml");
	}
}
