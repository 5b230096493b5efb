/*
 * Tracks one generated metrics class. Its identity (hash code, class name, bootstrap flag) is read
 * from a compact serialized string, and it reads a shared Object[] that holds a byte[] of
 * conditionals and an int[] of accumulators for each method. New handles pass through a static
 * Registrar. The default queued one keeps them in a linked list until registerHandleManager finds
 * a HandleManager, commits the queue and switches to direct registration, which binds each handle
 * to an InstrumentedClassInstanceHandle. Until a handle is bound, every accessor returns 0, false
 * or UNKNOWN. The int accumulators may wrap, so the handle keeps the value seen at the last roll
 * and a long running total, which keeps deltas and totals right across wraparound.
 */
package com.sydalia.javaperf.runtime;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.StringBufferWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;

/**
 * This class represents the identity of a generated metrics class and supports externalization of that identity.  It also supports
 * integration with HandleManager.
 */
public class MetricsClassHandle extends ManagedSoftReference implements Externalizable {
    /**
     * version number for the serialized state
     */
    private static final long serialVersionUID = 1L;

    /**
     * shared lock object
     */
    public static final Object lock = new Object() {
    };

    /**
     * Slot of fields that holds the metrics Class when the array reaches register; register nulls
     * it after taking the class out.
     */
    private static final int CLASS_FIELD_CLASS = 0;

    /**
     * Slot of fields that receives the handle returned by registration, so the array points back
     * to its handle.
     */
    private static final int CLASS_FIELD_METRICS_CLASS_HANDLE = 1;

    /**
     * Number of class-level slots ahead of the per-method pairs; method m's pair starts at index 2
     * + 2 * m.
     */
    private static final int CLASS_FIELDS_LENGTH = 2;

    /**
     * Position inside a method's pair of the byte[] of conditionals, so method 1's conditionals
     * sit at index 2 + 2 + 0 = 4.
     */
    private static final int METHOD_FIELD_CONDITIONALS = 0;

    /**
     * Position inside a method's pair of the int[] of accumulators, so method 1's accumulators sit
     * at index 2 + 2 + 1 = 5.
     */
    private static final int METHOD_FIELD_ACCUMULATORS = 1;

    /**
     * Slots per method; a fields array of length 8 therefore describes (8 - 2) / 2 = 3 methods.
     */
    private static final int METHOD_FIELDS_LENGTH = 2;

    /**
     * hash code identifying the metrics class
     */
    private int hashCode;

    /**
     * flag for bootstrap class namespace class
     */
    private boolean bootstrapClass;

    /**
     * name of the metrics class
     */
    private String className;

    /**
     * number of methods instrumented by the metrics class
     */
    private int methodCount;

    /**
     * references to fields of the metrics class
     */
    private final Object[] fields;

    /**
     * handle representing the instrumented class that generated the metrics class
     */
    private transient InstrumentedClassInstanceHandle instrumentedClassInstanceHandle;

    /**
     * values of the accumulators at the last roll
     */
    private final int[][] sampled;

    /**
     * accumulated values of the accumulators
     */
    private final long[][] accumulated;

    /**
     * previous metricsClassHandle in the queued registrar's list
     */
    private transient MetricsClassHandle previous;

    /**
     * Set at most once, by registerHandleManager under registrarLock; once non-null it makes later
     * calls there return at once, and the instance register() looks up class handles through it.
     */
    private static HandleManager handleManager;

    /**
     * Filled once by the static initializer from a system property; Boolean.getBoolean yields true
     * only when that property's value is "true", ignoring case.
     */
    private static boolean defaultCorrelationConditional;

    /**
     * Only the CORRELATION type has a configurable default; every other type, and null, answers
     * false.
     */
    public static boolean getDefaultConditional(CalleeConditionalType type) {
        if (CalleeConditionalType.CORRELATION.equals(type)) {
            return defaultCorrelationConditional;
        }

        return false;
    }

    /**
     * Records the value in BootstrapProperties under the property key the static initializer
     * reads; it does not assign defaultCorrelationConditional, so getDefaultConditional keeps
     * returning the value read at class initialization.
     */
    public static void setDefaultConditional(CalleeConditionalType type, boolean value) {
        if (CalleeConditionalType.CORRELATION.equals(type)) {
            BootstrapProperties.getInstance().setProperty("indepth.j2ee.runtime.defaultCorrelationConditional",
                    String.valueOf(value));
        }
    }

    /**
     * registrar which registers metricsClassHandles
     */
    private static Registrar registrar = new QueuedRegistrar();

    /**
     * Base strategy that registers each handle at once through the private static register, and
     * has nothing to commit.
     */
    static class Registrar {
        public Registrar() {
        }

        /**
         * Registration happens before this returns, so the handle may already be bound to its
         * instrumented class when the caller gets it.
         */
        public MetricsClassHandle register(MetricsClassHandle metricsClassHandle) {
            return MetricsClassHandle.register(metricsClassHandle);
        }

        /**
         * Nothing is ever held back by this strategy, so committing has no work.
         */
        public void commit() {
        }

    }

    /**
     * Strategy that holds handles back until a HandleManager exists, chaining them through each
     * handle's previous field instead of using a separate collection.
     */
    static class QueuedRegistrar extends Registrar {
        /**
         * Newest queued handle, the head of the chain; null when the queue is empty.
         */
        private MetricsClassHandle last;

        public QueuedRegistrar() {
        }

