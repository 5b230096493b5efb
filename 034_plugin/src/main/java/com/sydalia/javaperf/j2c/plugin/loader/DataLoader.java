package com.sydalia.javaperf.j2c.plugin.loader;

import com.sydalia.javaperf.j2c.plugin.J2CPlugIn;
import com.sydalia.javaperf.j2c.plugin.loader.model.DBRow;
import com.sydalia.javaperf.j2c.plugin.loader.model.Table;
import com.sydalia.javaperf.j2c.plugin.loader.model.TableDefinition;
import com.sydalia.javaperf.lib.aggregator.ExceptionObject;
import com.sydalia.javaperf.lib.aggregator.PerformanceTree;
import com.sydalia.javaperf.lib.aggregator.PerformanceTreeNode;
import com.sydalia.javaperf.lib.aggregator.SQLContributor;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.shared.util.sts.StsDataManager;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This is the main class used for aggregated data collection. The collected data is sent to STS.
 * Use this class to get DB handles from which you create SQL rows. Eventually, when the rows' initialization is done,
 * the data is shipped to STS
 *
 */
public class DataLoader implements DBConstants {

    /**
     * Trace logger shared by all DataLoader instances; ERROR and DEBUG messages from flush and
     * table writes go here.
     */
    private final static Trace trace = Trace.getInstance(DataLoader.class);

    protected final static String REGISTRY_TIME_SLICE_SETTING = "/registry/products/infrastructure/sts/settings/time-slice-size/";
    protected final static String DEFAULT_TIME_SLICE_SETTING = "0.5";


    /**
     * Table definitions are registered statically, usually from DB handle static initializers, and
     * shared by every DataLoader, so access is synchronized. A table name registered twice keeps
     * the later definition.
     */
    private static Map tableDefinitions = Collections.synchronizedMap(new HashMap());
    private String timeSliceSizeString;
    private long timeSliceSize;

    /**
     * Per-loader table data, created lazily on the first row request for each table name. It is a
     * plain HashMap, so one loader is expected to be used from a single thread.
     */
    private Map tablesData = new HashMap();

    // the instanceID used for the DB row
    private String instanceId;

    // time stamp as sent to STS values
    private long timestamp;

    /**
     * Formatted form of the time slice timestamp; this is the value stamped into every handle
     * created here, not the numeric timestamp.
     */
    private String formattedTimestamp;

    /**
     * Single JVM handle per loader, created on first request and returned on every later request.
     */
    private JVMInvocationDBHandle jvmInvocationDBHandle = null;


    /**
     * Constructs a new DataLoader instance for the specific time stamp
     *
     * @param instanceId the instance id used for the DB rows
     * @param timeSliceTimestamp the time slice time stamp for which the data loader works
     * @param timeSliceformattedTimestamp the formatted time slice time stamp
     * @param configuredAggInterval the aggregation interval in seconds
     */
    public DataLoader(String instanceId, long timeSliceTimestamp, String timeSliceformattedTimestamp, long configuredAggInterval) {
        this.instanceId = instanceId;
        this.timestamp = timeSliceTimestamp;
        this.formattedTimestamp = timeSliceformattedTimestamp;
        // The aggregation interval arrives in seconds and is stored in milliseconds, for example
        // 30 seconds becomes 30000.
        this.timeSliceSize = configuredAggInterval * 1000;
        // The string form is in minutes for STS, for example 30000 ms / 60000 = "0.5"; 60 seconds
        // gives "1.0".
        this.timeSliceSizeString = Double.toString(timeSliceSize / (double) (60 * 1000));

    }


