/*
 * Records the SQL statements held by a TACEvent as comma-separated lines, one per statement,
 * through the writer inherited from TACPersistor. Everything depends on the configuration's JDBC
 * flag: the constructor sets the trace and data file up only when the flag is on, and tagData and
 * writeEventData do nothing when it is off. writeEventData keeps the statements whose end
 * timestamp timeStampIsCurrent accepts and turns each into a DecodedSQLEvent.
 * persistCurrentStatement then adds that event's encoded fields and times to a shared buffer, and
 * the whole buffer is printed in one write.
 */
package com.sydalia.javaperf.tac.persistors.impl;

import com.sydalia.javaperf.log.CommandServer;
import com.sydalia.javaperf.tac.RecordFilter;
import com.sydalia.javaperf.tac.TACEvent;
import com.sydalia.javaperf.tac.config.ConfigurationManager;
import com.sydalia.javaperf.tac.persistors.TACPersistor;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.util.ArrayList;
import java.util.Iterator;

public class JDBCPersistor extends com.sydalia.javaperf.tac.persistors.TACPersistor {
    private final static String BASE_FILE_NAME = "JE-jdbc";
    private final static String DATA_FILE_EXTENSION = ".tac";
    private final static String SIGNATURE_FILE_EXTENSION = ".tok";
    /**
     * Set once by the constructor and never changed afterwards; it gates tagData, writeEventData
     * and initialization.
     */
    private boolean jdbcLoggingEnabled;
    
    public JDBCPersistor(long startTime, long endTime) {
        super(startTime, endTime);
        jdbcLoggingEnabled = false;
        // The flag is read once, at construction, so a later configuration change has no effect on
        // this instance.
        if (ConfigurationManager.getInstance().getTacDomainMember().getJdbcFlag()) {
            jdbcLoggingEnabled = true;
            setTrace(Trace.getInstance(JDBCPersistor.class));
            super.initialize(BASE_FILE_NAME, DATA_FILE_EXTENSION, SIGNATURE_FILE_EXTENSION);
        }
    }
    
    /**
     * When JDBC logging is off, tagData stops here and never reaches the base class, which was not
     * initialized in that case.
     */
    public void tagData() {
        if (jdbcLoggingEnabled) {
            super.tagData();
        }
    }
    
    protected void persistDebugInformation(DecodedEvent event, StringBuffer buffer) {
        // Adds a leading comma and then the three plain-text fields, each prefixed by the debug
        // delimiter; with a delimiter of "~" the tail reads ",~a,~b,~c". These fields are not
        // encoded.
        if (configMgr.isDebugPersistenceLogging()) {
            buffer.append(",");
            buffer.append(configMgr.getDebugDelimeter() + event.activated + ",");
            buffer.append(configMgr.getDebugDelimeter() + event.activator + ",");
            buffer.append(configMgr.getDebugDelimeter() + event.additional);
            if (getTrace().isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                getTrace().log(TraceLevel.VERBOSE, "   serialize: plain text activatedString = " + event.activated);
                getTrace().log(TraceLevel.VERBOSE, "   serialize: plain text activatorString = " + event.activator);
                getTrace().log(TraceLevel.VERBOSE, "   serialize: plain text additionalString = " + event.additional);
            }
        }
    }
    
