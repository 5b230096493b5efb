/*
 * Creates a customized metric from a GUI request. absorb reads the request's attributes and child
 * texts, allocates a new indicator id, turns the reversed flag into threshold values and runs two
 * insert queries. buildResponse and prepareProxyRequestDocument then read that id back from the
 * ThreadLocal, so on any thread absorb must run before them or they see null. buildResponse looks
 * up the stored metric and adds one row to the response. distributeToProxies sends the request to
 * all proxies with an indicator_id attribute added.
 */
package com.sydalia.alerts.settings.handlers.metrics.settings;

import com.sydalia.alerts.settings.handlers.AlertsGUIRequestUpdateHandler;
import com.sydalia.alerts.settings.permissions.AlertsSettingsPermissionsVerifier;
import com.sydalia.alerts.settings.proxy.ProxyDistributor;
import com.sydalia.alerts.settings.util.Utils;
import com.sydalia.infra.message.entities.JaxbGetCustomizedMetricResponse;
import com.sydalia.infra.message.entities.JaxbRow;
import com.sydalia.infra.message.entities.JaxbRowset;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.Hashtable;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;

public class CreateCustomizedMetricHandler extends AlertsGUIRequestUpdateHandler {
    /**
     * Holds the id allocated by absorb separately for each thread, so a thread reads back only the
     * id it created; it stays null on a thread where absorb has not run.
     */
    private ThreadLocal<String> indicatorId = new ThreadLocal<String>();

    public boolean userHasPermission() throws com.sydalia.shared.util.exception.PssInternalException {
        return AlertsSettingsPermissionsVerifier.userHasAdministrativeExecutePermission(getUserId());
    }
    
    public void absorb(JaxbRowset responseRowset) throws PssInternalException {
        String technologyId = getRequestElement().getAttributeValue("technology_id");
        String isList = getRequestElement().getAttributeValue("is_list");
        String reversedThreshold = getRequestElement().getAttributeValue("reversed_threshold");
        String dataSource = getRequestElement().getAttributeValue("data_source");
        String indicatorName = getRequestElement().getChildText("indicator_name");
        String indicatorDescription = getRequestElement().getChildText("explanation");
        String programName = getRequestElement().getChildText("program");

        Hashtable<String, String> parameters = new Hashtable<String, String>();
        // The id is fetched once and stored, so the insert, the response lookup and the proxy
        // document all use the same value.
        String newIndicatorId = nextIndicatorId();
        indicatorId.set(newIndicatorId);
        // Keeps at most the first 1024 characters; for example a 1500-character explanation is cut
        // to 1024, while one of 1024 or fewer is left as is.
        if(indicatorDescription.length() > 1024) {
           indicatorDescription = indicatorDescription.substring(0, 1024); 
        }
        String criticalThreshold;
        String warningThreshold;
        // Only the exact text "true" selects the reversed case (critical 0, warning 1, flag Y);
        // any other value such as "TRUE" or "false" gives critical 2, warning 1, flag N.
        if (reversedThreshold.equals("true")) {
            criticalThreshold = "0";warningThreshold = "1";
            reversedThreshold = "Y";
        } else {
            reversedThreshold = "N";
            criticalThreshold = "2";warningThreshold = "1";
        }
        parameters.put("INDICATOR_ID", indicatorId.get());
        parameters.put("INDICATOR_NAME", indicatorName);
        parameters.put("TECHNOLOGY_ID", technologyId);
        parameters.put("INDICATOR_DESCRIPTION", indicatorDescription);
        parameters.put("IS_LIST", isList);
        parameters.put("DATA_SOURCE", dataSource);
        parameters.put("API", programName);
        parameters.put("REVERSED_THRESHOLD", reversedThreshold);
        parameters.put("WARNING_THRESHOLD", warningThreshold);
        parameters.put("CRITICAL_THRESHOLD", criticalThreshold);
        // The same parameter map feeds both inserts, with the metric inserted before its settings.
        new I3DbQuery("InsertCustomizedMetric", "in_alerts_settings.xml", parameters);
        new I3DbQuery("InsertCustomizedMetricSettings", "in_alerts_settings.xml", parameters);
    }

    /**
     * The new metric's id: the next free customized metric id.
     */
    protected String nextIndicatorId() throws PssInternalException {
        return Utils.getNextUDFMetricId();
    }

    public void buildResponse(JaxbRowset responseRowset) throws com.sydalia.shared.util.exception.PssInternalException {
        JaxbGetCustomizedMetricResponse row = new JaxbGetCustomizedMetricResponse();
        List<JaxbRow> rows = responseRowset.getRow();
        
        Hashtable<String, String> parameters = new Hashtable<String, String>();
        parameters.put("INDICATOR_ID", indicatorId.get());

        // Looks up the row just inserted, using the id this thread stored in absorb.
        I3DbQuery resultQuery = new I3DbQuery("GetCustomizedMetricResult", "in_alerts_settings.xml", parameters);
        // Moves to the first result row before any column is read; only that row is used.
        resultQuery.skipToNextRow();

        row.setGROUPID(resultQuery.getCurrentRowColumnValue("GROUP_ID"));
        row.setINDICATORID(resultQuery.getCurrentRowColumnValue("INDICATOR_ID"));
        row.setINDICATORNAME(resultQuery.getCurrentRowColumnValue("INDICATOR_NAME"));
        row.setINDICATORTYPE(resultQuery.getCurrentRowColumnValue("INDICATOR_TYPE"));
		// Adds exactly one row to the response per call.
		rows.add(row);    	
    }

    public void distributeToProxies() throws PssInternalException {
        ProxyDistributor.distributeToAllProxies(prepareProxyRequestDocument(), true);
    }
    
    protected Document prepareProxyRequestDocument() {
        Document proxyRequestDocument = prepareInitialProxyRequestDocument();
        Element request = proxyRequestDocument.getRootElement().getChild("request");
        List<Attribute> attributes = XmlUtility.getAttributeList(request.getAttributes());
        // Takes its value from the id stored by absorb on this thread and is added to the
        // attribute list taken from the request element.
        Attribute indicatorIdAttribute = new Attribute("indicator_id", indicatorId.get());
        attributes.add(indicatorIdAttribute);
        return proxyRequestDocument;
    }
}
