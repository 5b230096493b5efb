/*
 * Turns response-time query rows into per-instance cumulative bar-chart data for a Jasper report.
 * buildDataSource validates min_x, max_x and step, then walks reportResults once. A Total row
 * opens a new instance page and map entry, and the Summary rows that follow append cumulative
 * no-SLA, green, yellow and red counts per step. Step gaps are filled with the previous totals,
 * fillHolesToMax extends a chart up to max_x, updateLastBar stores the final total, and
 * zeroedChart gives instances without Summary rows an all-zero chart. The per-instance map is
 * published as the overtimeDataMap report parameter.
 */
package com.sydalia.fs.repgen.jasper;

import com.sydalia.fs.repgen.RepGenException;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The class is responsible to build the response time report. The class knows
 * how to format the chart data to be displayed in response time report
 * @see com.sydalia.fs.repgen.jasper.JasperReport
 * @see com.sydalia.fs.repgen.jasper.JasperPdfExporter
 */
public class ResponseTimeReport extends JasperReport
{
    // Request parameters names
    public final static String minXParam = "min_x";
    public final static String maxXParam = "max_x";
    public final static String stepParam = "step";
    /**
     * Step labels keep at most two decimals: 0.5 prints "0.5", 2.0 prints "2" and 1.234 prints
     * "1.23".
     */
    public static DecimalFormat stepFormat = new DecimalFormat("0.##");
    
    // Raw repResult field indices
    protected static final int typeIdx = 0;
    protected static final int instanceIdx = 1;
    protected static final int stepIdx = 2;
    /**
     * Same column as stepIdx: Summary rows carry their step value there, Total rows their
     * execution count.
     */
    protected static final int execIdx = 2;
    protected static final int noSlaIdx = 3;
    protected static final int greenIdx = 4;
    protected static final int yellowIdx = 5;
    protected static final int redIdx = 6;
    
    // Mutually exclusive data types
    protected static final String totalType = "Total";
    protected static final String m_summaryType = "Summary";
    
    // Main data source field names
    protected static final String[] mainDataSourceFields =  {
        "INSTANCE_NAME"
    };
    
    // Map containing data for overtime charts
    protected final static String overtimeDataMapParam = "overtimeDataMap";
    
    // Response time data members
    private double minX = 0;
    /**
     * Set at the start of buildDataSource and read by zeroedChart and fillHolesToMax, which
     * therefore depend on that parsing having run.
     */
    private double maxX = 0;
    private double step = 0;
    
    /**
     * Constructor
     * @param repName Report name
     */
    public ResponseTimeReport(String repName)
    {
        super(repName);
    }
    
