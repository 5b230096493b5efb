package com.sydalia.pulse.pushMetrics.loader;

import com.sydalia.infra.sts.core.i3fp.loader.StsLoaderInternal;
import com.sydalia.pulse.pulsepoint.XmlMessage;
import com.sydalia.pulse.pushMetrics.Metric;
import com.sydalia.pulse.pushMetrics.StsAlertsLogger;
import com.sydalia.shared.pw.SliceSizeDataManager;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.sts.StsEntryProperties;
import com.sydalia.shared.util.time.I3Time;

import java.util.ArrayList;
import java.util.List;

/**
 * This Class is the loader which collects metadata and use it to know if the 
 * collected slice is actual and suited for alert firing.
 * 
 * Including :
 *          Create an alert matrix that reprents each node from the slice.
 *          And checks for the highest level alert in the sts to use it for the
 *          xml.
 */
public class StsLoaderAlerts extends StsLoaderInternal 
{
    //Metric summary by the related metadata info
    private String m_metricId;
    private String m_entityId; 
    private long m_sliceStartTime;
    private long m_collectorSliceSize;
    
    Metric m_metric;//Metric object from the pull alert list
    private int m_maxAlert = 0; //maximum alert from the sts (Green if seen nothing).
    /**
     * Decided once per load by calcSampleIsActual; when false, addRow keeps no rows and m_maxAlert
     * stays 0.
     */
    private boolean m_shoudFireAlertFromTimesAspect = true; //false if the slice is old data
    private List<AlertRow> m_allRows = new ArrayList<AlertRow>(); 
    private SliceSizeDataManager m_sliceSizeDataManager = null;
    
    /**
     * @param properties
     * @param columns
     * @throws PssInternalException
     */
    public StsLoaderAlerts(StsEntryProperties properties, String[] columns) throws PssInternalException 
    {
        super(false);
        // Must precede the slice-size lookup below, which reads from this manager.
        m_sliceSizeDataManager = SliceSizeDataManager.getInstance();
        //the metric id follows a 7 character table name prefix
        m_metricId = properties.getTableName().substring(7);
        m_entityId = Integer.toString(properties.getEntityId());
        m_sliceStartTime = properties.getTimeslice();
        // Slice size in seconds, looked up by entity; code below multiplies it by 1000 to add it
        // to the millisecond slice start.
        m_collectorSliceSize = m_sliceSizeDataManager.getSliceSize(Integer.parseInt(m_entityId));
        //Extract the metric from the pull alerts list.
        m_metric = PullAlertsManager.getPullAlertsManager().getMetricFromMetricsList(m_metricId, m_entityId);
        // Must follow the m_metric lookup, since the check reads the metric's last sample time.
        m_shoudFireAlertFromTimesAspect = calcSampleIsActual();
        StsAlertsLogger.getLoader().fine("New load is started, with the following parameters: m_metricId - " + m_metricId
            + ", m_entityId - " + m_entityId + ", m_sliceStartTime - " + m_sliceStartTime
            + ", m_stsTimeslice - " + m_collectorSliceSize
            + ", m_shoudFireAlertFromTimesAspect - " + m_shoudFireAlertFromTimesAspect);
    }

    /**
     * Verify that the sts time is actual and above the metric last time it called.
     * @return The time check result
     */
    private boolean calcSampleIsActual()
    {
        long lastSampleTime = m_metric.getLastSampleTime();
        long currenti3Time = I3Time.getTime();
        // A slice older than the metric's last sample is stale. Equal times are still accepted.
        if( m_sliceStartTime < lastSampleTime )
        {
            StsAlertsLogger.getLoader().fine("Time is not actual. " 
                    + "sliceStartTime: " + m_sliceStartTime + " and lastSampleTime: " + lastSampleTime  
                    + " for all coming rows. " 
                    + "metric: " + m_metric.getMetricId()+ "entity: " + m_metric.getEntityId());
            return false;
        }
        // Rejects slices that started three or more slice lengths ago. With a 60 second slice the
        // cutoff is now minus 180000 ms, inclusive.
        if( m_sliceStartTime <= (currenti3Time-(3*m_collectorSliceSize*1000) ) )
        {
            StsAlertsLogger.getLoader().fine("Time is not actual. " 
                    + "sliceStartTime: " + m_sliceStartTime + " and currenti3Time: " + currenti3Time  
                    + " for all coming rows. "
                    + "metric: " + m_metric.getMetricId()  + "entity: " + m_metric.getEntityId());
            return false;
        }
        StsAlertsLogger.getLoader().fine("Time is actual. " 
                + "sliceStartTime: " + m_sliceStartTime + " and currenti3Time: " + currenti3Time  
                + " for all coming rows. "
                + "metric: " + m_metric.getMetricId() + "entity: " + m_metric.getEntityId());              
        return true;
    }
    
