/*
 * Represents one monitored metric for one entity, loaded from a settings query and then used to
 * judge rows of string values. getMetric runs readMetricSettingsFromDB, reads the columns of the
 * returned row and builds the object through the constructor, with parseIncludeExclude splitting
 * the semicolon pattern lists. Callers filter each row with isPassedRowToLoad, read the value,
 * identifier and breakdown columns by their configured indices, and grade the value with
 * getAlertFromRow. fireAlert sends an alert XML and records the slice time, timeslice and alerted
 * flag while holding m_lockFireAlert, which the matching getters also hold.
 */
package com.sydalia.pulse.pushMetrics;

import com.sydalia.pulse.pushMetrics.loader.PullAlertsManager;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashMap;
import java.util.StringTokenizer;

import org.jdom.Document;
import org.jdom.Element;

public class Metric
{
    private boolean m_isEnabled;
    /**
     * Row column holding the numeric value that is parsed and compared against both thresholds.
     */
    private int m_valueColumnIndex;
    /**
     * Monitor for the last sample time, timeslice and alerted flag; the private setters are only
     * called from fireAlert inside this lock, and the public getters read under it too.
     */
    private Integer m_lockFireAlert = new Integer(1);
    /**
     * Row column matched against the include and exclude patterns; -1 turns the include/exclude
     * check off entirely.
     */
    private int m_includeListIndex;
    /**
     * Null when no include patterns were configured, which makes every value pass the include
     * side.
     */
    private Like[] m_includeStrings;
    /**
     * Null when no exclude patterns were configured, so nothing is excluded.
     */
    private Like[] m_excludeStrings;
    private String m_entityId;
    private double m_yellowThreshold;		//max value without alert
    private double m_redThreshold;		//above this value, alert with RED level
    /**
     * Sets the size of the array from getIdentifiersList and is part of the column count in
     * getInfraTableIniString.
     */
    private int m_numberOfIdentifiers;
    private String m_metricId;
    /**
     * Slice start time of the last alert that was sent; fireAlert drops reports whose slice starts
     * earlier than this.
     */
    private long m_lastSampleTime = 0;
    private boolean m_isList;
    /**
     * Row column indices of the identifiers, expected to hold m_numberOfIdentifiers entries.
     */
    private int[] m_IdentifiersIndices;
    private int m_numberOfBreakDownValues;
    /**
     * Breakdown values are taken from consecutive columns starting at this index.
     */
    private int m_breakDownValuesFirstColumn;
    private boolean m_isAlerted = false;
    /**
     * Holds 300 until the first successful fireAlert replaces it.
     */
    private long m_stsTimeslice = 300;

    public Metric(boolean isEnabled,
                  int valueColumnIndex,
                  int includeListIndex,
                  String[] includeString,
                  String[] excludeString,
                  String entityId,
                  String metricId,
                  boolean isList,
                  int numberOfIdentifiers,
                  double yellowThreshold,
                  double redThreshold,
                  int[] IdentifiersIndices,
                  int numberOfBreakDownValues,
                  int breakDownValuesFirstColumn)
    {
        m_isEnabled               = isEnabled;
        m_valueColumnIndex        = valueColumnIndex;
        m_includeListIndex        = includeListIndex;
        // A null or empty array leaves the pattern array null; this matters for includes, since an
        // empty include array would otherwise match nothing and reject every row.
        if(includeString != null && includeString.length != 0)
        {
            m_includeStrings          = new Like[includeString.length];
            for(int i = 0; i < includeString.length; i++)
            {
                m_includeStrings[i] = new Like(includeString[i], '\\', true);
            }
        }
        if(excludeString != null && excludeString.length != 0)
        {
            m_excludeStrings          = new Like[excludeString.length];
            for(int i = 0; i < excludeString.length; i++)
            {
                m_excludeStrings[i] = new Like(excludeString[i], '\\', true);
            }
        }
        m_entityId                = entityId;
        m_metricId              = metricId;
        m_isList                  = isList;
        m_numberOfIdentifiers     = numberOfIdentifiers;
        m_yellowThreshold         = yellowThreshold;
        m_redThreshold            = redThreshold;
        m_IdentifiersIndices      = IdentifiersIndices;
        m_numberOfBreakDownValues = numberOfBreakDownValues;
        m_breakDownValuesFirstColumn = breakDownValuesFirstColumn;
    }


