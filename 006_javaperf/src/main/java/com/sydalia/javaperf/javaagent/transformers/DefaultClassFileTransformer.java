/*
 * Decides which classes the agent instruments. A class is skipped when its slash-separated name
 * starts with a listed package prefix. It is also skipped when it is loaded on the Reference
 * Handler thread, or from a thread whose entry frames come from com.sydalia code. Each skipped
 * name is passed to reportExcluded.
 */
package com.sydalia.javaperf.javaagent.transformers;

import java.lang.instrument.Instrumentation;

public class DefaultClassFileTransformer extends AbstractClassFileTransformer
{
    /**
     * Prefixes use the slash form in which class names arrive, so java/util/HashMap is excluded by
     * the first entry.
     */
    private static final String[] EXCLUSIONS = {"java/util", "java/lang", "java/io", "sun/nio", "com/sydalia"};

    public DefaultClassFileTransformer(Instrumentation instrumentation)
    {
        super(instrumentation);
    }

    protected boolean needsInstrumentation(String className)
    {
        boolean needs = !isExcluded(className);
        if(needs) {
            needs = !isReferenceHandler(className);
        }

        if(!needs) {
            reportExcluded(className);
        }

        return needs;
    }

    private boolean isReferenceHandler(String className)
    {
        boolean isReferenceHandler = false;

        // Dotted form, because stack frames give class names with dots rather than slashes.
        String exclusion = "com.sydalia";

        try {
            if("Reference Handler".equals(Thread.currentThread().getName())) {
                isReferenceHandler = true;
            }
            else {
                StackTraceElement[] stack = Thread.currentThread().getStackTrace();
                if(stack.length > 0) {
                    // The last element is the outermost frame, where the thread started. The one
                    // above it is checked as well.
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
            // If reading the thread name or stack fails, the error is printed and the class is not
            // excluded by this check.
            th.printStackTrace();
        }

        return isReferenceHandler;
    }

    private boolean isExcluded(String className)
    {
        boolean is = false;

        for(int i = 0; i < EXCLUSIONS.length; i++) {
            String exc = EXCLUSIONS[i];
            if(className.startsWith(exc)) {
                is = true;
                break;
            }
        }

        return is;
    }
}
