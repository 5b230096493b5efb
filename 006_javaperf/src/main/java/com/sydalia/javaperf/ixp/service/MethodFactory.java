/*
 * Turns per-class runtime data from one host and JVM into Method objects, one for each method
 * index of each ClassInstanceData. Classes without instrumented data give a bare Method.
 * Instrumented classes also get a CalleeData summary and one CallerData for each direct caller
 * slot, built from accumulators, conditional states and the method's InstrumentationSet. Indirect
 * caller slots never become CallerData; when correlated methods are shown they are grouped under
 * the slot they point to and only traced. Each callee and caller invocation type is reported to
 * IxpStaticServices, and the showCorrelatedMethods flag is static, so all users of the singleton
 * share it.
 */
package com.sydalia.javaperf.ixp.service;

import com.sydalia.javaperf.ixp.IxpStaticServices;
import com.sydalia.javaperf.runtime.CalleeAccumulatorType;
import com.sydalia.javaperf.runtime.CalleeConditionalType;
import com.sydalia.javaperf.runtime.CallerAccumulatorType;
import com.sydalia.javaperf.runtime.CallerConditionalType;
import com.sydalia.javaperf.runtime.ClassInstanceData;
import com.sydalia.javaperf.runtime.ClientType;
import com.sydalia.javaperf.runtime.Instrumentation;
import com.sydalia.javaperf.runtime.InstrumentationSet;
import com.sydalia.javaperf.runtime.InstrumentationType;
import com.sydalia.javaperf.runtime.InstrumentedClassInstanceData;
import com.sydalia.javaperf.runtime.LoggerDescriptor;
import com.sydalia.javaperf.runtime.instrumentation.Callee;
import com.sydalia.javaperf.runtime.instrumentation.Caller;
import com.sydalia.javaperf.runtime.instrumentation.ConditionalCaller;
import com.sydalia.javaperf.runtime.instrumentation.FixedCaller;
import com.sydalia.javaperf.runtime.instrumentation.Survey;
import com.sydalia.javaperf.runtime.instrumentation.SurveyCaller;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class MethodFactory
{
 

    /**
     * Fallback invocation type, used when no callee or caller instrumentation supplies one, or
     * when a Survey instrumentation is met.
     */
    final static private String INVOCATION_TYPE_CUSTOM = "CUSTOM";
    /**
     * Changed-by value reported when no client type is recorded for a conditional.
     */
    final static private String NULL_CHANGED_BY = "";
    
    /**
     * Slot positions inside each Object[3] entry of the correlation map, which
     * processInstrumentedClassInstanceData fills and processChild reads back.
     */
    final static private int ID_METHOD_IDX = 0;
    final static private int ID_CALLER_IDX = 1;
    final static private int ID_CLASSDATA_IDX = 2;
    
    /**
     * Row indexes of the boolean[3][n] table from getDataCollectionInfo; each row marks, per
     * caller index, whether a ConditionalCaller, SurveyCaller or FixedCaller targets it.
     */
    final static private int ID_CONDITIONAL_CALLER_SIDE_IDX = 0;
    final static private int ID_SURVEY_CALLER_IDX = 1;
    final static private int ID_FIXED_CALLER_SIDE_IDX = 2;

    
    /**
     * When false, no correlation map is built and processChild skips its correlated-method trace.
     */
    static private boolean _showCorrelatedMethods = false;

    /**
     * Private so that the only instance is the one held by StaticInstanceHelper.
     */
    private MethodFactory()
    {
       
    }

    static public MethodFactory getInstance()
    { 
        // The holder class is initialized on the first call, so the JVM's class initialization
        // creates exactly one instance, lazily and under its own locking.
        return StaticInstanceHelper.theInstance;
    }
    
    static public boolean showCorrelatedMethods()
    {
        return _showCorrelatedMethods;
    }
    
    /**
     * Takes effect for every later createMethods call, whoever makes it.
     */
    static public void setShowCorrelatedMethods(boolean show)
    {
        _showCorrelatedMethods = show;
    }
    
    /**
     * Flattens the per-element results into one list in input order; each element must be a
     * ClassInstanceData or the cast fails, and a null list gives an empty list.
     */
    public List createMethods(String host, String jvmid, List classInstanceDataList)
    {
        List methods = new ArrayList();
        ClassInstanceData classData;
        if (classInstanceDataList != null)
        {
            for (Iterator idata = classInstanceDataList.iterator(); idata.hasNext();)
            {
                classData = (ClassInstanceData)idata.next();
                methods.addAll(createMethods(host, jvmid, classData));
            }
        }
        return methods;
    }
    
    /**
     * Chooses whose client type to report: the LOGGING one when logging is enabled, else the
     * CORRELATION one when correlation is enabled, else the LOGGING one read first even though it
     * is disabled; a null client type becomes the empty string.
     */
    private String getCalleeLastChangedBy(InstrumentedClassInstanceData data, int methodNumber)
    {
        ClientType methodClientType = data.getClientTypeOfConditional(methodNumber, CalleeConditionalType.LOGGING); 
        
        if (data.isConditionalEnabled(methodNumber, CalleeConditionalType.LOGGING))
        {
            methodClientType = data.getClientTypeOfConditional(methodNumber, CalleeConditionalType.LOGGING);
        }
        else if (data.isConditionalEnabled(methodNumber, CalleeConditionalType.CORRELATION))
        {
            methodClientType = data.getClientTypeOfConditional(methodNumber, CalleeConditionalType.CORRELATION);
            // Writes the chosen client name to standard error on this branch only.
            System.err.println("methodClientType: "+(methodClientType == null ? null : methodClientType.name));
        }
        
        String changedby = methodClientType==null ? NULL_CHANGED_BY : methodClientType.name;

        return changedby;
    }
    
    /**
     * Scans the method's instrumentation set for the first FixedCaller or ConditionalCaller whose
     * getCallee equals this caller index and takes the type from its logger descriptor; other
     * entries are ignored, and CUSTOM is returned if none match.
     */
    private String getCallerInvocationType(InstrumentedClassInstanceData data, int methodNumber, int caller )
    {
        String invocationType = INVOCATION_TYPE_CUSTOM;
        
        for (Iterator methodInstrumentationIter = data.getInstrumentationSet(methodNumber).iterator(); methodInstrumentationIter.hasNext();)
        {
            Instrumentation inst = (Instrumentation)methodInstrumentationIter.next();
            if (inst instanceof FixedCaller)
            {
                if (((FixedCaller)inst).getCallee() == caller)
                {
                    invocationType = getInvocationType(((FixedCaller)inst).getLoggerDescriptor());
                    break;
                }
            }
            else if (inst instanceof ConditionalCaller)
            {
                if (((ConditionalCaller)inst).getCallee() == caller)
                {
                    invocationType = getInvocationType(((ConditionalCaller)inst).getLoggerDescriptor());
                    break;
                }
            }
        }
        
        return invocationType;
    }

    /**
     * Only the LOGGING conditional of the caller slot is consulted; a missing client type gives
     * the empty string.
     */
    private String getCallerLastChangedBy(InstrumentedClassInstanceData data, int methodNumber, int caller)
    {
        ClientType calleeClientType = data.getClientTypeOfConditional(methodNumber, caller, CallerConditionalType.LOGGING);
        String changedby = calleeClientType==null? NULL_CHANGED_BY : calleeClientType.name;
        
        return changedby;
    }
    
    /**
     * Prefers the descriptor's explicit invocation type and falls back to the name of its logger
     * type.
     */
    private String getInvocationType(LoggerDescriptor descriptor)
    {
        String invocationType = descriptor.getInvocationType();

        if (invocationType == null)
        {
            invocationType = descriptor.getLoggerType().name;
        }
        
        return invocationType;
    }
    
    /**
     * Returns the type of the first Callee that yields a non-null value from its invocation type
     * or its logger type name. A Survey met before that resets the result to CUSTOM, but the scan
     * goes on. A Callee that yields null leaves null, which the final check turns into CUSTOM.
     * Example: the set [Survey, Callee with type null and logger name X] gives X.
     */
    private String getInvocationType(InstrumentedClassInstanceData data, int method)
    {
        String invocationType = INVOCATION_TYPE_CUSTOM;
        
        for (Iterator methodInstrumentationIter = data.getInstrumentationSet(method).iterator(); methodInstrumentationIter.hasNext();)
        {
            Instrumentation inst = (Instrumentation)methodInstrumentationIter.next();
            if (inst instanceof Callee)
            {
                Callee callee = (Callee)inst;
                invocationType = callee.getInvocationType();

                if (invocationType == null)
                {
                    invocationType = callee.getLoggerType().name;
                }
                
                if (invocationType != null)
                {
                    break;
                }
            }
            else if (inst instanceof Survey)
            {
                invocationType = INVOCATION_TYPE_CUSTOM;
            }
        }

        if (invocationType == null)
        {            
            invocationType = INVOCATION_TYPE_CUSTOM;
        }
        
        return invocationType;
    }

    /**
     * Produces exactly getMethodCount entries. The instrumented or plain path is chosen by whether
     * getInstrumentedClassInstanceData is null, a check repeated on each iteration. A null
     * argument gives an empty list.
     */
    private List createMethods(String host, String jvmid, ClassInstanceData data)
    {
        List methods = new ArrayList();
        if (data != null)
        {
            int methodCount = data.getMethodCount();
            for (int method = 0; method < methodCount; method++)
            {
                if (data.getInstrumentedClassInstanceData() != null)
                {
                    methods.add(processInstrumentedClassInstanceData(host, jvmid, data, method));
                }
                else
                {
                    methods.add(processClassInstanceData(host, jvmid, data, method));
                }
            }
        }
        return methods;
    }
    
    /**
     * Either LOGGING or CORRELATION being enabled counts as enabled.
     */
    private boolean determineIsCalleeEnabled(InstrumentedClassInstanceData data, int methodNumber)
    {
        return data.isConditionalEnabled(methodNumber, CalleeConditionalType.LOGGING) 
                    || data.isConditionalEnabled(methodNumber, CalleeConditionalType.CORRELATION);
    }

    /**
     * True only when the set holds at least one Callee and the class data reports a metrics class
     * count above zero; without a Callee the count is never checked.
     */
    private boolean determineIsCalleeInstrumentationMutable(InstrumentedClassInstanceData data, int methodNumber)
    {
        boolean mutable = false;
        
        for (Iterator methodInstrumentationIter = data.getInstrumentationSet(methodNumber).iterator(); methodInstrumentationIter.hasNext();)
        {
            Instrumentation inst = (Instrumentation)methodInstrumentationIter.next();
            if (inst instanceof Callee)
            {
                if (data.getMetricsClassCount() > 0)
                {
                    mutable = true;
                    break;
                }
            }
        }

        return mutable;
    }
    
    /**
     * The argument order is caller before method, unlike the other helpers; processChild passes
     * the arguments in this order.
     */
    private boolean determineIsCallerEnabled(InstrumentedClassInstanceData data, int caller, int method)
    {
        return data.isConditionalEnabled(method, caller, CallerConditionalType.LOGGING);
    }

    /**
     * Only a ConditionalCaller aimed at this caller index can make caller instrumentation mutable,
     * and only while the metrics class count is positive; FixedCaller and SurveyCaller entries
     * never do.
     */
    private boolean determineIsCallerInstrumentationMutable(InstrumentedClassInstanceData data, int methodNumber, int caller)
    {
        boolean mutable = false;
        
        for (Iterator methodInstrumentationIter = data.getInstrumentationSet(methodNumber).iterator(); methodInstrumentationIter.hasNext();)
        {
            Instrumentation inst = (Instrumentation)methodInstrumentationIter.next();
            if (inst instanceof ConditionalCaller)
            {
                if (((ConditionalCaller)inst).getCallee() == caller)
                {
                    if (data.getMetricsClassCount() > 0)
                    {
                        mutable = true;
                        break;
                    }
                }
            }
        }
        
        return mutable;
    }

    /**
     * True as soon as any entry reports InstrumentationType.SURVEY; an empty set gives false.
     */
    private boolean determineIsCalleeSurveyEnabled(InstrumentationSet iset)
    {
        Iterator iter = iset.iterator();
        while (iter.hasNext())
        {
            Instrumentation instrumentation = (Instrumentation) iter.next();
            InstrumentationType instrumentationType = instrumentation.getInstrumentationType();

            if (InstrumentationType.SURVEY.equals(instrumentationType))
                return true;
        }
        
        return false;
    }

    /**
     * Returns null for indirect caller slots, where getIndirectCaller is not -1, so the caller
     * loop adds no CallerData for them and leaves their time out of the work time. For a direct
     * slot it resolves the caller's Method through Method.getMethod to get its unique id. It then
     * fills a CallerData from the slot's accumulators, its LOGGING conditional and the
     * instrumentation set. The survey lookup below indexes instrumentationSet by caller.
     */
    private CallerData processChild(String host, String jvmid, InstrumentedClassInstanceData data, int methodNumber, int caller, HashMap corellationMap, boolean[][] instrumentationSet)
    {
        if (data.getIndirectCaller(methodNumber, caller) != -1)
        {
            return null;
        }
        
        String className = data.getClassName(methodNumber, caller);
        String methodName = data.getMethodName(methodNumber, caller);
        String signature = data.getSignature(methodNumber, caller);
        long callerInvokedCount = data.getAccumulator(methodNumber, caller, CallerAccumulatorType.INVOCATION_COUNT);
        long callerResonseTime = data.getAccumulator(methodNumber, caller, CallerAccumulatorType.EXECUTION_TIME);
        boolean callerEnabled = determineIsCallerEnabled(data, caller, methodNumber);
        String callerChangedby = getCallerLastChangedBy(data, methodNumber, caller);
        String callerInvocationType = getCallerInvocationType(data, methodNumber, caller);
        boolean callerInstrumentationIsMutable = determineIsCallerInstrumentationMutable(data, methodNumber, caller);

        // Records this caller's type among the known types for this host and JVM.
        IxpStaticServices.getInstance().addToKnownInstrumentationTypes(host, jvmid, callerInvocationType);
        
        Method callerMethod = Method.getMethod(host, jvmid, className, methodName, signature);
        CallerData callerData = new CallerData();
        callerData.setCallerMethodId(callerMethod.getUniqueId());
        callerData.setChangedBy(callerChangedby);
        callerData.setEnabled(callerEnabled);
        callerData.setInvocationCount(callerInvokedCount);
        callerData.setResponseTime(callerResonseTime);
        callerData.setInstrumentationType(callerInvocationType);
        callerData.setInstrumentationMutable(callerInstrumentationIsMutable);
        // The survey flag comes from the precomputed table instead of another scan of the set.
        callerData.setSurveyEnabled(instrumentationSet[ID_SURVEY_CALLER_IDX][caller]);
        
        if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) 
         trace.log(
            TraceLevel.VERBOSE,
            "  processChild ("+
            format_num_string(3,caller)+","+
            format_num_string(3,data.getIndirectCaller(methodNumber, caller))+") ="+
            className+"."+methodName+
            " Set="+callerChangedby+
            " ID="+callerData.getCallerMethodId()+
            " cnt="+callerInvokedCount+
            " INmethodNumber="+methodNumber+
            " INcaller="+caller+
            " IndirectCallerIdx="+data.getIndirectCaller(methodNumber, caller)+
            " Conditional?="+(instrumentationSet == null ? "?" : ""+instrumentationSet[ID_CONDITIONAL_CALLER_SIDE_IDX][caller]).trim()+
            " Survey?="+(instrumentationSet == null ? "?" : ""+instrumentationSet[ID_SURVEY_CALLER_IDX][caller]).trim()+
            " Fixed?"+(instrumentationSet == null ? "?" : ""+instrumentationSet[ID_FIXED_CALLER_SIDE_IDX][caller]).trim()
        );
        
        //correlated method processing
        ArrayList correlatedMethods = (ArrayList)corellationMap.get(new Integer(caller));
        // Indirect slots whose getIndirectCaller pointed at this caller index were grouped under
        // it. Each entry is unpacked into the local data, methodNumber and caller variables after
        // their values were already copied into callerData, so this loop only feeds the trace and
        // changes nothing returned.
        if(correlatedMethods != null && showCorrelatedMethods())
        {
            for (int i=0; i<correlatedMethods.size(); i++)
            {
                Object[] cdata = (Object[])correlatedMethods.get(i);
                if(cdata != null)
                {
                    data = (InstrumentedClassInstanceData)cdata[ID_CLASSDATA_IDX];
                    methodNumber = ((Integer)cdata[ID_METHOD_IDX]).intValue();
                    caller = ((Integer)cdata[ID_CALLER_IDX]).intValue();
  
                    className = data.getClassName(methodNumber, caller);
                    methodName = data.getMethodName(methodNumber, caller);
                    signature = data.getSignature(methodNumber, caller);
                    callerChangedby = getCallerLastChangedBy(data, methodNumber, caller);
                    callerInvokedCount = data.getAccumulator(methodNumber, caller, CallerAccumulatorType.INVOCATION_COUNT);

                    if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) 
                    trace.log(
                       TraceLevel.VERBOSE,
                       "    processCorel ("+
                        format_num_string(3,caller)+","+
                        format_num_string(3,data.getIndirectCaller(methodNumber, caller))+") ="+
                       className+"."+methodName+
                       " Set="+callerChangedby+
                       " ID="+callerData.getCallerMethodId()+
                       " cnt="+callerInvokedCount+
                       " INmethodNumber="+methodNumber+
                       " INcaller="+caller+
                       " IndirectCallerIdx="+data.getIndirectCaller(methodNumber, caller)+
                       " Conditional?="+(instrumentationSet == null ? "?" : ""+instrumentationSet[ID_CONDITIONAL_CALLER_SIDE_IDX][caller]).trim()+
                       " Survey?="+(instrumentationSet == null ? "?" : ""+instrumentationSet[ID_SURVEY_CALLER_IDX][caller]).trim()+
                       " Fixed?"+(instrumentationSet == null ? "?" : ""+instrumentationSet[ID_FIXED_CALLER_SIDE_IDX][caller]).trim()
                   );
                }
            }
        }

        return callerData;
    }
    /**
     * Left-pads number with zeros and keeps its last digits characters. Example with digits 3: 7
     * becomes "0007" and then "007", while 1234 becomes "0001234" and then "234".
     */
    private  String format_num_string(int digits, int number)
    {
        String result = "";
        
        for (int i=0; i<digits; i++)
            result = result + "0";
        
        result = result + number;
        
        return result.substring(result.length()-digits,result.length());
    }
    /**
     * Used for classes without instrumented data, so the Method gets no callee or caller data
     * here.
     */
    private Method processClassInstanceData(String host, String jvmid, ClassInstanceData data, int methodNumber)
    {
        String className = data.getClassName();
        String methodName = data.getMethodName(methodNumber);
        String signature = data.getSignature(methodNumber);

        Method method = Method.getMethod(host, jvmid, className, methodName, signature);
        if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE))
            trace.log(TraceLevel.VERBOSE, "processClassInstanceData = " + className + "." + methodName);
        return method;
    }

    /**
     * Builds the callee summary before the caller entries because work time is the callee response
     * time minus the summed response time of the direct callers. Example: a callee time of 100
     * with direct callers taking 30 and 20 gives a work time of 50.
     */
    private Method processInstrumentedClassInstanceData(String host, String jvmid, ClassInstanceData classData, int methodNumber)
    {

        InstrumentedClassInstanceData data = classData.getInstrumentedClassInstanceData();
        InstrumentationSet iset = data.getInstrumentationSet(methodNumber);
        // Computed once per method and shared by every processChild call for its caller slots.
        boolean[][] instrumentationSet = getDataCollectionInfo(iset, data, methodNumber);

        String className = classData.getClassName();
        String methodName = classData.getMethodName(methodNumber);
        String signature = classData.getSignature(methodNumber);

        Method method = Method.getMethod(host, jvmid, className, methodName, signature);

        String calleeInvocationType = getInvocationType(data, methodNumber);
        boolean calleeInstrumentationMutable = determineIsCalleeInstrumentationMutable(data, methodNumber);
        long calleeMethodInvocationCount = data.getAccumulator(methodNumber, CalleeAccumulatorType.INVOCATION_COUNT);
        long calleeMethodExecutionTime = data.getAccumulator(methodNumber, CalleeAccumulatorType.EXECUTION_TIME);
        String changedby = getCalleeLastChangedBy(data, methodNumber);
        boolean isCalleeEnabled = determineIsCalleeEnabled(data, methodNumber);
        boolean isCalleeSurveyEnabled = determineIsCalleeSurveyEnabled(iset);

        CalleeData callee = new CalleeData();
        callee.setInvocationType(calleeInvocationType);
        callee.setInvocationCount(calleeMethodInvocationCount);
        callee.setResponseTime(calleeMethodExecutionTime);
        callee.setChangedBy(changedby);
        callee.setEnabled(isCalleeEnabled);
        callee.setSurveyEnabled(isCalleeSurveyEnabled);
        callee.setInstrumentationType(calleeInvocationType);
        callee.setInstrumentationMutable(calleeInstrumentationMutable);

        // Although read from getCalleeCount, this is the number of caller slots that both loops
        // below walk.
        int callerCount = data.getCalleeCount(methodNumber);
        long cumulativeChildResponseTime = 0L;
        if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE))
        {
            trace.log(
                    TraceLevel.VERBOSE, 
                    "processInstrumentedClassInstanceData = " + 
                        className + "." + methodName + " " + 
                        changedby+" meth#"+
                        methodNumber+" #invocations"+
                        methodNumber
                    );
            
            // Dumps each instrumentation entry, only while VERBOSE tracing is on.
            printDataCollectionInfo(iset);
        }

        // Maps an indirect target index to the list of Object[3] entries for the slots pointing at
        // it. This first loop must finish before any processChild call, so that each direct slot
        // sees all of its correlated entries.
        HashMap corellationMap = new HashMap();
        for (int caller = 0; caller < callerCount; caller++)
        {
            // With correlation display off, the map stays empty.
            if (!showCorrelatedMethods())
                break;
            int callerIdx = data.getIndirectCaller(methodNumber, caller);
            if (callerIdx != -1)
            {
                Integer key = new Integer(callerIdx);
                ArrayList methods = (ArrayList)corellationMap.get(key);
                if (methods == null)
                {
                    methods = new ArrayList();
                    corellationMap.put(key, methods);
                }
                Object[] cdata = new Object[3];
                cdata[ID_CALLER_IDX] = new Integer(caller);
                cdata[ID_METHOD_IDX] = new Integer(methodNumber);
                cdata[ID_CLASSDATA_IDX] = data; 
                methods.add(cdata);
            }
        }
        
        // Indirect slots return null and are skipped, so their response time is not subtracted.
        for (int caller = 0; caller < callerCount; caller++)
        {
            CallerData child = processChild(host, jvmid, data, methodNumber, caller, corellationMap, instrumentationSet);
            if (child != null)
            {
                method.addCallerData(child);
                cumulativeChildResponseTime += child.getResponseTime();
            }
        }
        // Goes negative when the summed caller time exceeds the callee's own response time.
        callee.setWorkTime(callee.getResponseTime() - cumulativeChildResponseTime);
        method.setCallee(callee);
        // Registered only after all caller types for this method.
        IxpStaticServices.getInstance().addToKnownInstrumentationTypes(host, jvmid, calleeInvocationType);
        return method;
    }

    /**
     * Returns null when either argument is null. Otherwise each getCallee value must lie in
     * 0..getCalleeCount-1, or the array store throws. A slot ends up marked in several rows when
     * several kinds of caller instrumentation target it.
     */
    boolean[][] getDataCollectionInfo(InstrumentationSet inset, InstrumentedClassInstanceData data, int methodNumber)
    {
        if (inset == null || data == null)
            return null;
        
        boolean[][] idata = new boolean[3][data.getCalleeCount(methodNumber)];
        for (Iterator iset = inset.iterator(); iset.hasNext();)
        {
            Instrumentation i = (Instrumentation)iset.next();
            i.getInstrumentationType();
            // ConditionalCaller is tested before SurveyCaller and FixedCaller, so an object
            // matching more than one type is marked only in the first matching row.
            if (i instanceof ConditionalCaller)
            {
                idata[ID_CONDITIONAL_CALLER_SIDE_IDX][((Caller)i).getCallee()] = true;
            }
            else if (i instanceof SurveyCaller)
            {
                idata[ID_SURVEY_CALLER_IDX][((Caller)i).getCallee()] = true;
            }
            else if (i instanceof FixedCaller)
            {
                idata[ID_FIXED_CALLER_SIDE_IDX][((Caller)i).getCallee()] = true;
            }

        }
        
        return idata;
    }
    /**
     * Logs without its own level check; processInstrumentedClassInstanceData calls it only inside
     * a VERBOSE check.
     */
    void printDataCollectionInfo(InstrumentationSet inset)
    {
        if (inset == null)
            return;
        
        for (Iterator iset = inset.iterator(); iset.hasNext();)
        {
            Instrumentation i = (Instrumentation)iset.next();
            InstrumentationType it = i.getInstrumentationType();
            
            trace.log(TraceLevel.VERBOSE, "  printDataCollectionInfo = " + i +" , "+ it);
        }
        
    }
    
    /**
     * Turns a ClassNotFoundException into an unchecked NoClassDefFoundError that keeps the
     * original exception as its cause.
     */
    static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
        
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
    
    static Class methodFactoryClass;
    /**
     * methodFactoryClass is still null during static initialization, so the class is looked up by
     * name and cached in that field before the Trace is fetched.
     */
    private static Trace trace = Trace.getInstance(methodFactoryClass != null ? methodFactoryClass : (methodFactoryClass = loadClass("com.sydalia.javaperf.ixp.service.MethodFactory")));
    
    /**
     * Holder whose static block runs on first access to theInstance, so the singleton is created
     * lazily.
     */
    private static class StaticInstanceHelper
    {
        static MethodFactory theInstance;
        
        static 
        {
	theInstance = new MethodFactory();
        }
    }
}
