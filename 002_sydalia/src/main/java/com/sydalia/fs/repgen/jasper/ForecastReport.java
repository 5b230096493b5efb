package com.sydalia.fs.repgen.jasper;

import com.sydalia.fs.repgen.RepGenException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * get all the data for the report and the report parameters build the data source for the report.
 * all data is set into the report parameters as the main data source is in XML
 */
public class ForecastReport extends JasperReport {

    /**
     * the mild forecasting parameter
     */
    private double mild = 0;

    /**
     * the average forecasting parameter
     */
    private double avg = 0;

    /**
     * the severe forecasting parameter
     */
    private double severe = 0;

    /**
     * the main data source for the report - instance, page, c1, c2, c3, entity map id
     */
    protected static final String[] mainDataSourceFields = {"INSTANCE_NAME", "PAGE", "C1NAME", "C2NAME", "C3NAME", "ENTITY_MAP_ID"};

    /**
     * the summary heat data source fields - instance name and 6 counters
     */
    protected static final String[] heatDataSourceFields = {"NAME", "C1", "C2", "C3", "C4", "C5", "C6"};

    /**
     * the map for the overtime data - for each instance the key is instance name and holds and hashmap of counters and their values
     */
    protected static final String overtimeDataMapParam = "overtimeDataMap";

    /**
     * the summary heat datasource
     */
    private ReportDataSource summaryHeatDataSource = null;

    /**
     * the overtime data map
     */
    private HashMap<String, HashMap<String, ArrayList<Object[]>>> overtimeDataMap = null;

    /**
     * constructor
     * 
     * @param repName the report name
     */
    public ForecastReport(String repName) {
        super(repName);
    }

    /**
     * setting report parameters what was not setting at the earliest beginning was set in super.setParameters
     * the report parameters.
     * 
     * @param params the report parameters
     */
    public void setParameters(Map<String, Object> params) {
        super.setParameters(params);
        mild = Double.parseDouble(getParameterValue("exp_pct"));
        avg = Double.parseDouble(getParameterValue("exp_pct1"));
        severe = Double.parseDouble(getParameterValue("exp_pct2"));
        // With no average threshold, all three levels collapse to mild; with no severe threshold,
        // the two given values become mild and severe, and avg takes the mild value.
        if (avg <= 0) {
            severe = mild;
            avg = mild;
        } else {
            if (severe <= 0) {
                severe = avg;
                avg = mild;
            } else
                repParameters.put("mildLegend", repDict.get("${FcstExpIntrLg}", repParameters, new Object[] {pctFormat.format(mild), pctFormat.format(avg)}));
            repParameters.put("avgLegend", repDict.get("${FcstExpIntrLg}", repParameters, new Object[] {pctFormat.format(avg), pctFormat.format(severe)}));
        }
        repParameters.put("severeLegend", repDict.get("${FcstExpMoreLg}", repParameters, new Object[] {pctFormat.format(severe)}));
        repParameters.put("emptyLegend", repDict.get("${NoFcstExpLg}", repParameters, new Object[] {pctFormat.format(mild)}));

        repParameters.put("mild", new Double(mild));
        repParameters.put("avg", new Double(avg));
        repParameters.put("severe", new Double(severe));
    }

