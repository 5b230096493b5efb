package com.sydalia.javaperf.instrument;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.SystemConfiguration;

import java.io.DataOutputStream;
import java.lang.reflect.Constructor;
import java.util.Iterator;
import java.util.NoSuchElementException;
import org.apache.bcel.classfile.ConstantPool;
import org.apache.bcel.classfile.Field;
import org.apache.bcel.generic.ALOAD;
import org.apache.bcel.generic.ANEWARRAY;
import org.apache.bcel.generic.ASTORE;
import org.apache.bcel.generic.BIPUSH;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.CodeExceptionGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.DLOAD;
import org.apache.bcel.generic.DSTORE;
import org.apache.bcel.generic.DUP;
import org.apache.bcel.generic.DUP2;
import org.apache.bcel.generic.FLOAD;
import org.apache.bcel.generic.FSTORE;
import org.apache.bcel.generic.FieldGen;
import org.apache.bcel.generic.FieldOrMethod;
import org.apache.bcel.generic.GETSTATIC;
import org.apache.bcel.generic.IADD;
import org.apache.bcel.generic.IALOAD;
import org.apache.bcel.generic.IASTORE;
import org.apache.bcel.generic.ICONST;
import org.apache.bcel.generic.ILOAD;
import org.apache.bcel.generic.ISTORE;
import org.apache.bcel.generic.ISUB;
import org.apache.bcel.generic.Instruction;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.InvokeInstruction;
import org.apache.bcel.generic.LDC;
import org.apache.bcel.generic.LLOAD;
import org.apache.bcel.generic.LSTORE;
import org.apache.bcel.generic.MULTIANEWARRAY;
import org.apache.bcel.generic.NEW;
import org.apache.bcel.generic.NEWARRAY;
import org.apache.bcel.generic.NOP;
import org.apache.bcel.generic.ObjectType;
import org.apache.bcel.generic.SIPUSH;
import org.apache.bcel.generic.Type;

public abstract class NGInstrumentationEngine {
    private static TestCoordinator testCoordinator;
    private AccessMethodManager accessMethodManager;
    protected final AccessMethodFinder accessMethodFinder = new AccessMethodFinder();
    private String lightweightClockClassName;
    private int lightweightClockTimeFieldref = -1;

    /** can be accessed from subclass */
    protected InstrumenterContext instrumenterContext;
    private NGPreciseJavaClass pjc;

    /** can be accessed from subclass */
    protected final ClassInfo classInfo = new ClassInfo();
    /** can be accessed from subclass */
    protected MethodInfo methodInfo;

    private static boolean fixUpBranches = true;
    private static String verifier = "<strict>";
    private static int codeLengthLimit = 65535;
    private static boolean diagnostic;
    protected static boolean dynamicClassName;
    private static boolean ignoreJikes = false;

    /** can be accessed from subclass */
    protected void insertHandler(final InstructionHandle tryInstructionHandle, final InstructionHandle catchInstructionHandle) {
        // Inserting at index 0 puts this handler ahead of the existing entries. The JVM uses the
        // first matching entry in table order, so this handler wins over handlers already covering
        // the same range. A null catch type makes it catch any throwable.
        methodInfo.handlers.add(0, new CodeExceptionGen(tryInstructionHandle, catchInstructionHandle, catchInstructionHandle, (ObjectType) null));
    }

    /** can be accessed from subclass */
    protected Instruction pushIntConstant(final int value) {
        // Picks the shortest encoding: ICONST for -1..5, BIPUSH for a signed byte, SIPUSH for a
        // signed short, and otherwise an int constant pool entry loaded by LDC. Example: 100 gives
        // BIPUSH, 1000 gives SIPUSH and 40000 gives LDC.
        if (value >= -1 && value <= 5) {
            return new ICONST(value);
        }
        // NOTE: BIPUSH lets you load a byte *signed*
        if (value <= 127 && value >= -128) {
            return new BIPUSH((byte) value);
        }
        if (value <= 32767 && value >= -32768) {
            return new SIPUSH((short) value);
        }
        return new LDC(addInteger(value));
    }