    /**
     * Create a row that keep the alert for each node row from the comming sts slice.
     * Then check for the highest alert
     * @param data The metric content.
     */
    public void addRow(String[] data) throws PssInternalException 
    {
        StsAlertsLogger.getLoader().fine("row for metric: " + m_metric.getMetricId() + "entity: " + m_metric.getEntityId() + " ::: " +  getArrayString(data));
        //If all checks are ok for new slice.
        if( m_shoudFireAlertFromTimesAspect )
        {
            // Row value, alert and identifiers are all read through m_metric when the row is
            // built.
            AlertRow aRow = new AlertRow( data );
            // Tracks the highest row alert; with no rows it stays 0.
            if( aRow.getRowAlert() > m_maxAlert )
                m_maxAlert = aRow.getRowAlert();

            m_allRows.add( aRow );
        }
    }

    /**
     * Util method to print the content of the arrays.
     * @param data The array content to print.
     * @return The string that was created.
     */
    private String getArrayString( String[] data )
    {
        String s = "";
        for ( int i = 0; i < data.length; i++ ) 
        {
            s += "index[" + i + "]: " + data[i] + " ";
        }
        return s;
    }
    
    /**
     * Fire the alert of the metric with the created xml message.
     */
    public void commitRows() throws PssInternalException 
    {
        boolean isAlerted = false;
        // Only alert levels 1 and 2 count as alerted; 0 and any other value give false.
        if ( m_maxAlert == 2 
                || m_maxAlert == 1) 
        {
            isAlerted = true;
        }
        // Fires only for an actual slice; a stale slice produces no message.
        if ( m_shoudFireAlertFromTimesAspect )
            m_metric.fireAlert(getRequestToFocalXmlProtocol(), m_sliceStartTime, m_collectorSliceSize, isAlerted);
    }