    /**
     * Builds a Metric from the first row of the settings query; a missing element or unparsable
     * number throws an unchecked exception rather than PssInternalException.
     */
    public static Metric getMetric(String metricId, String entityId)
        throws PssInternalException
    {
        Metric metric;

        //get metric settings
        Element xmlRootElement = readMetricSettingsFromDB(metricId, entityId);

        //build metric object
        Element xmlRowsetElement = xmlRootElement.getChild("rowset");
        Element xmlRowElement = xmlRowsetElement.getChild("row");

        String isEnabledS        = xmlRowElement.getChild("IS_ENABLED").getText();
        // Only "Y" in any case enables the metric; any other text disables it.
        boolean isEnabled        = isEnabledS.equalsIgnoreCase("Y") ? true : false;
        int valueColumnIndex     = Integer.parseInt(xmlRowElement.getChild("FORMULA").getText());
        int includeListIndex     = Integer.parseInt(xmlRowElement.getChild("INCLUDE_EXCLUDE_COLUMN").getText());
        String includeString     = xmlRowElement.getChild("INCLUDE_LIST").getText();
        String[] includeStrings  = parseIncludeExclude(includeString);
        String excludeString     = xmlRowElement.getChild("EXCLUDE_LIST").getText();
        String[] excludeStrings  = parseIncludeExclude(excludeString);
        String isListS           = xmlRowElement.getChild("IS_LIST").getText();
        boolean isList           = isListS.equalsIgnoreCase("Y") ? true : false;
        // The query's warning and critical thresholds become the yellow and red thresholds.
        double warningThreshold      = Double.parseDouble(xmlRowElement.getChild("WARNING_THRESHOLD").getText());
        double criticalThreshold     = Double.parseDouble(xmlRowElement.getChild("CRITICAL_THRESHOLD").getText());
        int numOfItemNames       = Integer.parseInt(xmlRowElement.getChild("NUM_OF_ITEM_NAMES").getText());
        int[] IdentifiersIndices = new int[numOfItemNames];
        for(int i = 0; i < numOfItemNames; i++)
        {
            // Item name columns are numbered from 1, so NUM_OF_ITEM_NAMES of 2 reads
            // ITEM_NAME_COLUMN1 and ITEM_NAME_COLUMN2.
            int index = Integer.parseInt(xmlRowElement.getChild("ITEM_NAME_COLUMN" + (i+1)).getText());
            IdentifiersIndices[i] = index;
        }
        int numberOfBreakDownValues = Integer.parseInt(xmlRowElement.getChild("BREAKDOWN_COUNTERS_NUMBER").getText());
        int breakDownValuesFirstColumn = Integer.parseInt(xmlRowElement.getChild("BREAKDOWN_COUNTERS_COLUMN").getText());

        metric = new Metric(
                  isEnabled,
                  valueColumnIndex,
                  includeListIndex,
                  includeStrings,
                  excludeStrings,
                  entityId,
                  metricId,
                  isList,
                  numOfItemNames,
                  warningThreshold,
                  criticalThreshold,
                  IdentifiersIndices,
                  numberOfBreakDownValues,
                  breakDownValuesFirstColumn);

          return metric;
    }


    /**
     * Splits on ';' and trims each piece; StringTokenizer skips empty tokens, so "a;;b ;" yields
     * ["a","b"], and null input returns null.
     */
    private static String[] parseIncludeExclude(String parsedString)
    {
        if(parsedString != null)
        {
            StringTokenizer tok = new StringTokenizer(parsedString, ";");
            // countTokens is taken before any token is consumed, so the array exactly fits the
            // loop below.
            String[] list = new String[tok.countTokens()];
            int i = 0;
            while(tok.hasMoreTokens())
            {
                list[i++] = tok.nextToken().trim();
            }
            return list;
        }
        return null;
    }

    /**
     * Runs the sts_metric_settings query keyed by metric id and entity id and returns the root
     * element after I3DbQuery.checkAnswer has examined it.
     */
    private static Element readMetricSettingsFromDB(String metricId, String entityId)
        throws PssInternalException
    {
        HashMap<String, String> ht = new HashMap<String, String>();
        ht.put("INDICATOR_IDS", metricId);
        ht.put("ENTITY_ID", entityId);

        Document metricDoc = DBUtils.queryI3InstallationDB("sts_metric_settings", ht);
        // A null document is turned into an InfraException here so getMetric never dereferences
        // it.
        if(metricDoc == null)
        {
            throw new InfraException(null, "null doc returned from query sts_metric_settings. metricId: " + metricId + " entityId: " + entityId);
        }

        Element xmlRootElement = metricDoc.getRootElement();
        I3DbQuery.checkAnswer(xmlRootElement, "sts_metric_settings", "pu_pw_predefined_queries.xml");

        return xmlRootElement;
    }

