package com.sydalia.javaperf.learnmode.plugin;

import com.sydalia.javaperf.instrument.Instrumenter;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

/**
 * Instrumentation states. Used to track whether a class/method
 * is instrumented due to learn mode, or due to standard JP
 * configuration.
 * 
 * The getNext() method can be used to get the next state based
 * on the current state.
 */
class InstrumentationState {
    /**
     * Holds the class for the static trace below; it is filled in at most once, on first use.
     */
    static Class instrumentationStateClass;

    
    /**
     * Initialized before the state constants, so trace is already set when any state is built or
     * used.
     */
    public static final Trace trace = Trace.getInstance((instrumentationStateClass == null ? (instrumentationStateClass = loadClass("com.sydalia.javaperf.learnmode.plugin.InstrumentationState")) : instrumentationStateClass));

    /**
     * Indicates a class/method is instrumented due to learn mode
     */
    public static InstrumentationState LEARN_MODE_INSTRUMENTED = new InstrumentationState("LearnMode-Instrumented");

    /**
     * Indicates a class/method is ignored due to learn mode
     */
    public static InstrumentationState LEARN_MODE_IGNORED = new InstrumentationState("LearnMode-Ignored");

    /**
     * Indicates a class/method is instrumented due to configuration
     */
    public static final InstrumentationState CONFIGURATION_INSTRUMENTED = new InstrumentationState("Configuration-Instrumented");

    /**
     * Indicates a class/method is ignored due to configuration 
     */
    public static final InstrumentationState CONFIGURATION_IGNORED = new InstrumentationState("Configuration-Ignored");

    /**
     * Represents an unknown instrumentation state
     */
    public static final InstrumentationState UNKNOWN = new InstrumentationState("Unknown");

    private String name;

    private InstrumentationState onInstrumented;

    private InstrumentationState onIgnored;

    private InstrumentationState onNone;

    static {
        // Transitions are wired here because the constants must all exist before they can point at
        // each other. Any state left unwired would have null successors and getNext would return
        // null.
        UNKNOWN.setOnIgnored(CONFIGURATION_IGNORED);
        UNKNOWN.setOnInstrumented(CONFIGURATION_INSTRUMENTED);
        UNKNOWN.setOnNone(LEARN_MODE_INSTRUMENTED);

        CONFIGURATION_IGNORED.setOnIgnored(CONFIGURATION_IGNORED);
        CONFIGURATION_IGNORED.setOnInstrumented(CONFIGURATION_INSTRUMENTED);
        CONFIGURATION_IGNORED.setOnNone(LEARN_MODE_INSTRUMENTED);

        CONFIGURATION_INSTRUMENTED.setOnIgnored(CONFIGURATION_IGNORED);
        CONFIGURATION_INSTRUMENTED.setOnInstrumented(CONFIGURATION_INSTRUMENTED);
        CONFIGURATION_INSTRUMENTED.setOnNone(LEARN_MODE_INSTRUMENTED);

        // Once a method is instrumented by learn mode, a later "none" result keeps it there. Only
        // a configuration ignore moves it out.
        LEARN_MODE_INSTRUMENTED.setOnIgnored(CONFIGURATION_IGNORED);
        LEARN_MODE_INSTRUMENTED.setOnInstrumented(LEARN_MODE_INSTRUMENTED);
        LEARN_MODE_INSTRUMENTED.setOnNone(LEARN_MODE_INSTRUMENTED);

        // LEARN_MODE_IGNORED is absorbing: every outcome leads back to itself, so configuration
        // changes never take such a method out of it.
        LEARN_MODE_IGNORED.setOnIgnored(LEARN_MODE_IGNORED);
        LEARN_MODE_IGNORED.setOnInstrumented(LEARN_MODE_IGNORED);
        LEARN_MODE_IGNORED.setOnNone(LEARN_MODE_IGNORED);
    }

    private InstrumentationState(String name) 
    {
        this.name = name;
    }

    /**
     * InstrumentationState implements toString() method for easy
     * output printing.
     * 
     * @return String representation of state
     */
    public String toString()
    {
        return this.name;
    }

    /**
     * Returns the next state based on current state, behavior is dependent upon
     * information returned from the instrumenter. For example, if the current state
     * is CONFIGURATION_IGNORED and the instrumenter indicates the given class/method
     * is now marked for instrumentation the next state returned would be 
     * CONFIGURATION_INSTRUMENTED.  
     * 
     * @param className name of the class to check
     * @param methodName name of the method to check
     * @return InstrumentationState
     */
    public InstrumentationState getNext(String className, String methodName)
    {
        // Any failure while querying the instrumenter gives UNKNOWN rather than an exception. The
        // next call from UNKNOWN then starts over from configuration.
        try {

            Instrumenter instrumenter = Instrumenter.getInstance();

            if (instrumenter == null)
            {
                trace.log(TraceLevel.ERROR, "Error obtaining instrumenter instance. Learn mode classes will not be written.");
                return UNKNOWN;
            }
            else
            {
                // Ignoring is checked first and applies to the whole class, so an ignored class
                // wins even when the method is also marked for instrumentation.
                if (instrumenter.isIgnored(className))
                {
                    return onIgnored;
                }
                else if (instrumenter.isInstrumented(className, methodName))
                {
                    return onInstrumented;
                }
                else
                {
                    // Neither ignored nor instrumented by configuration. Every state except
                    // LEARN_MODE_IGNORED maps this to LEARN_MODE_INSTRUMENTED.
                    return onNone;
                }
            }
        } 
        catch (Exception e)
        {
            trace.log(TraceLevel.ERROR, "Error finding instrumentation state. Learn mode classes will not be written.", e);
            return UNKNOWN;
        }
    }

    private void setOnInstrumented(InstrumentationState next) 
    {
        this.onInstrumented = next;
    }

    private void setOnIgnored(InstrumentationState next) 
    {
        this.onIgnored = next;
    }

    private void setOnNone(InstrumentationState next) 
    {
        this.onNone = next;
    }

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException ex) {
            // Rethrown as an Error so the loader can be called from static initializers, which
            // cannot throw checked exceptions.
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(ex);
        }
    } // end loadClass(...)
} // end class InstrumentationState
