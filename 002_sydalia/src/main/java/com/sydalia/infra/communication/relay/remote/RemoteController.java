/*
 * Reads the IN port from listener_ports.xml, writes it to port_IN.xml, and at start picks a
 * listener setup by machine role. On the i3fp machine it links a Listener and a
 * RelayListenerClientsDispatcher through one ListenerClients queue, each on its own thread; on
 * other machines it starts a RelayListener on the same port.
 */
package com.sydalia.infra.communication.relay.remote;

import com.sydalia.infra.communication.CommunicationLogger;
import com.sydalia.infra.communication.core.server.Listener;
import com.sydalia.infra.communication.core.server.ListenerClients;
import com.sydalia.infra.communication.relay.RelayLogger;
import com.sydalia.infra.setup.components.types.ProductCodeInfrastructure;
import com.sydalia.shared.util.communication.CommunicationConsts;
import com.sydalia.shared.util.communication.SiteConfigParms;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedList;

import org.jdom.Document;

public class RemoteController {

	private int m_serverPort;
	private LinkedList<Listener> m_listeners = null;
	private boolean m_daemon = false;
	private CommunicationLogger m_logger = null;

	private RelayListenerClientsDispatcher m_dispatcher = null;

	private void createPortFile(String port) {
		try {
			FileOutputStream fout = new FileOutputStream(CommunicationConsts.PATH_CONFIG + File.separator + "port_IN.xml");
			// The file records the port with a pid of 0; a write failure is only logged, so
			// construction goes on.
			String data = "<IN>\n<port>"+port+"</port>\n<pid>0</pid>\n</IN>\n";
			fout.write(data.getBytes("UTF-8"));
			fout.close();
		}
		catch (Exception exc) {
			RelayLogger.warning(1000059, null, exc);
		}
	}

	public RemoteController() throws PssInternalException {
		Document config = new XmlBuilder("./infra/listener/etc/listener_ports.xml").getDocument();
		String port = config.getRootElement().getChild("ports").getChild("IN").getChildText("port");
		createPortFile(port);
		// The port is parsed only after the file is written, so a non-numeric value is still
		// written to port_IN.xml before NumberFormatException ends the constructor.
		m_serverPort = Integer.parseInt(port);
	}

	public void startRemoteController() throws PssInternalException
	{
		if (new SiteConfigParms().isI3fpMachine())
		{
			//this is the main i3fp server
			ListenerClients queue = new ListenerClients();

			String productCode = new ProductCodeInfrastructure().getCode();
			// The logger is created on the first start only and reused on later calls.
			if (m_logger == null)
				m_logger = new CommunicationLogger(productCode);

			m_dispatcher = new RelayListenerClientsDispatcher(productCode, queue);
			Thread dispatherThread = new Thread(m_dispatcher,"CommunicationDispatcher(" + productCode + ")");
			// m_daemon is never set to true in this class, so the dispatcher and listener threads
			// are non-daemon and keep the JVM alive.
			dispatherThread.setDaemon(m_daemon);
			dispatherThread.start();

			m_listeners = new LinkedList<Listener>();            
			// The listener gets the same queue object as the dispatcher, which takes out the
			// clients the listener puts in.
			Listener listener = new Listener(productCode, m_serverPort, m_daemon, m_logger, queue); 
			m_listeners.add(listener);
			listener.start();
		}
		else
		{
			//not the i3fp machine: run the relay listener
			new RelayListener(m_serverPort).start();			
		}
	}
}
