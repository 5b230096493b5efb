/*
 * Prepares the cross-apptier balance report. setParameters reads the overload and underload
 * percentages and builds their legend texts. buildDataSource adds those percentages to the open
 * page and builds a heat-matrix data source with one row per server. Each server row holds the OS
 * counter values and a bit mask of the non-OS apptiers seen on that server, with bit positions
 * taken from the apptier list also put into the parameters. buildDataSource uses the two
 * percentages set by setParameters, which are zero until it runs.
 */
package com.sydalia.fs.repgen.jasper;

import com.sydalia.fs.repgen.RepGenException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CrossApptierBalance extends JasperReport {

	protected static final int apptierIdIdx = 4;
	protected static final int srvIdIdx = 5;
	protected static final int dataIdx = 6;

	/**
	 * Slot of the apptier bit mask in a heat-matrix row; slots 1 to 6 hold counter values, so at
	 * most six OS counters fit.
	 */
	protected static final int heatMatric_apptierIdIdx = 7;

	protected static final String upLegendParam = "upLegend";
	protected static final String downLegendParam = "downLegend";
	protected static final String apptiersParam = "apptiers";
	protected static final String heatMatrixDataSourceParam = "heatMatrixDataSource";
	protected static final String[] heatMatrixDataSourceFields = { "NAME", "C1", "C2", "C3", "C4", "C5", "C6", "APPTIERS" };
	
	private double overload = 0.0d;
	private double underload = 0.0d;

	public CrossApptierBalance(String repName) {
		super(repName);
	}

	/* (non-Javadoc)
	 * @see com.sydalia.fs.repgen.jasper.JasperReport#setParameters(java.util.Map)
	 */
	@SuppressWarnings("unchecked")
	public void setParameters(Map<String, Object> params) {
		super.setParameters(params);
		// exp_pct must parse or the exception propagates. exp_pct1 is optional: a missing,
		// unparsable or non-positive value makes the underload equal the overload, e.g. exp_pct 20
		// alone gives 20 for both.
		overload = Double.parseDouble(getParameterValue("exp_pct"));
		try {
			underload = Double.parseDouble(getParameterValue("exp_pct1"));
		} catch (Exception e) { }
		if (underload <= 0.0d) {
			underload = overload; 
		}
		repParameters.put(upLegendParam, repDict.get("${ExpUpLg}", repParameters, new Object[] { pctFormat.format(overload) }));
		repParameters.put(downLegendParam, repDict.get("${ExpDownLg}", repParameters, new Object[] { pctFormat.format(underload) }));
		repParameters.put("emptyLegend", repDict.get("${NoAvgExpLg}", repParameters, null));
}

	/* (non-Javadoc)
		 * @see com.sydalia.fs.repgen.jasper.JasperReport#buildDataSource()
		 */
	protected void buildDataSource() throws RepGenException {
		super.buildDataSource();

		addToOpenPageDataSource(repDict.get("${ExpPctUp}", repParameters, new Object[] { pctFormat.format(overload) } ));
		addToOpenPageDataSource(repDict.get("${ExpPctDown}", repParameters, new Object[] { pctFormat.format(underload) } ));

		ReportDataSource heatMatrixDataSource = new ReportDataSource(new Object[0], heatMatrixDataSourceFields);
		repParameters.put(heatMatrixDataSourceParam, heatMatrixDataSource);

		String currentApptier = "";
		String currentSrv = "";
		boolean isOS = false;
		HashMap<String, Integer> apptierIdxMap = new HashMap<String, Integer>();
		int apptierIdx = 0;

		ArrayList<String> apptiers = new ArrayList<String>();
		// The list is put into the map before it is filled; later additions are seen through the
		// same reference.
		repParameters.put(apptiersParam, apptiers);

		Object[] currentServerRow = null;

		// Sorting by server then apptier makes each server's rows contiguous, which the loop needs
		// because it starts a new heat-matrix row whenever the server changes.
		Collections.sort(reportResults, new SortComparator(new int[] { srvIdIdx, apptierIdIdx }));
		Iterator<?> it = reportResults.iterator();
		while (it.hasNext()) {
			Object[] row = (Object[]) it.next();
			if (!currentSrv.equals(row[srvIdIdx])) {
				currentSrv = (String) row[srvIdIdx];
				currentServerRow = new Object[heatMatrixDataSourceFields.length];
				currentServerRow[0] = currentSrv;
				currentServerRow[heatMatric_apptierIdIdx] = new Integer(0); 
				heatMatrixDataSource.insert(currentServerRow);
				// Clearing the apptier makes the next row re-check for OS even when it has the
				// same apptier as the previous server's last row.
				currentApptier = "";
			}
			if (!currentApptier.equals(row[apptierIdIdx])) {
				currentApptier = (String) row[apptierIdIdx];
				if (currentApptier.equals("OS")) {
					isOS = true;
				} else {
					isOS = false;
				}
			}
			// OS rows copy their numOfCounters values into slots 1 onward; other apptiers only set
			// their bit.
			if (isOS) {
				for (int i = 0; i < numOfCounters; i++) {
					currentServerRow[i + 1] = row[dataIdx + i];
				}
			} else {
				if (!apptierIdxMap.containsKey(currentApptier)) {
					// Indexes follow first appearance across all servers, so an apptier keeps the
					// same bit on every server; e.g. if A is met before B, a server with only B
					// gets mask 2 and one with both gets 3. Distinct bits exist for indexes 0 to
					// 31.
					apptierIdxMap.put(currentApptier, new Integer(apptierIdx++));
					apptiers.add(currentApptier);
				}
				int currentApptierIdx = apptierIdxMap.get(currentApptier).intValue();
				int apptierBitMap = ((Integer) currentServerRow[heatMatric_apptierIdIdx]).intValue();
				apptierBitMap |= 1 << currentApptierIdx;
				currentServerRow[heatMatric_apptierIdIdx] = new Integer(apptierBitMap);
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.sydalia.fs.repgen.jasper.JasperReport#getDesignName()
	 */
	protected String getDesignName() {
		return "CABalanceMain";
	}

}
