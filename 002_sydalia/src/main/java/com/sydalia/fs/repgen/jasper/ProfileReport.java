/*
 * Builds the data for a top-N profile report. Each result row is per instance and entity, tagged
 * with a counter group; the code turns these rows into heat matrices, ranking tables, page-index
 * rows and chart series, all published in repParameters under fixed keys. setParameters must run
 * first, because it derives the column indexes and counter groups that buildDataSource reads, and
 * setCntAggr must supply the per-counter aggregation mode before the build. buildDataSource walks
 * the rows once while tracking the current instance, group and entity. It then post-processes the
 * collected maps in a fixed order: summary heat legends, ranking layout, instance-level rows, and
 * last the summary chart series.
 */
package com.sydalia.fs.repgen.jasper;

import com.sydalia.fs.repgen.RepGenException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Adds ranking-based output to the base report. The index fields describe where each column sits
 * in a result row, and setParameters overwrites them.
 */
public class ProfileReport extends JasperReport {
	/**
	 * Highest rank that still counts as top-N. An entity enters the heat matrices, rankings and
	 * summary rows only when its rank is at most this value.
	 */
	protected int m_topN = 0;
	/**
	 * The defaults equal what setParameters derives for two entity ids: ids at 0 and 1, timestamp
	 * at 2, instance name at 4, entity name at 5, counter group at 6 and counter data from 7.
	 * instIdIdx and entIdIdx are never recomputed.
	 */
	protected int numEntityIds = 2;
	protected int instIdIdx = 0;
	protected int entIdIdx = 1;
	protected int instNameIdx = 4;
	protected int entNameIdx = 5;
	protected int counterGrpIdx = 6;
	protected int timestampIdx = 2;
	protected int dataIdx = 7;

	protected final static String instNameField = "inst_name";
	protected final static String entNameField = "ent_name";
	protected final static String timestampField = "timestamp";
	protected final static String entRankField = "ent_rank";
	protected final static String[] mainDataSourceFields = new String[] { "INSTANCE_NAME" };
	/**
	 * NAME followed by three blocks of six: C1-C6 hold the negative rank as a Double heat value,
	 * H1-H6 the normal rank text and L1-L6 the base rank text. Counters are right-aligned in each
	 * block, at offset 7, 13 or 19 minus numOfCounters plus the counter id.
	 */
	protected final static String[] heatDataSourceFields = new String[] { "NAME", "C1", "C2",
			"C3", "C4", "C5", "C6",
			"H1", "H2", "H3", "H4", "H5", "H6",
			"L1", "L2", "L3", "L4", "L5", "L6" };
	/**
	 * Each row either describes a summary page of a counter, with up to two chart titles, or a
	 * details page of one entity, which also fills NAME, DETAILS_PAGE and ENTITY_MAP_ID.
	 */
	protected final static String[] instanceLevelDataSourceFields = new String[] {
			"COUNTER_TYPE",
			"SUMMARY_PAGE",
			"TITLE1", "TITLE2",
			"NAME",
			"DETAILS_PAGE",
			"ENTITY_MAP_ID" };

	/**
	 * Keys under which buildDataSource places its structures in repParameters for the report
	 * design to read.
	 */
	protected final static String instanceLevelDataSourceMapParam = "instanceLevelDataSourceMap";
	protected final static String chartDataMapParam = "chartDataMap";
	protected final static String overtimeChartsListParam = "overtimeChartsList";

	protected ReportDataSource summaryHeatDataSource = null;
	// <String instance, ReportDataSource data>
	protected HashMap<String, ReportDataSource> detailedHeatDataSourceMap = null;
	// <String instance, <String counter, ArrayList<(Integer rank, String entity)>>>
	protected HashMap<String, Map<String, ArrayList<Object[]>>> rankingDataSourceMap = null;
	// <String instance, ReportDataSource data>
	protected HashMap<Object, ReportDataSource> instanceLevelDataSourceMap = null;

	// <String instance, <String entity, <Integer chartId, Object[] [chart, leftFieldsData, rightFieldsData]>>>
	protected HashMap<String, HashMap<String, Object>> chartDataMap = null;

	/**
	 * Position i holds the counter names of parameter cntGrp(i+1), limited to names known in
	 * counterIds and kept in parameter order.
	 */
	protected ArrayList<ArrayList<String>> groupCntrs;

	/**
	 * Raw instance name mapped to a map of raw entity name to entity id, filled the first time
	 * each entity appears in its instance.
	 */
	protected HashMap<Object, Object> allEntitiesMap = null;

	/**
	 * One char per counter id. 'm' makes the summary aggregation keep the maximum, and any other
	 * value sums.
	 */
	private char[] m_cntAggr = null;

	public ProfileReport(String repName) {
		super(repName);
	}

