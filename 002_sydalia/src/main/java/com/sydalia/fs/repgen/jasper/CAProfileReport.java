/*
 * Turns per-apptier query rows into the data behind a profile report. The report data is a detail
 * list of apptier and counter pairs, plus a parameter map of chart series keyed
 * "Summary_<counter>", "Cross-Tiers_<counter>" and "<apptier>_<counter>". buildDataSource first
 * calls the base class, then walks reportResults once, filling each apptier's over-time series,
 * its running summary sums and a per-counter table by timestamp. Afterwards it builds the
 * cross-tier rows and the last counter's summary ratios. The legend names, the palette and the
 * series map go into repParameters, where the scriptlet reads them under the same parameter names.
 */
package com.sydalia.fs.repgen.jasper;

import com.sydalia.fs.repgen.RepGenException;

import java.awt.Color;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;

public class CAProfileReport extends JasperReport {

	/**
	 * Column positions in each result row: the timestamp, the apptier name, the key of its color
	 * parameter, then the counter values followed by their baselines.
	 */
	protected static final int apptierIdx = 4;
	protected static final int techIdx = 5;
	protected static final int timestampIdx = 2;
	protected static final int dataIdx = 6;

	protected static final String[] mainDataSourceFields = { "APPTIER", "COUNTER" };
	protected static final String apptierLegendParam = "apptierLegend";
	protected static final String apptierPalletParam = "apptierPallet";
	protected static final String overtimeDataMapParam = "overtimeDataMap";


	public CAProfileReport(String repName) {
		super(repName);
	}

