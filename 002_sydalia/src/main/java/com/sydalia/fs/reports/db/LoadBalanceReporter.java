/*
 * Builds a load-balance report across a set of servers by comparing each server's counter values
 * with averages and flagging counters that lie outside them. executeReport is first called with a
 * query that lists server ids, which fills a rank map and a quoted id list. A later call puts that
 * list in place of "$ids" and either runs a single query itself or passes a multi-query list to
 * the parent class. The overridden hooks handleData, validateIds, setAdditionalData and
 * insertIntoRepTable share state through fields. handleData builds up per-counter and per-server
 * exception counts, which postReportDataRetrieval turns into summary rows and sentences.
 */
package com.sydalia.fs.reports.db;

import com.sydalia.fs.peri.PerformanceData;
import com.sydalia.fs.peri.PerformanceRetriever;
import com.sydalia.fs.util.ForesightLogger;
import com.sydalia.fs.util.PWUtil;
import com.sydalia.shared.connectionpool.ConnectionTimestamp;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

public class LoadBalanceReporter extends AlertableReporter {

	/**
	 * Exception window: handleData only checks data rows timestamped inside it.
	 */
	protected Timestamp startExpDate = null;
	protected Timestamp endExpDate = null;
	/**
	 * Summary window: setAdditionalData marks rows inside it, bounds inclusive, with "T".
	 */
	protected Timestamp startSummaryDate = null;
	protected Timestamp endSummaryDate = null;

	/**
	 * Maps each server id from the id-list query to its 1-based rank in query order; null until
	 * the first executeReport call builds it.
	 */
	private HashMap<Object, Integer> idsMap;
	/**
	 * Comma-separated, single-quoted id list, e.g. ids a and b'c give 'a','b''c'; it is put in
	 * place of each "$ids" in later queries.
	 */
	private String allIds = "";
	private int currentRank = 0;

	/**
	 * Per-counter totals across all servers of how many servers had that counter above (Up) or
	 * below (Down) its average, indexed 0 to numOfCounters-1.
	 */
	private int[] numOfCntExpUp = null;
	private int[] numOfCntExpDown = null;
	/**
	 * Per-entity flags, reallocated on each handleData call, showing which counters were above or
	 * below average; insertIntoRepTable writes them as 1, -1 or 0.
	 */
	private boolean isCntExpUp[] = null;
	boolean isCntExpDown[] = null;
	/**
	 * Number of servers with at least one counter above, or below, its average; one server can
	 * count in both.
	 */
	private int numOfExpUp = 0;
	private int numOfExpDown = 0;
	/**
	 * Whether postReportDataRetrieval writes the summary; cleared when a multi-server report query
	 * runs and set again when handleData sees an alertAll entity.
	 */
	private boolean updateSummary = true;
	/**
	 * Newest timestamp at which the current entity had a counter in exception; passed to
	 * sendAlert.
	 */
	private Timestamp recentException = null;
	
	public LoadBalanceReporter (Integer contextId, Integer reportId, Connection conn, Map<String, Object> parameters) 
	throws SQLException {

		super(contextId, reportId, conn, parameters);

		// The exception arrays and the counter loops in every method are sized from this value.
		numOfCounters = 6;
		numOfCntExpUp = new int[numOfCounters];
		numOfCntExpDown = new int[numOfCounters];
		// evaluateTimeInterval receives both Timestamps with the parameter names for the period;
		// if it throws, the window becomes the whole report period.
		startExpDate = new Timestamp(0);
		endExpDate = new Timestamp(0);
		try{
			evaluateTimeInterval("exceptionPeriod", "lastNExp", "lastNExpType", startExpDate, endExpDate);
		} catch(Exception e) {
			startExpDate = startDate;
			endExpDate = endDate;
		}
		startSummaryDate = new Timestamp(0);
		endSummaryDate = new Timestamp(0);
		try{
			evaluateTimeInterval("summaryPeriod", "lastNSummary", "lastNSummaryType", startSummaryDate, endSummaryDate);
		} catch(Exception e) {
			startSummaryDate = startDate;
			endSummaryDate = endDate;
		}
	}

