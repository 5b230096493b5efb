/*
 * Builds a "Parameters" element from one row. It always ends with INSTANCE_ID, INSTALLATION_ID and
 * RUN_TYPE children copied from the row, plus the alarm's process parameters for that instance as
 * attributes when they can be read. A null row, an unreadable instance id or a failed parameter
 * lookup is only logged. The element is still returned with whatever was set.
 */
package com.sydalia.pw.scheduler;

import com.sydalia.pw.loader.LoadRequest;
import com.sydalia.shared.dbms.utils.InstanceParamsManager;
import com.sydalia.shared.pw.InstanceServersController;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.xml.XmlAnswer;

import java.sql.Connection;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class PwJobParamsHandler implements GeneralLoadParams{

    private static Logger m_logger = LogService.loadLogger("com.sydalia.pw.scheduler", null, "PW", "FP", null, null, false, null, InstanceServersController.getInstance());
    
    // m_alarmId identifies alarm.
    private int m_alarmId;
    
    
    public PwJobParamsHandler(int alarmId) {
        m_alarmId = alarmId;
    }
    
    
    /**
     * The connection argument is not used here.
     */
    public Element getParameters(Connection connection, Element element) {
        m_logger.fine("starting getParameters method for com.sydalia.pw.scheduler.PwJobParamsHandler");
        Element params=new Element("Parameters");
        Element instance=new Element("INSTANCE_ID");
        Element install=new Element("INSTALLATION_ID");
        Element runType=new Element("RUN_TYPE");
        
        try {
            XMLOutputter out = new XMLOutputter();
            m_logger.fine("Parameteres Passed from PW:\n "+out.outputString(element));
            Element rowsetE = element;
            if (rowsetE!=null) {
               instance.setText(rowsetE.getChildText("INSTANCE_ID"));
               install.setText(rowsetE.getChildText("INSTALLATION_ID")); 
               runType.setText(rowsetE.getChildText("RUN_TYPE"));
               
               // This inner try keeps a failed parameter lookup from skipping the rest, so the
               // copied child values are kept.
               try {
                   int instanceId = Integer.parseInt(rowsetE.getChildText("INSTANCE_ID"));
                   Document instanceParams = InstanceParamsManager.getProcessParameters(m_alarmId, instanceId, true);
                   XmlAnswer.checkNoErrorAllLevels(instanceParams.getRootElement());
                   // Both null checks let an answer without a rowset or row pass with no
                   // attributes instead of throwing.
                   if (instanceParams.getRootElement().getChild("rowset") != null){
                	   if (instanceParams.getRootElement().getChild("rowset").getChild("row") != null){
                           Element paramsRow = instanceParams.getRootElement().getChild("rowset").getChild("row");
                           LoadRequest.addParameteresAttributes(paramsRow, params, true);
                       }
                   }
               }catch(Exception ex){
                   m_logger.severe("2000037", null, null, ex);
               }
            } else {
                m_logger.warning("2000036", null, null);
            }
        }
        catch (Exception e) {
            m_logger.log(Level.SEVERE, "2000039", null, null, e);            
        }
        
        // The three children are appended even for a null row, so the reply always holds them,
        // empty in that case.
        params.addContent(instance);
        params.addContent(install);
        params.addContent(runType);
        
        // The reply is only serialized when FINE logging is on.
        if(m_logger.isLoggerLevelEnabled(Level.FINE))
        {
        	XMLOutputter out = new XMLOutputter();
        	m_logger.fine("The response:\n"+out.outputString(params));
        	m_logger.fine("finishing getParameters method for com.sydalia.pw.scheduler.PwJobParamsHandler < " + params.toString() + " > ");
        }
        return params;
    }

}