	/**
	 * Reads the top-N limit and the entity-id count, then derives the row layout and the counter
	 * groups. It must precede buildDataSource.
	 */
	public void setParameters(Map<String, Object> params) {
		super.setParameters(params);
		m_topN = Integer.parseInt(getParameterValue("topNentities"));
		// Publishes the detailed heat thresholds and legends without the "summ" prefix.
		setHeatMatrixParams(m_topN, false);

		String numEntityIdsParamS = getParameterValue("numEntityIds");
		if (numEntityIdsParamS != null) {
			numEntityIds = Integer.parseInt(numEntityIdsParamS);
		}
		// Derives the row layout from the entity-id count. For example, with numEntityIds 3:
		// timestamp 3, instance name 5, entity name 6, counter group 8, data from 9.
		instNameIdx = 2 + numEntityIds;
		entNameIdx = instNameIdx + 1;
		timestampIdx = numEntityIds;
		counterGrpIdx = instNameIdx + numEntityIds;
		dataIdx = counterGrpIdx + 1;

		groupCntrs = new ArrayList<ArrayList<String>>();
		// Reads cntGrp1, cntGrp2 and so on, stopping at the first missing number. A gap therefore
		// hides every later group.
		for (int i = 1;; i++) {
			String cntGrp = getParameterValue("cntGrp" + i);
			if (cntGrp == null)
				break;
			ArrayList<String> currentGroupCntrs = new ArrayList<String>();
			groupCntrs.add(currentGroupCntrs);
			StringTokenizer st = new StringTokenizer(cntGrp, ",");
			while (st.hasMoreTokens()) {
				String cntIdxs = st.nextToken().trim();
				// Each comma-separated token is expected to carry the counter name followed by a
				// space. Only the text before the first space is used, and unknown names are
				// dropped, so a group can end up empty.
				String cntName = cntIdxs.substring(0, cntIdxs.indexOf(' '));
				if (counterIds.containsKey(cntName)) {
					currentGroupCntrs.add(cntName);
				}
			}
		}
	}

