/*
 * Supplies the charts for the profile report while it is filled. Before the report starts, it
 * binds to a chart list shared through JasperPdfExporter.reportChartsMap under the reportId
 * parameter. For each detail row it then builds charts from the series map that CAProfileReport
 * put into the parameters. Charts are appended in row order, and the ChartId variable gets the
 * position of the chart just added, so the id counter must track the list size.
 */
package com.sydalia.fs.repgen.jasper;

import com.sydalia.fs.loc.MultiLevelDictionary;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Map;

import net.sf.jasperreports.engine.JRDefaultScriptlet;
import net.sf.jasperreports.engine.JRScriptletException;

public class CAProfileScriptlet extends JRDefaultScriptlet {
	private ArrayList<FChart> reportCharts;
	private int currentChartId = 0;
	private ChartBuilder cb = null;
	private MultiLevelDictionary dict = null;
	private String[] apptierLegend = null;
	private Color[] apptierPallet = null;

	public CAProfileScriptlet() {
		super();
	}

	@SuppressWarnings("unchecked")
	public void beforeReportInit() throws JRScriptletException {
		Object reportId = getParameterValue("reportId");
		// Reuses the list when one already exists for this reportId, so several fills with the
		// same id append to one list; starting currentChartId at its size keeps ids equal to list
		// positions.
		if (!JasperPdfExporter.reportChartsMap.containsKey(reportId)) {
			reportCharts = new ArrayList<FChart>();
			JasperPdfExporter.reportChartsMap.put(reportId, reportCharts);
		} else {
			reportCharts = JasperPdfExporter.reportChartsMap.get(reportId);
		}
		this.currentChartId = reportCharts.size();

		Object summaryLevel = getParameterValue("summaryLevel");
		// The chart builder takes the dictionary's language and the summaryLevel parameter, which
		// is cast to String.
		this.cb = new ChartBuilder(
				((MultiLevelDictionary) getParameterValue("reportDictionary")).getLanguage(),
				(String) summaryLevel);
		dict =	((MultiLevelDictionary) getParameterValue("reportDictionary"));
		apptierLegend = (String[]) getParameterValue(CAProfileReport.apptierLegendParam) ;
		apptierPallet = (Color[]) getParameterValue(CAProfileReport.apptierPalletParam) ;
	}
	
	public void beforeDetailEval() throws JRScriptletException {
		String counter = (String) getFieldValue("COUNTER");
		String apptier = (String) getFieldValue("APPTIER");
		Map<String, ArrayList<?>> dataMap = (Map<String, ArrayList<?>>) getParameterValue(CAProfileReport.overtimeDataMapParam);
		Map<String, String> params = (Map<String, String>) getParameterValue("allParams");
		// A null COUNTER marks the summary row; every other row draws one chart from the series
		// keyed by apptier and counter.
		if (counter != null) {
			ArrayList<?> chartData = (ArrayList<?>)dataMap.get(apptier + "_" + counter);
			FChart chart = null;
			// The cross-tier series has one column per apptier, so it uses the apptier legend and
			// palette; each apptier's own series carries a value and a baseline and gets a
			// baseline chart.
			if (apptier.equals("Cross-Tiers")) {
				chart = cb.createStatisticsOvertimeChart(chartData ,null ,apptierLegend,null, true ,
						new String[] { params.get(counter + "-units")} ,true);
				chart.setBreakdownPalette(apptierPallet);
			} else {
				chart = cb.createOvertimeChartWithBaseline(chartData ,dict.get("${CntrLg}", null, new Object[] {"${" + counter + "}"}), dict.getTranslatedStr("BslnLg"), true,
						new String[] { params.get(counter + "-units")});
			}
			reportCharts.add(chart);
			// Post-increment stores the index of the chart just added, then moves the counter on
			// for the next one.
			setVariableValue("ChartId", new Integer(currentChartId++));
		} else {
			// These lookups use the fixed counter names TotTime, Vol and AvgTime, so the keys
			// exist only when the report's counters have those names; no ChartId is set on this
			// row.
			ArrayList<?> chartData = (ArrayList<?>)dataMap.get("Summary_TotTime");
			FChart chart = cb.createNarrowSummaryChartWithBaseline(chartData, dict.getTranslatedStr("TotTimeLg"), dict.getTranslatedStr("BslnLg"), new String[] { params.get("TotTime-units")});
		    reportCharts.add(chart);
			chartData = (ArrayList<?>)dataMap.get("Summary_Vol");
			chart = cb.createNarrowSummaryChartWithBaseline(chartData, dict.get("${CntrLg}", null, new Object[] {"${Vol}"}), dict.getTranslatedStr("BslnLg"), new String[] { params.get("Vol-units")});
		    reportCharts.add(chart);
			chartData = (ArrayList<?>)dataMap.get("Summary_AvgTime");
			chart = cb.createNarrowSummaryChartWithBaseline(chartData, dict.getTranslatedStr("AvgTimeLg"), dict.getTranslatedStr("BslnLg"), new String[] { params.get("AvgTime-units")});
		    reportCharts.add(chart);
			// Advances the id by 3 because the summary row adds exactly three charts.
			currentChartId += 3; 
		}
	}
}
