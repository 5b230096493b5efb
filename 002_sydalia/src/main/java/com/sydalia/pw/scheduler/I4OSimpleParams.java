/*
 * Turns one instance row into a load parameter element. The row is cloned and renamed to
 * "queries", then given attributes from the alarm's process parameters for its INSTANCE_ID. A null
 * row or any failure on the way is logged and returns null.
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

public final class I4OSimpleParams implements GeneralLoadParams {

    //m_alarmId identifies alarm.
    private int m_alarmId;

    private final static String INSTANCE_ID = "INSTANCE_ID";

    /**
     * Initializes the alarm ID
     */
    public I4OSimpleParams(int alarmId) {
        this.m_alarmId = alarmId;
    }

    /**
     * Receives a row holding an InfraObject instance id and returns parameters for that instance.
     *
     * @param conn currently not used.
     * @param rowElement row holding the id of the InfraObject instance.
     */
    public Element getParameters(Connection conn, Element rowElement) {
        if (rowElement == null) {
            m_logger.severe("2000035", null, null);
            return null;
        }
        
        // Cloning keeps the caller's row unchanged and copies every column of the row into the
        // result.
        Element resultElement = (Element)rowElement.clone();
        resultElement.setName("queries");
        try {
            // A missing or non-numeric INSTANCE_ID fails parseInt; the catch logs it and returns
            // null.
            int instanceId = Integer.parseInt(rowElement.getChildText(INSTANCE_ID));
            Document params = InstanceParamsManager.getProcessParameters(m_alarmId, instanceId, true);
            // Only the first row of the first rowset is read; if either is absent the dereference
            // throws and the result is null.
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