	/**
	 * Runs in one pass over the report results, then in four post-passes that depend on each
	 * other's output. Rankings are turned into data sources before the instance-level pass reads
	 * them as such. Entity keys in chartDataMap are read before the summary charts add "instance:"
	 * keys.
	 */
	protected void buildDataSource() throws RepGenException {
		super.buildDataSource();
		addToOpenPageDataSource(repDict.get("${TopN}", repParameters, null));
		addToOpenPageDataSource(repDict.get("${TopNPeriod}", repParameters, null) +
				periodParameter("summaryPeriod", "lastNSummary", "lastNSummaryType"));
		String minTotTime = getParameterValue("min_total_time");
		if (minTotTime != null && !minTotTime.equals("0")) {
			addToOpenPageDataSource(repDict.get("${ExpTotTimeFltr}", repParameters, new Object[] { minTotTime }));
		}

		mainDataSource = new ReportDataSource(mainDataSourceFields);
		detailedHeatDataSourceMap = new HashMap<String, ReportDataSource>();
		// Each structure is placed in repParameters right after it is created. Later filling shows
		// through the same reference without putting it again.
		repParameters.put("detailedHeatDataSourceMap", detailedHeatDataSourceMap);
		summaryHeatDataSource = new ReportDataSource(heatDataSourceFields);
		repParameters.put("summaryHeatDataSource", summaryHeatDataSource);
		rankingDataSourceMap = new HashMap<String, Map<String, ArrayList<Object[]>>>();
		repParameters.put("rankingDataSourceMap", rankingDataSourceMap);
		instanceLevelDataSourceMap = new HashMap<Object, ReportDataSource>();
		repParameters.put(instanceLevelDataSourceMapParam, instanceLevelDataSourceMap);
		chartDataMap = new HashMap<String, HashMap<String, Object>>();
		repParameters.put(chartDataMapParam, chartDataMap);

		allEntitiesMap = new HashMap<Object, Object>();
		HashMap<String, HashMap<String, Object>> entityIdMap = new HashMap<String, HashMap<String, Object>>();

		// One cursor per counter group over the same reportResults, each with that group's field
		// list. summaryResultDataSource is indexed by counter id, and only counters that belong to
		// a group get a source.
		ArrayList<String>[] resultDataSourceFields = new ArrayList[groupCntrs.size()];
		ReportDataSource[] resultDataSource = new ReportDataSource[groupCntrs.size()];
		ReportDataSource[] summaryResultDataSource = new ReportDataSource[m_counters.size()];
		for (int i = 0; i < groupCntrs.size(); i++) {
			resultDataSourceFields[i] = getResultDataSourceFields(i + 1);
			resultDataSource[i] = new ReportDataSource(reportResults, resultDataSourceFields[i]);
			// init summaryResultDataSource
			ArrayList<String> cntGrp = groupCntrs.get(i);
			for (int c = 0; c < cntGrp.size(); c++)
			{
				int cntId = (int) counterIds.get(cntGrp.get(c));
				summaryResultDataSource[cntId] = new ReportDataSource(
					new ArrayList<Object>(), resultDataSourceFields[i]);
			}
		}

		// These variables track the current instance, group and entity. A change in any of them is
		// detected by comparing with the current row.
		String currentInstance = "";
		String currentEntity = "";
		Object currentInstanceId = "";
		Object currentEntityId = "";
		String currentCounterGrp = "";
		ArrayList<String> currentGrpCntrs = null;
		int currentCounterGrpIdx = 0;
		ReportDataSource currentDetailedHeatDataSource = null;
		Map<String, Object[]> detailedHeatMatrixMap = new HashMap<String, Object[]>();
		Map<String, Object[]> summaryHeatMatrixMap = new HashMap<String, Object[]>();
		Map<String, ArrayList<Object[]>> currentRankingDataSourceMap = null;
		// Per counter id, the summary row of the latest top-N entity. Later rows of that entity
		// are aggregated into it.
		Object[][] currentSummaryRow = new Object[m_counters.size()][];
		HashMap<String, Object> instanceChartDataMap = null;
		HashMap<String, Object> instanceEntityIdMap = null;
		HashMap<Integer, Object[]> entityOvertimeData = null;

		int rankIdxStart = 0;
		int isInSummaryIdx = 0;

		ArrayList<ChartDefinition>[] reportCounterCharts = new ArrayList[m_counters.size()];
		// cntLink stays true only when every counter has at least one summary chart.
		boolean cntLink = true;
		for (int i = 0; i < m_counters.size(); i++) {
			reportCounterCharts[i] = ChartDefinition.getCharts(getParameterValue(m_counters.get(i) + "-charts"),
			 repDict, repParameters);
			
			if (reportCounterCharts[i].size() == 0)
				cntLink = false;
		}
		repParameters.put("cntLink", new Boolean(cntLink));

		ArrayList<ChartDefinition>[] reportGroupCharts = new ArrayList[groupCntrs.size()];
		ArrayList<ChartDefinition> overtimeChartsList = new ArrayList<ChartDefinition>();
		repParameters.put(overtimeChartsListParam, overtimeChartsList);
		// A chart id that appears in several groups is listed once in overtimeChartsList, at its
		// first occurrence.
		HashSet<Integer> includedCharts = new HashSet<Integer>();
		for (int i = 0; i < groupCntrs.size(); i++) {
			if (groupCntrs.get(i).size() > 0) {
				ArrayList<ChartDefinition> overtimeCharts = ChartDefinition.getCharts(
					getParameterValue("cntGrpCharts" + (i + 1)), repDict, repParameters);
				reportGroupCharts[i] = overtimeCharts;
				for (int j = 0; j < overtimeCharts.size(); j++) {
					ChartDefinition chart = overtimeCharts.get(j);
					if (!includedCharts.contains(chart.getId())) {
						overtimeChartsList.add(chart);
						includedCharts.add(chart.getId());
					}
				}
			}
		}

		/*---------------------- Process report results --------------------------*/

		try {
			// All group cursors advance together, so each one stands on the same row and can be
			// read for the current group.
			while (resultDataSource[0].next()) {
				for (int i = 1; i < groupCntrs.size(); i++) {
					resultDataSource[i].next();
				}

				// This reads from the cursor of the group that was current up to now. When the
				// group changes, the row is fetched again below.
				Object[] row = resultDataSource[currentCounterGrpIdx].getRow();

				// A row with no entity id and no timestamp is an instance-level total. It feeds
				// only the summary heat matrix.
				if (row[entIdIdx] == null && row[timestampIdx] == null) {
					String instance = formatInstanceName((String) row[instNameIdx]);
					Object[] heatMatrixRow = null;
					if (summaryHeatMatrixMap.containsKey(instance)) {
						heatMatrixRow = summaryHeatMatrixMap.get(instance);
					}
					else {
						heatMatrixRow = new Object[heatDataSourceFields.length];
						heatMatrixRow[0] = instance;
						summaryHeatMatrixMap.put(instance, heatMatrixRow);
					}
					// normal and base case
					for (int c = 0; c < m_counters.size(); c++) {
						// With 4 counters, counter 0 writes the normal value to index 9 (H3) and
						// the base value to 15 (L3). These are raw data values until the legend
						// pass turns them into positions.
						heatMatrixRow[13 - numOfCounters + c] = row[dataIdx + c * 2]; // normal
						heatMatrixRow[19 - numOfCounters + c] = row[dataIdx + c * 2 + 1]; // base
					}
				}
				else {
					// check if a new instance
					if (!currentInstanceId.equals(row[instIdIdx])) {
						if (!isInstanceRep)
							currentInstance = formatInstanceName((String) row[instNameIdx]);
						else
							currentInstance = (String) row[instNameIdx];
						currentInstanceId = row[instIdIdx];
						// Keyed by the raw instance name, unlike the other maps, which use the
						// formatted name.
						if (!allEntitiesMap.containsKey(row[instNameIdx])) {
							allEntitiesMap.put(row[instNameIdx], new HashMap<Object, Object>());
						}

						currentEntity = "";
						currentEntityId = "";
						currentCounterGrp = "";
						currentGrpCntrs = null;
						if (detailedHeatDataSourceMap.containsKey(currentInstance)) {
							currentDetailedHeatDataSource = detailedHeatDataSourceMap.get(currentInstance);
						}
						else {
							// mainDataSource gets one row per instance, when its detailed heat
							// source is first created.
							mainDataSource.insert(new Object[] { currentInstance });
							currentDetailedHeatDataSource = new ReportDataSource(heatDataSourceFields);
							detailedHeatDataSourceMap.put(currentInstance, currentDetailedHeatDataSource);
						}
						if (rankingDataSourceMap.containsKey(currentInstance)) {
							currentRankingDataSourceMap = rankingDataSourceMap
									.get(currentInstance);
						}
						else {
							currentRankingDataSourceMap = new HashMap<String, ArrayList<Object[]>>();
							rankingDataSourceMap.put(currentInstance, currentRankingDataSourceMap);
						}
						// chartDataMap and entityIdMap are always created together for an
						// instance, so the lookup in entityIdMap finds a map whenever chartDataMap
						// has one.
						if (chartDataMap.containsKey(currentInstance)) {
							instanceChartDataMap = chartDataMap.get(currentInstance);
							instanceEntityIdMap = entityIdMap.get(currentInstance);
						}
						else {
							instanceChartDataMap = new HashMap<String, Object>();
							chartDataMap.put(currentInstance, instanceChartDataMap);
							instanceEntityIdMap = new HashMap<String, Object>();
							entityIdMap.put(currentInstance, instanceEntityIdMap);
						}
					}

					// check if a new group of counters
					if (!currentCounterGrp.equals(row[counterGrpIdx])) {
						currentCounterGrp = (String) row[counterGrpIdx];
						currentCounterGrpIdx = Integer.parseInt(currentCounterGrp) - 1;
						currentGrpCntrs = groupCntrs.get(currentCounterGrpIdx);
						// Rank columns follow the group's named fields. For example, with 10
						// fields rankIdxStart is 9, counter 1 has its rank at 11 and its base rank
						// at 12, and with 3 counters the summary flag sits at 15.
						rankIdxStart = resultDataSourceFields[currentCounterGrpIdx].size();
						rankIdxStart--;
						isInSummaryIdx = rankIdxStart + m_counters.size() * 2;
						// The row is fetched again from the cursor of the new group, because the
						// earlier fetch used the previous group's cursor.
						row = resultDataSource[currentCounterGrpIdx].getRow();

						// add the current group counters to currentRankingDataSourceMap
						for (int c = 0; c < currentGrpCntrs.size(); c++) {
							String cntName = currentGrpCntrs.get(c);
							if (!currentRankingDataSourceMap.containsKey(currentGrpCntrs.get(c)))
								currentRankingDataSourceMap.put(cntName, new ArrayList<Object[]>());
						}
						currentEntity = "";
						currentEntityId = "";
					}
					// check if a new entity
					if (!currentEntityId.equals(row[entIdIdx])) {
						if (isInstanceRep)
							currentEntity = formatInstanceName((String) row[entNameIdx]);
						else
							currentEntity = (String) row[entNameIdx];
						currentEntityId = row[entIdIdx];

						for (int c = 0; c < currentGrpCntrs.size(); c++) {
							String cntName = currentGrpCntrs.get(c);
							int cntId = (int) counterIds.get(cntName);

							// detailed heat matrix and ranking data map
							Integer entityRank = (Integer) row[rankIdxStart + 2 * cntId];
							Integer baseRank = (Integer) row[rankIdxStart + 2 * cntId + 1];
							if (entityRank.intValue() <= m_topN) {
								Object[] heatMatrixRow = null;
								// An entity name can occur in several instances, so the heat row
								// is keyed by entity@instance and shared across the counters and
								// groups of that instance.
								String entityKey = currentEntity + "@" + currentInstance;
								if (detailedHeatMatrixMap.containsKey(entityKey)) {
									heatMatrixRow = detailedHeatMatrixMap.get(entityKey);
								}
								else {
									heatMatrixRow = new Object[heatDataSourceFields.length];
									heatMatrixRow[0] = currentEntity;
									detailedHeatMatrixMap.put(entityKey, heatMatrixRow);
									currentDetailedHeatDataSource.insert(heatMatrixRow);
								}
								// For example, rank 3 stores -3.0 as the heat value and "3" as the
								// text.
								heatMatrixRow[7 - numOfCounters + cntId] = new Double(-entityRank.intValue());
								heatMatrixRow[13 - numOfCounters + cntId] = "" + entityRank; // normal

								// base
								heatMatrixRow[19 - numOfCounters + cntId] = baseRank.intValue() == 0 ? "_" : (""
										+ baseRank);

								// ranking
								Object[] ranking = new Object[] { entityRank, currentEntity };
								currentRankingDataSourceMap.get(cntName).add(ranking);

								// summary data
								currentSummaryRow[cntId] = new Object[resultDataSourceFields[currentCounterGrpIdx]
										.size()];
								summaryResultDataSource[cntId].insert(currentSummaryRow[cntId]);
								for (int i = 0; i < dataIdx; i++)
									currentSummaryRow[cntId][i] = row[i];
								currentSummaryRow[cntId][instNameIdx] = currentInstance;
								for (int i = dataIdx; i < rankIdxStart; i++)
									currentSummaryRow[cntId][i] = new Double(0);
								currentSummaryRow[cntId][rankIdxStart] = entityRank;
							}

							// register the entity for overtime charts on its first occurrence
							if (instanceChartDataMap.containsKey(currentEntity)) {
								entityOvertimeData = (HashMap<Integer, Object[]>) instanceChartDataMap.get(currentEntity);
							}
							else {
								entityOvertimeData = new HashMap<Integer, Object[]>();
								instanceChartDataMap.put(currentEntity, entityOvertimeData);
								((HashMap<Object, Object>) allEntitiesMap.get(row[instNameIdx]))
										.put(row[entNameIdx], row[entIdIdx]);

								// With a number of entity ids other than two, the column right
								// after the entity name serves as the launch id.
								Object entIdForLaunch = row[entIdIdx];
								if (numEntityIds != 2)
									entIdForLaunch = row[entNameIdx + 1];
								instanceEntityIdMap.put(currentEntity,
										new Integer(createEntityMapping(row[instIdIdx], entIdForLaunch,
												((String) row[instNameIdx]), ((String) row[entNameIdx]))));
							}
						}
						// create overtime chart data
						for (int i = 0; i < reportGroupCharts[currentCounterGrpIdx].size(); i++) {
							ChartDefinition chart = reportGroupCharts[currentCounterGrpIdx].get(i);
							if (chart != null) {
								Object[] chartData = new Object[] { reportGroupCharts[currentCounterGrpIdx].get(i),
										new ArrayList<Object[]>(), new ArrayList<Object[]>() };
								if (entityOvertimeData.containsKey(chart.getId()))
									reportGroupCharts[currentCounterGrpIdx].set(i, null);
								else
									entityOvertimeData.put(chart.getId(), chartData);
							}
						}
					}
					// summary data
					for (int c = 0; c < currentGrpCntrs.size(); c++) {
						String cntName = currentGrpCntrs.get(c);
						int cntId = (int) counterIds.get(cntName);
						Integer entityRank = (Integer) row[rankIdxStart + 2 * cntId];
						if (row[isInSummaryIdx].equals("T") && entityRank.intValue() <= m_topN) {
							// The range stops before the last slot, so the stored rank stays
							// untouched.
							for (int i = dataIdx; i < currentSummaryRow[cntId].length - 1; i++) {
								if(row[i] != null) {
									double curVal = 0;
									double newVal = 0;
									if(row[i] instanceof Double) {
										newVal = (Double) row[i];
										curVal = (Double) currentSummaryRow[cntId][i];
									} else if(row[i] instanceof Integer) {
										newVal = (double)(Integer)row[i];
										curVal = ((Number) currentSummaryRow[cntId][i]).doubleValue();
									} else if(row[i] instanceof Long) {
										newVal = (double)(Long)row[i];
										curVal = ((Number) currentSummaryRow[cntId][i]).doubleValue();
									}
									// For example, with a current 5.0 and a new 3, max keeps 5.0
									// and sum stores 8.0.
									if(this.m_cntAggr[cntId] == 'm') {
										// max
										if(newVal > curVal) {
											currentSummaryRow[cntId][i] = new Double(newVal);
										}
									} else {
										// sum
										currentSummaryRow[cntId][i] = new Double(newVal + curVal);
									}
								}
							}
						}
					}
					
					// overtime data
					for (int i = 0; i < reportGroupCharts[currentCounterGrpIdx].size(); i++) {
						ChartDefinition chart = reportGroupCharts[currentCounterGrpIdx].get(i);
						if (chart != null) {
							Object[] chartData = entityOvertimeData.get(chart.getId());
							fillChartData((ArrayList) chartData[1], chart.getLeftFields(),
									resultDataSource[currentCounterGrpIdx], true);
							fillChartData((ArrayList) chartData[2], chart.getRightFields(),
									resultDataSource[currentCounterGrpIdx], true);
						}
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			System.out.println("Report failed: " + ctxId + "_" + repId);
		}

		// Calculate legends - sort heat matrix by rows and by all columns independently
		if (summaryHeatMatrixMap.size() > 1) {
			Object[] summaryHeatMatrixContent = summaryHeatMatrixMap.values().toArray();
			for (int i = 0; i < numOfCounters; i++) {
				// For each counter, the sort order decides each instance's position j. Non-null
				// normal values become "j" with heat -j. For the base values, null becomes "_" and
				// anything else becomes its position.
				Arrays.sort(summaryHeatMatrixContent, new SortComparator(13 - numOfCounters + i));
				for (int j = 1; j <= summaryHeatMatrixContent.length; j++) {
					Object[] heatMatrixRow = (Object[]) summaryHeatMatrixContent[j - 1];
					if (heatMatrixRow[13 - numOfCounters + i] != null) {
						heatMatrixRow[7 - numOfCounters + i] = new Double(-j);
						heatMatrixRow[13 - numOfCounters + i] = "" + j;
					}
				}
				Arrays.sort(summaryHeatMatrixContent, new SortComparator(19 - numOfCounters + i));
				for (int j = 1; j <= summaryHeatMatrixContent.length; j++) {
					Object[] heatMatrixRow = (Object[]) summaryHeatMatrixContent[j - 1];
					if (heatMatrixRow[19 - numOfCounters + i] != null)
						heatMatrixRow[19 - numOfCounters + i] = "" + j;
					else
						heatMatrixRow[19 - numOfCounters + i] = "_";
				}
			}
			// After all counter sorts, the rows are put in name order before they are inserted.
			Arrays.sort(summaryHeatMatrixContent, new SortComparator(0));
			for (int i = 0; i < summaryHeatMatrixContent.length; i++) {
				Object[] heatMatrixRow = (Object[]) summaryHeatMatrixContent[i];
				summaryHeatDataSource.insert(heatMatrixRow);
			}
		}

		// Sort ranking data and add legends
		Iterator<Map<String, ArrayList<Object[]>>> inst = rankingDataSourceMap.values().iterator();
		while (inst.hasNext()) {
			HashMap<Object, Object> countersMap = (HashMap<Object, Object>) (Map) inst.next();
			Iterator<Object> counters = countersMap.keySet().iterator();
			while (counters.hasNext()) {
				Object counter = counters.next();
				ArrayList<?> rankingData = (ArrayList) countersMap.get(counter);
				Collections.sort(rankingData, new SortComparator(0));
				ReportDataSource rankingDataSource = new ReportDataSource(rankingDataSourceFields);
				countersMap.put(counter, rankingDataSource);
				Object[] rankingRow = null;

				// up to 6 entries: a single column, one entry per row;
				// otherwise three (rank, entity) columns filled top to bottom
				int inLastRow = rankingData.size() % 3;
				int numOfRows = rankingData.size() <= 6 ? rankingData.size() : (rankingData.size() / 3)
						+ (inLastRow == 0 ? 0 : 1);
				int numOfCol = rankingData.size() <= 6 ? 1 : 3;
				for (int i = 0; i < numOfRows; i++) {
					rankingRow = new Object[rankingDataSourceFields.length];
					rankingDataSource.insert(rankingRow);
					for (int c = 0; c < numOfCol; c++) {
						if (c == 0 || inLastRow == 0 || i != numOfRows - 1
								|| c < inLastRow) {
							// The minus one applies when only column 0 fills the last row: column
							// 2 then starts one entry earlier, because column 1 is one entry
							// short.
							int e = c * numOfRows + i - (c == 2 && inLastRow == 1 ? 1 : 0);
							Object[] entityRank = (Object[]) rankingData.get(e);
							rankingRow[c * 2] = "" + entityRank[0];
							rankingRow[c * 2 + 1] = entityRank[1];
						}
					}
				}
			}
		}

		// Create instance level data
		Iterator<String> iterDetailedHeat = detailedHeatDataSourceMap.keySet().iterator();
		while (iterDetailedHeat.hasNext()) {
			Object instance = iterDetailedHeat.next();
			Map<?, ?> rankMap = rankingDataSourceMap.get(instance);
			ReportDataSource instanceLevelDataSource = new ReportDataSource(instanceLevelDataSourceFields);
			instanceLevelDataSourceMap.put(instance, instanceLevelDataSource);
			ReportDataSource heatMatrixDataSource = detailedHeatDataSourceMap.get(instance);
			// The detailed heat rows are ordered by entity name.
			Collections.sort(heatMatrixDataSource.data, new SortComparator(0));

			Integer summaryLastPage = new Integer(0);
			String lastCounter = "";
			// Counters that have top-N entities get pages holding two chart titles each.
			// summaryLastPage and lastCounter end at the last such page and are reused for the
			// entity rows.
			for (int i = 0; i < numOfCounters; i++) {
				if (rankMap.containsKey(m_counters.get(i)) && !((ReportDataSource) rankMap.get(m_counters.get(i))).isEmpty()) {
					ArrayList<ChartDefinition> counterCharts = reportCounterCharts[i];
					// For example, 5 charts give 3 pages, and the third has only TITLE1.
					for (int n = 0; n < (counterCharts.size() + 1) / 2; n++) {
						summaryLastPage = new Integer(n + 1);
						Object[] instanceLevelRow = new Object[instanceLevelDataSourceFields.length];
						instanceLevelRow[0] = m_counters.get(i);
						lastCounter = m_counters.get(i);
						instanceLevelRow[1] = summaryLastPage;
						instanceLevelRow[2] = counterCharts.get(n * 2).getTitle();
						if (counterCharts.size() > n * 2 + 1)
							instanceLevelRow[3] = counterCharts.get(n * 2 + 1).getTitle();
						instanceLevelDataSource.insert(instanceLevelRow);
					}
				}
			}

			// add links to entity details
			instanceChartDataMap = chartDataMap.get(instance);
			instanceEntityIdMap = entityIdMap.get(instance);
			Object[] entities = instanceChartDataMap.keySet().toArray();
			Arrays.sort(entities, new SortIgnoreCaseComparator());
			try {
				for (int e = 0; e < entities.length; e++) {
					// Each entity gets one details page per pair of overtime charts, numbered from
					// 1 in DETAILS_PAGE, along with its entity mapping id.
					for (int n = 0; n < (overtimeChartsList.size() + 1) / 2; n++) {
						Object[] instanceLevelRow = new Object[instanceLevelDataSourceFields.length];
						instanceLevelDataSource.insert(instanceLevelRow);
						instanceLevelRow[0] = lastCounter;
						instanceLevelRow[1] = summaryLastPage;
						instanceLevelRow[2] = overtimeChartsList.get(n * 2).getTitle();
						if (overtimeChartsList.size() > n * 2 + 1)
							instanceLevelRow[3] = overtimeChartsList.get(n * 2 + 1).getTitle();
						instanceLevelRow[4] = entities[e];
						instanceLevelRow[5] = new Integer(n + 1);
						instanceLevelRow[6] = instanceEntityIdMap.get(entities[e]);
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				System.out.println("Report failed:" + ctxId + "_" + repId);
			}
		}

		// Fill summary charts data
		for (int c = 0; c < numOfCounters; c++) {
			if (!summaryResultDataSource[c].isEmpty()) {
				// Sorting by instance name and then by the rank in the last slot groups each
				// instance's rows in rank order.
				Collections.sort(summaryResultDataSource[c].data, new SortComparator(new int[]{instNameIdx, ((Object[]) summaryResultDataSource[c].data.get(0)).length - 1}));
				currentInstance = "";
				Object[] summaryChartData = null;
				try {
					while (summaryResultDataSource[c].next()) {
						// The start of each instance creates new chart triples for the counter
						// under the key "instance:" plus the counter name.
						if (!currentInstance.equals(summaryResultDataSource[c].getFieldValue("inst_name"))) {
							currentInstance = (String) summaryResultDataSource[c].getFieldValue("inst_name");
							instanceChartDataMap = chartDataMap.get(currentInstance);
							ArrayList<ChartDefinition> counterCharts = reportCounterCharts[c];
							summaryChartData = new Object[counterCharts.size()];
							instanceChartDataMap.put("instance:" + m_counters.get(c), summaryChartData);
							for (int i = 0; i < counterCharts.size(); i++) {
								Object[] chartData = new Object[] { counterCharts.get(i),
									new ArrayList<Object[]>(), new ArrayList<Object[]>() };
								summaryChartData[i] = chartData;
							}
						}
						// Each summary row adds one point per chart, keyed by the rank text.
						for (int i = 0; i < summaryChartData.length; i++) {
							ChartDefinition chart = (ChartDefinition) ((Object[]) summaryChartData[i])[0];
							fillChartData((ArrayList) ((Object[]) summaryChartData[i])[1], chart.getLeftFields(),
									summaryResultDataSource[c], false);
							fillChartData((ArrayList) ((Object[]) summaryChartData[i])[2], chart.getRightFields(),
									summaryResultDataSource[c], false);
						}
					}
				}
				catch (Exception e) {
					e.printStackTrace();
					System.out.println("Report failed:" + ctxId + "_" + repId);
				}
			}
		}
	}

	/**
	 * Drops the built structures, then lets the base class release its own.
	 */
	protected void releaseResources() {
		summaryHeatDataSource = null;
		detailedHeatDataSourceMap = null;
		rankingDataSourceMap = null;
		instanceLevelDataSourceMap = null;
		chartDataMap = null;
		super.releaseResources();
	}

	/**
	 * Name of the top-level report design.
	 */
	protected String getDesignName() {
		return "ProfileMain";
	}

	/**
	 * Appends one point to data: an x value, then one value per field. A field list with no
	 * entries adds nothing.
	 */
	protected void fillChartData(ArrayList<Object[]> data, ArrayList<ChartDefinition.Field> fields, ReportDataSource dataSource, boolean isOvertime) {
		try {
			if (fields.size() == 0)
				return;
			// The x value is the timestamp for overtime charts, and the rank as text otherwise.
			Object[] chartDataRow = new Object[fields.size() + 1];
			data.add(chartDataRow);
			if (isOvertime)
				chartDataRow[0] = dataSource.getFieldValue(timestampField);
			else
				chartDataRow[0] = "" + dataSource.getFieldValue(entRankField);
			for (int j = 0; j < fields.size(); j++) {
				ChartDefinition.Field f = fields.get(j);
				chartDataRow[j + 1] = dataSource.getFieldValue(f.f1);
				// The value is divided by the constant div if set, and otherwise by field f2. A
				// divisor of 0 leaves the value undivided; for example, 50 with div 100 gives 0.5.
				if (f.f2 != null) {
					double f2val = 0.0;
					if (f.div != null)
						f2val = f.div.doubleValue();
					else
						f2val = ((Double) dataSource.getFieldValue(f.f2)).doubleValue();
					if (!(f2val == 0.0D))
						chartDataRow[j + 1] = new Double(((Double) chartDataRow[j + 1]).doubleValue() / f2val);
				}
				// Then it is multiplied by the constant mult if set, and otherwise by field f3.
				// Unlike the division, there is no zero check here.
				if (f.f3 != null) {
					double f3val = 0.0;
					if (f.mult != null)
						f3val = f.mult.doubleValue();
					else
						f3val = ((Double) dataSource.getFieldValue(f.f3)).doubleValue();
					chartDataRow[j + 1] = new Double(((Double) chartDataRow[j + 1]).doubleValue() * f3val);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			System.out.println("Report failed:" + ctxId + "_" + repId);
		}
	}

	/**
	 * Turns topN into negative heat thresholds and legend texts, stored with a "summ" prefix when
	 * summary is set.
	 */
	protected void setHeatMatrixParams(int topN, boolean summary) {
		int mild;
		int avg;
		int severe;
		// Up to 2 all three thresholds are equal and no mild or average legend is stored.
		if (topN <= 2) {
			mild = avg = severe = -topN;
		} else {
			// For example, topN 10 gives mild -10, avg -6 and severe -3, because integer division
			// truncates toward zero.
			mild = -topN;
			avg = -(2 * topN / 3);
			severe = -topN / 3;
			repParameters.put((summary ? "summ" : "") + "avgLegend", repDict.get(
					"${TopNIntrLg}", repParameters,
					new Object[] { "" + -avg, "" + -severe }));
			repParameters.put((summary ? "summ" : "") + "mildLegend", repDict.get(
					"${TopNIntrLg}", repParameters,
					new Object[] { "" + -mild, "" + -avg }));
		}
		
		repParameters.put((summary ? "summ" : "") + "severeLegend", repDict.get("${TopNLg}", repParameters,
				new Object[] { "" + -severe }));
		repParameters.put((summary ? "summ" : "") + "emptyLegend", repDict.get("${NotTopNLg}", repParameters,
				new Object[] { "" + topN }));
		repParameters.put((summary ? "summ" : "") + "highTextLegend", repDict.get("${NTopNLg}", repParameters,
				new Object[] { "" + topN }));
		repParameters.put((summary ? "summ" : "") + "lowTextLegend", repDict.get("${BlNTopNLg}", repParameters,
				null));
		repParameters.put((summary ? "summ" : "") + "noTextLegend", repDict.get("${NoBlTopNLg}", repParameters,
				null));
		repParameters.put((summary ? "summ" : "") + "mild", new Double(mild));
		repParameters.put((summary ? "summ" : "") + "avg", new Double(avg));
		repParameters.put((summary ? "summ" : "") + "severe", new Double(severe));
	}

	/**
	 * Must be set before buildDataSource and cover every counter id in the groups.
	 */
	public void setCntAggr(char[] aggr) {
		this.m_cntAggr = aggr;
	}
}
