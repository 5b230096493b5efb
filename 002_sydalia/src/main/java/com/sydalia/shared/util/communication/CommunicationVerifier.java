/*
 * Checks whether remote endpoints answer the listener protocol by sending a PING payload through
 * ClientRequestor and inspecting the reply. The verify methods throw a CommunicationException when
 * the reply is missing, malformed or does not start with PONG. The is and can methods wrap them
 * and turn any exception into false. sendPingRequest stores the text after PONG for getFolder, and
 * checkListenerId stores the listener's i3fp answer for isI3FP. Both values therefore depend on an
 * earlier verifyListener or verifyI3FP call on this instance, and isI3FP needs one made with
 * pingOnly false.
 */
package com.sydalia.shared.util.communication;

import com.sydalia.infra.communication.CommunicationLogger;
import com.sydalia.infra.db.DbServer;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.streams.EnhancedInputStream;
import com.sydalia.shared.util.xml.XmlAnswer;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlBuilderTraced;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.jdom.Document;
import org.jdom.Element;

public class CommunicationVerifier {
	/**
	 * Upper bound on the bytes of a ping reply that are read; a longer reply is cut at this size
	 * before the PONG check.
	 */
	private static final int MAX_LEN = 1000;

	private String m_pingResultFolder;
	private boolean m_isI3FP;
	/**
	 * Handed to every ping requestor; it stays null until setEncrytionFolder is called.
	 */
	private String m_encryptionFolder = null;
	/**
	 * Set only by isAgentUp and not cleared by later successful checks.
	 */
	private Throwable m_lastError;
	
	public void setEncrytionFolder(String folder) {
		m_encryptionFolder = folder;
	}

