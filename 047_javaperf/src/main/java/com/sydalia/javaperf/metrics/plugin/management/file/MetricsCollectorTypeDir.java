/*
 * Maps version directory names under one collector-type directory to MetricsCollectorVersionDir
 * objects and routes descriptor reads and writes to the right version. Loading is a two-map
 * handshake: load0 stages each entry in the unadopted map, adopt0 copies the staged set over the
 * live map, and undo0 or reset0 drop the staging. Each public method locks, loads, works on the
 * live map, then unlocks in finally. A null collector version maps to the entry named default for
 * both reads and writes.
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
 * Represents a directory containing all metrics collectors of a particular
 * type directly under the {@link MetricsDir} directory associated with a given
 * <font size="-1" face="sans-serif">JPerf</font> server.
 */

class MetricsCollectorTypeDir extends DirBasedPersistentObject {

    /**
     * Parent directory object; the server identity is fetched from it on every getServerID call
     * rather than stored here.
     */
    private final MetricsDir metricsDir;

    private final File dir;

    private final String collectorType;

    MetricsCollectorTypeDir(MetricsDir metricsDir, File dir,
                            String collectorType) {

        this.metricsDir = metricsDir;

        this.dir = dir;

        this.collectorType = collectorType;
    }

    protected File getDir() {

        return this.dir;
    }

    //--------------------------------------------------------------------------
    // DirBasedPersistentObject methods
    //--------------------------------------------------------------------------

    protected void reset0() {

        this.unadoptedCollectorVersionDirByCollectorVersion.clear();
    }

    protected void load0(File dir, String file)
            throws PersistenceException {

        // Each loaded entry name becomes a staged version directory keyed by that name.
        adopt(dir, file);
    }

    private void adopt(File dir, String file) {

        trace.log(TraceLevel.DEBUG, this, "adopt", new File(dir, file));

        // Reuses the live object for a name already known, so a reload keeps the same instance.
        // Only unknown names get a new object rooted at dir/file.
        MetricsCollectorVersionDir collectorVersionDir =
                (MetricsCollectorVersionDir)this.collectorVersionDirByCollectorVersion
                .get(file);

        if (collectorVersionDir == null)
            collectorVersionDir = new MetricsCollectorVersionDir(this,
                    new File(dir, file),
                    file);

        // Staged only; callers of the public methods see it after adopt0 copies the staged map in.
        this.unadoptedCollectorVersionDirByCollectorVersion.put(file,
                collectorVersionDir);

    }

    protected void adopt0()
            throws PersistenceException {

        // Clearing first means versions absent from the latest load drop out of the live map
        // instead of lingering.
        this.collectorVersionDirByCollectorVersion.clear();
        this.collectorVersionDirByCollectorVersion
                .putAll(this.unadoptedCollectorVersionDirByCollectorVersion);
    }

    protected void undo0()
            throws PersistenceException {

        this.unadoptedCollectorVersionDirByCollectorVersion.clear();
    }

    //-------------------------------------------------------------------------
    // MetricsCollectorTypeDir methods
    //-------------------------------------------------------------------------

    /**
     * <p/>
     * <p/>
     * Return the <code>ServerID</code> identifying the JPerf server on which
     * metrics collectors of a given type run.
     * </p>
     *
     * @return the <code>ServerID</code> identifying the JPerf server on which
     *         metrics collectors of a given type run.
     * @throws PersistenceException if the call fails for whatever reason.
     */

    public ServerID getServerID()
            throws PersistenceException {

        return this.metricsDir.getServerID();
    }

    public String getCollectorType()
            throws PersistenceException {

        return this.collectorType;
    }

    public Collection getCollectorIDs()
            throws PersistenceException {

        Set collectorIDs = new HashSet();

        try {

            lock();

            load();

            // Only live, adopted entries are listed; staged entries are not.
            Iterator icollectorVersionDir = this.collectorVersionDirByCollectorVersion
                    .values().iterator();

            while (icollectorVersionDir.hasNext()) {

                MetricsCollectorVersionDir collectorVersionDir =
                        (MetricsCollectorVersionDir)icollectorVersionDir.next();

                // Each getCollectorID call reaches MetricsDir.getServerID, which locks and loads
                // the parent as well.
                collectorIDs.add(collectorVersionDir.getCollectorID());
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

            String collectorVersion = collectorID.getCollectorVersion();

            // A version-less ID resolves to the entry named default; for example, an ID with type
            // T and a null version reads T's default version directory.
            if (collectorVersion == null)
                collectorVersion = "default";

            MetricsCollectorVersionDir collectorVersionDir =
                    (MetricsCollectorVersionDir)this.collectorVersionDirByCollectorVersion.get(
                            collectorVersion);

            // Returns null when no such version is known, rather than throwing.
            if (collectorVersionDir != null)
                collectorDescriptor =
                        collectorVersionDir.getCollectorDescriptor();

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

            String collectorVersion = collectorID.getCollectorVersion();

            if (collectorVersion == null)
                collectorVersion = "default";

            MetricsCollectorVersionDir collectorVersionDir =
                    (MetricsCollectorVersionDir)this.collectorVersionDirByCollectorVersion.get(
                            collectorVersion);

            // An unknown version gets a new object at dir/version, put straight into the live map
            // without staging, so later calls see it at once. A later load keeps this instance if
            // the entry is then found on disk, because adopt looks names up in the live map first.
            if (collectorVersionDir == null) {

                collectorVersionDir = new MetricsCollectorVersionDir(this,
                        new File(this.dir,
                                collectorVersion),
                        collectorVersion);

                this.collectorVersionDirByCollectorVersion.put(collectorVersion,
                        collectorVersionDir);
            }

            collectorVersionDir.saveCollectorDescriptor(collectorID,
                    collectorDescriptor);

        } finally {

            unlock();
        }
    }

    // instance variables -----------------------------------------------------

    private final Map collectorVersionDirByCollectorVersion = new HashMap();

    /**
     * Staging area filled during a load and copied into the live map by adopt0.
     */
    private final Map unadoptedCollectorVersionDirByCollectorVersion = new HashMap();

    // static variables ----------------------------------------------------

    static Class typeDirClass;

    /**
     * Looks up the class object by name once and caches it in typeDirClass before fetching the
     * trace instance for it.
     */
    private static final Trace trace = Trace.getInstance(typeDirClass==null ? (typeDirClass=loadClass("com.sydalia.javaperf.metrics.plugin.management.file.MetricsCollectorTypeDir")) : typeDirClass);

    static Class loadClass(String className) {
        try {
            try {
                return Class.forName(className);
            } catch (ClassNotFoundException e) {
                // A missing class becomes NoClassDefFoundError, with the original exception kept
                // as its cause.
                throw new NoClassDefFoundError().initCause(e);
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * The unchecked cast lets any Throwable, checked or not, leave without a throws clause. It
     * never returns normally; the RuntimeException return type only lets callers write throw
     * rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T)t;
    }
}
