package com.sydalia.fs.repgen.jasper;

import com.sydalia.fs.repgen.RepGenException;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The class is responsible to build the return on investment report. 
 * The class knows how to format the chart data to be displayed in ROI report
 * @see com.sydalia.fs.repgen.jasper.JasperReport
 * @see com.sydalia.fs.repgen.jasper.JasperPdfExporter
 */
public class ROIReport extends JasperReport
{
    // Main data source field names
    protected static final String[] mainDataSourceFields =  {
        "INSTANCE_NAME", "PAGE", "E1NAME", "E1DESC", "C1NAME", "C2NAME", "C3NAME",
        "C4SAVED", "ENTITY_MAP_ID"
    };
    
    // Map containing data for overtime charts
    protected final static String overtimeDataMapParam = "overtimeDataMap";
    private HashMap<String, HashMap<String, ArrayList<Object[]>>> overtimeDataMap = null;
    
    /**
     * Constructor
     * @param repName Report name
     */
    public ROIReport(String repName)
    {
        super(repName);
    }
    
    /* (non-Javadoc)
     * @see com.sydalia.fs.repgen.jasper.JasperReport#setParameters(java.util.Map)
     */
    public void setParameters(Map<String, Object> params)
    {
        // Concat relevant header counters according to 'additionalCounters' parameter
        String additionalCounters = (String)params.get("additionalCounters");
        // Throws NullPointerException if "additionalCounters" is missing.
        if(additionalCounters.equals("F"))
        {
            params.put("counters", "TotInOraTime");
        }
        else
        {
            String exec = "Vol";
            // Statements report executions; other entities report volume.
            if(((String)params.get("entity")).equalsIgnoreCase("statement"))
                exec = "Exec";
            
            params.put("counters", "TotInOraTime,AvgInOraTime," + exec);
        }
        
        // The "counters" value must be set before the superclass reads the parameters.
        super.setParameters(params);
    }
    
    
    /**
     * Reads data from the repResults data structure and inserts row to the
     * mainDataSource data source and overtimeDataMap
     */
    protected void buildDataSource() throws RepGenException
    {
        super.buildDataSource();
        
        // Add the page caption values
        addToOpenPageDataSource(
                this.repDict.get("${ROIPeriod}", this.repParameters, null) + 
                periodParameter("summaryPeriod", "lastNSummary", "lastNSummaryType"));
        
        // Parsing history period
        String history = periodHistoryParameter("lastNHistory", "lastNHistoryType");
        addToOpenPageDataSource(
                this.repDict.get("${ROIHistPeriod}", this.repParameters, null) +
                history +
                this.repDict.get("${ROIHistPeriod2}", this.repParameters, null));
        
        String probabilityStr = getParameterValue("probability");
        if (probabilityStr != null ) 
        {
            addToOpenPageDataSource(this.repDict.get("${FcstProbability}", this.repParameters, new Object[] { probabilityStr }));
        }
        
        // Building DataSource from data
        this.mainDataSource = new ReportDataSource(mainDataSourceFields);
        overtimeDataMap = new HashMap<String, HashMap<String, ArrayList<Object[]>>>();
        this.repParameters.put(overtimeDataMapParam, overtimeDataMap);
        
        // Element 0 of the results must be the saved-time-per-day map; it is removed so only
        // entity rows remain for sorting.
        HashMap<?, ?> savedPerDay = (HashMap<?, ?>)this.reportResults.get(0);
        this.reportResults.remove(0);
        // Sort according to entity
        int size = 0;
        if (this.reportResults != null)
        {
            // Sorting on column 1 groups rows by entity, which the loop below needs to detect
            // entity changes.
            Collections.sort(this.reportResults, new SortComparator(new int[] {1}));
            size = this.reportResults.size();
        }
        
        String currentEntity = "";
        String currentCounter = "";
        HashMap<String, ArrayList<Object[]>> entityOvertimeDataMap = null;
        ArrayList<Object[]> overtimeData = null;
        Object[] dataRow = null;
        int currentPage = 1;
        // Counter names go in fields 4 to 6; index 7 holds the saved time and 8 is never reached.
        int currentDataIdx = 4;
        String formatedSavedForEntity = "00:00:00";
        for(int k = 0; k < size; k++)
        {
            Object[] row = (Object[])this.reportResults.get(k);
            // A new entity resets the page, counter slot and per-entity chart map.
            if (!currentEntity.equals(row[1]))
            {
                // New entity starting
                currentEntity = (String)row[1];
                currentCounter = "";
                dataRow = null;
                currentPage = 1;
                currentDataIdx = 4;
                entityOvertimeDataMap = new HashMap<String, ArrayList<Object[]>>();
                overtimeDataMap.put(currentEntity, entityOvertimeDataMap);
            }
            
            if (!currentCounter.equals(row[2]))
            {
                // New counter
                currentCounter = (String)row[2];
                
                if (dataRow == null)
                {
                    // First counter
                    dataRow = new Object[mainDataSourceFields.length];
                    dataRow[0] = currentEntity;
                    // The page number is taken before the increment, so the first page of an
                    // entity is 1.
                    dataRow[1] = new Integer(currentPage++);
                    dataRow[2] = row[7];
                    dataRow[3] = row[8] + this.repDict.get("${ROITimePrmt}", this.repParameters, null) + row[9];
                    // Calculate time saved
                    int totalSaveCal = 0;
                    // This scans from row 0 of the whole list, not the current entity, and stops
                    // when the first timestamp repeats, so it sums one pass of distinct days.
                    String firstTimeStamp = ((Object[])this.reportResults.get(totalSaveCal))[3].toString();
                    double totalTimeSaved = ((Double)savedPerDay.get(((Object[])this.reportResults.get(totalSaveCal))[3])).doubleValue();
                    while(++totalSaveCal < size)
                    {
                        if(firstTimeStamp.equals(((Object[])this.reportResults.get(totalSaveCal))[3].toString()))
                            break;
                        
                        Object[] inRow = (Object[])this.reportResults.get(totalSaveCal);
                        // Only positive daily savings are added after the first row; the first
                        // row's value is added whatever its sign.
                        if(((Double)savedPerDay.get(inRow[3])).doubleValue() > 0)
                        {
                            totalTimeSaved += ((Double)savedPerDay.get(inRow[3])).doubleValue();
                        }
                    }
                    
                    formatedSavedForEntity = new Double(totalTimeSaved).toString();
                    // The fractional part of the hours, e.g. 2.75 gives 0.75 and then 45 minutes.
                    Double minutesValue = new Double("0" + formatedSavedForEntity.substring(formatedSavedForEntity.indexOf(".")));
                    int hours = new Double(totalTimeSaved).intValue();
                    int minutes = new Double(minutesValue.doubleValue() * 60).intValue();
                    // Seconds come from the fraction of the minutes: 0.7525 hours is 45.15
                    // minutes, so 9 seconds.
                    int seconds = new Double(Double.valueOf(minutesValue.doubleValue() * 60 - (int)(minutesValue.doubleValue() * 60)).doubleValue() * 60).intValue();
                    Timestamp ts = new Timestamp(0, 0, 0, hours, minutes, seconds, 0);
                    // The hours are written as a plain number so totals of 24 or more are kept;
                    // the timestamp only gives the ":mm:ss" part, e.g. "27:45:09".
                    formatedSavedForEntity = hours + ts.toString().substring(ts.toString().indexOf(" ") + 3, ts.toString().lastIndexOf("."));
                    dataRow[7] = formatedSavedForEntity;  
                    this.mainDataSource.insert(dataRow);
                }
                
                // Add counter
                dataRow[currentDataIdx++] = currentCounter;
                // After three counters the row is full, so the next counter starts a new row and
                // page.
                if (currentDataIdx == mainDataSourceFields.length - 1)
                {
                    dataRow = null;
                    currentDataIdx = 4;
                }
                
                overtimeData = new ArrayList<Object[]>();
                entityOvertimeDataMap.put(currentCounter, overtimeData);
            }
            
            // Insert overtime row to the array
            overtimeData.add(new Object[] {row[3], row[4], row[5], row[6], savedPerDay.get(row[3])});
        }
    }
    
