/*
 * Builds charts while a report fills and stores them in a list shared per reportId in
 * JasperPdfExporter.reportChartsMap. chartIds records, for the current group or detail row, each
 * new chart's index in that list, or null where there is no data. beforeReportInit must run first
 * because it sets the shared list, the id counter and the ChartBuilder that the other hooks use.
 * Groups whose SUMMARY_PAGE is 1 get summary charts. Detail rows with a NAME and DETAILS_PAGE 1
 * get overtime charts, one for each definition in overtimeChartsList.
 */
package com.sydalia.fs.repgen.jasper;

import com.sydalia.fs.loc.MultiLevelDictionary;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Map;

import net.sf.jasperreports.engine.JRDefaultScriptlet;
import net.sf.jasperreports.engine.JRScriptletException;

public class ProfileScriptlet extends JRDefaultScriptlet {

    /**
     * Replaced on every createCharts call; it holds one entry per chartData slot, in the same
     * order.
     */
    public ArrayList<Integer> chartIds;

    protected ArrayList<FChart> reportCharts;

    /**
     * The next chart id, which equals the index the next chart will have in reportCharts.
     */
    protected int currentChartId = 0;

    protected boolean firstSummary = true;

    protected boolean firstOvertime = true;
    
    protected ChartBuilder cb = null;

    /**
     * Returns true only on the first call for this scriptlet instance, and false after that;
     * isFirstOvertime works the same way.
     */
    public boolean isFirstSummary() {
        boolean rc = firstSummary;
        firstSummary = false;
        return rc;
    }

    public boolean isFirstOvertime() {
        boolean rc = firstOvertime;
        firstOvertime = false;
        return rc;
    }
    
    /**
     * Continuing from the shared list's size keeps ids valid when several fills pass the same
     * reportId.
     */
    public void beforeReportInit() throws JRScriptletException {
        Object reportId = getParameterValue("reportId");
        if (!JasperPdfExporter.reportChartsMap.containsKey(reportId)) {
            reportCharts = new ArrayList<FChart>();
            JasperPdfExporter.reportChartsMap.put(reportId, reportCharts);
        }
        else {
            reportCharts = JasperPdfExporter.reportChartsMap.get(reportId);
        }
        currentChartId = reportCharts.size();
        
        Object summaryLevel = getParameterValue("summaryLevel");
        cb = new ChartBuilder(((MultiLevelDictionary) getParameterValue("reportDictionary")).getLanguage(),(String)summaryLevel);
    }

    public void beforeGroupInit(String group) throws JRScriptletException {
        // With no ranking source map or no counter type, the group gets no charts.
        if ((getParameterValue("rankingDataSourceMap") == null)||(getFieldValue("COUNTER_TYPE")==null))
            return;

        ReportDataSource rankingDataSource = (ReportDataSource) ((Map) getParameterValue("rankingDataSourceMap"))
                .get(getFieldValue("COUNTER_TYPE"));
        if (rankingDataSource != null)
            rankingDataSource.reset();

        Map chartDataMap = (Map) getParameterValue("chartDataMap");

        Map instanceDataMap = (Map) chartDataMap.get(getParameterValue("currentInstance"));
               
        // SUMMARY_PAGE must be a non-null Integer.
        if (((Integer) getFieldValue("SUMMARY_PAGE")).intValue() == 1) {
            Object[] summaryData = (Object[]) instanceDataMap
            .get("instance:" + getFieldValue("COUNTER_TYPE"));
            createCharts(summaryData, true); 
        }
    }

    public void beforeDetailEval() throws JRScriptletException {
        // Once NAME is set, DETAILS_PAGE must be a non-null Integer.
        if (getFieldValue("NAME")!= null && ((Integer) getFieldValue("DETAILS_PAGE")).intValue() == 1) {
            Map chartDataMap = (Map) getParameterValue("chartDataMap");
            Map instanceDataMap = (Map) chartDataMap.get(getParameterValue("currentInstance"));
            Map entityDataMap = (Map) instanceDataMap.get(getFieldValue("NAME"));
            ArrayList overtimeChartsList = (ArrayList) getParameterValue("overtimeChartsList");
            // One slot per overtime chart definition, looked up by its id under the row's NAME; a
            // missing id leaves a null slot and a null chart id.
            Object[] entityData = new Object[overtimeChartsList.size()];
            for (int i = 0; i < overtimeChartsList.size(); i++) {
                entityData[i] = entityDataMap.get(((ChartDefinition) overtimeChartsList.get(i)).getId());
            }
            createCharts(entityData, false);
        }
    }
    