	/**
	 * Works in two phases: while idsMap is null the argument is taken as the id-list query, the
	 * map and allIds are built and the method returns without running a report. Later calls run
	 * the report query, and with zero or one server they return with no rows.
	 */
	public void executeReport(String queryListStr) throws SQLException{

		if (idsMap==null){
			PreparedStatement pstmt = null;
			Statement stmt = null;
			ResultSet idsRes = null;
			try {
				((ConnectionTimestamp)m_connection).setActivatePres(true);
				
				// A '?' marks the two bind variables, filled with the report start and end dates;
				// otherwise the query runs as a plain statement.
				if(queryListStr.indexOf('?') != -1) {
					pstmt = m_connection.prepareStatement(queryListStr);
					
					// set binding variables values
					PWUtil.setTimestamp(pstmt, 1, startDate);
					PWUtil.setTimestamp(pstmt, 2, endDate);
					idsRes = pstmt.executeQuery();
				}
				else {
					stmt = m_connection.createStatement();
					idsRes = stmt.executeQuery(queryListStr);
				}
				ResultSetMetaData idsMeta = idsRes.getMetaData();

				int rank = 0;
				idsMap = new HashMap<Object, Integer>();
				while(idsRes.next()){
					// The first column is the id and its row position gives the rank, so the third
					// row gets rank 3. A repeated id keeps the rank of its last row, while allIds
					// lists it twice.
					Object id = PerformanceRetriever.getObject(idsRes, 1, idsMeta);
					idsMap.put(id, new Integer (rank + 1));

					if (rank != 0)
						allIds = allIds + ',';
					// quotes inside the id are doubled so the literal stays intact
					allIds = allIds + "'"  + String.valueOf(id).replace("'", "''")  + "'";
					rank++;
				}
				// The finally block still closes the result set and statements after this return.
				return;
			} catch(SQLException e) {
					// When parameter noTableErr is "F", a missing table or view (SQL Server error
					// 208, Oracle error 942) is logged and leaves an empty id map, so later calls
					// stop at the size check. Any other error, or a failure while checking,
					// rethrows the original exception.
					try {
						String dbmsType = PWUtil.getPWConnectionType();
						String noTableErr = getParameterValue("noTableErr");
						if ((noTableErr != null) && noTableErr.equals("F")) {
							if (((dbmsType.equals("mssql")) && (e.getErrorCode() == 208)) || ((dbmsType.equals("oracle") && 
																		  (e.getErrorCode() == 942)))) {
								ForesightLogger.log(ForesightLogger.FINE, "2510221", 
											  		"Table or view doesn't exist.");
								idsMap = new HashMap<Object, Integer>();
								return;		
							}
						}
					} catch (Exception ex) {}
					
					throw e;
			} finally {
				if (idsRes != null) {
					idsRes.close();
				}			
				if (stmt != null){
					stmt.close();
				}
				if (pstmt != null) {
					pstmt.close();
				}
			}
		}
		
		if (idsMap.size() <= 1) // no servers or single server
			return;
		
		// Cleared so that postReportDataRetrieval writes no summary unless handleData meets an
		// alertAll entity.
		updateSummary = false;

		
		StringBuffer queryListStrB = new StringBuffer(queryListStr);
		// Each "$ids" becomes the quoted id list, e.g. "where id in ($ids)" becomes "where id in
		// ('a','b')".
		int idx = queryListStrB.toString().indexOf("$ids");
		while (idx != -1){
			queryListStrB.replace(idx, idx + 4, allIds);
			idx = queryListStrB.toString().indexOf("$ids");
		}
		queryListStr = queryListStrB.toString();

		// Without a ';' the query runs here. In store mode it gets the prefix "insert into
		// <table_name> " and becomes an INSERT ... SELECT; otherwise the first six columns of each
		// row are copied into resultArray.
		if (queryListStr.indexOf(";") == -1){// single query, run directly
			int i;
			Statement srvrsStmnt = null;
			try{
				srvrsStmnt = m_connection.createStatement();
				if (isStoreToDB) {
					queryListStr = "insert into " + getParameterValue("table_name") + " " + queryListStr;
					srvrsStmnt.executeUpdate(queryListStr);
				} else {
					ResultSet srvrsRes = srvrsStmnt.executeQuery(queryListStr);
					while (srvrsRes.next()) {	
						Object srvRow[] = new Object[6];
						for (i = 0; i < 6; i++) {
							srvRow [i] = srvrsRes.getObject(i + 1);
						}
						resultArray.add(srvRow);
					}
				}
			} finally {
				if (srvrsStmnt!=null){
					srvrsStmnt.close();
				}
			}

			return;
		}

		
		// A ';' marks a query list, which the parent class runs.
		super.executeReport(queryListStr);
	}