	/* (non-Javadoc)
	 * @see com.sydalia.fs.repgen.jasper.JasperReport#buildDataSource()
	 */
	protected void buildDataSource() throws RepGenException {
		super.buildDataSource();

		mainDataSource = new ReportDataSource(new Object[0], mainDataSourceFields);
		// This first row has no counter, and it is the row the scriptlet fills with the summary
		// charts.
		mainDataSource.insert(new Object[] { "Cross-Tiers", null });

		// These are per-counter arrays indexed like m_counters; atOvertimeDS is repointed at a
		// fresh list for each new apptier, while all apptiers share the summary and cross-tier
		// lists.
		ArrayList<Object[]>[] atOvertimeDS = new ArrayList[m_counters.size()];
		ArrayList<Object[]>[] caOvertimeDS = new ArrayList[m_counters.size()];
		ArrayList<Object[]>[] suOvertimeDS = new ArrayList[m_counters.size()];
		HashMap<Timestamp, ArrayList<Comparable<?>>>[] timeDataMap = new HashMap[m_counters.size()];
		HashMap<String, ArrayList<Object[]>> overtimeDataMap = new HashMap<String, ArrayList<Object[]>>();
		Object counter;
		for (int i = 0; i < m_counters.size(); i++) {
			counter = m_counters.get(i);
			timeDataMap[i] = new HashMap<Timestamp, ArrayList<Comparable<?>>>();
			mainDataSource.insert(new Object[] { "Cross-Tiers", counter });
			suOvertimeDS[i] = new ArrayList<Object[]>();
			overtimeDataMap.put("Summary_" + counter, suOvertimeDS[i]);
			caOvertimeDS[i] = new ArrayList<Object[]>();
			overtimeDataMap.put("Cross-Tiers_" + counter, caOvertimeDS[i]);
		}

		ArrayList<String> apptiers = new ArrayList<String>();
		ArrayList<Color> colors = new ArrayList<Color>();
		repParameters.put(overtimeDataMapParam, overtimeDataMap);

		Iterator<?> it = reportResults.iterator();
		String currentApptier = "";
		Object[][] currentSumRow = new Object[m_counters.size()][];
		while (it.hasNext()) {
			Object[] row = (Object[]) it.next();
			// Rows must arrive grouped by apptier: a new group, with its legend entry, color and
			// fresh series, starts whenever the apptier differs from the previous row's.
			if (!currentApptier.equals(row[apptierIdx])) {
				currentApptier = (String) row[apptierIdx];
				apptiers.add(currentApptier);
				// The color comes from the parameter named after the row's tech value plus
				// "-color", parsed as an integer RGB value.
				colors.add(new Color(Integer.parseInt(getParameterValue(row[techIdx] + "-color"))));
				for (int i = 0; i < m_counters.size(); i++) {
					counter = m_counters.get(i);
					mainDataSource.insert(new Object[] { currentApptier, counter });
					atOvertimeDS[i] = new ArrayList<Object[]>();
					overtimeDataMap.put(currentApptier + "_" + counter, atOvertimeDS[i]);
					// Each summary row holds the apptier, the sum of the counter values and the
					// sum of the baselines, both starting at zero.
					currentSumRow[i] =  new Object[3];
					suOvertimeDS[i].add(currentSumRow[i]);
					currentSumRow[i][0] = currentApptier; 
					currentSumRow[i][1] = new Double(0.0d);
					currentSumRow[i][2] = new Double(0.0d);
				}
			}
			Timestamp time = (Timestamp) row[timestampIdx];
			for (int i = 0; i < m_counters.size(); i++) {
				Double cntVal = null; 
				Double  baseVal = null;
				// The last counter is derived as total time times 3600 over volume, using the
				// first two data columns; a zero volume is treated as 1. For example, total 2.0
				// and volume 7200 give 1.0. Its summary sums stay zero here and are set after the
				// loop.
				if (i == m_counters.size() - 1) {
					double totTime = ((Double) row[dataIdx]).doubleValue();
					double vol = ((Double) row[dataIdx + 1]).doubleValue();
					cntVal = new Double(totTime * 3600.0d / (vol == 0.0d ? 1.0d : vol));
					double blTotTime = ((Double) row[dataIdx + m_counters.size() - 1]).doubleValue();
					double blVol = ((Double) row[dataIdx + m_counters.size()]).doubleValue();
					baseVal = new Double(blTotTime * 3600.0d / (blVol == 0.0d ? 1.0d : blVol));
				} else {
					cntVal = (Double) row[dataIdx + i];
					// Baselines follow the n-1 measured columns, so with three counters, counter
					// 1's value is at index 7 and its baseline at index 9.
					baseVal = (Double) row[dataIdx + m_counters.size() - 1 + i];
					currentSumRow[i][1] = new Double(((Double) currentSumRow[i][1]).doubleValue() +
							cntVal.doubleValue());
					currentSumRow[i][2] = new Double(((Double) currentSumRow[i][2]).doubleValue() +
							baseVal.doubleValue());
				}
				Object[] atRow = new Object[3];
				atOvertimeDS[i].add(atRow);
				atRow[0] = time;
				atRow[1] = cntVal;
				atRow[2] = baseVal;

				ArrayList<Comparable<?>> timeCntrData = null;
				if (timeDataMap[i].containsKey(time)) {
					timeCntrData = timeDataMap[i].get(time);
				} else {
					timeCntrData = new ArrayList<Comparable<?>>();
					timeDataMap[i].put(time, timeCntrData);
					timeCntrData.add(time);
				}
				// Pads with nulls so the value lands in the current apptier's column, column 0
				// being the timestamp; e.g. with apptiers A and B, a time first seen for B becomes
				// [time, null, value].
				while (timeCntrData.size() < apptiers.size()) {
					timeCntrData.add(null);
				}
				timeCntrData.add(cntVal);
			}
		}
		// The arrays are put into the map before being filled; the map holds the same array
		// objects, so the filled values are what gets read.
		String[] apptierLgd = new String[apptiers.size()];
		Color[] apptierPlt = new Color[apptiers.size()];
		repParameters.put(apptierLegendParam, apptierLgd);
		repParameters.put(apptierPalletParam, apptierPlt);
		for (int i = 0; i < apptiers.size(); i++) {
			apptierLgd[i] = apptiers.get(i);
			apptierPlt[i] =	colors.get(i);
		}
		
		// Cross-tier rows cover every timestamp seen in any apptier, in ascending time order.
		for (Timestamp time : new TreeSet<Timestamp>(timeDataMap[0].keySet())) {
			// Every result row adds one entry to each counter's table, so each timestamp of table
			// 0 is present in every table and get(time) finds a row.
			for (int j = 0; j < timeDataMap.length; j++) {
				 ArrayList<Comparable<?>> row = timeDataMap[j].get(time);
				 caOvertimeDS[j].add(row.toArray());
			}
		}
		
		// Assumes counter 0 is the total time and counter 1 the volume, so at least two counters
		// are needed; each apptier's last summary row gets the same ratio as above, applied to the
		// summed totals and summed baselines.
		for (int i = 0; i < suOvertimeDS[0].size(); i++) {
			double totTime = ((Double) suOvertimeDS[0].get(i)[1]).doubleValue();
			double vol = ((Double) suOvertimeDS[1].get(i)[1]).doubleValue();
			double blTotTime = ((Double) suOvertimeDS[0].get(i)[2]).doubleValue();
			double blVol = ((Double) suOvertimeDS[1].get(i)[2]).doubleValue();
			double avgTime = totTime * 3600.0d / (vol == 0.0d ? 1.0d : vol);
			double blAvgTime = blTotTime * 3600.0d / (blVol == 0.0d ? 1.0d : blVol);
			Object[] avgSumRow = suOvertimeDS[m_counters.size() - 1].get(i);
			avgSumRow[1] = new Double(avgTime);
			avgSumRow[2] = new Double(blAvgTime);
		}
		
		((Object[]) openPageDataSource.data.get(0))[1] =
				 repDict.get("${CAProfNumOfAppTier}", null, new Object[] {
					apptiers.size() < 2 ? "is" : "are",
					"" + apptiers.size(),
					apptiers.size() < 2 ? "${Apptier}" : "${ApptierPlur}" });
	}

	/* (non-Javadoc)
	 * @see com.sydalia.fs.repgen.jasper.JasperReport#getDesignName()
	 */
	protected String getDesignName() {
		return "CAProfileMain";
	}

}
