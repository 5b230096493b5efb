package com.sydalia.fs.peri;

import com.sydalia.fs.reports.db.ProfileReporter;
import com.sydalia.fs.reports.db.Reporter;
import com.sydalia.fs.util.ForesightLogger;
import com.sydalia.fs.util.PWUtil;
import com.sydalia.shared.connectionpool.ConnectionTimestamp;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * A sequence of SQL queries used to retrieve data.  Supports a baseline
 * list of queries plus a summary list of queries.
 */
public class FreeSQLPerformanceQueryList implements PerformanceQueryList
{

    /**
     * The statements to execute
     */
    private ArrayList<String> qList = null;
    /**
     * The statements created while executing, closed by close()
     */
    private ArrayList<Statement> statements = null;
    /**
     * The number of baseline queries in the list
     */
    private int numberOfBaselineQueries = 0;
    /**
     * The connection to the database.
     */
    private Connection m_conn = null;
    /**
     * The reporter used to access reporter(repository) specific information
     */
    private Reporter m_reporter = null;


	private Object[] bindVariables;
		
	/**
	 * Loads arrays containing the baseline and summary query statements and
	 * the baseline and summary join types.
	 * <pre>
	 *   numBase;[fullstmt;[jointype;fullstmt;]...]
	 * </pre>
	 * @param	conn the connection to access the database.
	 * @param	queryList the query list in the format above, numBase being the number of baseline queries
	 * @param	reporter specific reporter
	 */
    public FreeSQLPerformanceQueryList( Connection conn,
										String queryList,
                                        Reporter reporter ) throws SQLException,
																   IllegalArgumentException
    {

        m_conn = conn;
        m_reporter = reporter;

        qList = new ArrayList<String>();
        ((ConnectionTimestamp)m_conn).setActivatePres( true );

        // Parse the query list
        int  queryStart = 0;
        int  numOfQueries = 0;
        
        //Get the number of baseline queries
        int delimInx = queryList.indexOf( DELIMITER );
        if ( delimInx == -1 )
        	throw new IllegalArgumentException("Invalid query list format");
        
        // The first field is the baseline count, e.g. "1;select a;left;select b" gives one
        // baseline query "select a" and one summary query "select b" joined left.
        final int numOfBaseline = 
        	Integer.parseInt(queryList.substring( queryStart, delimInx ));

        
        ArrayList<String>  joinTypeList = new ArrayList<String>();

        queryStart = delimInx + 1;
        
        while( queryStart < queryList.length() )
        {
            delimInx = queryList.indexOf( DELIMITER, queryStart );
            if( delimInx == -1 )
            {
                delimInx = queryList.length();
            }

            qList.add( queryList.substring( queryStart, delimInx ));
            numOfQueries++;
            
            // Each summary query is preceded by a join type, read from the field after the previous query. An
            // unrecognised field is kept as the next query and the join defaults to full.
            if ( numOfQueries >= numOfBaseline && delimInx+1 < queryList.length() ) {
            	
            	int delimInx1 = queryList.indexOf( DELIMITER, delimInx+1 );
            	
            	if ( delimInx1 !=  -1 ) {
            		
            		String jType = queryList.substring( delimInx+1, delimInx1 ).trim();
            		
            		if ( jType.equalsIgnoreCase( "full" ) || jType.equalsIgnoreCase( "left" ) || jType.equalsIgnoreCase( "right" ) ) {
            			joinTypeList.add( jType );
            			delimInx = delimInx1;
            		}
            		else 
            			joinTypeList.add( "full" );
            	}
            	else 
					joinTypeList.add( "full" );	

            }
                        
            queryStart = delimInx + 1;
        }

		// At least one summary query is required beyond the baselines.
		if ( qList.size() - numOfBaseline < 1 )
        	throw new IllegalArgumentException("Invalid query list format");

        joinType = new String[ joinTypeList.size() ];
        for ( int i = 0 ; i < joinType.length; i ++ )
        	joinType[i] = joinTypeList.get( i );
        
       	
       	statements =  new ArrayList<Statement>( qList.size() );
		numberOfBaselineQueries = numOfBaseline;
	} // FreeSQLPerformanceQueryList constructor
	
    /**
     * The join type between baseline and summary queries,
     */
    private String[]  joinType = null;
    
    /**
     * Separator between entries in the query list
     */
    private final String DELIMITER =";";
   	
