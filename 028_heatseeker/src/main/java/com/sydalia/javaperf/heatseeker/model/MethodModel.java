/*
 * MethodModel holds what is known about one method of a ClassModel: its modifier bits, bytecode
 * counts and profiling counters, a map of its outgoing invocations keyed by callee MethodModel,
 * and a set of the invocations that call it. Counters arrive through setters as accumulated and
 * change values. The figures shown to the user (invocation count, execution time, data collection
 * figures, work time, average response time) are derived lazily by update() and cached until
 * setChanged() clears the valid flag. When a baseModel is set, each derived counter is this
 * model's accumulated value minus the base's accumulated value. Correlated invocations get
 * synthetic callee models whose name carries a " <callee #n>" suffix. getValue and setValue expose
 * the fields to the console by numeric column id.
 */
package com.sydalia.javaperf.heatseeker.model;

import com.sydalia.javaperf.heatseeker.console.DataObject;
import com.sydalia.javaperf.runtime.ClientType;
import com.sydalia.javaperf.runtime.InstrumentedClassInstanceData;

import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Implementing EmbeddedCollection.Element lets instances sit in embedded collections, with their
 * per-collection links kept in the links array below.
 */
public final class MethodModel
        extends DataObject
        implements EmbeddedCollection.Element
{
   //
   // Constants
   //

   private static final long serialVersionUID = 1;

   /**
    *
    * Marks the start and end of the callee index appended to the method name of a correlated invocation callee.
    */
   public static final String CORRELATED_INVOCATION_CALLEE_STRING_IDENTIFIER_BEGIN = " <callee #";
   public static final String CORRELATED_INVOCATION_CALLEE_STRING_IDENTIFIER_END = ">";

   //
   // Instance data
   //

   private ClassModel classModel;
   private String methodName;
   private String signature;
   /**
    * Computed once in the constructor from class model, method name and signature, the same three
    * parts that matches() compares, so equal models share a hash value.
    */
   private final int hashCode;
   private int modifiers;
   private boolean instrumented;
   private int instructionCount;
   private int monitorEnterInstructionCount;
   private int invokeCount;
   private int branchCount;
   private int backwardBranchCount;

   /**
    * Maps callee MethodModel to MethodInvocationModel, so lookups depend on equals/hashCode. A
    * freshly built MethodModel with the same class, name and signature finds an existing entry.
    */
   private Map methodInvocationModels;
   {
      methodInvocationModels = new HashMap();
   }
   /**
    * Each counter comes as a change/accumulated pair set from outside; only the accumulated half
    * feeds update(), while the change half is stored and shown as is.
    */
   private long invocationCountChange;
   private long invocationCountAccumulated;
   private long executionTimeChange;
   private long executionTimeAccumulated;
   private long dataCollectionTimeChange;
   private long dataCollectionTimeAccumulated;
   private long dataCollectionCountChange;
   private long dataCollectionCountAccumulated;

   /**
    *
    * The method through which this method is reached indirectly, or null.
    */
   private MethodModel indirectCallerModel;

   /**
    *
    * Handle of the embedded collection holding the indirect callee models of this method.
    */
   private static final int indirectCalleeModelsHandle = EmbeddedCollection.getHandle(MethodModel.class);

   /**
    * The handle is static, so every MethodModel's indirect-callee collection uses the same link
    * slot in its elements.
    */
   private EmbeddedCollection indirectCalleeModels = new EmbeddedCollection(indirectCalleeModelsHandle);

   /**
    * Invocations owned by other methods whose callee is this model; filled when a caller creates
    * an invocation through getMethodInvocationModel(callee, true).
    */
   private Set callerMethodInvocationModels;
   {
      callerMethodInvocationModels = new HashSet();
   }
   private double executionTimePct;
   private double workTimePct;
   private boolean correlationEnabled;
   private ClientType correlationClientType;
   private boolean loggingEnabled;
   private ClientType loggingClientType;
   private Set instrumentation;
   /**
    * Cache flag for the derived transient fields below; being transient, it is false after
    * deserialization, so the first read recomputes everything.
    */
   private transient boolean valid;
   private transient long invocationCount;
   private transient long executionTime;
   private transient long dataCollectionTime;
   private transient long dataCollectionCount;
   private transient long workTime;
   // workTimeVisible and totalMethodInvocationExecutionTimeVisible leave out the execution time of hidden invocations
   private transient long workTimeVisible;
   private transient double averageResponseTime;
   private transient long totalMethodInvocationExecutionTime;
   private transient long totalMethodInvocationExecutionTimeVisible;
   /**
    * When non-null, update() reports counters as differences against this model's accumulated
    * values.
    */
   private transient MethodModel baseModel;
   private transient InstrumentedClassInstanceData instrumentedClassInstanceData;
   private transient int indexInInstrumentedClassInstanceData;
   private EmbeddedCollection.Element[] links;


   //
   // Constructors
   //

   public MethodModel(ClassModel classModel,
                      String methodName,
                      String signature)
   {
      this.classModel = classModel;
      this.methodName = methodName;
      this.signature = signature;

      // classModel, methodName and signature must all be non-null here, since each is
      // dereferenced; setChanged also relies on classModel.
      hashCode = classModel.hashCode() ^ methodName.hashCode() ^ signature.hashCode();
   }


   //
   // Public methods
   //

   //
   // Overrides java.lang.Object
   //

   public int hashCode()
   {
      return hashCode;
   }

   public boolean equals(Object that)
   {
      if (that instanceof MethodModel) {
         // Routes to the typed overload so MethodModel arguments are compared by class, name and
         // signature rather than by identity.
         return equals((MethodModel)that);
      } else {
         return super.equals(that);
      }
   }

   public boolean equals(MethodModel that)
   {
      if (that == this) {
         return true;
      } else if (that == null) {
         return false;
      } else {
         return matches(that);
      }
   }

   /**
    * that must be non-null; equals(MethodModel) screens null before calling this. Class models
    * match when they are the same reference or equal.
    */
   public boolean matches(MethodModel that)
   {
      if (classModel == that.classModel || (classModel != null && classModel.equals(that.classModel))) {
         return matches(that.methodName, that.signature);
      } else {
         return false;
      }
   }

   public boolean matches(String methodName,
                          String signature)
   {
      // The reference test lets two null names with two null signatures match. A null name with
      // equal but distinct signature strings fails: the first test fails on the signature
      // references and the second on the null name.
      if (this.methodName == methodName && this.signature == signature) {
         return true;
      } else if (this.methodName != null && this.methodName.equals(methodName)) {
         if (this.signature != null && this.signature.equals(signature)) {
            return true;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }


   //
   // Accessing methods
   //

   public ClassModel getClassModel()
   {
      return classModel;
   }

   public String getClassName()
   {
      return classModel.getClassName();
   }

   public String getMethodName()
   {
      return methodName;
   }

   public String getSignature()
   {
      return signature;
   }

   public int getModifiers()
   {
      return modifiers;
   }

   public void setModifiers(int modifiers)
   {
      // Every modifier setter funnels through here, so each change clears the cached derived
      // values.
      this.modifiers = modifiers;
      setChanged();
   }

   public boolean isAbstract()
   {
      return Modifier.isAbstract(modifiers);
   }

   public void setAbstract(boolean state)
   {
      // Clears the bit, then ORs it back if requested. For example, modifiers 0x401 (public
      // abstract) with setAbstract(false) gives 0x401 & ~0x400 = 0x001, leaving only public. The
      // other setters below use the same pattern.
      setModifiers((modifiers & ~Modifier.ABSTRACT) |(state ?Modifier.ABSTRACT : 0));
   }

   public boolean isFinal()
   {
      return Modifier.isFinal(modifiers);
   }

   public void setFinal(boolean state)
   {
      setModifiers((modifiers & ~Modifier.FINAL) |(state ?Modifier.FINAL : 0));
   }

   public boolean isNative()
   {
      return Modifier.isNative(modifiers);
   }

   public void setNative(boolean state)
   {
      setModifiers((modifiers & ~Modifier.NATIVE) |(state ?Modifier.NATIVE : 0));
   }

   public boolean isPrivate()
   {
      return Modifier.isPrivate(modifiers);
   }

   public void setPrivate(boolean state)
   {
      setModifiers((modifiers & ~Modifier.PRIVATE) |(state ?Modifier.PRIVATE : 0));
   }

   public boolean isProtected()
   {
      return Modifier.isProtected(modifiers);
   }

   public void setProtected(boolean state)
   {
      setModifiers((modifiers & ~Modifier.PROTECTED) |
                   (state ?Modifier.PROTECTED : 0));
   }

   public boolean isPublic()
   {
      return Modifier.isPublic(modifiers);
   }

   public void setPublic(boolean state)
   {
      setModifiers((modifiers & ~Modifier.PUBLIC) | (state ?Modifier.PUBLIC : 0));
   }

   public boolean isStatic()
   {
      return Modifier.isStatic(modifiers);
   }

   public void setStatic(boolean state)
   {
      setModifiers((modifiers & ~Modifier.STATIC) | (state ?Modifier.STATIC : 0));
   }

   public boolean isStrict()
   {
      return Modifier.isStrict(modifiers);
   }

   public void setStrict(boolean state)
   {
      setModifiers((modifiers & ~Modifier.STRICT) | (state ?Modifier.STRICT : 0));
   }

   public boolean isSynchronized()
   {
      return Modifier.isSynchronized(modifiers);
   }

   public void setSynchronized(boolean state)
   {
      setModifiers((modifiers & ~Modifier.SYNCHRONIZED) |
                   (state ?Modifier.SYNCHRONIZED : 0));
   }

   public boolean isInstrumented()
   {
      return instrumented;
   }

   public void setInstrumented(boolean instrumented)
   {
      this.instrumented = instrumented;
      setChanged();
   }

   public int getInstructionCount()
   {
      return instructionCount;
   }

   public void setInstructionCount(int instructionCount)
   {
      this.instructionCount = instructionCount;
      setChanged();
   }

   public int getMonitorEnterInstructionCount()
   {
      return monitorEnterInstructionCount;
   }

   public void setMonitorEnterInstructionCount(int monitorEnterInstructionCount)
   {
      this.monitorEnterInstructionCount = monitorEnterInstructionCount;
      setChanged();
   }

   public int getInvokeCount()
   {
      return invokeCount;
   }

   public void setInvokeCount(int invokeCount)
   {
      this.invokeCount = invokeCount;
      setChanged();
   }

   public int getBranchCount()
   {
      return branchCount;
   }

   public void setBranchCount(int branchCount)
   {
      this.branchCount = branchCount;
      setChanged();
   }

   public int getBackwardBranchCount()
   {
      return backwardBranchCount;
   }

   public void setBackwardBranchCount(int branchCount)
   {
      backwardBranchCount = branchCount;
      setChanged();
   }

   public Collection getMethodInvocationModels()
   {
      // Returns the map's live values view in HashMap order, not creation order.
      return methodInvocationModels.values();
   }

   public MethodInvocationModel getMethodInvocationModel(MethodModel calleeMethodModel)
   {
      return getMethodInvocationModel(calleeMethodModel, false);
   }

   /**
    * Looks up the invocation to calleeMethodModel. With add true and no entry, it creates one
    * whose index is the current map size, so invocations are numbered 0, 1, 2 in creation order.
    * It then registers the invocation in the callee's caller set and marks this model changed. An
    * existing entry is returned without side effects.
    */
   public MethodInvocationModel getMethodInvocationModel(MethodModel calleeMethodModel, boolean add)
   {
      MethodInvocationModel methodInvocationModel = (MethodInvocationModel)methodInvocationModels.get(calleeMethodModel);

      if (methodInvocationModel == null && add) {
         methodInvocationModel = new MethodInvocationModel(this, calleeMethodModel, methodInvocationModels.size());
         methodInvocationModels.put(calleeMethodModel, methodInvocationModel);

         calleeMethodModel.addCallerMethodInvocationModel(methodInvocationModel);

         setChanged();
         return methodInvocationModel;
      }
      else {
         return methodInvocationModel;
      }
   }

   /**
    * Strips the correlated-callee suffix, so "process <callee #2>" becomes "process". A null name
    * yields "", and a marker at position 0 is left in place because idx must be positive.
    */
   public static String removeCalleefromMethodName(String name)
   {
      if (name == null) return "";
      int idx = name.indexOf(CORRELATED_INVOCATION_CALLEE_STRING_IDENTIFIER_BEGIN);
      if (idx > 0) {
         name = name.substring(0, idx);
      }

      return name;
   }

   /**
    * Finds or creates the correlated invocation from this method to calleeMethodModel for the
    * given indirect caller index. A new one is tagged with the real caller invocation, the plain
    * callee as its virtual callee, and call type CORRELATION. Unlike the two-argument lookup, it
    * does not add the invocation to any callee's caller set.
    */
   public MethodInvocationModel getMethodInvocationModel(ClassModel calleeClassModel,
                                                         MethodModel methodModel,
                                                         MethodModel calleeMethodModel,
                                                         MethodInvocationModel realCallerMethodModel,
                                                         int indirectCallerIdx,
                                                         boolean add)
   {
      MethodInvocationModel methodInvocationModel = null;

      // Builds a synthetic callee key each call. Callee name "process" with indirectCallerIdx 2
      // gives "process <callee #2>", placed under calleeClassModel with the original signature.
      MethodModel NEWcalleeMethodModel = new MethodModel(calleeClassModel,
                                 calleeMethodModel.getMethodName()+CORRELATED_INVOCATION_CALLEE_STRING_IDENTIFIER_BEGIN+indirectCallerIdx+
                                 CORRELATED_INVOCATION_CALLEE_STRING_IDENTIFIER_END,
                                 calleeMethodModel.getSignature());


      // Because the synthetic key compares by class, name and signature, a repeat call with the
      // same index finds the invocation created earlier.
      methodInvocationModel = getMethodInvocationModel(NEWcalleeMethodModel, false);
      // If an invocation from this caller to the correlated callee already exists, just return it

      if (methodInvocationModel != null) {
         return methodInvocationModel;
      }

      // Otherwise create a new invocation

      methodInvocationModel = new MethodInvocationModel(this, NEWcalleeMethodModel, methodInvocationModels.size());
      methodInvocationModels.put(NEWcalleeMethodModel, methodInvocationModel);
      methodInvocationModel.setIndirectCallerModel(realCallerMethodModel);
      methodInvocationModel.setVirtualCalleeModel(calleeMethodModel);
      methodInvocationModel.setCallType(CallType.CORRELATION);
      setChanged();
      return methodInvocationModel;
   }

   /**
    * Linear scan for the first invocation whose getCallee() equals callee, in HashMap iteration
    * order. The loop condition stops at the first hit, and null comes back when nothing matches.
    */
   public MethodInvocationModel getMethodInvocationModel(int callee)
   {
      Iterator i;
      MethodInvocationModel methodInvocationModel;

      methodInvocationModel = null;
      for (i = methodInvocationModels.values().iterator(); methodInvocationModel == null && i.hasNext(); ) {
         MethodInvocationModel next = (MethodInvocationModel)i.next();

         if (next.getCallee() == callee) {
            methodInvocationModel = next;
         }
      }

      return methodInvocationModel;
   }

   public long getInvocationCount()
   {
      // Getters of derived values call update() first, so they reflect the latest accumulated and
      // base values.
      update();

      return invocationCount;
   }

   public long getInvocationCountChange()
   {
      return invocationCountChange;
   }

   public void setInvocationCountChange(long invocationCount)
   {
      // Only stored; update() does not use change values.
      invocationCountChange = invocationCount;
      setChanged();
   }

   public long getAccumulatedInvocationCount()
   {
      return invocationCountAccumulated;
   }

   public void setAccumulatedInvocationCount(long invocationCount)
   {
      invocationCountAccumulated = invocationCount;
      setChanged();
   }

   public long getExecutionTime()
   {
      update();

      return executionTime;
   }

   public long getExecutionTimeChange()
   {
      return executionTimeChange;
   }

   public void setExecutionTimeChange(long executionTime)
   {
      executionTimeChange = executionTime;
      setChanged();
   }

   public long getAccumulatedExecutionTime()
   {
      return executionTimeAccumulated;
   }

   public void setAccumulatedExecutionTime(long executionTime)
   {
      executionTimeAccumulated = executionTime;
      setChanged();
   }

   public long getDataCollectionTime()
   {
      update();

      return dataCollectionTime;
   }

   public long getDataCollectionTimeChange()
   {
      return dataCollectionTimeChange;
   }

   public void setDataCollectionTimeChange(long dataCollectionTime)
   {
      dataCollectionTimeChange = dataCollectionTime;
      setChanged();
   }

   public long getAccumulatedDataCollectionTime()
   {
      return dataCollectionTimeAccumulated;
   }

   public void setAccumulatedDataCollectionTime(long dataCollectionTime)
   {
      dataCollectionTimeAccumulated = dataCollectionTime;
      setChanged();
   }

   public long getDataCollectionCount()
   {
      update();

      return dataCollectionCount;
   }

   public long getDataCollectionCountChange()
   {
      return dataCollectionCountChange;
   }

   public void setDataCollectionCountChange(long dataCollectionCount)
   {
      dataCollectionCountChange = dataCollectionCount;
      setChanged();
   }

   public long getAccumulatedDataCollectionCount()
   {
      return dataCollectionCountAccumulated;
   }

   public void setAccumulatedDataCollectionCount(long dataCollectionCount)
   {
      dataCollectionCountAccumulated = dataCollectionCount;
      setChanged();
   }

   public long getWorkTime()
   {
      return getWorkTime(false);
   }

   public long getWorkTime(boolean includeHidden)
   {
      update();

      // includeHidden picks between work time that subtracts all counted callee time and the
      // visible variant that subtracts only non-hidden callees.
      return includeHidden ? workTime : workTimeVisible;
   }

   public long getTotalMethodInvocationExecutionTime()
   {
      return getTotalMethodInvocationExecutionTime(false);
   }

   public long getTotalMethodInvocationExecutionTime(boolean includeHidden)
   {
      update();

      return includeHidden ? totalMethodInvocationExecutionTime : totalMethodInvocationExecutionTimeVisible;
   }

   public double getAverageResponseTime()
   {
      update();

      return averageResponseTime;
   }

   public double getWorkTimePct()
   {
      return workTimePct;
   }

   public void setWorkTimePct(double workTimePct)
   {
      // Percentages are set from outside and do not call setChanged, since update() never reads
      // them.
      this.workTimePct = workTimePct;
   }

   public double getExecutionTimePct()
   {
      return executionTimePct;
   }

   public void setExecutionTimePct(double executionTimePct)
   {
      this.executionTimePct = executionTimePct;
   }

   public Collection getCallerMethodInvocationModels()
   {
      return callerMethodInvocationModels;
   }

   public void addCallerMethodInvocationModel(MethodInvocationModel caller)
   {
      // The contains check keeps a repeated add from marking the model changed; HashSet would drop
      // the duplicate anyway.
      if (callerMethodInvocationModels.contains(caller)) {
         return;
      }
      callerMethodInvocationModels.add(caller);
      setChanged();
   }

   public void removeCallerMethodInvocationModel(MethodInvocationModel caller)
   {
      // Marks the model changed even when caller was not in the set.
      callerMethodInvocationModels.remove(caller);
      setChanged();
   }


   /**
    *
    * If this method is a correlated model, this returns the MethodModel of its caller,
    * otherwise null.
    */
   public MethodModel getIndirectCallerModel() {
      return indirectCallerModel;
   }

   public void setIndirectCallerModel(MethodModel methodModel) {
      indirectCallerModel = methodModel;
      setChanged();
   }

   /**
    *
    * This model is indirect caller if it has indirect callees
    *
    * @return  If this models is an Indirect caller-> Caller to a correlated method.
    */
   public boolean isIndirectCaller()
   {
      // True as soon as one indirect callee has been added through addIndirectCalleeModel.
      return indirectCalleeModels.size() > 0;
   }

   public Collection getIndirectCalleeModels()
   {
      return indirectCalleeModels;
   }

   public void addIndirectCalleeModel(MethodModel methodModel)
   {
      // Makes sure no duplicate entries are added
      if (indirectCalleeModels.contains(methodModel)) return;
      // The contains check keeps the embedded collection free of duplicates and avoids a needless
      // setChanged.
      indirectCalleeModels.add(methodModel);
      setChanged();
   }


   public MethodModel getBaseModel()
   {
      return baseModel;
   }

   public void setBaseModel(MethodModel baseModel)
   {
      // Re-pairs each invocation with the base model's invocation to the same non-virtual callee;
      // a null base, or a callee the base never invoked, gives the invocation a null base.
      this.baseModel = baseModel;

      for (Iterator i = methodInvocationModels.values().iterator(); i.hasNext(); ) {
         MethodInvocationModel methodInvocationModel = (MethodInvocationModel)i.next();
         MethodInvocationModel baseMethodInvocationModel = null;

         if (baseModel != null) {
            baseMethodInvocationModel = baseModel
               .getMethodInvocationModel(methodInvocationModel.getNonVirtualCalleeModel());
         }
         methodInvocationModel.setBaseModel(baseMethodInvocationModel);
      }

      // Needed so the next read recomputes every difference against the new base.
      setChanged();
   }


   //
   // Overrides java.lang.Object
   //

   public String toString()
   {
      // Modifier.toString(0) is empty, so the separating space is added only when modifiers exist.
      // For example, public static run with signature "()V" gives "public static " + class name +
      // ".run()V".
      StringBuffer buffer = new StringBuffer();

      buffer.append(Modifier.toString(modifiers));
      if (buffer.length() > 0) {
         buffer.append(' ');
      }
      buffer.append(getClassName());
      buffer.append('.');
      buffer.append(getMethodName());
      buffer.append(getSignature());

      return buffer.toString();
   }

   // Key is the full method path: class name, method name and signature
   public Object key()
   {
      // Same text as toString without the modifiers; this string identifies the model regardless
      // of its modifier bits.
      StringBuffer buffer = new StringBuffer();

      buffer.append(getClassName());
      buffer.append('.');
      buffer.append(getMethodName());
      buffer.append(getSignature());
      return buffer.toString();
   }


   public boolean isCorrelationEnabled()
   {
      return correlationEnabled;
   }

   public void setCorrelationEnabled(boolean correlationEnabled)
   {
      // Correlation and logging flags are plain settings and do not call setChanged, so they leave
      // cached values valid.
      this.correlationEnabled = correlationEnabled;
   }

   public ClientType getCorrelationClientType()
   {
      return correlationClientType;
   }

   public void setCorrelationClientType(ClientType correlationClientType)
   {
      this.correlationClientType = correlationClientType;
   }

   public boolean isLoggingEnabled()
   {
      return loggingEnabled;
   }

   public void setLoggingEnabled(boolean loggingEnabled)
   {
      this.loggingEnabled = loggingEnabled;
   }

   public ClientType getLoggingClientType()
   {
      return loggingClientType;
   }

   public void setLoggingClientType(ClientType loggingClientType)
   {
      this.loggingClientType = loggingClientType;
   }

   public Set getInstrumentationSet()
   {
      return instrumentation;
   }

   public void setInstrumentationSet(Set instrumentation)
   {
      this.instrumentation = instrumentation;
   }

   public int getIndexInInstrumentedClassInstanceData()
   {
      return indexInInstrumentedClassInstanceData;
   }

   public void setIndexInInstrumentedClassInstanceData(int indexInInstrumentedClassInstanceData)
   {
      this.indexInInstrumentedClassInstanceData = indexInInstrumentedClassInstanceData;
   }

   public InstrumentedClassInstanceData getInstrumentedClassInstanceData()
   {
      return instrumentedClassInstanceData;
   }

   public void setInstrumentedClassInstanceData(InstrumentedClassInstanceData instrumentedClassInstanceData)
   {
      this.instrumentedClassInstanceData = instrumentedClassInstanceData;
   }

   //
   // Overrides com.sydalia.javaperf.heatseeker.console.DataObject
   //

   public Object getValue(int id)
   {
      // Maps console column ids to values; ids not listed return null. Derived counters go through
      // their getters and so trigger update().
      switch (id) {
      case 1: {
         return getClassName();
      }
      case 2: {
         return getMethodName();
      }
      case 3: {
         return getSignature();
      }
      case 4: {
         return Modifier.toString(getModifiers());
      }
      case 10: {
         return new Long(getInvocationCount());
      }
      case 11: {
         return new Long(getInvocationCountChange());
      }
      case 12: {
         return new Long(getAccumulatedInvocationCount());
      }
      case 13: {
         return new Long(getExecutionTime());
      }
      case 14: {
         return new Long(getExecutionTimeChange());
      }
      case 15: {
         return new Long(getAccumulatedExecutionTime());
      }
      case 16: {
         return new Long(getWorkTime());
      }
      case 17: {
         // new BigDecimal(double) keeps the exact binary value, and setScale with ROUND_DOWN
         // truncates to three decimals, so 2.71828 is shown as 2.718.
         return new BigDecimal(getAverageResponseTime()).setScale(3, BigDecimal.ROUND_DOWN);
      }
      case 19: {
         return isInstrumented() ? Boolean.TRUE : Boolean.FALSE;
      }
      case 21: {
         return isIndirectCaller() ? Boolean.TRUE : Boolean.FALSE;
      }
      case 22: {
         return getIndirectCallerModel() != null ? Boolean.TRUE : Boolean.FALSE;
      }
      case 27: {
         return new Integer(getInstructionCount());
      }
      case 28: {
         return new Integer(getInvokeCount());
      }
      case 29: {
         return new Integer(getBranchCount());
      }
      case 30: {
         return new Integer(getBackwardBranchCount());
      }
      case 31: {
         return new BigDecimal(getExecutionTimePct()).setScale(3, BigDecimal.ROUND_DOWN);
      }
      case 32: {
         return new BigDecimal(getWorkTimePct()).setScale(3, BigDecimal.ROUND_DOWN);
      }
      case 33: {
         return new Long(getTotalMethodInvocationExecutionTime());
      }
      case 34: {
         // Autoboxed to Boolean, as are the logging flag below.
         return isCorrelationEnabled();
      }
      case 35: {
         return isLoggingEnabled();
      }
      case 36: {
         return instrumentation;
      }
      case 37: {
         return new Long(getDataCollectionTime());
      }
      case 38: {
         return new Long(getDataCollectionTimeChange());
      }
      case 39: {
         return new Long(getAccumulatedDataCollectionTime());
      }
      case 40: {
         return new Long(getDataCollectionCount());
      }
      case 41: {
         return new Long(getDataCollectionCountChange());
      }
      case 42: {
         return new Long(getAccumulatedDataCollectionCount());
      }
      case 47: {
         // Class and method name without the signature, unlike key().
         return new StringBuffer().append(getClassName()).append(".").append(getMethodName()).toString();
      }
      case 48: {
         return new Integer(getMonitorEnterInstructionCount());
      }
      case 49: {
         return getCorrelationClientType();
      }
      case 50: {
         return getLoggingClientType();
      }
      }
      return null;
   }

   public void setValue(int id,
                        Object value)
   {
      // Only columns 34 and 35 are writable, with values converted by the inherited getBoolean;
      // other ids are ignored silently.
      switch (id) {
      case 34: {
         setCorrelationEnabled(getBoolean(value));
         break;
      }
      case 35: {
         setLoggingEnabled(getBoolean(value));
         break;
      }
      }
   }

   public void setChanged()
   {
      // Invalidates only this model's cache, then notifies the owning class model.
      valid = false;
      classModel.setChanged();
   }


   //
   // Private methods
   //

   private void update()
   {
      // Cached results stay until some setter calls setChanged.
      if (valid) {
         return;
      }
      valid = true;

      // Reads the base's raw accumulated fields, not its derived ones, so a base's own base is not
      // taken into account. Accumulated 500 against base 200 gives 300.
      invocationCount = invocationCountAccumulated;
      if (baseModel != null) {
         invocationCount -= baseModel.invocationCountAccumulated;
      }

      executionTime = executionTimeAccumulated;
      if (baseModel != null) {
         executionTime -= baseModel.executionTimeAccumulated;
      }

      dataCollectionTime = dataCollectionTimeAccumulated;
      if (baseModel != null) {
         dataCollectionTime -= baseModel.dataCollectionTimeAccumulated;
      }

      dataCollectionCount = dataCollectionCountAccumulated;
      if (baseModel != null) {
         dataCollectionCount -= baseModel.dataCollectionCountAccumulated;
      }

      // Work time starts as the method's own execution time, and counted callee time is then
      // subtracted.
      workTime = executionTime;
      workTimeVisible = executionTime;
      totalMethodInvocationExecutionTime = 0;
      totalMethodInvocationExecutionTimeVisible = 0;

      Iterator i;

      // Invocations reached through a visible indirect caller are not counted here
      for (i = methodInvocationModels.values().iterator(); i.hasNext(); ) {
         MethodInvocationModel methodInvocationModel = (MethodInvocationModel)i.next();

         MethodInvocationModel methodInvocationIdentifier = methodInvocationModel.getIndirectCallerModel();
         // An invocation counts when it has no indirect caller, or its indirect caller is hidden.
         // Hidden invocations reduce workTime but not workTimeVisible. For example, with execution
         // time 100, visible callee A at 30 and hidden callee B at 20, workTime is 50,
         // workTimeVisible 70, total 50, and totalVisible 30.
         if (methodInvocationIdentifier == null || methodInvocationIdentifier.isHidden()) {
             workTime -= methodInvocationModel.getExecutionTime();
             totalMethodInvocationExecutionTime += methodInvocationModel.getExecutionTime();

             if (!methodInvocationModel.isHidden()) {
                workTimeVisible -= methodInvocationModel.getExecutionTime();
                totalMethodInvocationExecutionTimeVisible += methodInvocationModel.getExecutionTime();
             }
         }
      }

      // Every invocation gets a share, including ones skipped above, measured against the total
      // that includes hidden callees; in the example A gets 30/50 = 60%.
      for (i = methodInvocationModels.values().iterator(); i.hasNext(); ) {
         MethodInvocationModel methodInvocationModel = (MethodInvocationModel)i.next();

         // Reset first, so a zero total leaves 0.0 and avoids division by zero.
         methodInvocationModel.setExecutionTimePct(0.0);
         if (totalMethodInvocationExecutionTime > 0) {
            methodInvocationModel.setExecutionTimePct(((double)methodInvocationModel
               .getExecutionTime() / (double)totalMethodInvocationExecutionTime) * 100.0);
         }
      }

      averageResponseTime = 0.0;
      // For example, 300 time units over 4 invocations gives 75.0; a count of zero or below,
      // possible after base subtraction, leaves 0.0.
      if (invocationCount > 0) {
         averageResponseTime = (double)executionTime / (double)invocationCount;
      }
   }


   //
   // Implements com.sydalia.javaperf.heatseeker.model.EmbeddedCollection.Element
   //

   public EmbeddedCollection.Element getLink(int handle)
   {
      return EmbeddedCollection.ElementUtilities.getLink(links, handle);
   }

   public void setLink(int handle,
                       EmbeddedCollection.Element link)
   {
      // The result is stored back because ElementUtilities.setLink returns the links array to
      // keep, which this code treats as possibly new.
      links = EmbeddedCollection.ElementUtilities.setLink(links, handle, link);
   }

}
