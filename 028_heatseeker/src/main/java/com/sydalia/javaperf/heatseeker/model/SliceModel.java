/*
 * Turns a list of ClassInstanceData snapshots into a linked model of packages, classes, methods
 * and call sites, then rolls up per-package totals. update() clears the three model collections
 * and rebuilds them in a fixed order. First comes a structural pass that creates class and method
 * models, hierarchy links, invocation models and rewritten instrumentation sets. Then a counter
 * pass adds invocation, time and data-collection numbers; it depends on the invocation models and
 * instrumented flags the first pass created. A depth-first package roll-up runs last. Only the raw
 * list and four descriptive fields are persisted, as a map of named values, and every derived
 * model is rebuilt from the list when read back.
 */
package com.sydalia.javaperf.heatseeker.model;

import com.sydalia.javaperf.runtime.CalleeAccumulatorType;
import com.sydalia.javaperf.runtime.CalleeConditionalType;
import com.sydalia.javaperf.runtime.CallerAccumulatorType;
import com.sydalia.javaperf.runtime.CallerConditionalType;
import com.sydalia.javaperf.runtime.ClassInstanceData;
import com.sydalia.javaperf.runtime.Instrumentation;
import com.sydalia.javaperf.runtime.InstrumentationSet;
import com.sydalia.javaperf.runtime.InstrumentedClassInstanceData;
import com.sydalia.javaperf.runtime.instrumentation.ConditionalCaller;
import com.sydalia.javaperf.runtime.instrumentation.FixedCaller;
import com.sydalia.javaperf.runtime.instrumentation.SurveyCaller;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Serializable is declared, but the public readObject and writeObject below have the wrong access
 * or parameters to be the stream hooks Java serialization calls by itself, so callers must invoke
 * them directly to use the map-based format.
 */
