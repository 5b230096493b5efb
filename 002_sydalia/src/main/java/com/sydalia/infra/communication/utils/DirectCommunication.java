package com.sydalia.infra.communication.utils;

import com.sydalia.infra.db.DbServer;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.communication.CommunicationConsts;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.ConfigFilesUpdater;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.xml.XmlAnswer;
import com.sydalia.shared.util.xml.XmlBuilderTraced;

import java.io.InputStream;

import org.jdom.Document;
import org.jdom.Element;

/**
 * gui apis for direct communication between servers
 *
 */
public class DirectCommunication {
	private DbServer m_dbServer;

	public DirectCommunication(DbServer dbServer) throws PssInternalException {
		m_dbServer=dbServer;
	}
/**
 *checking if server is ok for routing msgs(sending msgs from gui server to server)
 * @param toServer - the direct server that needs to be checked
 */
	public boolean checkDirectToServer(DbServer toServer) throws PssInternalException {
		//check on server that is in question
		ClientRequestor client = new ClientRequestor(
				"in-check-direct-communication",
				"/server_id/" + m_dbServer.getId());
		
		
		// Request body names the target server by name and port, addressed to this object's own
		// server through the service path.
		Element request = new Element("server");
		request.addContent(new Element("name").setText(toServer.getName()));
		
		request.addContent(new Element(
			"port").setText(Integer.toString(toServer.getPort())));
		
		ClientData send = new ClientData(new Document(request));

		// The reply comes back as XML; any error reported at any level of it is raised here,
		// before the flag is read.
		InputStream returned = client.sendAndReceive(send).getReturnedInputStream();
		Element root = new XmlBuilderTraced(returned).getRoot();
		XmlAnswer.checkNoErrorAllLevels(root);
		// A missing or non-"true" communication-ok child gives false, since Boolean parsing treats
		// anything but "true" (ignoring case) as false.
		return new Boolean(root.getChildText("communication-ok")).booleanValue();
	}
	
	/**
	 * disable direct routing to server.
	 * @throws PssInternalException 
	 */	
	public void disable() throws PssInternalException {
		// The text "disable" is the content handed to the config updater under the
		// "disable_direct_routing" key.
		InputStream ii = new EnhancedString("disable").getInputStream();
		ConfigFilesUpdater cfu = new ConfigFilesUpdater(ii,
			"disable_direct_routing");
			
		String configPath = new EnhancedFile(
			CommunicationConsts.PATH_RELATIVE_CONFIG).getStandardName(false, false);
			
		// The target must be set before handleServer, which applies the update for that server at
		// the resolved config path.
		cfu.setTarget(m_dbServer);
		cfu.handleServer(configPath);
	
	}
	
	
		
}
