/*
 * Turns a Properties-driven list of aspects into bytecode that calls static helpers on
 * com/sydalia/javaperf/aop/Aspects around chosen methods or around chosen call sites inside them.
 * Each Aspect decides whether a class and method match its rules. updateClassPlan is the planning
 * pass: it adds one shared class plan when any aspect matches a concrete method of the class.
 * instrument then runs every aspect on every method context and commits the methods that changed.
 * The three local-slot fields hold per-method state: instrument resets them before each method and
 * the Aspect code fills them lazily, so calls must not interleave, which is why instrument is
 * synchronized.
 */
package com.sydalia.javaperf.aop.plugin;

import com.sydalia.javaperf.bootstrap.lib.trace.BootstrapTrace;
import com.sydalia.javaperf.bootstrap.lib.trace.BootstrapTraceLevel;
import com.sydalia.javaperf.instrument.AbstractInstructionFilter;
import com.sydalia.javaperf.instrument.ClassInstrumenterContext;
import com.sydalia.javaperf.instrument.CodeBuilder;
import com.sydalia.javaperf.instrument.InstructionInstrumenterContext;
import com.sydalia.javaperf.instrument.InstrumentConfiguration;
import com.sydalia.javaperf.instrument.InstrumenterContext;
import com.sydalia.javaperf.instrument.MethodInstrumenterContext;
import com.sydalia.javaperf.instrument.Opcode;
import com.sydalia.javaperf.instrument.Phase1ClassInstrumenter;
import com.sydalia.javaperf.instrument.planner.ClassInstrumenterClassInstrumentationPlan;
import com.sydalia.javaperf.instrument.planner.ClassRule;
import com.sydalia.javaperf.instrument.planner.InvokeRule;
import com.sydalia.javaperf.instrument.planner.MethodRule;
import com.sydalia.javaperf.instrument.planner.Planner;
import com.sydalia.javaperf.runtime.ByteCode;
import com.sydalia.javaperf.runtime.ClassInstanceHandle;
import com.sydalia.javaperf.runtime.ClientType;
import com.sydalia.javaperf.runtime.InstrumentedClassInstanceHandle;
import com.sydalia.javaperf.runtime.instrumentation.Custom;
import com.sydalia.javaperf.util.Configuration;
import com.sydalia.javaperf.util.Pattern;
import com.sydalia.javaperf.util.StringBufferWriter;
import com.sydalia.javaperf.util.StringUtilities;
import com.sydalia.javaperf.util.TypeUtilities;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Implements both the planner and the phase-1 instrumenter, so the same object decides whether a
 * class needs work and then emits the code for it.
 */
public class AOPInstrumenter implements Phase1ClassInstrumenter,Planner {

    /**
     * The Class passed to the trace is cached in the static aopInstrumenterClass field and
     * resolved by classForName on first use, which turns a ClassNotFoundException into a
     * NoClassDefFoundError.
     */
    BootstrapTrace trace = BootstrapTrace.getInstance(aopInstrumenterClass==null?(aopInstrumenterClass=classForName("com.sydalia.javaperf.aop.plugin.AOPInstrumenter")):aopInstrumenterClass);

    private static final long serialVersionUID = 1L;
    /**
     * A single plan object shared by every class this instrumenter targets; updateClassPlan adds
     * it to a class plan only when some aspect matches that class.
     */
    private final ClassInstrumenterClassInstrumentationPlan classInstrumenterClassInstrumentationPlan = new ClassInstrumenterClassInstrumentationPlan(this,ClientType.CONFIGURATION);

    /**
     * Aspect instances in configuration order; reset clears the list, and setAspects or addAspect
     * fill it. Both updateClassPlan and instrument walk it in this order.
     */
    protected final List aspects = new LinkedList();

    /**
     * Local-variable slot of the Object[] that holds the current method's own arguments, or -1
     * before it is allocated; every aspect on the same method reuses it, so the array is built
     * only once per method.
     */
    private int methodArgumentsLocal;
    /**
     * Slot of the "parameters" Object[] that holds one call site's arguments, shared by every
     * instrumented call site in the method; -1 until the first one needs it.
     */
    private int invokeArgumentsLocal;
    /**
     * Slot of the "return" local that holds a call site's boxed return value; -1 until first
     * needed.
     */
    private int invokeReturnLocal;

    public AOPInstrumenter() {
        // Starts with an empty aspect list; aspects come later from setAspects, addAspect or a
        // subclass hook.
        reset();
    }

    /**
     * Always reports enabled; whether anything is instrumented depends only on the configured
     * aspects.
     */
    public boolean isEnabled() {
        return true;
    }

    public void setConfiguration(Configuration configuration) {
        configurationChanged(configuration);
    }

    /**
     * Clears the aspects first, so a new configuration replaces the old one instead of adding to
     * it. A configuration that is not an InstrumentConfiguration reaches the hook as null.
     */
    public void configurationChanged(Configuration configuration) {
        reset();

        InstrumentConfiguration instrumentConfiguration = null;
        if(configuration instanceof InstrumentConfiguration) {
            instrumentConfiguration = ((InstrumentConfiguration)configuration);
        }

        configurationChanged(instrumentConfiguration);
    }

    protected void reset() {
        aspects.clear();
    }

    /**
     * Hook for subclasses; does nothing here.
     */
    public void configurationChanged(InstrumentConfiguration configuration) {
    }

