package com.sydalia.pulse.pulsefocal.logic;

import com.sydalia.pulse.pulseInfra.ivp.IVPErrorMessage;
import com.sydalia.pulse.pulseInfra.ivp.IVPInfoMessage;
import com.sydalia.pulse.pulseInfra.ivp.IVPMessage;
import com.sydalia.pulse.pulsefocal.control.FocalController;
import com.sydalia.pulse.pulsefocal.data.DataController;
import com.sydalia.pulse.pulsefocal.data.Query;
import com.sydalia.pulse.pulsefocal.inform.InformController;
import com.sydalia.pulse.pulsefocal.inform.PointsManager;
import com.sydalia.pulse.pulsefocal.util.PssException;
import com.sydalia.pulse.pulsefocal.util.Util;
import com.sydalia.pulse.pulsefocal.xml.Elements;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.Set;

/**
 * The focal point's work on its database and its nodes that the controllers ask for: sample and
 * event numbering, cleaning of old samples, restarts, point shut downs and the SNMP look-ups.
 */
public class RequestHandler {
    /** Set while the control center restarts; reports wait until it is cleared. */
    public static volatile boolean lockFlag = false;

    /** The query of a metric's stored actions (pulse_queries.xml). */
    public static final int ACTIONS_QUERY_ID = 114;

    private static final String IVP_INDEX_KEY = "com.sydalia.pulse.pulsefocal.control.cleaner.definedIndex";
    private static final String IVP_INDEX_DESCRIPTION = "Checks indexes are defined on ALERTS_SAMPLES table";

    /** The next sample ID follows the highest one stored. */
    public void getSampleID(Connection con) throws SQLException {
        DataController.currentSampleID = max(con, "SELECT MAX(SAMPLE_ID) FROM ALERTS_SAMPLES") + 1;
    }

    /** The next event ID follows the highest one stored. */
    public void getEventID(Connection con) throws SQLException {
        DataController.currentEventID = max(con, "SELECT MAX(EVENT_ID) FROM ALERTS_SAMPLES") + 1;
    }

    /**
     * Reads only the first column of the first row.
     */
    private int max(Connection con, String sql) throws SQLException {
        Statement stmt = con.createStatement();
        try {
            ResultSet rs = stmt.executeQuery(sql);
            // getInt gives 0 for SQL NULL, as on an empty table, and a negative maximum is raised
            // to 0. So the next ID is at least 1.
            return rs.next() ? Math.max(rs.getInt(1), 0) : 0;
        } finally {
            // Closing the statement also closes its result set.
            stmt.close();
        }
    }

    /**
     * Starts the nodes afresh after the queues were full: reports wait meanwhile, the numbering is
     * read again and every point is asked to restart, which sends its nodes again.
     */
    public void restartControlCenter(Connection con) throws SQLException {
        // Set before the nodes are cleared, so reports wait while the table is empty. The finally
        // block clears it even when a query fails.
        lockFlag = true;
        try {
            // The nodes are dropped first; each point's restart sends them again.
            Nodes.nodesList.clear();
            getSampleID(con);
            getEventID(con);
            InformController.pointsManager.setNeedToRestrart();
        } finally {
            lockFlag = false;
        }
    }

    /** Deletes the samples older than the history size (clean-alert-parameter, in hours). */
    public void cleanDB(Connection con) throws SQLException {
        // Long arithmetic from the first operand on, so large hour counts do not overflow. For
        // example, 24 hours gives 86,400,000 ms before now. parseLong throws before anything is
        // deleted.
        long oldest = Util.getCurrentTime() - Long.parseLong(Util.cleanAlertParameter) * 60 * 60 * 1000;
        PreparedStatement stmt = con.prepareStatement("DELETE FROM ALERTS_SAMPLES WHERE ACTUAL_SAMPLE_TIME < ?");
        try {
            stmt.setTimestamp(1, new Timestamp(oldest));
            int deleted = stmt.executeUpdate();
            FocalController.rLogger.finer("Cleaner deleted " + deleted + " samples.");
        } finally {
            stmt.close();
        }
    }

    public void setConnectionLowPriority(Connection con) throws SQLException {
        // SQL Server setting: this session is preferred as the victim when a deadlock is resolved.
        execute(con, "SET DEADLOCK_PRIORITY LOW");
    }

    public void setConnectionNormalPriority(Connection con) throws SQLException {
        // Restores the default. The session keeps the low priority until this runs.
        execute(con, "SET DEADLOCK_PRIORITY NORMAL");
    }

    private void execute(Connection con, String sql) throws SQLException {
        Statement stmt = con.createStatement();
        try {
            stmt.execute(sql);
        } finally {
            stmt.close();
        }
    }

