package com.sydalia.infra.communication.relay.install;

import com.sydalia.infra.communication.relay.RelayLogger;
import com.sydalia.infra.communication.relay.i3fp.I3FPRelay;
import com.sydalia.infra.db.DbServer;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.communication.CommunicationConnectException;
import com.sydalia.shared.util.communication.CommunicationVerifier;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.streams.EnhancedInputStream;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.time.EnhancedTime;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * this code is executed to control a relay to a remote server
 */
public class RemoteServer {
	private DbServer m_server;

	public RemoteServer(DbServer server)
	throws PssInternalException {
		m_server = server;
	}

	/**
	 * 1. issue in-relay-install  <--------exception may occur here
	 * 2. start local relay
	 * 3. try to connect to server
	 * 4. connect from server to main i3fp with ping				|
	 */
	public void updateToRelay() throws PssInternalException {
		// Unlike RelayProxy, the install message is sent before the local relay starts.
		sendRequestToSwitch("in-relay-install");
		new I3FPRelay(m_server.getFullName(), m_server.getPort()).start();
		tryToConnectToServer("install");
		//as we get here we know the server can connect to our i3fp relay
		checkServerCanGetToI3FP();                
	}
    
	/**
	 * 1. issue in-relay-rollback to server <--------exception may occur here
	 * 2. stop local relay
	 * 3. try to connect to server
	 */
	public void rollbackRelay() throws PssInternalException {
		sendRequestToSwitch("in-relay-rollback");
		I3FPRelay.stopServer(m_server.getFullName());
		tryToConnectToServer("rollback");
	}
    
	/**
	 * i will allow 3 pings, 5 seconds apart, for server to give the green lamp
	 */
	private void checkServerCanGetToI3FP() throws PssInternalException {
		// There are up to 3 attempts with 2 sleeps of 5 s between them, about 10 s plus ping time,
		// before the last failure is rethrown.
		int currTry = 1;
		while (true) {
			try {
				checkServerCanGetToI3FPOnce();
				return;
			}
			catch (InfraException infraExc) {
				if (currTry >= 3) {
					throw infraExc;
				}
				EnhancedTime.sleep(5000); //sleep 5 seconds between each ping
			}
			currTry++;
		}
	}

	private void checkServerCanGetToI3FPOnce() throws PssInternalException {
		String result;
		try {
			// The reply passes if it contains "success" or its upper-case form anywhere.
			// Mixed-case forms such as "Success" fail.
			ClientData cd = new ClientData(new ByteArrayInputStream("dummy".getBytes("UTF-8")));
			ClientRequestor cr = new ClientRequestor("in-ping-i3fp" ,
					m_server.getFullName(), m_server.getPort());
			cd = cr.sendAndReceive(cd);
			result = new EnhancedInputStream(cd.getReturnedInputStream()).loadToString();
		}
		catch(Exception exc) {
			throw new InfraException(exc, "error trying to findout if server can get to i3 FocalPoint");
		}

		RelayLogger.fine("result from ping i3fp is: (" + result + ")");
		String success = "success";
		if (result.indexOf(success) == -1 && 
				result.indexOf(EnhancedString.upper(success)) == -1) {
			throw new InfraException(null, "server (" + m_server.getName() + ") cannot connect to i3 FocalPoint");
		}
	}

	//simply loop and make sure the server succeeded in starting the listener
	//on timeout we get exception
	private void tryToConnectToServer(String operation) throws PssInternalException {
		// The window is 300000 ms, with one listener check after each 5 s sleep, so about 60
		// checks.
		long until = System.currentTimeMillis() + 5 * 60000;//5 minutes
		while(System.currentTimeMillis() < until) {
			EnhancedTime.sleep(5000);
			if (new CommunicationVerifier().isListenerUp(m_server.getFullName(), m_server.getPort())) {
				return;
			}
		}
		throw new InfraException(null, "relay " + operation + " on server (" + m_server.getName() + 
				") failed, listener did not start");
	}

	private void sendRequestToSwitch(String switchMessageCode) throws PssInternalException {
		try {
			ClientData cd = new ClientData(new ByteArrayInputStream("dummy".getBytes("UTF-8")));
			ClientRequestor cr = new ClientRequestor(switchMessageCode ,
					m_server.getFullName(), m_server.getPort());
			cd = cr.sendAndReceive(cd);

			//wait for server to send data, or close the socket
			InputStream in = cd.getReturnedInputStream();
			// This drains the reply until the server sends data or closes the socket, so the
			// request has been taken before the method returns.
			new EnhancedInputStream(in).copyTo(null);
		}
		catch (Exception exc) {
			// Only a connect failure is fatal. Other errors are logged, because the server may
			// close the socket while its listener is stopped.
			if (CommunicationConnectException.isConnectError(exc)) {
				throw new InfraException(exc, "cannot connect to server (" + m_server.getFullName() + ")");
			}
			else {
				RelayLogger.fine("This exception might happen since we stop the listener", exc);
			}
		}
	}
}
