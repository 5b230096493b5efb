/*
 * Allocates a serial number for a JVM id under a lock shared across processes. createEntry takes
 * the lock by atomically creating cache.lock in the home directory's cache folder. It then has
 * JvmCacheManager open the cache, sync it, add the entry and close it. The lock file is deleted in
 * a finally block. Lock retries sleep a random time between the minimum and maximum retry
 * intervals until an attempt count or elapsed-time limit is reached. Any failure yields serial
 * "0", or ends the JVM when the exit flag is set.
 */
package com.sydalia.javaperf.log.plugin;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.log.JVMNamingService;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.trace.TraceTrace;
import com.sydalia.javaperf.util.ConfigManager;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class PlugInJVMNamingService implements JVMNamingService
{
    /**
     * When true, a failed allocation calls System.exit(1) instead of returning "0".
     */
    private boolean exit;
    private final File lockFile;
    /**
     * A negative value, the default -1, allows unlimited attempts. Zero makes lock fail without
     * trying.
     */
    private final int maximumLockAttempts;
    /**
     * Cap in milliseconds on total time spent acquiring the lock, checked before each attempt. A
     * negative value disables it.
     */
    private final long maximumLockAttemptInterval;
    private final long minimumLockRetryInterval;
    private final long maximumLockRetryInterval;
    /**
     * Width of the random range added to the minimum retry interval.
     */
    private final long lockRetryInterval;
    /**
     * True only while this instance created the lock file, so unlock never deletes a file left by
     * another process after a failed lock.
     */
    private boolean locked;

    public PlugInJVMNamingService() {
        this.fmt = new SimpleDateFormat("h:mm:ss:SSS");
        final File indepthJ2EEHome = new File(ConfigManager.getHomeDirectoryName());
        final File cacheDir = new File(indepthJ2EEHome, "cache");
        this.lockFile = new File(cacheDir, "cache.lock");
        this.exit = this.getBoolean("indepth.j2ee.jvmexit", false);
        this.maximumLockAttempts = this.getInteger("indepth.j2ee.jvmid.autoAssign.maximumLockAttempts", -1);
        this.maximumLockAttemptInterval = this.getLong("indepth.j2ee.jvmid.autoAssign.maximumLockAttemptInterval", 60000L);
        long minimumLockRetryInterval = this.getLong("indepth.j2ee.jvmid.autoAssign.minimumLockRetryInterval", 1000L);
        long maximumLockRetryInterval = this.getLong("indepth.j2ee.jvmid.autoAssign.maximumLockRetryInterval", 5000L);
        // Clamping keeps the minimum at 100 ms or more and the maximum at or above the minimum.
        // For example, min 50 and max 80 become 100 and 100, so the spread is 0 and every retry
        // sleeps exactly 100 ms.
        if (minimumLockRetryInterval < 100L) {
            minimumLockRetryInterval = 100L;
        }
        if (maximumLockRetryInterval < minimumLockRetryInterval) {
            maximumLockRetryInterval = minimumLockRetryInterval;
        }
        this.minimumLockRetryInterval = minimumLockRetryInterval;
        this.maximumLockRetryInterval = maximumLockRetryInterval;
        this.lockRetryInterval = maximumLockRetryInterval - minimumLockRetryInterval;
    }

    private boolean getBoolean(final String name, final boolean defaultValue) {
        boolean value = defaultValue;
        try {
            // The result is true only when the property is exactly "true"; absent or other values
            // give false. The default survives only if the lookup throws.
            value = "true".equals(BootstrapProperties.getInstance().getProperty(name));
        }
        catch (Throwable ignored) {
            TraceTrace.ignored(this, ignored);
        }
        return value;
    }

    private int getInteger(final String name, final int defaultValue) {
        int value = defaultValue;
        try {
            // Integer.getInteger and Long.getLong read system properties and return the default
            // when the property is absent or unparsable.
            value = Integer.getInteger(name, defaultValue);
        }
        catch (Throwable ignored) {
            TraceTrace.ignored(this, ignored);
        }
        return value;
    }

    private long getLong(final String name, final long defaultValue) {
        long value = defaultValue;
        try {
            value = Long.getLong(name, defaultValue);
        }
        catch (Throwable ignored) {
            TraceTrace.ignored(this, ignored);
        }
        return value;
    }

    /**
     * synchronized serializes threads within this JVM, while the lock file serializes processes.
     * The result is "0" whenever allocation fails.
     */
    public synchronized String createEntry(final String id) {
        String serialNumber = "0";
        try {
            this.lock();
            serialNumber = this.createEntryInFile(id);
        }
        catch (Throwable unexpected) {
            TraceTrace.unexpected(this, unexpected);
            if (this.exit) {
                TraceTrace.log(TraceLevel.FATAL, "Failed to allot JVM serial number.");
                TraceTrace.log(TraceLevel.FATAL, "EXITING.");
                System.exit(1);
            }
            else {
                TraceTrace.log("Failed to allot JVM serial number.");
            }
        }
        finally {
            // Runs even when lock threw. The locked flag then makes unlock a no-op.
            try {
                this.unlock();
            }
            catch (Throwable unexpected) {
                TraceTrace.unexpected(this, unexpected);
            }
        }
        if ("0".equals(serialNumber)) {
            TraceTrace.log(TraceLevel.INFO, this, new StringBuffer().append("Alloted serial number ").append(serialNumber).append(" (default)").toString());
        }
        else {
            TraceTrace.log(TraceLevel.INFO, this, new StringBuffer().append("Alloted serial number ").append(serialNumber).toString());
        }
        return serialNumber;
    }

    private String createEntryInFile(final String id) throws Exception {
        String serialNumber = "";
        final JvmCacheManager jvmCacheManager = new JvmCacheManager();
        jvmCacheManager.openCache();
        jvmCacheManager.syncCache(id);
        serialNumber = jvmCacheManager.addJvmEntry(id);
        jvmCacheManager.closeCache();
        return serialNumber;
    }

    private void lock() throws IOException, InterruptedException {
        try {
            TraceTrace.log(TraceLevel.DIAGNOSTIC, this, "enter", new Object[] { "lock()" });
            final long start = System.currentTimeMillis();
            // Loops forever when maximumLockAttempts is negative; otherwise it makes that many
            // attempts at most.
            for (int lockAttempt = 0; this.maximumLockAttempts < 0 || lockAttempt < this.maximumLockAttempts; ++lockAttempt) {
                if (this.maximumLockAttemptInterval >= 0L) {
                    final long now = System.currentTimeMillis();
                    if (now - start >= this.maximumLockAttemptInterval) {
                        TraceTrace.log(TraceLevel.INFO, this, new StringBuffer().append("Lock attempt interval exceeded (").append(this.maximumLockAttemptInterval).append(")").toString());
                        // An InterruptedException signals a timeout here. createEntry catches it
                        // as a Throwable and falls back to "0".
                        throw new InterruptedException();
                    }
                }
                // createNewFile is atomic and returns true only if the file did not exist, which
                // is what makes it usable as a mutex.
                if (this.locked = this.lockFile.createNewFile()) {
                    final long lockTime = System.currentTimeMillis();
                    final Date date = Calendar.getInstance().getTime();
                    TraceTrace.log(TraceLevel.INFO, this, new StringBuffer().append("Acquired lock (").append(this.lockFile).append(") at time: ").append(this.fmt.format(date)).append("/").append(lockTime).append(" ms").toString());
                    return;
                }
                // With min 1000 and max 5000 the spread is 4000. A random value of 0.25 gives 1000
                // + 1000 = 2000 ms of sleep.
                final long sleep = this.minimumLockRetryInterval + (int)(Math.random() * this.lockRetryInterval);
                TraceTrace.log(TraceLevel.INFO, this, new StringBuffer().append("Failed to acquire lock; sleeping ").append(sleep).append("ms").toString());
                Thread.sleep(sleep);
            }
            TraceTrace.log(TraceLevel.INFO, this, new StringBuffer().append("Lock attempt limit exceeded (").append(this.maximumLockAttempts).append(")").toString());
            throw new InterruptedException();
        }
        finally {
            TraceTrace.log(TraceLevel.DIAGNOSTIC, this, "leave", new Object[] { "lock()" });
        }
    }

    private void unlock() throws IOException {
        try {
            TraceTrace.log(TraceLevel.DIAGNOSTIC, this, "enter", new Object[] { "unlock()" });
            if (this.locked) {
                this.locked = false;
                // The return value of delete is not checked.
                this.lockFile.delete();
                final long lockTime = System.currentTimeMillis();
                final Date date = Calendar.getInstance().getTime();
                TraceTrace.log(TraceLevel.INFO, this, new StringBuffer().append("Released lock (").append(this.lockFile).append(") at time: ").append(this.fmt.format(date)).append("/").append(lockTime).append(" ms").toString());
            }
        }
        finally {
            TraceTrace.log(TraceLevel.DIAGNOSTIC, this, "leave", new Object[] { "unlock()" });
        }
    }

    /**
     * Used only to format the timestamps in lock and unlock log lines.
     */
    private SimpleDateFormat fmt;
}
