package com.sydalia.javaperf.aop.oracle.jdbc;

import com.sydalia.javaperf.aop.plugin.AbstractMethodAspect;
import com.sydalia.javaperf.lib.smartlink.SmartlinkNode;
import com.sydalia.javaperf.log.Logger;
import com.sydalia.javaperf.runtime.MetricsClassHandle;
import com.sydalia.javaperf.sql.DatabaseInfos;
import com.sydalia.javaperf.sql.DatabaseInfosConfiguration;
import com.sydalia.javaperf.sql.SQLDatabase;
import com.sydalia.javaperf.tac.config.ConfigurationManager;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.ConfigManager;

import java.sql.SQLException;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleStatement;

/**
 * Aspect which adds instrumentation around JDBC calls to send color to the DB.
 */

public class OracleJdbcAspect extends AbstractMethodAspect {
    /**
     * Stands for "no value" both when clearing the client id and ECID and when no smartlink hash
     * can be derived.
     */
    private static final String EMPTY_STRING = "";
    private static final Trace trace = Trace.getInstance(OracleJdbcAspect.class);
    /**
     * The entry point name in the client id is cut to its first 58 characters, after the "PSS,"
     * prefix and the one-letter type.
     */
    private static final int ENTRY_POINT_SIZE_LIMIT = 58;
    private static final String DATA_PREFIX = "PSS";
    private static final String COMMA = ",";
    private static final String ENTRY_POINT_TYPE_HTTP = "HTTP";
    private static final String ENTRY_POINT_TYPE_EJB = "EJB";
    /**
     * The JVM name in the ECID keeps its last 33 characters, so the end of a long server id
     * survives.
     */
    private static final int JVM_NAME_MAX_LENGTH = 33;
    private static final String BLANK_STRING = " ";
    /**
     * A color separator found at or before this index is taken as the leading one, not a boundary
     * between app tiers.
     */
    private static final int COLOR_FIRST_SEPARATOR_INDEX = 1;

    private static final String ENTRY_POINT_TYPE_HTTP_TO_SEND = "H";
    private static final String ENTRY_POINT_TYPE_EJB_TO_SEND = "E";
    private static final String ENTRY_POINT_TYPE_OTHER_TO_SEND = "O";

