package com.sydalia.fs.repgen.jasper;

import com.sydalia.fs.repgen.RepGenException;

import java.sql.Timestamp;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** Common logic to exception-based reports */
public class ExceptionReport extends JasperReport {

	/** Upper bound of percentage values shown as bars */
	private static Double hundred = new Double(100);

	/**
	 * If exception percentage is 'n'. Then 'mild' exceptions are between 'n' and 'avg'.<br>
	 * Average exceptions are between 'avg' and 'severe'.
	 * Severe are above 'severe'.
	 */
	/** Percentage for mild exception. */
	private double mild = 0;
	/** Percentage for average exception. */
	private double avg = 0;
	/** Percentage for severe exception. */
	private double severe = 0;

	/** Number of entityId columns in report data */
	protected int numEntityIds = 2;

	/** Index of instance ID column in report data */
	protected int instIdIdx = 0;
	/** Index of entity ID column in report data */
	protected int entIdIdx = 1;
	/** Instance name */
	protected int instNameIdx = 2;
	/** Entity name */
	protected int entNameIdx = 3;
	/** Timestamp */
	protected int timestampIdx = 4;
	/** New entity indicator */
	protected int isNewIdx = 5;

	// Data source fields:
	/** Fields of mainDataSource */
	protected static final String[] mainDataSourceFields =
		{"INSTANCE_NAME"};
	/** fields of summaryHeatDataSource, detailedHeatDataSource */
	protected static final String[] heatDataSourceFields =
		{"NAME", "C1", "C2", "C3", "C4", "C5", "C6",
		 "H1", "H2", "H3", "H4", "H5", "H6"};

	/** fields of newEntitiesDataSourceMap */
 	protected static final String[] newEntitiesDataSourceFields =
 		{"NAME", "TOTAL_TIME1", "CONSUMPTION1"
 			, "TOTAL_TIME2", "CONSUMPTION2"};
 	protected static final String newEntitiesDataSourceMapParam = "newEntitiesDataSourceMap";

	/** fields of instanceLevelDataSourceMap */
	protected static final String[] instanceLevelDataSourceFields =
		{"NAME", "PAGE", "C1NAME", "C1DATE", "C1VAL", "C1BASE",
			"C2NAME", "C2DATE", "C2VAL", "C2BASE",
			"C3NAME", "C3DATE", "C3VAL", "C3BASE",
			"ENTITY_MAP_ID"};
	protected static final String instanceLevelDataSourceMapParam = "instanceLevelDataSourceMap";
	protected static final String overtimeDataMapParam = "overtimeDataMap";
	protected static final String totalTimeNameParam = "totalTimeName";

	/** Contains data for: exceptions heat on summary level */
	private ReportDataSource summaryHeatDataSource = null;
	/** Contains data for: exceptions heat on instance level */
	private HashMap<String, ReportDataSource> detailedHeatDataSourceMap = null;
	/** Contains data for: new entities, per instance */
	private HashMap<String, ReportDataSource> newEntitiesDataSourceMap = null;
	/** Contains data for: instance level, exception details */
	private HashMap<String, ReportDataSource> instanceLevelDataSourceMap = null;
	/**
	 * Contains data for instance level exception trends data as Instance->EntityName->Counter->Data<br>
	 * where Data is ArrayList<CntTimeStamp, CntValue, CntBaseline, ExceptionThreshold><br>
	 * Data also includes all points of the entity, that are not exceptions
	 */
	private HashMap<String, HashMap<String, HashMap<String, ArrayList<Object []>>>> overtimeDataMap = null;

	/** Instance name -> (entity name -> entity ID) for all entities in the report */
	protected HashMap<Object, HashMap<Object, Object>> allEntitiesMap = null;

	/**
	 * Constructor.
	 */
	public ExceptionReport(String repName){
		super(repName);
	}

