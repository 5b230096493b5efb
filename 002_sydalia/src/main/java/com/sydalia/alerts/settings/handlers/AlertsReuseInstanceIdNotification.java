/*
 * When an instance id is reused, moves instance-specific alert settings from the previous main
 * instance id to the new one, replying with a progress text on the main server only. Both ids are
 * read from free-parameters and passed to two named queries in in_alerts_settings.xml, first for
 * the settings and then for the actions.
 */
package com.sydalia.alerts.settings.handlers;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.communication.ServerClassInterface;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.main.MainInformation;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import org.jdom.Document;
import org.jdom.Element;

public class AlertsReuseInstanceIdNotification implements ServerClassInterface {

	public void serverClassFunction( ServerClassDataInterface clientData)  throws Exception {		

		// Servers other than the main one return with no reply.
		if (MainInformation.isMainServer() == false) {
			return;
		}
		MainThread.setMainThread(true);

		String encoding = "UTF-8";
		String					progress	= null;
		InputStream				xmlStream	=  clientData.getInputStream();
					
		XmlBuilder xb = new XmlBuilder(xmlStream);
		Document xmlDoc = xb.getDocument();
		Element rootElement = xmlDoc.getRootElement();

		Element freeParameters = rootElement.getChild("free-parameters");
		String instanceId = freeParameters.getChildText("instance-id");
		// A missing element yields null here, and Hashtable.put would then throw before either
		// query runs.
		String previousId = freeParameters.getChildText("previous-main-instance-id");
		
		changeAlertsTablesSettingsToNewInstanceId(instanceId, previousId);
				
		// This line is reached only after both queries return without throwing. Any exception from
		// them propagates out before a reply is written.
		progress = "+PROGRESS\n+100 100";

		byte[] progressBytes = progress.getBytes(encoding);
		OutputStream client = clientData.getOutputStream();

		client.write(progressBytes);
		
		MainThread.setMainThread(false);				

	}

	private void changeAlertsTablesSettingsToNewInstanceId(String instanceId, String previousId) throws PssInternalException 
	{	
		Hashtable<String, String> parameters = new Hashtable<String, String>();
		parameters.put("INSTANCE_ID", instanceId);	
		parameters.put("PREVIOUS_ID", previousId);	
		new I3DbQuery("reuseIntsnceIdSpecificInstanceSettings", "in_alerts_settings.xml", parameters);
		new I3DbQuery("reuseIntsnceIdSpecificInstanceSettingsActions", "in_alerts_settings.xml", parameters);
	}
}