    /** can be accessed from subclass */
    protected Instruction loadLocal(final int offset, final Type t) {
        // BCEL type codes
        switch (t.getType()) {
            // 11 is long, 6 float, 7 double, 13 array and 14 object. Everything else, including
            // boolean, byte, char, short and int, loads as int.
            case 11:
                return new LLOAD(offset);
            case 6:
                return new FLOAD(offset);
            case 7:
                return new DLOAD(offset);
            case 13:
            case 14:
                return new ALOAD(offset);
            default:
                return new ILOAD(offset);
        }
    }

    /** can be accessed from subclass */
    protected Instruction saveReturnValueFromStack(final Type returnType, final int returnValueIndex) {
        // 8, 5, 9, 4 and 10 are byte, char, short, boolean and int, all stored as int. Void or any
        // unlisted type yields NOP, so callers can emit the result unconditionally.
        switch (returnType.getType()) {
            case 8:
            case 5:
            case 9:
            case 4:
            case 10:
                return new ISTORE(returnValueIndex);
            case 11:
                return new LSTORE(returnValueIndex);
            case 6:
                return new FSTORE(returnValueIndex);
            case 7:
                return new DSTORE(returnValueIndex);
            case 13:
            case 14:
                return new ASTORE(returnValueIndex);
            default:
                return new NOP();
        }
    }

    /** can be accessed from subclass */
    protected Instruction restoreReturnValueToStack(final Type returnType, final int returnValueIndex) {
        // Must mirror saveReturnValueFromStack so the same slot is read back with the matching
        // type.
        switch (returnType.getType()) {
            case 8:
            case 5:
            case 9:
            case 4:
            case 10:
                return new ILOAD(returnValueIndex);
            case 11:
                return new LLOAD(returnValueIndex);
            case 6:
                return new FLOAD(returnValueIndex);
            case 7:
                return new DLOAD(returnValueIndex);
            case 13:
            case 14:
                return new ALOAD(returnValueIndex);
            default:
                return new NOP();
        }
    }

    /** can be accessed from subclass */
    protected int parmOffset(final int index) {
        if (diagnostic) {
            trace.log(TraceLevel.DIAGNOSTIC, this, "parmOffset index=" + index);
        }
        // Slot 0 holds this for instance methods, and long and double arguments take two slots
        // each. Example: an instance method taking (int, long, String) gives offset 4 for index 2.
        int offset = methodInfo.methodGen.isStatic() ? 0 : 1;
        for (int i = 0; i < index; ++i) {
            offset += methodInfo.methodGen.getArgumentType(i).getSize();
        }
        if (diagnostic) {
            trace.log(TraceLevel.DIAGNOSTIC, this, "offset=" + offset);
        }
        return offset;
    }

    /** can be accessed from subclass */
    public String getClassName() {
        return instrumenterContext.getClassName();
    }

    /** can be accessed from subclass */
    protected ClassGen getClassGen() {
        return pjc.cg;
    }

    /** can be accessed from subclass */
    protected ConstantPoolGen getConstantPoolGen() {
        return pjc.cpg;
    }

    /** can be accessed from subclass */
    protected ConstantPool getConstantPool() {
        return getConstantPoolGen().getConstantPool();
    }

    /** can be accessed from subclass */
    protected void setChanged() {
        pjc.setChanged();
    }

    /** can be accessed from subclass */
    protected int addField(final String fieldName, final String type, final int accessFlags) {
        final ConstantPoolGen constantPoolGen = getConstantPoolGen();
        // A field is added, and the class marked changed, only when none of that name exists. An
        // existing field of the same name is kept even if its type or flags differ.
        if (findField(fieldName) == null) {
            final FieldGen fieldGen = new FieldGen(accessFlags, Type.getType(type), fieldName, constantPoolGen);
            final Field field = fieldGen.getField();
            getClassGen().addField(field);
            setChanged();
        }
        // The fieldref is returned whether or not the field was just added. ConstantPoolGen reuses
        // an existing matching entry, so repeated calls give the same index.
        return constantPoolGen.addFieldref(getClassName(), fieldName, type);
    }

