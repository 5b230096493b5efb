package com.sydalia.api.retriever.execution.pw;

import com.sydalia.api.retriever.query.OperandInfo;
import com.sydalia.api.retriever.query.QueryInfo;
import com.sydalia.api.retriever.query.ReqInfo;
import com.sydalia.api.retriever.query.SingleQueryInfo;
import com.sydalia.shared.retriever.BindVariable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * 
 * This class contains functionality and conventions related with adding bind variables.
 *
 */
public class PWExecutionUtils {
    
	private static final String NO_SQL_FOR_QUERY = "No SQL statement is available";
	
	/**
	 * Adds an operand info object into a bind variable stamp into the query object. 
	 *  
	 * @param singleQuery SingleQueryInfo
	 * @param operand OperandInfo
	 */
	static void addBindVariable(SingleQueryInfo singleQuery, OperandInfo operand) {
    	
        // Bind variable ids are 1-based and follow the ones already on the query, so the first one
        // added gets id 1.
        int varId = singleQuery.getBindVarablesNumber() + 1;

        String dbType = operand.getDbType();
        
        // TIMESTAMP operands bind their logical name, every other type binds the full physical
        // name.
        String value = getOperandValue(operand, dbType);
        
        // A quoted VARCHAR literal such as 'abc' is bound as abc, since the driver does its own
        // quoting.
        if (dbType.equals("VARCHAR"))
        	value = PWExecutionUtils.handleApostrophsRemoval (value);
        	
    	BindVariable bindVariable = new BindVariable(varId, value, dbType);
    	singleQuery.addBindVariable(bindVariable);
    }
	
	/**
	 * Adds bind varaibles into a itime query statement. The list is splitted
	 * into a single bind variable  for each item in the list.
	 * 
	 * @param singleQuery SingleQueryInfo
	 * @param operand OperandInfo
	 * @return String - bind values - a list of bind values such as (?,?,?).
	 */
	static String addListOfBindVariables(SingleQueryInfo singleQuery, OperandInfo operand) {
        
		String dbType = operand.getDbType();
		
		String value = getOperandValue(operand, dbType);
		
		// Only a parenthesised list such as (1,2,3) is split; any other value is returned
		// unchanged and no bind variable is added.
		if (value.startsWith("(") && value.endsWith(")")) {
	         value = value.substring(1, value.length() - 1);
	         StringBuffer bindVarsListValueForQuerySbf = new StringBuffer("(");
		     
	         // Members are split on bare commas, so a quoted member that itself holds a comma is
	         // cut into separate values.
	         StringTokenizer listMembersTokenizer = new StringTokenizer(value, ",");
	         
	         while (listMembersTokenizer.hasMoreTokens()) {
	             String currentValueStr = listMembersTokenizer.nextToken();
		     	 
	             // One placeholder per member, so (a,b,c) gives "(?,?,?)" and three bind variables
	             // in the same order.
	             bindVarsListValueForQuerySbf.append("?").append(",");
		     	 
	             if (dbType.equals("VARCHAR"))
	             	 currentValueStr = PWExecutionUtils.handleApostrophsRemoval (currentValueStr);
	
		   	     // Each list member is numbered from the current count, like addBindVariable.
		   	     BindVariable bindVariable = new BindVariable(singleQuery.getBindVarablesNumber() + 1, currentValueStr , dbType);
		   	     singleQuery.addBindVariable(bindVariable);
		     	 
	         }
		
	         // Drops the trailing comma; an empty list "()" yields "()" with no bind variables.
	         if (bindVarsListValueForQuerySbf.toString().endsWith(","))
	    	   bindVarsListValueForQuerySbf.deleteCharAt(bindVarsListValueForQuerySbf.length() -1);
	    
	         bindVarsListValueForQuerySbf.append(")");
	   	     return bindVarsListValueForQuerySbf.toString();
		}

		return value;
		
	}
	
	/**
	 * Checks an Operand and returns true if the Operand should be transferred as 
	 * a bind variable.
	 * 
	 * @param operand OperandInfo
	 * @param operandValue String
	 * @param useBindVariables boolean
	 * @return boolean - true for the case the operand should be added as a bind variable.
	 */
	static boolean isBindVariableCase(OperandInfo operand, String operandValue, boolean useBindVariables) {
		// A null value is never bound; the literal "NULL" is also left inline below so it is not
		// bound as a string.
		if (operandValue == null)
			return false;
		
		return (useBindVariables && 
				operand.isSimple() && 
				operand.isConstant() &&
			    !operandValue.equals("NULL"));
	}
	
	/*
	 * 
	 * @param request Req
	 * @return Array of Strings.
	 */
	static Object[] prepareRequestSqlsLogArray(ReqInfo request) {
    	
    	// First entry is a heading, then one "Query n" entry per query, numbered from 0.
    	ArrayList<String> al = new ArrayList<String> ();
    	
    	al.add("The request queries are follows");
    	
    	Iterator<?> queriesIterator = request.getAllQueriesIterator();
    	
    	int queryCounter = 0;
        while (queriesIterator.hasNext()){
        	QueryInfo query = (QueryInfo) queriesIterator.next();
        	String querySqlStatement = query.getstrDataSourceFinalString();
        	if (querySqlStatement == null)
        		querySqlStatement = NO_SQL_FOR_QUERY;
        	
        	al.add(new StringBuffer().append("Query ").append(queryCounter).append("\n").append(querySqlStatement).toString());
        	queryCounter++;
        }
        
        return al.toArray();
    }
	