    /**
     * The STS loader sends its samples under the reserved point and never starts its nodes: they
     * are registered with that point from the database.
     */
    public void initSTSNodes() throws PssException {
        // freeConnection is called even when getConnection failed and con is still null.
        Connection con = null;
        try {
            con = DataController.getConnection();
            Query query = new Query(PointsManager.INIT_NODES_QUERY_ID);
            PreparedStatement pStmt = query.prepareQuery(con);
            Elements element = new Elements();
            // Only nodes of the reserved point are selected.
            element.installation_id = FocalController.STS_RESERVED_POINT_INSTALLATION_ID;
            ResultSet rs = query.processQuery(con, pStmt, element);
            while (rs.next())
                InformController.pointsManager.initNode(String.valueOf(rs.getLong("NODE_ID")),
                        FocalController.STS_RESERVED_POINT_INSTALLATION_ID);
            pStmt.close();
        } catch (PssException e) {
            // A PssException passes through as it is; any other failure is wrapped with code
            // 23020.
            throw e;
        } catch (Exception e) {
            throw new PssException(23020, "RequestHandler.initSTSNodes", e.getMessage());
        } finally {
            try {
                DataController.freeConnection(con);
            } catch (Exception e) {
                // A failure to free the connection is logged rather than thrown, so it cannot hide
                // the first error.
                FocalController.rLogger.finer("3565022: Error during Free Connection operation", e);
            }
        }
    }

    /**
     * The stored actions of the element's metric on its instance, as the alerts settings keep them
     * (MN_PUAS_ACTION_SETTINGS, which the GUI's request 114 reads), into the element's actions.
     */
    public void loadActions(Connection con, Elements element) throws SQLException, PssException {
        Query query = new Query(ACTIONS_QUERY_ID);
        PreparedStatement pStmt = query.prepareQuery(con);
        try {
            ResultSet rs = query.processQuery(con, pStmt, element);
            while (rs.next()) {
                ActionDefinition action = new ActionDefinition();
                action.m_actionType = rs.getString("ACTION_TYPE");
                // the settings keep a message box action as MSG_BOX (ActionRowContainer)
                if ("MSG_BOX".equals(action.m_actionType))
                    action.m_actionType = Metric.MSGBOX_ACTION;
                action.m_alertStatus = rs.getString("ALERT_STATUS");
                action.m_lastingPeriod = rs.getString("LASTING_PERIOD");
                action.m_parameters = rs.getString("PARAMETERS");
                // as request 114 gives it back: the GUI keeps an apostrophe as &#146;
                String text = rs.getString("TEXT");
                // A null TEXT stays null instead of failing on replace.
                action.m_definitionText = text == null ? null : text.replace("&#146;", "'");
                // Rows are appended to whatever actions the element already holds.
                element.action.add(action);
            }
            // Set even when no row is found, so updateMetric then clears the metric's actions.
            element.isActionsChanged = true;
        } finally {
            pStmt.close();
        }
    }

    /** The point stopped: its nodes go back to unsampled. */
    public void shutDownPoint(String installationId, Set<String> nodesSet) {
        Iterator<String> iter = nodesSet.iterator();
        while (iter.hasNext())
            Nodes.shutDownNode(iter.next());
        FocalController.rLogger.log(4, "3565009", new Object[] {installationId});
    }

    /** Checks that the samples table has its indexes. */
    public IVPMessage IVPcheckDBIndexStatus() {
        Connection con = null;
        try {
            con = DataController.getConnection();
            // No catalog or schema filter; unique=false lists all indexes; approximate=true lets
            // the driver use cached statistics.
            ResultSet rs = con.getMetaData().getIndexInfo(null, null, "ALERTS_SAMPLES", false, true);
            boolean indexed = false;
            while (rs.next())
                indexed |= rs.getString("INDEX_NAME") != null;
            rs.close();
            if (indexed)
                return new IVPInfoMessage(IVP_INDEX_KEY, "_none_", IVP_INDEX_DESCRIPTION, "TO_STRING_OBJECT_TYPE",
                        "Indexes are defined on ALERTS_SAMPLES table.");
            return new IVPErrorMessage(IVP_INDEX_KEY, "_none_", IVP_INDEX_DESCRIPTION, "",
                    "No index is defined on ALERTS_SAMPLES table.");
        } catch (Exception e) {
            return new IVPErrorMessage(IVP_INDEX_KEY, "_none_", IVP_INDEX_DESCRIPTION, "",
                    "Couldn't check index status: " + e.getMessage());
        } finally {
            try {
                DataController.freeConnection(con);
            } catch (Exception e) {
                FocalController.rLogger.finer("3560015: Error during Free Connection operation", e);
            }
        }
    }

    /** The metric of a node that an SNMP get asks for, as the focal point holds it now. */
    public Metric snmpGetValue(String indicatorId, String nodeId, Connection con) {
        // con is not used; the value comes from the nodes in memory, not from the database.
        return Nodes.getMetric(nodeId, indicatorId);
    }

    /** The node that samples this metric of this instance, from the stored samples. */
    public String snmpGetNodeId(String indicatorId, String instanceId, Connection con) throws SQLException {
        // MAX picks one node when several sampled the pair. No match gives NULL.
        PreparedStatement stmt = con.prepareStatement(
                "SELECT MAX(NODE_ID) FROM ALERTS_SAMPLES WHERE INDICATOR_ID = ? AND INSTANCE_ID = ?");
        try {
            stmt.setString(1, indicatorId);
            stmt.setString(2, instanceId);
            ResultSet rs = stmt.executeQuery();
            String nodeId = rs.next() ? rs.getString(1) : null;
            // Both no row and a NULL mean no node sampled the metric; either is thrown as an
            // SQLException.
            if (nodeId == null)
                throw new SQLException("No node samples metric " + indicatorId + " of instance " + instanceId);
            return nodeId;
        } finally {
            stmt.close();
        }
    }
}