    /**
     * Creates the xml message
     * @return an xml message for the focal
     * @throws PssInternalException if problem creating XML
     */
    private String getRequestToFocalXmlProtocol() throws PssInternalException
    {
        String xmlMain = "<request id=\"22\" node_id=\"@NODEID\" " +
        "instance_id=\"@INSTANCEID\" indicator_id=\"@INDID\" sample_reason=\"@REASON\" " +
        "value=\"@VALUE\" alert=\"@ALERT\" is_list=\"@IFLIST\" " +
        "total_items=\"@ITEMS\" sample_range_start_time=\"@RANGESTART\" " +
        "sample_range_end_time=\"@RANGEEND\" actual_sample_time=\"@ACTUALSAMPLE\" is_parent=\"@ISPARENT\"";

        // get the number of items (number of rows) in the pull alerts.
        int itemsCount = m_allRows.size();

        // The node id is the entity id with "8" prepended, e.g. entity 15 gives "815".
        xmlMain = XmlMessage.repParam(xmlMain, "@NODEID", "8" + m_entityId );
        xmlMain = XmlMessage.repParam(xmlMain, "@INSTANCEID", m_entityId);
        xmlMain = XmlMessage.repParam(xmlMain, "@INDID", m_metricId);  
        xmlMain = XmlMessage.repParam(xmlMain, "@REASON", "SCH" );  
        // Called before the list check below; for a non-list metric it throws unless exactly one
        // row was kept, including when the slice was stale and no rows were kept.
        xmlMain = XmlMessage.repParam(xmlMain, "@VALUE", getValueOfThisSample() );
        xmlMain = XmlMessage.repParam(xmlMain, "@ALERT", m_maxAlert );    
        xmlMain = XmlMessage.repParam(xmlMain, "@IFLIST", m_metric.getIsList() ? "Y" : "N" );    
        xmlMain = XmlMessage.repParam(xmlMain, "@ITEMS", itemsCount );    
        xmlMain = XmlMessage.repParam(xmlMain, "@RANGESTART", m_sliceStartTime );
        // End of range is start plus slice size in milliseconds, e.g. start 1000000 with a 60
        // second slice gives 1060000.
        xmlMain = XmlMessage.repParam(xmlMain, "@RANGEEND", m_sliceStartTime + (m_collectorSliceSize*1000)  );            
        // Unlike the green message, the actual sample time here is the range end, not the start.
        xmlMain = XmlMessage.repParam(xmlMain, "@ACTUALSAMPLE", m_sliceStartTime + (m_collectorSliceSize*1000)  );
        xmlMain = XmlMessage.repParam(xmlMain, "@ISPARENT", "N" );          

        //add the breakdown counters
        if ( m_metric.getNumberOfBreakDownValues() != 0 ) {
            // Appended after all placeholders are replaced, so it is not subject to repParam
            // substitution.
            xmlMain += " number_of_breakdown_values=\"" + m_metric.getNumberOfBreakDownValues() + "\" ";
        }

        String xmlOut = "";
        // Non-list metrics and empty lists close the request element at once with no item
        // children.
        if ( !m_metric.getIsList() || itemsCount == 0) {
            xmlOut = xmlMain + "/>";
        } else {
            xmlOut = xmlMain + ">";
            //Get all the alerted rows for the xml
            for (AlertRow aRow : m_allRows) {
                xmlOut += aRow.getXmlForFocal();        
            }
            xmlOut += "</request>";
        }

        // The request is always wrapped in a single POINT root element.
        xmlOut = "<root name=\"POINT\" is_parent=\"N\">" + xmlOut + "</root>";
        
        return xmlOut;
    }

    /**
     * The same as getRequestToFocalXmlProtocol just for green value
     * @return an xml message for the focal
     * @throws PssInternalException if problem creating XML
     */
    public static String getGreenRequestToFocalXmlProtocol(String entityId, String metricId, boolean isList, 
            long sliceStartTime, long stsTimeslice, int numberOfBreakDownValues)
            throws PssInternalException
            {
        String xmlMain = "<request id=\"22\" node_id=\"@NODEID\" " +
        "instance_id=\"@INSTANCEID\" indicator_id=\"@INDID\" sample_reason=\"@REASON\" " +
        "value=\"@VALUE\" alert=\"@ALERT\" is_list=\"@IFLIST\" " +
        "total_items=\"@ITEMS\" sample_range_start_time=\"@RANGESTART\" " +
        "sample_range_end_time=\"@RANGEEND\" actual_sample_time=\"@ACTUALSAMPLE\" is_parent=\"@ISPARENT\"";

        // The green message never carries items, so total_items is always 0.
        int itemsCount =0; //always

        xmlMain = XmlMessage.repParam(xmlMain, "@NODEID", "8" + entityId );
        xmlMain = XmlMessage.repParam(xmlMain, "@INSTANCEID", entityId);
        xmlMain = XmlMessage.repParam(xmlMain, "@INDID", metricId);  
        xmlMain = XmlMessage.repParam(xmlMain, "@REASON", "SCH" );  
        xmlMain = XmlMessage.repParam(xmlMain, "@VALUE", 0 );
        xmlMain = XmlMessage.repParam(xmlMain, "@ALERT", 0 );
        xmlMain = XmlMessage.repParam(xmlMain, "@IFLIST", isList ? "Y" : "N" );
        xmlMain = XmlMessage.repParam(xmlMain, "@ITEMS", itemsCount );    
        xmlMain = XmlMessage.repParam(xmlMain, "@RANGESTART", sliceStartTime );
        xmlMain = XmlMessage.repParam(xmlMain, "@RANGEEND", sliceStartTime + (stsTimeslice*1000)  );            
        // Actual sample time equals the range start here, unlike the range end used for regular
        // alerts.
        xmlMain = XmlMessage.repParam(xmlMain, "@ACTUALSAMPLE", sliceStartTime );
        xmlMain = XmlMessage.repParam(xmlMain, "@ISPARENT", "N" );          

        //add the breakdown counters
        if ( numberOfBreakDownValues != 0 ) {
            xmlMain += " number_of_breakdown_values=\"" + numberOfBreakDownValues + "\" ";
        }

        String xmlOut = "";
        xmlOut = xmlMain + "/>";

        xmlOut = "<root name=\"POINT\" is_parent=\"N\">" + xmlOut + "</root>";

        return xmlOut;
            }

