/*
 * Stands for one version directory of a collector type and passes descriptor reads and writes to
 * the metrics-collector.xml file inside it. Its identity comes from the parent type directory plus
 * the version name it was created with, and it loads nothing itself.
 */
package com.sydalia.javaperf.metrics.plugin.management.file;

import com.sydalia.javaperf.lib.xml.persistence.DirBasedPersistentObject;
import com.sydalia.javaperf.lib.xml.persistence.PersistenceException;
import com.sydalia.javaperf.metrics.plugin.management.CollectorID;
import com.sydalia.javaperf.metrics.plugin.management.MetricsCollectorDescriptor;

import java.io.File;

/**
 * <p/>
 * Represents a directory containing a single metrics collector directly under
 * the {@link MetricsCollectorTypeDir} directory of the same type.
 */

class MetricsCollectorVersionDir extends DirBasedPersistentObject {

    private final MetricsCollectorTypeDir collectorTypeDir;

    private final File dir;

    private final String collectorVersion;

    /**
     * Created once per version object at dir/metrics-collector.xml, so all reads and saves through
     * this object go to that one file.
     */
    private final MetricsCollectorConfigurationFile collectorConfigurationFile;

    MetricsCollectorVersionDir(MetricsCollectorTypeDir collectorTypeDir,
                               File dir,
                               String collectorVersion) {

        this.collectorTypeDir = collectorTypeDir;

        this.dir = dir;

        // The version name as the parent passed it; when the parent built this object for a null
        // version, the name is default.
        this.collectorVersion = collectorVersion;

        this.collectorConfigurationFile =
                new MetricsCollectorConfigurationFile(new File(dir,
                        "metrics-collector.xml"));
    }

    protected File getDir() {

        return this.dir;
    }

    //--------------------------------------------------------------------------
    // DirBasedPersistentObject methods
    //--------------------------------------------------------------------------

    protected void load0(File dir)
            throws PersistenceException {
    }

    //-------------------------------------------------------------------------
    // MetricsCollectorVersionDir methods
    //-------------------------------------------------------------------------

    public CollectorID getCollectorID()
            throws PersistenceException {

        // Builds a new CollectorID on each call. Type and server come from the parent, and the
        // server lookup locks and loads the parent MetricsDir.
        return new CollectorID(this.collectorTypeDir.getCollectorType(),
                this.collectorVersion,
                this.collectorTypeDir.getServerID());
    }

    public MetricsCollectorDescriptor getCollectorDescriptor()
            throws PersistenceException {

        return this.collectorConfigurationFile.getCollectorDescriptor();
    }

    public void saveCollectorDescriptor(CollectorID collectorID,
                                        MetricsCollectorDescriptor collectorDescriptor)
            throws PersistenceException {

        // Writes the descriptor to the configuration file fixed in the constructor.
        this.collectorConfigurationFile.saveCollectorDescriptor(collectorDescriptor);
    }

}