    /**
     * Creates a new STS table row based on the given table name and hash
     *
     * @param tableName       The name of the table to use
     * @param hash            The hash into which the row's data is grouped
     * @return A DB row corresponding to the table and hash specified
     */
     public DBRow createTableRow(String tableName, String hash)
     {
         // The table is looked up by name first, so all rows for the same table name in this
         // loader share one Table instance.
         Table table = (Table)tablesData.get(tableName);
         if(table == null)
         {
             TableDefinition tableDef = (TableDefinition)tableDefinitions.get(tableName);
             if(tableDef == null)
                 throw new NullPointerException("Can't create table row. Unknown table : " + tableName);
             table = tableDef.createTable();
             tablesData.put(tableName, table);
         }

         // Rows are grouped by hash inside the table; a null hash is passed through unchanged.
         return table.createRow(hash);
     }

     /**
      * Remove a DB row based on the table name and the DB row
      *
      * @param tableName The name of the table to use
      * @param row       The row to delete from the table
      */
     public void removeTableRow(String tableName, DBRow row)
     {
         Table table = (Table)tablesData.get(tableName);
         if(table == null)
         {
             // Removing from a table that was never created in this loader fails rather than being
             // ignored.
             throw new NullPointerException("Table not created : " + tableName);
         }

         table.removeRow(row);
     }


     /**
      * Flush the data loader data. This usually means sending the data to STS.
      */
    public void flush()
    {
        // Every Throwable is caught and logged, so a failed flush never reaches the caller and the
        // data for this slice is dropped.
        try
        {
            if(trace.isTraceLevelEnabled(TraceLevel.DEBUG))
                trace.log(TraceLevel.DEBUG, "Flushing data");

            long startTime = System.currentTimeMillis();
            StsDataManager stsDataManager = new StsDataManager();
            // All tables are written into the manager before anything is sent; if any table fails,
            // nothing from this flush is sent.
            boolean isSuccess = writeTablesData(stsDataManager);
            // if writing all the tables is succeeded then send them to STS
            if(isSuccess)
            {
                stsDataManager.sendData();
            }

            long endTime = System.currentTimeMillis();
            trace.log(TraceLevel.DEBUG, "Flushing data finished in " + (endTime-startTime) + "ms");
        } catch(Throwable t)
        {
            trace.log(TraceLevel.ERROR, "Cannot write data to STS DB", t);
        }
    }

    /**
     * Add data into all known data loader tables
     * @param stsDataManager The STS Data Manage to add data to
     * @return A flag indicating if the write was successful
     */
    private boolean writeTablesData(StsDataManager stsDataManager) {
        boolean isSuccess = true;
         // Iteration order follows the HashMap, so the order in which tables are written is not
         // fixed.
         for(Iterator tablesIterator = tablesData.values().iterator(); tablesIterator.hasNext(); ) {
             Table currentTable = (Table)tablesIterator.next();
             try
             {
                currentTable.writeData(stsDataManager, getInstanceId(), getTimestamp());
             }
             catch(Throwable t)
             {
                trace.log(TraceLevel.ERROR, "Failed to write data into STS table", t);
                currentTable.print(trace, TraceLevel.ERROR);
                isSuccess = false;
                // Writing stops at the first failing table; tables after it are not written, and
                // the whole flush is treated as failed.
                break;
             }

             // Successfully written tables are dumped only at VERBOSE level; a failing table is
             // dumped at ERROR above.
             if(trace.isTraceLevelEnabled(TraceLevel.VERBOSE))
                currentTable.print(trace);
         }

        return isSuccess;
    }

     /**
     * Creates a new handle based on the specified node. The method creates the
     * right instance based on the node.
     *
     * @param node     The performance tree node for which to create a DB handle
     * @return a DB handle
     */
    public InvocationDBHandle createInvocationDBHandle(PerformanceTreeNode node) {
        return createInvocationDBHandle(node, null);
    }

    /**
     * Creates a new handle based on the specified node. The method creates the
     * right instance based on the node.
     *
     * @param node     The performance tree node for which to create a DB handle
     * @param hash The hash into which data is grouped
     * @return a DB handle
     */
    public InvocationDBHandle createInvocationDBHandle(PerformanceTreeNode node, String hash) {
        return createInvocationDBHandle(null, node, hash);
    }