	/**
	 * Checks an entity's rows for counter exceptions only when its alert id equals alertAll, then
	 * always hands over to the parent's handleData. Values start in summary query 1 just after the
	 * entity id fields, and the averages are the last numOfCounters summary fields.
	 */
	protected int handleData(Object [] ids, PerformanceData entityData) throws SQLException {
		int i;

		isCntExpUp = new boolean[numOfCounters];
		isCntExpDown = new boolean[numOfCounters];

		if (ids[toAlertIdIndx - 1].equals(alertAll)){// update data for defined server		
			updateSummary = true;
			boolean isExp[] = new boolean[numOfCounters]; // check if counter is in exception state

			int summaryQuery = 1;
			int summaryField = numberOfEntityIds + 1;
			int averageQuery = numberOfSummaryQueries;
			int averageField = 0;
			int required = numOfCounters;
			// Walks back from the last summary query until enough fields are found. Example: the
			// last query has 4 fields and the one before it 10, so required drops to 2 and
			// averageField becomes 10-2+1=9. The averages are then fields 9-10 of the next-to-last
			// query, then fields 1-4 of the last.
			while (averageField == 0) {
				int len = entityData.getSummaryDataLength(averageQuery);
				if (len < required) {
					averageQuery--;
					required = required - len;
				} else {
					averageField = len - required + 1;
				}
			}
			boolean isUpExp = false, isDownExp = false;
			int numOfExpCntrs = 0;
			recentException = new Timestamp(0);
			// Rows are walked from newest to oldest; rows after endExpDate are skipped and the
			// first row before startExpDate ends the walk.
			entityData.last();
			do{
				if (!entityData.getTimestamp().after(endExpDate)){
					if (entityData.getTimestamp().before(startExpDate)){
						break;
					}
					int sq = summaryQuery;
					int sf = summaryField;
					int aq = averageQuery;
					int af = averageField;
					// A counter is counted at most once per entity, because isExp skips a counter
					// already flagged in a newer row. A value above its average counts as Up,
					// otherwise as Down.
					for (i = 0; i < numOfCounters; i++){
						if (isExp[i] == false){
							double val = entityData.getSummaryDataDouble(sq, sf);
							double avg = entityData.getSummaryDataDouble(aq, af);
							if (isException(val, avg, i)) {
								numOfExpCntrs++;
								isExp[i] = true;
								if (val > avg) {
									numOfCntExpUp[i]++;
									isUpExp = true;
									isCntExpUp[i] = true;
								}
								else {
									numOfCntExpDown[i]++;
									isDownExp = true;
									isCntExpDown[i] = true;
								}
								
								if (recentException.before(entityData.getTimestamp())) {
									recentException = entityData.getTimestamp();
								}
									
								if (numOfExpCntrs == numOfCounters)
									break;
							}
						}
						// The value and average cursors move on separately, each rolling over to
						// field 1 of the next query after a query's last field.
						sf++;
						if (sf > entityData.getSummaryDataLength(sq)) {
							sf = 1;
							sq++;
						}
						af++;
						if (af > entityData.getSummaryDataLength(aq)) {
							af = 1;
							aq++;
						}
					}// counters
					
					// Once every counter is flagged, older rows cannot change anything.
					if (numOfExpCntrs == numOfCounters) {
						break; // all counters in exception
					}
				}
			} while (entityData.previous());
			
			// One alert per entity with any exception, carrying the newest exception time, sent
			// only if parameter blncmetric is set.
			if (numOfExpCntrs > 0) {
				String alertMetric = getParameterValue("blncmetric");
				if (alertMetric != null) {
					sendAlert(alertAll, null, alertMetric, 2, recentException);
				}
			}
			
			// A server counts once per direction, however many of its counters are in exception.
			if (isUpExp)
				numOfExpUp++;
			if (isDownExp)
				numOfExpDown++;
		}
		
		return super.handleData(ids, entityData);
	}
	
