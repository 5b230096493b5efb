/*
 * Turns one installations row into a load parameter element. The row is copied and renamed to
 * "queries", and the alarm's process parameters for the row's INSTANCE_ID are added as attributes.
 * A null row or any exception is logged and gives null.
 */
package com.sydalia.pw.scheduler;

import com.sydalia.pw.loader.LoadRequest;
import com.sydalia.shared.dbms.utils.InstanceParamsManager;
import com.sydalia.shared.pw.InstanceServersController;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;

import java.sql.Connection;

import org.jdom.Document;
import org.jdom.Element;

public class I4DB2SimpleParams implements GeneralLoadParams{
    /**
     * Alarm whose process parameters are fetched for each row.
     */
    private int m_alarmId;

    private final static String INSTANCE_ID = "INSTANCE_ID";

    /**
     * Initializes the alarm ID
     */
    public I4DB2SimpleParams(int alarmId) {
        this.m_alarmId = alarmId;
    }
    
    /* (non-Javadoc)
     * @see com.sydalia.pw.scheduler.GeneralLoadParams#getParameters(java.sql.Connection, org.jdom.Element)
     */
    public Element getParameters(Connection conn, Element rowElement) {
        if (rowElement == null) {
            m_logger.severe("2000035", null, null);
            return null;
        }

        // Cloning leaves the caller's row untouched while all its column children carry over into
        // the result.
        Element resultElement = (Element)rowElement.clone();
        resultElement.setName("queries");
        try {
            int instanceId = Integer.parseInt(rowElement.getChildText(INSTANCE_ID));
            Document params = InstanceParamsManager.getProcessParameters(m_alarmId, instanceId, true);
            // Only the first row of the first rowset is used; a missing rowset or row throws
            // inside the try, and the result becomes null.
            Element paramsRow = params.getRootElement().getChild("rowset").getChild("row");
            LoadRequest.addParameteresAttributes(paramsRow, resultElement);
            return resultElement;
        } catch (Exception ex) {
            m_logger.log(Level.SEVERE, "2000037", null, null, ex);
            return null;
        }
    }

    private static final Logger m_logger = LogService.loadLogger("com.sydalia.pw.scheduler", null, "PW", "FP", null, null, false, null, InstanceServersController.getInstance());
}
