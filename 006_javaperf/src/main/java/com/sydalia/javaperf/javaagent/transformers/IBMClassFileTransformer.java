/*
 * Returns classes under com/sydalia/javaperf, java/util, java/lang and java/io unchanged. Every
 * other class is handed to Instrumenter for rewriting.
 */
package com.sydalia.javaperf.javaagent.transformers;

import com.sydalia.javaperf.instrumenter.Instrumenter;

import java.lang.instrument.IllegalClassFormatException;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

public class IBMClassFileTransformer extends DefaultClassFileTransformer
{
    public IBMClassFileTransformer(Instrumentation instrumentation)
    {
        super(instrumentation);
    }

    public byte[] transform(ClassLoader loader, String className, Class classBeingDefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) throws IllegalClassFormatException
    {
        if(className.startsWith("com/sydalia/javaperf") || className.startsWith("java/util") ||
                className.startsWith("java/lang") || className.startsWith("java/io")) {
            return classfileBuffer;
        }

        // The whole buffer, from offset 0 to its full length, is passed along with the loader. The
        // remaining arguments are given as null.
        return Instrumenter.instrument(
            loader,
            null,
            classfileBuffer,
            0,
            classfileBuffer.length,
            null
        );
    }
}