	/**
	 * Stores the rank of server ids[1] for setAdditionalData and passes the id to
	 * setServerCondition. ids[1] must be a String that is a key from the id-list query. Returns 1
	 * every time.
	 */
	protected int validateIds (Object [] ids)  throws SQLException {

		Object rank = idsMap.get(ids[1]);
		currentRank = ((Integer)rank).intValue();
		setServerCondition((String)ids[1]);
		return 1;
	}

	/**
	 * Sets two values from nextBindVar on: the server rank, then "T" or "F" for whether the row's
	 * timestamp lies inside the summary window. They go to the insert statement in store mode,
	 * otherwise to the current result row.
	 */
	protected void setAdditionalData(Object [] ids, PerformanceData entityData, int nextBindVar)  throws SQLException {
		String isInSummary = "F";
		long dataTime = entityData.getTimestamp().getTime();
		if (dataTime >= startSummaryDate.getTime() && dataTime <= endSummaryDate.getTime()){
			isInSummary = "T";
		}
		
		if (isStoreToDB) {
			insertStmnt.setInt(nextBindVar, currentRank);
			insertStmnt.setString(nextBindVar + 1, isInSummary);
		}
		else {
			resultRow [nextBindVar] = new Integer(currentRank);
			resultRow [nextBindVar + 1] = isInSummary;
		}
	}

	/**
	 * Must equal the number of values setAdditionalData writes.
	 */
	protected int additionalDataLength(){
		// rank and currentInTimespan columns
		return 2;
	}
	
	/**
	 * Writes one row per entity: the ids, two nulls, the first ids.length fields of summary query
	 * 1 from the first data row, then one flag per counter. JDBC parameters start at 1 and array
	 * slots at 0, so i starts to match.
	 */
	protected void insertIntoRepTable(Object[] ids, PerformanceData entityData) throws SQLException {
		int i, j;
		
		if (repTableName == null && insertStmnt == null) {
			prepareInsertStatement(entityData);
		}
		
		// When m_technology is set, the parent's row layout is used instead.
		if (m_technology != null) {
			super.insertIntoRepTable(ids, entityData);
			return;
		}

		Object resultRow[] = null;
		i = 1;
		if (!isStoreToDB) {
			i = 0;
			// In report mode the array is added to resultArray before it is filled, so filling it
			// changes the stored row.
			resultRow = new Object[numOfBindVars];
			resultArray.add(resultRow);
		}

		for (j = 0; j < ids.length  ; j++) {
			if (isStoreToDB) {
				insertStmnt.setObject(i++, ids[j]);
			}
			else {
				resultRow [i++] = ids[j];
			}
		}
		if (isStoreToDB) {
			insertStmnt.setObject(i++, null);
			insertStmnt.setObject(i++, null);
		}
		else {
			resultRow [i++] = null;
			resultRow [i++] = null;
		}			
			
		entityData.first();
		for (j = 1; j <= ids.length ; j++){
			if (isStoreToDB) {
				insertStmnt.setObject(i++, entityData.getSummaryDataObject(1, j));
			}
			else {
				resultRow [i++] = entityData.getSummaryDataObject(1, j);
			}
		} 
			
		// 1 means above average, -1 below, 0 no exception, taken from the flags handleData set for
		// this entity.
		for (j = 0; j < numOfCounters; j++) { 
			if (isCntExpUp[j]){
				if (isStoreToDB) {
					insertStmnt.setInt(i, 1);
				}
				else {
					resultRow [i] = new Integer(1);
				}
			}				
			else if (isCntExpDown[j]) { 
				if (isStoreToDB) {
					insertStmnt.setInt(i, -1);
				}
				else {
					resultRow [i] = new Integer(-1);
				}
			}
			else {
				if (isStoreToDB) {		
					insertStmnt.setInt(i, 0);
				}
				else {
					resultRow [i] = new Integer(0);
				}
			}
			i++;
		}
		
		// Each row is added and executed as a batch of its own.
		if (isStoreToDB) {
			insertStmnt.addBatch();
			insertStmnt.executeBatch();
		}
	}

