/*
 * Holds one server's metrics directory, mapping each collector-type subdirectory name to a
 * MetricsCollectorTypeDir and routing lookups by type, then by version, down to a version
 * directory's configuration file. Loading uses the same staged handshake as the type directories:
 * load0 stages each entry, adopt0 replaces the live map with the staged one, and undo0 and reset0
 * drop the staging. Each public method locks, loads, reads or updates the live map, and unlocks in
 * finally. The type directories created here call back into getServerID.
 */
package com.sydalia.javaperf.metrics.plugin.management.file;

import com.sydalia.javaperf.lib.xml.persistence.DirBasedPersistentObject;
import com.sydalia.javaperf.lib.xml.persistence.PersistenceException;
import com.sydalia.javaperf.metrics.plugin.management.CollectorID;
import com.sydalia.javaperf.metrics.plugin.management.MetricsCollectorDescriptor;
import com.sydalia.javaperf.metrics.plugin.management.ServerID;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * <p/>
 * Represents the {@code metrics} directory associated with a given
 * <font size="-1" face="sans-serif">JPerf</font> server.
 */

class MetricsDir extends DirBasedPersistentObject {

    private final File dir;

    /**
     * Shared with every type directory below, which reaches it through getServerID.
     */
    private final ServerID serverID;

    MetricsDir(File dir, ServerID serverID) {

        this.dir = dir;

        this.serverID = serverID;
    }

    protected File getDir() {

        return this.dir;
    }

    //--------------------------------------------------------------------------
    // PersistentObject Overrides
    //--------------------------------------------------------------------------

    protected void reset0() {

        this.unadoptedCollectorTypeDirByCollectorType.clear();
    }

    protected void load0(File dir, String file)
            throws PersistenceException {

        // Each loaded entry name becomes a staged collector-type directory keyed by that name.
        adopt(dir, file);
    }

    private void adopt(File dir, String file) {

        trace.log(TraceLevel.DEBUG, this, "adopt", new File(dir, file));

        // Existing live objects are reused by name, so their own version maps survive a reload.
        // Only new names get a fresh MetricsCollectorTypeDir at dir/file.
        MetricsCollectorTypeDir collectorTypeDir =
                (MetricsCollectorTypeDir)this.collectorTypeDirByCollectorType.get(file);

        if (collectorTypeDir == null)
            collectorTypeDir = new MetricsCollectorTypeDir(this, new File(dir,
                                                                          file),
                                                           file);

        this.unadoptedCollectorTypeDirByCollectorType.put(file, collectorTypeDir);
    }

    protected void adopt0()
            throws PersistenceException {

        // Clear then copy: types missing from the latest load drop out of the live map.
        this.collectorTypeDirByCollectorType.clear();
        this.collectorTypeDirByCollectorType.putAll(this.unadoptedCollectorTypeDirByCollectorType);
    }

    protected void undo0()
            throws PersistenceException {

        this.unadoptedCollectorTypeDirByCollectorType.clear();
    }

    //-------------------------------------------------------------------------
    // MetricsDir methods
    //-------------------------------------------------------------------------

    /**
     * <p/>
     * <p/>
     * Return the <code>ServerID</code> identifying the JPerf server under
     * which the metrics collectors represented by this metrics directory
     * are running.
     * </p>
     *
     * @return the <code>ServerID</code> identifying the JPerf server under
     *         which the metrics collectors represented by this metrics directory
     *         are running.
     * @throws PersistenceException if the call fails for whatever reason.
     */

    public ServerID getServerID()
            throws PersistenceException {

        // serverID is fixed at construction, but reading it still goes through lock and load, so
        // each call from a type or version directory also calls load on this directory.
        try {

            this.lock();

            this.load();

            return this.serverID;

        } finally {

            this.unlock();
        }
    }

    /**
     * <p/>
     * <p/>
     * Return the collection of <code>CollectorID</code>s representing the
     * collectors directly under this directory associated with the JPerf
     * server represented by this metrics directory.
     * </p>
     *
     * @return the collection of <code>CollectorID</code>s representing the
     *         collectors directly under this directory associated with the JPerf
     *         server represented by this metrics directory.
     * @throws PersistenceException if the call fails for whatever reason.
     */

