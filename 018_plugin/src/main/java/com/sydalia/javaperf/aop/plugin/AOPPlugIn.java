/*
 * Routes instrumented method callbacks and call-site callbacks, keyed by an aspect type string, to
 * chains of registered aspects. Each type string maps to one logical aspect, created on first
 * lookup in one of two synchronized maps: one for method aspects, one for invoke aspects.
 * Registration appends to that chain, and dispatch walks a cached array snapshot of it. A type
 * written with '+' becomes a composite whose children are the logical aspects of its parts, so
 * aspects registered later under a part are still reached through the composite. Each dispatch
 * runs preinvoke first, then one of the two postinvoke forms: the one taking a return value or the
 * one taking a Throwable.
 */
package com.sydalia.javaperf.aop.plugin;

import com.sydalia.javaperf.aop.AbstractAOPPlugIn;
import com.sydalia.javaperf.instrument.ClassResolverExtension;
import com.sydalia.javaperf.instrument.ClassResolverExtensionManager;
import com.sydalia.javaperf.runtime.MetricsClassHandle;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class AOPPlugIn extends AbstractAOPPlugIn
{
    /**
     * Fans one aspect type out to an ordered list of child method aspects; for composite types the
     * children are themselves logical aspects.
     */
    private static final class LogicalMethodAspect
        implements MethodAspect
    {

        /**
         * Can run while other threads dispatch: the add and the cache reset happen under the
         * list's lock, and a dispatch already in progress keeps iterating its own earlier
         * snapshot.
         */
        public void addMethodAspect(MethodAspect aspect)
        {
            synchronized(aspects)
            {
                aspects.add(aspect);
                // Dropping the snapshot makes the next getMethodAspects copy the list, so the new
                // child is seen from the next callback on.
                aspectsCache = null;
            }
        }

        public void preinvoke(MetricsClassHandle handle, int method, Object arguments[])
            throws Exception
        {
            if(AOPPlugIn.trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC))
                AOPPlugIn.trace.log(TraceLevel.DIAGNOSTIC, (new StringBuilder()).append("Executing preinvoke in logical method aspect: ").append(aspectType).toString());
            // The snapshot is taken once, so the whole loop sees one child set even if a
            // registration lands mid-call.
            MethodAspect aspects[] = getMethodAspects();
            int aspectCount = aspects == null ? 0 : aspects.length;
            // Children run in the order they were added; an exception from one ends the loop and
            // propagates, so the later children are skipped.
            for(int index = 0; index < aspectCount; index++)
            {
                MethodAspect aspect = aspects[index];
                if(aspect != null)
                {
                    if(AOPPlugIn.trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC))
                        AOPPlugIn.trace.log(TraceLevel.DIAGNOSTIC, (new StringBuilder()).append("Executing preinvoke on child method aspect: ").append(aspect.getClass()).toString());
                    aspect.preinvoke(handle, method, arguments);
                }
            }

        }

        // Child aspects are unwound in reverse order of their preinvoke calls.
        public Object postinvoke(MetricsClassHandle handle, int method, Object arguments[], Object returnValue)
            throws Exception
        {
            MethodAspect aspects[] = getMethodAspects();
            int aspectCount = aspects == null ? 0 : aspects.length;
            if(AOPPlugIn.trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC))
                AOPPlugIn.trace.log(TraceLevel.DIAGNOSTIC, (new StringBuilder()).append("Executing postinvoke in logical method aspect: ").append(aspectType).toString());
            for(int index = aspectCount - 1; index >= 0; index--)
            {
                MethodAspect aspect = aspects[index];
                if(aspect != null)
                {
                    if(AOPPlugIn.trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC))
                        AOPPlugIn.trace.log(TraceLevel.DIAGNOSTIC, (new StringBuilder()).append("Executing postinvoke on child method aspect: ").append(aspect.getClass()).toString());
                    // A child returning null leaves the current value in place: with children A
                    // then B, B runs first and returns "x", then A returns null, so "x" is
                    // returned.
                    Object newReturnValue = aspect.postinvoke(handle, method, arguments, returnValue);
                    if(newReturnValue != null)
                        returnValue = newReturnValue;
                }
            }

            return returnValue;
        }

        /**
         * Every child is handed the same cause, in reverse order; the cause is only passed on and
         * is not rethrown here.
         */
        public void postinvoke(MetricsClassHandle handle, int method, Object arguments[], Throwable cause)
            throws Exception
        {
            MethodAspect aspects[] = getMethodAspects();
            int aspectCount = aspects != null ? aspects.length : 0;
            if(AOPPlugIn.trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC))
                AOPPlugIn.trace.log(TraceLevel.DIAGNOSTIC, (new StringBuilder()).append("Executing postinvoke (exception) in logical method aspect: ").append(aspectType).toString());
            for(int index = aspectCount - 1; index >= 0; index--)
            {
                MethodAspect aspect = aspects[index];
                if(aspect != null)
                {
                    if(AOPPlugIn.trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC))
                        AOPPlugIn.trace.log(TraceLevel.DIAGNOSTIC, (new StringBuilder()).append("Executing postinvoke (exception) on child method aspect: ").append(aspect.getClass()).toString());
                    aspect.postinvoke(handle, method, arguments, cause);
                }
            }

        }

        /**
         * Reads the cached array without locking; when it is null, copies the list under the
         * list's lock and stores the copy. An empty list gives a zero-length array, which is
         * cached like any other.
         */
        private MethodAspect[] getMethodAspects()
        {
            MethodAspect cached[] = aspectsCache;
            if(cached != null)
                return cached;
            synchronized(aspects)
            {
                aspectsCache = (MethodAspect[])aspects.toArray(new MethodAspect[0]);
                cached = aspectsCache;
            }
            return cached;
        }

        /**
         * Composite constructor: the given array seeds the list and also serves as the first
         * snapshot, so no copy is made until another child is added.
         */
        LogicalMethodAspect(String aspectType, MethodAspect aspects[])
        {
            this.aspectType = aspectType;
            this.aspects.addAll(Arrays.asList(aspects));
            aspectsCache = aspects;
        }

        /**
         * Leaf constructor: starts with no children and no snapshot; the first dispatch builds an
         * empty one.
         */
        LogicalMethodAspect(String aspectType)
        {
            this.aspectType = aspectType;
        }

        private final String aspectType;
        /**
         * Writes to this list and rebuilds of the cache happen under the list's own monitor.
         */
        private final List aspects = new LinkedList();
        /**
         * Null means stale; getMethodAspects rebuilds it on the next dispatch.
         */
        private MethodAspect aspectsCache[];
    }


    /**
     * Both maps are synchronized wrappers, so their own monitor is the lock the lookup methods
     * take explicitly when they create entries.
     */
    public AOPPlugIn()
    {
        methodAspects = Collections.synchronizedMap(new HashMap());
        invokeAspects = Collections.synchronizedMap(new HashMap());
    }

    /**
     * Casts whatever the base class's getAOP returns; a ClassCastException follows if that
     * instance is not an AOPPlugIn.
     */
    public static AOPPlugIn getAOPPlugIn()
    {
        return (AOPPlugIn)getAOP();
    }

    protected void initialize() throws Exception
    {
        // Registers a resolver under the instrumenter name that loads this package's
        // AOPInstrumenter through Class.forName from this class, so with this class's loader.
        ClassResolverExtensionManager.registerClassResolverExtension("com.sydalia.javaperf.aop.AOPInstrumenter", new ClassResolverExtension() {

            public Class resolveClass(String className) throws ClassNotFoundException
            {
                // The first call loads the class and stores it in the static field, and later
                // calls reuse it; a missing class surfaces as NoClassDefFoundError from loadClass.
                return AOPPlugIn.aopInstrumenterClass == null ? (AOPPlugIn.aopInstrumenterClass = AOPPlugIn.loadClass("com.sydalia.javaperf.aop.plugin.AOPInstrumenter")) : AOPPlugIn.aopInstrumenterClass;
            }

        });
    }

    /**
     * The type's logical aspect is created if absent, so registering under "a" after "a+b" was
     * looked up still reaches callers of "a+b".
     */
    public void registerMethodAspect(String aspectType, MethodAspect aspect)
    {
        trace.log(TraceLevel.DEBUG, (new StringBuilder()).append("Registering method aspect: ").append(aspectType).toString());
        getMethodAspect(aspectType).addMethodAspect(aspect);
    }

    public void registerInvokeAspect(String aspectType, InvokeAspect aspect)
    {
        trace.log(TraceLevel.DEBUG, (new StringBuilder()).append("Registering invoke aspect: ").append(aspectType).toString());
        getInvokeAspect(aspectType).addInvokeAspect(aspect);
    }

    /**
     * Lookup creates an empty logical aspect for an unknown type, so a callback that comes before
     * any registration runs no children.
     */
    public void preinvoke(String aspectType, MetricsClassHandle handle, int method, Object arguments[])
        throws Throwable
    {
        MethodAspect aspect = getMethodAspect(aspectType);
        if(aspect != null)
            aspect.preinvoke(handle, method, arguments);
        else
            trace.log(TraceLevel.WARNING, (new StringBuilder()).append("Aspect not found : ").append(aspectType).toString());
    }

    /**
     * Returns the chain's possibly replaced value; with no children, the given returnValue comes
     * back unchanged.
     */
    public Object postinvoke(String aspectType, MetricsClassHandle handle, int method, Object arguments[], Object returnValue)
        throws Throwable
    {
        MethodAspect aspect = getMethodAspect(aspectType);
        if(aspect != null)
            returnValue = aspect.postinvoke(handle, method, arguments, returnValue);
        else
            trace.log(TraceLevel.WARNING, (new StringBuilder()).append("Aspect not found : ").append(aspectType).toString());
        return returnValue;
    }

    public void postinvoke(String aspectType, MetricsClassHandle handle, int method, Object arguments[], Throwable cause)
        throws Throwable
    {
        MethodAspect aspect = getMethodAspect(aspectType);
        if(aspect != null)
            aspect.postinvoke(handle, method, arguments, cause);
        else
            trace.log(TraceLevel.WARNING, (new StringBuilder()).append("Aspect not found : ").append(aspectType).toString());
    }

    /**
     * Call-site variant: invoke, ordinal and the callee's arguments are forwarded unchanged to the
     * type's invoke-aspect chain.
     */
    public void preinvoke(String aspectType, MetricsClassHandle handle, int method, Object arguments[], int invoke, int ordinal, Object argumentsOfInvoke[])
        throws Throwable
    {
        InvokeAspect aspect = getInvokeAspect(aspectType);
        if(aspect != null)
            aspect.preinvoke(handle, method, arguments, invoke, ordinal, argumentsOfInvoke);
        else
            trace.log(TraceLevel.WARNING, (new StringBuilder()).append("Aspect not found : ").append(aspectType).toString());
    }

    public Object postinvoke(String aspectType, MetricsClassHandle handle, int method, Object arguments[], int invoke, int ordinal, Object argumentsOfInvoke[], Object returnValue)
        throws Throwable
    {
        InvokeAspect aspect = getInvokeAspect(aspectType);
        if(aspect != null)
            returnValue = aspect.postinvoke(handle, method, arguments, invoke, ordinal, argumentsOfInvoke, returnValue);
        else
            trace.log(TraceLevel.WARNING, (new StringBuilder()).append("Aspect not found : ").append(aspectType).toString());
        return returnValue;
    }

    public void postinvoke(String aspectType, MetricsClassHandle handle, int method, Object arguments[], int invoke, int ordinal, Object argumentsOfInvoke[], Throwable cause)
        throws Throwable
    {
        InvokeAspect aspect = getInvokeAspect(aspectType);
        if(aspect != null)
            aspect.postinvoke(handle, method, arguments, invoke, ordinal, argumentsOfInvoke, cause);
        else
            trace.log(TraceLevel.WARNING, (new StringBuilder()).append("Aspect not found : ").append(aspectType).toString());
    }

    /**
     * Double-checked lookup: a read through the synchronized map on the fast path, then a locked
     * re-check before creating, so each type gets a single logical aspect.
     */
    private LogicalMethodAspect getMethodAspect(String aspectType)
    {
        // This read takes the synchronized map's own monitor, the same lock held around the put
        // below.
        LogicalMethodAspect aspect = (LogicalMethodAspect)methodAspects.get(aspectType);
        if(aspect != null)
            return aspect;
        synchronized(methodAspects)
        {
            LogicalMethodAspect lockedAspect = (LogicalMethodAspect)methodAspects.get(aspectType);
            if(lockedAspect != null)
                return lockedAspect;
            // For a composite this recurses into getMethodAspect for each part; the monitor is
            // reentrant, so the nested lookups take the same lock without blocking.
            lockedAspect = createMethodAspect(aspectType);
            // The key is the type exactly as passed, untrimmed, while a single-part aspect stores
            // the trimmed name.
            methodAspects.put(aspectType, lockedAspect);
            return lockedAspect;
        }
    }

    private LogicalMethodAspect createMethodAspect(String aspectType)
    {
        // For "a+b" this gives {"a","b"}; for null it gives null, which the next check handles
        // before the array is used.
        String aspectTypes[] = parseAspectTypes(aspectType);
        if(aspectType == null)
            return new LogicalMethodAspect(aspectType);
        // A single part becomes a leaf whose stored name is the trimmed part.
        if(aspectTypes.length == 1)
        {
            return new LogicalMethodAspect(aspectTypes[0]);
        } else
        {
            // For "a+b" the children become the logical aspects for "a" and "b", looked up or
            // created now and shared with direct users of those types; an empty string yields zero
            // parts and so a composite with no children.
            int aspectCount = aspectTypes.length;
            MethodAspect aspects[] = new MethodAspect[aspectCount];
            for(int index = 0; index < aspectCount; index++)
                aspects[index] = getMethodAspect(aspectTypes[index]);

            return new LogicalMethodAspect(aspectType, aspects);
        }
    }

    /**
     * Same double-checked lookup as getMethodAspect, over the invoke-aspect map and its monitor.
     */
    private LogicalInvokeAspect getInvokeAspect(String aspectType)
    {
        LogicalInvokeAspect aspect = (LogicalInvokeAspect)invokeAspects.get(aspectType);
        if(aspect != null)
            return aspect;
        synchronized(invokeAspects)
        {
            LogicalInvokeAspect lockedAspect = (LogicalInvokeAspect)invokeAspects.get(aspectType);
            if(lockedAspect != null)
                return lockedAspect;
            lockedAspect = createInvokeAspect(aspectType);
            invokeAspects.put(aspectType, lockedAspect);
            return lockedAspect;
        }
    }

    /**
     * Mirrors createMethodAspect: "a+b" yields a composite whose children are the invoke aspects
     * for "a" and "b".
     */
    private LogicalInvokeAspect createInvokeAspect(String aspectType)
    {
        String aspectTypes[] = parseAspectTypes(aspectType);
        if(aspectType == null)
            return new LogicalInvokeAspect(aspectType);
        if(aspectTypes.length == 1)
        {
            return new LogicalInvokeAspect(aspectTypes[0]);
        } else
        {
            int aspectCount = aspectTypes.length;
            InvokeAspect aspects[] = new InvokeAspect[aspectCount];
            for(int index = 0; index < aspectCount; index++)
                aspects[index] = getInvokeAspect(aspectTypes[index]);

            return new LogicalInvokeAspect(aspectType, aspects);
        }
    }

    // Splits a composite aspect type such as "a+b" into its trimmed parts.
    private String[] parseAspectTypes(String aspectType)
    {
        if(aspectType == null)
            return null;
        // Empty tokens are skipped, so "a++b" splits like "a+b" and "" gives a zero-length array;
        // each part is trimmed, so "a + b" gives "a" and "b".
        StringTokenizer tokens = new StringTokenizer(aspectType, "+");
        String aspectTypes[] = new String[tokens.countTokens()];
        for(int index = 0; tokens.hasMoreTokens(); index++)
            aspectTypes[index] = tokens.nextToken().trim();

        return aspectTypes;
    }

    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError carrying it
     * as cause, which lets the static block and the resolver call this without declaring the
     * exception.
     */
    static Class loadClass(String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch (ClassNotFoundException e)
        {
            throw (NoClassDefFoundError)(new NoClassDefFoundError()).initCause(e);
        }
    }

    /**
     * Invoke-aspect counterpart of LogicalMethodAspect, with the same list, lock and snapshot
     * scheme.
     */
    private static final class LogicalInvokeAspect
        implements InvokeAspect
    {

        public void addInvokeAspect(InvokeAspect aspect)
        {
            synchronized(aspects)
            {
                aspects.add(aspect);
                aspectsCache = null;
            }
        }

        public void preinvoke(MetricsClassHandle handle, int method, Object arguments[], int invoke, int ordinal, Object argumentsOfInvoke[])
            throws Exception
        {
            InvokeAspect aspects[] = getInvokeAspects();
            int aspectCount = aspects == null ? 0 : aspects.length;
            if(AOPPlugIn.trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC))
                AOPPlugIn.trace.log(TraceLevel.DIAGNOSTIC, (new StringBuilder()).append("Executing preinvoke in logical invoke aspect: ").append(aspectType).toString());
            for(int index = 0; index < aspectCount; index++)
            {
                InvokeAspect aspect = aspects[index];
                if(aspect != null)
                {
                    if(AOPPlugIn.trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC))
                        AOPPlugIn.trace.log(TraceLevel.DIAGNOSTIC, (new StringBuilder()).append("Executing preinvoke on child invoke aspect: ").append(aspect.getClass()).toString());
                    aspect.preinvoke(handle, method, arguments, invoke, ordinal, argumentsOfInvoke);
                }
            }

        }

        /**
         * Children run in the order they were added, the same order as preinvoke; a null from a
         * child keeps the previous value.
         */
        public Object postinvoke(MetricsClassHandle handle, int method, Object arguments[], int invoke, int ordinal, Object argumentsOfInvoke[], Object returnValue)
            throws Exception
        {
            InvokeAspect aspects[] = getInvokeAspects();
            int aspectCount = aspects == null ? 0 : aspects.length;
            if(AOPPlugIn.trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC))
                AOPPlugIn.trace.log(TraceLevel.DIAGNOSTIC, (new StringBuilder()).append("Executing postinvoke in logical invoke aspect: ").append(aspectType).toString());
            for(int index = 0; index < aspectCount; index++)
            {
                InvokeAspect aspect = aspects[index];
                if(aspect != null)
                {
                    if(AOPPlugIn.trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC))
                        AOPPlugIn.trace.log(TraceLevel.DIAGNOSTIC, (new StringBuilder()).append("Executing postinvoke on child invoke aspect: ").append(aspect.getClass()).toString());
                    Object newReturnValue = aspect.postinvoke(handle, method, arguments, invoke, ordinal, argumentsOfInvoke, returnValue);
                    if(newReturnValue != null)
                        returnValue = newReturnValue;
                }
            }

            return returnValue;
        }

        /**
         * Every child is handed the same cause in registration order; an exception thrown by a
         * child ends the loop.
         */
        public void postinvoke(MetricsClassHandle handle, int method, Object arguments[], int invoke, int ordinal, Object argumentsOfInvoke[], Throwable cause)
            throws Exception
        {
            InvokeAspect aspects[] = getInvokeAspects();
            int aspectCount = aspects == null ? 0 : aspects.length;
            if(AOPPlugIn.trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC))
                AOPPlugIn.trace.log(TraceLevel.DIAGNOSTIC, (new StringBuilder()).append("Executing postinvoke (exception) in logical invoke aspect: ").append(aspectType).toString());
            for(int index = 0; index < aspectCount; index++)
            {
                InvokeAspect aspect = aspects[index];
                if(aspect != null)
                {
                    if(AOPPlugIn.trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC))
                        AOPPlugIn.trace.log(TraceLevel.DIAGNOSTIC, (new StringBuilder()).append("Executing postinvoke (exception) on child invoke aspect: ").append(aspect.getClass()).toString());
                    aspect.postinvoke(handle, method, arguments, invoke, ordinal, argumentsOfInvoke, cause);
                }
            }

        }

        /**
         * Same unlocked read and locked rebuild as getMethodAspects.
         */
        private InvokeAspect[] getInvokeAspects()
        {
            InvokeAspect cached[] = aspectsCache;
            if(cached != null)
                return cached;
            synchronized(aspects)
            {
                aspectsCache = (InvokeAspect[])aspects.toArray(new InvokeAspect[0]);
                cached = aspectsCache;
            }
            return cached;
        }

        /**
         * The given array is kept as the first snapshot and is also copied into the list.
         */
        LogicalInvokeAspect(String aspectType, InvokeAspect aspects[])
        {
            this.aspectType = aspectType;
            this.aspects.addAll(Arrays.asList(aspects));
            aspectsCache = aspects;
        }

        LogicalInvokeAspect(String aspectType)
        {
            this.aspectType = aspectType;
        }

        private final String aspectType;
        private final List aspects = new LinkedList();
        private InvokeAspect aspectsCache[];
    }


    /**
     * Set once in the static block below; every log call in this class and its nested classes goes
     * through it.
     */
    private static final Trace trace;
    /**
     * Maps a type string to its LogicalMethodAspect; entries are created on first lookup, and no
     * method here removes them.
     */
    private final Map methodAspects;
    private final Map invokeAspects;
    static Class aopPlugInClass;
    /**
     * Filled lazily by the resolver registered in initialize.
     */
    static Class aopInstrumenterClass;

    static 
    {
        // Static fields are still null while the class initializes, so this branch always loads
        // the class by name.
        if(aopPlugInClass == null)
            aopPlugInClass = loadClass("com.sydalia.javaperf.aop.plugin.AOPPlugIn");
        trace = Trace.getInstance(aopPlugInClass);
    }
}