public class SliceModel
implements Serializable
{
    private static final long serialVersionUID = 1;
    /**
     * Raw snapshots the models are built from. It is null after the no-argument constructor or
     * after readObject with retainData false, and then update() does nothing.
     */
    private List classInstanceData;
    private String hostName;
    private int port;
    private long timestamp;
    private String annotation;
    /**
     * Class models keyed by fully qualified class name. Entries are added on demand by
     * getClassModel with createIfNeeded and removed only when update() clears the map.
     */
    private Map classModels;
    /**
     * Method models touched by the structural pass; the whole list is replaced at the end of that
     * pass.
     */
    private List methodModels;
    /**
     * Package models keyed by package name, with the empty string as the root; a class or package
     * name without dots gets the root as parent.
     */
    private Map packageModels;
    /**
     * Comparison baseline; being transient it is not part of the written map and has to be set
     * again after reading.
     */
    private transient SliceModel baseModel;
    /**
     * total work time
     */
    private long totalWorkTime;

    public SliceModel()
    {
        // -1 marks the work-time total as not yet computed; getTotalWorkTimeMillis fills it on
        // first call.
        totalWorkTime = -1;
        classInstanceData = null;
        classModels = new HashMap();
        methodModels = new ArrayList();
        packageModels = new HashMap();
    }

    /**
     * Builds all models at once from the given list. The reference is kept as passed, so a later
     * writeObject stores this same list.
     */
    public SliceModel(List classInstanceData)
    {
        totalWorkTime = -1;
        this.classInstanceData = null;
        classModels = new HashMap();
        methodModels = new ArrayList();
        packageModels = new HashMap();
        this.classInstanceData = classInstanceData;
        update();
    }

    /**
     * Reads either a single map of named fields, as writeObject writes it, or, when the first
     * object is null, a sequence of name, type and value entries. Missing or ill-typed entries
     * fall back to defaults, then update() rebuilds every model. With retainData false the raw
     * list is dropped afterwards, so the models remain, but a later writeObject stores a null
     * list, which reads back as an empty one.
     */
    public void readObject(ObjectInputStream s, boolean retainData)
    throws IOException, ClassNotFoundException
    {
        Map map = (Map)s.readObject();
        if(map == null)
        {
            // Without a map, entries follow as name, type and value until a null name
            map = new HashMap();
            String key;
            while((key = (String)s.readObject()) != null) 
            {
                Class valueClass = (Class)s.readObject();
                // A List-typed entry is itself a run of values ended by null, copied into an
                // ArrayList so readList accepts it. Example: name, List class, a, b, null puts a
                // two-element list under that name.
                if((listClass == null ? (listClass = loadClass("java.util.List")) : listClass).equals(valueClass))
                {
                    LinkedList alist = new LinkedList();
                    Object value;
                    while((value = s.readObject()) != null) 
                        alist.add(value);
                    map.put(key, new ArrayList(alist));
                } else
                {
                    // Any other type is followed by exactly one value object; the Class read
                    // before it only chooses between the two branches.
                    map.put(key, s.readObject());
                }
            }
        }
        // An empty list as default means a stream without this key still runs update(), which then
        // leaves all three model collections empty.
        classInstanceData = readList(map, "classInstanceData", new ArrayList());
        hostName = readString(map, "hostName", "");
        port = readInt(map, "port", 0);
        timestamp = readLong(map, "timestamp", 0L);
        annotation = readString(map, "annotation", "");
        // Has to run while classInstanceData still holds the list, which is why it comes before
        // the retainData check.
        update();
        if(!retainData)
            classInstanceData = null;
    }

    /**
     * Returns the stored value only when it is non-null and an instance of valueClass, otherwise
     * the default. For example, a port stored as a String makes readInt return 0.
     */
    private Object readObject(Map map, String key, Class valueClass, Object defaultValue)
    {
        Object value = map.get(key);
        if(value != null && valueClass.isAssignableFrom(value.getClass()))
            return value;
        else
            return defaultValue;
    }

    private int readInt(Map map, String key, int defaultValue)
    {
        // The Integer class is resolved by name once and cached in the static field; the default
        // is boxed so both outcomes unbox the same way.
        return ((Integer)readObject(map, key, integerClass == null ? (integerClass = loadClass("java.lang.Integer")) : integerClass, new Integer(defaultValue))).intValue();
    }

    private List readList(Map map, String key, List defaultValue)
    {
        return (List)readObject(map, key, listClass == null ? (listClass = loadClass("java.util.List")) : listClass, defaultValue);
    }

    private long readLong(Map map, String key, long defaultValue)
    {
        // Uses the Long class literal directly rather than a cached field; the check and the
        // default work as in the other helpers.
        return ((Long)readObject(map, key, Long.class, new Long(defaultValue))).longValue();
    }

    private String readString(Map map, String key, String defaultValue)
    {
        return (String)readObject(map, key, stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass, defaultValue);
    }

    /**
     * Stores the raw list and four scalar fields in one HashMap written as a single object. The
     * derived models, totalWorkTime and baseModel are not written; readObject rebuilds the models
     * from the list.
     */
    public void writeObject(ObjectOutputStream s)
    throws IOException
    {
        Map map = new HashMap();
        writeList(map, "classInstanceData", classInstanceData);
        writeString(map, "hostName", hostName);
        writeInt(map, "port", port);
        writeLong(map, "timestamp", timestamp);
        writeString(map, "annotation", annotation);
        s.writeObject(map);
    }

    /**
     * All write helpers funnel here; ints and longs are boxed first so the map holds objects the
     * read helpers can type-check.
     */
    private void writeObject(Map map, String key, Object value)
    {
        map.put(key, value);
    }

    private void writeInt(Map map, String key, int value)
    {
        writeObject(map, key, new Integer(value));
    }

    private void writeList(Map map, String key, List value)
    {
        writeObject(map, key, value);
    }

    private void writeLong(Map map, String key, long value)
    {
        writeObject(map, key, new Long(value));
    }

    private void writeString(Map map, String key, String value)
    {
        writeObject(map, key, value);
    }

    public List getClassInstanceData()
    {
        return classInstanceData;
    }

    public String getHostName()
    {
        return hostName;
    }

    public void setHostName(String hostName)
    {
        this.hostName = hostName;
    }

    public int getPort()
    {
        return port;
    }

    public void setPort(int port)
    {
        this.port = port;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    public void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
    }

    public String getAnnotation()
    {
        return annotation;
    }

    public void setAnnotation(String annotation)
    {
        this.annotation = annotation;
    }

    /**
     * Returns the live values view of the class map, so it shows models created later and empties
     * when update() clears the map.
     */
    public Collection getClassModels()
    {
        return classModels.values();
    }

    public ClassModel getClassModel(String className)
    {
        return getClassModel(className, false);
    }

    /**
     * Creating a class model also creates its package chain through getPackageModel and registers
     * the class with that package. Example: a.b.C creates packages "", a and a.b where absent and
     * adds C to a.b.
     */
    public ClassModel getClassModel(String className, boolean createIfNeeded)
    {
        ClassModel cm = (ClassModel)classModels.get(className);
        if(cm == null && createIfNeeded)
        {
            PackageModel pm = getPackageModel(getPackageName(className));
            cm = new ClassModel(className, pm);
            pm.addClassModel(cm);
            classModels.put(className, cm);
        }
        return cm;
    }

    /**
     * Returns the internal list itself. update() clears this list and then swaps in a new one, so
     * a reference held from before a rebuild ends up empty.
     */
    public List getMethodModels()
    {
        return methodModels;
    }

    public MethodModel getMethodModel(String className, String methodName, String signature)
    {
        return getMethodModel(className, methodName, signature, false);
    }

    /**
     * Returns null when the class model is absent and creation is off; otherwise the class model
     * resolves name plus signature, creating the method only when asked.
     */
    public MethodModel getMethodModel(String className, String methodName, String signature, boolean createIfNeeded)
    {
        ClassModel cm = getClassModel(className, createIfNeeded);
        if(cm == null)
            return null;
        else
            return cm.getMethodModel(methodName, signature, createIfNeeded);
    }

    public Collection getPackageModels()
    {
        return packageModels.values();
    }

    /**
     * Unlike the one-argument getClassModel, this form creates the package when it is missing.
     */
    public PackageModel getPackageModel(String packageName)
    {
        return getPackageModel(packageName, true);
    }

    /**
     * Parents are created first by recursion on the name before the last dot, ending at the root
     * "", whose parent name is itself and so gets no parent. Example: a.b looks up a, which looks
     * up ""; each new child is then added to its parent.
     */
    public PackageModel getPackageModel(String packageName, boolean createIfNeeded)
    {
        PackageModel pm = (PackageModel)packageModels.get(packageName);
        if(pm == null && createIfNeeded)
        {
            PackageModel parent = null;
            String parentPackageName = getPackageName(packageName);
            if(!packageName.equals(parentPackageName))
                parent = getPackageModel(parentPackageName, createIfNeeded);
            pm = new PackageModel(this, packageName, parent);
            packageModels.put(packageName, pm);
            if(parent != null)
                parent.addPackageModel(pm);
        }
        return pm;
    }

    /**
     * Returns the part before the last dot, "" when there is no dot, and null for null. Applied to
     * a package name it yields the parent package, and "" maps to itself.
     */
    private String getPackageName(String className)
    {
        if(className == null)
            return null;
        int i = className.lastIndexOf(".");
        if(i < 0)
            return "";
        else
            return className.substring(0, i);
    }

    /**
     * Pairs each class model with the same-named class in the base model through the non-creating
     * lookup, so the base model gains no entries. A null base, or a class missing from it, gives
     * null. Only classes present now are paired; models created afterwards are not.
     */
    public void setBaseModel(SliceModel baseModel)
    {
        this.baseModel = baseModel;
        for(Iterator iter = classModels.values().iterator(); iter.hasNext();)
        {
            ClassModel classModel = (ClassModel)iter.next();
            ClassModel baseClassModel = null;
            if(baseModel != null)
                baseClassModel = baseModel.getClassModel(classModel.getClassName());
            classModel.setBaseModel(baseClassModel);
        }

    }

    /**
     * Does nothing without raw data. The two data passes must run in this order: the counter pass
     * looks up invocation models without creating them and reads instrumented flags, both set by
     * the structural pass. The package roll-up runs last because it sums method figures.
     */
    private void update()
    {
        if(classInstanceData == null)
            return;
        ProgressMessageBus.startTask("Updating Data Model", 3);
        try
        {
            // All three collections are emptied first, so the additive updates below act on newly
            // created models rather than those of an earlier run.
            packageModels.clear();
            classModels.clear();
            methodModels.clear();
            ProgressMessageBus.step(0, "Loading Class Instance Data");
            updateUsingClassInstanceData(classInstanceData);
            ProgressMessageBus.step(1, "Loading Instrumented Class Instance Data");
            updateUsingInstrumentedClassInstanceData(classInstanceData);
            ProgressMessageBus.step(2, "Updating Package Data Models");
            updatePackageModels();
        }
        finally
        {
            // endTask sits in finally so the progress bus stays balanced even when a pass throws.
            ProgressMessageBus.endTask();
        }
    }

    /**
     * Collects method models in a set so that a method reached from several classes or call sites
     * appears once, then installs the set's contents as the new methodModels list.
     */
    private void updateUsingClassInstanceData(List classInstanceDataList)
    {
        ProgressMessageBus.startTask("Loading Class Instance Data", classInstanceDataList.size());
        try
        {
            // Seeded from the current list, which update() has just cleared.
            HashSet methodModelSet = new HashSet(methodModels);
            Set interestingClassModels = new HashSet();
            int i = 0;
            for(Iterator iter = classInstanceDataList.iterator(); iter.hasNext();)
            {
                ClassInstanceData classInstanceData = (ClassInstanceData)iter.next();
                ProgressMessageBus.step(i, classInstanceData.getClassName());
                updateUsingClassInstanceData(classInstanceData, interestingClassModels, methodModelSet);
                i++;
            }

            // The set has removed duplicates; the resulting list order follows hashing, not the
            // input order.
            methodModels = new ArrayList(methodModelSet);
        }
        finally
        {
            ProgressMessageBus.endTask();
        }
    }

    /**
     * Builds or extends the class model for one snapshot and, by recursion, for its superclass and
     * interfaces, returning the model so the caller can link it. A null snapshot returns null,
     * which ends the superclass chain. A class reached more than once, such as the superclass of
     * several classes, is processed each time, and its byte-code lengths and metrics count are
     * added onto what the model already holds.
     */
    private ClassModel updateUsingClassInstanceData(ClassInstanceData classInstanceData, Set interestingClassModels, Set methodModels)
    {
        if(classInstanceData == null)
            return null;
        ClassModel classModel = getClassModel(classInstanceData.getClassName(), true);
        interestingClassModels.add(classModel);
        InstrumentedClassInstanceData icid = classInstanceData.getInstrumentedClassInstanceData();
        classModel.setModifiers(classInstanceData.getModifiers());
        if(icid != null)
        {
            classModel.setByteCodeLengthBeforeInstrumentation(classModel.getByteCodeLengthBeforeInstrumentation() + icid.getLengthBeforeInstrumentation());
            classModel.setByteCodeLengthAfterInstrumentation(classModel.getByteCodeLengthAfterInstrumentation() + icid.getLengthAfterInstrumentation());
            classModel.setMetricsClassCount(classModel.getMetricsClassCount() + icid.getMetricsClassCount());
        }
        // The recursion runs before this class's methods are handled, so parent models and their
        // links exist first.
        ClassModel parentClassModel = updateUsingClassInstanceData(classInstanceData.getSuperclass(), interestingClassModels, methodModels);
        if(parentClassModel != null)
        {
            classModel.setExtendsClassModel(parentClassModel);
            parentClassModel.addExtendingClassModel(classModel);
        }
        for(Iterator iter = classInstanceData.getInterfaces().iterator(); iter.hasNext();)
        {
            ClassInstanceData tmpClassInstanceData = (ClassInstanceData)iter.next();
            ClassModel implementedClassModel = updateUsingClassInstanceData(tmpClassInstanceData, interestingClassModels, methodModels);
            if(implementedClassModel != null)
            {
                classModel.addImplementsClassModel(implementedClassModel);
                implementedClassModel.addImplementingClassModel(classModel);
            }
        }

        int methodCount = classInstanceData.getMethodCount();
        for(int indexInClassInstanceData = 0; indexInClassInstanceData < methodCount; indexInClassInstanceData++)
        {
            String methodName = classInstanceData.getMethodName(indexInClassInstanceData);
            // When the class has no instrumented data, a name containing "+" is cut at the first
            // "+", so "run+x" and "run" share one model; with instrumented data the full name is
            // kept.
            int virtualIndex = methodName.indexOf("+");
            if(virtualIndex >= 0 && icid == null)
                methodName = methodName.substring(0, virtualIndex);
            MethodModel mm = classModel.getMethodModel(methodName, classInstanceData.getSignature(indexInClassInstanceData), true);
            mm.setInstrumentedClassInstanceData(icid);
            // The index ties the model to its row in the icid arrays, so later lookups use the
            // same position.
            mm.setIndexInInstrumentedClassInstanceData(indexInClassInstanceData);
            methodModels.add(mm);
            InstrumentationSet instrumentationSet;
            if(icid != null)
                instrumentationSet = icid.getInstrumentationSet(indexInClassInstanceData);
            else
                instrumentationSet = null;
            // A method counts as instrumented only when its instrumentation set is non-empty; the
            // counter pass uses this flag to decide whether caller-side figures feed the method's
            // own totals.
            if(instrumentationSet != null && instrumentationSet.size() > 0)
                mm.setInstrumented(true);
            mm.setModifiers(classInstanceData.getModifiers(indexInClassInstanceData));
            // Without instrumented data only name, signature and modifiers are recorded; counts,
            // conditionals and callees all come from icid.
            if(icid == null)
                continue;
            mm.setInstructionCount(icid.getInstructionCount(indexInClassInstanceData));
            mm.setMonitorEnterInstructionCount(icid.getMonitorEnterInstructionCount(indexInClassInstanceData));
            mm.setBranchCount(icid.getBranchInstructionCount(indexInClassInstanceData));
            mm.setBackwardBranchCount(icid.getBackwardBranchInstructionCount(indexInClassInstanceData));
            mm.setInvokeCount(icid.getInvokeInstructionCount(indexInClassInstanceData));
            mm.setCorrelationEnabled(icid.isConditionalEnabled(indexInClassInstanceData, CalleeConditionalType.CORRELATION));
            mm.setCorrelationClientType(icid.getClientTypeOfConditional(indexInClassInstanceData, CalleeConditionalType.CORRELATION));
            mm.setLoggingEnabled(icid.isConditionalEnabled(indexInClassInstanceData, CalleeConditionalType.LOGGING));
            mm.setLoggingClientType(icid.getClientTypeOfConditional(indexInClassInstanceData, CalleeConditionalType.LOGGING));
            // Any set the method already has is merged into rather than replaced, so a method
            // revisited through another record keeps its earlier instrumentation.
            InstrumentationSet is = (InstrumentationSet)mm.getInstrumentationSet();
            if(is == null)
                is = new InstrumentationSet();
            // combine translates callee indices from the icid's table into invocation-model
            // indices before storing them.
            combine(mm, icid, indexInClassInstanceData, icid.getInstrumentationSet(indexInClassInstanceData), is);
            mm.setInstrumentationSet(is);
            // Each callee entry i of this method is resolved to a class and method model, both
            // created if needed.
            int calleeCount = icid.getCalleeCount(indexInClassInstanceData);
            for(int i = 0; i < calleeCount; i++)
            {
                MethodInvocationModel mim = null;
                MethodModel calleeMethodModel;
                ClassModel cm = getClassModel(icid.getClassName(indexInClassInstanceData, i), true);
                String _methodName = icid.getMethodName(indexInClassInstanceData, i);
                int virtualIndex2 = _methodName.indexOf("+");
                // A callee name with "+" yields two models: mm2 under the part before "+", added
                // to methodModels, and the full-name model the invocation points to. The
                // invocation records mm2 as its virtual callee, and mm2 lists the invocation among
                // its callers. Example: callee "m+k" links to model "m+k" with virtual callee "m".
                if(virtualIndex2 >= 0)
                {
                    MethodModel mm2 = cm.getMethodModel(_methodName.substring(0, virtualIndex2), icid.getSignature(indexInClassInstanceData, i), true);
                    methodModels.add(mm2);
                    calleeMethodModel = cm.getMethodModel(_methodName, icid.getSignature(indexInClassInstanceData, i), true);
                    mim = mm.getMethodInvocationModel(calleeMethodModel, true);
                    mm2.addCallerMethodInvocationModel(mim);
                    mim.setVirtualCalleeModel(mm2);
                } else
                {
                    calleeMethodModel = cm.getMethodModel(_methodName, icid.getSignature(indexInClassInstanceData, i), true);
                    methodModels.add(calleeMethodModel);
                    mim = mm.getMethodInvocationModel(calleeMethodModel, true);
                }
                // A non-negative value is the index, in the same callee table, of the indirect
                // caller this entry is reached through.
                int originalCaller = icid.getIndirectCaller(indexInClassInstanceData, i);
                if(originalCaller >= 0)
                {
                    ClassModel _cm = getClassModel(icid.getClassName(indexInClassInstanceData, originalCaller), true);
                    MethodModel _mm = _cm.getMethodModel(icid.getMethodName(indexInClassInstanceData, originalCaller), icid.getSignature(indexInClassInstanceData, originalCaller), true);
                    // When the indirect caller resolves to the callee itself, the rest of this
                    // iteration is skipped, so neither the link nor the call type is set for that
                    // entry.
                    if(_mm == calleeMethodModel)
                        continue;
                    // The indirect caller also gets an invocation model on this method, carrying
                    // entry i's call type, and the two invocation models are linked both ways.
                    MethodInvocationModel originalCallerModel = mm.getMethodInvocationModel(_mm, true);
                    originalCallerModel.setCallType(getCallType(icid.getCallType(indexInClassInstanceData, i)));
                    mim.setIndirectCallerModel(originalCallerModel);
                    originalCallerModel.addIndirectCalleeModel(mim);
                }
                // Entry i's own call type is applied to its invocation model after any
                // indirect-caller linking.
                CallType callType = getCallType(icid.getCallType(indexInClassInstanceData, i));
                mim.setCallType(callType);
                // Call types tag the callee only when this method is not itself an indirect
                // caller: an interface call marks the callee's class as an interface, and a static
                // call marks the callee method static.
                if(!mm.isIndirectCaller())
                {
                    if(CallType.INTERFACE.equals(callType))
                        calleeMethodModel.getClassModel().setInterface(true);
                    else
                    if(CallType.STATIC.equals(callType))
                        calleeMethodModel.setStatic(true);
                }
            }

        }

        return classModel;
    }

    /**
     * Maps the runtime call type onto the model CallType of the same name; any value that is not
     * one of the seven listed returns null.
     */
    private CallType getCallType(com.sydalia.javaperf.runtime.CallType _callType)
    {
        if(com.sydalia.javaperf.runtime.CallType.CORRELATION.equals(_callType))
            return CallType.CORRELATION;
        if(com.sydalia.javaperf.runtime.CallType.INTERFACE.equals(_callType))
            return CallType.INTERFACE;
        if(com.sydalia.javaperf.runtime.CallType.REFLECTION.equals(_callType))
            return CallType.REFLECTION;
        if(com.sydalia.javaperf.runtime.CallType.SPECIAL.equals(_callType))
            return CallType.SPECIAL;
        if(com.sydalia.javaperf.runtime.CallType.STATIC.equals(_callType))
            return CallType.STATIC;
        if(com.sydalia.javaperf.runtime.CallType.VIRTUAL.equals(_callType))
            return CallType.VIRTUAL;
        if(com.sydalia.javaperf.runtime.CallType.MONITORENTER.equals(_callType))
            return CallType.MONITORENTER;
        else
            return null;
    }

    /**
     * Copies src into dest. For the three caller kinds, the stored callee index is translated from
     * a position in the icid callee table into the callee number of this method's invocation model
     * for that target, creating class, method and invocation models as needed. A negative index
     * stays -1. Example: a FixedCaller with callee 2 resolves entry 2's class, name and signature
     * and stores that invocation model's own number. Other instrumentation is added unchanged; a
     * null src adds nothing.
     */
    private void combine(MethodModel mm, InstrumentedClassInstanceData icid, int indexInClassInstanceData, InstrumentationSet src, InstrumentationSet dest)
    {
        if(src == null)
            return;
        Iterator iter = src.iterator();
        while(iter.hasNext())
        {
            Instrumentation instrumentation = (Instrumentation)iter.next();
            if(instrumentation instanceof ConditionalCaller)
            {
                int callee = ((ConditionalCaller)instrumentation).getCallee();
                int calleeCalcd = -1;
                if(callee >= 0)
                {
                    String calleeClassName = icid.getClassName(indexInClassInstanceData, callee);
                    String calleeMethodName = icid.getMethodName(indexInClassInstanceData, callee);
                    String calleeSignature = icid.getSignature(indexInClassInstanceData, callee);
                    MethodModel calleeMethodModel = getMethodModel(calleeClassName, calleeMethodName, calleeSignature, true);
                    MethodInvocationModel mim = mm.getMethodInvocationModel(calleeMethodModel, true);
                    calleeCalcd = mim.getCallee();
                }
                // Continues after this step, so the original, whose index belongs to the icid's
                // callee table, is not added as well at the end of the loop.
                dest.add(new ConditionalCaller(calleeCalcd, ((ConditionalCaller)instrumentation).getLoggerDescriptor()));
                continue;
            }
            if(instrumentation instanceof FixedCaller)
            {
                int callee = ((FixedCaller)instrumentation).getCallee();
                int calleeCalcd = -1;
                if(callee >= 0)
                {
                    String calleeClassName = icid.getClassName(indexInClassInstanceData, callee);
                    String calleeMethodName = icid.getMethodName(indexInClassInstanceData, callee);
                    String calleeSignature = icid.getSignature(indexInClassInstanceData, callee);
                    MethodModel mm2 = getMethodModel(calleeClassName, calleeMethodName, calleeSignature, true);
                    MethodInvocationModel mim = mm.getMethodInvocationModel(mm2, true);
                    calleeCalcd = mim.getCallee();
                }
                // Same translation as for ConditionalCaller; the logger descriptor is carried over
                // unchanged.
                dest.add(new FixedCaller(calleeCalcd, ((FixedCaller)instrumentation).getLoggerDescriptor()));
                continue;
            }
            if(instrumentation instanceof SurveyCaller)
            {
                int callee = ((SurveyCaller)instrumentation).getCallee();
                int calleeCalcd = -1;
                if(callee >= 0)
                {
                    String calleeClassName = icid.getClassName(indexInClassInstanceData, callee);
                    String calleeMethodName = icid.getMethodName(indexInClassInstanceData, callee);
                    String calleeSignature = icid.getSignature(indexInClassInstanceData, callee);
                    MethodModel mm2 = getMethodModel(calleeClassName, calleeMethodName, calleeSignature, true);
                    MethodInvocationModel mim = mm.getMethodInvocationModel(mm2, true);
                    calleeCalcd = mim.getCallee();
                }
                // A SurveyCaller carries only the callee index, so nothing else is copied.
                dest.add(new SurveyCaller(calleeCalcd));
                continue;
            }
            dest.add(instrumentation);
        }

    }

    /**
     * Counter pass over the same list, run after the structural pass; each record is handled on
     * its own.
     */
    private void updateUsingInstrumentedClassInstanceData(List classInstanceDataList)
    {
        ProgressMessageBus.startTask("Loading Instrumented Class Instance Data", classInstanceDataList.size());
        try
        {
            int i = 0;
            for(Iterator iter = classInstanceDataList.iterator(); iter.hasNext();)
            {
                ClassInstanceData classInstanceData = (ClassInstanceData)iter.next();
                ProgressMessageBus.step(i, classInstanceData.getClassName());
                updateUsingInstrumentedClassInstanceData(classInstanceData);
                i++;
            }

        }
        finally
        {
            ProgressMessageBus.endTask();
        }
    }

    /**
     * Adds per-method and per-call-site counters from one snapshot. A record without instrumented
     * data returns early, though its class model is still ensured. Indirect-caller figures are
     * pooled per method in correlated_call_map and across the whole class in
     * correlated_method_map, and the latter is applied only after every method has been handled.
     */
    private void updateUsingInstrumentedClassInstanceData(ClassInstanceData classInstanceData)
    {
        if(classInstanceData == null)
            return;
        ClassModel classModel = getClassModel(classInstanceData.getClassName(), true);
        InstrumentedClassInstanceData icid = classInstanceData.getInstrumentedClassInstanceData();
        if(icid == null)
            return;
        // Keyed by indirect caller method model, collecting entries from every method of this
        // class; it is applied after the method loop.
        HashMap correlated_method_map = new HashMap();
        int methodCount = classInstanceData.getMethodCount();
        for(int indexInClassInstanceData = 0; indexInClassInstanceData < methodCount; indexInClassInstanceData++)
        {
            // Keyed by the invocation model of the indirect caller within the current method, so
            // pooled figures never mix methods.
            HashMap correlated_call_map = new HashMap();
            InstrumentationSet instrumentationSet = icid.getInstrumentationSet(indexInClassInstanceData);
            MethodModel methodModel = classModel.getMethodModel(classInstanceData.getMethodName(indexInClassInstanceData), classInstanceData.getSignature(indexInClassInstanceData), true);
            // Method totals are added onto what the model holds, so records naming the same class
            // sum into one model.
            methodModel.setInvocationCountChange(methodModel.getInvocationCountChange() + icid.getChangeInAccumulator(indexInClassInstanceData, CalleeAccumulatorType.INVOCATION_COUNT));
            methodModel.setAccumulatedInvocationCount(methodModel.getAccumulatedInvocationCount() + icid.getAccumulator(indexInClassInstanceData, CalleeAccumulatorType.INVOCATION_COUNT));
            methodModel.setExecutionTimeChange(methodModel.getExecutionTimeChange() + icid.getChangeInAccumulator(indexInClassInstanceData, CalleeAccumulatorType.EXECUTION_TIME));
            methodModel.setAccumulatedExecutionTime(methodModel.getAccumulatedExecutionTime() + icid.getAccumulator(indexInClassInstanceData, CalleeAccumulatorType.EXECUTION_TIME));
            methodModel.setDataCollectionTimeChange(methodModel.getDataCollectionTimeChange() + icid.getChangeInAccumulator(indexInClassInstanceData, CalleeAccumulatorType.DATA_COLLECTION_TIME));
            methodModel.setAccumulatedDataCollectionTime(methodModel.getAccumulatedDataCollectionTime() + icid.getAccumulator(indexInClassInstanceData, CalleeAccumulatorType.DATA_COLLECTION_TIME));
            methodModel.setDataCollectionCountChange(methodModel.getDataCollectionCountChange() + icid.getChangeInAccumulator(indexInClassInstanceData, CalleeAccumulatorType.DATA_COLLECTION_COUNT));
            methodModel.setAccumulatedDataCollectionCount(methodModel.getAccumulatedDataCollectionCount() + icid.getAccumulator(indexInClassInstanceData, CalleeAccumulatorType.DATA_COLLECTION_COUNT));

            boolean dodebug = false;
            if(dodebug)
            {
                String mname = new StringBuffer().append(indexInClassInstanceData).append(" ").append(methodModel.getClassName()).append(".").append(methodModel.getMethodName()).append(methodModel.getSignature()).append(" C(").append(methodModel.getInvocationCountChange()).append(",").append(methodModel.getExecutionTimeChange()).append(")").append(" A(").append(methodModel.getAccumulatedInvocationCount()).append(",").append(methodModel.getAccumulatedExecutionTime()).append(")").toString();
                System.err.println(mname);
            }

            int calleeCount = icid.getCalleeCount(indexInClassInstanceData);
            for(int i = 0; i < calleeCount; i++)
            {
                if(dodebug && i >= 14)
                {
                    new StringBuffer().append("callee ").append(i).toString();
                }
                ClassModel calleeClassModel = null;
                String calleeClassName = null;
                String calleeMethodName = null;
                String calleeMethodSignature = null;
                MethodModel calleeMethodModel = null;
                MethodInvocationModel calleeMethodInvocationModel = null;
                MethodInvocationModel realCalleeMethodInvocationModel = null;
                // A value of originalCaller >= 0 marks entry i as a call made through the indirect
                // caller at that index.
                int originalCaller = icid.getIndirectCaller(indexInClassInstanceData, i);
                calleeClassName = icid.getClassName(indexInClassInstanceData, i);
                calleeClassModel = getClassModel(calleeClassName, true);
                calleeMethodName = icid.getMethodName(indexInClassInstanceData, i);
                calleeMethodSignature = icid.getSignature(indexInClassInstanceData, i);
                if(originalCaller >= 0)
                {
                    // Names may carry a " <callee #" suffix, which is cut off before lookup; "get
                    // <callee #4>" becomes "get".
                    int callee_id_idx = calleeMethodName.indexOf(" <callee #");
                    if(callee_id_idx >= 0)
                        calleeMethodName = calleeMethodName.substring(0, callee_id_idx);
                    calleeMethodModel = calleeClassModel.getMethodModel(calleeMethodName, icid.getSignature(indexInClassInstanceData, i), true);
                    ClassModel realCalleeClassModel = getClassModel(icid.getClassName(indexInClassInstanceData, originalCaller), true);
                    String realCalleeMethodName = icid.getMethodName(indexInClassInstanceData, originalCaller);
                    callee_id_idx = realCalleeMethodName.indexOf(" <callee #");
                    if(callee_id_idx >= 0)
                        realCalleeMethodName = realCalleeMethodName.substring(0, callee_id_idx);
                    MethodModel realCalleeMethodModel = realCalleeClassModel.getMethodModel(realCalleeMethodName, icid.getSignature(indexInClassInstanceData, originalCaller), true);
                    // Returns null when this method has no invocation of the indirect caller. The
                    // callee is then left without an invocation model and skipped below.
                    realCalleeMethodInvocationModel = methodModel.getMethodInvocationModel(realCalleeMethodModel);
                    // The callee's invocation model is looked up with the indirect caller's
                    // invocation model and callee number, and created when absent.
                    if(realCalleeMethodInvocationModel != null)
                        calleeMethodInvocationModel = methodModel.getMethodInvocationModel(calleeClassModel, methodModel, calleeMethodModel, realCalleeMethodInvocationModel, realCalleeMethodInvocationModel.getCallee(), true);

                } else
                {
                    // Direct calls resolve the callee by its plain name and fetch or create the
                    // invocation model on this method.
                    calleeMethodModel = calleeClassModel.getMethodModel(calleeMethodName, icid.getSignature(indexInClassInstanceData, i), true);
                    calleeMethodInvocationModel = methodModel.getMethodInvocationModel(calleeMethodModel, true);
                }

                if(calleeMethodInvocationModel == null)
                    continue;
                // With a survey caller on the indirect caller's index, an entry that resolves to
                // that same method is skipped, leaving its counts out of both the invocation and
                // method totals.
                if(originalCaller >= 0 && isSurveyCallerPresent(instrumentationSet, originalCaller))
                {
                    ClassModel correlatedCalleeClassModel = getClassModel(icid.getClassName(indexInClassInstanceData, originalCaller), true);
                    MethodModel correlatedCalleeMethodModel = correlatedCalleeClassModel.getMethodModel(icid.getMethodName(indexInClassInstanceData, originalCaller), icid.getSignature(indexInClassInstanceData, originalCaller), true);
                    if(calleeMethodModel == correlatedCalleeMethodModel)
                        continue;
                }
                // Per-call-site counters are summed onto the invocation model. Logging stays on
                // once any record enabled it, while the client type is overwritten by each record
                // in turn.
                calleeMethodInvocationModel.setInvocationCountChange(calleeMethodInvocationModel.getInvocationCountChange() + icid.getChangeInAccumulator(indexInClassInstanceData, i, CallerAccumulatorType.INVOCATION_COUNT));
                calleeMethodInvocationModel.setAccumulatedInvocationCount(calleeMethodInvocationModel.getAccumulatedInvocationCount() + icid.getAccumulator(indexInClassInstanceData, i, CallerAccumulatorType.INVOCATION_COUNT));
                calleeMethodInvocationModel.setExecutionTimeChange(calleeMethodInvocationModel.getExecutionTimeChange() + icid.getChangeInAccumulator(indexInClassInstanceData, i, CallerAccumulatorType.EXECUTION_TIME));
                calleeMethodInvocationModel.setAccumulatedExecutionTime(calleeMethodInvocationModel.getAccumulatedExecutionTime() + icid.getAccumulator(indexInClassInstanceData, i, CallerAccumulatorType.EXECUTION_TIME));
                calleeMethodInvocationModel.setLoggingEnabled(calleeMethodInvocationModel.isLoggingEnabled() || icid.isConditionalEnabled(indexInClassInstanceData, i, CallerConditionalType.LOGGING));
                calleeMethodInvocationModel.setLoggingClientType(icid.getClientTypeOfConditional(indexInClassInstanceData, i, CallerConditionalType.LOGGING));

                if(dodebug)
                {
                    String callname = new StringBuffer().append(i).append(" ").append(calleeClassName).append(".").append(calleeMethodName).toString();
                    if(originalCaller >= 0)
                        callname = new StringBuffer().append(callname).append("< data callee ").append(originalCaller).append(">").toString();
                    callname = new StringBuffer().append(callname).append(calleeMethodSignature).append(" C(").append(calleeMethodInvocationModel.getInvocationCountChange()).append(",").append(calleeMethodInvocationModel.getExecutionTimeChange()).append(")").append(" A(").append(calleeMethodInvocationModel.getAccumulatedInvocationCount()).append(",").append(calleeMethodInvocationModel.getAccumulatedExecutionTime()).append(")").toString();
                    System.err.println(new StringBuffer().append("--> ").append(callname).toString());
                }

                // For a callee that is not instrumented, its own totals are built from this call
                // site's caller-side numbers. A "+" name is first mapped to the model under the
                // part before "+", so all such variants sum into one model. Instrumented callees
                // already get method totals from their own record in the per-method block.
                if(!calleeMethodModel.isInstrumented())
                {
                    int indexOfPlus = calleeMethodName.indexOf("+");
                    if(indexOfPlus >= 0)
                    {
                        calleeMethodName = calleeMethodName.substring(0, indexOfPlus);
                        calleeMethodModel = calleeClassModel.getMethodModel(calleeMethodName, icid.getSignature(indexInClassInstanceData, i), true);
                    }
                    calleeMethodModel.setInvocationCountChange(calleeMethodModel.getInvocationCountChange() + icid.getChangeInAccumulator(indexInClassInstanceData, i, CallerAccumulatorType.INVOCATION_COUNT));
                    calleeMethodModel.setAccumulatedInvocationCount(calleeMethodModel.getAccumulatedInvocationCount() + icid.getAccumulator(indexInClassInstanceData, i, CallerAccumulatorType.INVOCATION_COUNT));
                    calleeMethodModel.setExecutionTimeChange(calleeMethodModel.getExecutionTimeChange() + icid.getChangeInAccumulator(indexInClassInstanceData, i, CallerAccumulatorType.EXECUTION_TIME));
                    calleeMethodModel.setAccumulatedExecutionTime(calleeMethodModel.getAccumulatedExecutionTime() + icid.getAccumulator(indexInClassInstanceData, i, CallerAccumulatorType.EXECUTION_TIME));
                }
                //
                // Keep track of the indirect caller invoked by a correlated
                // callee in this method (methodModel)
                //

                if(originalCaller >= 0 && !isSurveyCallerPresent(instrumentationSet, originalCaller) && realCalleeMethodInvocationModel != null)
                {
                    // Reached only for indirect calls without a survey caller whose indirect
                    // caller invocation exists; entries sharing one indirect caller within this
                    // method are pooled.
                    ClassModel indirectCallerClassModel = getClassModel(icid.getClassName(indexInClassInstanceData, originalCaller), true);
                    MethodModel indirectCallerMethodModel = indirectCallerClassModel.getMethodModel(icid.getMethodName(indexInClassInstanceData, originalCaller), icid.getSignature(indexInClassInstanceData, originalCaller), true);

                    if(dodebug)
                    {
                        String callname = new StringBuffer().append(i).append(" ").append(calleeMethodInvocationModel.getClassName()).append(".").append(calleeMethodInvocationModel.getMethodName()).append(calleeMethodInvocationModel.getSignature()).append(" C(").append(calleeMethodInvocationModel.getInvocationCountChange()).append(",").append(calleeMethodInvocationModel.getExecutionTimeChange()).append(")").append(" A(").append(calleeMethodInvocationModel.getAccumulatedInvocationCount()).append(",").append(calleeMethodInvocationModel.getAccumulatedExecutionTime()).append(")").toString();
                        String icall = new StringBuffer().append(originalCaller).append(" ").append(indirectCallerMethodModel.getClassName()).append(".").append(indirectCallerMethodModel.getMethodName()).append(indirectCallerMethodModel.getSignature()).append(" C(").append(indirectCallerMethodModel.getInvocationCountChange()).append(",").append(indirectCallerMethodModel.getExecutionTimeChange()).append(")").append(" A(").append(indirectCallerMethodModel.getAccumulatedInvocationCount()).append(",").append(indirectCallerMethodModel.getAccumulatedExecutionTime()).append(")").toString();
                    }

                    // Get the data for each indirect caller _method_
                    MethodInvocationModel _mim = realCalleeMethodInvocationModel;

                    // Example: two entries under one indirect caller with accumulated counts 10
                    // and 15 and times 4 and 6 give an average count of 12 (12.5 truncated) and a
                    // total time of 10.
                    IndirectCallerAccumulator ica = (IndirectCallerAccumulator) correlated_call_map.get(_mim);
                    if(ica == null)
                    {
                        // If this is the first delta for this indirect caller _method_
                        ica = new IndirectCallerAccumulator(
                                                            icid.getAccumulator(indexInClassInstanceData, i, CallerAccumulatorType.INVOCATION_COUNT),
                                                            icid.getAccumulator(indexInClassInstanceData, i, CallerAccumulatorType.EXECUTION_TIME));
                        correlated_call_map.put(_mim, ica);
                    } else
                    {
                        // Otherwise, accumulate the deltas for this indirect caller _method_
                        ica.add(icid.getAccumulator(indexInClassInstanceData, i, CallerAccumulatorType.INVOCATION_COUNT),
                                icid.getAccumulator(indexInClassInstanceData, i, CallerAccumulatorType.EXECUTION_TIME));
                    }
                    // Now update this indirect caller total count & total time data
                    _mim.setInvocationCountChange(ica.getAvgCount());
                    // These fields are set, not added: each later entry overwrites them with the
                    // pooled figures, so after the loop the invocation model holds the result over
                    // all entries. Both the change and the accumulated fields take the same
                    // values, built from accumulated numbers.
                    _mim.setExecutionTimeChange(ica.getTotalTime());
                    _mim.setAccumulatedInvocationCount(ica.getAvgCount());
                    _mim.setAccumulatedExecutionTime(ica.getTotalTime());

                    // If the indirect caller method is not also a correlated method
                    if(!indirectCallerMethodModel.isInstrumented())
                    {
                        // Get the data for each indirect caller _method_
                        ica = (IndirectCallerAccumulator) correlated_method_map.get(indirectCallerMethodModel);
                        // Same pooling per indirect caller method, but shared by every method of
                        // this class. An instrumented indirect caller is left out here, as it gets
                        // method totals from its own record.
                        if(ica == null)
                        {
                            // If this is the first delta for this indirect caller _method_
                            ica = new IndirectCallerAccumulator(
                                                                icid.getAccumulator(indexInClassInstanceData, i, CallerAccumulatorType.INVOCATION_COUNT),
                                                                icid.getAccumulator(indexInClassInstanceData, i, CallerAccumulatorType.EXECUTION_TIME));
                            correlated_method_map.put(indirectCallerMethodModel, ica);
                        } else
                        {
                            // Otherwise, accumulate the deltas for this indirect caller _method_
                            ica.add(icid.getAccumulator(indexInClassInstanceData, i, CallerAccumulatorType.INVOCATION_COUNT), icid.getAccumulator(indexInClassInstanceData, i, CallerAccumulatorType.EXECUTION_TIME));
                        }
                        // Applied to the method models once all methods of the class are processed
                    }
                }   // if indirect caller

                if(dodebug)
                {
                    if(realCalleeMethodInvocationModel != null && originalCaller >= 0)
                    {
                        MethodInvocationModel icallmim = realCalleeMethodInvocationModel;
                        String icall = new StringBuffer().append(originalCaller).append(" ").append(icallmim.getClassName()).append(".").append(icallmim.getMethodName()).append(icallmim.getSignature()).append(" C(").append(icallmim.getInvocationCountChange()).append(",").append(icallmim.getExecutionTimeChange()).append(")").append(" A(").append(icallmim.getAccumulatedInvocationCount()).append(",").append(icallmim.getAccumulatedExecutionTime()).append(")").toString();
                        System.err.println(new StringBuffer().append("     --> ").append(icall).toString());
                    }
                }
            }       // for each callee in the method

            if(dodebug)
            {
                ClassModel _cm = getClassModel("examples.ejb20.basic.beanManaged.AccountBean");
                if(_cm != null)
                {
                    MethodModel _mm = _cm.getMethodModel("ejbStore", "()V");
                    if(_mm != null)
                    {
                        System.err.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                        for(Iterator j = correlated_call_map.keySet().iterator(); j.hasNext();)
                        {
                            MethodInvocationModel _mim = (MethodInvocationModel)j.next();
                            IndirectCallerAccumulator ica = (IndirectCallerAccumulator)correlated_call_map.get(_mim);
                            String icitm = new StringBuffer().append(_mim.getClassName()).append(".").append(_mim.getMethodName()).append(_mim.getSignature()).append(" Cnt=").append(ica.getTotalCount()).append(", AvgCnt=").append(ica.getAvgCount()).append(", Time=").append(ica.getTotalTime()).toString();
                            System.err.println(new StringBuffer().append("IndirectCallerAccumulator ").append(icitm).toString());
                            MethodInvocationModel icallmim = _mm.getMethodInvocationModel(_mim.getCallee());
                            String icall = new StringBuffer().append(icallmim.getCallee()).append(" ").append(icallmim.getClassName()).append(".").append(icallmim.getMethodName()).append(icallmim.getSignature()).append(" C(").append(icallmim.getInvocationCountChange()).append(",").append(icallmim.getExecutionTimeChange()).append(")").append(" A(").append(icallmim.getAccumulatedInvocationCount()).append(",").append(icallmim.getAccumulatedExecutionTime()).append(")").toString();
                            System.err.println(new StringBuffer().append("MethodInvocationModel     ").append(icall).toString());
                        }
                        System.err.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                        String mname = new StringBuffer().append(_mm.getClassName()).append(".").append(_mm.getMethodName()).append(_mm.getSignature()).append(" (").append(_mm.getInvocationCount()).append(",").append(_mm.getExecutionTime()).append(")").toString();
                        System.err.println(mname);
                        ArrayList mimodels = new ArrayList(_mm.getMethodInvocationModels());
                        Collections.sort(mimodels, new Comparator()
                        {
                            public int compare(Object lhs, Object rhs)
                            {
                                MethodInvocationModel l = (MethodInvocationModel)lhs;
                                MethodInvocationModel r = (MethodInvocationModel)rhs;
                                double diff = l.getCallee() - r.getCallee();
                                if(diff > 0.0D)
                                    return 1;
                                return diff >= 0.0D ? 0 : -1;
                            }

                        }
                        );
                        for(Iterator j = mimodels.iterator(); j.hasNext();)
                        {
                            MethodInvocationModel icallmim = (MethodInvocationModel)j.next();
                            String callname = new StringBuffer().append(icallmim.getCallee()).append(" ").append(icallmim.getClassName()).append(".").append(icallmim.getMethodName()).append(icallmim.getSignature()).append(" (").append(icallmim.getInvocationCount()).append(",").append(icallmim.getExecutionTime()).append(")").toString();
                            System.err.println(new StringBuffer().append("--> ").append(callname).toString());
                            if(icallmim.isIndirectCallee())
                            {
                                MethodInvocationModel icallmim1 = icallmim.getIndirectCallerModel();
                                String icall = new StringBuffer().append(icallmim1.getCallee()).append(" ").append(icallmim1.getClassName()).append(".").append(icallmim1.getMethodName()).append(icallmim1.getSignature()).toString();
                                System.err.println(new StringBuffer().append("     --> ").append(icall).toString());
                            }
                        }

                    }
                }
            }
        }           // for each method
        // Pooled figures are added once per indirect caller method, so several methods of the
        // class calling through it contribute one averaged count and a summed time. Example:
        // entries with counts 10 and 20 and times 5 and 7 add 15 to the count and 12 to the time.
        for(Iterator i = correlated_method_map.keySet().iterator(); i.hasNext();)
        {
            MethodModel indirectCallerMethodModel = (MethodModel)i.next();
            IndirectCallerAccumulator ica = (IndirectCallerAccumulator)correlated_method_map.get(indirectCallerMethodModel);
            indirectCallerMethodModel.setInvocationCountChange(indirectCallerMethodModel.getInvocationCountChange() + ica.getAvgCount());
            indirectCallerMethodModel.setExecutionTimeChange(indirectCallerMethodModel.getExecutionTimeChange() + ica.getTotalTime());
            indirectCallerMethodModel.setAccumulatedInvocationCount(indirectCallerMethodModel.getAccumulatedInvocationCount() + ica.getAvgCount());
            indirectCallerMethodModel.setAccumulatedExecutionTime(indirectCallerMethodModel.getAccumulatedExecutionTime() + ica.getTotalTime());
        }
    }



    /**
     * Pools the accumulated count and time of the call entries that share one indirect caller.
     * total_methods counts those entries and starts at 1 in the constructor, so the average never
     * divides by zero.
     */
    private class IndirectCallerAccumulator
    {
        public long total_methods;
        public long call_count;
        public long call_time;
        public MethodInvocationModel indirectCaller;

        /**
         * Integer average of call_count over the entries, truncated toward zero; 7 over 2 gives 3.
         */
        long getAvgCount()
        {
            double avg = (double)call_count / (double)total_methods;
            return (long)avg;
        }

        long getTotalCount()
        {
            return call_count;
        }

        long getTotalTime()
        {
            return call_time;
        }

        /**
         * Adds one entry's figures and counts it towards the average.
         */
        void add(long cnt, long time)
        {
            call_count += cnt;
            call_time += time;
            total_methods++;
        }

        /**
         * Starts pooling with a first entry, which is why total_methods begins at 1 rather than 0.
         */
        IndirectCallerAccumulator(long cnt, long time)
        {
            total_methods = 0L;
            call_count = 0L;
            call_time = 0L;
            indirectCaller = null;
            call_count = cnt;
            call_time = time;
            total_methods = 1L;
        }
    }


    /**
     * Tests membership with a freshly built SurveyCaller for the given index, so the result rests
     * on how InstrumentationSet and SurveyCaller compare such an instance; a null set means none
     * is present.
     */
    private boolean isSurveyCallerPresent(InstrumentationSet instrumentationSet, int callee)
    {
        if(instrumentationSet == null)
            return false;
        else
            return instrumentationSet.contains(new SurveyCaller(callee));
    }

    /**
     * Walks the package tree depth first from the root. The one-element array is a counter shared
     * across the recursion, so progress steps are numbered in visiting order.
     */
    private void updatePackageModels()
    {
        ProgressMessageBus.startTask("Updating Package Data Models", methodModels.size());
        try
        {
            int step[] = new int[1];
            updatePackageModels(getRootPackageModel(), step);
        }
        finally
        {
            ProgressMessageBus.endTask();
        }
    }

    /**
     * Totals cover only classes directly in this package; sub-packages get their own totals and
     * are not folded into the parent. Bloat is the percentage growth of the total
     * after-instrumentation length, metrics class included, over the original length, left at 0
     * when either side is zero. Example: 1000 bytes before, 1100 after plus 100 of metrics class
     * gives 1200 and 20 percent.
     */
    private void updatePackageModels(PackageModel packageModel, int step[])
    {
        ProgressMessageBus.step(step[0]++, packageModel.getPackageName());
        int byteCodeLengthBeforeInstrumentation = 0;
        int byteCodeLengthAfterInstrumentation = 0;
        int byteCodeLengthOfMetricsClass = 0;
        int totalByteCodeLengthAfterInstrumentation = 0;
        long packageInvocationCount = 0L;
        long packageExecutionTime = 0L;
        long packageDataCollectionCount = 0L;
        long packageDataCollectionTime = 0L;
        for(Iterator iter = packageModel.getClassModels().iterator(); iter.hasNext();)
        {
            ClassModel classModel = (ClassModel)iter.next();
            byteCodeLengthBeforeInstrumentation += classModel.getByteCodeLengthBeforeInstrumentation();
            byteCodeLengthAfterInstrumentation += classModel.getByteCodeLengthAfterInstrumentation();
            // The total counts each class's instrumented length plus its metrics class, while the
            // plain after-length leaves the metrics class out.
            totalByteCodeLengthAfterInstrumentation += classModel.getByteCodeLengthAfterInstrumentation();
            byteCodeLengthOfMetricsClass += classModel.getByteCodeLengthOfMetricsClass();
            totalByteCodeLengthAfterInstrumentation += classModel.getByteCodeLengthOfMetricsClass();
            for(Iterator iter1 = classModel.getMethodModels().iterator(); iter1.hasNext();)
            {
                MethodModel methodModel = (MethodModel)iter1.next();
                packageInvocationCount += methodModel.getInvocationCount();
                packageExecutionTime += methodModel.getExecutionTime();
                packageDataCollectionCount += methodModel.getDataCollectionCount();
                packageDataCollectionTime += methodModel.getDataCollectionTime();
            }

        }

        packageModel.setInvocationCount(packageInvocationCount);
        packageModel.setExecutionTime(packageExecutionTime);
        packageModel.setDataCollectionCount(packageDataCollectionCount);
        packageModel.setDataCollectionTime(packageDataCollectionTime);
        packageModel.setByteCodeLengthBeforeInstrumentation(byteCodeLengthBeforeInstrumentation);
        packageModel.setByteCodeLengthAfterInstrumentation(byteCodeLengthAfterInstrumentation);
        packageModel.setTotalByteCodeLengthAfterInstrumentation(totalByteCodeLengthAfterInstrumentation);
        double byteCodeBloat = 0.0D;
        if(byteCodeLengthBeforeInstrumentation > 0 && totalByteCodeLengthAfterInstrumentation > 0)
            byteCodeBloat = (double)(totalByteCodeLengthAfterInstrumentation - byteCodeLengthBeforeInstrumentation) / (double)byteCodeLengthBeforeInstrumentation * 100D;
        packageModel.setByteCodeBloat(byteCodeBloat);
        for(Iterator iter = packageModel.getPackageModels().iterator(); iter.hasNext();)
        {
            PackageModel childPackageModel = (PackageModel)iter.next();
            updatePackageModels(childPackageModel, step);
        }

    }

    /**
     * The root is the package named "", created on first request.
     */
    public PackageModel getRootPackageModel()
    {
        return getPackageModel("");
    }

    /**
     * Sums getWorkTime(true) over methodModels on the first call and caches the result; -1 is the
     * not-computed marker, set only by the constructors.
     */
    public long getTotalWorkTimeMillis()
    {
        if(totalWorkTime == -1L)
        {
            totalWorkTime = 0L;
            for(Iterator iter = getMethodModels().iterator(); iter.hasNext();)
            {
                MethodModel mm = (MethodModel)iter.next();
                totalWorkTime += mm.getWorkTime(true);
            }

        }
        return totalWorkTime;
    }


    /**
     * Resolves a class by name and turns a missing class into NoClassDefFoundError with the cause
     * attached; it fills the cached Class fields below.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw noClassDefFound(e);
        }
    }

    static Error noClassDefFound(ClassNotFoundException cause) {
        return (Error) (new NoClassDefFoundError()).initCause(cause);
    }
    /**
     * Filled lazily by the read helpers on first use, through loadClass.
     */
    static Class listClass;
    static Class integerClass;
    static Class stringClass;
}