    //  Decoded event built from a single SQL statement: its JDBC
    //  timestamps relative to the file start, and the filtered and
    //  encoded tagging data.
    private class DecodedSQLEvent extends TACPersistor.DecodedEvent {
        DecodedSQLEvent(SQLStatement sqlStatement) {
            super();
            // Times are seconds relative to the data file's start, with fractions kept by the
            // 1000.0 divisor: a begin timestamp of 1500 ms against a file start of 1000 ms gives
            // 0.5.
            startTimeInSeconds = 
                    (sqlStatement.getBeginJdbcTimestamp() - JDBCPersistor.this.getWriter().getFileStartTimeMillis())/1000.0;
            endTimeInSeconds =
                    (sqlStatement.getEndJdbcTimestamp() - JDBCPersistor.this.getWriter().getFileStartTimeMillis())/1000.0;
            activated = 
                    RecordFilter.createActivatedString(1, sqlStatement, JDBCPersistor.configMgr);
            activator = 
                    RecordFilter.createActivatorString(1, sqlStatement, JDBCPersistor.configMgr);
            additional =
                    RecordFilter.createAdditionalString(1, sqlStatement, JDBCPersistor.configMgr);
            // RecordFilter returns the literal "NULL" for a missing value; the matching encoded
            // field is then left as the superclass set it.
            if (!activated.equals("NULL")) {
                activatedEncoded = JDBCPersistor.this.encode(activated);
            }
            if (!activator.equals("NULL")) {
                activatorEncoded = JDBCPersistor.this.encode(activator);
            }
            if (!additional.equals("NULL")) {
                // The additional value must parse as a long; otherwise NumberFormatException
                // reaches writeEventData's catch block.
                additionalEncoded = JDBCPersistor.this.encodeJdbc(Long.parseLong(additional));
            }
        }
    }

    protected boolean writeEventData(TACEvent event) {
        SQLStatement statement;
        StringBuffer buffer;
        try {
            getTrace().log(TraceLevel.DEBUG, "Preparing to persist TAC data.");
            // All three must hold: a writer exists, CommandServer logging is on, and JDBC logging
            // was enabled at construction.
            if (getWriter()!=null && CommandServer.getLoggerEnabled() && jdbcLoggingEnabled) {
                getTrace().log(TraceLevel.DEBUG, "   Persisting TAC data.");
                // The event and then its statement list are locked while iterating, so other code
                // that locks either one cannot change the list mid-loop.
                synchronized (event) {
                    ArrayList statements = event.getSqlStatements();
                    getTrace().log(TraceLevel.VERBOSE, "   Got " + statements.size() + " statements from TACEvent.");
                    buffer = new StringBuffer();
                    synchronized(statements) {
                        Iterator statementIter = statements.iterator();
                        while (statementIter.hasNext()) {
                            statement = (SQLStatement)statementIter.next();
                            // Statements are filtered by end timestamp, so a statement that began
                            // before the current interval but ended inside it is still written.
                            if (timeStampIsCurrent(statement.getEndJdbcTimestamp())) {
                                persistCurrentStatement(statement, buffer);
                            }
                            else {
                                getTrace().log(TraceLevel.VERBOSE, "   Not appending JDBC record - activity lies " +
                                        "outside current agg interval.");
                            }
                        }
                    }
                    // The buffer is written only once the loop has finished, so an exception in
                    // any statement discards every record for this event.
                    getWriter().print(buffer.toString());
                    getWriter().flush();
                }
            }
            else {
                getTrace().log(TraceLevel.VERBOSE, "   Not persisting TAC data.");
            }
            getTrace().log(TraceLevel.DEBUG, "Done persisting TAC data.");
        }
        catch (Exception e) {
            getTrace().log(TraceLevel.ERROR, "Exception in persisting the TAC data ", e);
        }

        // Returns true on every path, including when nothing was written or an exception was
        // caught.
        return true;
    }
    
    private void persistCurrentStatement(SQLStatement statement, StringBuffer buffer) {
        // Each record is activatedEncoded,activatorEncoded,additionalEncoded,start,end, optionally
        // followed by the debug fields, and ends with a newline. The times are formatted with the
        // inherited df.
        TACPersistor.DecodedEvent event = new DecodedSQLEvent(statement);
        logEventInformation(event);
        buffer.append(event.activatedEncoded + ",");
        buffer.append(event.activatorEncoded + ",");
        buffer.append(event.additionalEncoded + ",");
        buffer.append(df.format(event.startTimeInSeconds) + ",");
        buffer.append(df.format(event.endTimeInSeconds));
        persistDebugInformation(event, buffer);
        buffer.append("\n");
    }
    
    
}
