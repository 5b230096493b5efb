/*
 * Maps thread groups to logging contexts that hold a handler file name and product, installation,
 * instance and technology codes. A lookup starts from a thread's group and climbs through parent
 * groups to the nearest bound one. If none is bound, it falls back to a process-wide default,
 * which is null until bindDefaultLogContext runs. Only the file name is inherited from ancestors:
 * the code getters return this context's own values, which stay null when the short bindLogContext
 * form is used.
 */
package com.sydalia.shared.util.logger;

import java.util.Map;
import java.util.WeakHashMap;

public final class LogContext implements LogInterface {

    public static LogContext getLogContext() {
        return getLogContext(Thread.currentThread());
    }

    public static LogContext getLogContext(Thread thread) {
        if (thread == null)
            return defaultLogContext;

        return getLogContext(thread.getThreadGroup());
    }

    public static LogContext getLogContext(ThreadGroup threadGroup) {
        if (threadGroup == null)
            return defaultLogContext;

        LogContext logContext = threadGroupToLogContext.get(threadGroup);
        if (logContext == null) {
            // An unbound group defers to its parent, and the root group's null parent ends the
            // climb at the default context.
            logContext = getLogContext(threadGroup.getParent());
        }

        return logContext;
    }

    public static LogContext bindLogContext(final ThreadGroup threadGroup, final String fileName) {
        final LogContext logContext = new LogContext(threadGroup, fileName);
        // Binding a group that already has a context replaces it, and child groups without their
        // own binding see the new one on their next lookup.
        threadGroupToLogContext.put(threadGroup, logContext);

        return logContext;
    }

    public static LogContext bindLogContext(final ThreadGroup threadGroup, final String fileName, String productCode,
            String installationCode, String instanceName, String technologyCode) {
        final LogContext logContext = new LogContext(threadGroup, fileName, productCode, installationCode, instanceName,
                technologyCode);
        threadGroupToLogContext.put(threadGroup, logContext);

        return logContext;
    }

    public static LogContext getDefaultLogContext() {
        return defaultLogContext;
    }

    public static LogContext bindDefaultLogContext(final String fileName) {
        // The default carries a null thread group, so its getHandlerFileName returns its own file
        // name without consulting any parent.
        return defaultLogContext = new LogContext(null, fileName);
    }

    public static LogContext bindDefaultLogContext(final String fileName, final String productCode,
            final String installationCode, final String instanceName, final String technologyCode) {
        return defaultLogContext = new LogContext(null, fileName, productCode, installationCode, instanceName,
                technologyCode);
    }

    private LogContext(final ThreadGroup _threadGroup, final String _fileName) {
        this.threadGroup = _threadGroup;
        this.fileName = _fileName;
        
        this.productCode = null;        
        this.installationCode = null;
        this.instanceName = null;
        this.technologyCode = null;
    }

    private LogContext(final ThreadGroup _threadGroup, final String _fileName, String _productCode,
            String _installationCode, String _instanceName, String _technologyCode) {
        this.threadGroup = _threadGroup;
        this.fileName = _fileName;

        this.productCode = _productCode;
        this.installationCode = _installationCode;
        this.instanceName = _instanceName;
        this.technologyCode = _technologyCode;
    }

    @Override
    public String getProductCode() {
        return productCode;
    }

    @Override
    public String getInstallationCode() {
        return installationCode;
    }

    @Override
    public String getInstanceName() {
        return instanceName;
    }

    @Override
    public String getTechnologyCode() {
        return technologyCode;
    }

    public String getHandlerFileName() {
        // A null file name is inherited from ancestors. For example, with group A bound to a.log
        // and its child B bound with a null name, B resolves through A and returns a.log.
        if ((fileName == null) && (threadGroup != null)) {
            final ThreadGroup parentThreadGroup = threadGroup.getParent();
            final LogContext parentLogContext = getLogContext(parentThreadGroup);
            // This is null only when no ancestor is bound and no default exists, in which case the
            // null file name is returned.
            if (parentLogContext != null) {
                return parentLogContext.getHandlerFileName();
            }
        }

        return fileName;
    }

    private static final Map<ThreadGroup, LogContext> threadGroupToLogContext = new WeakHashMap<ThreadGroup, LogContext>();

    private static LogContext defaultLogContext = null;

    private final ThreadGroup threadGroup;
    private final String fileName;
    private final String productCode;
    private final String installationCode;
    private final String instanceName;
    private final String technologyCode;

}
