/*
 * Builds a bare "queries" element for one instance row, with host and instance attributes taken
 * from SERVER_NAME and INSTANCE_NAME. The alarm's process parameters for the row's instance are
 * added as further attributes. If reading them fails, the failure is logged and the element is
 * still returned with only host and instance.
 */
package com.sydalia.pw.scheduler;

import com.sydalia.pw.loader.LoadRequest;
import com.sydalia.shared.dbms.utils.InstanceParamsManager;
import com.sydalia.shared.pw.InstanceServersController;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.xml.XmlAnswer;

import java.sql.Connection;

import org.jdom.Document;
import org.jdom.Element;

public class MssqlSimpleParams implements GeneralLoadParams{
    
    //m_alarmId identifies alarm.
    private int m_alarmId;

    private final static String SERVER_NAME = "SERVER_NAME";
    private final static String INSTANCE_NAME = "INSTANCE_NAME";
    private final static String INSTANCE_ID = "INSTANCE_ID";

    public MssqlSimpleParams(int alarmId) {
        this.m_alarmId = alarmId;
    }

    public Element getParameters(Connection conn, Element rowElement) {
        Element queriesElement = null;

        if (rowElement == null) {
            m_logger.severe("2000035", null, null);
            return null;
        }
        
        // Parsed before the name checks and outside the try, so a missing or non-numeric
        // INSTANCE_ID throws NumberFormatException to the caller instead of returning null.
        int instanceId = Integer.parseInt(rowElement.getChildText(INSTANCE_ID));

        String instanceName = rowElement.getChildText(INSTANCE_NAME);
        String serverName = rowElement.getChildText(SERVER_NAME);

        if ((instanceName == null) || (serverName == null)) {
            m_logger.severe("2000036", null, null);
            return null;
        }
        queriesElement = new Element("queries");
        queriesElement.setAttribute("host", serverName);
        queriesElement.setAttribute("instance", instanceName);
        try {
            Document params = InstanceParamsManager.getProcessParameters(m_alarmId, instanceId, true);
            // The parameters answer is checked for errors before its row is read; a thrown
            // exception skips all parameter attributes.
            XmlAnswer.checkNoErrorAllLevels(params.getRootElement());
            
            Element paramsRow = params.getRootElement().getChild("rowset").getChild("row");
            LoadRequest.addParameteresAttributes(paramsRow, queriesElement);
        }catch(Exception ex){
            m_logger.severe("2000037", null, null, ex);
        }
        // Null is returned only for a null row or a missing name; a failed parameter lookup still
        // returns the element.
        return queriesElement;
    }

    private static Logger m_logger = LogService.loadLogger("com.sydalia.pw.scheduler", null, "PW", "FP", null, null, false, null, InstanceServersController.getInstance());
}