        /**
         * Pushes onto the chain head and returns the handle still unbound, so its accessors return
         * defaults until commit registers it.
         */
        public synchronized MetricsClassHandle register(MetricsClassHandle metricsClassHandle) {
            metricsClassHandle.previous = last;
            last = metricsClassHandle;
            return metricsClassHandle;
        }

        /**
         * Walks the chain from the newest handle back to the oldest, so handles are registered in
         * the reverse of their queuing order.
         */
        public synchronized void commit() {
            MetricsClassHandle next = last;

            while (true) {
                MetricsClassHandle current = next;

                if (next == null) {
                    break;
                }

                // The link is read and then cleared before register() runs, so each handle leaves
                // the chain with no reference to its predecessor.
                next = current.previous;
                current.previous = null;
                current.register();
            }

            // Emptying the head means a second commit registers nothing twice.
            last = null;
        }

    }


    /**
     * lock protecting access to registrar
     */
    private static Object registrarLock = new Object() {
    };

    /**
     * Swaps the strategy under registrarLock and returns the one replaced; installing null makes
     * the static register take the direct path.
     */
    public static Registrar setRegistrar(Registrar registrar) {
        synchronized (registrarLock) {
            Registrar old = MetricsClassHandle.registrar;
            MetricsClassHandle.registrar = registrar;
            return old;
        }
    }

    /**
     * Idempotent: once a HandleManager is stored, later calls return at once. If getInstance
     * yields null, nothing changes and the queue stays in place for a later call.
     */
    public static void registerHandleManager() {
        synchronized (registrarLock) {
            if (handleManager != null) {
                return;
            }

            handleManager = HandleManager.getInstance();

            if (handleManager != null) {
                Registrar registrar = MetricsClassHandle.registrar;
                // The strategy is cleared before its commit runs, so from then on
                // register(Object[], String) goes straight to direct registration.
                MetricsClassHandle.registrar = null;

                if (registrar != null) {
                    registrar.commit();
                }
            }
        }
    }

    /**
     * Entry point taking a fields array laid out as index 0 = Class, 1 = handle slot, then one
     * (byte[], int[]) pair per method, plus the optional identity string; returns the handle that
     * ends up stored in fields[1].
     */
    public static MetricsClassHandle register(Object[] fields, String resource) {
        Class metricsClass = (Class) fields[CLASS_FIELD_CLASS];
        // After slot 0 is cleared the array no longer references the class; the handle reaches it
        // only through get() on its superclass.
        fields[CLASS_FIELD_CLASS] = null;
        trace.log(TraceLevel.DEBUG, "register", metricsClass);
        MetricsClassHandle metricsClassHandle = new MetricsClassHandle(metricsClass, fields, resource);
        synchronized (registrarLock) {
            if (registrar != null) {
                // Both branches write the result into slot 1 under registrarLock, so a strategy
                // swap by setRegistrar or registerHandleManager cannot happen halfway through a
                // registration.
                return (MetricsClassHandle) (fields[CLASS_FIELD_METRICS_CLASS_HANDLE] =
                        registrar.register(metricsClassHandle));
            }

            return (MetricsClassHandle) (fields[CLASS_FIELD_METRICS_CLASS_HANDLE] =
                    register(metricsClassHandle));
        }
    }

    private static MetricsClassHandle register(MetricsClassHandle metricsClassHandle) {
        if (handleManager == null) {
            HandleManager.getInstance();
        }

        metricsClassHandle.register();
        return metricsClassHandle;
    }

    /**
     * Sizes the sampled and accumulated tables from the accumulator arrays already present in
     * fields, then fills the identity fields from resource. Every accumulator slot must hold an
     * int[] when this runs.
     */
    MetricsClassHandle(Class metricsClass, Object[] fields, String resource) {
        super(metricsClass);
        this.fields = fields;

        // For example, a fields array of length 6 yields (6 - 2) / 2 = 2 methods.
        methodCount = (fields.length - CLASS_FIELDS_LENGTH) / METHOD_FIELDS_LENGTH;

        sampled = new int[methodCount][];
        accumulated = new long[methodCount][];

        int fieldOffset = CLASS_FIELDS_LENGTH;

        for (int method = 0; method < methodCount; method++) {
            // With fieldOffset = 2 + 2 * m this reads index 1 + 2 + 2 * m, the same index
            // getAccumulatorsFieldOffset returns for method m.
            int[] accumulators = (int[]) fields[CLASS_FIELD_METRICS_CLASS_HANDLE + fieldOffset];
            int accumulatorCount = accumulators.length;
            sampled[method] = new int[accumulatorCount];
            accumulated[method] = new long[accumulatorCount];
            fieldOffset += METHOD_FIELDS_LENGTH;
        }

        if (resource != null) {
            try {
                // prepend the object stream header to the externalized identity
                char[] chars = resource.toCharArray();
                // These are the same five prefix bytes that toByteArray strips, so a string
                // produced by toByteString turns back into a readable object stream here.
                byte[] header = new byte[] {(byte) 0xac, (byte) 0xed, 0, 5, 0x77};
                byte[] ndata = new byte[header.length + chars.length];
                System.arraycopy(header, 0, ndata, 0, header.length);
                int j = header.length;

                // The (byte) cast keeps only the low 8 bits of each char, which reverses
                // toByteString's mapping of each byte to a char in 0..255.
                for (int i = 0; i < chars.length; i++, j++) {
                    ndata[j] = (byte) chars[i];
                }

                // If reading fails, the error is logged and printed and the handle keeps its
                // default identity: hashCode 0, null className and bootstrapClass false.
                readExternal(new ObjectInputStream(new ByteArrayInputStream(ndata)));
            } catch (IOException unexpected) {
                trace.log(TraceLevel.ERROR, this, "unexpected", unexpected);
                unexpected.printStackTrace();
            } catch (ClassNotFoundException unexpected) {
                trace.log(TraceLevel.ERROR, this, "unexpected", unexpected);
                unexpected.printStackTrace();
            }
        }
    }