    /**
     * Passes only when the value is strictly above the yellow threshold; with a yellow threshold
     * of 80, "80" fails and "80.5" passes.
     */
    public boolean isPassedThreshold(String[] currentLoad)
        throws PssInternalException
    {
        try
        {
            if( Double.parseDouble(currentLoad[m_valueColumnIndex]) > m_yellowThreshold )
            {
                StsAlertsLogger.getCollector().fine("Passed Threshold. metricId: " + m_metricId + " entityId: " + m_entityId);
                return true;
            }
            StsAlertsLogger.getCollector().fine("Not Passed Threshold. metricId: " + m_metricId + " entityId: " + m_entityId);
            return false;
        }
        catch(Exception e)
        {
            // Any failure, including a bad index or unparsable text, is wrapped with the metric,
            // entity and column for diagnosis.
            throw new InfraException(e, "Metric: " + m_metricId + "( entity " + m_entityId+ ")" + ", the value in index: " + m_valueColumnIndex + " is not double");
        }
    }

    /**
     * A row passes when its value matches at least one include pattern (or none are configured)
     * and matches no exclude pattern.
     */
    public boolean isPassedIncludeExclude(String[] currentLoad)
    {
        if(m_includeListIndex == -1 )
        {
            StsAlertsLogger.getCollector().fine("Passed IncludeExclude. metricId: " + m_metricId + " entityId: " + m_entityId);
            return true;
        }
        String includeExcludeVal = currentLoad[m_includeListIndex];
        boolean likeAnyOfTheIncludeStrings = false;
        boolean likeAnyOfTheExcludeStrings = false;
        if(m_includeStrings != null)
        {
            for(int i=0 ; i< m_includeStrings.length; i++)
            {
                // The || short-circuits, so once one pattern has matched the remaining compare
                // calls are skipped.
                likeAnyOfTheIncludeStrings = likeAnyOfTheIncludeStrings || m_includeStrings[i].compare(includeExcludeVal);
            }
        }
        else
        {
            likeAnyOfTheIncludeStrings = true; //no include strings sent. pass this check
        }
        if(m_excludeStrings != null)
        {
            for(int i =0 ; i< m_excludeStrings.length; i++ )
            {
                likeAnyOfTheExcludeStrings = likeAnyOfTheExcludeStrings || m_excludeStrings[i].compare(includeExcludeVal);
            }
        }
        StsAlertsLogger.getCollector().fine("m_includeListIndex: " + m_includeListIndex + " value: " + includeExcludeVal + " likeAnyOfTheIncludeStrings: " + likeAnyOfTheIncludeStrings+ " likeAnyOfTheExcludeStrings: " + likeAnyOfTheExcludeStrings + "is passed: " + (likeAnyOfTheIncludeStrings && !likeAnyOfTheExcludeStrings));
        StsAlertsLogger.getCollector().fine("IncludeExclude. metricId: " + m_metricId + " entityId: " + m_entityId + " return: " + (likeAnyOfTheIncludeStrings && !likeAnyOfTheExcludeStrings));
        return likeAnyOfTheIncludeStrings && !likeAnyOfTheExcludeStrings;
    }

    public boolean isPassedRowToLoad(String[] currentLoad)
        throws PssInternalException
    {
        
        // The && means the include/exclude check only runs for rows above the yellow threshold; a
        // parse failure in the threshold check propagates out.
        return isPassedThreshold(currentLoad) &&
                isPassedIncludeExclude(currentLoad);

    }

    public boolean isEnabled()
    {
        StsAlertsLogger.getCollector().fine("isEnabled. metricId: " + m_metricId + " entityId: " + m_entityId + " return: " + m_isEnabled);
        return m_isEnabled;
    }

    /**
     * Read under the lock so callers see the value fireAlert last wrote.
     */
    public long getLastSampleTime()
    {
        synchronized(m_lockFireAlert)
        {
            return m_lastSampleTime;
        }
    }

    public boolean getIsList()
    {
        return m_isList;
    }

    public boolean getIsAlerted()
    {
        synchronized(m_lockFireAlert)
        {
           return m_isAlerted;
        }
    }

    private void setIsAlerted(boolean isAlerted)
    {
        m_isAlerted = isAlerted;
    }

    private void setLastSampleTime(long lastSampleTime)
    {
        m_lastSampleTime = lastSampleTime;
    }

    private void setStsTimeSlice(long stsTimeSlice)
    {
        m_stsTimeslice = stsTimeSlice;
    }

    public long getStsTimeSlice()
    {
        synchronized(m_lockFireAlert)
        {
            return m_stsTimeslice;
        }
    }