	public void setParameters(Map<String, Object> params) {
		super.setParameters(params);

		mild = Double.parseDouble(getParameterValue("exp_pct"));
		avg = Double.parseDouble(getParameterValue("exp_pct1"));
		severe = Double.parseDouble(getParameterValue("exp_pct2"));

		// With avg unset or non-positive there is a single exception level, so all three
		// thresholds collapse to mild and only the severe and empty legends are built.
		if (avg <= 0) {
			// There is only one exception level
			severe = mild;
			avg = mild;
		}
		else {
			// With only two levels the values shift down: the second threshold becomes severe and
			// avg equals mild, so e.g. inputs 10, 20, 0 give mild 10, avg 10, severe 20.
			if (severe <= 0) {
				// There are mild and average levels. There are no severe exceptions
				severe = avg;
				avg = mild;
			}
			else {
				// There are all 3 levels. Create legend for mild exceptions
				repParameters.put("mildLegend",
					repDict.get("${ExpIntrLg}", repParameters,
							new Object[] {pctFormat.format(mild), pctFormat.format(avg)}));
			}
			// Create legend for average exceptions
			repParameters.put("avgLegend",
					repDict.get("${ExpIntrLg}", repParameters,
							new Object[] {pctFormat.format(avg), pctFormat.format(severe)}));
		}
		// Create legend for severe exceptions
		repParameters.put("severeLegend",
			repDict.get("${ExpMoreLg}", repParameters,
					new Object[] {pctFormat.format(severe)}));
		// Create legend for non-exceptions
		repParameters.put("emptyLegend",
				repDict.get("${NoExpLg}", repParameters,
						new Object[] {pctFormat.format(mild)}));
		// Create legend for high-level entities
		repParameters.put("highTextLegend",
				repDict.get("${NExpEntLg}", repParameters,
						null));
		repParameters.put("mild", new Double(mild));
		repParameters.put("avg", new Double(avg));
		repParameters.put("severe", new Double(severe));

		String numEntityIdsParamS = getParameterValue("numEntityIds");
		if (numEntityIdsParamS!=null) {
			numEntityIds = Integer.parseInt(numEntityIdsParamS);
			// Row layout is the instance/entity ID columns, then the instance and entity names,
			// then timestamp and the new-entity flag. With numEntityIds 3 the names sit at 3 and
			// 4, the timestamp at 6 and the flag at 7.
			instNameIdx = numEntityIds;
			entNameIdx = instNameIdx+1;
			
			timestampIdx = numEntityIds*2;	
			isNewIdx = timestampIdx+1;
		}
	}