    /** Get the messages from listener when there is no 
     *  value for this sample such as list message with 0 items
     * @return value of this sample 
     */
    private String getValueOfThisSample() throws PssInternalException
    {
        String val = null;
        if(m_metric.getIsList()){
            // List metrics carry no single value; their rows are reported as item elements
            // instead.
            val = Double.toString(-9999.0);
        } else {
            if(m_allRows.size() != 1){
                throw new InfraException(null,"Metric: " + m_metricId + " is not a list metric, yet has "+ m_allRows.size() + " rows");
            }
            // A non-list metric must yield exactly one row; its value becomes the sample value.
            val = Double.toString(m_allRows.get(0).getRowValue());
        }
        return val;
    }
    
    /**
     * class AlertRow
     * a helper class used to convert each row into an object (and to optimize the xml creation).
     */
    private class AlertRow
    {
        private double m_rowValue;
        private int m_rowAlert;
        private String[] m_identifiers;
        private String[] m_breakDownCounters;

        public AlertRow(String[] row) throws PssInternalException 
        {
            m_rowValue = m_metric.getValueFromRow(row);
            m_rowAlert = m_metric.getAlertFromRow(row);
            m_identifiers = m_metric.getIdentifiersList(row);
            m_breakDownCounters = m_metric.getBreadkDownCountersList(row);

        }
        
        public int getRowAlert() 
        {
            return m_rowAlert;
        }
        
        public double getRowValue() 
        {
            return m_rowValue;
        }
        
        /**
         * Create the xml for each node ( currect row )
         * @return The xml item element of this row
         */
        public String getXmlForFocal()
        {
            int numberOfIdentifiers = m_metric.getNumberOfIdentifiers();
            int numberOfBreakDownValues = m_metric.getNumberOfBreakDownValues();

            // Value and alert come from this row; the item name count comes from the metric, not
            // from the row.
            String header = "<item alert=\"" + Integer.toString(m_rowAlert) + "\" value=\"" + Double.toString(m_rowValue) + "\" " + "number-of-item-names=\"" + numberOfIdentifiers + "\"";

            if (numberOfBreakDownValues != 0) {
                for( int j = 0; j < numberOfBreakDownValues; j++) {
                    // Breakdown attributes are numbered from value2 upward, e.g. two breakdowns
                    // give value2 and value3.
                    header += " value" + (j+2) + "=\"" + m_breakDownCounters[j] + "\" ";
                }
            }
            header += ">";

            String footer = "</item>";
            String body = "";
            for( int i = 0; i < numberOfIdentifiers; i++) {
                // The first identifier uses a bare item-name element; later ones carry their
                // 1-based position, e.g. item-name2.
                if (  i == 0 ) {
                    // Identifiers are wrapped in CDATA so markup characters in names do not break
                    // the XML.
                    body += "<item-name><![CDATA[" + m_identifiers[i] + "]]></item-name>";
                }
                else {
                    body += "<item-name" + (i+1) + "><![CDATA[" + m_identifiers[i] + "]]></item-name" + (i+1) + ">";
                }
            }
            return header + body + footer;
        }
    }
}
