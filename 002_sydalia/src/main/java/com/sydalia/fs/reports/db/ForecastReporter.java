/*
 * Produces a capacity forecast report. The constructor derives a history window and a forecast end
 * date. executeReport strips a counter type and a history query off the query list, lets the
 * parent run the rest, and feeds the history rows to a Fourier or Holt-Winters forecaster.
 * updateData then merges the forecasts with per-instance baselines into the job table or into
 * in-memory result rows, tracks weekly growth and raises alerts, and the summary rows and
 * sentences are stored last. allInstances is rebuilt just before super.executeReport, so baselines
 * and counterName must be registered by handleData and insertIntoRepTable during that call for
 * updateData to find them.
 */
package com.sydalia.fs.reports.db;

import com.sydalia.fs.peri.PerformanceData;
import com.sydalia.fs.peri.PerformanceRetriever;
import com.sydalia.fs.reports.db.forecast.ForecastException;
import com.sydalia.fs.reports.db.forecast.Forecaster;
import com.sydalia.fs.reports.db.forecast.FourieForecaster;
import com.sydalia.fs.reports.db.forecast.HoltWintersForecaster;
import com.sydalia.fs.util.ForesightLogger;
import com.sydalia.fs.util.PWUtil;
import com.sydalia.shared.util.string.EnhancedString;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ForecastReporter extends AlertableReporter {

	/**
	 * Keys passed to getParameterValue to read the report's settings.
	 */
	public static final String nextNWeeksParam = "nextNweeks";
	public static final String algorithmParam = "algorithm";
	public static final String probabilityParam = "probability";
	public static final String historicalInfluenceParam = "historicalInfluence";
	public static final String lastNTypeHistoryParam="lastNHistoryType";
	public static final String lastNHistoryParam="lastNHistory";
	public static final String historyPeriodParam="historyPeriod";
	
	/**
	 * Maps an instance name to a two-slot array: the first bind variable's value (used as the
	 * instance id for alerts) and a double[] of baseline values.
	 */
	private HashMap<Object, Object[]> allInstances = null;
	/**
	 * Cursor into resultArray used only in in-memory mode; as a field it keeps its position across
	 * updateData iterations.
	 */
	private int firstPos = 0;
	/**
	 * These five accumulators are reset in executeReport before each updateData run and feed the
	 * summary rows and sentence.
	 */
	private double weeklyValue = 0;
	private double maxWeeklyDiff = 0;
	private double lastWeekDiff = 0;
	private double totalDiff = 0;
	private double numberOfInstances = 0;
	/**
	 * Makes postReportDataRetrieval write the "nextWk" summary value only on its first call for
	 * this object.
	 */
	private boolean isFirstExec = true;
    private int nextNWeeks = 0;
    private String counterName=null;
    private Object[] historyBindVars=null;
    /**
     * Days covered by one forecast step: 1 for daily summaries, 7 when the summary level is "W".
     */
    private int dayInterval=1;
    /**
     * Set false by handleData and never reset here, unlike m_isEmpty, so postReportDataRetrieval
     * can tell whether any data was ever handled.
     */
    private boolean isReportEmpty=true;

	
	/**
	 * Create a Reporter instance with parameters.
	 * 
	 * @param contextId
	 *            Context id.
	 * @param reportId
	 *            Report id.
	 * @param connection
	 *            Connection to the PreciseDB
	 * @param parameters
	 *            Parameter values.
	 * @throws SQLException
	 */
	public ForecastReporter(Integer contextId, Integer reportId, Connection connection, Map<String, Object> parameters) throws SQLException {
		super(contextId, reportId, connection, parameters);
		//set the historyBindVars
		Timestamp historyStartDate = new Timestamp(0);
		Timestamp historyEndDate = new Timestamp(0);
		evaluateTimeInterval(historyPeriodParam, 
				lastNHistoryParam, 
				lastNTypeHistoryParam,
				historyStartDate,
				historyEndDate);
		Calendar historyAvailableStart = Calendar.getInstance();
		historyAvailableStart.setTime(historyStartDate);
		// Moves one week back from the history start, e.g. day 10 becomes day 3, so the history
		// query also covers the preceding week.
		historyAvailableStart.add(Calendar.DATE, -7);
		//expand time period to include from -1week till startDate
		bindVars = new Object[4];
		bindVars[0]=new Timestamp(historyAvailableStart.getTime().getTime());
		bindVars[1]=historyStartDate;
		bindVars[2]=startDate;
		// Copies endDate before the assignment below replaces it with the forecast horizon.
		bindVars[3]=new Timestamp(endDate.getTime());
		
		// Bound, in this order, to the four placeholders of the forecast base query in
		// executeReport.
		historyBindVars = new Object[4];
		historyBindVars[0]=bindVars[0];
		historyBindVars[1]=bindVars[1];
		historyBindVars[2]=historyStartDate;
		historyBindVars[3]=historyEndDate;
		
		// Throws NumberFormatException if the parameter is missing or not an integer.
		nextNWeeks = Integer.parseInt(getParameterValue(nextNWeeksParam));

		//forecast until nextNWeeks weeks from now
		Calendar endDateForecast = Calendar.getInstance();
		// Counted from the current time, not from startDate: nextNWeeks = 4 gives a horizon 28
		// days from now.
		endDateForecast.add(Calendar.DATE, nextNWeeks*7);
		endDate = new Timestamp(endDateForecast.getTime().getTime());
		numberOfEntityIds = 1;
		// Nine matches the nine values written per row in insertIntoRepTable; updateData addresses
		// the last three (forecast, weekly sum, base weekly sum) as numOfBindVars-3 to
		// numOfBindVars-1.
		numOfBindVars = 9;
		if ( m_summaryLevel.equals("W") ) {
		  dayInterval=7;
		}
	}

	/**
	 * Expects queryListStr as "counterType;forecastBaseQuery;remaining queries"; without a
	 * semicolon, indexOf returns -1 and substring throws StringIndexOutOfBoundsException.
	 */
	public void executeReport(String queryListStr) throws SQLException {
		
		allInstances = new HashMap<Object, Object[]>();
		
		int counterTypeIndex = queryListStr.indexOf(";");
		String counterType = queryListStr.substring(0, counterTypeIndex);
		queryListStr = queryListStr.substring(counterTypeIndex + 1);
		
		int endOfForecastBaseQuery = queryListStr.indexOf(";");
		String forecastBaseQuery = queryListStr.substring(0, endOfForecastBaseQuery);
		queryListStr = queryListStr.substring(endOfForecastBaseQuery + 1);
		
		// Only the remaining queries go to the parent; allInstances must already exist at this
		// point so that baselines registered during the call are kept.
		super.executeReport(queryListStr);

		PreparedStatement forecastBaseStmnt	= null;
		ResultSet forecastBaseResult = null;
		PreparedStatement svstmnt = null;
				
		try {
			forecastBaseStmnt = m_connection.prepareStatement(forecastBaseQuery);
			for(int i = 0;i < historyBindVars.length;i++) {
				forecastBaseStmnt.setObject(i+1,historyBindVars[i]);
            }
			forecastBaseResult = forecastBaseStmnt.executeQuery();
			
			HashMap<?, ?> hash =new HashMap<Object,Object>();
			
			String algorithm = getParameterValue(algorithmParam);
			
			Forecaster forecast = null;
			
			Calendar endDateForecast = Calendar.getInstance();
			endDateForecast.setTime(endDate);
					
			// A case-insensitive "fourie" selects the Fourier forecaster; any other value,
			// including null, falls through to Holt-Winters.
			if(algorithm != null && EnhancedString.lower(algorithm).equals("fourie")) {
				forecast = new FourieForecaster(forecastBaseResult, 
												new Timestamp(endDateForecast.getTime().getTime()),
												dayInterval,
												counterType);
				((FourieForecaster)forecast).doForecasting();
				hash = forecast.getForecastData();
			}
			else {
				forecast = new HoltWintersForecaster(forecastBaseResult, 
													 new Timestamp(endDateForecast.getTime().getTime()),
													 dayInterval,
													 counterType);

				// See whether there is a user defined value for historical influence.
				// If there is no any, than set the default value.
				String influenceStr = getParameterValue(historicalInfluenceParam);
				// Used when no historicalInfluence parameter is given; a non-numeric value throws
				// NumberFormatException.
				float historicalInfluence = 0.01F;
				if (influenceStr != null) {
					historicalInfluence = Float.parseFloat(influenceStr);
				}
				((HoltWintersForecaster)forecast).setHistoricalInfluence(historicalInfluence);
				
				//run the forecast
				((HoltWintersForecaster)forecast).doForecasting();
				hash=forecast.getForecastData();
			}
			
			//reset summary values
			weeklyValue = 0;
			maxWeeklyDiff = 0;
			totalDiff = 0;
			lastWeekDiff = 0;
			numberOfInstances = 0;
			updateData(hash);
			
			// Turns the unit placeholder into a display prefix: a duration becomes hours, a plain
			// number gets no unit, any other unit gets a trailing space, and null stays null.
			String units = getParameterValue(counterName + "-units");
			if (units != null && units.equals("${DurationFrmt}")){
				units = "${Hours} ";
			} else if (units != null && units.equals("${Number}")){
				units = "";
			} else if (units != null) {
				units = units + " ";
			}
			
			svstmnt = prepareInsertSummaryValues();
			//Summary sentences
			if (lastWeekDiff > 0) {
			  // Average weekly growth per instance: totalDiff 120 across 3 instances and 4 weeks
			  // gives 10.
			  double avgDiff = totalDiff/(numberOfInstances * nextNWeeks);
			  avgDiff = avgDiff > 0 ? avgDiff : 0;
			  String ss = repDict.get("${FcstConsum}", reportParameters, new Object[]{entityDisp,
					  															  counterFormat.format(lastWeekDiff),
					  															  "${" + counterName + "}",
					  															  units});
				// Parameter 4 holds the summary name and parameter 5 its value; one statement is
				// reused for three rows.
				svstmnt.setString(4, counterName + "-Add");
				svstmnt.setDouble(5, lastWeekDiff);
				svstmnt.executeUpdate();
				svstmnt.setString(4, counterName + "-AvgAdd");
				svstmnt.setDouble(5, totalDiff/(numberOfInstances * nextNWeeks));
				svstmnt.executeUpdate();
				svstmnt.setString(4, counterName + "-MaxAdd");
				svstmnt.setDouble(5, maxWeeklyDiff);
				svstmnt.executeUpdate();

				
				//add the sentence on the right location (is this the first summary sentence or second)
				if(summarySentencesArray.isEmpty())
					summarySentencesArray.add(0, ss);
				else
				{
					// Merges the new sentence into the existing first sentence, so the list gains
					// one combined entry at its end rather than a separate one.
					summarySentencesArray.add(summarySentencesArray.remove(0) + "\n" + ss);
				}
				
			} else {
				//no sentences regarding increase in consumption
				String ss;
				ss = repDict.get("${NoFcstConsum}", reportParameters, new Object[] {"${" + counterName + "}"});
				if(summarySentencesArray.isEmpty())
					summarySentencesArray.add(0, ss);
				else
				{
					summarySentencesArray.add(summarySentencesArray.remove(0) + "\n" + ss);
				}				
			}

			// Closed here and again in finally, so the statement is released even when an update
			// fails.
			svstmnt.close();
			m_connection.commit();
			
		}
		catch(ForecastException e) {
			ForesightLogger.log(e, ForesightLogger.WARN, "2520235", "Error while trying to forecast.");
			// A shortage of history is reported with vendor code 753 and an empty SQLState, the
			// same signal postReportDataRetrieval uses.
			if( e.getMessage().indexOf("Not enough history data for capacity planning") != -1) {
			  throw new SQLException(e.toString(), "", 753);
			} else {
				throw new SQLException(e.toString());
			}
		}
		finally {
			if (svstmnt != null)
				svstmnt.close();
			if (forecastBaseResult != null)
				forecastBaseResult.close();
			if (forecastBaseStmnt != null)
				forecastBaseStmnt.close();
			
			//clear resources even if one of the statements failed!
			close();
		}
	}
	
	//set data to the Reporter - Job specific Table updating
	protected int handleData(Object[] bindVarArray, PerformanceData performanceData) throws SQLException
	{
		// Inserting moves the cursor to the last row, so first() is called again before the
		// baselines are read.
		insertIntoRepTable(bindVarArray, performanceData);
		// The instance is registered in allInstances only when at least one scanned row reports
		// baselineDataIsCompleted(1) as false.
		boolean noBaseline = true;
		//collect the baseline values of the instance per day of week
		Object[] instBase = new Object[2];
		instBase[0] = bindVarArray[0];
		// Seven slots hold one baseline per day of week; weekly summaries keep a single slot.
		int baseSize = 7;//for day level
	    if ( m_summaryLevel.equals("W") ) {
	     baseSize =1;//week level
	    }
		double[] base = new double[baseSize];
		instBase[1] = base;
		performanceData.first();
		for(int i = 0; i < baseSize; i++) {
		    if ( !performanceData.baselineDataIsCompleted(1) ) {
		       noBaseline = false;
		    }
			// Day of week 1 to 7 maps to slots 0 to 6; the return value of next() is not checked.
			base[performanceData.getDayOfWeek() - 1] = performanceData.getBaselineDataDouble(1, 1);//first metric, first baseline stats
			performanceData.next();
		}
		//register the instance baseline for the analysis
		if ( !noBaseline ) {
		  Object instanceName =performanceData.getSummaryDataObject(1, 1);//first entity id=instance name
		  allInstances.put(instanceName, instBase);
		}
		
		m_isEmpty = false;
		isReportEmpty = false;
		
	    return 1;
	}
	

	/**
	 * Insert all the rows in the PerformanceData table into the Job specific Table.
	 * 
	 * @param bindVarArray Input parameters for the statement.
	 * @param performanceData table with data.
	 */
	protected void insertIntoRepTable(Object[] bindVarArray, PerformanceData performanceData) throws SQLException {

	  // The insert statement is prepared lazily, once, when neither a table name nor a statement
	  // exists yet.
	  if ((repTableName == null) && (insertStmnt == null)) {
			prepareInsertStatement(performanceData);
		}
		
		performanceData.first();
		// A do-while, so the current row is written before next() is tested; performanceData must
		// hold at least one row.
		do {
			int i = 1;
			// JDBC parameters start at 1, while the in-memory row array starts at 0.
			if (!isStoreToDB)
			{
				i = 0;
				resultRow = new Object[numOfBindVars];
			    resultArray.add(resultRow);
			}
			
			Object instName = performanceData.getSummaryDataObject(1, 1);//instance name
			Timestamp time = performanceData.getTimestamp();
			// The field is overwritten on every row, so updateData and the summary use the counter
			// name of the last row handled.
			counterName = (String) performanceData.getSummaryDataObject(1, 2);
			Object counter = performanceData.getSummaryDataObject(1, 3);
			Object baseline = performanceData.getBaselineDataObject(1, 1);

			if (isStoreToDB)
			{
				insertStmnt.setObject(i++, bindVarArray[0]);
				insertStmnt.setObject(i++, instName);
				insertStmnt.setObject(i++, counterName);
				PWUtil.setTimestamp(insertStmnt,i++, time);
				insertStmnt.setObject(i++, counter);
				insertStmnt.setObject(i++, baseline);
				// Zero placeholders; updateData later sets COUNTER_FORECAST with an UPDATE keyed
				// by timestamp and instance.
				insertStmnt.setDouble(i++, 0D);//forecast
				insertStmnt.setDouble(i++, 0D);//weekly sum
				insertStmnt.setDouble(i++, 0D);//base weekly sum
			}
			else
			{
				resultRow[i++] = bindVarArray[0];
				resultRow[i++] = instName;
				resultRow[i++] = counterName;
				resultRow[i++] = time;
				resultRow[i++] = counter;
				resultRow[i++] = baseline;
				resultRow[i++] = new Double(0.0D);//forecast
				// The weekly sums stay null unless updateData completes a week on this row.
				resultRow[i++] = null;//weekly sum
				resultRow[i++] = null;//base weekly sum
			}
			
			if (isStoreToDB)
				insertStmnt.executeUpdate();
		} while (performanceData.next());
	}

	protected void postReportDataRetrieval() throws SQLException {
		
		// Clears earlier summary results and stores the forecast horizon in weeks, once per
		// object.
		if (isFirstExec) {
	       clearSummaryResults();
		   PreparedStatement svstmnt = null;
		     
		   try {		
		    svstmnt = prepareInsertSummaryValues();
			svstmnt.setString(4, "nextWk");
			svstmnt.setDouble(5, nextNWeeks);
			svstmnt.executeUpdate();
			svstmnt.close();
		   }
		   catch (SQLException sqlExp) {
			if (svstmnt != null)
			  svstmnt.close();
			throw sqlExp;
		   }
		catch (Exception exp) {
			if (svstmnt != null)
				svstmnt.close();
			throw new SQLException(exp.getMessage());
		}
		m_connection.commit();
		isFirstExec = false;
		}

		// Both cases use code 753; the SQLState "ReportNotEmpty" marks that handleData ran at some
		// earlier point even though m_isEmpty is true now.
		if ( m_isEmpty ) {
		  if ( isReportEmpty ) {
		    throw new SQLException("Not enough history data for capacity planning", "", 753);
		  } else {
		    throw new SQLException("Not enough history data for capacity planning", "ReportNotEmpty", 753);
		  }
		} 
		else {
			//set the summary sentences in every run
			super.afterReportDataRetrieval();
		}
	}

	private void updateData(HashMap<?, ?> data) throws SQLException {
		
		double forecast = 0;
		double base = 0;
		double[] baseArray;
		// Column index of the current counter, passed to isException when checking forecasts
		// against the baseline.
		int cntrIdx = counterIds.get(counterName).intValue(); 

		Iterator<?> instances = data.keySet().iterator();
		String currentInstance = "";
		ArrayList<?> instData = null;
		PreparedStatement pstm = null;
		
		boolean isException;
		
		Object instanceId = null;
		double weeklyBase = 0;
		
		try {
			if(isStoreToDB) {
				// Table name comes from the "table_name" parameter; each forecast updates the row
				// that matches its interval start and instance.
				pstm = m_connection.prepareStatement("UPDATE " + getParameterValue("table_name")
								 + " SET COUNTER_FORECAST = ? WHERE DATA_TIMESTAMP = ? AND INSTANCE_NAME = ? ");
			}
		
			// In DB mode the loop walks the forecast's instance keys; in memory mode it walks
			// resultArray through firstPos and takes the instance name from column 1 of the
			// current row.
			while((isStoreToDB && instances.hasNext()) || (!isStoreToDB && (firstPos < resultArray.size()))) {
				if(isStoreToDB) {
					currentInstance = (String)instances.next();
					pstm.setString(3, currentInstance);
				} else {
					currentInstance = (String)((Object[])resultArray.get(firstPos))[1];
					// Only memory mode resets the weekly baseline for each instance.
					weeklyBase = 0;	
				}
				
				//count instances
				numberOfInstances++;
				
				//get base values
				Object[] instBase = allInstances.get(currentInstance);
				isException = false;
				instanceId = null;
				base = 0;
				baseArray = null;
				if ( null != instBase ) {
				  instanceId = instBase[0];//instance-id
				  baseArray = (double[])instBase[1];
				  // Sums the seven daily baselines, or takes the single weekly one, as the
				  // baseline for a whole week.
				  for (int d = 0; d < baseArray.length; d++) {
				    weeklyBase += baseArray[d];
				  }
				}
				
				//get forecast values
				int daysCount=0;
				instData = (ArrayList<?>) data.get(currentInstance);
				// Sorts the [Timestamp, Double] pairs by time, so weekly sums and the firstPos
				// scan move forward in time.
				Collections.sort(instData, new forecastSortComparator());//sort by date
				 
				for(int i = 0; i < instData.size(); i++) {
					forecast = ((Double)((ArrayList<?> )instData.get(i)).get(1)).doubleValue();
					
					Timestamp date = (Timestamp)((ArrayList<?> )instData.get(i)).get(0);
					//align the forecast time to the start of its summary interval
					Calendar forecastTime = PerformanceData.getTimeIntervalStart(date, m_summaryLevel);
					
					base = 0;
					//get relevant baseline data for the forecast
					if (null != baseArray) {
					  //init
					  base=baseArray[0];
					  //per day of week
	                  if ( baseArray.length > 1) {
						int dayOfWeek = PerformanceData.getDayOfWeek(forecastTime);
						base = baseArray[dayOfWeek-1];
	                  }
					  // Checked until the first exception, so each instance raises at most one
					  // alert.
					  if ( (isException==false) && isException(forecast, base, cntrIdx) ) {			  
						isException = true;
					  }
					}
					
					if( !isStoreToDB ) {
					  //move to the first result row that is not before the day preceding the forecast time
					  while(true) {
					     Timestamp current = (Timestamp) ((Object[]) resultArray.get(firstPos))[3];
						 // Removes each timestamp's timezone offset before comparing, then stops
						 // at the first row not earlier than one day before the forecast interval
						 // start, e.g. day 9 00:00 for a day-10 forecast.
						 if( current.getTime()-(current.getTimezoneOffset() * 60 * 1000) >= forecastTime.getTime().getTime() - 24*3600000L - forecastTime.getTime().getTimezoneOffset() * 60 * 1000 ) {
						   break;
					     }
						++firstPos;
					  }
					  ((Object[]) resultArray.get(firstPos))[numOfBindVars-3] = new Double(forecast);//forecast
					  // A week ends every seven daily forecasts, or on every forecast at weekly
					  // level (7 + 0 = 7).
					  daysCount+=dayInterval;
					  
					  weeklyValue += forecast;
					  if ( daysCount==7 ) {
						//zero counter:
					   daysCount=0; 
						  // Weekly growth over the baseline, e.g. 700 forecast minus 630 baseline
						  // gives 70, feeding the max, last and total values.
						  double weeklyDiff = weeklyValue - weeklyBase;
							if(maxWeeklyDiff < weeklyDiff)
								maxWeeklyDiff = weeklyDiff;
							lastWeekDiff = weeklyDiff;
							totalDiff += weeklyDiff;
						((Object[]) resultArray.get(firstPos))[numOfBindVars-2] = new Double(weeklyValue);
						if( null != baseArray ) {	  				  	
						  ((Object[]) resultArray.get(firstPos))[numOfBindVars-1] = new Double(weeklyBase);
						}
						weeklyValue = 0;
					  } 
					} else {
						pstm.setDouble(1, forecast);
						PWUtil.setTimestamp(pstm, 2, new Timestamp(forecastTime.getTime().getTime()));
						pstm.executeUpdate();
					}

				}//for the instance

				if( isException ) {
					// Severity 2, stamped with the current time, using the metric parameter of the
					// current counter.
					sendAlert(instanceId, currentInstance, getParameterValue(counterName + "-metric"), 2, new Timestamp(System.currentTimeMillis()));
				}
				
			    // Runs for every instance, whether or not an alert was queued.
			    alert();

				if( !isStoreToDB )
				++firstPos;
			}
		} finally {
			// Commits whatever was updated even when an exception is propagating, then releases
			// the statement.
			m_connection.commit();
			if (pstm != null) {
			  pstm.close();
			}
		}
	}
	
	
	protected void setCompletionAlgorithm(PerformanceRetriever pr) {
		// The third argument is one more than numberOfEntityIds, which the constructor sets to 1.
		pr.setCompletionAlgorithmNextValue(1, 1, numberOfEntityIds+1, null);
	}
	
	/**
	 * Orders [Timestamp, value] lists by ascending time; it returns the sign of the long
	 * difference, which avoids narrowing the difference to int.
	 */
	static class forecastSortComparator implements Comparator<Object>{
		  
		public int compare(Object a, Object b) {
			
		  long diff= ((Timestamp)((ArrayList<?>) a).get(0)).getTime() - ((Timestamp)((ArrayList<?>) b).get(0)).getTime();
			
	        return (diff) < 0 ? -1 : ((diff) > 0 ? 1 : 0);
	    }
		  
 
	    /**
	     * Not part of the Comparator interface, so Collections.sort never calls it.
	     */
	    public boolean equal(Object a, Object b) {
	        return ((Timestamp)((ArrayList<?>) a).get(0)).getTime() == ((Timestamp)((ArrayList<?>) b).get(0)).getTime();
	    }
	  }
	
}