	protected void buildDataSource() throws RepGenException {
		super.buildDataSource();

		String [] lines = new String[3];

		lines[0] = repDict.get("${ExpPctPar}", repParameters,
				new Object [] {pctFormat.format(mild)});
		
		// These branches follow the threshold collapse done in setParameters: three distinct
		// levels give two escalation lines, and a two-level setup gives one. When all are equal,
		// lines 1 and 2 stay null.
		if (mild != avg && avg != severe) {
				lines[1] = repDict.get("${ExpPctEscalPar}", repParameters,
						new Object [] {pctFormat.format(avg)});
				lines[2] = repDict.get("${ExpPctEscalPar2}", repParameters,
						new Object [] {pctFormat.format(severe)});
			} else if (mild == avg && avg != severe) {
				lines[1] = repDict.get("${ExpPctEscalPar}", repParameters,
						new Object [] {pctFormat.format(severe)});
			} else if (mild != avg && avg == severe) {
				lines[1] = repDict.get("${ExpPctEscalPar}", repParameters,
						new Object [] {pctFormat.format(avg)});
			}
		
		addToOpenPageDataSource(lines, true);

		lines = new String[1];
		lines[0] = new StringBuffer()
			.append(repDict.get("${ExpPeriod}", repParameters, null))
			.append(
					periodParameter(
							"exceptionPeriod", "lastNExp", "lastNExpType"))
			.toString();
		addToOpenPageDataSource(lines, false);

		String minTotTime = getParameterValue("min_total_time");
		String minConsump = getParameterValue("min_consumption");
		lines = new String[1];
		// A filter value of "0" counts as no filter, so the line names only the filters that are
		// set and stays null when neither is.
		if (minTotTime != null && minConsump != null
				&& !minTotTime.equals("0") && !minConsump.equals("0")) {
			lines[0] = repDict.get("${ExpMinFltr}", repParameters,
					new Object[] { minTotTime, minConsump });
		} else if (minTotTime != null && !minTotTime.equals("0")) {
			lines[0] = repDict.get("${ExpTotTimeFltr}", repParameters,
					new Object[] { minTotTime });
		} else if (minConsump != null && !minConsump.equals("0")) {
			lines[0] = repDict.get("${ExpConsumPctFltr}", repParameters,
					new Object[] { minConsump });
		}
		addToOpenPageDataSource(lines, false);

		mainDataSource = new ReportDataSource(mainDataSourceFields);
		summaryHeatDataSource = new ReportDataSource(heatDataSourceFields);
		detailedHeatDataSourceMap = new HashMap<String, ReportDataSource>();
		newEntitiesDataSourceMap = new HashMap<String, ReportDataSource>();
		instanceLevelDataSourceMap = new HashMap<String, ReportDataSource>();
		overtimeDataMap = new HashMap<String, HashMap<String, HashMap<String, ArrayList<Object []>>>>();
		allEntitiesMap = new HashMap<Object, HashMap<Object, Object>>();

		repParameters.put("summaryHeatDataSource", summaryHeatDataSource);
		repParameters.put("detailedHeatDataSourceMap", detailedHeatDataSourceMap);
		repParameters.put(newEntitiesDataSourceMapParam, newEntitiesDataSourceMap);
		repParameters.put(instanceLevelDataSourceMapParam, instanceLevelDataSourceMap);
		repParameters.put(overtimeDataMapParam, overtimeDataMap);


		// Temporary values
		Iterator<?> it = reportResults.iterator();
		Object[] row = null;
		String currentInstance = "";
		Object currentInstanceId = "";
		String currentEntity = "";
		Object currentEntityId = "";
		Integer currentEntityMapId = null;
		ReportDataSource currentDetailedHeatDataSource = null;
		Object[] currentDetailedHeatRow = null;
		ReportDataSource currentNewEntitiesDataSource = null;
		ArrayList<Object> totalTimeName = null;
		// Minimum total time shown in hours is printed as a duration, and every other unit as a
		// plain number.
		NumberFormat totalTimeFormatter = valueFormat;
		String totTimeUnits = getParameterValue("expMinUnits");
		if (totTimeUnits != null && totTimeUnits.equals(repDict.getTranslatedStr("Hours")))
			totalTimeFormatter = durationFormat;
		ReportDataSource currentInstanceLevelDataSource = null;
		ArrayList<Object []> []overTimeData = null;
		Object [] []currentInstanceLevelRows = new Object[2][];
		ArrayList<Comparable<?>> currentEntityExpRow = null;
		HashMap<String, HashMap<String, ArrayList<Object []>>> currentInstanceOvertime = null;
		HashMap<String, ArrayList<Object []>> currentEntityOvertime = null;

		int numberOfExceptions = 0;
		double [] sumOfCounterDeviation = null;
		int [] numOfCounterExp = null;
		int [] counterExpCnt = null;

		while (it.hasNext()) {
			row = (Object[]) it.next();

			// If instance name was changed, complete heat data of previous instance
			if (!currentInstanceId.equals(row[instIdIdx])) {
				if (sumOfCounterDeviation != null) {
					Object [] summaryHeatRow =
						new Object[heatDataSourceFields.length];
					summaryHeatRow[0] = currentInstance;
					boolean isInstanceExp = false;
					for (int i = 0; i < numOfCounters; i++) {
						if (counterExpCnt[i] > 0)
							isInstanceExp = true;
						if (numOfCounterExp[i] != 0)
							summaryHeatRow[7-numOfCounters+i] = new Double(sumOfCounterDeviation[i] / numOfCounterExp[i]);
						else if (counterExpCnt[i] > 0)
							summaryHeatRow[7-numOfCounters+i] = new Double(severe);
						else
							summaryHeatRow[7-numOfCounters+i] = new Double(0);
						
						summaryHeatRow[13-numOfCounters+i] = (counterExpCnt[i] > 0 ? (""+counterExpCnt[i]) : null);
					}
					// An instance with no exception on any counter gets no summary heat row.
					if (isInstanceExp) {
						summaryHeatDataSource.insert(summaryHeatRow);
					}
				}
				// Report name includes the instance name and choose instance name here:
				if (!isInstanceRep) {
					// Format the name of the instance
					currentInstance = formatInstanceName((String)row[instNameIdx]);
				}
				else {
					currentInstance = (String)row[instNameIdx];
				}
				// Start data of the new instance
				currentInstanceId = row[instIdIdx];
				allEntitiesMap.put(row[instNameIdx], new HashMap<Object, Object>());
				mainDataSource.insert(new Object[] {currentInstance});
				currentDetailedHeatDataSource = new ReportDataSource(heatDataSourceFields);
				detailedHeatDataSourceMap.put(currentInstance, currentDetailedHeatDataSource);
				currentNewEntitiesDataSource = new ReportDataSource(newEntitiesDataSourceFields);
				newEntitiesDataSourceMap.put(currentInstance, currentNewEntitiesDataSource);

				currentInstanceLevelDataSource = new ReportDataSource(instanceLevelDataSourceFields);
				instanceLevelDataSourceMap.put(currentInstance, currentInstanceLevelDataSource);

				sumOfCounterDeviation = new double[numOfCounters];
				counterExpCnt = new int[numOfCounters];
				numOfCounterExp = new int[numOfCounters];
				// Entity tracking is reset so that an entity ID repeated under a new instance
				// still counts as a new entity.
				currentEntity = "";
				currentEntityId = "";
				currentInstanceOvertime = new HashMap<String, HashMap<String, ArrayList<Object []>>>();
				overtimeDataMap.put(currentInstance, currentInstanceOvertime);
			}

			// New entity?
			if (!currentEntityId.equals(row[entIdIdx])) {
				// Format the name of the instance
				if (isInstanceRep) {
					currentEntity = formatInstanceName((String)row[entNameIdx]);
				}
				else {
					currentEntity = (String)row[entNameIdx];
				}
				currentEntityId = row[entIdIdx];
				Object entIdForLaunch = row[entIdIdx];
				if (numEntityIds != 2 ) // other ID column is used for launch
					entIdForLaunch = row[entNameIdx+1];
				currentEntityMapId = new Integer(createEntityMapping(
						row[instIdIdx], entIdForLaunch, (String)row[instNameIdx], (String)row[entNameIdx]));
				allEntitiesMap.get(row[instNameIdx]).put(row[entNameIdx], row[entIdIdx]);
				numberOfExceptions = 0;

				// If new entity, update new entities data and finish 
				if (((Integer)row[isNewIdx]).intValue() == 1) {
					// Add title of new entities if not done yet
					if (totalTimeName == null) {
						totalTimeName = new ArrayList<Object>();
						totalTimeName.add(row[isNewIdx+1]);
						// A second total-time column exists only when the row is long enough and
						// its title is set. All later new-entity rows reuse this first decision.
						if (row.length > isNewIdx+4 && row[isNewIdx+4] != null) {
							totalTimeName.add(row[isNewIdx+4]);
						}
						repParameters.put(totalTimeNameParam, totalTimeName);
					}
					// Cap consumption at 100%
					Double totTime1 = (Double)row[isNewIdx+3];
					if (totTime1 != null && totTime1.doubleValue() > 100)
						totTime1 = hundred;
					Double totTime2 = (Double)(
							totalTimeName.size() > 1 ? row[isNewIdx+6] : null);
					if (totTime2 != null && totTime2.doubleValue() > 100)
						totTime2 = hundred;
					String totTimeFrm1 = totalTimeFormatter.format(row[isNewIdx+2]);
					String totTimeFrm2 = 
						(totalTimeName.size() > 1 ? totalTimeFormatter.format(row[isNewIdx+5]) : null);
					currentNewEntitiesDataSource.insert(new Object[] {currentEntity, 
							totTimeFrm1, totTime1,
							totTimeFrm2, totTime2});
					continue;
				}

				// Fill two exception chart rows, if exists
				if (currentEntityExpRow != null) {
					for (int i=0; i < currentEntityExpRow.size() && i < 24; i++) {
						int page = (i < 12 ? 0 : 1); 
						currentInstanceLevelRows[page][2+i%12] = currentEntityExpRow.get(i);
					}
				}

				// Add entity name, and create page template of instance level chart
				// All exceptions queries are grouped by entity, so all rows of previous 
				//     entity include all its exceptions
				currentDetailedHeatRow = new Object[heatDataSourceFields.length];
				// The heat row is inserted before it is filled, and the cells set later show up
				// because the data source keeps the same array.
				currentDetailedHeatDataSource.insert(currentDetailedHeatRow);
				currentDetailedHeatRow[0] = currentEntity;

				// Create dual page for instance level chart every new entity
				// Note: pages in order of their creation, not order of sub report			
				currentInstanceLevelRows[0] = new Object[instanceLevelDataSourceFields.length];
				currentInstanceLevelRows[0][0] = currentEntity;
				currentInstanceLevelRows[0][1] = new Integer(1);
				// Index 14 is ENTITY_MAP_ID in instanceLevelDataSourceFields, and index 1 is PAGE.
				currentInstanceLevelRows[0][14] = currentEntityMapId;
				currentEntityExpRow = new ArrayList<Comparable<?>>();
				currentInstanceLevelDataSource.insert(currentInstanceLevelRows[0]);
				overTimeData = new ArrayList[numOfCounters];
				for (int i = 0; i < numOfCounters; i++) {
					overTimeData[i] = new ArrayList<Object []>();
				}
				currentEntityOvertime = new  HashMap<String, ArrayList<Object []>>();
				currentInstanceOvertime.put(currentEntity, currentEntityOvertime);
			}

			// Iterate through all requested counters - exceptions and all values 
			//	 (the values are used to create heat chart and overtime charts)
			for (int i = 0; i < numOfCounters; i++) {
				// Get counter value, baseline and exception indicator
				int isExp = ((Integer)row[isNewIdx+i*3+3]).intValue();
				// All data added to entity's overtime data
				Double value = (Double)row[isNewIdx+i*3+1];
				Double base = (Double)row[isNewIdx+i*3+2];
				Timestamp time = (Timestamp)row[timestampIdx];
				Object [] overtimeRow = new Object[4];
				overtimeRow[0] = time;
				overtimeRow[1] = value;
				overtimeRow[2] = base;
				// Calculate exception threshold from baseline and 'mild' exception %
				overtimeRow[3] = new Double(base.doubleValue() * (1 + mild/100));
				overTimeData[i].add(overtimeRow);
				if (isExp == 1) {
					// Overtime data is kept only for counters that had at least one exception. The
					// list is shared, so points added later still appear in it.
					currentEntityOvertime.put(m_counters.get(i), overTimeData[i]);
					numberOfExceptions++;
					// Heat value is the % deviation from baseline
					double deviationPct = severe;
					counterExpCnt [i] ++;
					if (base.doubleValue() != 0) {
						deviationPct = ((value-base) / base *100);
						numOfCounterExp[i]++;
						sumOfCounterDeviation[i] += deviationPct;
					}
					currentDetailedHeatRow[7-numOfCounters+i] = new Double(deviationPct);
					// The fourth exception overflows the three slots of page 1, so a second page
					// row is created exactly once per entity.
					if (numberOfExceptions == 4) {
						currentInstanceLevelRows[1] = new Object[instanceLevelDataSourceFields.length];
						currentInstanceLevelRows[1][0] = currentEntity;
						currentInstanceLevelRows[1][1] = new Integer(2);
						currentInstanceLevelRows[1][14] = currentEntityMapId;
						currentInstanceLevelDataSource.insert(currentInstanceLevelRows[1]);
					}
					setRecentException(currentEntityExpRow, i, time, value, base);
				}
			}
		}

		// Finish last instance and entity, if any
		if (currentEntityExpRow != null) {  // 2 pages for all charts
			for (int i=0; i < currentEntityExpRow.size() && i < 24; i++) {
				int page = (i < 12 ? 0 : 1); 
				currentInstanceLevelRows[page][2+i%12] = currentEntityExpRow.get(i);
			}
		}
		if (sumOfCounterDeviation != null) {
			Object [] summaryHeatRow =
				new Object[heatDataSourceFields.length];
			summaryHeatRow[0] = currentInstance;
			boolean isInstanceExp = false;
			for (int i = 0; i < numOfCounters; i++) {
				if (counterExpCnt[i] > 0)
					isInstanceExp = true;
				if (numOfCounterExp[i] != 0)
					summaryHeatRow[7-numOfCounters+i] = new Double(sumOfCounterDeviation[i] / numOfCounterExp[i]);
				else if (counterExpCnt[i] > 0)
					summaryHeatRow[7-numOfCounters+i] = new Double(severe);
				else
					summaryHeatRow[7-numOfCounters+i] = new Double(0);
				summaryHeatRow[13-numOfCounters+i] = (counterExpCnt[i] > 0 ? (""+counterExpCnt[i]) : null);
			}
			if (isInstanceExp) {
				summaryHeatDataSource.insert(summaryHeatRow);
			}
		}

		// Sort new entities of each instance by their first column
		try {
			for (Iterator<ReportDataSource> itr = newEntitiesDataSourceMap.values().iterator();
					itr.hasNext();) {
				ReportDataSource newEntitiesDS = itr.next();
				Collections.sort(newEntitiesDS.data, 
						new JasperReport.SortComparator(0));
			}
		} catch (Exception e) {
		}
	}