    /**
     * Reads the comma-separated "aspects" property and builds one Aspect per name; each Aspect
     * reads its own keys as "aspect.<name>.<key>". The "aspects" property must be present. Any
     * exception, including a bad ordinal list in one aspect, ends the loop and is only printed, so
     * aspects built before the failure stay in the list.
     */
    public void setAspects(Properties properties) {
        try {
            Iterator aspectNames = getList(properties,"aspects").iterator();
            while(aspectNames.hasNext()) {
                String aspectName = (String) aspectNames.next();
                aspects.add(new Aspect(properties, aspectName));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds one aspect like a single iteration of setAspects, but any exception from the Aspect
     * constructor reaches the caller.
     */
    protected void addAspect(Properties properties, String aspectName) {
        aspects.add(new Aspect(properties, aspectName));
    }

    /**
     * Splits a property on commas and trims each piece; StringTokenizer returns no empty tokens,
     * so "a, b,,c" gives [a, b, c]. The named property must be present.
     */
    protected List getList(Properties properties, String name) {
        List elements = new LinkedList();
        StringTokenizer tokens = new StringTokenizer(properties.getProperty(name),",");
        while(tokens.hasMoreTokens()) {
            elements.add(tokens.nextToken().trim());
        }
        return elements;
    }

    /**
     * Nothing needs preparing; all matching happens in updateClassPlan and instrument.
     */
    public void prepare(InstrumenterContext instrumenterContext, ClassInstanceHandle classInstanceHandle) {
    }

    /**
     * Returns true and registers the shared plan only when some aspect accepts the class and at
     * least one of its methods. Null arguments, an ignored class or a class with no bytecode all
     * give false.
     */
    public boolean updateClassPlan(InstrumenterContext instrumenterContext, ClassInstanceHandle classInstanceHandle) {
        if (instrumenterContext == null || classInstanceHandle == null) {
            return false;
        }

        if(instrumenterContext.isIgnored()) {
            return false;
        }

        ByteCode byteCode = instrumenterContext.getByteCode();
        if(byteCode == null) {
            return false;
        }

        String className = instrumenterContext.getClassName();
        boolean target = false;
        Iterator aspectIterator = aspects.iterator();
        // Both loops also test target, so the search stops at the first matching aspect and
        // method; only the yes/no answer is needed here.
        while(!target && aspectIterator.hasNext()) {
            Aspect aspect = (Aspect) aspectIterator.next();
            if(aspect.isTarget(classInstanceHandle, className)) {
                int methodCount = byteCode.getMethodCount();
                // Methods are checked by index from the raw bytecode, because method contexts
                // exist only later, during instrument.
                for (int methodIndex = 0; !target && methodIndex < methodCount; methodIndex++) {
                    String methodName = byteCode.getMethodName(methodIndex);
                    String signature = byteCode.getMethodDescriptor(methodIndex);
                    target = aspect.isTarget(classInstanceHandle,className,methodName,signature);
                }
            }
        }

        if(target) {
            // Passing true to getClassPlan asks for the class plan with that flag before the
            // shared instrumentation plan is added to it.
            instrumenterContext.getClassPlan(true).addClassInstrumentationPlan(classInstrumenterClassInstrumentationPlan);
        }

        return target;
    }

    /**
     * Synchronized because the three slot fields are instance state that is reset and filled while
     * code is emitted for one method at a time.
     */
    public synchronized void instrument(ClassInstrumenterContext classInstrumenterContext) {
        if(classInstrumenterContext == null) {
            return;
        }

        InstrumenterContext instrumenterContext = classInstrumenterContext.getInstrumenterContext();
        if(instrumenterContext == null) {
            return;
        }

        // getClassInstanceHandle is called with true; without a handle no aspect can test the
        // class, so the method returns early.
        ClassInstanceHandle classInstanceHandle = instrumenterContext.getClassInstanceHandle(true);
        if(classInstanceHandle == null) {
            return;
        }

        InstrumentedClassInstanceHandle instrumentedClassInstanceHandle = classInstanceHandle.getInstrumentedClassInstanceHandle();
        if(instrumentedClassInstanceHandle == null) {
            // When the class handle has no instrumented handle yet, one is requested from the
            // instrumenter context with true; it is attached to the class only if some method is
            // actually changed.
            instrumentedClassInstanceHandle = classInstrumenterContext.getInstrumenterContext().getInstrumentedClassInstanceHandle(true);
        }

        Iterator methodContexts = classInstrumenterContext.getMethodInstrumenterContexts();

        while(methodContexts.hasNext()) {
            MethodInstrumenterContext method = (MethodInstrumenterContext) methodContexts.next();

            // Slot numbers belong to a single method, so they are cleared before each method;
            // otherwise the next method would load locals it never declared.
            methodArgumentsLocal  = -1;
            invokeArgumentsLocal = -1;
            invokeReturnLocal = -1;

            boolean targeted = false;
            // Every aspect is tried, not only the first match, so several aspects can add code to
            // the same method and share its arguments array.
            Iterator aspectIterator = aspects.iterator();
            while(aspectIterator.hasNext()) {
                Aspect aspect = (Aspect)aspectIterator.next();
                if(aspect.instrument(classInstanceHandle,method)) {
                    // Each aspect that changed the method records a Custom instrumentation named
                    // "ASPECT-" plus its upper-cased name.
                    method.addInstrumentation(new Custom("ASPECT-" + aspect.getAspectName()));
                    targeted = true;
                }
            }

            // Only methods that some aspect changed are committed, and only then is the
            // instrumented handle attached to the class.
            if(targeted) {
                classInstanceHandle.setInstrumentedClassInstanceHandle(instrumentedClassInstanceHandle);
                method.commit();
            }
        }
    }

    /**
     * Used in a constructor's epilogue: it overwrites entry 0 of the arguments array with local 0
     * (this) through Aspects.setObject and pops the array that setObject returns. The prologue
     * skips that entry for constructors, and the JVM does not allow an uninitialized this to be
     * passed to a method, so it is filled only after the body has run. It does nothing when no
     * arguments array was built or when the method is not a constructor.
     */
    private void setConstructorThisArg(MethodInstrumenterContext method, CodeBuilder prologueCodeBuilder) {
        if (methodArgumentsLocal != -1 && "<init>".equals(method.getMethodName())){
            prologueCodeBuilder.aload(methodArgumentsLocal);
            prologueCodeBuilder.push(0);
            prologueCodeBuilder.aload(0);
            prologueCodeBuilder.invokestatic("com/sydalia/javaperf/aop/Aspects", "setObject", "([Ljava/lang/Object;ILjava/lang/Object;)[Ljava/lang/Object;");
            prologueCodeBuilder.pop();
        } else {
            return;
        }
    }

    /**
     * Allocates the "arguments" slot on first use and emits prologue code that builds an Object[]
     * of the method's arguments; later calls for the same method only return the slot. Each
     * Aspects setter takes the array, an index and a value and returns the array, so the array
     * stays on the operand stack through the whole chain until the final astore. Example: an
     * instance method foo(int x, String s) gives a 3-entry array: index 0 this via setObject, 1
     * via iload and setInt, 2 via aload and setObject.
     */
    private int getMethodArgumentsLocal(MethodInstrumenterContext method) {
        if(methodArgumentsLocal != -1) {
            return methodArgumentsLocal;
        }

        methodArgumentsLocal  = method.addLocalVariable("arguments","[Ljava/lang/Object;");

        CodeBuilder builder = method.getPrologueCodeBuilder();

        int[] arguments = method.getArguments();
        String[] argumentTypes = method.getArgumentTypes();
        // For an ordinary instance method, entry 0 is this, so its type is set to the class
        // descriptor: com.a.B becomes "Lcom/a/B;" and the value is stored through setObject.
        // Constructors keep whatever type is given for entry 0 and are patched in the epilogue by
        // setConstructorThisArg.
        if (!method.isStatic() && !"<init>".equals(method.getMethodName())){
            argumentTypes[0] ="L" + method.getClassName().replace('.','/') + ";";
        }

        // A method with no arguments still gets an array, of length 0.
        int argumentCount = arguments != null ? arguments.length : 0;
        builder.push(argumentCount);
        builder.anewarray("java/lang/Object");
        for (int argumentIndex = 0; argumentIndex < argumentCount; argumentIndex++) {
            // An argument whose type is null gets no setter, so its array entry stays null; the
            // array remains on the stack for the next setter.
            if(argumentTypes[argumentIndex] == null) {
                continue;
            }

            // The first descriptor character picks both the load opcode and the setter overload;
            // arguments[argumentIndex] is the local slot that holds that argument, and long and
            // double values are loaded from their two-slot locals with lload and dload.
            char c = argumentTypes[argumentIndex].charAt(0);
            switch (c) {
                case 'Z':
                    builder.push(argumentIndex);
                    builder.iload(arguments[argumentIndex]);
                    builder.invokestatic("com/sydalia/javaperf/aop/Aspects", "setBoolean", "([Ljava/lang/Object;IZ)[Ljava/lang/Object;");
                    break;
                case 'B':
                    builder.push(argumentIndex);
                    builder.iload(arguments[argumentIndex]);
                    builder.invokestatic("com/sydalia/javaperf/aop/Aspects", "setByte", "([Ljava/lang/Object;IB)[Ljava/lang/Object;");
                    break;
                case 'S':
                    builder.push(argumentIndex);
                    builder.iload(arguments[argumentIndex]);
                    builder.invokestatic("com/sydalia/javaperf/aop/Aspects", "setShort", "([Ljava/lang/Object;IS)[Ljava/lang/Object;");
                    break;
                case 'C':
                    builder.push(argumentIndex);
                    builder.iload(arguments[argumentIndex]);
                    builder.invokestatic("com/sydalia/javaperf/aop/Aspects", "setChar", "([Ljava/lang/Object;IC)[Ljava/lang/Object;");
                    break;
                case 'I':
                    builder.push(argumentIndex);
                    builder.iload(arguments[argumentIndex]);
                    builder.invokestatic("com/sydalia/javaperf/aop/Aspects", "setInt", "([Ljava/lang/Object;II)[Ljava/lang/Object;");
                    break;
                case 'F':
                    builder.push(argumentIndex);
                    builder.fload(arguments[argumentIndex]);
                    builder.invokestatic("com/sydalia/javaperf/aop/Aspects", "setFloat", "([Ljava/lang/Object;IF)[Ljava/lang/Object;");
                    break;
                case 'J':
                    builder.push(argumentIndex);
                    builder.lload(arguments[argumentIndex]);
                    builder.invokestatic("com/sydalia/javaperf/aop/Aspects", "setLong", "([Ljava/lang/Object;IJ)[Ljava/lang/Object;");
                    break;
                case 'D':
                    builder.push(argumentIndex);
                    builder.dload(arguments[argumentIndex]);
                    builder.invokestatic("com/sydalia/javaperf/aop/Aspects", "setDouble", "([Ljava/lang/Object;ID)[Ljava/lang/Object;");
                    break;
                // Object types, array types and any other first character are stored as references
                // through setObject.
                case 'L':
                case '[':
                default:
                    builder.push(argumentIndex);
                    builder.aload(arguments[argumentIndex]);
                    builder.invokestatic("com/sydalia/javaperf/aop/Aspects", "setObject", "([Ljava/lang/Object;ILjava/lang/Object;)[Ljava/lang/Object;");
                    break;
            }
        }

        // Storing the finished array leaves the operand stack as it was before the prologue code,
        // so this code can be emitted between other pushes without disturbing them.
        builder.astore(methodArgumentsLocal);

        return methodArgumentsLocal;
    }

    /**
     * Renders the same dump as dumpOn, starting with no indent.
     */
    public String toString() {
        StringBufferWriter out = new StringBufferWriter();
        dumpOn(out,"");
        return out.toString();
    }

    /**
     * Writes the dump into the caller's buffer with the given indent.
     */
    public String toString(StringBuffer stringBuffer,String indent) {
        StringBufferWriter out = new StringBufferWriter(stringBuffer);
        dumpOn(out,indent);
        return out.toString();
    }

    public void dumpOn(PrintWriter out) {
        dumpOn(out,"");
    }

    /**
     * Prints the simple class name, taken from after the last dot, then each aspect two spaces
     * further in. The closing brace has no newline after it.
     */
    public void dumpOn(PrintWriter out,String indent) {
        String nextIndent = "  " + indent;
        String className = getClass().getName();
        out.print(className.substring(className.lastIndexOf(".")+1));
        out.println(" {");
        if(aspects != null) {
            Iterator aspectIterator = aspects.iterator();
            while(aspectIterator.hasNext()) {
                Aspect curAspect = (Aspect)aspectIterator.next();
                out.print(nextIndent);
                curAspect.dumpOn(out,nextIndent);
            }
        }
        out.print(indent);
        out.print("}");
    }

    static Class aopInstrumenterClass;
    /**
     * Converts ClassNotFoundException into a NoClassDefFoundError with the original exception as
     * its cause, so callers get an unchecked error.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException cnfe) {
            throw (NoClassDefFoundError)(new NoClassDefFoundError().initCause(cnfe));
        }
    }

    /**
     * One configured aspect: a class rule with one method rule selects the methods to instrument,
     * and an optional invoke rule selects call sites inside them, further narrowed by ordinal
     * ranges. The constructor registers the four invoke opcodes with the instruction filter, so
     * getInstructionInstrumenterContexts(this) yields only invoke instructions. It is an inner
     * class, so it writes the outer instance's slot fields and uses its trace.
     */
    public class Aspect extends AbstractInstructionFilter {
        /**
         * Name of the handler class, from "handler.class"; it is pushed as a String constant as
         * the first argument of every preinvoke and postinvoke call.
         */
        private final String aspectClass;
        private final ClassRule classRule;
        private final InvokeRule invokeRule;
        /**
         * Flat (from, to) pairs from parseOrdinals; null means every matching call site is
         * instrumented.
         */
        private final int[] ordinals;
        private final String  aspectName;
        /**
         * False when the target class or target method key is missing; every isTarget then returns
         * false, so the aspect never instruments anything.
         */
        private final boolean isValid;

        Aspect(Properties properties,String aspectName) {
            trace.log(BootstrapTraceLevel.DIAGNOSTIC,"Creating aspect : " + aspectName);

            boolean tempIsValid = true;

            // Must be assigned before the first getString call, because every property key is
            // built from the aspect name.
            this.aspectName = aspectName;

            aspectClass = getString(properties, "handler.class");

            String className = null;
            boolean applyToSubtypes = false;
            // "target.class" matches only the class itself, while "target.extends" and
            // "target.implements" also match subtypes; the first key present wins in that order.
            if(null != (className = getString(properties, "target.class"))) {
                applyToSubtypes = false;
            } else if(null != (className = getString(properties, "target.extends"))) {
                applyToSubtypes = true;
            } else if(null != (className = getString(properties, "target.implements"))) {
                applyToSubtypes = true;
            }
            // With no target class the rule falls back to "*", but the aspect is marked invalid;
            // matching everything needs an explicit "*".
            if(className == null) {
                className = "*";
                tempIsValid = false;
            }

            String classAnnotation = getString(properties, "target.class.annotation");

            ClassRule.MethodLookupRule methodLookupRule = ClassRule.MethodLookupRule.get(getString(properties, "target.methodLookupRule"));
            String notAssignableTo = getString(properties, "target.notAssignableTo");
            // An empty "target.notAssignableTo" is treated as absent.
            if (notAssignableTo != null && notAssignableTo.length() == 0) {
                notAssignableTo = null;
            }

            classRule = new ClassRule(className, null, classAnnotation, methodLookupRule, notAssignableTo);

            String methodName = getString(properties,"target.method");
            // A missing target method also marks the aspect invalid, with "*" as the placeholder
            // pattern.
            if(methodName == null) {
                methodName = "*";
                tempIsValid = false;
            }
            String signature = getString(properties,"target.signature");
            String methodAnnotation = getString(properties, "target.method.annotation");

            // The method rule takes its subtype flag from whichever class key was chosen above.
            classRule.addMethodRule (new MethodRule(methodName, signature, applyToSubtypes, false, null, methodAnnotation));

            String classNameOfInvoke = null;
            boolean invokeAppliesToSubtypes = false;
            // The same precedence as the class keys applies to the callee class of a call site.
            if(null != (classNameOfInvoke = getString(properties, "target.invoke.class"))) {
                invokeAppliesToSubtypes = false;
            } else if(null != (classNameOfInvoke = getString(properties, "target.invoke.extends"))) {
                invokeAppliesToSubtypes = true;
            } else if(null != (classNameOfInvoke = getString(properties, "target.invoke.implements"))) {
                invokeAppliesToSubtypes = true;
            }

            String methodNameOfInvoke = getString(properties, "target.invoke.method");
            String signatureOfInvoke = getString(properties,"target.invoke.signature");
            // With none of the three invoke settings, invokeRule stays null and the aspect wraps
            // whole methods; otherwise it wraps the matching call sites.
            if(classNameOfInvoke == null && methodNameOfInvoke == null && signatureOfInvoke == null) {
                this.invokeRule = null;
            } else {
                this.invokeRule = new InvokeRule(classNameOfInvoke, methodNameOfInvoke, signatureOfInvoke, null, invokeAppliesToSubtypes);
            }

            // The plural key takes precedence over the singular one; both use the same list
            // syntax.
            String ordinals = getString(properties, "target.invoke.ordinals");;
            if(ordinals == null) {
                ordinals = getString(properties, "target.invoke.ordinal");
            }

            // A token that is not a number where a number is expected throws NumberFormatException
            // out of the constructor.
            this.ordinals = parseOrdinals(ordinals);

            isValid = tempIsValid;

            if(!isValid) {
                trace.log(
                    BootstrapTraceLevel.WARNING,
                    "Invalid aspect: \"" + aspectName + "\". Target class and method must be provided" +
                    " explicitly (use * to capture all). Instrumentation will be ignored."
                );
            }

            // Only the four invoke opcodes are offered to this filter; the finer checks happen in
            // isTarget.
            addOpcode(Opcode.INVOKEINTERFACE);
            addOpcode(Opcode.INVOKESPECIAL);
            addOpcode(Opcode.INVOKESTATIC);
            addOpcode(Opcode.INVOKEVIRTUAL);
        }

        /**
         * Looks up "aspect.<aspectName>.<property>" and trims it: for aspect "log", property
         * "target.method" reads "aspect.log.target.method". A missing key gives null, but an empty
         * value stays an empty string and so still counts as present for the target keys.
         */
        private String getString(Properties properties, String property) {
            String string = properties.getProperty("aspect." + aspectName + "." + property);
            if(string != null) {
                string = string.trim();
            }
            return string;
        }

        /**
         * Parses a comma separated list of ordinals and "from, ..., to" ranges into
         * (from, to) pairs; an open range ends with 0.
         */
        private int[] parseOrdinals(String ordinals) {
            if(ordinals == null) {
                return null;
            }

            List temp = new LinkedList();

            StringTokenizer tokens = new StringTokenizer(ordinals,",");
            // Walks the tokens with one token of lookahead: last is the start candidate and next
            // decides whether it begins a range.
            String last = get(tokens);

            while(last != null) {
                String next = get(tokens);
                // Example: "1, 3, ..., 5, 7, ..." gives pairs (1,1), (3,5) and (7,0), so the
                // result is [1,1,3,5,7,0].
                if("...".equals(next)) {
                    String after = get(tokens);
                    // A "..." with nothing after it is an open range, stored with end 0, which fix
                    // later maps to the last match.
                    if(after == null) {
                        temp.add(new Integer(last));
                        temp.add(new Integer(0));
                    } else {
                        int a = Integer.parseInt(last);
                        int b = Integer.parseInt(after);
                        // A reversed range such as "5, ..., 2" is stored as (2, 5).
                        temp.add(new Integer(Math.min(a,b)));
                        temp.add(new Integer(Math.max(a,b)));
                    }
                    // The token after a range end starts the next item, so the lookahead restarts
                    // from there.
                    last = get(tokens);
                } else {
                    // A single ordinal is stored as a one-element range (n, n), and the lookahead
                    // token becomes the next start.
                    temp.add(new Integer(last));
                    temp.add(new Integer(last));
                    last = next;
                }
            }

            // An input with no tokens, such as "" or ",", gives null, which means no ordinal
            // filtering.
            if(temp.size() == 0) {
                return null;
            }

            int[] result = new int[temp.size()];
            Iterator tempIterator = temp.iterator();
            int index = 0;
            while(tempIterator.hasNext()) {
                result[index] = ((Integer)tempIterator.next()).intValue();
                index++;
            }

            return result;
        }

        /**
         * Returns the next trimmed token, or null when there are no more tokens, which is what
         * ends the loops in parseOrdinals.
         */
        private String get(StringTokenizer tokens) {
            String token = null;
            if(tokens.hasMoreTokens()) {
                token = tokens.nextToken().trim();
            }

            return token;
        }

        /**
         * The upper-cased name forms the "ASPECT-" instrumentation marker in instrument.
         */
        public String getAspectName() {
            return StringUtilities.upper(aspectName);
        }

        /**
         * Class-level test: invalid aspects and interfaces never match; otherwise the class rule
         * decides, with null as its second argument.
         */
        public boolean isTarget(ClassInstanceHandle classInstanceHandle,String className) {
            if(!isValid) {
                return false;
            }
            if(classInstanceHandle.isInterface()){
                return false;
            }
            return classRule.matches(className, null, classInstanceHandle);
        }

        /**
         * Method-level test: the method must be found on the class handle, must not be abstract or
         * native, and some method rule of the class rule must match its name and descriptor.
         */
        public boolean isTarget(ClassInstanceHandle classInstanceHandle, String className, String methodName, String signature) {
            if(!isValid) {
                return false;
            }

            int method = classInstanceHandle.getMethod(methodName,signature);
            if(method < 0) {
                return false;
            }

            // Abstract and native methods have no bytecode body that could take a prologue or
            // epilogue.
            if (classInstanceHandle.isAbstract(method)){
                return false;
            }

            if (classInstanceHandle.isNative(method)){
                return false;
            }

            return null != classRule.getMatchingMethodRule(classInstanceHandle, className, methodName, signature);
        }

        public boolean instrument(ClassInstanceHandle classInstanceHandle,MethodInstrumenterContext method) {
            trace.log(BootstrapTraceLevel.DIAGNOSTIC,
                "AOP Aspect : name=" + aspectName +
                " method=" + method.getClassName() + "." + method.getMethodName() + "(" + method.getSignature() + ")"
            );
            // Both tests run again here because instrument hands every method to every aspect; a
            // method rejected by either test is left untouched and false is returned.
            if(!isTarget(classInstanceHandle,method.getClassName()) ||
               !isTarget(classInstanceHandle,method.getClassName(),method.getMethodName(),method.getSignature())) {
                trace.log(BootstrapTraceLevel.DIAGNOSTIC,"AOP Aspect : method skipped");
                return false;
            }

            trace.log(BootstrapTraceLevel.DIAGNOSTIC,"AOP Aspect : method instrumented");

            // The presence of an invoke rule decides the mode: whole-method wrapping or call-site
            // wrapping.
            if(invokeRule == null) {
                return instrumentMethod(classInstanceHandle,method);
            } else {
                return instrumentInvokes(classInstanceHandle,method);
            }
        }

        /**
         * Wraps the whole method: the prologue calls preinvoke, the epilogue calls postinvoke with
         * the boxed return value and stores the handler's result back as the return value, and the
         * exception handler calls the Throwable overload of postinvoke. It always returns true.
         */
        private boolean instrumentMethod(ClassInstanceHandle classInstanceHandle,MethodInstrumenterContext method) {
            CodeBuilder builder = method.getPrologueCodeBuilder();

            String[] argumentTypes = method.getArgumentTypes();
            if (!method.isStatic()){
                argumentTypes[0] ="L" + method.getClassName().replace('.','/') + ";";
            }

            // preinvoke receives the handler class name, the metrics class handle from a static
            // field, the method index and the arguments array, in that order.
            builder.push(aspectClass);
            builder.getstatic(method.getMetricsClassHandleFieldref());
            builder.push(method.getMethodIndex());
            // The first call allocates the slot and emits the array-building code into the
            // prologue; that code ends with astore, so the values pushed just before are not
            // disturbed.
            builder.aload(getMethodArgumentsLocal(method));
            builder.invokestatic("com/sydalia/javaperf/aop/Aspects", "preinvoke", "(Ljava/lang/String;Lcom/sydalia/javaperf/runtime/MetricsClassHandle;I[Ljava/lang/Object;)V");

            builder = method.getEpilogueCodeBuilder();

            // In a constructor the epilogue first puts this into entry 0 of the arguments array,
            // so postinvoke sees the finished object.
            setConstructorThisArg(method, builder);

            final String returnType = TypeUtilities.getReturnType(method.getSignature());

            builder.push(aspectClass);
            builder.getstatic(method.getMetricsClassHandleFieldref());
            builder.push(method.getMethodIndex());
            builder.aload(getMethodArgumentsLocal(method));
            // A void method passes null as the return value, and the Object that postinvoke
            // returns is popped.
            if("V".equals(returnType)) {
                builder.aconst_null();
            } else {
                // A non-void method loads its return value from the method's return local and
                // boxes primitive types through Aspects.toObject.
                wrapReturn(returnType, builder, method.getReturnLocalVariable());
            }
            builder.invokestatic("com/sydalia/javaperf/aop/Aspects", "postinvoke", "(Ljava/lang/String;Lcom/sydalia/javaperf/runtime/MetricsClassHandle;I[Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
            if("V".equals(returnType)) {
                builder.pop();
            } else {
                // The handler's result is unboxed or cast and written back into the return local,
                // so the method returns what postinvoke gave back; for an int return that is toInt
                // followed by istore.
                unwrapReturn(returnType, builder, method.getReturnLocalVariable());
            }


            builder = method.getExceptionHandlerCodeBuilder();

            // The exception overload gets the same leading arguments plus the caught exception
            // from the handler's exception local; it returns void, so nothing needs popping.
            builder.push(aspectClass);
            builder.getstatic(method.getMetricsClassHandleFieldref());
            builder.push(method.getMethodIndex());
            builder.aload(getMethodArgumentsLocal(method));
            builder.aload(method.getExceptionLocalVariable());
            builder.invokestatic("com/sydalia/javaperf/aop/Aspects", "postinvoke", "(Ljava/lang/String;Lcom/sydalia/javaperf/runtime/MetricsClassHandle;I[Ljava/lang/Object;Ljava/lang/Throwable;)V");

            return true;
        }

        /**
         * Wraps matching call sites in two passes. The first pass counts every invoke that passes
         * the invoke rule, ignoring ordinals, so zero and negative ordinals can be resolved
         * against the total. The second pass numbers those same invokes 1 to count and instruments
         * the ones inside the configured ranges. It returns true if any call site was committed.
         */
        private boolean instrumentInvokes(ClassInstanceHandle classInstanceHandle, MethodInstrumenterContext method) {
            boolean changed = false;
            CodeBuilder builder = null;
            Iterator instructionIterator = method.getInstructionInstrumenterContexts(this);
            int count = 0;

            while(instructionIterator.hasNext()) {
                InstructionInstrumenterContext instruction = (InstructionInstrumenterContext) instructionIterator.next();
                if(isTarget(classInstanceHandle,instruction,null,0)) {
                    count++;
                }
            }

            instructionIterator = method.getInstructionInstrumenterContexts(this);
            // A one-element array lets isTarget advance the counter by reference; it advances only
            // for invokes that pass the rule tests.
            int[] ordinal = new int[1];

            while(instructionIterator.hasNext()) {
                InstructionInstrumenterContext instruction = (InstructionInstrumenterContext) instructionIterator.next();
                // Read before isTarget increments the counter, so it equals the number isTarget
                // gives this invoke if it matches: after two matches the counter is 2 and the next
                // match is ordinal 3.
                int currentOrdinal = ordinal[0] + 1;
                if(isTarget(classInstanceHandle,instruction,ordinal,count)) {
                    builder = instruction.getPrologueCodeBuilder();

                    // One "parameters" slot serves every call site in the method, since each call
                    // site fills it anew before use.
                    if(invokeArgumentsLocal == -1) {
                        invokeArgumentsLocal  = method.addLocalVariable("parameters","[Ljava/lang/Object;");
                    }

                    // Emits code that stores the call's stacked arguments into locals and returns
                    // their slot numbers, so they can be boxed, shown to the handler and pushed
                    // again.
                    int[] arguments = instruction.storeArguments(builder);

                    String[] argumentTypes = instruction.getArgumentTypes();
                    // For non-static invokes entry 0 is the receiver; typing it with the callee
                    // class descriptor sends it through setObject.
                    if (!instruction.getOpcode().equals(Opcode.INVOKESTATIC)){
                        argumentTypes[0] ="L" + instruction.getClassName().replace('.','/') + ";";
                    }

                    int argumentCount = arguments != null ? arguments.length : 0;

                    // This preinvoke overload receives handler name, metrics handle, caller method
                    // index, the caller's arguments array, callee index, ordinal and the call's
                    // own arguments array.
                    builder.push(aspectClass);
                    builder.getstatic(instruction.getMetricsClassHandleFieldref());
                    builder.push(method.getMethodIndex());
                    builder.aload(getMethodArgumentsLocal(method));
                    builder.push(instruction.getCalleeIndex());
                    builder.push(currentOrdinal);
                    builder.push(argumentCount);
                    builder.anewarray("java/lang/Object");
                    // The new array is stored so it can be reused after the call, then loaded
                    // again so that the setter chain, which returns the array each time, leaves it
                    // on the stack as the last preinvoke argument.
                    builder.astore(invokeArgumentsLocal);
                    builder.aload(invokeArgumentsLocal);

                    for (int argumentIndex = 0; argumentIndex < argumentCount; argumentIndex++) {
                        wrapArgument(invokeArgumentsLocal, argumentIndex, argumentTypes[argumentIndex], arguments[argumentIndex], builder);
                    }

                    builder.invokestatic("com/sydalia/javaperf/aop/Aspects", "preinvoke", "(Ljava/lang/String;Lcom/sydalia/javaperf/runtime/MetricsClassHandle;I[Ljava/lang/Object;II[Ljava/lang/Object;)V");

                    // After preinvoke each argument is read back from the array, possibly changed
                    // by the handler, and pushed in order, which rebuilds the operand stack the
                    // original invoke expects; references are cast back to their descriptor type.
                    for (int argumentIndex = 0; argumentIndex < argumentCount; argumentIndex++) {
                        unwrapArgument(invokeArgumentsLocal, argumentIndex, argumentTypes[argumentIndex], arguments[argumentIndex], builder);
                    }

                    builder = instruction.getEpilogueCodeBuilder();

                    // In the epilogue the call's result is on the stack; wrapReturn is given -1,
                    // so a primitive result is boxed where it lies instead of being loaded, and
                    // void calls record null.
                    final String returnType = TypeUtilities.getReturnType(instruction.getSignature());
                    if("V".equals(returnType)) {
                        builder.aconst_null();
                    } else {
                        wrapReturn(returnType, builder, -1);
                    }
                    if(invokeReturnLocal == -1) {
                        // The "return" slot is allocated once per method and reused by every call
                        // site.
                        invokeReturnLocal  = method.addLocalVariable("return","Ljava/lang/Object;");
                    }
                    builder.astore(invokeReturnLocal);

                    builder.push(aspectClass);
                    builder.getstatic(instruction.getMetricsClassHandleFieldref());
                    builder.push(method.getMethodIndex());
                    builder.aload(getMethodArgumentsLocal(method));
                    builder.push(instruction.getCalleeIndex());
                    builder.push(currentOrdinal);
                    builder.aload(invokeArgumentsLocal);
                    // postinvoke sees the call's arguments array and the boxed result and returns
                    // an Object that stands in for the result.
                    builder.aload(invokeReturnLocal);
                    builder.invokestatic("com/sydalia/javaperf/aop/Aspects", "postinvoke", "(Ljava/lang/String;Lcom/sydalia/javaperf/runtime/MetricsClassHandle;I[Ljava/lang/Object;II[Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
                    if("V".equals(returnType)) {
                        builder.pop();
                    } else {
                        // With -1 the unboxed or cast value stays on the stack instead of being
                        // stored, so the code after the call sees the handler's value.
                        unwrapReturn(returnType, builder, -1);
                    }

                    builder = instruction.getExceptionHandlerCodeBuilder();

                    builder.push(aspectClass);
                    builder.getstatic(instruction.getMetricsClassHandleFieldref());
                    builder.push(method.getMethodIndex());
                    builder.aload(getMethodArgumentsLocal(method));
                    builder.push(instruction.getCalleeIndex());
                    builder.push(currentOrdinal);
                    builder.aload(invokeArgumentsLocal);
                    // The exception overload gets the call-site data plus the exception from the
                    // instruction's exception local.
                    builder.aload(instruction.getExceptionLocalVariable());
                    builder.invokestatic("com/sydalia/javaperf/aop/Aspects", "postinvoke", "(Ljava/lang/String;Lcom/sydalia/javaperf/runtime/MetricsClassHandle;I[Ljava/lang/Object;II[Ljava/lang/Object;Ljava/lang/Throwable;)V");

                    changed = true;
                    // Each matching call site is committed on its own; changed tells instrument
                    // that the method needs committing too.
                    instruction.commit();
                }
            }

            return changed;
        }

        /**
         * Emits one setter step: with the array already on the stack it pushes the index, loads
         * the value from the given local with the load opcode for its type and calls the matching
         * setter, which leaves the array on the stack again. A null type emits nothing.
         */
        private void wrapArgument(int invokeArgumentsLocal, int index, String argumentType, int argument, CodeBuilder builder) {
            if(argumentType == null) {
                return;
            }

            char c = argumentType.charAt(0);
            switch (c) {
                case 'Z':
                    builder.push(index);
                    builder.iload(argument);
                    builder.invokestatic("com/sydalia/javaperf/aop/Aspects", "setBoolean", "([Ljava/lang/Object;IZ)[Ljava/lang/Object;");
                    break;
                case 'B':
                    builder.push(index);
                    builder.iload(argument);
                    builder.invokestatic("com/sydalia/javaperf/aop/Aspects", "setByte", "([Ljava/lang/Object;IB)[Ljava/lang/Object;");
                    break;
                case 'S':
                    builder.push(index);
                    builder.iload(argument);
                    builder.invokestatic("com/sydalia/javaperf/aop/Aspects", "setShort", "([Ljava/lang/Object;IS)[Ljava/lang/Object;");
                    break;
                case 'C':
                    builder.push(index);
                    builder.iload(argument);
                    builder.invokestatic("com/sydalia/javaperf/aop/Aspects", "setChar", "([Ljava/lang/Object;IC)[Ljava/lang/Object;");
                    break;
                case 'I':
                    builder.push(index);
                    builder.iload(argument);
                    builder.invokestatic("com/sydalia/javaperf/aop/Aspects", "setInt", "([Ljava/lang/Object;II)[Ljava/lang/Object;");
                    break;
                case 'F':
                    builder.push(index);
                    builder.fload(argument);
                    builder.invokestatic("com/sydalia/javaperf/aop/Aspects", "setFloat", "([Ljava/lang/Object;IF)[Ljava/lang/Object;");
                    break;
                case 'J':
                    builder.push(index);
                    builder.lload(argument);
                    builder.invokestatic("com/sydalia/javaperf/aop/Aspects", "setLong", "([Ljava/lang/Object;IJ)[Ljava/lang/Object;");
                    break;
                case 'D':
                    builder.push(index);
                    builder.dload(argument);
                    builder.invokestatic("com/sydalia/javaperf/aop/Aspects", "setDouble", "([Ljava/lang/Object;ID)[Ljava/lang/Object;");
                    break;
                case 'L':
                case '[':
                default:
                    builder.push(index);
                    builder.aload(argument);
                    builder.invokestatic("com/sydalia/javaperf/aop/Aspects", "setObject", "([Ljava/lang/Object;ILjava/lang/Object;)[Ljava/lang/Object;");
                    break;
            }
        }

        /**
         * Emits one getter step: it loads the array from its local, pushes the index and calls the
         * typed getter, leaving one value on the stack; calling it for each index in order pushes
         * the arguments in call order.
         */
        private void unwrapArgument(int invokeArgumentsLocal, int index, String argumentType, int argument, CodeBuilder builder) {
            if(argumentType == null) {
                return;
            }

            char c = argumentType.charAt(0);
            switch (c) {
                case 'Z':
                    builder.aload(invokeArgumentsLocal);
                    builder.push(index);
                    builder.invokestatic("com/sydalia/javaperf/aop/Aspects", "getBoolean", "([Ljava/lang/Object;I)Z");
                    break;
                case 'B':
                    builder.aload(invokeArgumentsLocal);
                    builder.push(index);
                    builder.invokestatic("com/sydalia/javaperf/aop/Aspects", "getByte", "([Ljava/lang/Object;I)B");
                    break;
                case 'S':
                    builder.aload(invokeArgumentsLocal);
                    builder.push(index);
                    builder.invokestatic("com/sydalia/javaperf/aop/Aspects", "getShort", "([Ljava/lang/Object;I)S");
                    break;
                case 'C':
                    builder.aload(invokeArgumentsLocal);
                    builder.push(index);
                    builder.invokestatic("com/sydalia/javaperf/aop/Aspects", "getChar", "([Ljava/lang/Object;I)C");
                    break;
                case 'I':
                    builder.aload(invokeArgumentsLocal);
                    builder.push(index);
                    builder.invokestatic("com/sydalia/javaperf/aop/Aspects", "getInt", "([Ljava/lang/Object;I)I");
                    break;
                case 'F':
                    builder.aload(invokeArgumentsLocal);
                    builder.push(index);
                    builder.invokestatic("com/sydalia/javaperf/aop/Aspects", "getFloat", "([Ljava/lang/Object;I)F");
                    break;
                case 'J':
                    builder.aload(invokeArgumentsLocal);
                    builder.push(index);
                    builder.invokestatic("com/sydalia/javaperf/aop/Aspects", "getLong", "([Ljava/lang/Object;I)J");
                    break;
                case 'D':
                    builder.aload(invokeArgumentsLocal);
                    builder.push(index);
                    builder.invokestatic("com/sydalia/javaperf/aop/Aspects", "getDouble", "([Ljava/lang/Object;I)D");
                    break;
                case 'L':
                case '[':
                default:
                    builder.aload(invokeArgumentsLocal);
                    builder.push(index);
                    builder.invokestatic("com/sydalia/javaperf/aop/Aspects", "getObject", "([Ljava/lang/Object;I)Ljava/lang/Object;");
                    // getObject returns Object, so the value is cast back to the argument's
                    // declared type before it is passed on.
                    builder.checkcast(argumentType);
                    break;
            }
        }

        /**
         * Boxes a value through the Aspects.toObject overload chosen by the first descriptor
         * character. For primitive types, a local of -1 means the value is already on the stack;
         * any other local is loaded first.
         */
        private void wrapReturn(final String returnType, CodeBuilder builder, int local) {
            if(returnType == null) {
                return;
            }

            char c = returnType.charAt(0);
            switch (c) {
                case 'Z':
                    if(local != -1) {
                        builder.iload(local);
                    }
                    builder.invokestatic("com/sydalia/javaperf/aop/Aspects", "toObject", "(Z)Ljava/lang/Object;");
                    break;
                case 'B':
                    if(local != -1) {
                        builder.iload(local);
                    }
                    builder.invokestatic("com/sydalia/javaperf/aop/Aspects", "toObject", "(B)Ljava/lang/Object;");
                    break;
                case 'S':
                    if(local != -1) {
                        builder.iload(local);
                    }
                    builder.invokestatic("com/sydalia/javaperf/aop/Aspects", "toObject", "(S)Ljava/lang/Object;");
                    break;
                case 'C':
                    if(local != -1) {
                        builder.iload(local);
                    }
                    builder.invokestatic("com/sydalia/javaperf/aop/Aspects", "toObject", "(C)Ljava/lang/Object;");
                    break;
                case 'I':
                    if(local != -1) {
                        builder.iload(local);
                    }
                    builder.invokestatic("com/sydalia/javaperf/aop/Aspects", "toObject", "(I)Ljava/lang/Object;");
                    break;
                case 'F':
                    if(local != -1) {
                        builder.fload(local);
                    }
                    builder.invokestatic("com/sydalia/javaperf/aop/Aspects", "toObject", "(F)Ljava/lang/Object;");
                    break;
                case 'J':
                    if(local != -1) {
                        builder.lload(local);
                    }
                    builder.invokestatic("com/sydalia/javaperf/aop/Aspects", "toObject", "(J)Ljava/lang/Object;");
                    break;
                case 'D':
                    if(local != -1) {
                        builder.dload(local);
                    }
                    builder.invokestatic("com/sydalia/javaperf/aop/Aspects", "toObject", "(D)Ljava/lang/Object;");
                    break;
                case 'L':
                case '[':
                default:
                    // Reference types need no boxing; the value is loaded from the given local.
                    builder.aload(local);
                    break;
            }
        }

        /**
         * Reverses wrapReturn: converts the Object on the stack with the typed Aspects.to* helper,
         * or casts it for reference types, then stores it into the local, or leaves it on the
         * stack when the local is -1.
         */
        private void unwrapReturn(final String returnType, CodeBuilder builder, int local) {
            if(returnType == null) {
                return;
            }

            char c = returnType.charAt(0);
            switch (c) {
                case 'Z':
                    builder.invokestatic("com/sydalia/javaperf/aop/Aspects", "toBoolean", "(Ljava/lang/Object;)Z");
                    if (local != -1) {
                        builder.istore(local);
                    }
                    break;
                case 'B':
                    builder.invokestatic("com/sydalia/javaperf/aop/Aspects", "toByte", "(Ljava/lang/Object;)B");
                    if (local != -1) {
                        builder.istore(local);
                    }
                    break;
                case 'S':
                    builder.invokestatic("com/sydalia/javaperf/aop/Aspects", "toShort", "(Ljava/lang/Object;)S");
                    if (local != -1) {
                        builder.istore(local);
                    }
                    break;
                case 'C':
                    builder.invokestatic("com/sydalia/javaperf/aop/Aspects", "toChar", "(Ljava/lang/Object;)C");
                    if (local != -1) {
                        builder.istore(local);
                    }
                    break;
                case 'I':
                    builder.invokestatic("com/sydalia/javaperf/aop/Aspects", "toInt", "(Ljava/lang/Object;)I");
                    if (local != -1) {
                        builder.istore(local);
                    }
                    break;
                case 'F':
                    builder.invokestatic("com/sydalia/javaperf/aop/Aspects", "toFloat", "(Ljava/lang/Object;)F");
                    if (local != -1) {
                        builder.fstore(local);
                    }
                    break;
                case 'J':
                    builder.invokestatic("com/sydalia/javaperf/aop/Aspects", "toLong", "(Ljava/lang/Object;)J");
                    if (local != -1) {
                        builder.lstore(local);
                    }
                    break;
                case 'D':
                    builder.invokestatic("com/sydalia/javaperf/aop/Aspects", "toDouble", "(Ljava/lang/Object;)D");
                    if (local != -1) {
                        builder.dstore(local);
                    }
                    break;
                case 'L':
                case '[':
                default:
                    builder.checkcast(returnType);
                    if (local != -1) {
                        builder.astore(local);
                    }
                    break;
            }
        }

        /**
         * Tests one invoke against the invoke rule, then, for the numbering pass, against the
         * ordinal ranges. A null ordinal array marks the counting pass, which needs only the rule
         * tests.
         */
        private boolean isTarget(ClassInstanceHandle classInstanceHandle, InstructionInstrumenterContext instructionInstrumenterContext,int[] ordinal,int count) {
            if(!isValid) {
                return false;
            }

            // For a subtype rule the callee class must be assignable to the pattern text. Otherwise
            // the callee class must match the pattern itself.
            if(invokeRule != null && invokeRule.getClassNamePattern() != null) {
                if(invokeRule.isAppliedToSubtypes() && !instructionInstrumenterContext.isAssignableTo(invokeRule.getClassNamePattern().toString())) {
                    return false;
                }
                if(!invokeRule.isAppliedToSubtypes() && !invokeRule.getClassNamePattern().matches(instructionInstrumenterContext.getClassName())) {
                    return false;
                }
            }

            // A configured method name pattern must match the callee's method name.
            if(invokeRule != null && invokeRule.getMethodNamePattern() != null && !invokeRule.getMethodNamePattern().matches(instructionInstrumenterContext.getMethodName())) {
                return false;
            }

            // A configured signature is turned into a Pattern on every call and must match the
            // callee's descriptor.
            if(invokeRule != null && invokeRule.getSignature() != null && !new Pattern(invokeRule.getSignature()).matches(instructionInstrumenterContext.getSignature())) {
                return false;
            }

            if(ordinal == null) {
                return true;
            }

            // The counter moves only for invokes that passed the rules above, so ordinals count
            // matching call sites, not every invoke in the method.
            ordinal[0]++;
            int currentOrdinal = ordinal[0];

            // With no ordinals configured every matching call site is instrumented.
            if(ordinals == null) {
                return true;
            }

            // Each pair is resolved with fix and then ordered with min and max, so pairs that come
            // out reversed after resolving still work. With count 5, "2, ..." is (2,0) and
            // resolves to 2..5, and "-2" is (-2,-2) and resolves to 4..4, the fourth match only.
            for (int i = 0; i < ordinals.length; i+=2) {
                int from = fix(ordinals[i+0],count);
                int to   = fix(ordinals[i+1],count);
                if(in(currentOrdinal,Math.min(from,to),Math.max(from,to))) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Maps a configured ordinal onto a 1-based call-site position out of count matches. 0
         * means the last match (count), a negative value counts back from the end, and a positive
         * value is used as given. With count 5: 0 gives 5, -1 gives 5, -2 gives 4, and 3 gives 3.
         */
        private int fix(int ordinal,int count) {
            if(ordinal == 0) {
                return count;
            } else if(ordinal < 0) {
                return (count + (ordinal + 1));
            } else {
                return ordinal;
            }
        }

        private boolean in(int ordinal,int from,int to) {
            // Both bounds are inclusive, so the single-ordinal pair (3,3) matches ordinal 3.
            return (from <= ordinal && ordinal <= to);
        }

        /**
         * Accepts every instruction with a registered opcode; call-site selection is left to
         * isTarget.
         */
        public boolean accept(Opcode opcode, InstrumenterContext instrumenterContext, MethodInstrumenterContext methodInstrumenterContext, String calleeClassName, String calleeMethodName, String calleeDescriptor) {
            return true;
        }

        public void dumpOn(PrintWriter out) {
            dumpOn(out,"");
        }

        /**
         * Prints the aspect name, handler class and validity, then the class rule and any invoke
         * rule each one level deeper; invalid aspects are dumped too, showing their placeholder
         * "*" rules.
         */
        public void dumpOn(PrintWriter out,String indent) {
            String nextIndent = "  " + indent;
            out.print("Aspect: ");
            out.print(aspectName);
            out.println(" {");
            out.print(nextIndent);
            out.println("Class: " + aspectClass);
            out.print(nextIndent);
            out.println("Valid: " + isValid);
            if(classRule != null) {
                out.print(nextIndent);
                classRule.dumpOn(true,out,nextIndent);
            }
            if(invokeRule != null) {
                out.print(nextIndent);
                invokeRule.dumpOn(true,out,nextIndent);
            }
            out.print(indent);
            out.println("}");
        }
    }
}