	/**
	 * 
	 * @param operation String -  the operation of the condition. 
	 * @return boolean - true in case of left outer join condition - that is:
	 * in case the passed operation value starts with "(+)" operation.
	 */
	public static boolean isLeftOuterJoinOperation(String operation) {
		return isOuterJoinOperation(operation, true);
	}
	
	/**
	 * 
	 * @param operation String -  the operation of the condition. 
	 * @return boolean - true in case of right outer join condition -that is:
	 * in case the passed operation value ends with "(+)" operation.
	 */
	public static boolean isRightOuterJoinOperation(String operation) {
		return isOuterJoinOperation(operation, false);
	}
	
	/**
	 * 
	 * @param operation String - the operation of the condition
	 * @param leftOrRight boolean - in case true, the check is done for left outer join.
	 * Otherwise for right outer join.
	 * @return boolean - true in case the relevant outer join condition occours.
	 */
	private static boolean isOuterJoinOperation(String operation, boolean leftOrRight) {
		
		// A null operation is neither a left nor a right outer join.
		if ((operation != null) && 
			((leftOrRight && operation.startsWith("(+)")) || 
			(!leftOrRight && operation.endsWith("(+)"))))
		return true;	 

		return false;
		
	}
	
	/**
	 *  
	 * A function that parse an outer join expression in order to extract 
	 * the inner condition and translate it. For example: (+)gt will return >
	 * and le(+) will return <=.  
	 * 
	 * @param operation the outer join operation 
	 * @return string - valid operation
	 */
	static String getOuterJoinCondition(String operation) {
		
		// Only a leading or trailing "(+)" is stripped, then the remainder is translated; for
		// example "(+)gt" gives ">" and "le(+)" gives "<=". Other strings come back unchanged.
		String outerJoinCondition = new StringBuffer(operation).toString();
		
	    int length = outerJoinCondition.length();
		
	    if (outerJoinCondition.startsWith("(+)"))
		   outerJoinCondition = translateOperation(outerJoinCondition.substring(3 , length ));
	    else if (outerJoinCondition.endsWith("(+)"))
	    	   outerJoinCondition = translateOperation(outerJoinCondition.substring(0, length -3));
	  	
	    return outerJoinCondition;
	  	
	}
	
	/**
	 *  
	 * A function that translates from interlib if logical operation into 
	 * a valid sql operation - sql string
	 *
	 * @param operation String - the value of the operation to translate in case of
	 * one of the valid operations.
	 * @return String - the transalted operation. 
	 */
	public static String translateOperation ( String operation )
	{
	  String translatedOperation = operation;
	  
	  // Matching ignores case, and both the short form and the SQL form map to the same SQL
	  // operator; unknown operations are returned as given.
	  if ((operation.compareToIgnoreCase("eq") == 0) || (operation.compareToIgnoreCase("=") == 0))
		     translatedOperation = "=";
	  else if ((operation.compareToIgnoreCase("neq") == 0) || (operation.compareToIgnoreCase("<>") == 0))
	         translatedOperation = "<>";
	  else if ((operation.compareToIgnoreCase("gt") == 0) || (operation.compareToIgnoreCase(">") == 0))
	    	 translatedOperation = ">";
	  else if ((operation.compareToIgnoreCase("ge") == 0)  || (operation.compareToIgnoreCase(">=") == 0))
	         translatedOperation = ">=";
	  else if ((operation.compareToIgnoreCase("lt") == 0) || (operation.compareToIgnoreCase("<") == 0))
		      translatedOperation = "<";
	  else if ((operation.compareToIgnoreCase("le") == 0) || (operation.compareToIgnoreCase("<=") == 0))
		      translatedOperation = "<=";
	  else if  ((operation.compareToIgnoreCase("lk") == 0) || (operation.compareToIgnoreCase("like") == 0))
		       translatedOperation = "like";
	  else if ((operation.compareToIgnoreCase("nlk") == 0) ||(operation.compareToIgnoreCase("not like") == 0))
		       translatedOperation = "not like";
	  else if ((operation.compareToIgnoreCase("in") == 0) ||(operation.compareToIgnoreCase("in") == 0)) 
	           translatedOperation = "in";
	  else if ((operation.compareToIgnoreCase("nin") == 0) ||(operation.compareToIgnoreCase("not in") == 0)) 
		       translatedOperation = "not in";
	  
	  return  translatedOperation;
	}
	
	
	/**
	 * 
	 * @param operation (String) the string representation of the operation
	 * @return boolean true for operations that the operand is a list value.
	 */
	public static boolean isOperandListValue(String operation)
	{
		// Only the short forms "in" and "nin" count as list operations; "not in" does not.
		if (operation.equalsIgnoreCase("in"))
			return true;
		
		if (operation.equalsIgnoreCase("nin"))
			return true;
		
		return false;
									    
	}
	
	private static String getOperandValue(OperandInfo operand, String dbType) {
		
		String value = null;
		if (dbType.equals("TIMESTAMP"))
			value = operand.getLogName();
		else
			value = operand.getFullPhysicalName();
		
		return value;
	}
	
	private static String handleApostrophsRemoval(String str) {
		
		String resultStr = str;
		// A single-character "'" starts and ends with a quote, so it comes back as an empty
		// string.
		if (str.startsWith("'") && str.endsWith("'"))
			resultStr = str.substring(1, str.length() -1);
		return resultStr;
	}
	
	
    
}
