package com.sydalia.javaperf.javaagent.transformers;

import java.lang.instrument.Instrumentation;

public class PreciseClassFileTransformer extends AbstractClassFileTransformer
{
    private static final String[] EXCLUSIONS = {"/javaperf"};

    public PreciseClassFileTransformer(Instrumentation instrumentation)
    {
        super(instrumentation);
    }

    protected boolean needsInstrumentation(String className)
    {
        // An empty class name is never instrumented and is not reported.
        boolean needs = className.length() > 0;

        if(needs) {
            for(int i = 0; i < EXCLUSIONS.length; i++) {
                String exc = EXCLUSIONS[i];
                // With the single entry this yields "com/sydalia/javaperf", matched anywhere in
                // the name, not only as a prefix.
                String exclusion = "com/sydalia" + exc;
                needs = !className.contains(exclusion);
                if(needs) {
                    needs = !isReferenceHandler(className, exclusion.replace('/', '.'));
                }
    
                // The first exclusion that matches stops the loop, so later entries cannot switch
                // needs back on.
                if(!needs) {
                    break;
                }
            }
        }

        if(needs) {
            // Only included classes are reported, whereas the default transformer reports excluded
            // ones.
            reportIncluded(className);
        }

        return needs;
    }

    private boolean isReferenceHandler(String className, String exclusion)
    {
        boolean isReferenceHandler = false;

        try {
            // Loads on the "Reference Handler" thread are skipped regardless of the exclusion
            // passed in.
            if("Reference Handler".equals(Thread.currentThread().getName())) {
                isReferenceHandler = true;
            }
            else {
                StackTraceElement[] stack = Thread.currentThread().getStackTrace();
                if(stack.length > 0) {
                    // Only the two outermost frames are compared, so agent code deeper in the
                    // stack does not exclude the class.
                    StackTraceElement top = stack[stack.length - 1];
                    isReferenceHandler = top.getClassName().startsWith(exclusion);
                    if(!isReferenceHandler && stack.length >= 2) {
                        top = stack[stack.length - 2];
                        isReferenceHandler = top.getClassName().startsWith(exclusion);
                    }
                }
            }
        }
        catch(Throwable th) {
            th.printStackTrace();
        }

        return isReferenceHandler;
    }
}
