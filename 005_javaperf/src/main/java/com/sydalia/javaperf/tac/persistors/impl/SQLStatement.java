/*
 * Holds one SQL statement's text, its Java hash code string, its begin and end JDBC timestamps and
 * its JVM id, with a sequence index taken from a counter shared by the whole class. The persistors
 * read these values: the timestamps decide whether a statement falls in the current interval, and
 * the text and hash code go into their records.
 */
package com.sydalia.javaperf.tac.persistors.impl;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

public class SQLStatement {
    /**
     * Shared by every instance and incremented at each construction: the first statement gets
     * index 0, the second 1, and so on.
     */
    private static long statementIndex = 0;
    private String clearTextStatement;
    private String javaHashCode;
    private long beginJdbcTimestamp;
    private long endJdbcTimestamp;
    private String jvmId;
    private Trace trace;
    
    private long myIndex;
    
    public SQLStatement(String statement, String jvmId) {
        myIndex = statementIndex;
        statementIndex++;
        // A null statement is stored as "NULL", the marker that SQLPersistor tests for before
        // writing a row.
        if (statement == null) {
            clearTextStatement = "NULL";
        }
        else {
            clearTextStatement = statement;
        }
        this.jvmId = jvmId;
        trace = Trace.getInstance(SQLStatement.class);
    }
    
    /**
     * The timestamps stay 0 until their setters are called, and the persistors subtract and filter
     * them as given.
     */
    public void setBeginJdbcTimestamp(long jdbcBeginTimestamp) {
        this.beginJdbcTimestamp = jdbcBeginTimestamp;
    }
    public long getBeginJdbcTimestamp() {
        return beginJdbcTimestamp;
    }
    public void setEndJdbcTimestamp(long jdbcEndTimestamp) {
        // Each call logs at VERBOSE, but the log text is built on every call, even when that level
        // is disabled.
        trace.log(TraceLevel.VERBOSE, "inside setEndJdbcTimestamp with timestamp = " + jdbcEndTimestamp);
        this.endJdbcTimestamp = jdbcEndTimestamp;
    }
    public long getEndJdbcTimestamp() {
        return endJdbcTimestamp;
    }
    public void setJavaHashCode(String valueOfHashCode) {
        javaHashCode = valueOfHashCode;
    }
    public String getJavaHashCode() {
        return javaHashCode;
    }
    public String getJvmId() {
        return jvmId;
    }
    
    public String getSqlStatement() {
        return clearTextStatement;
    }
    
    public long getStatementIndex() {
        return myIndex;
    }
    
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("SqlStatement.toString()...");
        buffer.append("   jvmId = " + jvmId);
        buffer.append("   index = " + myIndex);
        buffer.append("   sql statement = " + clearTextStatement);
        buffer.append("   sql hash code = " + javaHashCode);
        buffer.append("   begin timestamp = " + beginJdbcTimestamp);
        buffer.append("   end timestamp = " + endJdbcTimestamp);
        return buffer.toString();
    }

}