    /**
     * Creates a new handle based on the specified node. The method creates the
     * right instance based on the node.
     *
     * @param jvmName  The name of the JVM of the root or null if the node is not a root
     * @param node     The performance tree node for which to create a DB handle
     * @param hash The hash into which data is grouped
     * @return a DB handle
     */
    public InvocationDBHandle createInvocationDBHandle(String jvmName, PerformanceTreeNode node, String hash) {
        InvocationDBHandle handle = null;
        // In .NET collector mode, Lock nodes are not given a lock handle and are handled as
        // ordinary methods in the last branch.
        if (node.getType().equals("Lock") && !J2CPlugIn.isDotNetCollectorMode) {
            handle = new LockDBHandle(this, hash);
            ((LockDBHandle)handle).setHashCode(node.getLockIdentificationHash());
        } else if (node.getType().equals(PerformanceTree.PERFORMANCE_TREE_ROOT_TYPE)) {
            // The root node returns the shared JVM handle directly and skips the setters below,
            // because that handle is stamped once when it is created.
            return createJVMInvocationDBHandle(jvmName, hash);
        }
        else
        {
            handle = new MethodInvocationDBHandle(this, hash);
        }
        // Each new handle is stamped with the loader's formatted timestamp, instance id and slice
        // size, in the same way as every other factory method here.
        handle.setTimestamp(getFormattedTimestamp());
        handle.setInstanceID(getInstanceId());
        handle.setTimesliceSize(getTimeSliceSizeString());
        return handle;
    }

    /**
     * Creates a new exit point handle based on the specified node.
     *
     * @param node     The performance tree node for which to create a DB handle
     * @param hash The hash into which data is grouped
     * @return the exit point DB handle
     */
    public InvocationDBHandle createExitPointDBHandle(PerformanceTreeNode node, String hash) {
        
        InvocationDBHandle handle = new ExitPointInvocationDBHandle(this, hash);
        handle.setTimestamp(getFormattedTimestamp());
        handle.setInstanceID(getInstanceId());
        handle.setTimesliceSize(getTimeSliceSizeString());
        return handle;
    }

    /**
     * Creates a new handle based on the specified node. The method creates the
     * right instance based on the node.
     *
     * @param node The performance tree node for which to create a DB handle
     * @return a DB handle
     */
    public InvocationDBHandle createInvocationDBHandle(Object node) {
        return createInvocationDBHandle(null, node);
    }

    /**
     * Creates a new handle based on the specified node. The method creates the
     * right instance based on the node.
     *
     * @param jvmName The name of the JVM of the root or null if the node is not a root
     * @param node The performance tree node for which to create a DB handle
     * @return a DB handle
     */
    public InvocationDBHandle createInvocationDBHandle(String jvmName, Object node) {
        return createInvocationDBHandle(jvmName, node, null);
    }

    /**
     * Creates a new handle based on the specified node. The method creates the
     * right instance based on the node.
     *
     * @param node The performance tree node for which to create a DB handle
     * @param hash The hash into which data is grouped
     * @return a DB handle
     */
    public InvocationDBHandle createInvocationDBHandle(Object node, String hash) {
        return createInvocationDBHandle(null, node, hash);
    }

    /**
     * Creates a new handle based on the specified node. The method creates the
     * right instance based on the node.
     *
     * @param jvmName  The name of the JVM of the root or null if the node is not a root
     * @param node The performance tree node for which to create a DB handle
     * @param hash The hash into which data is grouped
     * @return a DB handle, or null if the node type is not supported
     */
    public InvocationDBHandle createInvocationDBHandle(String jvmName, Object node, String hash) {
        // Dispatch happens on the runtime type, so a caller holding an Object still reaches the
        // typed overload; other types return null.
        if (node instanceof PerformanceTreeNode) {
            return createInvocationDBHandle(jvmName, (PerformanceTreeNode)node, hash);
        } else if (node instanceof SQLContributor) {
            return createInvocationDBHandle((SQLContributor)node, hash);
        }
        return null;
    }