    /** can be accessed from subclass */
    protected Field findField(final String fieldName) {
        if (fieldName == null) {
            return null;
        }
        final Field[] fields = getClassGen().getFields();
        final int length = fields != null ? fields.length : 0;
        for (int field = 0; field < length; ++field) {
            final Field candidate = fields[field];
            if (candidate == null) {
                continue;
            }
            if (fieldName.equals(candidate.getName())) {
                return candidate;
            }
        }
        return null;
    }

    /** can be accessed from subclass */
    protected int addClass(final String className) {
        return getConstantPoolGen().addClass(className);
    }

    /** can be accessed from subclass */
    protected int addFieldref(final String className, final String fieldName, final String type) {
        return getConstantPoolGen().addFieldref(className, fieldName, type);
    }

    /** can be accessed from subclass */
    protected int addInteger(final int value) {
        return getConstantPoolGen().addInteger(value);
    }

    /** can be accessed from subclass */
    protected int addLong(final long value) {
        return getConstantPoolGen().addLong(value);
    }

    /** can be accessed from subclass */
    protected int addMethodref(final String className, final String methodName, final String signature) {
        return getConstantPoolGen().addMethodref(className, methodName, signature);
    }

    /** can be accessed from subclass */
    protected int addString(final String string) {
        return getConstantPoolGen().addString(string);
    }

    /** can be accessed from subclass */
    protected int addUtf8(final String string) {
        return getConstantPoolGen().addUtf8(string);
    }


    /**
     * Counts arguments, not local slots, in a descriptor that starts with "(". "[" prefixes are
     * skipped, "L" types run to ";", and any other character is one primitive. Example:
     * "(I[JLjava/lang/String;)V" gives 3. A malformed descriptor runs off the end and throws.
     */
    protected static int getArgumentCount(final String signature) {
        int start, end;
        char ch;
        start = 1;
        int count = 0;
        while ((ch = signature.charAt(start)) != ')') {
            end = start;
            count += 1;
            while (ch == '[') {
                ch = signature.charAt(++end);
            }
            if (ch == 'L') {
                do {
                    ch = signature.charAt(++end);
                } while (ch != ';');
            }
            start = end + 1;
        }
        return count;
    }

    /** can be accessed from subclass */
    protected final AccessMethodFinder createAccessMethodFinder(final String className, final String methodName) {
        // Every call resets and returns the same shared finder, so any finder obtained earlier is
        // overwritten.
        accessMethodFinder.clear();
        accessMethodFinder.setTargetClassName(className);
        accessMethodFinder.setTargetMethodName(methodName);
        return accessMethodFinder;
    }

    /** can be accessed from subclass */
    protected final AccessMethod findAccessMethod(final AccessMethodFinder accessMethodFinder) {
        return accessMethodManager.findAccessMethod(accessMethodFinder);
    }

    /** can be accessed from subclass */
    protected final AccessMethodBuilder createAccessMethodBuilder(final AccessMethodFinder accessMethodFinder) {
        return accessMethodManager.createAccessMethodBuilder(accessMethodFinder);
    }

    /** can be accessed from subclass */
    protected final AccessMethod createAccessMethod(final AccessMethodBuilder accessMethodBuilder) {
        return accessMethodManager.createAccessMethod(accessMethodBuilder);
    }

    /**
     * Increment an entry in an int array.
     *
     * <p/> Expected input : ary index
     * <br> Expected output: (nothing)
     *
     * @return instruction list
     */
    protected final InstructionList incrementCounterInArray() {
        final InstructionList instructionList = new InstructionList();
        // ary idx ary idx
        instructionList.append(new DUP2());
        // ary idx val
        instructionList.append(new IALOAD());
        // ary idx val 1
        instructionList.append(new ICONST(1));
        // ary idx val++
        instructionList.append(new IADD());
        // (empty)
        instructionList.append(new IASTORE());
        return instructionList;
    }

    /**
     * Increment an entry in an int array and copy the incremented value.
     *
     * <p/> Expected input : ary index
     * <br> Expected output: (nothing)
     *
     * @return instruction list
     */
    protected final InstructionList incrementCounterInArrayAndCopy(final int tmpLocal) {
        final InstructionList instructionList = new InstructionList();
        // ary idx ary idx
        instructionList.append(new DUP2());
        // ary idx val
        instructionList.append(new IALOAD());
        // ary idx val 1
        instructionList.append(new ICONST(1));
        // ary idx val++
        instructionList.append(new IADD());
        // ary idx val++ val++
        instructionList.append(new DUP());
        // ary idx val++
        instructionList.append(new ISTORE(tmpLocal));
        // (empty)
        instructionList.append(new IASTORE());
        // At this point the incremented value is also held in tmpLocal.
        return instructionList;
    }

