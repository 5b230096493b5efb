/*
 * Defines a fixed set of instrumentation kinds, each with an id, a display name, a wire index, an
 * implementing class and an optional bit offset and mask. The implementing classes are loaded by
 * name while this class initializes, and the values list maps each index to its constant so
 * findByIndex can turn a serialized index back into a class to create. Equality, hash code and
 * ordering use the index alone, and readResolve keeps deserialized copies identical to the
 * constants.
 */
package com.sydalia.javaperf.runtime;

import com.sydalia.javaperf.util.StringBufferWriter;

import java.io.ObjectStreamException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/*
 * Enumeration of possible instrumentation types.
 */
public final class InstrumentationType implements Serializable, Comparable {
    private static final long serialVersionUID = 1L;

    public static List getValues() { return values; }
    
    /**
     * Returns null for negative indices, indices past the end and the empty slots 2 to 5; index 6
     * gives CALLEE.
     */
    public static InstrumentationType findByIndex(int index) {
        return index >= 0 && index < values.size()? (InstrumentationType)values.get(index) : null;
    }
    
    /**
     * Matches the display name, such as CALLEE-SIDE, not the id; empty slots are skipped, and no
     * match or a null name gives null.
     */
    public static InstrumentationType findByName(String name) {
        for(Iterator iterator = values.iterator(); iterator.hasNext(); ) {
            InstrumentationType candidate = (InstrumentationType)iterator.next();
            if (candidate != null && candidate.name.equals(name)) return candidate;
        }
        return null;
    }
    
    /**
     * Declared before the constants and without initializers, so each is null when its constant is
     * built and loadClass runs for it. The values list sits after the constants because, placed
     * earlier, it would capture nulls.
     */
    static Class conditionalCallerClass;
    static Class fixedCallerClass;
    static Class calleeClass;
    static Class surveyClass;
    static Class argumentPropagationClass;
    static Class argumentCapturePropagationClass;
    static Class argumentCaptureClass;
    static Class customClass;
    static Class surveyCallerClass;
    
    /**
     * Only the three caller kinds use the six-argument constructor: FIXED_CALLER has offset 5 and
     * mask 1, one bit, and SURVEY_CALLER offset 6 and mask 3, two bits. The other kinds keep
     * offset -1 and mask 0.
     */
    public static final InstrumentationType CONDITIONAL_CALLER = new InstrumentationType("CONDITIONAL_CALLER", "CONDITIONAL-CALLER-SIDE",  0, conditionalCallerClass == null? conditionalCallerClass = loadClass("com.sydalia.javaperf.runtime.instrumentation.ConditionalCaller") : conditionalCallerClass, 4, 1);
    public static final InstrumentationType FIXED_CALLER       = new InstrumentationType("FIXED_CALLER",       "FIXED-CALLER-SIDE",        1, fixedCallerClass == null?       fixedCallerClass       = loadClass("com.sydalia.javaperf.runtime.instrumentation.FixedCaller")       : fixedCallerClass,        5, 1);
    public static final InstrumentationType CALLEE             = new InstrumentationType("CALLEE",             "CALLEE-SIDE",              6, calleeClass == null?             calleeClass             = loadClass("com.sydalia.javaperf.runtime.instrumentation.Callee")            : calleeClass);
    public static final InstrumentationType SURVEY             = new InstrumentationType("SURVEY",             "SURVEY",                   7, surveyClass == null?             surveyClass             = loadClass("com.sydalia.javaperf.runtime.instrumentation.Survey")            : surveyClass);
    public static final InstrumentationType ARGUMENT_PROPAGATION        = new InstrumentationType("ARGUMENT_PROPAGATION",                     "ARGUMENT-PROPAGATION",             8, argumentPropagationClass == null?              argumentPropagationClass              = loadClass("com.sydalia.javaperf.runtime.instrumentation.ArgumentPropagation")                 : argumentPropagationClass);
    public static final InstrumentationType ARGUMENT_CAPTURE_PROPAGATION= new InstrumentationType("ARGUMENT_CAPTURE_PROPAGATION",            "CAPTURE-PROPAGATION",       9, argumentCapturePropagationClass == null? argumentCapturePropagationClass = loadClass("com.sydalia.javaperf.runtime.instrumentation.ArgumentCapturePropagation")        : argumentCapturePropagationClass);
    public static final InstrumentationType ARGUMENT_CAPTURE            = new InstrumentationType("ARGUMENT_CAPTURE",                         "CAPTURE-ARGUMENT",                 10, argumentCaptureClass == null?                 argumentCaptureClass                  = loadClass("com.sydalia.javaperf.runtime.instrumentation.ArgumentCapture")                     : argumentCaptureClass);
    public static final InstrumentationType CUSTOM                      = new InstrumentationType("CUSTOM",                                   "CUSTOM",                           11, customClass == null?                             customClass                      = loadClass("com.sydalia.javaperf.runtime.instrumentation.Custom")                               : customClass);
    public static final InstrumentationType SURVEY_CALLER               = new InstrumentationType("SURVEY_CALLER",                            "SURVEY-CALLER",              12, surveyCallerClass == null?                       surveyCallerClass                = loadClass("com.sydalia.javaperf.runtime.instrumentation.SurveyCaller")   : surveyCallerClass, 6, 3);
    
