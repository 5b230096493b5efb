/*
 * Holds the persistor settings as one shared instance, built on the first getInstance call through
 * a holder class. The constructor reads the TAC interval from bootstrap properties, falling back
 * to a 15-minute default. It then copies the data directory, maximum file count and JVM id from
 * ConfigurationManager, and the public setters can override these copied values afterwards.
 */
package com.sydalia.javaperf.tac.persistors;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.tac.config.ConfigurationManager;

public class PersistorConfig {

    private final static String TAC_INTERVAL_SYSTEM_PROPERTY = "indepth.j2ee.tac.interval"; //$NON-NLS-1$
    private String dataDir = null;
    private String jvmId = null;

    /**
     * Default TAC interval in milliseconds: 1000 * 60 * 15 = 900000, or 15 minutes.
     */
    protected long DEFAULT_INTERVAL = 1000 * 60 * 15;
    private int dataSize = 0;
    private long tacInterval = 0;

    private PersistorConfig() {
        setTacInterval();
        ConfigurationManager configManager = ConfigurationManager.getInstance();
        this.setDataDir(configManager.getTacDataDirectory());
        this.setDataSize(configManager.getMaxDataFiles());
        this.setJvmId(configManager.getJvmId());
    }

    public static PersistorConfig getInstance() {
        return StaticInstanceHelper.theInstance;
    }

    public void setDataDir(String dataDir) {
        this.dataDir = dataDir;
    }

    public String getDataDir() {
        return this.dataDir;
    }

    public void setDataSize(int dataSize) {
        this.dataSize = dataSize;
    }

    public int getDataSize() {
        return this.dataSize;
    }

    public void setJvmId(String jvmId) {
        this.jvmId = jvmId;
    }

    public String getJvmId() {
        return this.jvmId;
    }

    public long getTacInterval() {
        return this.tacInterval;
    }

    private void setTacInterval() {
        // A property that is present but not numeric makes parseLong throw, which fails the
        // holder's class initialization and so the single instance. EventWriter reads the value in
        // milliseconds for its age test.
        if (BootstrapProperties.getInstance().getProperty(
                TAC_INTERVAL_SYSTEM_PROPERTY) != null) {
            this.tacInterval = Long.parseLong(BootstrapProperties.getInstance()
                    .getProperty(TAC_INTERVAL_SYSTEM_PROPERTY));
        } else {
            this.tacInterval = this.DEFAULT_INTERVAL;
        }
    }

    /**
     * Holds the lazily created singleton instance.
     */
    private static class StaticInstanceHelper {
        /**
         * The JVM initializes this holder on first access and serializes that initialization, so
         * concurrent first calls share one instance.
         */
        static PersistorConfig theInstance = new PersistorConfig();
    }

}