    @Override
    public void preinvoke(MetricsClassHandle handle, int method, Object[] arguments) throws Exception {
        // Any failure here is caught and logged only at DEBUG level, so instrumentation never
        // breaks the application's JDBC call.
        try {
            // skip queries run internally by Precise
            if (DatabaseInfos.isExecutingInternalQuery()) {
                return;
            }

            // With sending turned off, values this aspect wrote earlier are cleared, so a pooled
            // connection does not keep reporting stale context.
            if (!DatabaseInfosConfiguration.getSendContextToDatabase()) {
                resetMetrics(arguments);
                if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                    trace.log(TraceLevel.VERBOSE,
                            "OracleJdbcAspect.preinvoke returning because sendContextToDatabase is false");
                }
                return;
            }
            // Only the first OracleStatement argument is used; calls with none leave the
            // connection untouched.
            trace.log(TraceLevel.VERBOSE, "OracleJdbcAspect.preinvoke begin");
            for (int i = 0; i < arguments.length; i++) {
                if (arguments[i] instanceof OracleStatement) {
                    OracleConnection oracleConn = (OracleConnection) ((OracleStatement) arguments[i]).getConnection();
                    setMetrics(oracleConn);
                    break;
                }
            }

            trace.log(TraceLevel.VERBOSE, "OracleJdbcAspect.preinvoke end ");
        } catch (Throwable t) {
            if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
                trace.log(TraceLevel.DEBUG, "OracleJdbcAspect.preinvoke error.", t);
            }
        }
    }

    /**
     * Clears the color metrics previously set by this aspect on the connection of the first
     * oracle statement argument.
     * 
     * @param arguments
     * @throws Exception
     */
    private void resetMetrics(Object[] arguments) throws Exception {
        for (int i = 0; i < arguments.length; i++) {
            if (arguments[i] instanceof OracleStatement) {
                OracleConnection oracleConn = (OracleConnection) ((OracleStatement) arguments[i]).getConnection();
                // Client ids that do not start with "PSS" were not written by this aspect, so they
                // are left as they are.
                String[] oldMetric = oracleConn.getEndToEndMetrics();
                String oldClientId = oldMetric[OracleConnection.END_TO_END_CLIENTID_INDEX];
                // only reset values that were sent by Precise
                if (oldClientId != null && oldClientId.startsWith(DATA_PREFIX)) {
                    setMetrics(oracleConn, EMPTY_STRING, EMPTY_STRING);
                    if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                        trace.log(TraceLevel.VERBOSE, "resetMetrics: setting metrics values back to null.");
                    }
                }
                // As in preinvoke, only the first statement argument is examined.
                break;
            }
        }
    }

    /**
     * Set the color metrics on the oracle JDBC connection
     * 
     * @param oracleConn
     * @throws SQLException
     */
    private void setMetrics(OracleConnection oracleConn) throws SQLException {

        // Color is sent only when the connection's database is known and is a P4DB instance.
        if (!isOracleInstance(oracleConn)) {
            trace.log(TraceLevel.VERBOSE, "setMetrics: not a Precise instance, not sending color.");
            return;
        }

        // getting the entry point name
        String entryPointString = getEntryPointString();
        // A null entry point name means there is no entry point on this thread, so any previous
        // color is cleared instead of being left on the connection.
        if (entryPointString == null) {
            // if the end entry name is null, reset the color back to null
            setMetrics(oracleConn, EMPTY_STRING, EMPTY_STRING);
            trace.log(TraceLevel.VERBOSE, "setMetrics(): got JDBC invocation with empty thread stack, will reset color");
            return;
        }

        String entryPointType = getEntryPointType();
        String jvmName = getJvmName();
        String jvmId = getJvmId();
        String transactionHashValue = EMPTY_STRING;
        String entryPointHashValue = EMPTY_STRING;

        if (Logger.isSmartlinkEnabled) {
            transactionHashValue = getTopApptierColor();
            entryPointHashValue = getEntryPointHashValue(transactionHashValue);
        } else {
            trace.log(TraceLevel.VERBOSE, "setMetrics: smartlink is disabled, no colors to pass.");
        }

        // The client id has the form "PSS,<type>,<entry point>", for example "PSS,H,/orders/list".
        StringBuffer clientBuffer = new StringBuffer();
        clientBuffer.append(DATA_PREFIX);
        clientBuffer.append(COMMA);
        clientBuffer.append(entryPointType);
        clientBuffer.append(COMMA);
        clientBuffer.append(entryPointString);

        String clientId = clientBuffer.toString();
        // The ECID has the form "<jvmName>,<jvmId>,<transaction hash>,<entry point hash>". Both
        // hashes stay empty while smartlink is disabled.
        StringBuffer ecidBuffer = new StringBuffer();
        ecidBuffer.append(jvmName);
        ecidBuffer.append(COMMA);
        ecidBuffer.append(jvmId);
        ecidBuffer.append(COMMA);
        ecidBuffer.append(transactionHashValue);
        ecidBuffer.append(COMMA);
        ecidBuffer.append(entryPointHashValue);

        String ecid = ecidBuffer.toString();

        // The metrics are set only when the client id or ECID differs from the stored values, so
        // unchanged values are not set again on every statement.
        if (hasChanged(oracleConn, clientId, ecid)) {

            setMetrics(oracleConn, clientId, ecid);
            if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                // Indexes 2 and 1 are read here as the ECID and client id slots. This holds only
                // while they match the END_TO_END_*_INDEX constants used above.
                trace.log(TraceLevel.VERBOSE,
                        new StringBuffer().append("setMetrics: setting new ECID value: ")
                                .append(oracleConn.getEndToEndMetrics()[2]).toString());
                trace.log(TraceLevel.VERBOSE,
                        new StringBuffer().append("setMetrics: setting new CLIENTID value: ")
                                .append(oracleConn.getEndToEndMetrics()[1]).toString());
            }
        } else {
            trace.log(TraceLevel.VERBOSE, "setMetrics: end to end metrics value unchanged.");
        }
    }

    /**
     * Set end to end oracle metrics to the oracle connection passed. Any existing metrics will be
     * overwritten.
     * 
     * @param oracleConn
     * @param clientId
     * @param ecid
     * @throws SQLException
     */
    private void setMetrics(OracleConnection oracleConn, String clientId, String ecid) throws SQLException {

        // overwrite the stored values with placeholders first
        String[] metrics = new String[4];
        // Both slots are set twice: first to "STUB", then to the real values. Only the real values
        // remain on the connection; the ones that differ from "STUB" replace the placeholders.
        metrics[OracleConnection.END_TO_END_CLIENTID_INDEX] = "STUB";
        metrics[OracleConnection.END_TO_END_ECID_INDEX] = "STUB";
        oracleConn.setEndToEndMetrics(metrics, (short) 0);

        // setting the real metrics
        metrics[OracleConnection.END_TO_END_CLIENTID_INDEX] = clientId;
        metrics[OracleConnection.END_TO_END_ECID_INDEX] = ecid;
        oracleConn.setEndToEndMetrics(metrics, (short) 0);
    }

    /**
     * Get entry point hash value
     * 
     * @param topApptierHashValue
     * @return
     */
    private String getEntryPointHashValue(String topApptierHashValue) {
        // Returns the part after the last color separator and after its last IID separator,
        // without the sequence number. It returns the top tier hash when no later separator
        // exists, and an empty string when the color is missing, blank, or has no IID.
        String apptierColor = EMPTY_STRING;
        String currentApptierColor = Logger.getTransactionColor();

        if (currentApptierColor != null && !BLANK_STRING.equals(currentApptierColor)) {
            apptierColor = currentApptierColor;
            // Find the last occurrence of SEPARATOR_COLOR
            int lastSeparatorIndex = apptierColor.lastIndexOf(SmartlinkNode.SEPARATOR_COLOR);
            // If the last separator sits at index 0 or 1, there is only the top tier, so its hash
            // is used for the entry point too.
            if (lastSeparatorIndex <= COLOR_FIRST_SEPARATOR_INDEX) {
                return topApptierHashValue;
            }
            apptierColor = apptierColor.substring(lastSeparatorIndex + 1);
            // Find the last occurrence of SEPARATOR_IID
            int colonIndex = apptierColor.lastIndexOf(SmartlinkNode.SEPARATOR_IID);
            if (colonIndex > -1) {
                apptierColor = apptierColor.substring(colonIndex + 1);
                // Remove the sequence number from color
                apptierColor = this.removeSequenceNumber(apptierColor);
                return apptierColor;
            }
        }
        return EMPTY_STRING;
    }

    /**
     * get jvm id
     * 
     * @return
     */
    private String getJvmId() {
        String jvmId = ConfigurationManager.getInstance().getJvmId();
        if (jvmId != null) {
            return jvmId;
        }
        return EMPTY_STRING;
    }

    /**
     * Compares the new values to what is already set in end to end metrics. Returns true if any of
     * them have changed.
     * 
     * @param oracleConn
     * @param clientId
     * @param ecid
     * @return
     */
    private boolean hasChanged(OracleConnection oracleConn, String clientId, String ecid) {
        String[] oldMetric = null;
        try {
            oldMetric = oracleConn.getEndToEndMetrics();
        } catch (SQLException e) {
            trace.log(TraceLevel.DEBUG, "hasChanged: Failed to retrieve end to end metrics from connection. ", e);
            // If the current values cannot be read, they are treated as changed, so the new values
            // are still set.
            return true;
        }

        if (oldMetric == null) {
            return true;
        }

        String oldEcid = oldMetric[OracleConnection.END_TO_END_ECID_INDEX];
        String oldClientId = oldMetric[OracleConnection.END_TO_END_CLIENTID_INDEX];

        // clientId and ecid are never null here because both are built with StringBuffer; only the
        // stored values may be null.
        if (clientId.equals(oldClientId) && ecid.equals(oldEcid)) {
            return false;
        } else {
            return true;
        }

    }

    /**
     * Queries the monitored connection to determine if it is connecting to an oracle DB.
     * 
     * @param oracleConn
     * @return
     */
    private boolean isOracleInstance(OracleConnection oracleConn) {
        // is the connection to a P4DB instance?
        SQLDatabase database = DatabaseInfos.getDatabase(oracleConn, true);
        if (database == null) {
            trace.log(TraceLevel.VERBOSE, "isOracleInstance: database is null, not sending color.");
            return false;
        }
        return database.isP4DbInstance();

    }

    @Override
    public void postinvoke(MetricsClassHandle handle, int method, Object[] arguments, Throwable cause) throws Exception {
    }

    @Override
    public Object postinvoke(MetricsClassHandle handle, int method, Object[] arguments, Object returnValue)
            throws Exception {

        return returnValue;

    }

    /**
     * Converts the entry point type received from the agent to a single letter.
     * 
     * @param entryPointType
     * @return
     */
    private String convertEntryPointType(String entryPointType) {
        if (ENTRY_POINT_TYPE_HTTP.equals(entryPointType)) {
            return ENTRY_POINT_TYPE_HTTP_TO_SEND;
        } else if (ENTRY_POINT_TYPE_EJB.equals(entryPointType)) {
            return ENTRY_POINT_TYPE_EJB_TO_SEND;
        }
        return ENTRY_POINT_TYPE_OTHER_TO_SEND;
    }

    /**
     * Get the jvm name, keeping at most its last 33 characters.
     * 
     * @return
     */
    private String getJvmName() {
        // ServerId is used for jvmName
        String jvmName = ConfigManager.getServerId();

        // jvm name is limited to 33 characters in length,
        // hence keep the last 33 if there are more
        if (jvmName != null && jvmName.length() > JVM_NAME_MAX_LENGTH) {
            int startIndex = jvmName.length() - JVM_NAME_MAX_LENGTH;
            jvmName = jvmName.substring(startIndex);
        }
        trace.log(TraceLevel.VERBOSE, new StringBuffer().append("jvmName: ").append(jvmName).toString());
        return jvmName;
    }

    /**
     * Get the entry point type for smartlink as a single letter: H for HTTP, E for EJB and O for
     * any other type.
     * 
     * @return
     */
    private String getEntryPointType() {
        String entryPointType = Logger.getEntryPointType();

        entryPointType = convertEntryPointType(entryPointType);
        trace.log(TraceLevel.VERBOSE, new StringBuffer().append("entryPointType: ").append(entryPointType)
                .toString());

        return entryPointType;
    }

    /**
     * return the entry point string
     * 
     * @return
     */
    private String getEntryPointString() {
        String entryPointString = Logger.getEntryPointName();

        // if entry point string size is greater than 58, use just the first 58
        // characters
        if (entryPointString != null && entryPointString.length() > ENTRY_POINT_SIZE_LIMIT) {
            entryPointString = entryPointString.substring(0, ENTRY_POINT_SIZE_LIMIT);
        }
        trace.log(TraceLevel.VERBOSE, new StringBuffer().append("entryPointString: ").append(entryPointString)
                .toString());
        return entryPointString;
    }

    /**
     * get hash value of topmost outgoing HTTP or EJB color
     * 
     * @return
     */
    private String getTopApptierColor() {
        String topApptierColor = EMPTY_STRING;

        // get previous appTier color
        String prevApptierColor = getPrevApptierColor();

        // if no color found, return an empty string
        if (prevApptierColor == null || BLANK_STRING.equals(prevApptierColor)) {
            trace.log(TraceLevel.VERBOSE, "getTopApptierColor: no transaction color found.");
            if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                trace.log(TraceLevel.VERBOSE,
                        new StringBuffer().append("IncomingColor: ").append(Logger.getIncomingColor()).toString());
                trace.log(TraceLevel.VERBOSE,
                        new StringBuffer().append("topApptierColor: ").append(topApptierColor).toString());
            }
            return topApptierColor;
        }

        // Search for the second occurrence of SEPARATOR_COLOR starting from the
        // second character. If found, keep the sub string from index 0 up to that
        // occurrence, otherwise use the whole string.
        topApptierColor = prevApptierColor;
        // Keeps the first tier segment up to the second color separator, removes its sequence
        // number, then takes the text after the first IID separator, ending at the next IID
        // separator or '|'.
        if (topApptierColor.length() > COLOR_FIRST_SEPARATOR_INDEX) {
            int secondSeparatorIndex = topApptierColor.indexOf(SmartlinkNode.SEPARATOR_COLOR, COLOR_FIRST_SEPARATOR_INDEX + 1);
            if (secondSeparatorIndex != -1) {
                topApptierColor = topApptierColor.substring(0, secondSeparatorIndex);
            }

            // remove sequence from the color
            topApptierColor = this.removeSequenceNumber(topApptierColor);

            // We need to extract the app tier color just after Instance IID:
            int firstColonIndex = topApptierColor.indexOf(SmartlinkNode.SEPARATOR_IID);

            // Find the next occurrence of the IID separator
            int secondColonIndex = topApptierColor.indexOf(SmartlinkNode.SEPARATOR_IID, firstColonIndex + 1);
            // If there is more than one IID, then get the value in between the first
            // and the second occurrence. Otherwise get the value starting after the first one
            // until the end.
            if (secondColonIndex != -1) {
                topApptierColor = topApptierColor.substring(firstColonIndex + 1, secondColonIndex);
            } else {
                topApptierColor = topApptierColor.substring(firstColonIndex + 1);
            }
            // The IId can be followed by a '|' character; in that case get the
            // value in between the IId beginning and the '|', otherwise
            // keep the end of the string
            int pipeIndex = topApptierColor.indexOf("|");
            if (pipeIndex != -1) {
                topApptierColor = topApptierColor.substring(0, pipeIndex);
            }
        }

        if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
            trace.log(TraceLevel.VERBOSE,
                    new StringBuffer().append("IncomingColor: ").append(Logger.getIncomingColor()).toString());
            trace.log(TraceLevel.VERBOSE,
                    new StringBuffer().append("topApptierColor: ").append(topApptierColor).toString());
        }
        return topApptierColor;
    }

    /**
     * get the LAST outgoing app tier color
     * 
     * @return
     */
    private String getPrevApptierColor() {
        // A null color is mapped to a single blank, which the callers treat as "no color".
        String color = Logger.getTransactionColor();
        if (color == null) {
            color = BLANK_STRING;
        }
        return color;
    }

    // remove sequence number from the color
    private String removeSequenceNumber(String topApptierColor) {
        // Everything from the first sequence separator on is dropped. A color without that
        // separator is returned unchanged.
        int sequenceSeparatorIndex = topApptierColor.indexOf(SmartlinkNode.SEPARATOR_SEQUENCE_NUMBER);
        if (sequenceSeparatorIndex != -1) {
            return topApptierColor.substring(0, sequenceSeparatorIndex);
        }
        return topApptierColor;
    }

}