	/**
	 * Writes the summary only when updateSummary is set and data exists: server count, over/under
	 * counts and per-counter counts. Each is a name/value row through one statement, with
	 * parameter 4 as the name and 5 as the value. The parent's afterReportDataRetrieval runs in
	 * every case.
	 */
	protected void postReportDataRetrieval () throws SQLException {
		if (updateSummary){ // summary table should be updated
			PreparedStatement svstmnt = null;
			// clear out summary results
			clearSummaryResults();

			if (m_isEmpty == false) { 
				try {
					svstmnt = prepareInsertSummaryValues();
					String ss = null;					
					svstmnt.setString(4, "svrNum");
					svstmnt.setDouble(5, idsMap.size());
					svstmnt.executeUpdate(); // insert number of servers		
					
					// Dictionary keys choose none, singular or plural wording, and the under-load
					// phrase becomes an argument of the over-load sentence.
					String downExpSS = repDict.get(numOfExpDown==0?"${BalanceNoUnderExp}":"${BalanceUnderExp}", 
							   reportParameters, new Object[]{numOfExpDown+"", numOfExpDown==1?"${SrvMach}":"${SrvMachPlur}"});
					
					ss = repDict.get(numOfExpUp==0?"${BalanceNoOverExp}":(numOfExpUp==1?"${BalanceOverExp1}":"${BalanceOverExp}"), 
									 reportParameters, new Object[]{numOfExpUp+"", downExpSS});
					
					summarySentencesArray.add(ss);
					// Num of servers with underload exception and number of servers with reduplicated load exceptions
					if (numOfExpUp > 0 || numOfExpDown > 0) {// servers with exceptions exist
						svstmnt.setString(4, "expUp");
						svstmnt.setDouble(5, numOfExpUp);
						svstmnt.executeUpdate(); // insert number of servers
						
						svstmnt.setString(4, "expDown");
						svstmnt.setDouble(5, numOfExpDown);
						svstmnt.executeUpdate(); // insert number of servers
						
						// Marks counters already named, so grouped counters are not repeated.
						boolean cntDisplayed[] = new boolean[numOfCounters];
						if (numOfExpUp > 0) {

							String counterException = "";
							int cntrsWithExp = 0; // count counters with replicated exceptions
							
							String oneCntrExp = null;
							
							String expNum;
							// Counters with equal non-zero counts share one phrase. Example: Up
							// counts [2,0,2,1,0,0] give a phrase for counters 0 and 2 with 2
							// exceptions and one for counter 3 with 1. cntrsWithExp is then 2, and
							// the joined phrases form the sentence.
							for (int i=0; i < numOfCounters; i++) {
								if (!cntDisplayed[i] && numOfCntExpUp[i] > 0) {
									StringBuffer cntList = new StringBuffer("");
									cntDisplayed[i] = true;						
									cntrsWithExp++;
									
									expNum = null;
									
									// The first phrase uses the "1" templates and later phrases
									// the "2" templates.
									if (cntrsWithExp == 1) {
										expNum = numOfCntExpUp[i]==1?
												 		repDict.get("${BalanceCntOneExp1}", reportParameters, null):
												 		repDict.get("${BalanceCntExp1}", reportParameters,
												 					new Object[]{numOfCntExpUp[i]+""});
									}
									else {
										expNum = numOfCntExpUp[i]==1?
												 		repDict.get("${BalanceOneCntExp2}", reportParameters, null):
												 		repDict.get("${BalanceCntExp2}", reportParameters,
												 					new Object[]{numOfCntExpUp[i]+""});										
									}
									
									// counters with the same number of exceptions
									cntList.append(repDict.getTranslatedStr(counters.get(i)));
									for (int j = i + 1; j < numOfCounters; j++) {
										if (numOfCntExpUp[i] == numOfCntExpUp[j]) {
											cntDisplayed[j] = true;
											cntList.append(", ");
											cntList.append(repDict.getTranslatedStr(counters.get(j)));
										}
									}// counters
									
									counterException += repDict.get("${BalanceCntExpUp}", reportParameters,
										      						  new Object[]{expNum,
										      									   cntList.toString()});// expnum cntName
									oneCntrExp = repDict.get("${BalanceCntExpUp}", reportParameters,
																  new Object[]{repDict.getTranslatedStr("BalanceOneCntExp"), 
																  				cntList.toString()});
								}
								// A "<counter>-expU" row is written for every counter, including
								// those with a count of zero.
								svstmnt.setString(4, counters.get(i) + "-expU");
								svstmnt.setDouble(5, numOfCntExpUp[i]);
								svstmnt.executeUpdate(); // insert number of servers
							} // counters 
	
							// With a single group the sentence uses the one-counter wording in
							// oneCntrExp.
							if (cntrsWithExp > 1) {
								summarySentencesArray.add(counterException + ".");
							}
							else {
								summarySentencesArray.add(oneCntrExp + ".");
							}
							
						} // numOfExpUp
						
						// Reset so the under-load pass can group counters again.
						for (int j=0; j < numOfCounters; j++)
							cntDisplayed[j] = false;
						
						// Same grouping as the over-load pass, using the Down counts and writing
						// "-expD" rows.
						if (numOfExpDown > 0) {
							
							String counterException = "";
							int cntrsWithExp = 0; // count counters with replicated exceptions

							String oneCntrExp = null;
							
							String expNum;
							for (int i=0; i < numOfCounters; i++) {
								if (!cntDisplayed[i] && numOfCntExpDown[i] > 0) {
									StringBuffer cntList = new StringBuffer("");
									cntDisplayed[i] = true;
									
									cntrsWithExp++;
									
									expNum=null;
									
									if (cntrsWithExp == 1) {
										expNum = numOfCntExpDown[i]==1?
												 		repDict.get("${BalanceCntOneExp1}", reportParameters, null):
												 		repDict.get("${BalanceCntExp1}", reportParameters,
												 					new Object[]{numOfCntExpDown[i]+""});
									}
									else {
										expNum = numOfCntExpDown[i]==1?
												 		repDict.get("${BalanceOneCntExp2}", reportParameters, null):
												 		repDict.get("${BalanceCntExp2}", reportParameters,
												 					new Object[]{numOfCntExpDown[i]+""});										
									}
									
									// counters with the same number of exceptions
									cntList.append(repDict.getTranslatedStr(counters.get(i)));
									for (int j = i + 1; j < numOfCounters; j++) {
										if (numOfCntExpDown[i] == numOfCntExpDown[j]) {
											cntDisplayed[j] = true;
											cntList.append(", ");
											cntList.append(repDict.getTranslatedStr(counters.get(j)));
										}
									}// counters									

									counterException += repDict.get("${BalanceCntExpDown}", reportParameters,
										      						  new Object[]{expNum,
										      									   cntList.toString()});// expnum cntName
									oneCntrExp = repDict.get("${BalanceCntExpDown}", reportParameters,
																new Object[]{repDict.getTranslatedStr("BalanceOneCntExp"), 
																				cntList.toString()});
								}
								svstmnt.setString(4, counters.get(i) + "-expD");
								svstmnt.setDouble(5, numOfCntExpDown[i]);
								svstmnt.executeUpdate(); // insert number of servers		
							}
							
							if (cntrsWithExp > 1) {
								summarySentencesArray.add(counterException + ".");
							}
							else {
								summarySentencesArray.add(oneCntrExp + ".");
							}							
							
							ss = repDict.get("${BalanceCntExpDown}", reportParameters,
										      new Object[]{numOfExpDown+"",
										    		  		numOfCntExpDown[0]+"", numOfCntExpDown[1]+"", 
										      });
						} // numOfExpDown
					} // servers with exceptions exist
					svstmnt.close();
				}		
				catch(SQLException sqlExp) {
					if (svstmnt != null){
						svstmnt.close();
					}
					throw sqlExp;	
				} catch (Exception exp) {
					if (svstmnt != null){
						svstmnt.close();
					}
					throw new SQLException (exp.getMessage());
				}
			}
		}

    	super.afterReportDataRetrieval();
	}

}
