/*
 * Rewrites class-loading bytecode so that classes defined at run time pass through an instrumenter
 * class, and use of URLClassLoader is redirected to a replacement loader class. updateClassPlan
 * acts as the planner: it scans a class's constant pool, and when the class is a ClassLoader or
 * refers to defineClass or to URLClassLoader creation, it attaches this instrumenter's plan.
 * instrument then walks the invoke and NEW instructions that the inner filter picks out of each
 * method and rewrites the matching ones. It also appends a setParent call to ClassLoader
 * constructors and commits each changed method once, tagged so it is not rewritten again. Both
 * target class names are plain fields, reset to their defaults on every configuration change.
 */
package com.sydalia.javaperf.launcher.plugin;

import com.sydalia.javaperf.instrument.AbstractInstructionFilter;
import com.sydalia.javaperf.instrument.ClassInstrumenterContext;
import com.sydalia.javaperf.instrument.CodeBuilder;
import com.sydalia.javaperf.instrument.InstructionInstrumenterContext;
import com.sydalia.javaperf.instrument.InstrumentConfiguration;
import com.sydalia.javaperf.instrument.InstrumenterContext;
import com.sydalia.javaperf.instrument.MethodInstrumenterContext;
import com.sydalia.javaperf.instrument.Opcode;
import com.sydalia.javaperf.instrument.Phase1ClassInstrumenter;
import com.sydalia.javaperf.instrument.SystemClassInstrumenter;
import com.sydalia.javaperf.instrument.planner.ClassInstrumenterClassInstrumentationPlan;
import com.sydalia.javaperf.instrument.planner.Planner;
import com.sydalia.javaperf.runtime.ByteCode;
import com.sydalia.javaperf.runtime.ClassInstanceHandle;
import com.sydalia.javaperf.runtime.ClientType;
import com.sydalia.javaperf.runtime.InstrumentedClassInstanceHandle;
import com.sydalia.javaperf.runtime.instrumentation.Custom;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.Configuration;
import com.sydalia.javaperf.util.StringBufferWriter;

import java.io.PrintWriter;
import java.util.Iterator;

/**
 * One instance serves as both planner and class instrumenter, and the plan it hands out refers
 * back to this instance, so the same field values govern both stages.
 */
