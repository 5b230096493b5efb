package com.sydalia.javaperf.aop;

import com.sydalia.javaperf.plugin.AbstractPlugIn;
import com.sydalia.javaperf.plugin.PlugInManager;
import com.sydalia.javaperf.runtime.MetricsClassHandle;

/**
 * This abstract class is used for AOP pre/postinvoke hooks
 */
public abstract class AOP extends AbstractPlugIn
{
    /**
     * Cached on first lookup. No synchronization, so concurrent first calls may each look it up.
     */
    private static AOP aop;
    
    /**
     * This returns the AOP instance
     * 
     * @return The AOP instance
     */
    public static AOP getAOP()
    {
        // A null result from the plug-in manager is not cached, so the lookup is retried on every
        // call until a plug-in is found.
        if(aop == null)
        {
            // Throws ClassCastException if the registered plug-in is not an AOP subclass.
            aop = (AOP) PlugInManager.getInstance().getPlugIn("com.sydalia.javaperf.aop");
        }
        return aop;
    }

    /**
     * Package-private, so only classes in this package can subclass AOP directly, as
     * AbstractAOPPlugIn does.
     */
    AOP()
    {
    }

    /**
     * The abstract AOP pre-invoke hook
     * 
     * @param aType  Type of aspect, e.g. bci/aop/sql etc.
     * @param classHandle The mapping object for the pointcut method. Among other 
     *                    things, this object gives you access to the class/interface 
     *                    name, and method name and other methods of that intercepted 
     *                    class.
     * @param methodHandle  The method handle of the pointcut.
     * @param parameters The parameters of the pointcut.
     * @exception Throwable Exception
     */
    public abstract void preinvoke(String aType, MetricsClassHandle classHandle, int methodHandle, Object[] parameters) throws Throwable;
    
    /**
     * The abstract AOP post-invoke hook
     * 
     * @param aType  Type of aspect, e.g. bci/aop/sql etc.
     * @param classHandle The mapping object for the pointcut method. Among other 
     *                    things, this object gives you access to the class/interface 
     *                    name, and method name and other methods of that intercepted 
     *                    class.
     * @param methodHandle  The method handle of the pointcut.
     * @param parameters The parameters of the pointcut.
     * @param retval The return value of the pointcut.
     * @return The return value of the pointcut, possibly modified
     * @exception Throwable Exception
     */
    public abstract Object postinvoke(String aType, MetricsClassHandle classHandle, int methodHandle, Object[] parameters, Object retval)
        throws Throwable;

    /**
     * The abstract AOP post-invoke hook
     * 
     * @param aType  Type of aspect, e.g. bci/aop/sql etc.
     * @param classHandle The mapping object for the pointcut method. Among other 
     *                    things, this object gives you access to the class/interface 
     *                    name, and method name and other methods of that intercepted 
     *                    class.
     * @param methodHandle  The method handle of the pointcut.
     * @param parameters The parameters of the pointcut.
     * @param exception The exception thrown in the pointcut.
     * @exception Throwable Exception
     */
    public abstract void postinvoke(String aType, MetricsClassHandle classHandle, int methodHandle, Object[] parameters, Throwable exception) throws Throwable;

    /**
     * The abstract AOP pre-invoke hook
     * 
     * @param aType  Type of aspect, e.g. bci/aop/sql etc.
     * @param classHandle The mapping object for the pointcut method. Among other 
     *                    things, this object gives you access to the class/interface 
     *                    name, and method name and other methods of that intercepted 
     *                    class.
     * @param methodHandle  The method handle of the pointcut.
     * @param parameters The parameters of the pointcut.
     * @param invokeHandle The pointcut invoke handle
     * @param invokeNumber The pointcut invoke number
     * @param invokeParams The pointcut method parameters
     * @exception Throwable Exception
     */
    public abstract void preinvoke(String aType, MetricsClassHandle classHandle, int methodHandle, Object[] parameters, int invokeHandle, int invokeNumber, Object[] invokeParams) throws Throwable;
    
    /**
     * The abstract AOP post-invoke hook
     * 
     * @param aType  Type of aspect, e.g. bci/aop/sql etc.
     * @param classHandle The mapping object for the pointcut method. Among other 
     *                    things, this object gives you access to the class/interface 
     *                    name, and method name and other methods of that intercepted 
     *                    class.
     * @param methodHandle  The method handle of the pointcut.
     * @param parameters The parameters of the pointcut.
     * @param invokeHandle The pointcut invoke handle
     * @param invokeNumber The pointcut invoke number
     * @param invokeParams The pointcut method parameters 
     * @param retval The return value of the pointcut.
     * @return The return value of the pointcut, possibly modified
     * @exception Throwable Exception
     */
    public abstract Object postinvoke(String aType, MetricsClassHandle classHandle, int methodHandle, Object[] parameters, int invokeHandle, int invokeNumber, Object[] invokeParams, Object retval) throws Throwable;

    /**
     * The abstract AOP post-invoke hook
     * 
     * @param aType  Type of aspect, e.g. bci/aop/sql etc.
     * @param classHandle The mapping object for the pointcut method. Among other 
     *                    things, this object gives you access to the class/interface 
     *                    name, and method name and other methods of that intercepted 
     *                    class.
     * @param methodHandle  The method handle of the pointcut.
     * @param parameters The parameters of the pointcut.
     * @param invokeHandle The pointcut invoke handle
     * @param invokeNumber The pointcut invoke number
     * @param invokeParams The pointcut method parameters
     * @param exception The exception thrown in the pointcut.
     * @exception Throwable Exception
     */
    public abstract void postinvoke(String aType, MetricsClassHandle classHandle, int methodHandle, Object[] parameters, int invokeHandle, int invokeNumber, Object[] invokeParams, Throwable exception) throws Throwable;
}