    public double getValueFromRow(String[] row) throws PssInternalException
    {
        try
        {
            return Double.parseDouble(row[m_valueColumnIndex]);
        }
        catch(Exception e)
        {
            throw new InfraException(e, "Metric: " + m_metricId + "( entity " + m_entityId+ ")" + ", the value in index: " + m_valueColumnIndex + " is not double");
        }
    }



    public String[] getInfraTableIniString()
    {
        // For 2 identifiers and 3 breakdown values this gives 6 names, column_0 through column_5.
        int numberOfColumns = m_numberOfIdentifiers + m_numberOfBreakDownValues + 1; //+1 for the value column
        String[] colString = new String[numberOfColumns];
        for(int i=0; i < numberOfColumns ; i++)
        {
            colString[i] = "column_" + i;
        }
        return colString;
    }

    //2 = red, 1 = yellow, 0 = no alert
    public int getAlertFromRow(String[] row) throws PssInternalException
    {
        double value = getValueFromRow(row);
        if( value > m_redThreshold )
        {
            return 2;
        }
        if( value > m_yellowThreshold )
        {
            return 1;
        }
        return 0;
    }

    public int getNumberOfIdentifiers()
    {
        return m_numberOfIdentifiers;
    }

    /**
     * Copies the identifier columns in the configured order; on failure it reports either a
     * mismatch between the indices array length and the expected count, or which position pointed
     * past the row.
     */
    public String[] getIdentifiersList(String[] row) throws PssInternalException
    {
        // Declared outside the loop so the catch block can name the position that failed.
        int i = 0;
        String[] identifiers = new String[m_numberOfIdentifiers];
        try
        {
            for(i=0 ; i< m_numberOfIdentifiers ; i++)
            {
                identifiers[i] = row[m_IdentifiersIndices[i]];
            }
        }
        catch(Exception e)
        {
            if(m_IdentifiersIndices.length != m_numberOfIdentifiers)
            {
                throw new InfraException(e, "Metric: " + m_metricId + "( entity " + m_entityId+ ")" + "m_numberOfIdentifiers = " + m_numberOfIdentifiers + " indices array size = " + m_IdentifiersIndices.length);
            }
            else
            {
                throw new InfraException(e, "Metric: " + m_metricId + "( entity " + m_entityId+ ")" + " the " + i  + " identifier(" + " index: " + m_IdentifiersIndices[i] + ") caused overflow. Number of identifiers expected: " + m_numberOfIdentifiers);
            }
        }
        return identifiers;
    }

    public String getEntityId()
    {
        return m_entityId;
    }

    public int getNumberOfBreakDownValues()
    {
        return m_numberOfBreakDownValues;
    }

    /**
     * Copies m_numberOfBreakDownValues consecutive columns; with first column 4 and 3 values it
     * reads columns 4, 5 and 6.
     */
    public String[] getBreadkDownCountersList(String[] row) throws PssInternalException
    {
        int i = 0;

        String[] breakDownValues = new String[m_numberOfBreakDownValues];
        try
        {
            for(i=0 ; i < m_numberOfBreakDownValues; i++)
            {
                breakDownValues[i] = row[m_breakDownValuesFirstColumn + i];
            }
        }
        catch(Exception e)
        {
            throw new InfraException(e, "Metric: " + m_metricId + "( entity " + m_entityId+ ")" + "m_numberOfBreakDownValues = " + m_numberOfBreakDownValues + " m_breakDownValuesFirstColumn: " + m_breakDownValuesFirstColumn );
        }
        return breakDownValues;
    }

    public String getMetricId()
    {
        return m_metricId;
    }


    /**
     * Holding the lock across the send keeps the time check, the send and the state update
     * together, so concurrent callers cannot both pass the check on stale state.
     */
    public void fireAlert(String xmlToFire, long sliceStartTime, long stsTimeslice, boolean isAlerted) throws PssInternalException
    {
        synchronized(m_lockFireAlert)
        {
            // Strictly earlier slices are dropped; a report for the same slice start as the last
            // one is still sent.
            if( sliceStartTime < m_lastSampleTime )
            {
                StsAlertsLogger.getLoader().fine("Alert will not be fired. This report is earlier than already fired alert. sliceStartTime: " + sliceStartTime + " and lastSampleTime: " + m_lastSampleTime);
                return;
            }
            PullAlertsManager.getPullAlertsManager().sendMetricToFocal(xmlToFire);
            // State is updated only after sendMetricToFocal returns, so if the send throws the
            // previous sample time, timeslice and alerted flag remain.
            setLastSampleTime(sliceStartTime);
            setStsTimeSlice(stsTimeslice);
            setIsAlerted(isAlerted);
        }
    }
}