public class ClassLoaderInstrumenter
implements Phase1ClassInstrumenter, SystemClassInstrumenter, Planner {
    private static final long serialVersionUID = 1L;
    
    /**
     * Class whose static instrument(ClassLoader, String, byte[], int, int) receives the bytes
     * before each matched defineClass call. It is never null or blank after construction, because
     * the setter substitutes a default.
     */
    private String instrumenterClassName;
    /**
     * Loader class put in place of URLClassLoader at NEW, constructor, newInstance and findClass
     * sites, and the owner of the setParent call. It is also the one class that instrument leaves
     * untouched.
     */
    private String replacementURLClassLoaderClassName;
    
    public ClassLoaderInstrumenter() {
        reset();
    }
    
    /**
     * Trims the name, and null, empty or all-blank input falls back to the default, so "  "
     * becomes the default rather than an empty class name.
     */
    public void setInstrumenterClassName(String instrumenterClassName) {
        if (instrumenterClassName != null) {
            instrumenterClassName = instrumenterClassName.trim();
        }
        if (instrumenterClassName == null || "".equals(instrumenterClassName)) {
            instrumenterClassName = "com.sydalia.javaperf.instrumenter.Instrumenter";
        }
        this.instrumenterClassName = instrumenterClassName;
    }
    
    /**
     * Applies the same trimming and default rule as setInstrumenterClassName, here for the
     * replacement loader name.
     */
    public void setReplacementURLClassLoaderClassName(String replacementURLClassLoaderClassName) {
        if (replacementURLClassLoaderClassName != null) {
            replacementURLClassLoaderClassName = replacementURLClassLoaderClassName.trim();
        }
        if (replacementURLClassLoaderClassName == null || "".equals(replacementURLClassLoaderClassName)) {
            replacementURLClassLoaderClassName = "com.sydalia.javaperf.launcher.PreciseURLClassLoader";
        }
        this.replacementURLClassLoaderClassName = replacementURLClassLoaderClassName;
    }
    
    public boolean isEnabled() {
        return true;
    }
    
    /**
     * Goes through configurationChanged, so every call first restores both default class names.
     */
    public void setConfiguration(Configuration configuration) {
        configurationChanged(configuration);
    }
    
    /**
     * Non-instrument configurations, including null, reach the typed overload as null. That
     * overload does nothing here, so after this call both names hold their defaults unless an
     * override sets them.
     */
    public void configurationChanged(Configuration configuration) {
        reset();
        InstrumentConfiguration instrumentConfiguration = null;
        if (configuration instanceof InstrumentConfiguration) {
            instrumentConfiguration = (InstrumentConfiguration) configuration;
        }
        configurationChanged(instrumentConfiguration);
    }
    
    /**
     * Called from the constructor, so both names are set before any planning or instrumenting
     * happens.
     */
    protected void reset() {
        setInstrumenterClassName(null);
        setReplacementURLClassLoaderClassName(null);
    }
    
    public void configurationChanged(InstrumentConfiguration configuration) {
    }
    
    /**
     * Returns true and adds the shared plan when the class is assignable to ClassLoader. It also
     * does so when a method or interface-method reference in the constant pool is a qualifying
     * defineClass call, or names URLClassLoader's <init> or newInstance with any signature. A null
     * handle, or a non-loader class without bytecode, yields false and no plan.
     */
    public boolean updateClassPlan(InstrumenterContext context, ClassInstanceHandle handle) {
        boolean target = false;
        if (handle == null) {
            return target;
        }
        if (!target && handle.isAssignableTo("java.lang.ClassLoader")) {
            target = true;
        }
        if (!target) {
            ByteCode byteCode = context.getByteCode();
            if (byteCode == null) {
                return false;
            }
            int constantCount = byteCode.getConstantPoolCount();
            // Constant pool entries start at index 1, so the loop covers 1 to count - 1.
            for (int constant = 1; constant < constantCount; constant++) {
                int tag = byteCode.getConstantTag(constant);
                switch (tag) {
                    // constant pool tags for method and interface method references
                    case 10:
                    case 11: {
                        // Converts the internal slash form to dotted form, e.g.
                        // java/net/URLClassLoader becomes java.net.URLClassLoader, so it compares
                        // with the dotted target names.
                        String className = byteCode.getClass(constant).replace('/', '.');
                        int nameAndType = byteCode.getNameAndTypeIndex(constant);
                        String methodName = byteCode.getName(nameAndType);
                        String signature = byteCode.getDescriptor(nameAndType);
                        if (matchesDefineClass(context, handle, constant, className, methodName, signature)) {
                            target = true;
                            // The break exits the switch, not the loop, so later constants are
                            // still read, but they cannot clear target.
                            break;
                        }
                        if (matches(context, handle, constant, className, methodName, signature, "java.net.URLClassLoader", "<init>", null)) {
                            target = true;
                            break;
                        }
                        if (matches(context, handle, constant, className, methodName, signature, "java.net.URLClassLoader", "newInstance", null)) {
                            target = true;
                            break;
                        }
                    }
                }
            }
        }
        if (target) {
            // Every target class receives the same plan object, which names this instrumenter with
            // CONFIGURATION as its client type.
            context.getClassPlan(true).addClassInstrumentationPlan(classInstrumenterClassInstrumentationPlan);
        }
        return target;
    }
    
    /**
     * Planner-stage test: the name must be defineClass, and the descriptor must be exactly
     * ([BII)Ljava/lang/Class; or contain a String, byte[], int, int run and return Class. For
     * example, (Ljava/lang/String;[BIILjava/security/ProtectionDomain;)Ljava/lang/Class; passes.
     * The declaring class must then resolve and be a ClassLoader; an unresolvable class is logged
     * as class_not_found and rejected.
     */
    private boolean matchesDefineClass(InstrumenterContext context, ClassInstanceHandle handle, int constant, String className, String methodName, String signature) {
        if (!"defineClass".equals(methodName)) {
            return false;
        }
        if (!(
            signature.equals("([BII)Ljava/lang/Class;")
            || (
                signature.indexOf("Ljava/lang/String;[BII") >= 0
                && signature.endsWith(")Ljava/lang/Class;"))
        )) {
            return false;
        }
        ClassInstanceHandle handleOfCallee = context.getClassInstanceHandle(className, true);
        if (handleOfCallee == null) {
            trace.log(TraceLevel.ERROR, this, "class_not_found", className);
            return false;
        }
        return handleOfCallee.isAssignableTo("java.lang.ClassLoader");
    }
    
    /**
     * The planner-stage match requires the exact target class name, not a subclass, and a null
     * target signature accepts any descriptor. The handle and constant parameters are not
     * consulted.
     */
    private boolean matches(InstrumenterContext context, ClassInstanceHandle handle, int constant, String className, String methodName, String signature, String classNameOfTarget, String methodNameOfTarget, String signatureOfTarget) {
        if (!methodNameOfTarget.equals(methodName)) {
            return false;
        }
        if (signatureOfTarget != null && !signatureOfTarget.equals(signature)) {
            return false;
        }
        return classNameOfTarget.equals(className);
    }
    
    /**
     * Synchronized, so calls on one instance run one at a time. Returns early when the class has
     * no handle or is the replacement loader itself, since rewriting that class would point its
     * own URLClassLoader constructor and findClass calls back at itself.
     */
    public synchronized void instrument(ClassInstrumenterContext context) {
        InstrumenterContext instrumenterContext = context.getInstrumenterContext();
        ClassInstanceHandle classInstanceHandle = instrumenterContext.getClassInstanceHandle(true);
        if (classInstanceHandle == null) {
            return;
        }
        if (classInstanceHandle.getClassName().equals(replacementURLClassLoaderClassName)) {
            return;
        }
        // Reuses an existing instrumented handle or obtains one from the context; it is attached
        // to the class only if some method changes.
        InstrumentedClassInstanceHandle instrumentedClassInstanceHandle = classInstanceHandle.getInstrumentedClassInstanceHandle();
        if (instrumentedClassInstanceHandle == null) {
            instrumentedClassInstanceHandle = context.getInstrumenterContext().getInstrumentedClassInstanceHandle(true);
        }
        ClassInstanceHandle superclass = classInstanceHandle.getSuperclass();
        boolean reparenting = false;
        // Only a direct URLClassLoader superclass is swapped. Reparenting also enables the
        // super.findClass redirect below, which fits only once the superclass is the replacement.
        if (superclass != null && "java.net.URLClassLoader".equals(superclass.getClassName())) {
            reparenting = true;
            context.setSuperClass(replacementURLClassLoaderClassName);
        }
        Iterator methodContexts = context.getMethodInstrumenterContexts();
        while (methodContexts.hasNext()) {
            MethodInstrumenterContext method = (MethodInstrumenterContext) methodContexts.next();
            // The CLASS-LOADER marker lets a method that already carries this instrumentation be
            // skipped, so repeated passes do not wrap defineClass twice.
            Custom instrumentation = new Custom("CLASS-LOADER");
            if (method.isInstrumented(instrumentation)) {
                continue;
            }
            boolean modified = false;
            // The filter yields only invokespecial, invokestatic, invokevirtual and NEW
            // instructions that the inner filter accepts, so the checks below see a narrowed set.
            Iterator invocations = method.getInstructionInstrumenterContexts(filter);
            while (invocations.hasNext()) {
                InstructionInstrumenterContext instruction = (InstructionInstrumenterContext) invocations.next();
                Opcode opcode = instruction.getOpcode();
                // Each branch handles one kind of instruction and then continues, and modified
                // takes the most recent helper's result.
                if (matchesDefineClass(instrumenterContext, instruction)) {
                    modified = defineClass(instrumentedClassInstanceHandle, method, instruction);
                    continue;
                }
                if (Opcode.INVOKESPECIAL.equals(opcode) && matches(instrumenterContext, instruction, "java.net.URLClassLoader", "<init>", null)) {
                    modified = initURLClassLoader(instrumentedClassInstanceHandle, method, instruction);
                    continue;
                }
                if (reparenting && Opcode.INVOKESPECIAL.equals(opcode) && matches(instrumenterContext, instruction, "java.net.URLClassLoader", "findClass", "(Ljava/lang/String;)Ljava/lang/Class;")) {
                    modified = findClassURLClassLoader(instrumentedClassInstanceHandle, method, instruction);
                    continue;
                }
                if (Opcode.INVOKESTATIC.equals(opcode) && matches(instrumenterContext, instruction, "java.net.URLClassLoader", "newInstance", null)) {
                    modified = newInstanceURLClassLoader(instrumentedClassInstanceHandle, method, instruction);
                    continue;
                }
                if (Opcode.NEW.equals(opcode) && "java.net.URLClassLoader".equals(instruction.getClassName())) {
                    modified = newURLClassLoader(instrumentedClassInstanceHandle, method, instruction);
                    continue;
                }
            }
            // Every constructor of a ClassLoader subclass gets an epilogue that pushes this and
            // calls the replacement class's static setParent, whether or not any instruction above
            // matched.
            if (classInstanceHandle.isAssignableTo("java.lang.ClassLoader") && method.matches("<init>", null)) {
                CodeBuilder epilogue = method.getEpilogueCodeBuilder();
                epilogue.aload(0);
                epilogue.invokestatic(replacementURLClassLoaderClassName, "setParent", "(Ljava/lang/ClassLoader;)V");
                modified = true;
            }
            // Changes are committed per method; a method with no change keeps its original code
            // and gets no marker.
            if (modified) {
                classInstanceHandle.setInstrumentedClassInstanceHandle(instrumentedClassInstanceHandle);
                method.addInstrumentation(instrumentation);
                method.commit();
            }
        }
    }

    /**
     * Instruction-stage counterpart of the planner check, testing the loader before the
     * descriptor; both accept the same descriptors.
     */
    private boolean matchesDefineClass(InstrumenterContext context, InstructionInstrumenterContext invoke) {
        if (!"defineClass".equals(invoke.getMethodName())) {
            return false;
        }
        String className = invoke.getClassName();
        ClassInstanceHandle handleOfCallee = context.getClassInstanceHandle(className, true);
        if (handleOfCallee == null) {
            trace.log(TraceLevel.ERROR, this, "class_not_found", className);
            return false;
        }
        if (!handleOfCallee.isAssignableTo("java.lang.ClassLoader")) {
            return false;
        }
        String signature = invoke.getSignature();
        if (signature.equals("([BII)Ljava/lang/Class;")) {
            return true;
        }
        return signature.indexOf("Ljava/lang/String;[BII") >= 0 && signature.endsWith(")Ljava/lang/Class;");
    }
    
    /**
     * Unlike the planner version, the callee only needs to be assignable to the target class, so a
     * call declared on a URLClassLoader subclass also matches. Unresolvable callees are logged and
     * rejected.
     */
    private boolean matches(InstrumenterContext context, InstructionInstrumenterContext invoke, String classNameOfTarget, String methodNameOfTarget, String signatureOfTarget) {
        if (!methodNameOfTarget.equals(invoke.getMethodName())) {
            return false;
        }
        if (signatureOfTarget != null && !signatureOfTarget.equals(invoke.getSignature())) {
            return false;
        }
        String className = invoke.getClassName();
        ClassInstanceHandle handleOfCallee = context.getClassInstanceHandle(className, true);
        if (handleOfCallee == null) {
            trace.log(TraceLevel.ERROR, this, "class_not_found", className);
            return false;
        }
        return handleOfCallee.isAssignableTo(classNameOfTarget);
    }
    
    /**
     * Inserts code before the defineClass call that passes the receiver, optional name, bytes,
     * offset and length to the instrumenter class, then feeds the returned array back into the
     * call. Returns false, leaving the call unchanged, when no byte[], int, int run is found.
     */
    private boolean defineClass(InstrumentedClassInstanceHandle handle, MethodInstrumenterContext method, InstructionInstrumenterContext invoke) {
        String[] types = invoke.getArgumentTypes();
        int count = types.length;
        int firstIndex = -1;
        int argumentSpan = -1;
        // locate the ([String,] byte[], int, int) argument run
        for (int index = 1; firstIndex == -1 && index < count; index++) {
            argumentSpan = 3;
            if ("Ljava/lang/String;".equals(types[index])) {
                argumentSpan = 4;
            }
            if (index + argumentSpan <= count && "[B".equals(types[index + argumentSpan - 3]) && "I".equals(types[index + argumentSpan - 2]) && "I".equals(types[index + argumentSpan - 1])) {
                firstIndex = index;
            }
        }
        if (firstIndex == -1) {
            return false;
        }
        CodeBuilder prologue = invoke.getPrologueCodeBuilder();
        // Moves every argument, receiver included, into locals and returns their slots in argument
        // order, so arguments and types share indices.
        int[] arguments = invoke.storeArguments(prologue);
        prologue.aload(arguments[0]);
        // A 3-argument run has no name argument, so null is passed as the name.
        if (argumentSpan == 4) {
            prologue.aload(arguments[firstIndex]);
        }
        else {
            prologue.aconst_null();
        }
        prologue.aload(arguments[firstIndex + argumentSpan - 3]);
        prologue.iload(arguments[firstIndex + argumentSpan - 2]);
        prologue.iload(arguments[firstIndex + argumentSpan - 1]);
        prologue.invokestatic(instrumenterClassName, "instrument", "(Ljava/lang/ClassLoader;Ljava/lang/String;[BII)[B");
        // replace bytes, offset and length with the instrumented array
        prologue.dup();
        // The stack goes from [array] to [array, array] to [array, length]. The length is stored
        // first, then the array, then offset 0. For example, a returned 120-byte array makes the
        // call use that array, offset 0 and length 120.
        prologue.arraylength();
        prologue.istore(arguments[firstIndex + argumentSpan - 1]);
        prologue.astore(arguments[firstIndex + argumentSpan - 3]);
        prologue.push(0);
        prologue.istore(arguments[firstIndex + argumentSpan - 2]);
        // Reloads all locals, receiver first, so the original defineClass runs on the new values.
        invoke.loadArguments(arguments, prologue);
        invoke.commit();
        return true;
    }
    
    /**
     * Keeps the descriptor and changes only the owner, so the stack prepared for URLClassLoader's
     * constructor must match a replacement constructor with that same descriptor.
     */
    private boolean initURLClassLoader(InstrumentedClassInstanceHandle handle, MethodInstrumenterContext method, InstructionInstrumenterContext invoke) {
        CodeBuilder replacement = invoke.getReplacementCodeBuilder();
        replacement.invokespecial(replacementURLClassLoaderClassName, "<init>", invoke.getSignature());
        invoke.commit();
        return true;
    }
    
    /**
     * Reached only when reparenting, turning super.findClass(String) into a call on the
     * replacement superclass.
     */
    private boolean findClassURLClassLoader(InstrumentedClassInstanceHandle handle, MethodInstrumenterContext method, InstructionInstrumenterContext invoke) {
        CodeBuilder replacement = invoke.getReplacementCodeBuilder();
        replacement.invokespecial(replacementURLClassLoaderClassName, "findClass", invoke.getSignature());
        invoke.commit();
        return true;
    }
    
    /**
     * Pairs with the constructor rewrite: the object allocated as the replacement is then
     * initialised through the replacement's constructor.
     */
    private boolean newURLClassLoader(InstrumentedClassInstanceHandle handle, MethodInstrumenterContext method, InstructionInstrumenterContext invoke) {
        CodeBuilder replacement = invoke.getReplacementCodeBuilder();
        replacement._new(replacementURLClassLoaderClassName);
        invoke.commit();
        return true;
    }
    
    /**
     * Same descriptor with a different owner, so the static factory call resolves against the
     * replacement class.
     */
    private boolean newInstanceURLClassLoader(InstrumentedClassInstanceHandle handle, MethodInstrumenterContext method, InstructionInstrumenterContext invoke) {
        CodeBuilder replacement = invoke.getReplacementCodeBuilder();
        replacement.invokestatic(replacementURLClassLoaderClassName, "newInstance", invoke.getSignature());
        invoke.commit();
        return true;
    }

    
    /**
     * Returns the given slot unless it is -1, in which case it adds a new local with that name and
     * type.
     */
    private int getLocalVariable(MethodInstrumenterContext methodInstrumenterContext, int index, String name, String type) {
        if (index != -1) {
            return index;
        }
        return methodInstrumenterContext.addLocalVariable(name, type);
    }

    /**
     * Dumps into a fresh buffer with no indent.
     */
    public String toString() {
        StringBufferWriter out = new StringBufferWriter();
        dumpOn(out, "");
        return out.toString();
    }
    
    /**
     * Writes the dump into the caller's buffer with the given indent.
     */
    public String toString(StringBuffer stringBuffer, String indent) {
        StringBufferWriter out = new StringBufferWriter(stringBuffer);
        dumpOn(out, indent);
        return out.toString();
    }
    
    public void dumpOn(PrintWriter out) {
        dumpOn(out, "");
    }
    
    /**
     * Prints the simple class name, then each target name on its own line indented two extra
     * spaces, then the closing brace at the caller's indent with no trailing newline.
     */
    public void dumpOn(PrintWriter out, String indent) {
        String nindent = new StringBuffer().append("  ").append(indent).toString();
        String className = getClass().getName();
        out.print(className.substring(className.lastIndexOf(".") + 1));
        out.println(" {");
        out.print(nindent);
        out.print("instrumenterClassName = ");
        out.print(instrumenterClassName);
        out.println(";");
        out.print(nindent);
        out.print("replacementURLClassLoaderClassName = ");
        out.print(replacementURLClassLoaderClassName);
        out.println(";");
        out.print(indent);
        out.print("}");
    }
    
    /**
     * A single plan instance, naming this instrumenter, is shared by every class that
     * updateClassPlan selects.
     */
    private final ClassInstrumenterClassInstrumentationPlan classInstrumenterClassInstrumentationPlan = new ClassInstrumenterClassInstrumentationPlan(this, ClientType.CONFIGURATION);
    
    /**
     * One filter instance is reused for all methods; as an inner class it uses the outer trace
     * field.
     */
    private final InstructionFilterImpl filter = new InstructionFilterImpl();
    /**
     * Narrows instructions before instrument sees them: invokes go through accept with a method
     * name, and NEW through the class-name overload.
     */
    private class InstructionFilterImpl extends AbstractInstructionFilter {
        
        InstructionFilterImpl() {
            addOpcode(Opcode.INVOKESPECIAL);
            addOpcode(Opcode.INVOKESTATIC);
            addOpcode(Opcode.INVOKEVIRTUAL);
            addOpcode(Opcode.NEW);
        }
        
        /**
         * Accepts qualifying defineClass calls and URLClassLoader <init> and newInstance under any
         * of the three invoke opcodes, but findClass only through invokespecial. The opcode checks
         * in instrument then narrow <init> and newInstance further.
         */
        public boolean accept (Opcode opcode, InstrumenterContext instrumenterContext, MethodInstrumenterContext method, String className, String methodName, String signature) {
            if (matchesDefineClass(instrumenterContext, className, methodName, signature)) {
                return true;
            }
            if (matches(instrumenterContext, className, methodName, signature, "java.net.URLClassLoader", "<init>", null)) {
                return true;
            }
            if (matches(instrumenterContext, className, methodName, signature, "java.net.URLClassLoader", "newInstance", null)) {
                return true;
            }
            if (Opcode.INVOKESPECIAL.equals(opcode) && matches(instrumenterContext, className, methodName, signature, "java.net.URLClassLoader", "findClass", "(Ljava/lang/String;)Ljava/lang/Class;")) {
                return true;
            }
            return false;
        }
        
        private boolean matchesDefineClass(InstrumenterContext context, String className, String methodName, String signature) {
            if (!"defineClass".equals(methodName)) {
                return false;
            }
            ClassInstanceHandle handleOfCallee = context.getClassInstanceHandle(className, true);
            if (handleOfCallee == null) {
                trace.log(TraceLevel.ERROR, this, "class_not_found", className);
                return false;
            }
            if (!handleOfCallee.isAssignableTo("java.lang.ClassLoader")) {
                return false;
            }
            if (signature.equals("([BII)Ljava/lang/Class;")) {
                return true;
            }
            return signature.indexOf("Ljava/lang/String;[BII") >= 0 && signature.endsWith(")Ljava/lang/Class;");
        }
        
        /**
         * Requires the exact declared class, so calls on URLClassLoader subclasses are filtered
         * out here even though instrument's own match would allow them.
         */
        private boolean matches(InstrumenterContext context, String className, String methodName, String signature, String classNameOfTarget, String methodNameOfTarget, String signatureOfTarget) {
            if (!classNameOfTarget.equals(className)) {
                return false;
            }
            if (!methodNameOfTarget.equals(methodName)) {
                return false;
            }
            if (signatureOfTarget != null && !signatureOfTarget.equals(signature)) {
                return false;
            }
            return true;
        }
        
        /**
         * A NEW instruction passes only when it allocates exactly java.net.URLClassLoader.
         */
        public boolean accept(Opcode opcode, InstrumenterContext instrumenterContext, MethodInstrumenterContext method, String className) {
            return Opcode.NEW.equals(opcode) && "java.net.URLClassLoader".equals(className);
        }
    }
    
    /**
     * Logger for class_not_found errors raised when a callee class cannot be resolved.
     */
    private static Trace trace = Trace.getInstance(ClassLoaderInstrumenter.class);
}
