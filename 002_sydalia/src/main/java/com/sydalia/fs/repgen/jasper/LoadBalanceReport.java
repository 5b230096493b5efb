/*
 * Builds the data for a Jasper design, taking parameters first and then the sorted result rows.
 * setParameters reads the over and under load percentages and the top and bottom server counts, so
 * it must run before buildDataSource. buildDataSource sorts the result rows by instance, entity
 * rank and time and walks them once. That pass sums a summary row per entity and builds
 * per-timestamp series for the "OS" instance and for the instance whose first column matches the
 * technology parameter. It then classifies entities against thresholds, picks top and bottom
 * servers per counter, and places chart arrays, color pallets and ranking tables into
 * repParameters.
 */
package com.sydalia.fs.repgen.jasper;

import com.sydalia.fs.repgen.RepGenException;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Implements the building of Report data sources
 *
 */
public class LoadBalanceReport extends JasperReport {
	//reportResults columns Indices
	protected static final int instIdIdx = 4;
	/**
	 * Column of the entity id inside an instance; a change of this value starts a new summary row.
	 */
	protected static final int entIdIdx = 5;
	/**
	 * First counter column; columns from here up to the rank column hold counter values.
	 */
	protected static final int counterIdx = 6;
	/**
	 * Timestamp column, used as the last sort key and as the key of both time maps.
	 */
	protected static final int timestampIdx = 2;
	/**
	 * Same column as counterIdx; the apptier summary reads total time here and volume at
	 * counterIdx + 1.
	 */
	protected static final int dataIdx = 6;

	//data field names - main table
	protected static final String instNameField= "inst_name";
	protected static final String entNameField= "ent_name";
	protected static final String timestampField = "timestamp";
	protected static final String counterField = "cnt";
	
	//data fields names - ranking table
	protected static final String entRankField = "ent_rank"; 

	protected static final String isInOvertimeField = "isInOvert";	
	protected static final String isInSummaryField = "isInSum";
		
	//main table fields
	protected static final String[] mainDataSourceFields = {"TITLE", "SUBTITLE", "PAGE"};

	//report parameters names
	protected static final String rankingDataSourceParam = "rankingDataSourceArray";
	/**
	 * Holds one Color[] per counter, appended while the server selection for that counter is
	 * built.
	 */
	protected static final String overtimePalletParam = "overtimePalletArray";
	/**
	 * Array indexed by counter; each list holds rows of {rank text, value if under, value if over,
	 * value if within, average}.
	 */
	protected static final String osSummaryChartsDataParam = "osSummaryChartsData";

	/**
	 * Array indexed by counter; each row is {time, average, then one value per selected server in
	 * selection order}.
	 */
	protected static final String osOvertimeChartsDataParam = "osOvertimeChartsData";
	protected static final String osOvertimeChartsUnitsParam = "osOvertimeChartsUnits";
	
	/**
	 * Three lists, in order total time, volume and average response, each row {time, one value per
	 * selected server}.
	 */
	protected static final String apptierOvertimeChartsDataParam = "apptierOvertimeChartsData";
	protected static final String apptierChartsUnitsParam = "apptierChartsUnits";
	
	/**
	 * Object[3] of {three per-measure lists, legend of apptier ids, one color per apptier}.
	 */
	protected static final String apptierSummaryChartDataParam = "apptierSummaryChartData";
	