	/** Add given entity last exceptions details, ordered by counter index, to currentEntityExpRow:
	 * 	[..., counterName, time of value, value, baseline, ...]
	 * @param currentEntityExpRow
	 * @param cntIdx
	 * @param time
	 * @param value
	 * @param base
	 */
	private void setRecentException(ArrayList<Comparable<?>> currentEntityExpRow, int cntIdx, Timestamp time, Double value, Double base) {
		// Find insertion place
		int idx, i;
		// Entries are groups of four: name, time, value and baseline. Scanning stops at the first
		// counter with a higher index, so the groups stay ordered by counter index and a repeated
		// counter inserts before later ones.
		for (i=0; i < currentEntityExpRow.size(); i+=4) {
			idx = counterIds.get(currentEntityExpRow.get(i)).intValue();
			if (idx > cntIdx)
				break;
		}
		// Add values: counter name is at next position
		currentEntityExpRow.add(i++, m_counters.get(cntIdx));
		currentEntityExpRow.add(i++, time);
		currentEntityExpRow.add(i++, value);
		currentEntityExpRow.add(i++, base);
	}

	/** Releases the data source objects of this report. */
	protected void releaseResources() {
		summaryHeatDataSource = null;
		detailedHeatDataSourceMap = null;
		newEntitiesDataSourceMap = null;
		instanceLevelDataSourceMap = null;
		overtimeDataMap = null;
		super.releaseResources();
	}

	protected String getDesignName() {
		return "ExceptionMain";
	}

	/**
	 * Convert value to a string
	 * for report with given parameters
	 */
	public static String formatValue(Map<String, String> reportParams,
			String counter, double value) {
		String valueS = null;
		String units =
			reportParams.get(counter + "-units");
		if (units != null && units.equals("hh:mm:ss"))
			valueS = durationFormat.format(value);
		else if (units != null && units.startsWith("bytes"))
			valueS = bytesFormat.format(value);
		else {
			// Add more than normal digits for small values
			valueS = value < 0.01 ? smallValueFormat.format(value) : valueFormat.format(value);
			if (units != null && units.equals("%"))
				valueS = valueS + "%";
		}
		return valueS;
	}
}