    /**
     * Verifies and returns history period value
     * @param lastNParamName
     * @param lastNTypeParamName
     * @return Verified period parameter
     */
    protected String periodHistoryParameter(String lastNParamName,
            String lastNTypeParamName)
    {
        // Adding Time Period parameters
        int lastN = Integer.parseInt(getParameterValue(lastNParamName));
        String lastNType = getParameterValue(lastNTypeParamName);
        String label = "";
        if (lastNType.equals("Days"))
        {  //according to the date value in the parameters we select the suitable export value ( Day/Days/Week/Weeks/Month/Months).
            label = String.valueOf(lastN) + " " +
                this.repDict.get((lastN == 1 ? "${Day}" : "${Days}"), this.repParameters, null);
        }
        else if (lastNType.equals("Weeks"))
        {   //according to the date value in the parameters we select the suitable export value ( Day/Days/Week/Weeks/Month/Months).
            label = String.valueOf(lastN) + " " +
                this.repDict.get((lastN == 1 ? "${Week}" : "${Weeks}"), this.repParameters, null);
        }
        else
        {    //according to the date value in the parameters we select the suitable export value ( Month/Months).
            label = String.valueOf(lastN) + " " +
                this.repDict.get((lastN == 1 ? "${Month}" : "${Months}"), this.repParameters, null);
        }
        return label;
    }
    
    /**
     * Releases resources
     */
    protected void releaseResources()
    {
        overtimeDataMap = null;
        super.releaseResources();
    }
    
    /* (non-Javadoc)
     * @see com.sydalia.fs.repgen.jasper.JasperReport#getDesignName()
     */
    protected String getDesignName()
    {
        return "ROIMain";
    }
    
}