     /**
     * Creates a new exit point handle based on the specified node.
     *
     * @param node The performance tree node for which to create a DB handle
     * @param hash The hash into which data is grouped
     * @return the exit point DB handle, or null if the node type is not supported
     */
    public InvocationDBHandle createExitPointDBHandle(Object node, String hash) {
        if (node instanceof PerformanceTreeNode) {
            return createExitPointDBHandle((PerformanceTreeNode)node, hash);
        } else if (node instanceof SQLContributor) {
            // An SQL contributor produces a plain SQL handle even when an exit point handle is
            // requested, so it gets no destination hash row.
            return createInvocationDBHandle((SQLContributor)node, hash);
        }
        return null;
    }


    /**
     * Creates a new JVM handle
     *
     * @return a DB handle
     */
    public JVMInvocationDBHandle createJVMInvocationDBHandle() {
        return createJVMInvocationDBHandle(null);
    }

    /**
     * Creates a new JVM handle based on the specified hash
     *
     * @param hash a hash denoting the JVM
     * @return a DB handle
     */
    public JVMInvocationDBHandle createJVMInvocationDBHandle(String hash) {
        return  createJVMInvocationDBHandle(null, hash);
    }

    /**
     * Creates a new JVM handle based on the specified JVM name
     * @param jvmName The name of the JVM
     * @return a DB handle
     */
    public JVMInvocationDBHandle createJVMInvocationDBHandlewithJVMName(Object jvmName) {
        return createJVMInvocationDBHandle(jvmName, null);
    }

    /**
     * Creates a new JVM handle based on the specified hash
     *
     * @param jvmName The name of the JVM or null if the node is not a root
     * @param hash a hash denoting the JVM
     * @return a DB handle
     */
    public JVMInvocationDBHandle createJVMInvocationDBHandle(Object jvmName, String hash) {
        /**
         * we want to have only one JVM data per instance so we reuse the same handle
         */
        if (jvmInvocationDBHandle == null) {
            jvmInvocationDBHandle = new JVMInvocationDBHandle(this, hash, jvmName);
            jvmInvocationDBHandle.setTimestamp(getFormattedTimestamp());
            jvmInvocationDBHandle.setInstanceID(getInstanceId());
            jvmInvocationDBHandle.setTimesliceSize(getTimeSliceSizeString());
        }
        return jvmInvocationDBHandle;
    }

    public ExceptionDBHandle createInvocationDBHandle(ExceptionObject node) {
        return createInvocationDBHandle(node, null);
    }

    /**
     * Creates a new handle for the specified exception.
     *
     * @param node   The exception node
     * @param hash Not used; the handle is always created with a null hash
     * @return a DB handle
     */
    public ExceptionDBHandle createInvocationDBHandle(ExceptionObject node, String hash) {
        // The hash argument is ignored here, so exception rows are always grouped under a null
        // hash.
        ExceptionDBHandle handle = new ExceptionDBHandle(this, null);
        handle.setTimestamp(getFormattedTimestamp());
        handle.setInstanceID(getInstanceId());
        handle.setTimesliceSize(getTimeSliceSizeString());
        return handle;
    }

    /**
     * Creates a new handle based on the SQL contributor. The method creates the
     * right instance based on the node.
     *
     * @param node The SQLContributor for which to create a DB handle
     * @return a DB handle
     */
    public InvocationDBHandle createInvocationDBHandle(SQLContributor node) {
        return createInvocationDBHandle(node, null);
    }

    /**
     * Creates a new handle based on the SQL contributor.
     *
     * @param node   The SQLContributor for which to create a DB handle
     * @param hash The hash into which data is grouped
     * @return a DB handle
     */
    public InvocationDBHandle createInvocationDBHandle(SQLContributor node, String hash) {
        InvocationDBHandle handle = new SQLInvocationDBHandle(this, hash);
        handle.setTimestamp(getFormattedTimestamp());
        handle.setInstanceID(getInstanceId());
        handle.setTimesliceSize(getTimeSliceSizeString());
        return handle;
    }