    /**
     * Reads data from the repResults data structure and inserts row to the
     * mainDataSource data source and overtimeDataMap
     */
    protected void buildDataSource() throws RepGenException
    {
        super.buildDataSource();
        
        // Additional parameters
        minX = Double.parseDouble(getParameterValue(minXParam));
        maxX = Double.parseDouble(getParameterValue(maxXParam));
        step = Double.parseDouble(getParameterValue(stepParam));
        // Besides NaN, infinities and non-positive steps, this rejects a step too small to change
        // minX or maxX when added, since the step loops in zeroedChart and fillHolesToMax would
        // then never advance. Unparsable text already fails in parseDouble with
        // NumberFormatException.
        if (Double.isNaN(minX) || Double.isInfinite(minX) ||
                Double.isNaN(maxX) || Double.isInfinite(maxX) ||
                Double.isNaN(step) || Double.isInfinite(step) || step <= 0 ||
                minX + step == minX || maxX + step == maxX)
        {
            throw new IllegalArgumentException("Invalid response time range: " +
                    minXParam + "=" + minX + ", " + maxXParam + "=" + maxX + ", " + stepParam + "=" + step);
        }
        addToOpenPageDataSource(
                this.repDict.get("${RspMin}", this.repParameters, new Object[] { getParameterValue(minXParam) }));
        addToOpenPageDataSource(
                this.repDict.get("${RspMax}", this.repParameters, new Object[] { getParameterValue(maxXParam) }));
        addToOpenPageDataSource(
                this.repDict.get("${RspStep}", this.repParameters, new Object[] { getParameterValue(stepParam) }));
                
        // Building DataSource from data
        this.mainDataSource = new ReportDataSource(mainDataSourceFields);
        
        Iterator<?> it = this.reportResults.iterator();
        
        String currentInstance = "";
        String currentInstanceId = "";
        String currentType = "";
        String prevType = "";
        String prevInstance = "";
        
        boolean summaryDataExists = false;
        
        // Reset to minX for every instance, so the gap check also inserts the steps missing before
        // the first Summary row.
        double prevStep = minX; 
        double currentStep = 0;
        // Running no-SLA, green, yellow and red counts; each chart row stores the totals from minX
        // up to its own step.
        double[] cumulative = null;
        // Values of the last real chart row, reused by fillHolesToMax for the padding rows, which
        // share these Double objects.
        Object[] currRow = new Object[5];
        ArrayList<Object[]> chartData = null;
        // Entry per formatted instance name: [0] execution count from the Total row, [1] list of
        // chart rows {step label, no SLA, green, yellow, red}, [2] last-bar total, 0 until
        // updateLastBar or zeroedChart sets it.
        HashMap<String, Object[]> instanceOvertimeDataMap = new HashMap<String, Object[]>();
        this.repParameters.put(overtimeDataMapParam, instanceOvertimeDataMap);
        Object[] dataRow = null;
        // Counts Total rows, one per instance and per main data source row.
        int instanceCount = 0;
        
        while (it.hasNext())
        {
            Object[] row = (Object[])it.next();
            currentType = (String)row[typeIdx];
            
            // A run starts whenever the instance id or the row type changes. Rows must be grouped
            // by instance with the Total row first, because the Summary path looks up the map
            // entry that only the Total path creates.
            if (!currentInstanceId.equals(row[instanceIdx]) ||
                    !currentType.equals(prevType))
            {
                // Starting a new instance
                currentInstanceId = (String)row[instanceIdx];
                currentInstance = formatInstanceName(currentInstanceId);
                if (currentType.equals(totalType))
                {
                    // Before the next instance opens, the previous one is closed: after Summary
                    // rows its chart is padded to max_x and its last-bar total stored; after only
                    // a Total row it gets an all-zero chart.
                    if (prevType.equals(m_summaryType))
                    {
                        fillHolesToMax(currentStep, chartData, currRow);
                        updateLastBar(instanceOvertimeDataMap, prevInstance, dataRow);
                    }
                    else if (prevType.equals(totalType))
                    {
                        zeroedChart(prevInstance, instanceOvertimeDataMap, chartData);
                    }
                    // Reset on every Total row, so after the loop it reflects only the last
                    // instance.
                    summaryDataExists = false;
                    // Prepare main data source row for filling off the next page
                    dataRow = new Object[mainDataSourceFields.length];
            
                    mainDataSource.insert(dataRow);
                    dataRow[0] = currentInstance;
            
                    Object[] data = new Object[3];
                    data[0] = row[execIdx];
                    data[1] = new ArrayList<Object[]>();
                    data[2] = new Double(0);
            
                    instanceOvertimeDataMap.put(currentInstance, data);
                    
                    instanceCount++;
                    prevType = currentType;
                    prevInstance = currentInstance;
            
                    // A Total row has no step data, so the step handling below is skipped.
                    continue;
                }
                
                summaryDataExists = true;
                
                // Prepare main data source row for filling off the next page
                // Replace data in last row
                if(prevType.equals(m_summaryType))
                {
                    // Only a preceding Summary run needs closing here; a Total run is followed by
                    // its own Summary rows, and a Total-only run is closed when the next Total row
                    // arrives.
                    fillHolesToMax(currentStep, chartData, currRow);
                    updateLastBar(instanceOvertimeDataMap, prevInstance, dataRow);
                }
                
                Object[] data = instanceOvertimeDataMap.get(currentInstance);
                chartData = (ArrayList<Object[]>)data[1];
                cumulative = new double[] {0, 0, 0, 0}; // no sla, green, yellow, red
                prevStep = minX;
            }
            
            currentStep = ((Double)row[stepIdx]).doubleValue();
            
            // Gaps wider than 1.2 steps get filler rows carrying the previous totals. Example:
            // minX 0, step 0.5, first row at 1.5: the difference 1.5 exceeds 0.6, and the loop
            // adds rows for 0.5 and 1 with zero counts; a difference up to 0.6 counts as
            // consecutive.
            if (currentStep - prevStep > step * 1.2)
            {
                // One or more steps skipped (allowing 20% error rate)
                for (int i = 1; i < (currentStep - prevStep) / step; i++)
                {
                    dataRow = new Object[5];
                    dataRow[0] = stepFormat.format(new Double(prevStep + i * step));
                    dataRow[1] = new Double(cumulative[0]);
                    dataRow[2] = new Double(cumulative[1]);
                    dataRow[3] = new Double(cumulative[2]);
                    dataRow[4] = new Double(cumulative[3]);
                    chartData.add(dataRow);
                }
            }
            
            // Prepare argument data
            cumulative[0] += ((Double)row[noSlaIdx]).doubleValue();
            cumulative[1] += ((Double)row[greenIdx]).doubleValue();
            cumulative[2] += ((Double)row[yellowIdx]).doubleValue();
            cumulative[3] += ((Double)row[redIdx]).doubleValue();
            
            dataRow = new Object[5];
            dataRow[0] = stepFormat.format(row[stepIdx]);
            dataRow[1] = new Double(cumulative[0]);
            
            dataRow[2] = new Double(cumulative[1]);
            dataRow[3] = new Double(cumulative[2]);
            dataRow[4] = new Double(cumulative[3]);
            chartData.add(dataRow);
            
            // Store to eventually be used for last bar
            currRow[0] = dataRow[0];
            currRow[1] = dataRow[1];
            currRow[2] = dataRow[2];
            currRow[3] = dataRow[3];
            currRow[4] = dataRow[4];
            prevStep = currentStep;
            prevType = currentType;
            
            if (!prevInstance.equals(currentInstance))
                prevInstance = currentInstance;
        }
        
        // after finishing processing all rows
        if(!summaryDataExists)
        {
            // The last instance had only a Total row; the count check skips the zero chart when
            // reportResults held no rows, since there is then no map entry.
            if (instanceCount > 0)
                zeroedChart(currentInstance, instanceOvertimeDataMap, chartData);
        }
        else
        {
        
            // Prepare main data source row for filling off the next page
            // Replace data in last row
            fillHolesToMax(currentStep, chartData, currRow);
            // Closes the final Summary run as a following Total row would have.
            updateLastBar(instanceOvertimeDataMap, prevInstance, dataRow);
        }
        
        // Replaces column 1 of the first open-page row with the instance count text; the singular
        // instanceTerm is used for 0 and 1, instancePlural from 2 up.
        String instanceTerm = getParameterValue("instanceTerm");
        String instancePlural = getParameterValue("instancePlural");
        ((Object[])this.openPageDataSource.data.get(0))[1] = 
            this.repDict.get("${RespTimeNumOfInst}", null,
                    new Object[] {"" + instanceCount, 
                        (instanceCount < 2 ? instanceTerm : instancePlural)
        });
    }
    