	/**
	 * Any exception from verifyGetToI3FP, including network errors, yields false and the cause is
	 * discarded.
	 */
	public static boolean canGetToI3FP(String remoteServerFullName, int port) throws CommunicationException {
		try {
			verifyGetToI3FP(remoteServerFullName, port);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static void verifyGetToI3FP(String remoteServerFullName, int port) throws PssInternalException {
		InputStream in;
		try {
			in = new ByteArrayInputStream("PING".getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new CommunicationException("encoding problem", e);
		}
		ClientData data = new ClientData(in);

		// Uses the in-ping-i3fp request type, whose reply is parsed as XML rather than compared
		// with PONG.
		ClientRequestor req = new ClientRequestor("in-ping-i3fp", remoteServerFullName, port);
		data = req.sendAndReceive(data);
		try {
			Element result = new XmlBuilderTraced(data.getReturnedInputStream()).getRoot();
			XmlAnswer.checkNoErrorAllLevels(result);
		} catch (Exception e) {
			// Any parse failure or error element in the reply is reported as error 17624, with
			// server and port as parameters.
			CommunicationException communicationException = new CommunicationException("server " + remoteServerFullName + " cannot connect to i3 FocalPoint", e);
			communicationException.setErrorNumber(17624);
			communicationException.setParameter("server", remoteServerFullName);
			communicationException.setParameter("port", port);
			throw communicationException;
		}
	}

	public void verifyI3FP() throws PssInternalException {
		SiteConfigParms site = new SiteConfigParms();
		// Takes the address and port from site configuration and pings without encryption.
		sendPingRequest(site.getI3FPServerAddress(), site.getI3FPServerPort(), false);
	}

	public boolean isI3fpUp() throws PssInternalException {
		SiteConfigParms site = new SiteConfigParms();
		return isListenerUp(site.getI3FPServerAddress(), site.getI3FPServerPort());
	}

	public boolean isListenerUp(DbServer server) throws PssInternalException {
		return isListenerUp(server.getFullName(), server.getPort());
	}

	public boolean isListenerUp(String serverFullName, int port) throws PssInternalException {
		try {
			verifyListener(serverFullName, port);
			return true;
		} catch (Exception e) {
			new CommunicationLogger("IN").logFine("listener (" + serverFullName + ":" + port + ")is down", e);
			return false;
		}
	}

	public void verifyListener(DbServer server) throws PssInternalException {
		verifyListener(server.getFullName(), server.getPort());
	}
	
	public void verifyListener(String serverFullName, int port) throws PssInternalException {
		// Defaults to ping only without an encryption requirement, so the i3fp flag is left
		// unchanged.
		verifyListener(serverFullName, port, true, false);
	}
	
	/**
	 * ensureSameEncryption becomes the requestor's encrypt flag, and the listener id check runs
	 * only after the ping has succeeded.
	 */
	public void verifyListener(String serverFullName, int port, boolean pingOnly, boolean ensureSameEncryption) throws PssInternalException {
		sendPingRequest(serverFullName, port, ensureSameEncryption);
		if (!pingOnly) {
			checkListenerId(serverFullName, port);
		}
	}

	public boolean isAgentUp(String agentAlias) {
		try {
			verifyAgentUp(agentAlias);
			return true;
		} catch (Exception e) {
			m_lastError = e;
			new CommunicationLogger("IN").logFine("check agent status returned error", e);
			return false;
		}
	}

	public Throwable getLastError() {
		return m_lastError;
	}


	public void verifyAgentUp(String agentAlias) throws CommunicationException {
		verifyAgentUp(agentAlias, null);
	}
	
	public void verifyAgentUp(String agentAlias, Integer connectTimeOut) throws CommunicationException {
		try {
			ClientRequestor requestor = new ClientRequestor("in-ping-pong", agentAlias);
			verifyAgentUp(requestor, connectTimeOut);			
		} catch (Exception e) {
			// Wraps every failure, including a reply that does not start with PONG, in an
			// exception naming the alias.
			throw new CommunicationException("agent (" + agentAlias + ") is down", e);
		}		
	}
	
	public boolean isLocalProductUp(String productCode) {
		try {
			// Takes the port from PortsData and the host from the local bind address, so this
			// probes only products on this machine.
			int port = new PortsData().getProductPort(productCode);
			ClientRequestor requestor = new ClientRequestor("in-ping-pong", SiteConfigParms.getLocalBindAddress(), port);
			verifyAgentUp(requestor);
			return true;
		} catch (Exception e) {
			new CommunicationLogger("IN").logFine("check agent status returned error", e);
			return false;
		}
		
	}
	
	private void verifyAgentUp(ClientRequestor requestor) throws PssInternalException, IOException {
		verifyAgentUp(requestor, null);
	}
	
	/**
	 * Sends PING with a 30000 timeout and reads the whole reply as text; when connectTimeOut is
	 * null the requestor keeps its own connect timeout.
	 */
	private void verifyAgentUp(ClientRequestor requestor, Integer connectTimeOut) throws PssInternalException, IOException {
		String ping = "PING";
		ClientData data = new ClientData(new ByteArrayInputStream(ping.getBytes("UTF-8")));
		
		requestor.setTimeout(30000);
		if (connectTimeOut != null) {
			requestor.setConnectTimeOut(connectTimeOut);
		}
		data = requestor.sendAndReceive(data);

		EnhancedInputStream ein = new EnhancedInputStream(data.getReturnedInputStream());
		String result = ein.loadToString();
		if (!result.startsWith("PONG")) {
			throw new CommunicationException("listener is not i3 listener. ping result is " + "(" + result + ")");
		}
		
	}

	private void sendPingRequest(String serverFullName, int port, boolean encrypt) throws PssInternalException {
		String ping = "PING";
		ClientData data;
		try {
			data = new ClientData(new ByteArrayInputStream(ping.getBytes("UTF-8")));
		} catch (UnsupportedEncodingException e) {
			throw new CommunicationException("encoding problem", e);
		}

		ClientRequestor requestor = new ClientRequestor("in-ping-pong", serverFullName, port);
		requestor.setTimeout(30000);
		requestor.setEncrypt(encrypt);
		requestor.setEncryptionFolder(m_encryptionFolder);
		data = requestor.sendAndReceive(data);

		InputStream in = data.getReturnedInputStream();

		// Reads into a fixed buffer until end of stream or until MAX_LEN bytes arrive; for
		// example, reads of 4 and then 12 bytes leave got 16 and left 984.
		byte[] buffer = new byte[MAX_LEN];
		int n = 0;
		int got = 0;
		int left = buffer.length;
		try {
			while ((n = in.read(buffer, got, left)) != -1) {
				got += n;
				left -= n;
				if (left <= 0)
					break;
			}
			in.close();
		} catch (IOException e) {
			throw new CommunicationException("io error during result - might be port is busy", e);
		}

		// new String without a charset decodes with the platform default charset.
		String result = new String(buffer, 0, got);
		if (!result.startsWith("PONG")) {
			throw new CommunicationException("the port is busy (got a result that was different from " + "PONG" + ". result was(" + result + ") )");
		}
		// the rest of the answer after the PONG word is the remote folder
		m_pingResultFolder = result.substring(4);
	}

	private void checkListenerId(String serverFullName, int port) throws PssInternalException {
		// Sends an unencrypted XML request with id check and expects the reply root to have an
		// is-i3fp child.
		Document request = new Document(new Element("request").setAttribute("id", "check"));
		ClientData data = new ClientData(request);
		ClientRequestor requestor = new ClientRequestor("in-check-listener-id", serverFullName, port);
		requestor.setEncrypt(false);
		data = requestor.sendAndReceive(data);

		String allData = null;
		String result;
		try {
			allData = new EnhancedInputStream(data.getReturnedInputStream()).loadToString();
			Element root = XmlBuilder.loadString(allData).getRoot();
			// A missing is-i3fp child makes getText throw here, and the catch turns that into a
			// CommunicationException that includes the raw reply.
			result = root.getChild("is-i3fp").getText();
		} catch (Exception e) {
			String error = "error during building xml result - might be port is busy.";
			if (allData != null) {
				error += ". received data is \n" + allData;
				
			}
			throw new CommunicationException(error, e);
		}
		// Only the exact text 0 means not i3fp; any other text sets the flag to true.
		if (result.equals("0")) {
			m_isI3FP = false;
		} else {
			m_isI3FP = true;
		}
	}

	public String getFolder() {
		return m_pingResultFolder;
	}

	public boolean isI3FP() {
		return m_isI3FP;
	}

	/**
	 * Without i3fp.xml under the config path the server is treated as new and the caller's default
	 * is returned; otherwise site configuration decides.
	 */
	public boolean isI3fpMachine(boolean defaultForNewServer) throws PssInternalException {
		String filePath = CommunicationConsts.PATH_CONFIG + File.separator + "i3fp.xml";
		if (!new File(filePath).exists()) {
			return defaultForNewServer;
		} else {
			SiteConfigParms siteConfigParms = new SiteConfigParms();
			if (siteConfigParms.isI3fpMachine())
				return true;
			else
				return false;
		}
	}

}