    /**
     * Each non-null slot is {ChartDefinition, series, optional second series}, and the
     * definition's type selects the builder. Summary and overtime variants differ in the
     * ChartBuilder call.
     */
    protected void createCharts(Object[] chartData, boolean summary) throws JRScriptletException
    {
		chartIds = new ArrayList<Integer>();
    	for (int i=0; i<chartData.length; i++)
    	{
    		if (chartData[i] != null)
    		{
        		ChartDefinition chartDef = (ChartDefinition) ((Object[])chartData[i])[0];
                try {
                	FChart chart = null;
                	// 'B': counter with baseline
                	if (chartDef.getType() == 'B')
                	{
                		// A baseline chart needs at least two left fields: the first gives the
                		// counter legend and the second the baseline legend.
                		ArrayList fields = (ArrayList) chartDef.getLeftFields();

                		if (summary)
                			chart = cb.createSummaryChartWithBaseline(
                						(ArrayList) ((Object[])chartData[i])[1],
                						((ChartDefinition.Field) fields.get(0)).legend,
                						((ChartDefinition.Field) fields.get(1)).legend,
                						chartDef.getUnits());
                		else
                			chart = cb.createOvertimeBarChartWithBaseline(
                						(ArrayList) ((Object[])chartData[i])[1],
                						((ChartDefinition.Field) fields.get(0)).legend,
                						((ChartDefinition.Field) fields.get(1)).legend,
                						true,
                						chartDef.getUnits());
                		// The palette needs at least two colours: [0] for the counter and [1] for
                		// the baseline.
                		Color[] pallet = chartDef.getPallet();
                        chart.setCounterColor(pallet[0]);
                        chart.setBaselineColor(pallet[1]);
                	}
                	else
                	{
                		// 'C': breakdown
                		if (chartDef.getType() == 'C')
                		{
                			if (summary)
                				chart = cb.createBreakdownSummaryChart(
                								(ArrayList) ((Object[])chartData[i])[1],
                                				chartDef.getLeftLegend(),
                                				chartDef.getUnits());
                			else
                				chart = cb.createBreakdownOvertimeBarChart(
                								(ArrayList) ((Object[])chartData[i])[1],
                								chartDef.getLeftLegend(),
                								true,
                								chartDef.getUnits());
                		}
                		// 'S': statistics
                		else if (chartDef.getType() == 'S')
                		{
                			// Statistics charts read a second series from slot [2].
                			if (summary)
                				chart = cb.createStatisticsSummaryChart(
                								(ArrayList) ((Object[])chartData[i])[1],
                								(ArrayList) ((Object[])chartData[i])[2],
                								chartDef.getLeftLegend(),
                								chartDef.getRightLegend(),
                								chartDef.getUnits());
                			else
                				chart = cb.createStatisticsOvertimeChart(
                        						(ArrayList) ((Object[])chartData[i])[1],
                        						(ArrayList) ((Object[])chartData[i])[2],
                        						chartDef.getLeftLegend(),
                        						chartDef.getRightLegend(),
                        						true,
                        						chartDef.getUnits(),
                        						false);
                		}
                		// 'L': scalability
                		else if (chartDef.getType() == 'L')
                		{
                			// In summary mode a scalability chart uses the statistics summary
                			// chart; only the overtime chart differs.
                			if (summary)
                				chart = cb.createStatisticsSummaryChart(
                								(ArrayList) ((Object[])chartData[i])[1],
                								(ArrayList) ((Object[])chartData[i])[2],
                								chartDef.getLeftLegend(),
                								chartDef.getRightLegend(),
                								chartDef.getUnits());
                        	else
                        		chart = cb.createScalabilityOvertimeChart(
        											(ArrayList) ((Object[])chartData[i])[1],
        											(ArrayList) ((Object[])chartData[i])[2],
        											chartDef.getLeftLegend(),
        											chartDef.getRightLegend(),
        											true,
        											chartDef.getUnits());
                		}
                		// 'E': events, overtime only
                		else if ((chartDef.getType() == 'E')
                				&& (!summary))
                		{
                			// For 'E' in summary mode, or any other type, chart stays null, so the
                			// palette call below throws and the error is rethrown as
                			// JRScriptletException.
                			chart = cb.createEventOvertimeChart(
    												(ArrayList) ((Object[])chartData[i])[1],
    												(ArrayList) ((Object[])chartData[i])[2],
    												chartDef.getLeftLegend(),
    												chartDef.getRightLegend(),
    												chartDef.getUnits());
                		}
                		chart.setBreakdownPalette(chartDef.getPallet());
                	}

                	// The chart is added before its id is taken, so each id matches the chart's
                	// index in the list.
                	reportCharts.add(chart);
                	chartIds.add(new Integer(currentChartId++));
                } catch (Exception e) {
                    // Any chart failure stops the fill with a JRScriptletException that wraps the
                    // cause.
                    e.printStackTrace();
                    throw new JRScriptletException(e);

                }                            		
    		}
    		else
    			chartIds.add(null);
    	}
    }
}
