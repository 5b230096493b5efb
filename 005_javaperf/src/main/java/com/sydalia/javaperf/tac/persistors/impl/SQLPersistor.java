/*
 * Writes the SQL text of each statement as an XML document with a rowset root element.
 * initializeDataStore writes the opening tag, writeEventData adds one row element per statement,
 * and finalizeDataStore writes the closing tag. For the file to be well formed, those calls must
 * come in that order. The data file and its ".xok" signature are set up only when the
 * configuration's JDBC flag is on. Each row carries the statement's Java hash code string and its
 * SQL inside a CDATA section.
 */
package com.sydalia.javaperf.tac.persistors.impl;

import com.sydalia.javaperf.log.CommandServer;
import com.sydalia.javaperf.tac.TACEvent;
import com.sydalia.javaperf.tac.config.ConfigurationManager;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.util.ArrayList;
import java.util.Iterator;

public class  SQLPersistor extends com.sydalia.javaperf.tac.persistors.TACPersistor {

    private final static String BASE_FILE_NAME = "JE-jdbc";
    private final static String DATA_FILE_EXTENSION = ".xml";
    private final static String SIGNATURE_FILE_EXTENSION = ".xok";
    /**
     * Defaults to false and becomes true only when the JDBC flag is set at construction.
     */
    private boolean jdbcLoggingEnabled;
    
    public SQLPersistor(long startTime, long endTime) {
        super(startTime, endTime);
        setTrace(Trace.getInstance(SQLPersistor.class));
        if (ConfigurationManager.getInstance().getTacDomainMember().getJdbcFlag()) {
            jdbcLoggingEnabled = true;
            // When the flag is off, initialize is never called, and the writer-based methods
            // depend on their getWriter() null checks.
            super.initialize(BASE_FILE_NAME, DATA_FILE_EXTENSION, SIGNATURE_FILE_EXTENSION);
        }
        getTrace().log(TraceLevel.VERBOSE, "SQLPersistor() initialization complete.");
    }

    /**
     * Closes the root element of the XML data file.
     */
    protected void finalizeDataStore() {
        // The closing tag is written whenever a writer exists, whatever the logger or JDBC flags
        // say; those flags only decide whether extra diagnostic logging follows.
        if (getWriter() != null) {
            getWriter().println("</rowset>");  //  close off the XML file.
            getWriter().flush();
            if (!CommandServer.getLoggerEnabled() || !jdbcLoggingEnabled) {
                getTrace().log(TraceLevel.DEBUG, "Closing out XML.  See verbose logging for criteria");
                if (getTrace().isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                    getTrace().log(TraceLevel.VERBOSE, "   CommandServer.getLoggerEnabled():  " + CommandServer.getLoggerEnabled());
                    getTrace().log(TraceLevel.VERBOSE, "   printWriter != null:  " + (getWriter() != null));
                    getTrace().log(TraceLevel.VERBOSE, "   jdbcLoggingEnabled:  " + jdbcLoggingEnabled);
                }
            }
        }
        else {
            getTrace().log(TraceLevel.DEBUG, "Not closing out XML.  See verbose logging for criteria");
            if (getTrace().isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                getTrace().log(TraceLevel.VERBOSE, "   CommandServer.getLoggerEnabled():  " + CommandServer.getLoggerEnabled());
                getTrace().log(TraceLevel.VERBOSE, "   printWriter != null:  " + (getWriter() != null));
                getTrace().log(TraceLevel.VERBOSE, "   jdbcLoggingEnabled:  " + jdbcLoggingEnabled);
            }
        }
    }

    /**
     * Writes the root element of the XML data file.
     */
    protected void initializeDataStore() {
        try {
            // The root element is written whenever a writer exists; the flag check below it
            // changes only what is logged.
            if (getWriter() != null) {
                getTrace().log(TraceLevel.VERBOSE, "   Writing root element to " + BASE_FILE_NAME + "*" + DATA_FILE_EXTENSION + " file.");        
                getWriter().println("<rowset savvy=\"DB\" type=\"ACTION\">");
                getWriter().flush();
                getTrace().log(TraceLevel.VERBOSE, "   Finished writing root element to " + BASE_FILE_NAME + "*" + DATA_FILE_EXTENSION + " file.");        
                if (!CommandServer.getLoggerEnabled() || !jdbcLoggingEnabled) {
                    getTrace().log(TraceLevel.DEBUG, "Initializing data file.  See verbose logging for criteria");
                    if (getTrace().isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                        getTrace().log(TraceLevel.VERBOSE, "   CommandServer.getLoggerEnabled():  " + CommandServer.getLoggerEnabled());
                        getTrace().log(TraceLevel.VERBOSE, "   printWriter != null:  " + (getWriter() != null));
                        getTrace().log(TraceLevel.VERBOSE, "   jdbcLoggingEnabled:  " + jdbcLoggingEnabled);
                    }
                }
            }
            else {
                getTrace().log(TraceLevel.WARNING, "Not initializing data file.  See verbose logging for criteria");
                if (getTrace().isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                    getTrace().log(TraceLevel.VERBOSE, "   CommandServer.getLoggerEnabled():  " + CommandServer.getLoggerEnabled());
                    getTrace().log(TraceLevel.VERBOSE, "   printWriter != null:  " + (getWriter() != null));
                    getTrace().log(TraceLevel.VERBOSE, "   jdbcLoggingEnabled:  " + jdbcLoggingEnabled);
                }
            }
        }
        catch (Exception e) {
            getTrace().log(TraceLevel.ERROR, "An error occured while initializing the SQLPeristor's data file. The " +
                            "integretity of the datafile cannot be guaranteed. It is suggested that you restart the VM.", e);
        }
    }
    
    protected boolean writeEventData(TACEvent event) {
        ArrayList statements;
        Iterator statementsIter;
        SQLStatement statement;
        String SQLToPersist;
        String hashCode;
        // Nothing is written unless CommandServer logging and JDBC logging are both on. A null
        // writer, event or statement list is skipped without error.
        if (CommandServer.getLoggerEnabled() && jdbcLoggingEnabled) {
            if (getWriter() != null) {
                if (event != null) {
                    statements = event.getSqlStatements();
                    if (statements != null) {
                        // Only the statement list is locked while iterating, which excludes other
                        // code that locks the same list.
                        synchronized(statements) {
                            statementsIter = statements.iterator();
                            while (statementsIter.hasNext()) {
                                statement = (SQLStatement)statementsIter.next();
                                hashCode = statement.getJavaHashCode();
                                SQLToPersist = statement.getSqlStatement();
                                if (timeStampIsCurrent(statement.getEndJdbcTimestamp())) {
                                    // SQLStatement stores a null statement as "NULL", so this
                                    // comparison, which ignores case, skips both missing and
                                    // literal NULL text.
                                    if (SQLToPersist != null && !SQLToPersist.equalsIgnoreCase("NULL")) {
                                        getWriter().println("  <row>");
                                        getWriter().println("    <JH>" + hashCode + "</JH>");
                                        getWriter().println("    <SQL><![CDATA[" + SQLToPersist + "]]></SQL>");
                                        getWriter().println("  </row>");
                                        // Each row is flushed as soon as it is written, rather
                                        // than once per event.
                                        getWriter().flush();
                                    }
                                }
                                else {
                                    getTrace().log(TraceLevel.VERBOSE, "   Not appending SQL statement - activity lies " +
                                        "outside current agg interval.");
                                }
                            }
                        }
                    }
                }
            }
        }
        // Returns true on every path, even when no row was written.
        return true;
    }
}