	/**
	 * Receives the number of selected servers, min(entities, topUpSrv + topDownSrv), not the total
	 * entity count.
	 */
	protected static final String numOfServersParam= "numOfServers";
	protected static final String topUpSrvParam= "topUpSrv";
	protected static final String topDownSrvParam= "topDownSrv";
	
	
	/**
	 * Indexed by entity rank minus one: a sequence of 32 colors repeated four times (128 entries),
	 * so ranks 1 and 33 share a color and ranks must not exceed 128.
	 */
	static final Color[] overtimePallet = new Color[] {
		new Color(464517),
		new Color(4833205),
		new Color(11318308),
		new Color(15829648),
		new Color(10031470),
		new Color(8557052),
		new Color(2138261),
		new Color(6029690),
		new Color(4040416),
		new Color(15487192),
		new Color(16507021),
		new Color(10159116),
		new Color(13869540),
		new Color(2130358),
		new Color(11262299),
		new Color(415361),
		new Color(8238406),
		new Color(15180042),
		new Color(11561985),
		new Color(14055341),
		new Color(7174611),
		new Color(9232087),
		new Color(2320385),
		new Color(12401028),
		new Color(12502783),
		new Color(96880),
		new Color(13686863),
		new Color(12654370),
		new Color(8094465),
		new Color(16682480),
		new Color(10313393),
		new Color(8963300),
		new Color(464517),
		new Color(4833205),
		new Color(11318308),
		new Color(15829648),
		new Color(10031470),
		new Color(8557052),
		new Color(2138261),
		new Color(6029690),
		new Color(4040416),
		new Color(15487192),
		new Color(16507021),
		new Color(10159116),
		new Color(13869540),
		new Color(2130358),
		new Color(11262299),
		new Color(415361),
		new Color(8238406),
		new Color(15180042),
		new Color(11561985),
		new Color(14055341),
		new Color(7174611),
		new Color(9232087),
		new Color(2320385),
		new Color(12401028),
		new Color(12502783),
		new Color(96880),
		new Color(13686863),
		new Color(12654370),
		new Color(8094465),
		new Color(16682480),
		new Color(10313393),
		new Color(8963300),
		new Color(464517),
		new Color(4833205),
		new Color(11318308),
		new Color(15829648),
		new Color(10031470),
		new Color(8557052),
		new Color(2138261),
		new Color(6029690),
		new Color(4040416),
		new Color(15487192),
		new Color(16507021),
		new Color(10159116),
		new Color(13869540),
		new Color(2130358),
		new Color(11262299),
		new Color(415361),
		new Color(8238406),
		new Color(15180042),
		new Color(11561985),
		new Color(14055341),
		new Color(7174611),
		new Color(9232087),
		new Color(2320385),
		new Color(12401028),
		new Color(12502783),
		new Color(96880),
		new Color(13686863),
		new Color(12654370),
		new Color(8094465),
		new Color(16682480),
		new Color(10313393),
		new Color(8963300),
		new Color(464517),
		new Color(4833205),
		new Color(11318308),
		new Color(15829648),
		new Color(10031470),
		new Color(8557052),
		new Color(2138261),
		new Color(6029690),
		new Color(4040416),
		new Color(15487192),
		new Color(16507021),
		new Color(10159116),
		new Color(13869540),
		new Color(2130358),
		new Color(11262299),
		new Color(415361),
		new Color(8238406),
		new Color(15180042),
		new Color(11561985),
		new Color(14055341),
		new Color(7174611),
		new Color(9232087),
		new Color(2320385),
		new Color(12401028),
		new Color(12502783),
		new Color(96880),
		new Color(13686863),
		new Color(12654370),
		new Color(8094465),
		new Color(16682480),
		new Color(10313393),
		new Color(8963300)
	};

	/**
	 * Filled during buildDataSource and published by reference before it is filled; cleared again
	 * in releaseResources.
	 */
	private ArrayList<Object[]>[] osOvertimeChartsData = null;
	/**
	 * Three lists whose order matches apptierChartsUnits: total time, volume, average response.
	 */
	private ArrayList<Object[]>[] apptierOvertimeChartsData = null;
	
	//exception threshold parameters
	private double overload = 0;
	/**
	 * Percent below the counter average that marks an under-loaded server; it falls back to
	 * overload when unset, zero or negative.
	 */
	private double underload = 0;
	
	/**
	 * Number of highest servers picked per counter; stays 1 when the parameter is missing or does
	 * not parse.
	 */
	private int topUpSrv = 1; //default values if not set
	private int topDownSrv = 1;
	
	public LoadBalanceReport(String repName) {
		super(repName);
	}
	
	/**
	 * Only exp_pct is parsed without a guard, so a value Double.parseDouble rejects propagates out
	 * of this method; the other three keep their defaults on any failure.
	 */
	public void setParameters(Map<String, Object> params) {
		super.setParameters(params);
		overload = Double.parseDouble(getParameterValue("exp_pct"));
		try {
			underload = Double.parseDouble(getParameterValue("exp_pct1"));
		}
		catch (Exception e) {
			//do nothing -> use default
		}
		// Example: exp_pct = 20 and exp_pct1 missing gives overload = underload = 20.
		if (underload <= 0) underload = overload;	
		try {
			topUpSrv = Integer.parseInt(getParameterValue("topUpSrv"));
		}
		catch (Exception e) {
			//do nothing -> use default
		}
		try {
			topDownSrv = Integer.parseInt(getParameterValue("topDownSrv"));
		}
		catch (Exception e) {
			//do nothing -> use default
		}
		
	}
	

