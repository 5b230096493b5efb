/*
 * Builds the chart objects of a return-on-investment report while JasperReports fills it, and
 * passes them to the PDF export through a static map keyed by the reportId parameter.
 * beforeReportInit creates and registers the chart list, so it has to run before the group and
 * detail hooks, which append to that list. Opening the Summary group adds one overtime bar chart
 * for the row's first counter, and each detail row adds one ROI chart for up to three counters.
 * Titles, units and colors come from the dictionary and the allParams map.
 */
package com.sydalia.fs.repgen.jasper;

import com.sydalia.fs.loc.MultiLevelDictionary;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Map;

import net.sf.jasperreports.engine.JRDefaultScriptlet;
import net.sf.jasperreports.engine.JRScriptletException;

public class ROIScriptlet extends JRDefaultScriptlet
{
    /**
     * Shared by reference with JasperPdfExporter.reportChartsMap, so charts added after
     * registration are reachable through that map without registering again.
     */
    private ArrayList<FChart> reportCharts = null;
    /**
     * Each hook increments this once per chart, one before and one after reportCharts.add, so on
     * success every ChartId equals the chart's index in reportCharts.
     */
    private int currentChartId = 0;
    private MultiLevelDictionary dict = null;
    
    /*
     * (non-Javadoc)
     * 
     * @see net.sf.jasperreports.engine.JRDefaultScriptlet#beforeReportInit()
     */
    public void beforeReportInit() throws JRScriptletException
    {
        Object reportId = getParameterValue("reportId");
        
        reportCharts = new ArrayList<FChart>();
        JasperPdfExporter.reportChartsMap.put(reportId, reportCharts);
        // Kept for title lookups; the chart builders instead read the language from the
        // reportDictionary parameter again in each hook.
        this.dict = (MultiLevelDictionary)getParameterValue("reportDictionary");
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see net.sf.jasperreports.engine.JRDefaultScriptlet#beforeGroupInit(java.lang.String)
     */
    public void beforeGroupInit(String group) throws JRScriptletException
    {
        String[] units = null;
        
        // Only the Summary group produces a chart; other groups leave reportCharts and ChartId
        // unchanged.
        if (group.equals("Summary"))
        {
            Object summaryLevel = this.getParameterValue("summaryLevel");
            ChartBuilder cb = new ChartBuilder(((MultiLevelDictionary)this
                    .getParameterValue("reportDictionary")).getLanguage(), (String)summaryLevel);
            
            Map<?, ?> overtimeDataMap = (Map<?, ?>)this.getParameterValue("overtimeDataMap");
            // Without overtime data the group ends with no chart and no ChartId update.
            if(overtimeDataMap == null || overtimeDataMap.size() == 0 )
                return;
            
            ArrayList<?>[] overtimeData = null;
            
            // Keyed first by entity name, then by counter name, as ROIReport.buildDataSource fills
            // it.
            Map<String, ArrayList<?>> entityDataMap = (Map<String, ArrayList<?>>)overtimeDataMap
                    .get(getFieldValue("INSTANCE_NAME"));
            String c1 = (String)getFieldValue("C1NAME");
            // Only C1NAME is charted here, as a one-element array whose list holds ROIReport's
            // overtime rows for that counter.
            overtimeData = new ArrayList[] {entityDataMap.get(c1)}; // single
                                                                    // counter
            
            // Counter titles
            Map<String, Object> params = (Map<String, Object>)this.getParameterValue("allParams");
            String counterTitle = new String(dict.get("${ROIGraphTimePrmt}", params, null));
            
            // Per-counter settings sit in allParams under the counter name plus a suffix, here
            // "<counter>-units" and below "<counter>-color".
            units = new String[] {(String)params.get(c1 + "-units")};
            
            // Colors are parsed as decimal RGB integers, e.g. "16711680" (0xFF0000) gives red;
            // only slot 0 is filled for this one-counter chart.
            Color[] pallet = new Color[3];
            
            // counter 1
            pallet[0] = new Color(Integer.parseInt((String)params.get(c1 + "-color")));
            
            try
            {
                FChart chart = cb.createOvertimeBarChart(overtimeData[0], counterTitle, "", true, units);
                
                setVariableValue("ChartId", new Integer(currentChartId++));
                chart.setCounterColor(pallet[0]);
                chart.setBreakdownPalette(pallet);
                
                reportCharts.add(chart);
            }
            catch(Exception e)
            {
                System.out.println("in exception");
                e.printStackTrace();
                // Any failure while building or styling the chart is printed and rethrown wrapped
                // in JRScriptletException.
                throw new JRScriptletException(e);
            }
            
        } // end if
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see net.sf.jasperreports.engine.JRDefaultScriptlet#beforeDetailEval()
     */
    public void beforeDetailEval() throws JRScriptletException
    {
        Object summaryLevel = this.getParameterValue("summaryLevel");
        ChartBuilder cb = new ChartBuilder(((MultiLevelDictionary)this.getParameterValue("reportDictionary")).getLanguage(), (String)summaryLevel);
        
        // Get overtime data
        String c1 = (String)getFieldValue("C1NAME");
        String c2 = (String)getFieldValue("C2NAME");
        String c3 = (String)getFieldValue("C3NAME");
        ArrayList<?>[] overtimeData = null;
        String[] counterTitle = null;
        String[] forecastCounterTitle = null;
        
        Map<?, ?> overtimeDataMap = (Map<?, ?>)this.getParameterValue("overtimeDataMap");
        
        // The same overtimeDataMap parameter as in the group hook; when it is missing or empty the
        // detail row gets no chart.
        if(overtimeDataMap != null && overtimeDataMap.size() != 0 )
        {
            Map<?, ?> entityDataMap = (Map<?, ?>)overtimeDataMap
            .get(this.getFieldValue("INSTANCE_NAME"));
    
            // Counter titles
            Map<String, Object> params = (Map<String, Object>)this.getParameterValue("allParams");
            String[] units = null;
            
            // Slot i holds the color of counter i; slots for absent counters stay null, and the
            // whole array becomes the breakdown palette.
            Color[] pallet = new Color[3]; 
                
            // counter 1
            pallet[0] = new Color(Integer.parseInt((String)params.get(c1 + "-color")));
            
            // The counter count is the position of the first null name: ROIReport fills C1NAME,
            // C2NAME and C3NAME in order, so a null C2NAME is taken to mean one counter.
            if(c2 == null)
            {
                overtimeData = new ArrayList[]{(ArrayList<?>)entityDataMap.get(c1)};
                // Each counter title is the dictionary entry for the counter name wrapped in the
                // "$TC{${...}}" key form.
                counterTitle = new String[] {dict.get("$TC{${" + c1 + "}}", params, null)};
                // One forecast title is passed whatever the number of counters.
                forecastCounterTitle = new String[] {dict.get("$TC{${FcstCntLg}}", params, null)};
                
                units = new String[] { (String)params.get(c1 + "-units") };
            }
            else if(c3 == null)
            {
                overtimeData = new ArrayList[]{(ArrayList<?>)entityDataMap.get(c1),
                    (ArrayList<?>)entityDataMap.get(c2)};
                counterTitle = new String[] {dict.get("$TC{${" + c1 + "}}", params, null),
                        dict.get("$TC{${" + c2 + "}}", params, null)};
                forecastCounterTitle = new String[] {dict.get("$TC{${FcstCntLg}}", params, null)};
                units = new String[] { (String)params.get(c1 + "-units"), (String)params.get(c2 + "-units")};
                
                pallet[1] = new Color(Integer.parseInt((String)params.get(c2 + "-color")));
            }
            else
            {
                overtimeData = new ArrayList[]{(ArrayList<?>)entityDataMap.get(c1),
                    (ArrayList<?>)entityDataMap.get(c2), (ArrayList<?>)entityDataMap.get(c3)};
                counterTitle = new String[] {dict.get("$TC{${" + c1 + "}}", params, null),
                        dict.get("$TC{${" + c2 + "}}", params, null),
                        dict.get("$TC{${" + c3 + "}}", params, null)};
                forecastCounterTitle = new String[] {dict.get("$TC{${FcstCntLg}}", params, null)};
                
                units = new String[] { (String)params.get(c1 + "-units"), (String)params.get(c2 + "-units"),
                    (String)params.get(c3 + "-units")};
                
                pallet[1] = new Color(Integer.parseInt((String)params.get(c2 + "-color")));
                pallet[2] = new Color(Integer.parseInt((String)params.get(c3 + "-color")));
            }
        
            try
            {
                // All counter series go into one chart, with the ${ROIEventPrmt} dictionary text
                // as the fourth argument.
                FChart chart = cb.createROIChart(overtimeData, counterTitle,
                        forecastCounterTitle, dict.get("${ROIEventPrmt}", params, null), units);
                chart.setCounterColor(pallet[0]);
                chart.setBreakdownPalette(pallet);
                
                reportCharts.add(chart);
            
                setVariableValue("ChartId", new Integer(currentChartId++));
            }
            catch(Exception e)
            {
                throw new JRScriptletException(e);
            }
        }
    }
    
}