    public Collection getCollectorIDs()
            throws PersistenceException {

        Set collectorIDs = new HashSet();

        try {

            lock();

            load();

            // Gathers IDs across all types. Each type directory locks and loads itself, and
            // building its IDs calls getServerID here while this method still holds its own lock.
            Iterator icollectorTypeDir = this.collectorTypeDirByCollectorType.values()
                                                                             .iterator();

            while (icollectorTypeDir.hasNext()) {

                MetricsCollectorTypeDir collectorTypeDir =
                        (MetricsCollectorTypeDir)icollectorTypeDir.next();

                // Results merge into one set; an empty metrics directory yields an empty set,
                // never null.
                collectorIDs.addAll(collectorTypeDir.getCollectorIDs());
            }

        } finally {

            unlock();
        }

        return collectorIDs;
    }

    public MetricsCollectorDescriptor getCollectorDescriptor(CollectorID collectorID)
            throws PersistenceException {

        MetricsCollectorDescriptor collectorDescriptor = null;

        try {

            lock();

            load();

            // Resolves by type name first; the version is resolved inside the type directory,
            // where null means default.
            MetricsCollectorTypeDir collectorTypeDir =
                    (MetricsCollectorTypeDir)this.collectorTypeDirByCollectorType.get(
                            collectorID.getCollectorType());

            if (collectorTypeDir != null) {

                trace.log(TraceLevel.DIAGNOSTIC, this, "collector.descriptor.metricstypedir");

                collectorDescriptor =
                        collectorTypeDir.getCollectorDescriptor(collectorID);

            } else    {
                // A missing type is only logged at debug level and the method returns null;
                // nothing is created on a read.
                trace.log(TraceLevel.DEBUG, this, "collector.descriptor.metricstypedir.notfound",
                new Object[] {
                    "collectoryType", collectorID.getCollectorType()
                });
            }

        } finally {

            unlock();
        }

        return collectorDescriptor;
    }

    public void saveCollectorDescriptor(CollectorID collectorID,
                                        MetricsCollectorDescriptor collectorDescriptor)
            throws PersistenceException {

        try {

            lock();

            load();

            MetricsCollectorTypeDir collectorTypeDir =
                    (MetricsCollectorTypeDir)this.collectorTypeDirByCollectorType.get(
                            collectorID.getCollectorType());

            // Saving to an unknown type creates its directory object at dir/type and puts it
            // straight into the live map, skipping staging. The type directory then creates the
            // version entry the same way.
            if (collectorTypeDir == null) {

                collectorTypeDir = new MetricsCollectorTypeDir(this,
                                                               new File(this.dir,
                                                                        collectorID.getCollectorType()),
                                                               collectorID.getCollectorType());

                this.collectorTypeDirByCollectorType.put(collectorID.getCollectorType(),
                                                         collectorTypeDir);
            }

            collectorTypeDir.saveCollectorDescriptor(collectorID,
                                                     collectorDescriptor);

        } finally {

            unlock();
        }
    }

    // instance variables -----------------------------------------------------

    private final Map collectorTypeDirByCollectorType = new HashMap();

    /**
     * Staging map filled by load0, copied by adopt0 and emptied by reset0 or undo0.
     */
    private final Map unadoptedCollectorTypeDirByCollectorType = new HashMap();

    // static variables ----------------------------------------------------

    static Class metricsDirClass;

    /**
     * Looks up the class by name once and caches it in metricsDirClass before fetching its trace
     * instance.
     */
    private static final Trace trace = Trace.getInstance(metricsDirClass==null ? (metricsDirClass=loadClass("com.sydalia.javaperf.metrics.plugin.management.file.MetricsDir")) : metricsDirClass);

    static Class loadClass(String className) {
        try {
            try {
                return Class.forName(className);
            } catch (ClassNotFoundException e) {
                // ClassNotFoundException is wrapped in NoClassDefFoundError, with the original
                // exception kept as its cause.
                throw new NoClassDefFoundError().initCause(e);
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Throws its argument unchanged through an unchecked generic cast. The declared return type
     * lets call sites use throw, so the compiler sees that branch end there.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T)t;
    }
}
