/*
 * Runs a free-SQL log report: when results are returned rather than stored, the query list is cut
 * down to its SELECT statements. Database-specific commands are then substituted, and each query
 * runs with the report start and end dates as bind variables. Rows of every result set pass
 * through handleDataRow into resultArray, after which postReportDataRetrieval may add a
 * record-count sentence.
 */
package com.sydalia.fs.reports.db;

import com.sydalia.fs.peri.FreeSQLPerformanceQueryList;
import com.sydalia.fs.peri.PerformanceRetriever;
import com.sydalia.shared.connectionpool.ConnectionTimestamp;
import com.sydalia.shared.pres.SyntaxParser;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Map;

public class LogReporter extends Reporter {
	
	/**
	 * Parameter name; when it is set, the summary gets a sentence with the number of records.
	 */
	public static final String repRecordParam = "repRecord";
	
	/**
	 * This Class outputs a database table log report.
	 */
	public LogReporter (Integer contextId, Integer reportId, Connection conn, Map<String, Object> parameters) throws SQLException {
		super(contextId, reportId, conn, parameters);
	}

	/**
	 * Runs the report queries and retrieves the data.
	 * Stores or outputs the data.
	 * @throws SQLException
	 */
	public void executeReport(String queryListStr) throws SQLException{
		int i, sqidx, eqidx;
		String selectStr;

		String queryBeforePrss = null;	
		FreeSQLPerformanceQueryList queryList = null;

		try{
			// if not in reportTable mode, split query.
			if (isStoreToDB == false){
				sqidx = queryListStr.indexOf(" SELECT ");
				selectStr = "0;";
				while (sqidx != -1){
					eqidx = queryListStr.indexOf(";", sqidx);
					if (eqidx == -1){
						selectStr = selectStr + queryListStr.substring(sqidx);
						break; // reached end of query
					}
					selectStr = selectStr + queryListStr.substring(sqidx, eqidx + 1);
					sqidx = queryListStr.indexOf(" SELECT ", eqidx + 1);
				}
				queryListStr = selectStr;
			}

			try{
				SyntaxParser parser = new SyntaxParser();
				queryBeforePrss = queryListStr;
				// Commands are rewritten for the connection pool's type and version; any failure
				// becomes an SQLException whose SQLState holds the unparsed query.
				queryListStr = parser.substitutePresCommands (queryListStr, ((ConnectionTimestamp)m_connection).getPoolType(), 
															  ((ConnectionTimestamp)m_connection).getPoolVersion());
			} catch (Exception e) {
				throw new SQLException (e.getMessage(), queryBeforePrss);
			}

			queryList = new FreeSQLPerformanceQueryList(m_connection, queryListStr, this);
			Object bindVars [] = new Object[2];
			bindVars[0] = startDate;
			bindVars[1] = endDate;
			queryList.setBindVariables(bindVars);


			if (isStoreToDB)
			{
				// In store mode the report counts as non-empty only if the updates affected rows.
				int result = queryList.executeUpdates();
				if (result > 0)
					m_isEmpty = false;
			}
			else
			{
				// Execute all queries and retrieve all results
				ResultSet res[] = queryList.executeQueries();

				// m_isEmpty is only ever cleared here, when some result set has rows.
				for (i = 0; i < res.length; i++)
				{
					boolean empty = getResults(res[i]);
					m_isEmpty = m_isEmpty && empty;
				}	
			}

			// Summary work runs before the commit, and the finally block closes the query list
			// even on failure.
			postReportDataRetrieval();
	        m_connection.commit();
		}
		
		finally
		{
			if(queryList != null){
				queryList.close();
			}
		}
	}

	/**
	 * Returns true for a result set with no rows; otherwise it converts every column of every row
	 * and keeps the rows handleDataRow accepts.
	 */
	private boolean getResults(ResultSet res) throws SQLException 
	{
		ResultSetMetaData meta = res.getMetaData();
		int numOfCols = meta.getColumnCount();
		int i;

		if (!res.next()){
			return true;
		}
		
		do{
			Object row[] = new Object[numOfCols];
			for(i = 0; i < numOfCols; i++){
				row[i] = PerformanceRetriever.getObject(res, i + 1, meta);						    		    		
			}
	    	
			if (handleDataRow(row))
				resultArray.add(row);
		} while (res.next());
		return false;
	}
	
	/**
	 * Row filter hook for subclasses; here it keeps every row.
	 */
	protected boolean handleDataRow(Object [] row) {
		return true;
	}
	
	protected void postReportDataRetrieval () throws SQLException {
		clearSummaryResults();
		if (m_isEmpty == false) {
			if (getParameterValue(repRecordParam) != null) {
				// The count is resultArray's size, so only rows kept by handleDataRow are counted.
				String ss = repDict.get("${NumberOfRecords}", reportParameters, 
						   new Object[]{resultArray.size()+""});				
				summarySentencesArray.add(ss);
			}
		}	

		super.afterReportDataRetrieval();
	}			
}