    /**
     * Reads int, UTF and boolean in exactly the order writeExternal and the static toByteArray
     * write them; changing one side requires changing all of them.
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        hashCode = in.readInt();
        className = in.readUTF();
        bootstrapClass = in.readBoolean();
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(hashCode);
        out.writeUTF(className);
        out.writeBoolean(bootstrapClass);
    }

    /**
     * Reports the hash code read from the identity string, not one derived from fields, so handles
     * whose identities match share a hash code.
     */
    public int hashCode() {
        return hashCode;
    }

    /**
     * A MetricsClassHandle argument goes to the typed overload; any other type falls back to the
     * superclass's equals.
     */
    public boolean equals(Object that) {
        if (that instanceof MetricsClassHandle) {
            return this.equals((MetricsClassHandle) that);
        }

        return super.equals(that);
    }

    public boolean equals(MetricsClassHandle that) {
        if (that == this) {
            return true;
        }

        if (that == null) {
            return false;
        }

        // Two handles are equal only when they share the very same fields array, whatever their
        // identity says.
        return fields == that.fields;
    }


    public String getClassName() {
        return className;
    }

    private int getMethodCount() {
        return methodCount;
    }

    /**
     * For example, 3 instrumented methods need 2 + 2 * 3 = 8 slots.
     */
    public static int getFieldCount(InstrumentedClassInstanceHandle instrumentedClassInstanceHandle) {
        return CLASS_FIELDS_LENGTH + METHOD_FIELDS_LENGTH * instrumentedClassInstanceHandle.getMethodCount();
    }

    /**
     * The handle argument is not consulted; the class-level offsets, like the per-method ones,
     * depend only on the fixed layout.
     */
    public static int getClassFieldOffset(InstrumentedClassInstanceHandle instrumentedClassInstanceHandle) {
        return CLASS_FIELD_CLASS;
    }

    public static int getMetricsClassHandleFieldOffset(InstrumentedClassInstanceHandle instrumentedClassInstanceHandle) {
        return CLASS_FIELD_METRICS_CLASS_HANDLE;
    }

    /**
     * For example, method 2's conditionals sit at 2 + 2 * 2 + 0 = 6.
     */
    public static int getConditionalsFieldOffset(InstrumentedClassInstanceHandle instrumentedClassInstanceHandle,
                                                 int method) {
        return CLASS_FIELDS_LENGTH + METHOD_FIELDS_LENGTH * method + METHOD_FIELD_CONDITIONALS;
    }

    /**
     * For example, method 2's accumulators sit at 2 + 2 * 2 + 1 = 7.
     */
    public static int getAccumulatorsFieldOffset(InstrumentedClassInstanceHandle instrumentedClassInstanceHandle,
                                                 int method) {
        return CLASS_FIELDS_LENGTH + METHOD_FIELDS_LENGTH * method + METHOD_FIELD_ACCUMULATORS;
    }

    Object[] getFields() {
        return fields;
    }

    /**
     * The static offset helper ignores its handle argument, so this works even while the instance
     * is unbound.
     */
    int[] getAccumulatorsField(int method) {
        return (int[]) fields[getAccumulatorsFieldOffset(instrumentedClassInstanceHandle, method)];
    }

    /**
     * Position inside a method's accumulator array is decided by the bound handle, which must be
     * non-null here.
     */
    int getAccumulatorOffset(int method, CalleeAccumulatorType accumulatorType) {
        return instrumentedClassInstanceHandle.getAccumulatorOffset(method, accumulatorType);
    }

    byte[] getConditionalsField(int method) {
        return (byte[]) fields[getConditionalsFieldOffset(instrumentedClassInstanceHandle, method)];
    }

    int getConditionalOffset(int method, CalleeConditionalType conditionalType) {
        return instrumentedClassInstanceHandle.getConditionalOffset(method, conditionalType);
    }

    int getConditionalOffset(int method, int call, CallerConditionalType conditionalType) {
        return instrumentedClassInstanceHandle.getConditionalOffset(method, call, conditionalType);
    }

    /**
     * Returns the referent held by the superclass; register() treats a null result as an error and
     * skips binding.
     */
    public Class getMetricsClass() {
        return (Class) get();
    }

    public InstrumentedClassInstanceHandle getInstrumentedClassInstanceHandle() {
        return instrumentedClassInstanceHandle;
    }

    /**
     * Gives how far one callee accumulator has moved since the last rollAccumulators, without
     * changing any state; it returns 0 while the handle is unbound.
     */
    public long getChangeInAccumulator(int method, CalleeAccumulatorType accumulatorType) {
        InstrumentedClassInstanceHandle instrumentedClassInstanceHandle = this.getInstrumentedClassInstanceHandle();

        if (instrumentedClassInstanceHandle == null) {
            return 0;
        }

        int fieldOffset = CLASS_FIELDS_LENGTH + method * METHOD_FIELDS_LENGTH;
        int[] accumulators = (int[]) fields[CLASS_FIELD_METRICS_CLASS_HANDLE + fieldOffset];
        int index = instrumentedClassInstanceHandle.getAccumulatorOffset(method, accumulatorType);
        int accumulatorCount = instrumentedClassInstanceHandle.getAccumulatorCount(method);
        // Widening to long before subtracting keeps the raw difference exact, so a wrapped counter
        // shows up as a negative value.
        long changeInAccumulator = (long) accumulators[index] - sampled[method][index];

        if (changeInAccumulator < 0) {
            // Adds 2^32 (4294967296). For example, a sample of 2147483640 followed by a current
            // value of -2147483640 gives -4294967280, which becomes 16.
            changeInAccumulator += (long) Integer.MAX_VALUE - Integer.MIN_VALUE + 1;
        }

        return changeInAccumulator;
    }

