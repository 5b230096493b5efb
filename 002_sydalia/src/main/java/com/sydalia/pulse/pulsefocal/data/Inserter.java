/*
 * Writes a bulk of queued report elements to the database, one transaction per attempt. handle
 * calls insertSamples up to m_numOfRetries times. Each attempt opens a connection with autocommit
 * off and builds four prepared-statement batches: heat diagram update, samples, sample details and
 * events. It passes every report through activateUserMechanism, addUpdateBatch and addInsertBatch,
 * flushes the three insert batches early when their combined row count exceeds m_maxBatchSize, and
 * runs all four batches at the end. The connection is committed on success and rolled back
 * otherwise, and the statements are closed before the connection is freed. The four Batch fields
 * are replaced at the start of each attempt and are read by the helpers rather than passed to
 * them.
 */
package com.sydalia.pulse.pulsefocal.data;

import com.sydalia.pulse.pulseInfra.multiThreads.mtq.Bulk;
import com.sydalia.pulse.pulsefocal.control.FocalController;
import com.sydalia.pulse.pulsefocal.util.PssException;
import com.sydalia.pulse.pulsefocal.xml.Elements;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * Inserts the queued reports into the database in batches: heat diagram updates,
 * samples, samples details and events.
*/

 public class Inserter {

    /**
     * Compared only against the summed counters of the samples, details and events batches; rows
     * in the update batch never trigger an early flush.
     */
    protected int m_maxBatchSize; //maximum of metrics in batch before flushing it into the DB
    /**
     * If this is zero or negative, handle runs no attempt and returns INTERNAL_ERROR without
     * touching the database.
     */
    protected int m_numOfRetries; //number of attempts to insert the data elements of the bulk into the database
    protected int currentRetry = 0; // the current attempt of "Retries"

    /**
     * Each Batch wraps one prepared statement on the current attempt's connection and is recreated
     * by prepareBatch on every attempt.
     */
    protected Batch m_updBatch;
    protected Batch m_smpBatch;
    protected Batch m_dtlBatch;
    protected Batch m_evtBatch;

    /**
     * returning status of insertion.
     */
    static public final int INSERTION_SUCCESS = 0;
    /**
     * Status codes returned by handle and insertSamples; getStatus turns them into names for the
     * log.
     */
    static public final int INSERTION_FAIL = 1;
    static public final int DB_DOWN = 2;
    static public final int INTERNAL_ERROR = 3;

    /**
     * Query identifiers handed to Query by the Batch constructor to choose which statement each
     * batch prepares.
     */
    public static final int UPDATE_HEAT_DIAGRAM = 22;
    public static final int INSERT_SAMPLES = 23;
    public static final int INSERT_SAMPLES_DETAILS = 24;
    public static final int INSERT_EVENTS = 25;

    public Inserter(int maxBatchSize, int numOfRetries) {
        m_maxBatchSize = maxBatchSize;
        m_numOfRetries = numOfRetries;
    }

    /**
     * Stops at the first attempt that returns INSERTION_SUCCESS or after m_numOfRetries attempts,
     * and returns the last attempt's status. Example: with 3 retries, where the first attempt
     * returns DB_DOWN and the second succeeds, two attempts run and 0 is returned. The logged try
     * number is zero-based.
     */
    public int handle(Bulk bulk) {
        int successIndicator = INTERNAL_ERROR;
        for(int numFailures = 0 ; numFailures < m_numOfRetries && successIndicator != INSERTION_SUCCESS ;	numFailures++) {
            successIndicator = insertSamples(bulk);
            if (successIndicator != INSERTION_SUCCESS){
                if( FocalController.rLogger.finerActive())  FocalController.rLogger.finer("3560018: Error occurred while inserting samples into Alerts Database\nMake sure the Performance Warehouse Database is up\nTry number-(" + numFailures + ") from-(" + m_numOfRetries +")");
            }
        }
        // Write to log
        if( FocalController.rLogger.finerActive())   FocalController.rLogger.finer("3560019: Inserter.handle returns status " + getStatus(successIndicator));
        return successIndicator;
    }


    /**
     * One full attempt: every report in the bulk is staged and executed on a single connection,
     * then committed or rolled back as a whole.
     */
    private int insertSamples(Bulk bulk) {
        // The bulk must be a List of Elements; this cast happens before the try block, so a
        // mismatch is thrown out of handle instead of becoming a status.
        List<Elements> queueElements = (List)bulk;
        Elements report = null;
        Connection con = null;
        int successIndicator = INSERTION_SUCCESS;
        Iterator iterator;
        int stmSize;

        try {
            // If no connection is returned, the next line throws and the catch sets
            // INTERNAL_ERROR, but the finally block then returns DB_DOWN because con is still
            // null.
            con = DataController.getConnection();
            // Autocommit is off so that early flushes and the final execution commit or roll back
            // together.
            con.setAutoCommit(false);
            prepareBatch(con);
            for( iterator = queueElements.iterator() ; iterator.hasNext() ; ) {
                report = (Elements)iterator.next();
                // The sample id is assigned before staging because addInsertBatch copies it onto
                // child elements.
                DataController.setSampleID(report);

                // Must run before addInsertBatch, because addSample reads the event_id_change flag
                // set here.
                activateUserMechanism(report);

                // Returning from inside the try still runs the finally block, which rolls back
                // because the status is not success.
                if (!(addUpdateBatch(report))) {
                    successIndicator = INTERNAL_ERROR;
                    return successIndicator;
                }
                if (!(addInsertBatch(report))) {
                    successIndicator = INTERNAL_ERROR;
                    return successIndicator;
                }

                // Example: with a maximum of 1000, if this report brings the three insert counters
                // to 1001, those three batches run and are cleared, while the update batch keeps
                // accumulating until the final execution.
                stmSize = m_smpBatch.getSize() + m_dtlBatch.getSize() + m_evtBatch.getSize();
                if (stmSize > m_maxBatchSize) {
                    if( FocalController.rLogger.finerActive())
                    {
                        FocalController.rLogger.finer("3560100: Inserter Batch is going to be executed without UPDBatch because counter > 1000 statements.");
                    }
                    successIndicator = executeBatch(true, true, true, false);
                    if (successIndicator != INSERTION_SUCCESS)
                        return successIndicator;
                }
            }

            // The update counter is included here, so any non-empty bulk reaches executeBatch; an
            // empty bulk leaves the status as success and commits an empty transaction.
            stmSize = m_smpBatch.getSize() + m_dtlBatch.getSize() + m_evtBatch.getSize() + m_updBatch.getSize();
            if (stmSize > 0) {
                if( FocalController.rLogger.finerActive())
                {
                    FocalController.rLogger.finer("3560101: Inserter Batch is going to be executed completely with UPDBatch.");
                }
                successIndicator = executeBatch(true, true, true, true);
            }
        } catch (Exception he) {
            // Indicates a general problem or error related to inserting samples into the samples table.
            FocalController.rLogger.log(2, "3560020", he);
            // Any exception in staging or batch creation, including one from prepareBatch, is
            // reported as INTERNAL_ERROR and leads to a rollback below.
            successIndicator = INTERNAL_ERROR;
        } finally {
            try {
                if (con != null) {
                    try {
                        // Execute commit operation if no errors were found before
                        if (successIndicator == INSERTION_SUCCESS) {
                            con.commit();
                        }
                        // Execute rollback if not succeeded
                        else {
                            con.rollback();
                        }
                    }
                    catch (SQLException sqlex) {
                        if( FocalController.rLogger.finestActive()) {
                            FocalController.rLogger.finest(new StringBuffer().append("3560021: Error while executing Commit/Rollback operation: ").append(sqlex.getMessage()).toString(), sqlex);
                        }
                    }
                    // Close batch's statements
                    try {m_updBatch.closeStatement();}
                    catch (Exception sqlex)
                    {
                        if( FocalController.rLogger.finestActive()) {
                            FocalController.rLogger.finest(new StringBuffer().append("3560022: Error while closing Update batch: ").append(sqlex.getMessage()).toString(), sqlex);
                        }
                    }
                    try {m_smpBatch.closeStatement();}
                    catch (Exception sqlex)
                    {
                        if( FocalController.rLogger.finestActive()) {
                            FocalController.rLogger.finest(new StringBuffer().append("3560023: Error while closing Samples batch: ").append(sqlex.getMessage()).toString(), sqlex);
                        }
                    }
                    try {m_dtlBatch.closeStatement();}
                    catch (Exception sqlex)
                    {
                        if( FocalController.rLogger.finestActive()) {
                            FocalController.rLogger.finest(new StringBuffer().append("3560024: Error while closing Samples Details batch: ").append(sqlex.getMessage()).toString(), sqlex);
                        }
                    }
                    try { m_evtBatch.closeStatement();}
                    catch (Exception sqlex)
                    {
                        if( FocalController.rLogger.finestActive()) {
                            FocalController.rLogger.finest(new StringBuffer().append("3560025: Error while closing Events batch: ").append(sqlex.getMessage()).toString(), sqlex);
                        }
                    }

                    // Free the connection
                    DataController.freeConnection(con);
                }
                // If the connection returned as null, return DB down status.
                else {
                    // A return inside finally replaces whatever status the try block computed, so
                    // a null connection is always reported as DB_DOWN.
                    return DB_DOWN;
                }
            }
            catch (Exception sqlex) {
                if( FocalController.rLogger.finestActive()) {
                    FocalController.rLogger.finest(new StringBuffer().append("3560026: Error during final operations in insertSamples() method: ").append(sqlex.getMessage()).toString(), sqlex);
                }
            }
        }
        return successIndicator;
    }

    /**
     * Creates the four batches in a fixed order; a failure propagates to insertSamples, which
     * reports INTERNAL_ERROR.
     */
    private void prepareBatch(Connection con) throws Exception {
        try {
            m_updBatch = new Batch(con, UPDATE_HEAT_DIAGRAM);
            m_smpBatch = new Batch(con, INSERT_SAMPLES);
            m_dtlBatch = new Batch(con, INSERT_SAMPLES_DETAILS);
            m_evtBatch = new Batch(con, INSERT_EVENTS);
        } catch (Exception be) {
            throw be;
        }
    }

    /**
     * The flags choose which batches run. The update batch runs first, under the heat diagram lock
     * when that is enabled, followed by samples, details and events. Every selected batch is
     * cleared afterwards, whether execution succeeded or failed.
     */
    private int executeBatch(boolean runSmpBatch, boolean runDtlBatch, boolean runEvtBatch, boolean runUpdBatch) {
        int successIndicator = INSERTION_SUCCESS;
        boolean isHDLockedByMe = false;

        try {
            FocalController.rLogger.finest("3560027: Inserter.executeBatch is starting to execute the batches");
            if ( runUpdBatch == true) {
                // if the following property is enabled Inserter will be locked when reading from Heat Diagram table
                if (FocalController.HDSemaphore.isEnabled()) {
                    try {
                        FocalController.acquireHDLock("INSERTER");
                        isHDLockedByMe = true;
                    } catch (InterruptedException ie) {
                        FocalController.rLogger.log(2, "3560070", ie);
                        successIndicator = INTERNAL_ERROR;
                        // Rethrown so the outer catch skips all remaining batches, with the status
                        // already set to INTERNAL_ERROR.
                        throw ie;
                    }
                }
                
                //Heat Diagram Update
                m_updBatch.execute();

                // Released straight after the update so that the sample, detail and event inserts
                // run without holding the lock.
                if (FocalController.HDSemaphore.isEnabled()) {
                    if (isHDLockedByMe) {
                        FocalController.releaseHDLock("INSERTER");
                        isHDLockedByMe = false;
                    }
                }
            }
            //Update the Samples
            if ( runSmpBatch == true) {
                m_smpBatch.execute();
            }
            //Update the Samples Details
            if ( runDtlBatch == true) {
                m_dtlBatch.execute();
            }
            //Update the Events
            if ( runEvtBatch == true) {
                m_evtBatch.execute();
            }
            FocalController.rLogger.finest("3560028: Inserter.executeBatch executed the batches successfully");
        } catch (SQLException ex) {
            successIndicator = INSERTION_FAIL;
            FocalController.rLogger.log(3, "3560029", ex);
            // The status comes from the database check; if the check reports success, it is
            // changed to INTERNAL_ERROR so that a failed batch never reports success.
            successIndicator = DataController.checkDB();
            if (successIndicator == INSERTION_SUCCESS) {
                successIndicator = INTERNAL_ERROR;
            }
        } catch (InterruptedException ie) {
            // the status was already set when the lock acquisition was interrupted
        }
        finally {          
            // Clear the batches after executions and release HD lock if needed
            try {
                // Covers the case where the update batch threw while the lock was held, since the
                // release after execute is then skipped.
                if (FocalController.HDSemaphore.isEnabled()) {
                    //delicate code! as if the lock isnt released for some reason, this will never happen.
                    if (isHDLockedByMe == true) {
                       FocalController.releaseHDLock("INSERTER");
                    }
                }
                // Clearing resets each batch's counter, so the flush check in insertSamples starts
                // again from zero after an early flush.
                if ( runUpdBatch == true) {
                    m_updBatch.clear();
                }
                if ( runSmpBatch == true) {
                    m_smpBatch.clear();
                }
                if ( runDtlBatch == true) {
                    m_dtlBatch.clear();
                }
                if ( runEvtBatch == true) {
                    m_evtBatch.clear();
                }
            } catch (SQLException sqlex) {
                if( FocalController.rLogger.finestActive()) {
                    FocalController.rLogger.finest(new StringBuffer().append("3560030: Error while clearing the batch: ").append(sqlex.getMessage()).toString(), sqlex);
                }
            }

        }
        return successIndicator;
    }

    /**
     * Stages the sample row and its detail rows. For a parent whose is_list is "Y", every child
     * gets the parent's sample_id and its own detail rows, and the parent gets no detail row. For
     * any other parent, each child's value is copied into the parent as "valueN", with N equal to
     * the child indicator minus the parent indicator (parent 100, child 102 gives value2), and the
     * parent's detail row is added after its children.
     */
    private boolean addInsertBatch(Elements element) {
        boolean successIndicator = true;
        try {
            if (element.is_parent.equalsIgnoreCase("Y")) {
                if (addSample(element)) {
                    Iterator li;
                    Elements tElement = null;
                    li = element.metricSons.iterator();

                    if (element.is_list.equalsIgnoreCase("Y")) {
                        while(li.hasNext()) {
                            tElement = (Elements)li.next();
                            tElement.sample_id = element.sample_id;
                            // addDetails is evaluated before the accumulated flag, so the
                            // remaining children are still staged after one fails.
                            successIndicator = addDetails(tElement) && successIndicator;
                        }
                    } else {
                        element.parentValue = element.value;
                        while(li.hasNext()) {
                            tElement = (Elements)li.next();
                            tElement.sample_id = element.sample_id;
                            successIndicator = addDetails(tElement) && successIndicator;
                            int i = Integer.parseInt(tElement.indicator_id) - Integer.parseInt(element.indicator_id);
                            element.setElement("value" + String.valueOf(i), tElement.value);
                        }
                        successIndicator = addDetails(element) && successIndicator;
                    }
                } else {
                    successIndicator = false;
                }
            } else {
                if (addSample(element)) {
                    successIndicator = addDetails(element);
                } else {
                    successIndicator = false;
                }
            }
        } catch (PssException pe) {
            successIndicator = false;
            if(FocalController.rLogger.finerActive()) FocalController.rLogger.finer("3560031: Inserter.addInsertBatch task is terminated due to error while adding samples to Samples/Details batch");
        } finally {
            if( FocalController.rLogger.finestActive()) FocalController.rLogger.finest("3560032: Inserter.addInsertBatch returns status " + successIndicator);
        }
        return successIndicator;
    }

    /**
     * Adds an event row only when activateUserMechanism set event_id_change to "Y". The event
     * batch's result is not checked; only the samples batch's result is returned.
     */
    private boolean addSample(Elements element) throws PssException  {
        if (element.event_id_change.equalsIgnoreCase("Y"))
            m_evtBatch.addMetric(element);

        return m_smpBatch.addMetric(element);
    }

    /**
     * A list element produces one detail row per item, up to total_items. setItem overwrites value
     * and alert with each item's data, so the originals are saved first and restored after the
     * loop.
     */
    private boolean addDetails(Elements element) throws PssException  {
        if (element.is_list.equalsIgnoreCase("Y")) {
            String tValue = element.value;
            String tAlert = element.alert;
            for (int j = 0; j < Integer.parseInt(element.total_items); j++) {
                // add a details row for every item of the list
                if(!setItem(element, j))
                    return false;
                if(!m_dtlBatch.addMetric(element))
                    return false;
            }
            element.value = tValue;
            element.alert = tAlert;
            return true;
        } else
            return m_dtlBatch.addMetric(element);
    }

    /**
     * Loads item j into the element's fields. Index 0 is the name, 1 the value and 2 the alert, 3
     * to 11 become item_name2 to item_name10, and breakdown values start at 12. Example: a
     * breakdown count of 2 sets value2 from index 12 and value3 from index 13.
     */
    private boolean setItem(Elements element, int j) {
        boolean successIndicator = true;
        try {
            // validates the number of item names
            Integer.parseInt(element.num_of_item_names);
            element.setElement("item_name", element.items[j][0]);
            for (int k = 0 ; k < 9; k++)
                element.setElement("item_name" + (k + 2), element.items[j][k + 3]);
            element.setElement("value", element.items[j][1]);
            element.setElement("alert", element.items[j][2]);
            int i = 0;
            try {
                i = Integer.parseInt(element.number_breakdown_values);
            } catch (Exception e) {}
            for (int k = 0; k < i; k++) {
                element.setElement("value" + (k + 2), element.items[j][k+2+10]);
            }
        } catch (Exception ex) { // from Integer - NumberFormatException
            successIndicator = false;
            if(FocalController.rLogger.finerActive()) FocalController.rLogger.finer("3560033: Inserter.setItem has thrown an exception");
        } finally {
            if( FocalController.rLogger.finestActive()) FocalController.rLogger.finest("3560034: Inserter.setItem returns status " + successIndicator);
        }
        return successIndicator;
    }

    /**
     * A false result from the update batch makes insertSamples stop the attempt with
     * INTERNAL_ERROR.
     */
    private boolean addUpdateBatch(Elements element) throws PssException  {
        boolean successIndicator = true;
        try {
            successIndicator = m_updBatch.addMetric(element);
            
        } catch (Exception ex) {
            if( FocalController.rLogger.finerActive())  FocalController.rLogger.finer(new StringBuffer().append("3560035: Inserter.addUpdateBatch failed to add report to batch ").append(ex.getMessage()).toString(), ex);
        } finally {
            if( FocalController.rLogger.finestActive()) {
                FocalController.rLogger.finest(new StringBuffer().append("3560036: Inserter.addUpdateBatch returns status ").append(successIndicator).toString());
            }
        }
        return successIndicator;
    }

    /**
     * Codes outside the four known statuses map to "Unknown".
     */
    protected String getStatus(int errorCode) {
        switch (errorCode) {
            case INSERTION_SUCCESS:
                return "INSERTION_SUCCESS";
            case INSERTION_FAIL:
                return "INSERTION_FAIL";
            case DB_DOWN:
                return "DB_DOWN";
            case INTERNAL_ERROR:
                return "INTERNAL_ERROR";
            default:
                return "Unknown";
        }
    }


    /**
     * Decides whether the element starts a new event. For status 0 or 1 with both timing fields
     * present, a gap between actual_sample_time and status_update_time larger than
     * estimated_process_time minutes moves the status to 2 and assigns a new event id. Example: 5
     * minutes gives 300000 ms, so a 400000 ms gap triggers it. Either way, event_id_change becomes
     * "Y".
     */
    protected void activateUserMechanism(Elements element) {
        try {
            if (Integer.valueOf(element.status).intValue() == 0
                    ||  Integer.valueOf(element.status).intValue() == 1) {
                if (element.status_update_time != null && element.estimated_process_time != null) {
                    if ((Long.parseLong(element.actual_sample_time) - Long.parseLong(element.status_update_time))
                            > (Long.parseLong(element.estimated_process_time) * 60 * 1000)) {
                        element.status = String.valueOf(2);
                        element.status_update_time = element.actual_sample_time;
                        DataController.setEventID(element);
                        element.event_id_change = "Y";
                    } else
                        element.event_id_change = "Y";
                } else if (element.event_id == null) {
                    DataController.setEventID(element);
                    element.event_id_change = "Y";
                } else
                    element.event_id_change = "N";
            } else {
                DataController.setEventID(element);
                element.event_id_change = "Y";
            }
        } catch (Exception ex) {
            if( FocalController.rLogger.finerActive()) FocalController.rLogger.finer("3560037: Inserter.activateUserMechanism failed", ex);
        }
    }

    /**
     * Holds one prepared statement for a query id, with a count of rows added since the last clear
     * that insertSamples uses to decide when to flush.
     */
    public class Batch {

        protected Query query;
        protected PreparedStatement statement;
        private int statementsInBatchCounter;

        public Batch(Connection con, int queryId) throws PssException {
            try {
                query = new Query(queryId);
                statement = query.prepareQuery(con);
                statementsInBatchCounter = 0;
                // The returned value is not used here.
                query.getParameters();
            } catch (PssException e) {
                throw e;
            }
        }

        /**
         * Executing does not reset the counter; only clear does, which executeBatch always calls
         * afterwards.
         */
        protected void execute() throws SQLException {
            try {
            statement.executeBatch();
            } catch (SQLException se) {
                throw se;
            }
        }

        protected void clear() throws SQLException {
            statementsInBatchCounter = 0;
            try {
            statement.clearBatch();
            } catch (SQLException se) {
                throw se;
            }
        }

        protected void closeStatement() throws SQLException {
            try {
            statement.close();
            } catch (SQLException se) {
                throw se;
            }
            
        }

        public int getSize() {
            return statementsInBatchCounter;
        }

        /**
         * The counter is incremented before processBatch, so a row that fails to bind still counts
         * toward the flush size.
         */
        protected boolean addMetric(Elements element) throws PssException {
            boolean successIndicator = true;
            try {
                statementsInBatchCounter++;
                successIndicator = query.processBatch(statement, element);

            } catch (PssException pss) {
                successIndicator = false;
                if( FocalController.rLogger.finerActive()) FocalController.rLogger.finer("3560038:Inserter.addMetric failed",pss);
            } catch (Exception se) {
                successIndicator = false;
                if( FocalController.rLogger.finerActive()) FocalController.rLogger.finer("3560039: Inserter.addMetric failed",se);
            } finally {
                if( FocalController.rLogger.finestActive()) FocalController.rLogger.finest("3560040: Inserter.addMetric returns status " + successIndicator);
            }
            return successIndicator;
        }

    }
}
