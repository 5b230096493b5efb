/*
 * Supplies JasperReports with one exception bar chart per detail row. Before the report starts, it
 * attaches to a chart list shared through JasperPdfExporter.reportChartsMap under the "reportId"
 * parameter, creating the list on first use, and builds a ChartBuilder from the dictionary's
 * language and the "summaryLevel" parameter. Before each detail row is evaluated, it gathers the
 * row entity's overtime series for up to three counters and builds a chart from them. It appends
 * the chart to the shared list and publishes the chart's index in the "ChartId" variable.
 */
package com.sydalia.fs.repgen.jasper;

import com.sydalia.fs.loc.MultiLevelDictionary;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Map;

import net.sf.jasperreports.engine.JRDefaultScriptlet;
import net.sf.jasperreports.engine.JRScriptletException;

public class ExceptionScriptlet extends JRDefaultScriptlet {
	
	/**
	 * Holds the charts of every fill that shares the same reportId; a chart's position in this
	 * list is the ID handed to the report.
	 */
	private ArrayList<FChart> reportCharts = null; 
	private int currentChartId=0;
	private MultiLevelDictionary dict = null;
	
	ChartBuilder cb = null;
		
	public void beforeReportInit() throws JRScriptletException {
		Object reportId = this.getParameterValue("reportId");
		
		if (!JasperPdfExporter.reportChartsMap.containsKey(reportId)) {
			reportCharts = new ArrayList<FChart>();			
			JasperPdfExporter.reportChartsMap.put(reportId, reportCharts);
		} else {
			reportCharts = JasperPdfExporter.reportChartsMap.get(reportId);
		}
		
		// Starting at the list's current size keeps IDs continuing after charts already added for
		// the same reportId; for example, with 5 charts present, the next row gets ChartId 5.
		currentChartId = reportCharts.size();
		dict = (MultiLevelDictionary)this.getParameterValue("reportDictionary");
		Object summaryLevel = this.getParameterValue("summaryLevel");
		cb = new ChartBuilder(dict.getLanguage(), (String)summaryLevel);
	}
		
	public void beforeDetailEval() throws JRScriptletException {
		
		ArrayList<?>[] overtimeData = null;
		String[] counterTitle = null;
		
		// Nested as instance name, then entity name, then counter name, then a list of point rows;
		// the entity is taken from the row's NAME field.
		Map<?, ?> overtimeDataMap = (Map<?, ?>) getParameterValue("overtimeDataMap");
		Map<?, ?> instanceDataMap = (Map<?, ?>) overtimeDataMap.get(this.getParameterValue("currentInstance"));
		Map<?, ?> entityDataMap = (Map<?, ?>) instanceDataMap.get(getFieldValue("NAME"));
			
		String c1 = (String)getFieldValue("C1NAME");
		String c2 = (String)getFieldValue("C2NAME");		
		String c3 = (String)getFieldValue("C3NAME"); 
		
		@SuppressWarnings("unchecked")
		Map<String,Object> params = (Map)getParameterValue("allParams");
		Color[] pallet = new Color[3];
		String[] units = null; 
		
		try {
			// A missing or non-numeric color entry makes parseInt throw, and the outer catch
			// reports it.
			pallet[0] =  new Color(Integer.parseInt((String)params.get(c1 + "-color")));
			// Counter names fill from C1NAME: a null C2NAME means one counter and a null C3NAME
			// means two; palette slots past the counter count stay null.
			if(c2 == null) {			
				overtimeData = new ArrayList[] {
					(ArrayList<?>) entityDataMap.get(c1)
				};	
				counterTitle = new String[] {
						dict.get("$TC{${" + c1 + "}}", params, null)
				};			
				units = new String[] {
						(String)params.get(c1 + "-units")
				};
			} else if (c3 == null) {
				overtimeData = new ArrayList[] {
						(ArrayList<?>) entityDataMap.get(c1),
						(ArrayList<?>) entityDataMap.get(c2)
				};	
				
				counterTitle = new String[] {
						dict.get("$TC{${" + c1 + "}}", params, null),
						dict.get("$TC{${" + c2 + "}}", params, null)
				};
				
				units = new String[] {
						(String)params.get(c1 + "-units"),
						(String)params.get(c2 + "-units")
				};
				
				pallet[1] = new Color(Integer.parseInt((String)params.get(c2 + "-color")));
				
			} else {
				overtimeData = new ArrayList[] {
						(ArrayList<?>) entityDataMap.get(c1),
						(ArrayList<?>) entityDataMap.get(c2),
						(ArrayList<?>) entityDataMap.get(c3)
				};	
				
				counterTitle = new String[] {
						dict.get("$TC{${" + c1 + "}}", params, null),
						dict.get("$TC{${" + c2 + "}}", params, null),
						dict.get("$TC{${" + c3 + "}}", params, null)
				};
				
				units = new String[] {
						(String)params.get(c1 + "-units"),
						(String)params.get(c2 + "-units"),
						(String)params.get(c3 + "-units")
				};
				
				pallet[1] = new Color(Integer.parseInt((String)params.get(c2 + "-color")));
				pallet[2] = new Color(Integer.parseInt((String)params.get(c3 + "-color")));
			}
				
			try {
				FChart chart = cb.createExceptionBarChart(overtimeData, counterTitle, 
						dict.getTranslatedStr("BslnLg"), dict.getTranslatedStr("ExpThrshLg"), null,units);
					
				chart.setCounterColor(pallet[0]);	
				chart.setBreakdownPalette(pallet);					
				reportCharts.add(chart);				
				// Incremented only after the add succeeds, so the variable matches the chart's
				// index in reportCharts.
				setVariableValue("ChartId", new Integer(currentChartId++));
			} catch (Exception e) {
				e.printStackTrace();
				throw new JRScriptletException(e);
			}	
		} catch(Exception e) {
			System.out.println("Missing definition of color or units of at least one of: " + c1 + "," + c2 + "," + c3);
			e.printStackTrace();
			// A JRScriptletException from the inner block is rethrown unwrapped; any other failure
			// is wrapped.
			if (e instanceof JRScriptletException) {
				throw (JRScriptletException) e;
			}
			throw new JRScriptletException(e);
		}
	}
}