    /**
     * Same delta as the callee form, but the position comes from the per-callee accumulator offset
     * for the given call site.
     */
    public long getChangeInAccumulator(int method, int callee, CallerAccumulatorType accumulatorType) {
        InstrumentedClassInstanceHandle instrumentedClassInstanceHandle = this.getInstrumentedClassInstanceHandle();

        if (instrumentedClassInstanceHandle == null) {
            return 0;
        }

        int fieldOffset = CLASS_FIELDS_LENGTH + method * METHOD_FIELDS_LENGTH;
        int[] accumulators = (int[]) fields[CLASS_FIELD_METRICS_CLASS_HANDLE + fieldOffset];
        int index = instrumentedClassInstanceHandle.getAccumulatorOffset(method, callee, accumulatorType);
        int accumulatorCount = instrumentedClassInstanceHandle.getAccumulatorCount(method);
        long changeInAccumulator = (long) accumulators[index] - sampled[method][index];

        if (changeInAccumulator < 0) {
            changeInAccumulator += (long) Integer.MAX_VALUE - Integer.MIN_VALUE + 1;
        }

        return changeInAccumulator;
    }

    /**
     * Total since the last clearMetrics: the long sum kept at each roll plus the movement since
     * then, so the result can exceed the int range.
     */
    public long getAccumulator(int method, CalleeAccumulatorType accumulatorType) {
        InstrumentedClassInstanceHandle instrumentedClassInstanceHandle = this.getInstrumentedClassInstanceHandle();

        if (instrumentedClassInstanceHandle == null) {
            return 0;
        }

        int fieldOffset = CLASS_FIELDS_LENGTH + method * METHOD_FIELDS_LENGTH;
        int[] accumulators = (int[]) fields[CLASS_FIELD_METRICS_CLASS_HANDLE + fieldOffset];
        int index = instrumentedClassInstanceHandle.getAccumulatorOffset(method, accumulatorType);
        int accumulatorCount = instrumentedClassInstanceHandle.getAccumulatorCount(method);
        long changeInAccumulator = (long) accumulators[index] - sampled[method][index];

        if (changeInAccumulator < 0) {
            changeInAccumulator += (long) Integer.MAX_VALUE - Integer.MIN_VALUE + 1;//the 32-bit counter wrapped around
        }

        // For example, accumulated 5000000000 plus a delta of 16 since the last roll gives
        // 5000000016.
        return accumulated[method][index] + changeInAccumulator;
    }

    /**
     * Per-callee variant of the running total, using the same wraparound rule.
     */
    public long getAccumulator(int method, int callee, CallerAccumulatorType accumulatorType) {
        InstrumentedClassInstanceHandle instrumentedClassInstanceHandle = this.getInstrumentedClassInstanceHandle();

        if (instrumentedClassInstanceHandle == null) {
            return 0;
        }

        int fieldOffset = CLASS_FIELDS_LENGTH + method * METHOD_FIELDS_LENGTH;
        int[] accumulators = (int[]) fields[CLASS_FIELD_METRICS_CLASS_HANDLE + fieldOffset];
        int index = instrumentedClassInstanceHandle.getAccumulatorOffset(method, callee, accumulatorType);
        int accumulatorCount = instrumentedClassInstanceHandle.getAccumulatorCount(method);
        long changeInAccumulator = (long) accumulators[index] - sampled[method][index];

        if (changeInAccumulator < 0) {
            changeInAccumulator += (long) Integer.MAX_VALUE - Integer.MIN_VALUE + 1;//the 32-bit counter wrapped around
        }

        return accumulated[method][index] + changeInAccumulator;
    }

    /**
     * A conditional byte is enabled exactly when its sign bit (0x80) is set, which makes the byte
     * negative.
     */
    public boolean isConditionalEnabled(int method, CalleeConditionalType conditionalType) {
        InstrumentedClassInstanceHandle instrumentedClassInstanceHandle = this.getInstrumentedClassInstanceHandle();

        if (instrumentedClassInstanceHandle == null) {
            return false;
        }

        int fieldOffset = CLASS_FIELDS_LENGTH + method * METHOD_FIELDS_LENGTH;
        // CLASS_FIELD_CLASS is 0, so this is index 2 + 2 * m, the method's byte[] of conditionals.
        byte[] conditionals = (byte[]) fields[CLASS_FIELD_CLASS + fieldOffset];
        int index = instrumentedClassInstanceHandle.getConditionalOffset(method, conditionalType);
        return conditionals[index] < 0;
    }

