package com.sydalia.javaperf.aop;

import com.sydalia.javaperf.plugin.AbstractPlugIn;
import com.sydalia.javaperf.plugin.PlugInManager;
import com.sydalia.javaperf.runtime.MetricsClassHandle;

/**
 * AOP abstract class.
 * 
 *
 */
public abstract class AOP extends AbstractPlugIn 
{


    // Singleton
    private static AOP aop;

    /**
     * retorna AOP
     */
    public static AOP getAOP()  
    {
		// The plug-in is cached lazily without synchronization, so concurrent first calls may each
		// query PlugInManager. If the manager returns null, nothing is cached and the next call
		// asks again.
		if (aop != null) 
		{
			return aop;
		}

		// Get plugin.
		aop = (AOP) PlugInManager.getInstance().getPlugIn("com.sydalia.javaperf.aop");

		// The cast throws ClassCastException if the plug-in registered under this id is not an
		// AOP.
		return aop;
    }

    /**
     * Construtor
     */
    AOP()  {}

    /**
     * Pre invocation method para metodos que nao retornam valor
     */
    public abstract void preinvoke(String vSourceClass, MetricsClassHandle vMetricsClassHandle, int vIndex, Object[] vArguments) throws Throwable;

    /**
     * Post invocation method para metods que nao retornam valor
     */
    public abstract Object postinvoke(String vSourceClass, MetricsClassHandle vMetricsClassHandle, int vIndex, Object[] vCtors, Object vAdditionalData) throws Throwable;

    /**
     * Post invocation method para metodos que nao retornam valor and throw
     * an exception
     */
    public abstract void postinvoke(String vSourceClass, MetricsClassHandle vMetricsClassHandle, int vIndex, Object[] vCtors, Throwable vException) throws Throwable;

    /**
     * Pre invocation method para metodos que podem ser enquadrados, podem ou nao 
     * retornar valor.
     */
    public abstract void preinvoke(String vSourceClass, MetricsClassHandle vPointcut, int vMetricID, Object[] vCtors, int vIndex, int vIncrement, Object[] vArguments) throws Throwable;

    /**
     * Post invocation method for metodos que podem ser enquadrados, podem ou nao
     * retornar valor.
     */
    public abstract Object postinvoke(String vSourceClass, MetricsClassHandle vPointcut, int vMetricID, Object[] vCtors, int vIndex, int vIncrement, Object[] vArguments, Object vAdditionalData) throws Throwable;

    /**
     * Post invocation method para metodos que podem ser enquadrados, podem ou nao
     * retornar valor e throw Exception
     */
    public abstract void postinvoke(String vSourceClass, MetricsClassHandle vPointcut, int vMetricID, Object[] vCtors, int vIndex, int vIncrement, Object[] vArguments, Throwable vException) throws Throwable;
}