    /**
     * build the data source, process the data and put it as report parameters
     */
    protected void buildDataSource() throws RepGenException {
        super.buildDataSource();

        addToOpenPageDataSource(repDict.get("${HistPeriod}", repParameters, null) + periodParameter("historyPeriod", "lastNHistory", "lastNHistoryType"));
        String[] str = new String[3];

        // FcstExpPct
        str[0] = repDict.get("${FcstExpPct}", repParameters, new Object[] {pctFormat.format(mild)});
        // Lists only the distinct thresholds; with mild 10, avg 10 and severe 30 the second line
        // shows 30 and the third stays null.
        if ((mild != avg) && (avg != severe)) {
            str[1] = repDict.get("${FcstExpPct1}", repParameters, new Object[] {pctFormat.format(avg)});
            str[2] = repDict.get("${FcstExpPct2}", repParameters, new Object[] {pctFormat.format(severe)});
        } else {
            if ((mild == avg) && (avg != severe)) {
                str[1] = repDict.get("${FcstExpPct1}", repParameters, new Object[] {pctFormat.format(severe)});
            } else {
                if ((mild != avg) && (avg == severe)) {
                    str[1] = repDict.get("${FcstExpPct1}", repParameters, new Object[] {pctFormat.format(avg)});
                }
            }
        }
        addToOpenPageDataSource(str, true);

        str = new String[2];
        str[0] = repDict.get("${FcstPeriod}", repParameters, new Object[] {getParameterValue("nextNweeks")});
        String probabilityStr = getParameterValue("probability");
        if (probabilityStr != null) {
            str[1] = repDict.get("${FcstProbability}", repParameters, new Object[] {probabilityStr});
        }

        addToOpenPageDataSource(str, false);

        // now create the data sources
        mainDataSource = new ReportDataSource(mainDataSourceFields);

        summaryHeatDataSource = new ReportDataSource(heatDataSourceFields);

        overtimeDataMap = new HashMap<String, HashMap<String, ArrayList<Object[]>>>();

        repParameters.put("summaryHeatDataSource", summaryHeatDataSource);
        repParameters.put("overtimeDataMap", overtimeDataMap);

        // sort the report results so the rows are grouped by instance and counter
        Collections.sort(reportResults, new JasperReport.SortComparator(new int[] {1, 2, 3}));

        // populate the heat table and the main heat slides
        Iterator<?> it = reportResults.iterator();

        // it is assumed that all the results are ordered nicely
        String currentInstance = "";
        Object currentInstanceId = "";
        Integer currentEntityId = null;
        String currentCounter = "";
        Object[] heatMatrixRow = null;
        int currentCounterIdx = 0;
        HashMap<String, ArrayList<Object[]>> instanceOvertimeDataMap = null;
        ArrayList<Object[]> overtimeData = null;
        Object[] dataRow = null;
        int currentPage = 1;
        int currentDataIdx = 2;

        while (it.hasNext()) {
            Object[] row = (Object[])it.next();
            // A new instance starts a new heat row, a new overtime map and page numbering from 1.
            if (!currentInstanceId.equals(row[1])) {
                currentInstanceId = row[1];
                currentEntityId = new Integer(createEntityMapping(row[0], row[0], (String)row[1], (String)row[1]));
                currentInstance = formatInstanceName((String)currentInstanceId);
                currentCounter = "";
                heatMatrixRow = new Object[heatDataSourceFields.length];
                heatMatrixRow[0] = currentInstance;
                summaryHeatDataSource.insert(heatMatrixRow);
                dataRow = null;
                currentPage = 1;
                currentDataIdx = 2;
                instanceOvertimeDataMap = new HashMap<String, ArrayList<Object[]>>();
                overtimeDataMap.put(currentInstance, instanceOvertimeDataMap);
            }

            if (!currentCounter.equals(row[2])) {
                currentCounter = (String)row[2];
                // Each main data row holds up to three counter names in columns 2 to 4; when
                // column 5, the entity map id, is reached the row is full and the next counter
                // starts a new row.
                if (dataRow == null) {
                    dataRow = new Object[mainDataSourceFields.length];
                    dataRow[0] = currentInstance;
                    dataRow[1] = new Integer(currentPage++);
                    dataRow[dataRow.length - 1] = currentEntityId;
                    mainDataSource.insert(dataRow);
                }
                dataRow[currentDataIdx++] = currentCounter;
                if (currentDataIdx == mainDataSourceFields.length - 1) {
                    dataRow = null;
                    currentDataIdx = 2;
                }
                currentCounterIdx = counterIds.get(currentCounter).intValue();

                overtimeData = new ArrayList<Object[]>();
                instanceOvertimeDataMap.put(currentCounter, overtimeData);
            }

            // Row 7 is the weekly value and row 8 its base; the percent increase is, for example,
            // (120 - 100) / 100 * 100 = 20. A zero base counts as the severe level.
            if (row[7] != null) {
                double weeklyValue = ((Double)row[7]).doubleValue();

                double increasePct = 0;
                if (row[8] != null) {
                    double weeklyBase = ((Double)row[8]).doubleValue();
                    if (weeklyBase != 0) {
                        increasePct = (weeklyValue - weeklyBase) / weeklyBase * 100;
                    } else {
                        increasePct = severe;
                    }
                    // The counter's cell in the heat row is taken from the end of the row by its
                    // counter index, and keeps the largest increase seen for that counter.
                    if (heatMatrixRow[heatMatrixRow.length - numOfCounters + currentCounterIdx] == null ||
                            (((Double)heatMatrixRow[heatMatrixRow.length - numOfCounters + currentCounterIdx]).doubleValue() < increasePct)) {
                        heatMatrixRow[heatMatrixRow.length - numOfCounters + currentCounterIdx] = new Double(increasePct);
                    }
                }
            }

            // Every row, even one without a weekly value, adds a point to the current counter's
            // over time data.
            overtimeData.add(new Object[] {row[3], row[4], row[5], row[6]});
        }
    }

    /**
     * release the resources and cleanup after the report is generated
     *
     */
    protected void releaseResources() {
        summaryHeatDataSource = null;
        overtimeDataMap = null;
        super.releaseResources();
    }

    /**
     * get the design name
     * 
     * @return the design name
     */
    protected String getDesignName() {
        return "ForecastMain";
    }
}