    /**
     * Packs the enabled flag into the sign bit and the client tag into the low seven bits; a null
     * client type is recorded as UNKNOWN.
     */
    public void setConditionalEnabled(int method, CalleeConditionalType conditionalType, boolean enabled,
                                      com.sydalia.javaperf.runtime.ClientType clientType) {
        InstrumentedClassInstanceHandle instrumentedClassInstanceHandle = this.getInstrumentedClassInstanceHandle();

        if (instrumentedClassInstanceHandle == null) {
            return;
        }

        int fieldOffset = CLASS_FIELDS_LENGTH + method * METHOD_FIELDS_LENGTH;
        byte[] conditionals = (byte[]) fields[CLASS_FIELD_CLASS + fieldOffset];
        int index = instrumentedClassInstanceHandle.getConditionalOffset(method, conditionalType);
        boolean state = conditionals[index] < 0;

        // The byte is written only when the flag actually changes, so a repeated call keeps the
        // tag that first set the current state.
        if (state != enabled) {
            if (clientType == null) {
                clientType = com.sydalia.javaperf.runtime.ClientType.UNKNOWN;
            }

            if (enabled) {
                // For example, a tag of 3 becomes 0x83, which as a byte is -125 and reads as
                // enabled.
                conditionals[index] = (byte) (clientType.tag | 0x80);
            } else {
                conditionals[index] = (byte) clientType.tag;
            }
        }
    }

    /**
     * Reports which client type last switched this conditional, or UNKNOWN while the handle is
     * unbound.
     */
    public com.sydalia.javaperf.runtime.ClientType getClientTypeOfConditional(int method,
                                                                              CalleeConditionalType conditionalType) {
        InstrumentedClassInstanceHandle instrumentedClassInstanceHandle = this.getInstrumentedClassInstanceHandle();

        if (instrumentedClassInstanceHandle == null) {
            return com.sydalia.javaperf.runtime.ClientType.UNKNOWN;
        }

        int fieldOffset = CLASS_FIELDS_LENGTH + method * METHOD_FIELDS_LENGTH;
        byte[] conditionals = (byte[]) fields[CLASS_FIELD_CLASS + fieldOffset];
        int index = instrumentedClassInstanceHandle.getConditionalOffset(method, conditionalType);
        // Masking with 127 drops the enabled bit, so both 0x83 and 0x03 yield tag 3.
        return com.sydalia.javaperf.runtime.ClientType.findByTag(conditionals[index] & 127);
    }

    /**
     * Exposes the packed byte (flag plus tag) unchanged; returns 0, the same as disabled with tag
     * 0, while the handle is unbound.
     */
    public byte getRawConditional(int method, CalleeConditionalType conditionalType) {
        InstrumentedClassInstanceHandle instrumentedClassInstanceHandle = this.getInstrumentedClassInstanceHandle();

        if (instrumentedClassInstanceHandle == null) {
            return 0;
        }

        int fieldOffset = CLASS_FIELDS_LENGTH + method * METHOD_FIELDS_LENGTH;
        byte[] conditionals = (byte[]) fields[CLASS_FIELD_CLASS + fieldOffset];
        int index = instrumentedClassInstanceHandle.getConditionalOffset(method, conditionalType);
        return conditionals[index];
    }

    /**
     * Writes the packed byte as given, with no check against the flag/tag packing that
     * setConditionalEnabled applies.
     */
    public void setRawConditional(int method, CalleeConditionalType conditionalType, byte rawConditional) {
        InstrumentedClassInstanceHandle instrumentedClassInstanceHandle = this.getInstrumentedClassInstanceHandle();

        if (instrumentedClassInstanceHandle == null) {
            return;
        }

        int fieldOffset = CLASS_FIELDS_LENGTH + method * METHOD_FIELDS_LENGTH;
        byte[] conditionals = (byte[]) fields[CLASS_FIELD_CLASS + fieldOffset];
        int index = instrumentedClassInstanceHandle.getConditionalOffset(method, conditionalType);
        conditionals[index] = rawConditional;
    }

    /**
     * Caller-side variant: the position within the method's conditionals is chosen per call site.
     */
    public boolean isConditionalEnabled(int method, int call, CallerConditionalType conditionalType) {
        InstrumentedClassInstanceHandle instrumentedClassInstanceHandle = this.getInstrumentedClassInstanceHandle();

        if (instrumentedClassInstanceHandle == null) {
            return false;
        }

        int fieldOffset = CLASS_FIELDS_LENGTH + method * METHOD_FIELDS_LENGTH;
        byte[] conditionals = (byte[]) fields[CLASS_FIELD_CLASS + fieldOffset];
        int index = instrumentedClassInstanceHandle.getConditionalOffset(method, call, conditionalType);
        return conditionals[index] < 0;
    }

    /**
     * Caller-side counterpart of setConditionalEnabled, with the same packing and the same
     * write-only-on-change rule.
     */
    public void setConditionalEnabled(int method, int call, CallerConditionalType conditionalType, boolean enabled,
                                      com.sydalia.javaperf.runtime.ClientType clientType) {
        InstrumentedClassInstanceHandle instrumentedClassInstanceHandle = this.getInstrumentedClassInstanceHandle();

        if (instrumentedClassInstanceHandle == null) {
            return;
        }

        int fieldOffset = CLASS_FIELDS_LENGTH + method * METHOD_FIELDS_LENGTH;
        byte[] conditionals = (byte[]) fields[CLASS_FIELD_CLASS + fieldOffset];
        int index = instrumentedClassInstanceHandle.getConditionalOffset(method, call, conditionalType);
        boolean state = conditionals[index] < 0;

        if (state != enabled) {
            if (clientType == null) {
                clientType = com.sydalia.javaperf.runtime.ClientType.UNKNOWN;
            }

            if (enabled) {
                conditionals[index] = (byte) (clientType.tag | 0x80);
            } else {
                conditionals[index] = (byte) clientType.tag;
            }
        }
    }

