package com.sydalia.javaperf.metrics.plugin.management.file;

import com.sydalia.javaperf.lib.xml.persistence.DirBasedPersistentObject;
import com.sydalia.javaperf.lib.xml.persistence.PersistenceException;
import com.sydalia.javaperf.metrics.plugin.management.CollectorID;
import com.sydalia.javaperf.metrics.plugin.management.MetricsCollectorDescriptor;
import com.sydalia.javaperf.metrics.plugin.management.MetricsWorkerThreadDescriptor;
import com.sydalia.javaperf.metrics.plugin.management.ServerID;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.io.File;
import java.util.Collection;

/**
 * <p/>
 * Represents a directory associated with a given
 * <font size="-1" face="sans-serif">JPerf</font> server under the
 * {@link InstallationDir}.
 */

class ServerDir extends DirBasedPersistentObject {

    // instance variables ---------------------------------------------------

    private final File dir;

    /**
     * Built from the server name; passed to the metrics directory and task file so all share one
     * ID.
     */
    private final ServerID serverID;

    private final MetricsDir metricsDir;

    private final TaskConfigurationFile taskConfigurationFile;

    private final MetricsCollectorConfigurationFile collectorConfigurationFile;

    // static constants -----------------------------------------------------

    static Class serverDirClass;

    /**
     * Class literal resolved through a cached static field; it must be assigned before the trace
     * instance is created.
     */
    private static final Trace trace =
            Trace.getInstance(serverDirClass==null
                                      ? (serverDirClass=loadClass("com.sydalia.javaperf.metrics.plugin.management.file.ServerDir"))
                                      : serverDirClass);

    // constructors ---------------------------------------------------------

    /**
     * <p/>
     * <p/>Construct a new <code>ServerDir</code> instance by associating
     * the given directory with the given server name.</p>
     *
     * @param dir        the directory to be associated with this server directory.
     * @param serverName the name of the server to be associated with this server
     *                   directory.
     */

    ServerDir(File dir, String serverName) {

        this.dir = dir;

        this.serverID = new ServerID(serverName);

        this.metricsDir =
                new MetricsDir(new File(dir, "metrics"),
                               this.serverID);

        this.taskConfigurationFile =
                new TaskConfigurationFile(new File(dir, "measurements.xml"),
                                          this.serverID);

        this.collectorConfigurationFile =
                new MetricsCollectorConfigurationFile(new File(dir,
                                                               "metrics-collector.xml"));
    }

    // PersistentObject methods ----------------------------------------------

    protected File getDir() {

        return this.dir;
    }

    /**
     * Nothing to scan; the children are fixed at construction.
     */
    protected void load0(File dir)
            throws PersistenceException {
        // nothing to do
    }

    // public methods -------------------------------------------------------

    /**
     * <p/>
     * <p/>Return the {@link ServerID} instance identifying the server
     * who's metrics this server directory represents.</p>
     *
     * @return the {@link ServerID} instance identifying the server
     *         who's metrics this server directory represents.
     */

    public ServerID getServerID() {

        // Returns the ID without locking or loading, unlike MetricsDir.getServerID.
        return this.serverID;
    }

    /**
     * <p/>
     * <p/>
     * Return the <code>MetricsWorkerThreadDescriptor</code> representing the
     * top-level metrics collection thread task associated with the
     * <font size="-1" face="sans-serif">JPerf</font> server for which this
     * metrics server directory represents.
     * </p>
     *
     * @return the <code>MetricsWorkerThreadDescriptor</code> representing the
     *         top-level metrics collection thread task associated with the
     *         <font size="-1" face="sans-serif">JPerf</font> server for which this
     *         metrics server directory represents.
     * @throws PersistenceException if the call fails for whatever reason.
     */

    public MetricsWorkerThreadDescriptor getTaskDescriptor()
            throws PersistenceException {

        return this.taskConfigurationFile.getTaskDescriptor();
    }

    public void saveTaskDescriptor(MetricsWorkerThreadDescriptor taskDescriptor)
            throws PersistenceException {

        this.taskConfigurationFile.saveTaskDescriptor(taskDescriptor);
    }

    public String getTaskDescriptorString()
            throws PersistenceException {

        return this.taskConfigurationFile.getTaskDescriptorString();
    }

    public void saveTaskDescriptorString(String content)
            throws PersistenceException {

        this.taskConfigurationFile.saveTaskDescriptorString(content);
    }

    /**
     * The collector ID is not used; the descriptor goes to the server-level metrics-collector.xml,
     * not to metrics/.
     */
    public void saveCollectorDescriptor(CollectorID collectorID,
                                        MetricsCollectorDescriptor collectorDescriptor)
            throws PersistenceException {

        this.collectorConfigurationFile.saveCollectorDescriptor(collectorDescriptor);
    }

    /**
     * <p/>
     * <p/>
     * Return the collection of <code>CollectorID</code>s representing the
     * {@link MetricsCollector}s associated with the
     * <font size="-1" face="sans-serif">JPerf</font> server for which this
     * metrics server directory represents.
     * </p>
     *
     * @return the collection of <code>CollectorID</code>s representing the
     *         {@link MetricsCollector}s associated with the
     *         <font size="-1" face="sans-serif">JPerf</font> server for which this
     *         metrics server directory represents.
     */

    public Collection getCollectorIDs() {

        // IDs come from the metrics/ subtree, while descriptor reads and writes here use the
        // server-level file.
        return this.metricsDir.getCollectorIDs();
    }

    /**
     * The collector ID is not used; every ID yields the server-level descriptor.
     */
    public MetricsCollectorDescriptor getCollectorDescriptor(CollectorID collectorID)
            throws PersistenceException {

        trace.log(TraceLevel.DIAGNOSTIC, this, "collector.descriptor.serverdir", new Object[]{"metricsDir", this.metricsDir});

        return this.collectorConfigurationFile.getCollectorDescriptor();
    }

    /**
     * A missing class becomes NoClassDefFoundError with the original cause attached.
     */
    static Class loadClass(String className) {
        try {
            try {
                return Class.forName(className);
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError().initCause(e);
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Throws any Throwable unchecked through generic erasure; the return type only lets callers
     * write "throw".
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T)t;
    }
}