    /** 
     * Executes all the queries in the list and returns the result sets.
     * The array of results sets is in the same order as the queries in
     * the list.
     * @return  array of result sets
     */
    public ResultSet[] executeQueries() throws SQLException
    {

        Statement      stmt;
        ResultSet[]    results = new ResultSet[qList.size()];
        String query       = null;

        for( int i=0; i < qList.size(); i++ )
        {
            ForesightLogger.log(ForesightLogger.DEBUG, "-1",  "Executing report query: "  + qList.get(i) );

            query = qList.get(i);

			// check if we need to execute job manager queries and prepare them if required.
			if ( query.indexOf("placeEntityIn") != -1){
			   // Statements containing placeEntityIn are rewritten once and stored back, so later
			   // runs reuse the rewritten text; the reporter must then be a ProfileReporter.
			   qList.set(i,((ProfileReporter)m_reporter).prepareEntityInStr(query));
			   
			   query = qList.get(i);
			}

            ((ConnectionTimestamp)m_conn).setActivatePres( true );
            
            // With bind variables every query is prepared; otherwise a plain statement is used.
            if ( bindVariables != null && bindVariables.length != 0 ) {
            	
            	PreparedStatement pstmt = prepareStatement(query);
            	results[i] = pstmt.executeQuery();
            	
            	// Statements stay open with their result sets until close() is called.
            	statements.add( pstmt );
            }
            else {
		        stmt = m_conn.createStatement();
		        results[i] = stmt.executeQuery( query );
		        
		        statements.add( stmt );
            }            
        }

        
        return results;
    }

    /**
     * Returns the number of baseline queries
     * @return	the number of baseline queries
     */
    public int numberOfBaselineQueries()
    {
        return numberOfBaselineQueries;
    } // numberOfBaselineQueries

    /**
     * Returns the number of summary queries.
     * @return	the number of summary queries.
     */
    public int numberOfSummaryQueries()
    {
        // For "1;select a;left;select b" this gives 2 - 1 = 1.
        return qList.size() - numberOfBaselineQueries;
    } // numberOfSummaryQueries

    /**
     * Returns the join type between baseline and summary queries,
     * @return	the join type between baseline and summary queries,
     */
    public String[]  summaryQueriesJoinType()
    {
        return joinType;
    } // summaryQueriesJoinType


    /**
     * Closes all statements created by executeQueries
     * @throws SQLException
     */
    public void close() throws SQLException {
   		for ( int i=0; i < statements.size(); i ++) {
			Statement stmt = statements.get( i );
			
			if ( stmt != null )
				stmt.close();
   		}
	} // close

 	public void setBindVariables( Object[] bindVars )  throws SQLException {
		bindVariables = bindVars;
	} // setBindVariables

	/**
	 * Executes all queries in a updatable list and returns the number of updated rows 
	 * @return	the number of updated rows
	 * @throws	SQLException in case of any SQL error
	 */
	public int executeUpdates() throws SQLException
	{
        Statement      stmt = null;
        PreparedStatement pstmt = null;
		int    numResults = 0;
		String query      = null;

		try {
			for( int i=0; i < qList.size(); i++ )
			{
				query = qList.get(i);

				// check if we need to execute job manager queries and prepare them if required.
				if ( query.indexOf("placeEntityIn") != -1){
				   qList.set(i,((ProfileReporter)m_reporter).prepareEntityInStr(query));
				   
				   query = qList.get(i);
				}
	
				((ConnectionTimestamp)m_conn).setActivatePres( true );
				
				if ( bindVariables != null && bindVariables.length != 0 ) {
					
					pstmt = prepareStatement( query );
					numResults += pstmt.executeUpdate();	            	
		        }
		        else {
					stmt = m_conn.createStatement();
		            numResults += stmt.executeUpdate( query );
		        }	        
			}		  			
		}
		catch( SQLException exp )
		{
			throw exp;
		} finally {
			// Only the last statement of each kind is closed here; earlier ones created in the
			// loop are not tracked.
			if ( pstmt != null )
				pstmt.close();
			if ( stmt != null )
				stmt.close();
		}
		return numResults;
	}

	/**
	 * Prepares a statement, binding the bind variables to the '?' markers
	 * in order and starting over from the first one when they run out
	 * @param query
	 * @return	the prepared statement with all bind variables set
	 * @throws 	SQLException in the case of any SQL error
     */
    private PreparedStatement prepareStatement( String query ) throws SQLException {
    	PreparedStatement pstmt = m_conn.prepareStatement( query );
    	
    	int param = -1;
    	int varIndx = 1;
    	int valIndx = 0;
    	
    	// Each '?' in the text, including one inside a string literal, takes the next bind value;
    	// values repeat cyclically, so two values for three markers bind v1, v2, v1.
    	while ( ( param = query.indexOf( '?', param + 1 ) ) != -1 ) {
    		PWUtil.setObject( pstmt, varIndx++, bindVariables[valIndx++] );
			
    		if ( valIndx == bindVariables.length )
    			valIndx=0;
    	}
    	return pstmt;
	} // prepareStatement


} // FreeSQLPerformanceQueryList