    public final String id;
    public final int index;
    public final Class type;
    public final String name;
    public final int bitOffset;
    public final int mask;
    // known types by index; unused indices are null
    private static final List values = Collections.unmodifiableList(Arrays.asList(new Object[] { CONDITIONAL_CALLER, FIXED_CALLER, null, null, null, null, CALLEE, SURVEY, ARGUMENT_PROPAGATION, ARGUMENT_CAPTURE_PROPAGATION, ARGUMENT_CAPTURE, CUSTOM, SURVEY_CALLER }));
    
    private InstrumentationType(String id, String name, int index, Class type) {
        this.id = id;
        this.name = name;
        this.index = index;
        this.type = type;
        this.bitOffset = -1;
        this.mask = 0;
    }
    
    private InstrumentationType(String id, String name, int index, Class type, int bitOffset, int mask) {
        this.id = id;
        this.name = name;
        this.index = index;
        this.type = type;
        this.bitOffset = bitOffset;
        this.mask = mask;
    }
    
    /**
     * Lookup goes through equals, so a deserialized copy is swapped for the shared constant with
     * the same index; an index missing from the list keeps the copy.
     */
    private Object readResolve() throws ObjectStreamException {
        int index = values.indexOf(this);
        return index >= 0? values.get(index) : this;
    }
    
    @Override public int hashCode() {
        return index;
    }
    
    /**
     * Any other type falls to identity comparison, which cannot match, so such objects and null
     * are unequal.
     */
    @Override public boolean equals(Object that) {
        if (that instanceof InstrumentationType) return equals((InstrumentationType)that);
        return super.equals(that);
    }
    
    public boolean equals(InstrumentationType that) {
        if (that == this) return true;
        if (that == null) return false;
        return index == that.index;
    }
    
    /**
     * Orders kinds by index, e.g. CALLEE (6) against SURVEY (7) gives -1; the indices are small,
     * so the subtraction cannot overflow. Null sorts first, and other types are ordered by class
     * name.
     */
    public int compareTo(Object that) {
        if (that == this) return 0;
        if (that == null) return 1;
        if (that instanceof InstrumentationType) return index - ((InstrumentationType)that).index;
        return getClass().getName().compareTo(that.getClass().getName());
    }
    
    @Override public String toString() {
        StringBufferWriter out = new StringBufferWriter();
        dumpOn(out, "");
        return out.toString();
    }
    
    public String toString(StringBuffer stringBuffer, String indent) {
        StringBufferWriter out = new StringBufferWriter(stringBuffer);
        dumpOn(out, indent);
        return out.toString();
    }
    
    public void dumpOn(PrintWriter out) {
        dumpOn(out, "");
    }
    
    /**
     * Prints only the display name, so CALLEE shows as CALLEE-SIDE.
     */
    public void dumpOn(PrintWriter out, String indent) {
        out.print(name);
    }
    
    /**
     * Wraps ClassNotFoundException as the cause of NoClassDefFoundError so the constant
     * initializers need no checked-exception handling.
     */
    static Class loadClass(String className) {
        try { return Class.forName(className); }
        catch(ClassNotFoundException exception) { throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(exception); }
    }
}