	/**
	 * Runs in stages whose order matters: sections, ranking holders, one pass over sorted rows, OS
	 * summary classification, per-counter server selection, then apptier charts and ranking tables
	 * that reuse rankMap from the selection stage.
	 */
	protected void buildDataSource() throws RepGenException {
		
		// The parent build runs first; the lines below then add the threshold and period
		// descriptions to the opening page.
		super.buildDataSource();
		//add parameter descriptions to the open page datasource
		addToOpenPageDataSource(repDict.get("${ExpPctUp}", repParameters, new Object[]{pctFormat.format(overload)}));
		// The period line joins the translated label with the text periodParameter builds from the
		// three named parameters.
		addToOpenPageDataSource(
			new StringBuffer()
				.append(repDict.get("${ExpPeriod}", repParameters, null))
				.append(periodParameter("exceptionPeriod", "lastNExp", "lastNExpType"))
				.toString()
		);
		addToOpenPageDataSource(repDict.get("${ExpPctDown}",  repParameters, new Object[]{pctFormat.format(underload)}));
		addToOpenPageDataSource(
			new StringBuffer()
				.append(repDict.get("${SummatyPeriod}", repParameters, null))
				.append(periodParameter("summaryPeriod", "lastNSummary", "lastNSummaryType"))
				.toString()
		);
		// Both top counts are turned into strings before being substituted into the translated
		// text.
		addToOpenPageDataSource(
			repDict.get("${TopUpDownN}",  repParameters, new Object[]{
				new StringBuffer().append("").append(topUpSrv).toString(),
				new StringBuffer().append("").append(topDownSrv).toString()
			})
		);			
			
		//main datasource: one row per report section
		mainDataSource = new ReportDataSource(new Object[0], mainDataSourceFields);
		
		// An instanceType other than "OS" adds the three apptier overtime sections below.
		String instanceType = getParameterValue("instanceType");
		boolean OSReport = instanceType.equals("OS");
		// Apptier sections get a subtitle built from the instance type; the last three sections
		// get one built from the environment.
		String apptierSubTitle = repDict.get("${InContext}", repParameters, new String[]{"${Apptier}", instanceType});
		String envSubTitle = repDict.get("${InContext}", repParameters, new String[]{"${Env}", getParameterValue("environment")});

		//Get ordered section list
		int k = 1;
		// Each section takes the next page number from k; afterwards k - 1 is the section count,
		// 18 in general or 15 when instanceType is "OS".
		mainDataSource.insert(new Object[]{repDict.getTranslatedStr("SummCPUPctTtl"), apptierSubTitle, new Integer(k++)});
		mainDataSource.insert(new Object[]{repDict.getTranslatedStr("SummLoadTtl"), apptierSubTitle, new Integer(k++)});
		mainDataSource.insert(new Object[]{repDict.getTranslatedStr("SummPhysicMemUtilTtl"), apptierSubTitle, new Integer(k++)});
		mainDataSource.insert(new Object[]{repDict.getTranslatedStr("SummVirtualMemUtilTtl"), apptierSubTitle, new Integer(k++)});
		mainDataSource.insert(new Object[]{repDict.getTranslatedStr("SummIOTtl"), apptierSubTitle, new Integer(k++)});
		mainDataSource.insert(new Object[]{repDict.getTranslatedStr("SummPagingTtl"), apptierSubTitle, new Integer(k++)});
		mainDataSource.insert(new Object[]{repDict.getTranslatedStr("OvrtCPUPctTtl"), apptierSubTitle, new Integer(k++)});
		mainDataSource.insert(new Object[]{repDict.getTranslatedStr("OvrtLoadTtl"), apptierSubTitle, new Integer(k++)});
		mainDataSource.insert(new Object[]{repDict.getTranslatedStr("OvrtPhysicMemUtilTtl"), apptierSubTitle, new Integer(k++)});
		mainDataSource.insert(new Object[]{repDict.getTranslatedStr("OvrtVirtualMemUtilTtl"), apptierSubTitle, new Integer(k++)});
		mainDataSource.insert(new Object[]{repDict.getTranslatedStr("OvrtIOTtl"), apptierSubTitle, new Integer(k++)});
		mainDataSource.insert(new Object[]{repDict.getTranslatedStr("OvrtPagingTtl"), apptierSubTitle, new Integer(k++)});
		// These three sections are skipped for OS, which shifts the page numbers of the
		// environment sections.
		if (! OSReport){
			mainDataSource.insert(new Object[]{repDict.getTranslatedStr("OvrtTotTimeTtl"), apptierSubTitle, new Integer(k++)});
			mainDataSource.insert(new Object[]{repDict.getTranslatedStr("OvrtVolTtl"), apptierSubTitle, new Integer(k++)});
			mainDataSource.insert(new Object[]{repDict.getTranslatedStr("OvrtAvgTimeTtl"), apptierSubTitle, new Integer(k++)});
		}
		// The environment summary sections come last for both kinds of report.
		mainDataSource.insert(new Object[]{repDict.getTranslatedStr("SummTotTimeTtl"), envSubTitle, new Integer(k++)});
		mainDataSource.insert(new Object[]{repDict.getTranslatedStr("SummVolTtl"), envSubTitle, new Integer(k++)});
		mainDataSource.insert(new Object[]{repDict.getTranslatedStr("SummAvgTimeTtl"), envSubTitle, new Integer(k++)});
		
		
		//create ranking data sources
		ReportDataSource rankingDataSourceAll = new ReportDataSource(rankingDataSourceFields);
		// Layout: m references to the shared all-servers source, then m per-counter sources, then
		// k - 1 more references to element m. Example: 6 counters and 18 sections give 30 entries.
		ArrayList<ReportDataSource> rankingDataSourceArray = new ArrayList<ReportDataSource>();
		for (int i=0;i<m_counters.size();i++) {
			rankingDataSourceArray.add(rankingDataSourceAll);
		}
		for (int i=0;i<m_counters.size();i++) {
			rankingDataSourceArray.add(new ReportDataSource(rankingDataSourceFields));
		}
		// Every entry added here is the same object as the first per-counter source.
		for (int i=0;i<k-1;i++) {
			rankingDataSourceArray.add(rankingDataSourceArray.get(m_counters.size()));
		}
			
		repParameters.put(rankingDataSourceParam, rankingDataSourceArray);
		
		//OS Overtime Pallet
		ArrayList<Color[]> overtimePalletArray = new ArrayList<Color[]>();
		// Published while still empty; the pallets are appended later during server selection.
		repParameters.put(overtimePalletParam, overtimePalletArray);		

		
		//process resultDataSource - build summary and data structures for OS and Apptier charts 
		ArrayList<String> resultDataSourceFields = getResultDataSourceFields(1);
		ReportDataSource resultDataSource = new ReportDataSource(reportResults, resultDataSourceFields);
		ReportDataSource apptierSummaryResultDataSource = null;
		// Receives one summary row per OS entity; after classification its cnt fields hold
		// averages and it is re-sorted once per counter.
		ReportDataSource osSummaryResultDataSource = new ReportDataSource(new ArrayList<Object>(), resultDataSourceFields); //ALL counters are part of the summary for OS
		// Empty strings make the first row count as a new instance and a new entity.
		String currentInstance = "";
		String currentEntity = "";
		ArrayList<Object[]> currentRankingData = new ArrayList<Object[]>();
		Object[] currentSummaryRow = null;
		
		// Columns 6 up to rankIdx - 1 are counters, so the summing and zeroing loops below cover
		// exactly those.
		int rankIdx = resultDataSourceFields.size() - 2;
		int isInSummaryIdx = resultDataSourceFields.size()-1;

		//OS Summary Chart
		double [] avg = new double[m_counters.size()];
		// avg[i] holds the first nonzero savg value met when a new timestamp is created, and
		// serves as the baseline for the thresholds.
		osOvertimeChartsData = new ArrayList[m_counters.size()];
		repParameters.put(osOvertimeChartsDataParam, osOvertimeChartsData);
		for (int i=0;i<m_counters.size();i++) {
			osOvertimeChartsData[i] = new ArrayList<Object[]>();
			avg[i] = 0;
		}
		// Six unit labels, one per OS counter position, in counter order.
		String[] osOvertimeChartsUnits = new String[] {
				repDict.getTranslatedStr("Pct"),
				repDict.getTranslatedStr("Number"),
				repDict.getTranslatedStr("Number"),
				repDict.getTranslatedStr("Number"), 
				repDict.getTranslatedStr("NumPerSec"),
				repDict.getTranslatedStr("NumPerSec")
			};
		repParameters.put(osOvertimeChartsUnitsParam, osOvertimeChartsUnits);

		//Apptier overtime chart units
		String[] apptierChartsUnits = new String[] {
				repDict.getTranslatedStr("Hours"),
				repDict.getTranslatedStr("Exec"),
				repDict.getTranslatedStr("Seconds")
			};
		repParameters.put(apptierChartsUnitsParam, apptierChartsUnits);

		// Key is the timestamp; the value holds one list per counter laid out as [time, average,
		// then the entity value at index rank + 1].
		HashMap<Object, Object[]> osTimeDataMap = new HashMap<Object, Object[]>();
		
		//Apptier Overtime Chart
		apptierOvertimeChartsData = new ArrayList[3]; //1) Total Client Execution Time, 2) Total Client Execution Volume, 3) Average Response Time
		// Published before the loop fills it, so the report sees the filled lists.
		repParameters.put(apptierOvertimeChartsDataParam, apptierOvertimeChartsData);		
		for (int i=0;i<3;i++) {
			apptierOvertimeChartsData[i] = new ArrayList<Object[]>();
		}
		// Key is the timestamp; the value holds three lists laid out as [time, then the entity
		// value at index rank].
		HashMap<Object, Object[]> apptierTimeDataMap = new HashMap<Object, Object[]>();
		
		//Apptier Summary Chart
		HashMap<String, ReportDataSource> apptierSummaryDataMap = new HashMap<String, ReportDataSource>();	
		
		// The two flags are set independently, so a row can feed both the OS and the apptier
		// structures.
		boolean isOS = false;
		boolean isApptier = false;
		
		// Rank of the current entity; it positions values inside the per-timestamp lists.
		int currentRank = 0;
		
		// Sorting by instance, then rank, then time keeps each entity's rows together and visits
		// entities in rank order.
		SortComparator sortComparator = new SortComparator(
			new int[] {
				instIdIdx, //first order by instance id
				rankIdx, // then by instance rank
				timestampIdx //then by time
			}
		);
		// Sorts the underlying row list in place; the ReportDataSource cursor then walks it in the
		// new order.
		Collections.sort(resultDataSource.data, sortComparator);
		// Any exception ends the pass early; it is printed and the later stages run on whatever
		// was gathered.
		try {
			while (resultDataSource.next()) {
				
				Object[] row = resultDataSource.getRow();
			
				// A new instance id starts the OS structures or a fresh apptier summary source,
				// keyed by that id.
				if (! currentInstance.equals(row[instIdIdx])) {
					currentInstance = (String)row[instIdIdx];
					if (currentInstance.equals("OS")) {
						isOS = true;
					}
					else {
						//create apptier specific summary datasource
						isOS = false;
						apptierSummaryResultDataSource = new ReportDataSource(new ArrayList<Object>(), resultDataSourceFields); 
						apptierSummaryDataMap.put(currentInstance, apptierSummaryResultDataSource);
					}
					
					// The technology match is checked against column 0 of the first row of each
					// instance.
					if (row[0].equals(getParameterValue("technology"))) {
						isApptier = true;
					}
					else {
						isApptier = false;
					}
					// Cleared so the first entity of a new instance always starts a new summary
					// row, even when its id matches the previous one.
					currentEntity = ""; //reset current entity
				}
				
				if (! currentEntity.equals(row[entIdIdx])) {
					currentEntity = (String)row[entIdIdx];
					//create new summary row
					currentSummaryRow = new Object[resultDataSourceFields.size()]; 
					// The first six descriptive columns are copied; the counter columns start at
					// zero and are summed below.
					for (int i=0;i<6;i++) {
						currentSummaryRow[i] = row[i];
					}
					for (int i=6;i<rankIdx;i++) {
						currentSummaryRow[i] = new Double(0);
					}
					// The rank column is assumed to hold an Integer; any other type throws here
					// and ends the pass.
					Object object = row[rankIdx];
					Integer entityRank = (Integer) object;
					currentRank = entityRank;
					currentSummaryRow[rankIdx] = entityRank;
					// Summary rows are always marked as part of the summary.
					currentSummaryRow[isInSummaryIdx] = "T";
					
					// Layout [rank, one slot per counter for the selection position, entity id];
					// with 6 counters it has length 8 and slots 1..6 filled later.
					if (isOS) {
						//add rank row for current entity
						Object[] ranking = new Object[m_counters.size() + 2]; //+2 for enity rank and enity Id
						ranking[0] = entityRank;
						ranking[ranking.length -1] = currentEntity;
						currentRankingData.add(ranking);
						osSummaryResultDataSource.insert(currentSummaryRow);
					}					
					else {
						apptierSummaryResultDataSource.insert(currentSummaryRow);
					}
				}
				
				// Only rows flagged "T" add into the summary totals; other rows still feed the
				// time series.
				if (row[isInSummaryIdx].equals("T")) { //avg is computed only for values in the time range 
					for (int i=6;i<rankIdx;i++) {
						currentSummaryRow[i] = new Double(((Double)row[i]).doubleValue() + ((Double)currentSummaryRow[i]).doubleValue());
					}
				}
				
				if (isOS) {
					//add the counter data to the OS time map
					Object time = row[timestampIdx];
					Object[] timeCntData = null;
					// The first row at a new timestamp creates the lists and stores that row's avg
					// field as the series' second value.
					if (osTimeDataMap.containsKey(time)) {
						timeCntData = osTimeDataMap.get(time);
					}
					else { 
						timeCntData = new Object[m_counters.size()];
						osTimeDataMap.put(time, timeCntData);
						for (int i=0;i<m_counters.size();i++) {
							ArrayList<Object> timeData = new ArrayList<Object>();
							timeCntData[i] = timeData;
							timeData.add(time);
							timeData.add(resultDataSource.getFieldValue("avg" + (i+1)));
							if (avg[i] == 0) {
								avg[i] = ((Double)resultDataSource.getFieldValue("savg" + (i+1))).doubleValue();
							}
						}
					}
					for (int i=0;i<m_counters.size();i++) {
						ArrayList<Object> timeData = (ArrayList<Object>) timeCntData[i];
						//keep each entity value at list index rank+1 even if earlier entities have no data for this timestamp
						while (timeData.size() < currentRank + 1) {
							timeData.add(new Double(0));
						}
						// Counter i of the row sits at column i + 6.
						timeData.add(row[i+6]);
					}
				}
				
				if (isApptier) {
					//add the time data to the Apptier time map
					
					Object time = row[timestampIdx];
					Object[] timeCntData = null;
					if (apptierTimeDataMap.containsKey(time)) {
						timeCntData = apptierTimeDataMap.get(time);
					}
					else { 
						timeCntData = new Object[3];
						apptierTimeDataMap.put(time, timeCntData);
						for (int i=0;i<3;i++) {
							ArrayList<Object> timeData = new ArrayList<Object>();
							timeCntData[i] = timeData;
							timeData.add(time);
						}
					}
					//validate that all entities have a corresponding data for this timestamp
					//this is needed to ensure that the overtime table align with the entity ranking
					while (((ArrayList<Double>)timeCntData[0]).size() < currentRank) {
						for (int i=0;i<3;i++) {
							((ArrayList<Double>)timeCntData[i]).add(new Double(0));
						}					
					}
					// The apptier rows carry total time and volume in the first two counter
					// columns.
					Double totTime = (Double) row[counterIdx];
					Double vol = (Double) row[counterIdx+1];
					ArrayList<Double> timeData = (ArrayList<Double>) timeCntData[0];
					timeData.add(totTime);
					timeData = (ArrayList<Double>) timeCntData[1];
					timeData.add(vol);
					timeData = (ArrayList<Double>) timeCntData[2];
					// Average response is totTime * 3600 / vol, with vol treated as 1 when zero;
					// for example 2 and 7200 give 1.
					if (vol.doubleValue() == 0.0) {
						timeData.add(new Double(totTime.doubleValue()*3600));
					}
					else {		
						timeData.add(new Double(totTime.doubleValue()*3600/vol.doubleValue()));
					}
				}
			}
		}
		catch (Exception e) {			
			//just in case
			e.printStackTrace();
		}

		
		//build OS summary chart data
		ArrayList<Object[]>[] osSummaryChartsData = new ArrayList[m_counters.size()];
		// The array is published before it is filled.
		repParameters.put(osSummaryChartsDataParam, osSummaryChartsData);
		try {
			osSummaryResultDataSource.reset();
			for (int n=0; n < m_counters.size(); n++) {				
				ArrayList<Object[]> ds = new ArrayList<Object[]>();
				osSummaryChartsData[n] = ds;
				// The cursor is reset for each counter because every counter walks all OS summary
				// rows.
				osSummaryResultDataSource.reset();
				Object chartDataRow[] = null;
				// Example: avg 50 with overload 20 and underload 10 gives an upper bound of 60 and
				// a lower bound of 45.
				double expThreshUp = avg[n] * (1+overload/100);
				double expThreshDown = avg[n] * (1-underload/100);
				double cnt = 0;
				double div = 0;
				String entRank = null;
				while (osSummaryResultDataSource.next()) {
					entRank = "" + osSummaryResultDataSource.getFieldValue(entRankField);
					div = ((Double)osSummaryResultDataSource.getFieldValue("div"+(n+1))).doubleValue();
					cnt = ((Double)osSummaryResultDataSource.getFieldValue("cnt"+(n+1))).doubleValue();
					// A zero divisor leaves the raw sum as the value.
					if (div != 0) { 
						cnt = cnt/div;
					}
					// The average is written back into the cnt field, which the per-counter sort
					// below orders by.
					osSummaryResultDataSource.setFieldValue("cnt"+(n+1), new Double(cnt));
					// Only one of columns 1 to 3 is nonzero: under the lower bound, over the upper
					// bound, or within the band.
					if (cnt < expThreshDown) {
						chartDataRow = new Object[] {entRank, new Double(cnt), new Double(0), new Double(0), new Double(avg[n])}; 
					}
					else {
						if (cnt > expThreshUp) {
							chartDataRow = new Object[] {entRank, new Double(0), new Double(cnt), new Double(0), new Double(avg[n])};
						}
						else {
							chartDataRow = new Object[] {entRank, new Double(0), new Double(0), new Double(cnt), new Double(avg[n])};
						}
					}
					ds.add(chartDataRow);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		// One ranking entry was made per OS entity, so this is the OS server count.
		int numOfServers = currentRankingData.size();
		// Example: 10 servers with top 2 and bottom 3 selects 5; 3 servers with 2 and 2 selects 3.
		int numOfCntrServers = Math.min(numOfServers, topDownSrv + topUpSrv);
		repParameters.put(numOfServersParam, new Integer(numOfCntrServers)); 
		
		// Each row lists entity ranks: the top picks first, then the bottom picks.
		int[][] rankMap = new int[m_counters.size()][numOfCntrServers]; //for each counter the rank-down and rank-up servers
		//for each counter create server ranking
		for (int n=0;n<m_counters.size();n++) {
			//order summary data by current counter
			SortComparator sortComparator1 = new SortComparator(osSummaryResultDataSource.getFieldIndx("cnt" + (n+1)), false);
			Collections.sort(osSummaryResultDataSource.data, sortComparator1);
			
			int i = 0;
			//get top up servers
			for (i=0;i<Math.min(numOfCntrServers, topUpSrv);i++) { //get top
				rankMap[n][i] = ((Integer)((((ArrayList<Object[]>)osSummaryResultDataSource.data).get(i)))[rankIdx]).intValue();
			}
			//get down servers
			int j = Math.min(topDownSrv, numOfCntrServers - topUpSrv);
			while (j >= 1) {
				rankMap[n][i] = ((Integer)((((ArrayList<Object[]>)osSummaryResultDataSource.data).get(numOfServers - j))[rankIdx])).intValue();
				j--;
				i++;
			}
			
			//set system wide solid color
			Color[] osPallet = new Color[numOfCntrServers + 1];
			// Slot 0 colors the average series, which sits in column 1 of each overtime row.
			osPallet[0] = new Color(8963300);
			overtimePalletArray.add(osPallet);
			for (i=0;i<numOfCntrServers;i++) {
				// Stores the server's 1-based position in this counter's selection in the
				// counter's ranking slot.
				Object[] ranking = currentRankingData.get(rankMap[n][i]-1); //-1 rank is one base 
				ranking[n+1] = new Integer(i+1);
				osPallet[i+1] = overtimePallet[rankMap[n][i]-1]; 
			}
			
			//build the OS overtime chart overtimeChartsData
			Iterator<Object> time = osTimeDataMap.keySet().iterator();
			while (time.hasNext()){
				ArrayList<Object> timeCntData = (ArrayList<Object>)(osTimeDataMap.get(time.next()))[n];
				ArrayList<Object[]> chartData = osOvertimeChartsData[n];
				Object[] row = new Object[numOfCntrServers + 2];
				row[0] = timeCntData.get(0);
				row[1] = timeCntData.get(1);
				for (i=0;i<numOfCntrServers;i++) {
					// A server with no value at this timestamp, and no later entity to pad past
					// it, gets 0.
					row[i+2] = rankMap[n][i] + 1 < timeCntData.size() ? timeCntData.get(rankMap[n][i] + 1) : new Double(0);
				}
				chartData.add(row);
			}
		}
		
		//build the apptier overtime data - first validate we have data for all servers in all timestamps
		Iterator<Object> time = apptierTimeDataMap.keySet().iterator();
		while (time.hasNext()){
			Object[] timeCntData = apptierTimeDataMap.get(time.next());
			// Pads to numOfServers + 1 so every rank index used below exists.
			while (((ArrayList<Double>)timeCntData[0]).size() < numOfServers + 1) { //in case there are less Entries for a specific timestamp. +1 as entities are 1 base
				for (int i=0;i<3;i++) {
					((ArrayList<Double>)timeCntData[i]).add(new Double(0));
				}					
			}
			for (int i=0;i<3;i++) { //ORDER OF COUNTERS: 1- Total Client Execution Time, 2-Total Client Execution Volume, 3-Average Response Time
				ArrayList<Object[]> chartData = apptierOvertimeChartsData[i];
				Object[] row = new Object[numOfCntrServers + 1];
				row[0] = ((ArrayList<Double>)timeCntData[i]).get(0);
				for (int j=0;j<numOfCntrServers;j++) {
					// Every apptier chart orders its columns by the first counter's selection.
					row[j+1] = ((ArrayList<Double>)timeCntData[i]).get(rankMap[0][j]); //Overtime chart is ordered based on rank of 1st counter	
				}
				chartData.add(row);
			}
		}

		
		// The legend order follows this HashMap iteration and is consumed by the same iterator
		// below.
		Iterator<String> apptier = apptierSummaryDataMap.keySet().iterator();
		String[] legend = new String[apptierSummaryDataMap.size()];
		Color[] pallet = new Color[legend.length];		
		ArrayList<Object>[] apptierSummaryData = new ArrayList[3];
		Object[] apptierSummaryChartData = new Object[3];
		apptierSummaryChartData[0] = apptierSummaryData;
		apptierSummaryChartData[1] = legend;
		apptierSummaryChartData[2] = pallet;
		repParameters.put(apptierSummaryChartDataParam, apptierSummaryChartData);
		
		//build the Apptier summary chart 
		int[] rankMap2 = new int[numOfServers]; //create reverse mapping for apptier -- one base
		for (int i=0;i<numOfCntrServers;i++) { //apptier type has just one counter to rank based on so use rankMap[0]
			rankMap2[rankMap[0][i]-1] = i+1;
		}
		// Each measure gets one row per selected server, labeled "1", "2" and so on, with one
		// column per apptier after the label.
		for (int i=0;i<3;i++) { //set server names // the X axis is reused for all counters
			apptierSummaryData[i] = new ArrayList<Object>(numOfServers);
			for (int j=0;j<numOfCntrServers;j++) {
				Object[] serverData = new Object[legend.length + 1];
				apptierSummaryData[i].add(serverData);
				serverData[0] = new StringBuffer().append("").append(j+1).toString();
			}
		}
		
		try {
			for (int i=1;i<=legend.length;i++) {
				legend[i-1] = apptier.next();
				ReportDataSource appDataSource = apptierSummaryDataMap.get(legend[i-1]);
				while (appDataSource.next()) {
					Object[] row = appDataSource.getRow();
					if (pallet[i-1] == null) { 
						// The color comes from parameter "<column 0>-color" parsed as an int, and
						// only from the first row of each apptier.
						int rgb = Integer.parseInt(getParameterValue((String)row[0] + "-color"));
						pallet[i-1] = new Color(rgb);
					}
					// The apptier rank indexes rankMap2, which is sized by the OS server count, so
					// apptier ranks must lie in 1..numOfServers.
					int rank = ((Integer)row[rankIdx]).intValue();
					if (rankMap2[rank-1] == 0) { //for this counter the server is not in top or down
						continue;
					}
					//apptierSummaryData index 0-> total time; 1->volume; 2-> average response
					Object[] serverData = ((Object[])(apptierSummaryData[0].get(rankMap2[rank-1]-1))); //total time
					// Column 6 holds total time and column 7 holds volume, the same layout the
					// time pass uses.
					Double totTime = (Double) row[dataIdx]; //total time is first counter after 6 regular columns
					Double volume = (Double)row[counterIdx + 1];//volume ia second counter after 6 regular columns
					serverData[i] = totTime;
					serverData = ((Object[])(apptierSummaryData[1].get(rankMap2[rank-1]-1))); //volume
					serverData[i] = volume;
					serverData = ((Object[])(apptierSummaryData[2].get(rankMap2[rank-1]-1))); //Average time
					// Same average rule as in the time pass: a zero volume is treated as 1.
					if (volume.doubleValue()==0) {
						serverData[i] = new Double(totTime.doubleValue()*3600);
					}
					else {		
						serverData[i] = new Double(totTime.doubleValue()*3600/volume.doubleValue());
					}
					
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		//populate ranking data sources
		for (int n=0;n<=m_counters.size();n++) {
			int size = n==0? numOfServers:numOfCntrServers; //for first entity (0) just print all
			// For n >= 1 this picks the per-counter sources at indexes m to 2m - 1.
			ReportDataSource currentRankingDataSource = n==0? rankingDataSourceAll: rankingDataSourceArray.get(m_counters.size()+n-1); 
			Collections.sort(currentRankingData, new SortComparator(n)); //sort by rank
			Object[] rankingRow = null;
			// Example with 8 servers: 3 rows and 3 columns, with entities 0-2, 3-5 and 6-7 per
			// column and the last row's third cell left empty.
			int inLastRow = size%3; //server count in last row is relevant only if there are more than 6 entities - otherwise its one column
			int numOfRows = size <= 6? size : size/3 + (inLastRow==0? 0: 1); // if less than 6 entities take all to 1 column
			int numOfCol = size <= 6? 1: 3;
			for (int i=0;i<numOfRows;i++) {
				rankingRow = new Object[rankingDataSourceFields.length]; 
				currentRankingDataSource.insert(rankingRow);
				for (int c=0;c<numOfCol;c++) {
					if (c==0 || inLastRow==0 || !(i==(numOfRows-1)) || (c<inLastRow)){  //last row holds only the remaining servers
						// With one server in the last row, the third column starts one earlier.
						// For 7 servers the columns hold 0-2, 3-4 and 5-6.
						int e = c*numOfRows + i - (c==2 && inLastRow==1? 1:0); //handle last row where there are 2 in the last column
						Object[] entityRank = currentRankingData.get(e);
						// Even columns get the rank or selection position as text; odd columns get
						// the entity id.
						rankingRow[c*2] = new StringBuffer().append("").append(entityRank[n]).toString();
						rankingRow[c*2+1] = entityRank[entityRank.length - 1];
					}
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.sydalia.fs.repgen.jasper.JasperReport#releaseResources()
	 */
	protected void releaseResources() {
		// Drops this class's reference to the OS overtime arrays before the parent releases its
		// own resources.
		osOvertimeChartsData = null;
		super.releaseResources();
	}

	/**
	 * Names the report design used with these data sources.
	 */
	protected String getDesignName() {
		return "ApptierLoadBalance";
	}
}