    /**
     * Caller-side counterpart that masks off the enabled bit to find the client tag.
     */
    public com.sydalia.javaperf.runtime.ClientType getClientTypeOfConditional(int method, int call,
                                                                              CallerConditionalType conditionalType) {
        InstrumentedClassInstanceHandle instrumentedClassInstanceHandle = this.getInstrumentedClassInstanceHandle();

        if (instrumentedClassInstanceHandle == null) {
            return com.sydalia.javaperf.runtime.ClientType.UNKNOWN;
        }

        int fieldOffset = CLASS_FIELDS_LENGTH + method * METHOD_FIELDS_LENGTH;
        byte[] conditionals = (byte[]) fields[CLASS_FIELD_CLASS + fieldOffset];
        int index = instrumentedClassInstanceHandle.getConditionalOffset(method, call, conditionalType);
        return com.sydalia.javaperf.runtime.ClientType.findByTag(conditionals[index] & 127);
    }

    /**
     * Caller-side raw read; returns 0 while unbound.
     */
    public byte getRawConditional(int method, int call, CallerConditionalType conditionalType) {
        InstrumentedClassInstanceHandle instrumentedClassInstanceHandle = this.getInstrumentedClassInstanceHandle();

        if (instrumentedClassInstanceHandle == null) {
            return 0;
        }

        int fieldOffset = CLASS_FIELDS_LENGTH + method * METHOD_FIELDS_LENGTH;
        byte[] conditionals = (byte[]) fields[CLASS_FIELD_CLASS + fieldOffset];
        int index = instrumentedClassInstanceHandle.getConditionalOffset(method, call, conditionalType);
        return conditionals[index];
    }

    /**
     * Caller-side raw write, with no change to the bit packing.
     */
    public void setRawConditional(int method, int call, CallerConditionalType conditionalType, byte rawConditional) {
        InstrumentedClassInstanceHandle instrumentedClassInstanceHandle = this.getInstrumentedClassInstanceHandle();

        if (instrumentedClassInstanceHandle == null) {
            return;
        }

        int fieldOffset = CLASS_FIELDS_LENGTH + method * METHOD_FIELDS_LENGTH;
        byte[] conditionals = (byte[]) fields[CLASS_FIELD_CLASS + fieldOffset];
        int index = instrumentedClassInstanceHandle.getConditionalOffset(method, call, conditionalType);
        conditionals[index] = rawConditional;
    }

    /**
     * Adds this handle's per-accumulator deltas and totals into the caller's arrays without moving
     * the sampled baseline, so sampling several handles into one pair of arrays sums them. Both
     * arrays need at least getAccumulatorCount(method) entries.
     */
    void sample(int method, long[] changeInAccumulators, long[] accumulated) {
        InstrumentedClassInstanceHandle instrumentedClassInstanceHandle = this.getInstrumentedClassInstanceHandle();

        if (instrumentedClassInstanceHandle == null) {
            return;
        }

        int fieldOffset = CLASS_FIELDS_LENGTH + method * METHOD_FIELDS_LENGTH;
        int[] accumulators = (int[]) fields[CLASS_FIELD_METRICS_CLASS_HANDLE + fieldOffset];

        int[] sampled0 = sampled[method];
        long[] accumulated0 = this.accumulated[method];
        int accumulatorCount = instrumentedClassInstanceHandle.getAccumulatorCount(method);

        for (int index = 0; index < accumulatorCount; index++) {
            int accumulator = accumulators[index];
            // Uses the long subtraction and the same 2^32 correction as getChangeInAccumulator.
            long changeInAccumulator = (long) accumulator - sampled[method][index];

            if (changeInAccumulator < 0) {
                changeInAccumulator += (long) Integer.MAX_VALUE - Integer.MIN_VALUE + 1;//the 32-bit counter wrapped around
            }

            // The result is added to the caller's value rather than replacing it, so the caller
            // must zero the arrays before the first handle is sampled.
            changeInAccumulators[index] += changeInAccumulator;
            // The parameter named accumulated hides the field; the stored total comes from
            // accumulated0, which is read from this.accumulated.
            accumulated[index] += accumulated0[index] + changeInAccumulator;
        }
    }

    /**
     * Writes a true marker and then, for each accumulator, two longs: the delta since the last
     * roll followed by the running total. An unbound handle writes nothing at all, not even a
     * marker.
     */
    void sample(int method, ObjectOutputStream out) throws IOException {
        InstrumentedClassInstanceHandle instrumentedClassInstanceHandle = this.getInstrumentedClassInstanceHandle();

        if (instrumentedClassInstanceHandle == null) {
            return;
        }

        out.writeBoolean(true);

        int fieldOffset = CLASS_FIELDS_LENGTH + method * METHOD_FIELDS_LENGTH;
        int[] accumulators = (int[]) fields[CLASS_FIELD_METRICS_CLASS_HANDLE + fieldOffset];

        int accumulatorCount = instrumentedClassInstanceHandle.getAccumulatorCount(method);

        for (int index = 0; index < accumulatorCount; index++) {
            int accumulator = accumulators[index];
            long changeInAccumulator = (long) accumulator - sampled[method][index];

            if (changeInAccumulator < 0) {
                changeInAccumulator += (long) Integer.MAX_VALUE - Integer.MIN_VALUE + 1;//the 32-bit counter wrapped around
            }

            out.writeLong(changeInAccumulator);
            out.writeLong(accumulated[method][index] + changeInAccumulator);
        }
    }