    /**
     * Creates a new metric handle
     *
     * @return a DB handle
     */
    public MetricDBHandle createMetricDBHandle() {
        return createMetricDBHandle(null);
    }


    /**
     * Creates a new metric handle based on the specified hash
     *
     * @param hash a hash denoting the metric
     * @return a DB handle
     */
    public MetricDBHandle createMetricDBHandle(String hash) {
        MetricDBHandle handle = new MetricDBHandle(this, hash);
        handle.setTimestamp(getFormattedTimestamp());
        handle.setInstanceID(getInstanceId());
        handle.setTimesliceSize(getTimeSliceSizeString());
        return handle;
    }

    /**
    * Creates a new leak handle
    *
    * @return a DB handle
    */
    public LeakDBHandle createLeakDBHandle() {
        return createLeakDBHandle(null);
    }


    /**
    * Creates a new leak handle based on the specified hash
    *
    * @param hash a hash denoting the leak
    * @return a DB handle
    */
    public LeakDBHandle createLeakDBHandle(String hash) {
        LeakDBHandle handle = new LeakDBHandle(this, hash);
        handle.setTimestamp(getFormattedTimestamp());
        handle.setInstanceID(getInstanceId());
        handle.setTimesliceSize(getTimeSliceSizeString());
        return handle;
    }


    /**
     * Creates a new JVM Start handle
     *
     * @return a DB handle
     */
    public JVMStartDBHandle createJVMStartDBHandle() {
        return  createJVMStartDBHandle(null);
    }


    /**
     * Creates a new JVM Start handle based on the specified hash
     *
     * @param hash a hash denoting the JVM
     * @return a DB handle
     */
    public JVMStartDBHandle createJVMStartDBHandle(String hash) {
        JVMStartDBHandle handle = new JVMStartDBHandle(this, hash);
        handle.setTimestamp(getFormattedTimestamp());
        handle.setInstanceID(getInstanceId());
        handle.setTimesliceSize(getTimeSliceSizeString());
        return handle;
    }


    /**
     * Defines a new STS table
     *
     * @param table the table definition in the form of a {@link TableDefinition} structure
     */
    public static void defineTable(TableDefinition table) {
        // Keyed by table name, so defining the same name again replaces the earlier definition for
        // all loaders.
        tableDefinitions.put(table.getTableName(), table);
    }

    /**
     * Gets the instanceId for the DL.
     *
     * @return the constant instance id used by the DL
     */
    public String getInstanceId() {
        return instanceId;
    }

    /**
     * Sets the instance id used by the DL
     *
     * @param instanceId the new instance id
     */
    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    /**
     * Gets the timestamp configured on the DL
     *
     * @return the instance timestamp
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Sets the timestamp configured on the DL
     *
     * @param timestamp the new timestamp
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * return timeslice size as String
     *
     * @return timeSliceSizeString the timeslice size as String
     */
    public String getTimeSliceSizeString() {
        return timeSliceSizeString;
    }

    /**
     * Gets the formatted timestamp configured on the DL
     *
     * @return the formatted timestamp
     */
    public String getFormattedTimestamp() {
        return formattedTimestamp;
    }

    /**
     * Sets the formatted timestamp configured on the DL
     *
     * @param formattedTimestamp the formatted timestamp
     */
    public void setFormattedTimestamp(String formattedTimestamp) {
        this.formattedTimestamp = formattedTimestamp;
    }

    /**
     * Gets the timeSliceSize value
     *
     * @return timeSliceSize the timeSliceSize value
     */
    public long getTimeSliceSize() {
        return timeSliceSize;
    }


    /**
     * Static helper method to align the numbers in the DB
     *
     */
    public static java.math.BigDecimal alignDuration(long miliseconds) {
        // Milliseconds are turned into seconds with scale 3, for example 1234 becomes 1.234.
        return BigDecimal.valueOf(miliseconds, 3);
    }
}
