/*
 * Builds the full load request for one instance row. It reads the product's statistics tables from
 * the "pw" DDML definitions and the instance's table filters. A LoadRequest of the product's load
 * type collects one request per table, and the alarm's process parameters are then added as
 * attributes on the resulting queries element. Rows missing an instance name, server name or
 * instance id are logged and give null, and so does any exception on the way.
 */
package com.sydalia.pw.scheduler;

import com.sydalia.pw.common.TableFilterHolder;
import com.sydalia.pw.common.TableFilterTable;
import com.sydalia.pw.loader.LoadRequest;
import com.sydalia.pw.loader.LoadRequestorParameters;
import com.sydalia.shared.dbms.utils.InstanceParamsManager;
import com.sydalia.shared.ddml.DdmlFilesReader;
import com.sydalia.shared.ddml.tables.StatisticsTable;
import com.sydalia.shared.pw.InstanceServersController;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;

import java.sql.Connection;
import java.util.ArrayList;

import org.jdom.Document;
import org.jdom.Element;

public class MssqlLoadParams implements GeneralLoadParams{

    //m_alarmId identifies alarm.
    private int m_alarmId;

    private final static String SERVER_NAME = "SERVER_NAME";
    private final static String INSTANCE_ID = "INSTANCE_ID";
    private final static String INSTANCE_NAME = "INSTANCE_NAME";
    private final static String PRODUCT_CODE = "PRODUCT_CODE";

    public MssqlLoadParams(int alarmId) {
        this.m_alarmId = alarmId;
    }

    public Element getParameters(Connection conn, Element rowElement) {
        Element queriesElement = null;

        if (rowElement == null) {
            m_logger.severe("2000035", null, null);
            return null;
        }


        // PRODUCT_CODE is not checked; it is passed as read to the filter holder, the table lookup
        // and the load-type lookup.
        String instanceName = rowElement.getChildText(INSTANCE_NAME);
        String serverName = rowElement.getChildText(SERVER_NAME);
        String instanceId = rowElement.getChildText(INSTANCE_ID);
        String productCode = rowElement.getChildText(PRODUCT_CODE);

        if ((instanceName == null) || (serverName == null) || (instanceId == null)) {
            m_logger.severe("2000036", null, null);
            return null;
        }


        //generate queries for instance with instanceName and serverName on conn.
        try {
            int instId = Integer.parseInt(instanceId);
            // Filters are read through the caller's connection for this product and instance.
            TableFilterHolder tablesHolder = new TableFilterHolder(productCode, instId, conn);
            DdmlFilesReader dreader = DdmlFilesReader.getInstance("pw");
            ArrayList<StatisticsTable> tables = dreader.getStatisticsTablesOfProductForLoad(productCode);
            String loadType = LoadRequestorParameters.getLoadType(productCode);
            // The factory chooses the request kind from loadType and receives the whole table list
            // before any per-table request is added.
            LoadRequest lr = LoadRequest.loadRequestFactory(loadType, conn, instId, productCode, serverName, instanceName, tables);
            TableFilterTable table;
           for (int i = 0; i < tables.size(); i++) {
                StatisticsTable ddmlTable = tables.get(i);
                String tableName = ddmlTable.getName();
                // Each DDML table is paired with the filter stored under the same name, in the
                // DDML list order.
                table = tablesHolder.getFilterTableByName(tableName);
                lr.addCurrRequest(table, ddmlTable, loadType, productCode);
           }
           // Parameter attributes go onto the element the request built, only after every
           // per-table request has been added.
           queriesElement = lr.getQueries();
            Document params = InstanceParamsManager.getProcessParameters(m_alarmId, instId, true);
            Element paramsRow = params.getRootElement().getChild("rowset").getChild("row");
            LoadRequest.addParameteresAttributes(paramsRow, queriesElement);
            return queriesElement;

        } catch (Exception ex) {
            m_logger.log(Level.SEVERE, "2000037", null, null, ex);
            return null;
        }
    }

    private static Logger m_logger = LogService.loadLogger("com.sydalia.pw.scheduler", null, "PW", "FP", null, null, false, null, InstanceServersController.getInstance());
}
