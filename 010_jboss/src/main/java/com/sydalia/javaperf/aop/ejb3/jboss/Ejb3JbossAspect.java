/*
 * Logs the entry and exit of intercepted EJB calls. Each hook passes the second intercepted
 * argument to an analyzer, which is loaded by reflection on first use and returns a "class.method"
 * name. The hook splits that name at the last dot and sends an "EJB" log message with phase 0
 * before the call and 1 after it. If the analyzer cannot be loaded, or the name is null or cannot
 * be split, nothing is logged. The exception hook logs nothing.
 */
package com.sydalia.javaperf.aop.ejb3.jboss;

import com.sydalia.javaperf.aop.Ejb3JbossAnalyzer;
import com.sydalia.javaperf.aop.plugin.AbstractMethodAspect;
import com.sydalia.javaperf.bootstrap.lib.trace.BootstrapTrace;
import com.sydalia.javaperf.log.Logger;
import com.sydalia.javaperf.runtime.MetricsClassHandle;

public class Ejb3JbossAspect extends AbstractMethodAspect {

    /**
     * Shared by all instances and stays null until a load succeeds, so a failed load is retried on
     * every call.
     */
    private static Ejb3JbossAnalyzer analyzer = null;
    private static final BootstrapTrace trace = BootstrapTrace.getInstance(Ejb3JbossAspect.class);

    public Ejb3JbossAspect() {
    }

    public void preinvoke(MetricsClassHandle metricsClassHandle, int methodId, Object[] args) throws Exception {
        Ejb3JbossAnalyzer ejb3Analyzer = getEjb3JbossAnalyzer();
        if (ejb3Analyzer != null) {
            String name = ejb3Analyzer.getClassMethod(args[1]);
            if (name != null) {
                String className = getClassName(name);
                String methodName = getMethodName(name);

                if (className != null && methodName != null) {
                    Logger.sendLogMessage(3, "EJB", null, className, methodName, 0, null);
                }
            }
        }
    }

    public Object postinvoke(MetricsClassHandle metricsClassHandle, int methodId, Object[] args, Object value) throws Exception {
        Ejb3JbossAnalyzer ejb3Analyzer = getEjb3JbossAnalyzer();
        if (ejb3Analyzer != null) {
            String name = ejb3Analyzer.getClassMethod(args[1]);
            if (name != null) {
                String className = getClassName(name);
                String methodName = getMethodName(name);

                if (className != null && methodName != null) {
                    Logger.sendLogMessage(3, "EJB", null, className, methodName, 1, null);
                }
            }
        }

        return value;
    }

    public void postinvoke(MetricsClassHandle metricsClassHandle, int methodId, Object[] args, Throwable throwable) throws Exception {
    }

    private Ejb3JbossAnalyzer getEjb3JbossAnalyzer() {
        if (analyzer == null) {
            //  load class and instantiate ejb3Analyzer
            try {
                // Loading by name means this class refers only to the analyzer interface. An
                // instantiation failure thrown as an Exception returns null and leaves the field
                // unset.
                Class analyzerClass = Class.forName("com.sydalia.javaperf.aop.ejb3.jboss.Ejb3JbossAnalyzerImpl");
                analyzer = (Ejb3JbossAnalyzer) analyzerClass.newInstance();
            } catch (Exception ex) {
                return null;
            }
        }

        return analyzer;
    }

    private String getClassName(String name) {
        int index = name.lastIndexOf(".");
        // For example, "com.acme.Bean.run" gives "com.acme.Bean", while an index of -1 (no dot) or
        // 0 (leading dot) gives null.
        if (index <= 0) {
            return null;
        }

        return name.substring(0, index);
    }

    private String getMethodName(String name) {
        int index = name.lastIndexOf(".");
        // This also rejects a trailing dot, so "a.b." yields null rather than an empty method
        // name.
        if (index <= 0 || index >= name.length() - 1) {
            return null;
        }

        return name.substring(index + 1);
    }

}
