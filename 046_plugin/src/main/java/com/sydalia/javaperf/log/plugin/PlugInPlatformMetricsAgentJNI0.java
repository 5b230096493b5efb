/*
 * Forwards platform metric calls to PreciseLogWrapper only when configuration enables native use,
 * which is read once at class load. Otherwise initialize does nothing and getPlatformMetrics
 * leaves the caller's array unchanged.
 */
package com.sydalia.javaperf.log.plugin;

import com.sydalia.javaperf.lib.util.PreciseLogWrapper;
import com.sydalia.javaperf.log.PlatformMetricsAgentJNI0;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.ConfigManager;

class PlugInPlatformMetricsAgentJNI0 implements PlatformMetricsAgentJNI0
{
    private PreciseLogWrapper wrapper;
    private static boolean useNative;
    
    PlugInPlatformMetricsAgentJNI0() throws Exception {
        this.wrapper = null;
        Trace.getInstance(PlugInPlatformMetricsAgentJNI0.class).log(TraceLevel.INFO, new StringBuffer().append("@@@@ use_native @@@@@ : ").append(PlugInPlatformMetricsAgentJNI0.useNative).toString());
        if (PlugInPlatformMetricsAgentJNI0.useNative) {
            this.wrapper = PreciseLogWrapper.getInstance();
        }
    }
    
    @Override
    public void initialize() {
        if (PlugInPlatformMetricsAgentJNI0.useNative) {
            this.wrapper.initialize0();
        }
    }
    
    /**
     * synchronized so concurrent callers do not fill arrays through the shared wrapper at the same
     * time. The caller supplies and sizes the array.
     */
    @Override
    public synchronized void getPlatformMetrics(final double[] metrics) {
        if (PlugInPlatformMetricsAgentJNI0.useNative) {
            this.wrapper.getPlatformMetrics0(metrics);
        }
    }
    
    static {
        PlugInPlatformMetricsAgentJNI0.useNative = ConfigManager.shouldUseNative();
    }
}