    /**
     * Fills the named instance's own list and ignores the chartData argument. Example: minX 0,
     * maxX 1.2, step 0.5 adds "0.5", "1" and "1.5", because the test runs before the step is added
     * and the row is written after.
     */
    protected void zeroedChart(String currentInstance, HashMap<String, Object[]> instanceOvertimeDataMap, ArrayList<Object[]> chartData)
    {// the instance has no summary rows, so its chart is filled with zeros
            
            
        Object[] data = instanceOvertimeDataMap.get(currentInstance);
        chartData = (ArrayList<Object[]>)data[1];
  
        double currentStep = minX;
        while(currentStep < maxX)
        {
            currentStep += step;
             
            Object[] dataRow = new Object[5];
            dataRow[0] = stepFormat.format(new Double(currentStep));
            
            
            dataRow[1] = new Double(0);
            dataRow[2] = new Double(0);
            dataRow[3] = new Double(0);
            dataRow[4] = new Double(0);
            chartData.add(dataRow);
        }
            
        Object[] updateData = instanceOvertimeDataMap.get(currentInstance);
        updateData[2] = new Double(0);
            
    }
    
    /**
     * Adds a row only while a full step still fits below maxX, each repeating the last cumulative
     * counts. Example: currentStep 2, maxX 3, step 0.5 adds "2.5" and "3"; with currentStep
     * already at maxX nothing is added.
     */
    protected void fillHolesToMax(double currentStep, ArrayList<Object[]> chartData, Object[] currRow )
    {
        if(currentStep < maxX)
        {
            // Chart is set up until max x (avoid small charts)
            while((maxX - currentStep) >= step)
            {
                currentStep += step;
                Object[] dataRow = new Object[5];
                dataRow[0] = stepFormat.format(new Double(currentStep));
                dataRow[1] = currRow[1];
                dataRow[2] = currRow[2];
                dataRow[3] = currRow[3];
                dataRow[4] = currRow[4];
                chartData.add(dataRow);
            }
        }
    }
    
    /**
     * Stores in slot 2 the sum of the four cumulative counts in dataRow, which callers pass as the
     * last Summary chart row of prevInstance; e.g. counts 2, 5, 1 and 0 give 8.0.
     */
    protected void updateLastBar(HashMap<String, Object[]> instanceOvertimeDataMap, String prevInstance, Object[] dataRow )
    {
        // Prepare main data source row for filling off the next page
        // Replace data in last row
        Object[] updateData = instanceOvertimeDataMap.get(prevInstance);
        updateData[2] = new Double(((Double)dataRow[1]).doubleValue() + 
            ((Double)dataRow[2]).doubleValue() + 
            ((Double)dataRow[3]).doubleValue() + 
            ((Double)dataRow[4]).doubleValue());
    }
    
    /**
     * Releases resources
     */
    protected void releaseResources()
    {
        super.releaseResources();
    }
    
    /* (non-Javadoc)
     * @see com.sydalia.fs.repgen.jasper.JasperReport#getDesignName()
     */
    protected String getDesignName()
    {
        return "ResponseTimeMain";
    }
    
}