    /**
     * Moves every accumulator of every method into its long total and takes the current int values
     * as the new baseline. It is synchronized on the handle so two rolls cannot both add the same
     * delta.
     */
    synchronized void rollAccumulators() {
        InstrumentedClassInstanceHandle instrumentedClassInstanceHandle = this.getInstrumentedClassInstanceHandle();

        if (instrumentedClassInstanceHandle == null) {
            return;
        }

        int methodCount = this.getMethodCount();
        // Starts at index 3, method 0's accumulators, then steps by 2 for each method.
        int fieldOffset = CLASS_FIELDS_LENGTH + METHOD_FIELD_ACCUMULATORS;

        for (int method = 0; method < methodCount; method++) {
            // Unlike the constructor, this tolerates a null accumulator array by treating it as
            // having no entries.
            int[] accumulators = (int[]) fields[fieldOffset];
            int[] sampled0 = sampled[method];
            long[] accumulated0 = accumulated[method];
            int accumulatorCount = (accumulators != null ?
                    accumulators.length
                    : 0);

            for (int accumulator = 0; accumulator < accumulatorCount; accumulator++) {
                int current = accumulators[accumulator];
                // The subtraction is done in int arithmetic and may wrap before widening; together
                // with the correction below it still yields the difference modulo 2^32. For
                // example, 5 after a baseline of 10 gives -5, which becomes 4294967291.
                long changeInAccumulator = current - sampled0[accumulator];

                if (changeInAccumulator < 0) {
                    changeInAccumulator += (long) Integer.MAX_VALUE - Integer.MIN_VALUE + 1;//the 32-bit counter wrapped around
                }

                // The new baseline is stored after the delta is computed, so a delta is counted
                // once even if the counter keeps moving.
                sampled0[accumulator] = current;
                accumulated0[accumulator] += changeInAccumulator;
            }

            fieldOffset += METHOD_FIELDS_LENGTH;
        }
    }

    /**
     * Zeroes every method's conditionals, live counters, baselines and totals; null arrays are
     * skipped. Afterwards every conditional reads as disabled with tag 0 and every delta starts
     * from 0.
     */
    void clearMetrics() {
        int fieldCount = (this.fields.length - CLASS_FIELDS_LENGTH) / METHOD_FIELDS_LENGTH;
        int fieldOffset = CLASS_FIELDS_LENGTH;

        for (int field = 0; field < fieldCount; field++) {
            clear((byte[]) fields[CLASS_FIELD_CLASS + fieldOffset]);
            clear((int[]) fields[CLASS_FIELD_METRICS_CLASS_HANDLE + fieldOffset]);
            clear(sampled[field]);
            clear(accumulated[field]);
            fieldOffset += METHOD_FIELDS_LENGTH;
        }
    }

    /**
     * Null-tolerant zeroing helper; the int[] and long[] overloads below follow the same pattern.
     */
    private void clear(byte[] elements) {
        int elementCount = (elements != null ? elements.length : 0);

        for (int ielement = 0; ielement < elementCount; ++ielement) {
            elements[ielement] = 0;
        }
    }

    private void clear(int[] elements) {
        int elementCount = (elements != null ? elements.length : 0);

        for (int ielement = 0; ielement < elementCount; ++ielement) {
            elements[ielement] = 0;
        }
    }

    private void clear(long[] elements) {
        int elementCount = (elements != null ? elements.length : 0);

        for (int ielement = 0; ielement < elementCount; ++ielement) {
            elements[ielement] = 0;
        }
    }

    /**
     * The field is cleared before the instrumented handle is told, so accessors return defaults
     * from then on and a second release does nothing.
     */
    public void release() {
        InstrumentedClassInstanceHandle instrumentedClassInstanceHandle =
                this.instrumentedClassInstanceHandle;
        this.instrumentedClassInstanceHandle = null;
        if (instrumentedClassInstanceHandle != null) {
            instrumentedClassInstanceHandle.releaseMetricsClass(this);
        }
    }

    /**
     * Binds the handle in three lookups, class name to ClassHandle, class and identity hash to
     * ClassInstanceHandle, then InstrumentedClassInstanceHandle. Any missing step is logged at its
     * own trace level and leaves the handle unbound.
     */
    private void register() {
        Class metricsClass = getMetricsClass();

        if (metricsClass == null) {
            trace.log(TraceLevel.ERROR, this, "null", "metricsClass");
            return;
        }

        // Depends on handleManager already being set; the second argument to getClassHandle is
        // passed as true.
        ClassHandle classHandle = handleManager.getClassHandle(className, true);

        if (classHandle == null) {
            trace.log(TraceLevel.ERROR, handleManager, "null", new Object[] {"classHandle", getClassName()});
            return;
        }

        ClassInstanceHandle classInstanceHandle = classHandle.getClassInstanceHandle(metricsClass, hashCode);

        if (classInstanceHandle == null) {
            trace.log(TraceLevel.DEBUG, classHandle, "null", new Object[] {"classInstanceHandle", getClassName()});
            return;
        }

        InstrumentedClassInstanceHandle instrumentedClassInstanceHandle =
                classInstanceHandle.getInstrumentedClassInstanceHandle();

        if (instrumentedClassInstanceHandle == null) {
            trace.log(TraceLevel.VERBOSE, classInstanceHandle, "null",
                    new Object[] {"instrumentedClassInstanceHandle", getClassName()});
            return;
        }

        // The binding is visible during addMetricsClassHandle, so code reached from that call can
        // already use this handle's accessors.
        this.instrumentedClassInstanceHandle = instrumentedClassInstanceHandle;

        try {
            instrumentedClassInstanceHandle.addMetricsClassHandle(this, handleManager.getMetricsClassContext());
        } finally {
            // If addMetricsClassHandle throws, this finally clause leaves the handle unbound
            // before the exception propagates.
            this.instrumentedClassInstanceHandle = null;
        }

        // The binding is restored only when the add returned normally.
        this.instrumentedClassInstanceHandle = instrumentedClassInstanceHandle;
    }