    /**
     * Adds now minus start to ary[idx]. Int subtraction wraps, so the elapsed time stays correct
     * across clock overflow as long as it is below 2^31. Example: start 2147483640 and now
     * -2147483640 give 16.
     */
    protected final InstructionList accumulateLightweightClockInArray(final ILOAD fetchStartTime) {
        final InstructionList instructionList = new InstructionList();
        // ary idx ary idx
        instructionList.append(new DUP2());
        // ary idx val
        instructionList.append(new IALOAD());
        // ary idx val now
        instructionList.append(fetchLightweightClockTime());
        // ary idx val now start
        instructionList.append(fetchStartTime);
        // ary idx val elapsed
        instructionList.append(new ISUB());
        // ary idx accum
        instructionList.append(new IADD());
        // Stores the accumulated value, leaving the stack empty.
        instructionList.append(new IASTORE());
        return instructionList;
    }

    /**
     * Set the name of a class whose static int field "time" provides the lightweight clock time.
     *
     * @param lightweightClockClassName name of the lightweight clock class
     */
    public final void setLightweightClockClassName(final String lightweightClockClassName) {
        this.lightweightClockClassName = lightweightClockClassName;
    }

    /**
     * Test for a lightweight clock.
     *
     * @return true if a lightweight clock is defined, false otherwise
     */
    protected final boolean isLightweightClockEnabled() {
        return lightweightClockClassName != null;
    }

    /**
     * Return an {@link GETSTATIC} for a lightweight clock time.
     *
     * <p/> Expected output: <i>lightweight clock time</i>
     *
     * @return an {@link GETSTATIC} for a lightweight clock time
     */
    protected final Instruction fetchLightweightClockTime() {
        // The fieldref index is resolved once and cached, with -1 meaning not yet added. The clock
        // class name must be set before the first call; see isLightweightClockEnabled.
        if (lightweightClockTimeFieldref == -1) {
            lightweightClockTimeFieldref = addFieldref(lightweightClockClassName, "time", "I");
        }
        return new GETSTATIC(lightweightClockTimeFieldref);
    }

    /**
     * Collects the bytes of a single instruction so they can be looked up as an Opcode.
     */
    private final static class OpcodeOutputStream extends DataOutputStream {
        OpcodeOutputStream() {
            super(null);
            // Pointing the filter target at this stream sends DataOutputStream's writeInt,
            // writeShort and similar calls to the overriding write methods below. With the null
            // passed to super they would throw.
            out = this;
        }

        public void reset() {
            // The buffer is kept and only rewound, so the next instruction overwrites it.
            length = 0;
        }

        public void write(final int b) {
            final int nlength = length + 1;
            if (nlength > bytes.length) {
                grow(nlength);
            }
            bytes[length] = (byte) b;
            length = nlength;
        }

        public void write(final byte[] bytes) {
            write(bytes, 0, bytes.length);
        }

        public void write(final byte[] bytes, final int offset, final int length) {
            final int nlength = this.length + length;
            if (nlength > this.bytes.length) {
                grow(nlength);
            }
            // The bytes parameter shadows the field, so this.bytes is the buffer.
            System.arraycopy(bytes, offset, this.bytes, this.length, length);
            this.length = nlength;
        }

        /**
         * Grows to exactly the required length, copying only the bytes written so far.
         */
        private void grow(final int nlength) {
            final byte[] nbytes = new byte[nlength];
            System.arraycopy(bytes, 0, nbytes, 0, length);
            bytes = nbytes;
        }

        public Opcode getOpcode() {
            return Opcode.findByBytes(bytes, 0, length);
        }

        public byte[] bytes = new byte[8];
        public int length;
    }

    private class InvokeInstructionIterator implements Iterator {
        private final InstructionList instructionList;
        private final InstructionFilter filter;
        private String className;
        private String methodName;
        private String signature;

