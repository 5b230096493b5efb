/*
 * Builds one forecast bar chart per detail row and hands the charts to the PDF exporter through a
 * static map keyed by the report id. beforeReportInit must run first: it creates the chart list,
 * registers it and loads the dictionary used later. For each row, beforeDetailEval reads up to
 * three counter names and fetches their over-time data for the row's instance, along with
 * localised titles, units and colours from the report parameters. It then builds the chart,
 * appends it to the list and stores its list position in the ChartId variable.
 */
package com.sydalia.fs.repgen.jasper;

import com.sydalia.fs.loc.MultiLevelDictionary;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Map;

import net.sf.jasperreports.engine.JRDefaultScriptlet;
import net.sf.jasperreports.engine.JRScriptletException;

/**
 * the scriplet for performing specific actions before/after each section of the report
 */
public class ForecastScriptlet extends JRDefaultScriptlet {

    /**
     * the charts built for this report, registered in the exporter's chart map under the report id
     */
    private ArrayList<FChart> reportCharts = null;

    /**
     * the current chart id
     */
    private int currentChartId = 0;

    /**
     * the dictionary
     */
    private MultiLevelDictionary dict = null;

    public void beforeReportInit() throws JRScriptletException {
        Object reportId = getParameterValue("reportId");

        // The list is registered before any chart is added, so the exporter's map sees later
        // charts through this same list object.
        reportCharts = new ArrayList<FChart>();
        // puts this reportcharts arraylist into the static map under the report id
        JasperPdfExporter.reportChartsMap.put(reportId, reportCharts);
        dict = (MultiLevelDictionary)getParameterValue("reportDictionary");
    }

    /**
     * builds the forecast bar chart for the current row, using one, two or three
     * counters depending on how many counter names the row holds.
     * 
     * @throws JRScriptletException
     */
    public void beforeDetailEval() throws JRScriptletException {
        Object summaryLevel = getParameterValue("summaryLevel");
        ChartBuilder cb = new ChartBuilder(((MultiLevelDictionary)getParameterValue("reportDictionary")).getLanguage(), (String)summaryLevel);

        String c1 = (String)getFieldValue("C1NAME");
        String c2 = (String)getFieldValue("C2NAME");
        String c3 = (String)getFieldValue("C3NAME");

        ArrayList<?>[] overtimeData = null;
        String[] counterTitle = null;
        String[] forecastCounterTitle = null;

        Map<?, ?> overtimeDataMap = (Map<?, ?>)getParameterValue(ForecastReport.overtimeDataMapParam);
        // Without over-time data no chart is added, and ChartId keeps its previous value.
        if ((overtimeDataMap == null) || (overtimeDataMap.size() == 0)) {
            return;
        }
        // The inner map is keyed by the formatted instance name, the same value ForecastReport
        // writes into the INSTANCE_NAME field.
        Map<?, ?> instanceDataMap = (Map<?, ?>)overtimeDataMap.get(getFieldValue("INSTANCE_NAME"));
        Map<String, Object> params = (Map<String, Object>)getParameterValue("allParams");
        Color[] pallet = new Color[3];
        // Colour parameters hold decimal integer strings; for example, "255" gives RGB 0,0,255,
        // which is blue. A missing or non-numeric value throws NumberFormatException.
        pallet[0] = new Color(Integer.parseInt((String)params.get(c1 + "-color")));
        String[] units = null;
        // A null C2NAME means the row holds one counter. C3NAME is checked only when C2NAME is
        // present, because counters fill the row from C1 onward.
        if (c2 == null) {
            overtimeData = new ArrayList[] {(ArrayList<?>)instanceDataMap.get(c1)};
            counterTitle = new String[] {dict.get("$TC{${" + c1 + "}}", params, null)};
            forecastCounterTitle = new String[] {dict.get("$TC{${FcstCntLg}}", params, new Object[] {dict.getTranslatedStr(c1)})};
            units = new String[] {(String)params.get(c1 + "-units")};
        } else {
            if (c3 == null) {
                overtimeData = new ArrayList[] {(ArrayList<?>)instanceDataMap.get(c1), (ArrayList<?>)instanceDataMap.get(c2)};
                counterTitle = new String[] {dict.get("$TC{${" + c1 + "}}", params, null), dict.get("$TC{${" + c2 + "}}", params, null)};
                forecastCounterTitle = new String[] {dict.get("$TC{${FcstCntLg}}", params, new Object[] {dict.getTranslatedStr(c1)}),
                                dict.get("$TC{${FcstCntLg}}", params, new Object[] {dict.getTranslatedStr(c2)})};
                units = new String[] {(String)params.get(c1 + "-units"), (String)params.get(c2 + "-units")};
                // Unused palette slots stay null, so the palette always has three entries whatever
                // the counter count.
                pallet[1] = new Color(Integer.parseInt((String)params.get(c2 + "-color")));
            } else {
                overtimeData = new ArrayList[] {(ArrayList<?>)instanceDataMap.get(c1), (ArrayList<?>)instanceDataMap.get(c2), (ArrayList<?>)instanceDataMap.get(c3)};
                counterTitle = new String[] {dict.get("$TC{${" + c1 + "}}", params, null), dict.get("$TC{${" + c2 + "}}", params, null),
                                dict.get("$TC{${" + c3 + "}}", params, null)};
                forecastCounterTitle = new String[] {dict.get("$TC{${FcstCntLg}}", params, new Object[] {dict.getTranslatedStr(c1)}),
                                dict.get("$TC{${FcstCntLg}}", params, new Object[] {dict.getTranslatedStr(c2)}),
                                dict.get("$TC{${FcstCntLg}}", params, new Object[] {dict.getTranslatedStr(c3)})};
                units = new String[] {(String)params.get(c1 + "-units"), (String)params.get(c2 + "-units"), (String)params.get(c3 + "-units")};
                pallet[1] = new Color(Integer.parseInt((String)params.get(c2 + "-color")));
                pallet[2] = new Color(Integer.parseInt((String)params.get(c3 + "-color")));
            }
        }
        FChart fc = null;
        try {
            fc = cb.createForecastBarChart(overtimeData, counterTitle, dict.getTranslatedStr("BslnLg"), forecastCounterTitle, units);
            // The first counter's colour also becomes the chart's main counter colour.
            fc.setCounterColor(pallet[0]);
            fc.setBreakdownPalette(pallet);
            reportCharts.add(fc);
            // The counter starts at 0 and rises only after a successful add, so ChartId equals the
            // chart's index in reportCharts.
            setVariableValue("ChartId", new Integer(currentChartId++));
        } catch (Exception e) {
            // Any chart failure is printed and rethrown wrapped in JRScriptletException, so the
            // problem reaches the report filler.
            e.printStackTrace();
            throw new JRScriptletException(e);
        }
    }
}