    /**
     * Serializes the identity with writeExternal and drops the stream's leading five prefix bytes,
     * giving the body the constructor expects; returns null if writing fails.
     */
    public byte[] toByteArray() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(buffer);
            this.writeExternal(out);
            out.close();
            byte[] bytes = buffer.toByteArray();
            byte[] header = new byte[] {(byte) 0xac, (byte) 0xed, 0, 5, 0x77};
            // Everything after the prefix is kept, so the output length is the stream length minus
            // 5.
            byte[] nbytes = new byte[bytes.length - header.length];
            System.arraycopy(bytes, header.length, nbytes, 0, nbytes.length);
            return nbytes;
        } catch (IOException ignored) {}

        return null;
    }

    /**
     * Writes the same three values in the same order as writeExternal, taken from an instrumented
     * handle, so its output matches what a MetricsClassHandle with that identity would produce.
     */
    public static byte[] toByteArray(InstrumentedClassInstanceHandle instrumentedClassInstanceHandle) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(buffer);
            out.writeInt(instrumentedClassInstanceHandle.hashCode());
            out.writeUTF(instrumentedClassInstanceHandle.getClassName());
            out.writeBoolean(instrumentedClassInstanceHandle.isBootstrapClass());
            out.close();
            byte[] bytes = buffer.toByteArray();
            byte[] header = new byte[] {(byte) 0xac, (byte) 0xed, 0, 5, 0x77};
            byte[] nbytes = new byte[bytes.length - header.length];
            System.arraycopy(bytes, header.length, nbytes, 0, nbytes.length);
            return nbytes;
        } catch (IOException ignored) {}

        return null;
    }

    /**
     * Turns the identity bytes into a string of chars 0..255, one per byte, which the
     * constructor's (byte) cast maps back; returns null when serialization fails.
     */
    public static String toByteString(InstrumentedClassInstanceHandle instrumentedClassInstanceHandle) {
        byte[] bytes = toByteArray(instrumentedClassInstanceHandle);

        if (bytes == null) {
            return null;
        }

        char[] chars = new char[bytes.length];

        for (int i = 0; i < bytes.length; i++) {
            // Masking with 255 keeps negative bytes from sign-extending, so -1 becomes char 255
            // rather than 0xFFFF.
            chars[i] = (char) (bytes[i] & 255);
        }

        return new String(chars);
    }

    /**
     * toString method: creates a String representation of the object
     *
     * @return the String representation
     */
    public String toString() {
        // Uses dumpOn with an empty indent, so the result starts with the simple class name and
        // the identity hash.
        StringBufferWriter out = new StringBufferWriter();
        this.dumpOn(out, "");
        return out.toString();
    }

    /**
     * toString method: creates a String representation of the object
     *
     * @param stringBuffer the StringBuffer into which the string is generated
     * @param indent       the indent used to indent the tag
     * @return the String representation
     */
    public String toString(StringBuffer stringBuffer, String indent) {
        StringBufferWriter out = new StringBufferWriter(stringBuffer);
        this.dumpOn(out, indent);
        return out.toString();
    }

    /**
     * dump method: recursively dumps the object onto the specified PrintWriter.
     *
     * @param out the PrintWriter to receive the dump
     */
    public void dumpOn(PrintWriter out) {
        this.dumpOn(out, "");
    }

    /**
     * dump method: recursively dumps the object onto the specified PrintWriter.
     *
     * @param out    the PrintWriter to receive the dump
     * @param indent the indent used to indent the dump
     */
    public void dumpOn(PrintWriter out, String indent) {
        // Field lines are indented two spaces deeper than the closing brace, which uses the
        // caller's indent.
        String nindent = new StringBuffer().append("  ").append(indent).toString();

        /* Dump the object tag */
        String className = getClass().getName();
        // Prints only the part of the class name after the last dot.
        out.print(className.substring(className.lastIndexOf(".") + 1));
        out.print("@");
        out.print(System.identityHashCode(this));
        out.println(" {");

        /* Dump the object fields */
        out.print(nindent);
        out.print("className");
        out.print(" = ");
        out.print(this.className);
        out.println(";");
        out.print(nindent);
        out.print("hashCode");
        out.print(" = ");
        out.print(hashCode);
        out.println(";");
        out.print(nindent);
        out.print("bootstrapClass");
        out.print(" = ");
        out.print(bootstrapClass);
        out.println(";");

        /* Dump the object tail */
        out.print(indent);
        out.print("}");
    }

    /**
     * Caches the Class object used to create the trace; it is filled in during static
     * initialization.
     */
    static Class metricsClassHandleClass;

    /**
     * Resolved by name through classForName the first time, reusing the cached Class when one is
     * already set.
     */
    private static final Trace trace = Trace.getInstance(metricsClassHandleClass == null ?
            (metricsClassHandleClass = classForName("com.sydalia.javaperf.runtime.MetricsClassHandle")) :
            metricsClassHandleClass);

    /**
     * Turns ClassNotFoundException into NoClassDefFoundError with the original as its cause, so
     * the static initializer needs no checked-exception handling.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

    static {
        // Any Throwable is swallowed, so a failure here leaves defaultCorrelationConditional false
        // instead of failing class initialization; the result of getInstance is not stored.
        try {
            HandleManager.getInstance();
            defaultCorrelationConditional =
                    Boolean.getBoolean("indepth.j2ee.runtime.defaultCorrelationConditional");
        } catch (Throwable unexpected) {
        }
    }
}
