/*
 * Builds XML requests, sends them to a collector, and reads collector XML files from a server. The
 * two public send methods build a request element and pass it to the protected overload. That
 * overload wraps the element in a Document, picks an address for the host and returns the stream
 * from the reply. getCollectorFile works on its own, reading a file through FilesHandler and
 * parsing it with XmlBuilder.
 */
package com.sydalia.javaperf.j2c.rmi.plugin;

import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.communication.CommunicationException;
import com.sydalia.shared.util.communication.PortsData;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.io.IOException;
import java.io.InputStream;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Sends XML requests to the collector and reads collector configuration files.
 */
public class CollectorNotifierClient {



	private static final String COLLECTOR_NOTIFY_CODE = "je-collector-notify";
	/**
	 * Listener code used both for the local port lookup and as the last segment of the remote
	 * path.
	 */
	public static final String COLLECTOR_LISTENER_CODE = "JC";
	



	public static InputStream sendRequestToCollector(String requestId,String collectorHostName, String command) throws Exception {
		return sendRequestToCollectorWithParams(requestId, collectorHostName, command, null);
	}

	/**
	 * A null or empty paramsValues adds no param elements. With command "stop" and params
	 * {"a","b"}, the request element holds the command "stop", then param "a", then param "b", in
	 * array order.
	 */
	public static InputStream sendRequestToCollectorWithParams(String requestId, String collectorHostName, String command, String[] paramsValues) throws Exception {

		Element root = new Element("request");
		root.setAttribute("id",requestId);

		Element commandElem = new Element("command").setText(command);
		root.addContent(commandElem);
		
		if (paramsValues != null) {
			for (int i = 0; i < paramsValues.length; i++) {
				root.addContent(new Element("param").setText(paramsValues[i]));								
			}
		}
		
		return sendRequestToCollector(collectorHostName,root);
	}
	
	protected static InputStream sendRequestToCollector(String collectorHostName, Element requestRoot)
			throws PssInternalException, CommunicationException, JDOMException, IOException {

		Document notifyMsg = new Document(requestRoot);

		ClientData clientData = new ClientData(notifyMsg);
		ClientRequestor requestor = null;
		// Only the exact lowercase name, after trimming, takes the local branch; a null host name
		// throws here on trim.
		if ("localhost".equals(collectorHostName.trim())) {
			// A local collector is reached directly on its product port
			collectorHostName = "127.0.0.1";
			int port = new PortsData().getProductPort(CollectorNotifierClient.COLLECTOR_LISTENER_CODE);
			requestor = new ClientRequestor(COLLECTOR_NOTIFY_CODE, collectorHostName, port);
		} else {		
			// Other hosts are reached by path; for example, "srv1" gives "/server_n_code/srv1/JC".
			requestor = new ClientRequestor(COLLECTOR_NOTIFY_CODE, "/server_n_code/" + collectorHostName + "/" + CollectorNotifierClient.COLLECTOR_LISTENER_CODE);
		}

		
		clientData = requestor.sendAndReceive(clientData);

		InputStream inputStream = clientData.getReturnedInputStream();
		return inputStream;
	}


	
	public static Element getCollectorFile(String serverName, String instanceName, String fileName) throws Exception {
		Element rootElm = null;
		
		FilesHandler filesHandler = new FilesHandler(serverName);		
		String instrumentFilePath = "products/j2ee/config/" + instanceName + "/" + fileName;
		// A missing file gives a null result rather than an exception.
		if (filesHandler.fileExists(instrumentFilePath)) {
			String content = filesHandler.getFileContent(instrumentFilePath);

			XmlBuilder xmlBuilder = XmlBuilder.loadString(content);
			rootElm = xmlBuilder.getRoot();
		}
		
		return rootElm;
	}

}