        private InstructionHandle current;
        private InstructionHandle filtered;

        InvokeInstructionIterator(final InstructionList instructionList, final InstructionFilter filter) {
            this.instructionList = instructionList;
            this.filter = filter;
            current = instructionList.getStart();
        }

        InvokeInstructionIterator(final InstructionList instructionList, final String className, final String methodName, final String signature) {
            this.instructionList = instructionList;
            // BCEL reports class names with dots, so slashes are converted before comparing.
            this.className = className.replace('/', '.');
            this.methodName = methodName;
            this.signature = signature;
            this.filter = null;
            current = instructionList.getStart();
        }

        /**
         * hasNext prefetches into filtered, so calling it repeatedly does not skip elements.
         */
        public boolean hasNext() {
            if (filtered == null) {
                if (!next0()) {
                    return false;
                }
            }
            return true;
        }

        public Object next() {
            if (filtered == null) {
                if (!next0()) {
                    throw new NoSuchElementException();
                }
            }
            try {
                return methodInfo.getInstructionInstrumenterContext(filtered);
            } finally {
                // Clearing this in finally moves past the element even if building the context
                // throws, so the next call does not return it again.
                filtered = null;
            }
        }

        private boolean next0() {
            // current is advanced before any test, so each handle is examined once and the loop
            // always ends. It stops at the first accepted handle, which is held in filtered.
            while (filtered == null && current != null) {
                final InstructionHandle candidateHandle = current;
                final Instruction candidate = candidateHandle.getInstruction();
                current = current.getNext();
                if (!(candidate instanceof InvokeInstruction)) {
                    continue;
                }
                final InvokeInstruction candidate0 = (InvokeInstruction) candidate;
                boolean accepted;
                if (filter != null) {
                    accepted = filter.accept(classInfo.toOpcode(candidate0), instrumenterContext, methodInfo, candidate0.getClassName(pjc.cpg), candidate0.getMethodName(pjc.cpg), candidate0.getSignature(pjc.cpg));
                } else {
                    // A null criterion matches any value.
                    accepted =
                            (className == null || candidate0.getClassName(pjc.cpg).equals(className)) &&
                                    (methodName == null || candidate0.getMethodName(pjc.cpg).equals(methodName)) &&
                                    (signature == null || candidate0.getSignature(pjc.cpg).equals(signature));
                }
                if (!accepted) {
                    continue;
                }
                filtered = candidateHandle;
            }
            return filtered != null;
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    private class InstructionIterator implements Iterator {
        private final InstructionList instructionList;
        private final InstructionFilter filter;

        private InstructionHandle current;
        private InstructionHandle filtered;

        InstructionIterator(final InstructionList instructionList, final InstructionFilter filter) {
            this.instructionList = instructionList;
            this.filter = filter;
            current = instructionList.getStart();
        }

        public boolean hasNext() {
            if (filtered == null) {
                if (!next0()) {
                    return false;
                }
            }
            return true;
        }

        public Object next() {
            if (filtered == null) {
                if (!next0()) {
                    throw new NoSuchElementException();
                }
            }
            try {
                return methodInfo.getInstructionInstrumenterContext(filtered);
            } finally {
                filtered = null;
            }
        }

        private boolean next0() {
            while (filtered == null && current != null) {
                final InstructionHandle candidateHandle = current;
                final Instruction candidate = candidateHandle.getInstruction();
                current = current.getNext();
                final Opcode opcode = classInfo.toOpcode(candidate);
                // The opcode check runs first, and the per-opcode accept calls below then see the
                // operands. Opcodes not listed in the switch are rejected even when acceptOpcode
                // allows them.
                if (!filter.acceptOpcode(opcode)) {
                    continue;
                }
                // JVM opcode values
                switch (opcode.opcode) {
                    // 182-185 are the invoke instructions, 187 is new, 188 newarray, 189
                    // anewarray, 197 multianewarray, 191 athrow and 42 aload_0.
                    case 182:
                    case 183:
                    case 184:
                    case 185:
                        final FieldOrMethod candidate0 = (FieldOrMethod) candidate;
                        if (!filter.accept(opcode, instrumenterContext, methodInfo, candidate0.getClassName(pjc.cpg), candidate0.getName(pjc.cpg), candidate0.getSignature(pjc.cpg))) {
                            continue;
                        }
                        break;
                    case 187:
                        final NEW candidate1 = (NEW) candidate;
                        if (!filter.accept(opcode, instrumenterContext, methodInfo, candidate1.getLoadClassType(pjc.cpg).getClassName())) {
                            continue;
                        }
                        break;
                    case 188:
                        final NEWARRAY candidate2 = (NEWARRAY) candidate;
                        if (!filter.accept(opcode, instrumenterContext, methodInfo, candidate2.getType().toString())) {
                            continue;
                        }
                        break;
                    case 189:
                        final ANEWARRAY candidate3 = (ANEWARRAY) candidate;
                        if (!filter.accept(opcode, instrumenterContext, methodInfo, candidate3.getType(pjc.cpg).toString())) {
                            continue;
                        }
                        break;
                    case 197:
                        final MULTIANEWARRAY candidate4 = (MULTIANEWARRAY) candidate;
                        if (!filter.accept(opcode, instrumenterContext, methodInfo, candidate4.getType(pjc.cpg).toString())) {
                            continue;
                        }
                        break;
                    case 191:
                        if (!filter.acceptOpcode(opcode)) {
                            continue;
                        }
                        break;
                    case 42:
                        if (!filter.accept(opcode, instrumenterContext, methodInfo)) {
                            continue;
                        }
                        break;
                    default:
                        continue;
                }
                filtered = candidateHandle;
            }
            return filtered != null;
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    public static class TestCoordinator {
        public boolean isInstrumentationSetRecordingEnabled() {
            return true;
        }
    }

    private static void configurationChanged() {
        try {
            final SystemConfiguration systemConfiguration = SystemConfiguration.getInstance();
            // 65535 is the JVM's maximum method code length.
            codeLengthLimit = systemConfiguration.getInteger("indepth.j2ee.instrument.codeLengthLimit", 65535);
            fixUpBranches = systemConfiguration.getBoolean("indepth.j2ee.instrument.fixUpBranches", true);
            verifier = systemConfiguration.getProperty("indepth.j2ee.instrument.verifier", "<strict>");
            ignoreJikes = systemConfiguration.getBoolean("indepth.j2ee.instrument.ignoreJikes", false);
            // property selects a "dynamic" instead of the "static" class name
            dynamicClassName = "dynamic".equals(SystemConfiguration.getInstance().getProperty("indepth.j2ee.instrument.classname", "static"));
            final String testCoordinatorClassName = systemConfiguration.getProperty("indepth.j2ee.instrument.NGInstrumentationEngine.testCoordinator");
            Class testCoordinatorClass = null;
            if ("<default>".equals(testCoordinatorClassName)) {
                // special magic value to use NGInstrumentationEngine.TestCoordinator
                testCoordinatorClass = TestCoordinator.class;
            } else if (testCoordinatorClassName != null) {
                try {
                    testCoordinatorClass = Class.forName(testCoordinatorClassName);
                } catch (final Throwable ignored) {
                    trace.log(TraceLevel.DEBUG, "ignored", ignored);
                }
            }
            // A new coordinator is built only when the configured class differs from the current
            // one's, so repeated configuration changes keep the existing instance. A class that
            // fails to load or construct leaves the previous coordinator in place, and so does an
            // absent property.
            if (testCoordinatorClass != null && (testCoordinator == null || !testCoordinatorClass.equals(testCoordinator.getClass()))) {
                try {
                    // locate the test coordinator's default constructor
                    final Constructor constructor = testCoordinatorClass.getConstructor(new Class[0]);
                    // The class must extend TestCoordinator and have a public no-argument
                    // constructor. Otherwise the failure is logged and the old coordinator stays.
                    testCoordinator = (TestCoordinator) constructor.newInstance(new Object[0]);
                } catch (final Throwable unexpected) {
                    trace.log(TraceLevel.ERROR, "unexpected", unexpected);
                }
            }
        } catch (final Throwable unexpected) {
            // A failure here leaves the settings already read above with their new values and the
            // rest unchanged.
            trace.log(TraceLevel.ERROR, "unexpected", unexpected);
        }
    }
}
