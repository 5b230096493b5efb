/*
 * Reacts to instance install and uninstall notifications on the main server by updating alert node
 * combinations and replying with a progress text. The XML body is parsed from the input stream,
 * and notifications whose source product code is IN are ignored. UNINSTALL deletes the instance's
 * stored node combinations through a named database query, and INSTALL starts a background thread
 * that refreshes combinations. A missing or empty result becomes a 100 percent progress reply
 * written as UTF-8 bytes, while failures produce +FAIL-RESOURCE lines.
 */
package com.sydalia.alerts.settings.handlers;

import com.sydalia.alerts.settings.ScheduleNodesCombinationFromProxy;
import com.sydalia.alerts.settings.util.Utils;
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

public class AlertsInformerNotificationsServer implements ServerClassInterface {
	
	public static final String SERVICE_ID = "in-alerts-settings-instance-notification";

	public void serverClassFunction( ServerClassDataInterface clientData)  throws Exception {		

		// On any server other than the main one, the call returns without writing a reply.
		if (MainInformation.isMainServer() == false) {
			return;
		}
		// Marks the current thread as main-thread work while the notification is processed, and
		// the mark is cleared again after the reply is written.
		MainThread.setMainThread(true);

		String encoding = "UTF-8";
		String					progress	= null;
		InputStream				xmlStream	=  clientData.getInputStream();
					
		XmlBuilder xb = new XmlBuilder(xmlStream);
		Document xmlDoc = xb.getDocument();
		Element rootElement = xmlDoc.getRootElement();

		String productCode = rootElement.getChildText("source-product-code");
		if (productCode.equals("IN")) {
			progress = "";
		}
		else {
			String instanceId = rootElement.getChildText("source-instance-id");
			Element freeParameters = rootElement.getChild("free-parameters");
			String mode = rootElement.getChildText("mode");
	
			if (mode.equalsIgnoreCase("UNINSTALL")) {
				// For UNINSTALL the id comes from free-parameters/instance-id, replacing the
				// source instance id read above.
				instanceId = freeParameters.getChildText("instance-id");
				progress = removeInstanceSpecificSettings(instanceId);
			}
			else if (mode.equalsIgnoreCase("INSTALL")) {
				progress = refreshInstanceNodes(instanceId);
			}
	        else {
	                 // An unknown mode is only logged. Progress stays null, so the client still
	                 // receives the success reply below.
	                 Utils.getLogger().info("1002968", "Unexpected error: Illegal instruction for instance installation notification", new Object[0]);
	        }
		}
				
		if (progress == null || progress.equals("")) {
			progress = "+PROGRESS\n+100 100";
		}

		byte[] progressBytes = progress.getBytes(encoding);
		OutputStream client = clientData.getOutputStream();

		client.write(progressBytes);
		
		MainThread.setMainThread(false);				

	}
	
	/**
	 * Returns an empty string once the thread has started. Errors raised later inside the thread's
	 * run do not reach the reply, because only exceptions from creating or starting the thread are
	 * caught.
	 */
	private String refreshInstanceNodes(String instanceId) throws PssInternalException { 
		String rc = "";
		
		// Refresh node combinations in the background
		try {
		    ScheduleNodesCombinationFromProxy r = new ScheduleNodesCombinationFromProxy();
		    Thread t = new Thread(r);
		    t.start();
		} catch (Exception e) {
			Utils.getLogger().severe("1002967", "Failed to refresh nodes combinations after instance %s install / uninstall", new Object[] { instanceId }, e);
	        // The message keeps the %instance_id% placeholder, and the +PARAM line that follows
	        // supplies its value.
	        rc = "+FAIL-RESOURCE\n";
	        rc += "+11914:Failed to refresh nodes combinations after instance %instance_id% install / uninstall.\n";
	        rc += "+PARAM instance_id=" + instanceId + "\n";
		}
		
		return rc;
		
	}
	
	private String removeInstanceSpecificSettings(String instanceId) throws PssInternalException { 

		String rc = "";
		
		// This check comes first because Hashtable rejects null values, so a null id could not be
		// put into the query parameters. It fails with its own message instead.
		if (instanceId == null) {
			rc = "+FAIL-RESOURCE\n";
			rc += "+11921:Instance id for uninstall is null.\n";
	        
			return rc;
		}
		
      try {
		//Delete node combinations of current instance id
        Utils.getLogger().fine("Removing instance combinations");
		removeInstanceNodeCombinationsFromSchema(instanceId);
      }
      catch (PssInternalException e) {
        Utils.getLogger().severe("1002966", "Failed to delete special instance alerts settings for instance %s", new Object[] { instanceId }, e);

        rc = "+FAIL-RESOURCE\n";
        rc += "+11913:Failed to remove specific instance alerts settings for instance %instance_id%.\n";
        rc += "+PARAM instance_id=" + instanceId + "\n";
      }
      
	  return rc;
	}
	
	private void removeInstanceNodeCombinationsFromSchema(String instanceId) throws PssInternalException 
	{	
		Hashtable<String, String> parameters = new Hashtable<String, String>();
		parameters.put("INSTANCE_ID", instanceId);	
		// INSTANCE_ID is the only parameter given to the named query from in_alerts_settings.xml,
		// and the query object is not kept.
		new I3DbQuery("DeleteNodeCombinationsByInstanceId", "in_alerts_settings.xml", parameters);
	}

}
