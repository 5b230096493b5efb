/*
 * Keeps a compact, serializable record of one loaded class built from its parsed byte code: a
 * digest hash, access flags, resolved superclass and interface handles, and, for each kept method,
 * its index in the owning ClassHandle plus its modifiers, packed two shorts per method. An
 * open-addressing table maps a ClassHandle method index back to the local method index, and
 * handles compare equal by digest hash and owning ClassHandle. Java serialization swaps each
 * handle for a SerialData that also writes method names and signatures, so indices are remapped
 * against the receiving ClassHandle and readResolve turns it back into a handle. Attaching an
 * instrumented handle pins this handle in its ClassHandle. A purge cycle calls prepareToPurge and
 * then purge: unpinned handles age, retained ones and optionally their ancestors are kept, and a
 * handle is handed to ClassHandle.purge after maxAge cycles. maxAge and retainAncestors are static
 * settings reloaded whenever the system configuration changes.
 */
package com.sydalia.javaperf.runtime;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.Configuration;
import com.sydalia.javaperf.util.ConfigurationListener;
import com.sydalia.javaperf.util.Pattern;
import com.sydalia.javaperf.util.Primes;
import com.sydalia.javaperf.util.StringBufferWriter;
import com.sydalia.javaperf.util.SystemConfiguration;
import com.sydalia.javaperf.util.Utilities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Lightweight class instance data, serializable and matched via
 * digest hash code. See {@link ClassInstanceData}.
 **/
public final class ClassInstanceHandle
    implements Serializable
{
    /** Creates an empty dummy object. */
    ClassInstanceHandle()
    {
        // Every field gets an empty value rather than null, so code that loops over interfaces or
        // methods sees zero elements.
        hashCode = 0;

        classHandle = null;

        modifiers = 0;
        superclass = null;
        interfaces = new ClassInstanceHandle[0];
        interfaceList = Collections.unmodifiableList(Arrays.asList(interfaces));
        length = 0;
        methodCount = 0;
        methodShorts = new short[0];
        methodHashTable = new short[0];
    }

    /**
     * Resolves the superclass and interfaces through the class loader handle by dotted name and
     * drops generated methods. For each kept method it stores the ClassHandle index and modifiers,
     * then builds the hash table and gathers annotations.
     */
    ClassInstanceHandle
        (final ByteCode byteCode,
         final ClassLoaderHandle classLoaderHandle,
         final ClassHandle classHandle)
    {
        this.classHandle = classHandle;

        // The byte code's hash is the digest that equals and hashCode rely on, so two handles
        // built from identical bytes under one ClassHandle compare equal.
        hashCode = byteCode.hashCode();

        length = byteCode.getLength();

        modifiers = byteCode.getAccessFlags();

        ClassInstanceHandle superclass = null;
        // Interfaces keep a null superclass, so isAssignableTo0 and
        // inheritsClassRuntimeVisibleAnnotation walk only their superinterfaces.
        if (!Modifier.isInterface(modifiers))
        {
            // Byte code uses slash-separated internal names; fix turns java/lang/Object into
            // java.lang.Object, the form used to look up handles.
            final String className = fix(byteCode.getSuperClass());
            // Whatever the lookup returns, null included, becomes the superclass;
            // writeClassInstanceData, isAssignableTo0 and retain all accept a null superclass.
            superclass = classLoaderHandle.getClassInstanceHandle(className);
        }
        this.superclass = superclass;

        final int interfaceCount = byteCode.getInterfaceCount();
        ClassInstanceHandle[] interfaces = new ClassInstanceHandle[interfaceCount];
        int out = 0;
        for (int i = 0; i < interfaceCount; i++)
        {
            final String className = fix(byteCode.getInterfaceClass(i));
            final ClassInstanceHandle handle = classLoaderHandle.getClassInstanceHandle(className);

            // Interfaces whose handle is null are skipped and out counts only the kept ones; for
            // example, 3 declared with 1 unresolved gives out = 2.
            if (handle != null)
            {
                interfaces[out++] = handle;
            }
        }

        // Trimming the array to out entries leaves no null slots, which lets isAssignableTo0 and
        // retainAncestors index it without null checks.
        if (out != interfaceCount)
        {
            interfaces =
                (ClassInstanceHandle[]) Utilities.setLength(interfaces, ClassInstanceHandle.class, out);
        }

        this.interfaces = interfaces;
        // getInterfaces hands out this unmodifiable view, so callers cannot change the array
        // through it.
        this.interfaceList = Collections.unmodifiableList(Arrays.asList(interfaces));

        // Methods whose names start with this prefix were generated by ByteCodeUtilities and are
        // left out of the handle.
        final String uniqueMethodNamePrefix = ByteCodeUtilities.getUniqueMethodNamePrefix(byteCode);

        final int methodCount = byteCode.getMethodCount();

        // Sized for every method in the byte code; it is cut down to the kept methods once the
        // loop ends.
        short[] methodShorts = new short[methodCount * METHOD_SHORTS_LENGTH];

        int methodShortOffset = 0; // Offset into methodShorts.
        // Method indices, assigned on a method-by-method basis (generated ones omitted).
        int imethod = 0;
        int nmethodCount = 0;
        
        while (imethod < methodCount)
        {
            final String methodName = byteCode.getMethodName(imethod);

            // Skipping generated methods shifts local indices away from byte-code positions: with
            // methods [a, <prefix>x, b], a becomes local 0 and b local 1.
            if (!isGeneratedMethodName(methodName, uniqueMethodNamePrefix))
            {
                final String signature = byteCode.getMethodDescriptor(imethod);
                // The ClassHandle index, not the byte-code position, is the key
                // prepareMethodHashTable hashes on and the value getMethod compares against.
                final int method = classHandle.getMethod(methodName, signature, true);

                // This local shadows the class-level modifiers field and holds only this method's
                // access flags plus the extended bits added below.
                int modifiers = byteCode.getMethodAccessFlags(imethod);

                // A Synthetic attribute index of 0 or more means the attribute is present. The
                // extended flags use bits 14 and 15 of the short: getModifiers masks them off with
                // 0x3FFF, and getExtendedModifiers keeps only them with 0xC000.
                if (byteCode.getMethodAttribute(imethod, "Synthetic") >= 0)
                {
                    modifiers |= EXT_SYNTHETIC;

                    // Handle SyntheticNativeCaller.
                    final ByteCode.InstructionIterator instructions = byteCode.getInstructionIterator(imethod);
                    // When the method yields no instruction iterator the scan is skipped and only
                    // EXT_SYNTHETIC is set.
                    if (instructions != null)
                    {
                        // Look for a call to a native method of this same class.
                        final String className = byteCode.getThisClass();
                        while (instructions.next())
                        {
                            if (instructions.isInvokeInstruction())
                            {
                                final String classNameOfCallee = instructions.getInvokeClassName();
                                // Only calls into this same class can mark the method as a native
                                // caller; any other callee moves on to the next instruction.
                                if (!classNameOfCallee.equals(className))
                                {
                                    continue;
                                }
                                final String methodNameOfCallee = instructions.getInvokeMethodName();
                                final String signatureOfCallee = instructions.getInvokeSignature();
                                // method2 is a position in this byte code and is negative when the
                                // callee is not declared here, so the native check is never
                                // reached for it.
                                final int method2 = byteCode.getMethod(methodNameOfCallee, signatureOfCallee);
                                // The first call to a native method of this class sets the flag,
                                // and the break ends the scan, since one match is enough.
                                if (method2 >= 0 && Modifier.isNative(byteCode.getMethodAccessFlags(method2)))
                                {
                                    modifiers |= EXT_SYNTHETIC_NATIVE_CALLER;
                                    break;
                                }
                            }
                        }
                    }
                }

                // The cast keeps the low 16 bits; readers mask with 0xffff, so an index such as
                // 40000 is stored as -25536 and reads back as 40000.
                methodShorts[METHOD_SHORT_METHOD_IN_CLASS_HANDLE + methodShortOffset] = (short) method;
                // Access flags below bit 14 and the two extended bits together fit in 16 bits, so
                // the cast loses nothing that getModifiers or getExtendedModifiers reads.
                methodShorts[METHOD_SHORT_MODIFIERS + methodShortOffset] = (short) modifiers;
                methodShortOffset += METHOD_SHORTS_LENGTH;

                nmethodCount++;
            }

            imethod++;
        }

        // At this point methodShortOffset equals nmethodCount * METHOD_SHORTS_LENGTH, so the copy
        // fills the trimmed array exactly.
        final short[] nmethodShorts = new short[nmethodCount * METHOD_SHORTS_LENGTH];
        System.arraycopy(methodShorts, 0, nmethodShorts, 0, methodShortOffset);

        this.methodCount = nmethodCount;
        this.methodShorts = nmethodShorts;
        // This must come after methodCount and methodShorts are assigned, because
        // prepareMethodHashTable reads both fields.
        methodHashTable = prepareMethodHashTable();

        if (byteCode.hasClassAnnotations())
        {
            classRuntimeVisibleAnnotations = byteCode.getClassRuntimeVisibleAnnotations();
        }

        // Here methodCount is the local byte-code count, which includes generated methods. The
        // outer annotation array is created on the first annotated method, is indexed by byte-code
        // position, and leaves null entries for methods without annotations.
        for (int method=0; method<methodCount; ++method)
        {
            if (byteCode.hasMethodAnnotations(method))
            {
                if ( methodRuntimeVisibleAnnotations == null )
                {
                    methodRuntimeVisibleAnnotations = new String[methodCount][];
                }
                
                methodRuntimeVisibleAnnotations[method] = byteCode.getMethodRuntimeVisibleAnnotations(method);
            }
        }
    }
    
    /**
     * Utility to check if method is "compiler-generated" and should thus be
     * omitted from processing. The names of generated methods all start with
     * the same prefix, which is generated by {@link ByteCodeUtilities}.
     * 
     * @param methodName the name of the method to test
     * @param methodNamePrefix a unique method name prefix, obtained from ByteCodeUtilities
     * @return true if the method name starts with the generated prefix
     */
    private final static boolean isGeneratedMethodName
        (final String methodName, final String methodNamePrefix)
    {
        return methodName.startsWith(methodNamePrefix);
    }

    // Externalizable

    /** Creates a handle from deserialized data. */
    ClassInstanceHandle(final ClassInstanceHandle.SerialData serialData, final ClassHandle classHandle)
    {
        // Superclass and interfaces arrive already resolved, and readExternal has already remapped
        // methodShorts to this process's ClassHandle. Annotations are not part of SerialData, so
        // on this path they stay null and the annotation queries return false or null.
        this.classHandle = classHandle;

        this.hashCode = serialData.hashCode;

        this.length = serialData.length;

        this.modifiers = serialData.modifiers;

        this.superclass = serialData.superclass;
        this.interfaces = serialData.interfaces;
        this.interfaceList = Collections.unmodifiableList(Arrays.asList(interfaces));

        this.methodCount = serialData.methodCount;
        this.methodShorts = serialData.methodShorts;

        if (serialData.instrumentedClassInstanceHandle != null)
        {
            // Builds or refreshes the instrumented handle through
            // loadInstrumentedClassInstanceHandle, which also resets age.
            instrumentedClassInstanceHandle = loadInstrumentedClassInstanceHandle(serialData.instrumentedClassInstanceHandle);
            if (instrumentedClassInstanceHandle != null)
            {
                // Pinned in its ClassHandle in the same way setInstrumentedClassInstanceHandle
                // pins a newly attached instrumented handle.
                classHandle.pinClassInstanceHandle(this);
            }
        }

        // The table is not serialized; it is rebuilt from the remapped indices so that its keys
        // match the local ClassHandle.
        methodHashTable = prepareMethodHashTable();
    }

    /**
     * Uses linear probing over Primes.getCeilingPrime(methodCount) buckets, and each slot stores
     * the local index plus 1 so that 0 marks an empty slot. Example with 7 buckets and ClassHandle
     * indices 10 then 3: 10 % 7 = 3 puts 1 in slot 3, then 3 % 7 = 3 collides and 2 goes into slot
     * 4.
     */
    private short[] prepareMethodHashTable()
    {
        final int bucketCount = Primes.getCeilingPrime(methodCount);
        final short[] methodHashTable = new short[bucketCount];

        int methodShortOffset = 0;
        for (int i = 0; i < methodCount; i++)
        {
            // The mask restores the unsigned ClassHandle index stored by the short cast.
            final int method = methodShorts[METHOD_SHORT_METHOD_IN_CLASS_HANDLE + methodShortOffset] & 0xffff;

            int bucket = method % bucketCount;
            // Moves a negative remainder back into the range 0 to bucketCount - 1.
            if (bucket < 0) bucket += bucketCount;

            int depth = 0;
            // Each method probes at most bucketCount consecutive slots, wrapping around at the
            // end, so every slot is tried once.
            for (; depth<bucketCount; ++depth)
            {
                if (methodHashTable[bucket] != 0)
                {
                    bucket = (bucket + 1) % bucketCount;
                    continue;
                }

                if ( trace.isTraceLevelEnabled(TraceLevel.VERBOSE,this) )
                {
                    trace.log
                        (TraceLevel.VERBOSE, this, "hashed", new Object[]
                        {
                            new Integer(bucket),
                            new Integer(depth),
                            new Integer(method),
                            classHandle.getMethodName(method),
                            classHandle.getSignature(method),
                            new Integer(bucketCount),
                        });
                }

                // The +1 offset lets local method 0 be told apart from an empty slot.
                methodHashTable[bucket] = (short) (i + 1);
                break;
            }

            // Reached only when every slot was full. The method is logged and left out of the
            // table, so getMethod cannot find it.
            if (depth == bucketCount)
            {
                trace.log
                    (TraceLevel.ERROR, this, "hash_failed", new Object[]
                        {
                            new Integer(method),
                            new Integer(bucketCount),
                            classHandle.getMethodName(method),
                            classHandle.getSignature(method),
                        });
            }

            methodShortOffset += METHOD_SHORTS_LENGTH;
        }

        return methodHashTable;
    }

    void readObject(final SerialData serialData)
    {
        // Ignore, nothing to do.
    }

    /**
     * Java serialization writes a SerialData flagged as a replacement in place of this handle, and
     * its readResolve turns it back into a handle on the reading side.
     */
    private Object writeReplace()
        throws ObjectStreamException
    {
        return new SerialData(this, true);
    }

    /**
     * Writes a nested record: class name, digest hash and modifiers; then a presence flag followed
     * by a full nested record for the superclass and for each interface; then per-method name,
     * signature and combined modifiers; and finally a flag with optional instrumented data.
     * getClassInstanceData reads this format back through ClassInstanceData.
     */
    public void writeClassInstanceData(final ObjectOutputStream out, final boolean instrumented, final int version)
        throws IOException
    {
        out.writeUTF(getClassName());
        out.writeInt(hashCode);

        out.writeInt(modifiers);

        // Superclass.
        out.writeBoolean(superclass != null);
        if (superclass != null)
        {
            // Ancestors are always written with instrumented false, so only the top-level record
            // can carry instrumented data.
            superclass.writeClassInstanceData(out, false, version);
        }

        // Interfaces.
        final int interfaceCount = interfaces != null ? interfaces.length : 0;
        out.writeInt(interfaceCount);
        for (int i = 0; i < interfaceCount; i++)
        {
            out.writeBoolean(interfaces[i] != null);
            if (interfaces[i] != null)
            {
                interfaces[i].writeClassInstanceData(out, false, version);
            }
        }

        // Methods.
        out.writeInt(methodCount);
        for (int method=0; method<methodCount; ++method)
        {
            final String methodName = getMethodName(method);
            final String signature = getSignature(method);
            out.writeUTF(methodName);
            out.writeUTF(signature);

            // Reflection modifiers, combined with the extended modifiers.
            // Note extended modifiers are >= 1<<14, but reflection modifiers less.
            out.writeInt(getModifiers(method) | getExtendedModifiers(method));
        }

        final InstrumentedClassInstanceHandle instrumentedClassInstanceHandle =
            getInstrumentedClassInstanceHandle();
        // The flag is true only when instrumented data exists and was asked for, and the reader
        // uses it to decide whether that data follows.
        out.writeBoolean(instrumentedClassInstanceHandle != null && instrumented);
        if (instrumentedClassInstanceHandle != null && instrumented)
        {
            instrumentedClassInstanceHandle.writeInstrumentedClassInstanceData(out, version);
        }
    }

    /**
     * Returns the digest hash, which agrees with equals, since equal handles always share the same
     * digest hash.
     */
    public int hashCode()
    {
        return hashCode;
    }

    /**
     * Any other object falls back to Object.equals, which is identity and therefore false here.
     */
    public boolean equals(final Object that)
    {
        if (that instanceof ClassInstanceHandle)
        {
            return equals((ClassInstanceHandle) that);
        }
        else
        {
            return super.equals(that);
        }
    }

    public boolean equals(final ClassInstanceHandle that)
    {
        if (that == this)
        {
            return true;
        }

        if (that == null)
        {
            return false;
        }

        // Two distinct handles are equal only when both the digest hash and the owning ClassHandle
        // match, the latter compared with Utilities.equals.
        return hashCode == that.hashCode
            && Utilities.equals(classHandle, that.classHandle);
    }

    /** Returns classHandle that owns this handle. */
    public ClassHandle getClassHandle()
    {
        return classHandle;
    }

    public String getClassName()
    {
        return classHandle.getClassName();
    }

    /** Returns the digest hash code of this class. */
    public int getClassHashCode()
    {
        return hashCode;
    }

    public int getLength()
    {
        return length;
    }

    public int getModifiers()
    {
        return modifiers;
    }

    public boolean isAbstract()
    {
        return Modifier.isAbstract(modifiers);
    }

    public boolean isFinal()
    {
        return Modifier.isFinal(modifiers);
    }

    public boolean isInterface()
    {
        return Modifier.isInterface(modifiers);
    }

    public boolean isPublic()
    {
        return Modifier.isPublic(modifiers);
    }

    /**
     * ACC_SUPER has the value 0x20, the same bit reflection uses for SYNCHRONIZED, so the
     * synchronized test reads the class's ACC_SUPER flag.
     */
    public boolean isSuper()
    {
        return Modifier.isSynchronized(modifiers);
    }

    public ClassInstanceHandle getSuperclass()
    {
        return superclass;
    }

    public List getInterfaces()
    {
        return interfaceList;
    }

    /**
     * Only positive matches are logged, and only when DEBUG tracing is enabled for this handle.
     */
    public boolean isAssignableTo(final String typeName)
    {
        final boolean isAssignableTo = isAssignableTo0(typeName);
        if ( isAssignableTo && trace.isTraceLevelEnabled(TraceLevel.DEBUG,this) )
        {
            trace.log
                (TraceLevel.DEBUG, this, "matched_as", new Object[]
                    {
                        getClassName(),
                        typeName,
                    });
        }
        return isAssignableTo;
    }

    public boolean isAssignableTo0(final String typeName)
    {
        if (typeName == null)
        {
            return false;
        }

        if (typeName.equals(getClassName()))
        {
            return true;
        }

        for (int i = 0, n = interfaces.length; i < n; i++)
        {
            if (interfaces[i].isAssignableTo0(typeName))
            {
                return true;
            }
        }

        // Only the superclass branch is returned directly, because interfaces were already
        // searched by the loop above.
        if (superclass != null && superclass != this)
        {
            return superclass.isAssignableTo0(typeName);
        }
        else
        {
            return false;
        }
    }

    public boolean isAssignableTo(final ClassInstanceHandle type)
    {
        // Only names are compared, so a type with the same name from another class loader also
        // matches.
        return isAssignableTo(type.getClassName());
    }

    /**
     * Round-trips through in-memory object streams in format version 3 with instrumented data
     * included. Any Throwable during the write or read is logged at DEBUG, and the result falls
     * back to ClassInstanceData(this).
     */
    public ClassInstanceData getClassInstanceData()
    {
        ClassInstanceData classInstanceData;
        try
        {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final ObjectOutputStream out = new ObjectOutputStream(bytes);
            writeClassInstanceData(out, true, 3);
            out.close();

            final ObjectInputStream in =
                new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
            classInstanceData = new ClassInstanceData(in);
        }
        catch (final Throwable ignored)
        {
            trace.log(TraceLevel.DEBUG, this, "ignored", ignored);
            classInstanceData = new ClassInstanceData(this);
        }
        return classInstanceData;
    }

    public int getMethodCount()
    {
        return methodCount;
    }

    /**
     * Maps name and signature to a ClassHandle index, then probes the hash table for the local
     * index. It returns -1 when the ClassHandle has no such method, when an empty slot is reached
     * (for example a generated method), or after all slots are probed. Example with 7 buckets: for
     * index 3, slot 3 holds local 0 with index 10, so the probe moves on to slot 4, which holds
     * local 1 with index 3, and 1 is returned.
     */
    public int getMethod(final String methodName, final String signature)
    {
        final int method = classHandle.getMethod(methodName, signature, false);

        if (method < 0)
        {
            return -1;
        }
        else
        {
            // Make sure it isn't a "generated method".

            int bucketCount = methodHashTable.length;

            // method is non-negative on this branch, so the remainder is already a valid bucket.
            int bucket = method % bucketCount;
            if (bucketCount < 0) bucket += bucketCount;

            for (int depth=0; depth<bucketCount; ++depth)
            {
                // Subtracting 1 undoes the table's offset, so an empty slot yields -1.
                final int imethod = (methodHashTable[bucket] & 0xffff) - 1;

                if (imethod >= 0)
                {
                    if (getMethodInClassHandle(imethod) == method)
                    {
                        return imethod;
                    }
                }
                else
                {
                    // Insertion always takes the first free slot in the probe sequence and entries
                    // are never removed, so an empty slot ends the search.
                    return -1;
                }

                bucket = (bucket + 1) % bucketCount;
            }

            return -1;
        }
    }

    /**
     * Each method owns two consecutive shorts: local method 3 uses entries 6 (ClassHandle index)
     * and 7 (modifiers).
     */
    public int getMethodInClassHandle(final int method)
    {
        final int methodShortOffset = method * METHOD_SHORTS_LENGTH;
        return methodShorts[METHOD_SHORT_METHOD_IN_CLASS_HANDLE + methodShortOffset] & 0xffff;
    }

    public String getMethodName(final int method)
    {
        final int methodShortOffset = method * METHOD_SHORTS_LENGTH;
        final int methodInClassHandle = methodShorts[METHOD_SHORT_METHOD_IN_CLASS_HANDLE + methodShortOffset] & 0xffff;
        return classHandle.getMethodName(methodInClassHandle);
    }

    public String getSignature(final int method)
    {
        final int methodShortOffset = method * METHOD_SHORTS_LENGTH;
        final int methodInClassHandle = methodShorts[METHOD_SHORT_METHOD_IN_CLASS_HANDLE + methodShortOffset] & 0xffff;
        return classHandle.getSignature(methodInClassHandle);
    }

    public int getModifiers(final int method)
    {
        final int methodShortOffset = method * METHOD_SHORTS_LENGTH;
        // Keeps the low 14 bits, the access flags as read from the byte code, with both extended
        // bits removed.
        return methodShorts[METHOD_SHORT_MODIFIERS + methodShortOffset] & 0x3FFF;
    }

    public int getExtendedModifiers(final int method)
    {
        final int methodShortOffset = method * METHOD_SHORTS_LENGTH;
        // Keeps only bits 14 and 15, that is EXT_SYNTHETIC and EXT_SYNTHETIC_NATIVE_CALLER.
        return methodShorts[METHOD_SHORT_MODIFIERS + methodShortOffset] & 0xC000;
    }

    public boolean isAbstract(final int method)
    {
        return Modifier.isAbstract(getModifiers(method));
    }

    public boolean isFinal(final int method)
    {
        return Modifier.isFinal(getModifiers(method));
    }

    public boolean isNative(final int method)
    {
        return Modifier.isNative(getModifiers(method));
    }

    public boolean isSyntheticNativeCaller(final int method)
    {
        // The constructor sets this bit only together with EXT_SYNTHETIC, so a true result also
        // implies isSynthetic.
        return (getExtendedModifiers(method) & EXT_SYNTHETIC_NATIVE_CALLER) == EXT_SYNTHETIC_NATIVE_CALLER;
    }

    public boolean isPrivate(final int method)
    {
        return Modifier.isPrivate(getModifiers(method));
    }

    public boolean isProtected(final int method)
    {
        return Modifier.isProtected(getModifiers(method));
    }

    public boolean isPublic(final int method)
    {
        return Modifier.isPublic(getModifiers(method));
    }

    public boolean isStatic(final int method)
    {
        return Modifier.isStatic(getModifiers(method));
    }

    public boolean isStrict(final int method)
    {
        return Modifier.isStrict(getModifiers(method));
    }

    public boolean isSynchronized(final int method)
    {
        return Modifier.isSynchronized(getModifiers(method));
    }

    public boolean isSynthetic(final int method)
    {
        return (getExtendedModifiers(method) & EXT_SYNTHETIC) == EXT_SYNTHETIC;
    }

    public InstrumentedClassInstanceHandle getInstrumentedClassInstanceHandle()
    {
        return instrumentedClassInstanceHandle;
    }

    /**
     * A null argument yields null. An instrumented handle that is already attached is refreshed in
     * place through readObject; otherwise a new one is built for this handle and age is reset to
     * 0.
     */
    public InstrumentedClassInstanceHandle loadInstrumentedClassInstanceHandle
        (final InstrumentedClassInstanceHandle.SerialData serialData)
    {
        if (serialData == null)
        {
            return null;
        }
        else
        {
            if (instrumentedClassInstanceHandle != null)
            {
                instrumentedClassInstanceHandle.readObject(serialData);
                return instrumentedClassInstanceHandle;
            }
            else
            {
                instrumentedClassInstanceHandle = new InstrumentedClassInstanceHandle(serialData, this);
                if (instrumentedClassInstanceHandle != null)
                {
                    age = 0;
                }
                return instrumentedClassInstanceHandle;
            }
        }
    }

    /**
     * Returns null when there is no byte code or when the byte code declares another class,
     * compared after converting slashes to dots. The new handle is not attached here; attaching is
     * done by setInstrumentedClassInstanceHandle.
     */
    public InstrumentedClassInstanceHandle createInstrumentedClassInstanceHandle
        (final ByteCode byteCode,
         final InstrumentedClassInstanceHandleParameters configuration)
    {
        if (byteCode == null)
        {
            return null;
        }
        else if (!getClassName().equals(fix(byteCode.getThisClass())))
        {
            return null;
        }
        else
        {
            return new InstrumentedClassInstanceHandle(byteCode, configuration, this);
        }
    }

    /**
     * Swaps in a new instrumented handle. Before the swap, the old handle's metrics class handles
     * are added to the new one, or released when the new one is null, and its raw callee and
     * caller conditionals are copied across. Afterwards this handle is pinned and its age reset if
     * the new value is non-null, and unpinned otherwise.
     */
    public void setInstrumentedClassInstanceHandle(final InstrumentedClassInstanceHandle instrumentedClassInstanceHandle)
    {
        // Setting the current handle again returns at once, so its metric classes and conditionals
        // are not copied onto itself.
        if (instrumentedClassInstanceHandle == this.instrumentedClassInstanceHandle)
        {
            return;
        }

        if (this.instrumentedClassInstanceHandle != null)
        {
            final MetricsClassContext metricsClassContext =
                HandleManager.getInstance().getMetricsClassContext();

            final List /* <MetricsClassHandle> */ metricsClassHandles =
                this.instrumentedClassInstanceHandle.getMetricsClassHandles();
            for (final Iterator imetricsClassHandles = metricsClassHandles.iterator();
                 imetricsClassHandles.hasNext();)
            {
                final MetricsClassHandle metricsClassHandle = (MetricsClassHandle) imetricsClassHandles.next();

                if (metricsClassHandle != null)
                {
                    if (instrumentedClassInstanceHandle != null)
                    {
                        instrumentedClassInstanceHandle.addMetricsClassHandle(metricsClassHandle, metricsClassContext);
                    }
                    else
                    {
                        this.instrumentedClassInstanceHandle.releaseMetricsClass(metricsClassHandle);
                    }
                }
            }

            for (final Iterator itypes = CalleeConditionalType.getValues().iterator();
                 instrumentedClassInstanceHandle != null && itypes.hasNext();)
            {
                final CalleeConditionalType type = (CalleeConditionalType) itypes.next();

                for (int method = 0, methodCount = this.instrumentedClassInstanceHandle.getMethodCount();
                     method < methodCount;
                     ++method)
                {
                    instrumentedClassInstanceHandle.setRawConditional
                        (method, type, this.instrumentedClassInstanceHandle.getRawConditional(method, type));
                    instrumentedClassInstanceHandle.setRawDefaultCalleeConditional
                        (method, type, this.instrumentedClassInstanceHandle.getRawDefaultCalleeConditional(method, type));
                }
            }

            for (final Iterator itypes = CallerConditionalType.getValues().iterator();
                 instrumentedClassInstanceHandle != null && itypes.hasNext();)
            {
                final CallerConditionalType type = (CallerConditionalType) itypes.next();

                for (int method = 0, methodCount = this.instrumentedClassInstanceHandle.getMethodCount();
                     method < methodCount;
                     ++method)
                {
                    // Caller conditionals are kept per call site, so they are copied for every
                    // callee of every method.
                    for (int call = 0, calleeCount = this.instrumentedClassInstanceHandle.getCalleeCount(method);
                         call < calleeCount;
                         ++ call)
                    {
                        instrumentedClassInstanceHandle.setRawConditional
                            (method, call, type, this.instrumentedClassInstanceHandle.getRawConditional(method, call, type));
                        instrumentedClassInstanceHandle.setRawDefaultCallerConditional
                            (method, call, type, this.instrumentedClassInstanceHandle.getRawDefaultCallerConditional(method, call, type));
                    }
                }
            }
        }

        // The field is assigned only after copying, because the copy loops read the old handle
        // through this field.
        this.instrumentedClassInstanceHandle = instrumentedClassInstanceHandle;

        if (instrumentedClassInstanceHandle != null)
        {
            getClassHandle().pinClassInstanceHandle(this);
            age = 0;
        }
        else
        {
            getClassHandle().unpinClassInstanceHandle(this);
        }
    }

    void releaseInstrumentedClassInstanceHandle(final InstrumentedClassInstanceHandle instrumentedClassInstanceHandle)
    {
        if (instrumentedClassInstanceHandle == this.instrumentedClassInstanceHandle)
        {
            this.instrumentedClassInstanceHandle = null;
            // Acts only when the argument is the handle currently attached. After detaching and
            // logging, releasing this handle from its ClassHandle is deferred to
            // HandleManager.releaseLater rather than done immediately.
            releasedInstrumentedClassInstanceHandle(this, instrumentedClassInstanceHandle);

            HandleManager.getInstance().releaseLater
                (new ManagedReference()
                    {
                        public void release()
                        {
                            classHandle.releaseClassInstanceHandle(ClassInstanceHandle.this);
                            releasedClassInstanceHandle(ClassInstanceHandle.this);
                        }
                    });
        }
    }

    private static String fix(String className)
    {
        // A null name stays null instead of throwing.
        return className != null ? className.replace('/', '.') : null;
    }

    void touch()
    {
        // Resetting age marks the handle as in use, so the purge cycle must start its count again.
        age = 0;
        trace.log(TraceLevel.VERBOSE,this,"touched",getClassName());
    }

    /**
     * First phase of a purge cycle. A handle already marked PURGE_RETAIN is left alone; an
     * instrumented one is retained, along with its ancestors when retainAncestors is set; any
     * other handle is marked PURGE_AGE and its age increased by one.
     */
    void prepareToPurge()
    {
        if ( trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC) )
        {
            trace.log
                (TraceLevel.DIAGNOSTIC, this, "prepare", new Object[]
                    {
                        "class_name", getClassName(), "purge",
                        purge == PURGE_UNDETERMINED ? "undetermined" :
                        purge == PURGE_AGE ? "age" :
                        /* purge == PURGE_RETAIN */ "retain",
                    });
        }

        // May already have been marked during this cycle by a descendant's retain call, in which
        // case there is nothing more to do.
        if (purge == PURGE_RETAIN)
        {
            return;
        }

        // An instrumented handle might still be in use, so retain it
        // (and, if configured, its ancestors).
        if (instrumentedClassInstanceHandle != null)
        {
            retain(this);
        }
        else
        {
            purge = PURGE_AGE;
            ++age;
            if ( trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC) )
            {
                trace.log
                    (TraceLevel.DIAGNOSTIC, this, "age", new Object[] { "class_name", getClassName(), "age", new Integer(age) });
            }
        }
    }

    private void retainAncestors()
    {
        retain(superclass);

        final int interfaceCount = interfaces != null ? interfaces.length : 0;
        for (int iinterface = 0; iinterface < interfaceCount; ++iinterface)
        {
            retain(interfaces[iinterface]);
        }
    }

    /**
     * Marks the given handle PURGE_RETAIN and, if configured, recurses into its ancestors. The
     * recursion stops at handles already retained, so a shared ancestor such as a common
     * superclass is handled once per cycle.
     */
    private void retain(final ClassInstanceHandle classInstanceHandle)
    {
        if (classInstanceHandle == null)
        {
            return;
        }

        if (classInstanceHandle.purge == PURGE_RETAIN)
        {
            // Shortcut.
            if ( trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC) )
            {
                trace.log(TraceLevel.DIAGNOSTIC, this, "retain", new Object[] { "class_name", getClassName() });
            }
            return;
        }

        classInstanceHandle.purge = PURGE_RETAIN;

        if (retainAncestors)
        {
            classInstanceHandle.retainAncestors();
        }
    }

    /**
     * Second phase of the cycle, and it resets purge so the next cycle starts undetermined.
     * Instrumented, retained or unprepared handles get age 0; aged ones are passed to
     * ClassHandle.purge once age reaches maxAge. With maxAge 10, a handle that goes untouched
     * through ten cycles reaches age 10 and is purged; touch sets age back to 0.
     */
    void purge()
    {
        final int previousPurge = purge;
        purge = PURGE_UNDETERMINED;

        if (instrumentedClassInstanceHandle != null || previousPurge != PURGE_AGE)
        {
            age = 0;
        }
        else if (age >= maxAge)
        {
            classHandle.purge(this);
        }
    }

    public void updateAllMetricsClasses(final MetricsClassContext metricsClassContext)
    {
        // Reading the field once means the null check and the call use the same object even if the
        // field is replaced in between. Any Throwable from the update is logged at DEBUG and
        // swallowed.
        final InstrumentedClassInstanceHandle instrumentedClassInstanceHandle =
            this.instrumentedClassInstanceHandle;
        if (instrumentedClassInstanceHandle != null)
        {
            try
            {
                instrumentedClassInstanceHandle.updateAllMetricsClasses(metricsClassContext);
            }
            catch (Throwable ignored)
            {
                trace.log
                    (TraceLevel.DEBUG, this, "ignored", ignored, instrumentedClassInstanceHandle.getClassName());
            }
        }
    }

    public String toString()
    {
        // Goes through dumpOn and getClassInstanceData, so each call serializes and re-reads the
        // handle.
        final StringBufferWriter out = new StringBufferWriter();
        dumpOn(out, ""); // $NON-NLS-1$
        return out.toString();
    }

    public String toString(final StringBuffer stringBuffer, final String indent)
    {
        final StringBufferWriter out = new StringBufferWriter(stringBuffer);
        dumpOn(out, indent);
        return out.toString();
    }

    public void dumpOn(final PrintWriter out)
    {
        dumpOn(out, ""); // $NON-NLS-1$
    }

    public void dumpOn(final PrintWriter out, final String indent)
    {
        // The dump shows the serialized view of the handle rather than its raw fields.
        final ClassInstanceData classInstanceData = getClassInstanceData();
        if (classInstanceData == null)
        {
            out.print("null"); // $NON-NLS-1$
        }
        else
        {
            classInstanceData.dumpOn(out, indent);
        }
    }

    static final void releasedInstrumentedClassInstanceHandle
        (final ClassInstanceHandle handle, final InstrumentedClassInstanceHandle instrumentedClassInstanceHandle)
    {
        trace.log(TraceLevel.DEBUG,handle,"releasedInstrumentedClassInstanceHandle",instrumentedClassInstanceHandle);
    }

    static final void releasedClassInstanceHandle(final ClassInstanceHandle handle)
    {
        trace.log(TraceLevel.DEBUG,handle,"releasedClassInstanceHandle");
    }

    /**
     * Reloads maxAge and retainAncestors from system configuration, defaulting to 10 and true. If
     * reading or logging throws, the error is logged and any values already assigned stay in
     * place. Runs once from the static initializer and again on every configuration change.
     */
    private static void configurationChanged(final SystemConfiguration systemConfiguration)
    {
        try
        {
            maxAge = systemConfiguration.getInteger
                ("indepth.j2ee.runtime.classInstanceHandle.maxAge",
                 DEFAULT_MAX_AGE);
            retainAncestors = systemConfiguration.getBoolean
                ("indepth.j2ee.runtime.classInstanceHandle.retainAncestors",
                 DEFAULT_RETAIN_ANCESTORS);

            trace.log
                (TraceLevel.DEBUG, "indepth.j2ee.runtime.classInstanceHandle.maxAge",
                 new Integer(maxAge));
            trace.log
                (TraceLevel.DEBUG, "indepth.j2ee.runtime.classInstanceHandle.retainAncestors",
                 new Boolean(retainAncestors));
        }
        catch (final Throwable unexpected)
        {
            trace.log(TraceLevel.ERROR, "unexpected", unexpected); // $NON-NLS-1$
        }
    }
    
    
    /** Pattern matching for annotations. */
    public boolean hasClassRuntimeVisibleAnnotation( Pattern annotationPattern )
    {
        // Returns false when the class has no recorded annotations or no pattern is given;
        // otherwise the result comes from Pattern.matchesOneOf with true as its second argument.
        if ( classRuntimeVisibleAnnotations == null )
        {
            return false;
        }
        
        if ( annotationPattern == null )
        {
            return false;
        }
        
        return annotationPattern.matchesOneOf(classRuntimeVisibleAnnotations,true);
    }

    /** Pattern matching for annotations. */
    public boolean hasMethodRuntimeVisibleAnnotation( int methodIndex, Pattern annotationPattern )
    {
        // methodIndex indexes the annotation array as it was filled in the constructor, by
        // byte-code method position.
        if ( methodRuntimeVisibleAnnotations == null )
        {
            return false;
        }
        
        if ( methodRuntimeVisibleAnnotations[methodIndex] == null )
        {
            return false;
        }
        
        if ( annotationPattern == null )
        {
            return false;
        }

        return annotationPattern.matchesOneOf(methodRuntimeVisibleAnnotations[methodIndex],true);
    }
    
    /** Annotations of the class, or null. */
    public String [] getClassRuntimeVisibleAnnotations()
    {
        return classRuntimeVisibleAnnotations;
    }

    /** Annotations of the given method, or null. */
    public String [] getMethodRuntimeVisibleAnnotations( int methodIndex )
    {
        if ( methodRuntimeVisibleAnnotations == null )
        {
            return null;
        }
        
        return methodRuntimeVisibleAnnotations[methodIndex];
    }
    
    /** Checks whether the class inherits an annotation from any of its superclasses or interfaces. */
    public boolean inheritsClassRuntimeVisibleAnnotation( Pattern annotation )
    {
        // Searches depth-first: the class's own annotations, then the whole superclass chain, then
        // each interface's hierarchy, returning at the first match.
        if ( hasClassRuntimeVisibleAnnotation(annotation) )
        {
            return true;
        }
        
        if ( getSuperclass() != null
                && getSuperclass().inheritsClassRuntimeVisibleAnnotation(annotation) )
        {
            return true;
        }
        
        for ( Iterator itr = getInterfaces().iterator(); itr.hasNext(); )
        {
            final ClassInstanceHandle interfaceHandle = (ClassInstanceHandle) itr.next();
            if ( interfaceHandle.inheritsClassRuntimeVisibleAnnotation(annotation) )
            {
                return true;
            }
        }
        
        return false;
    }
    
    
    public void setClassLoaderHandle( ClassLoaderHandle classLoaderHandle )
    {
        // Set only through this method; neither the constructors nor SerialData fill it in.
        this.classLoaderHandle = classLoaderHandle;
    }
    
    public ClassLoaderHandle getClassLoaderHandle()
    {
        return this.classLoaderHandle;
    }
    
    
    
    // ---------------------------------------------------------------------
    private final int hashCode; // Digest hash code provided for convenience.

    /**
     * Owns the shared method names and signatures that the indices in methodShorts refer to.
     */
    private final ClassHandle classHandle;
    private ClassLoaderHandle classLoaderHandle;
    
    private String[] classRuntimeVisibleAnnotations = null;
    private String[][] methodRuntimeVisibleAnnotations = null;

    private final int modifiers;
    private final ClassInstanceHandle superclass;
    private final ClassInstanceHandle[] interfaces;
    private final transient List interfaceList;

    /**
     * Byte length as reported by the byte code. It travels in SerialData but is not part of
     * writeClassInstanceData.
     */
    private final int length;

    // Number of methods, excluding compiler-generated ones.
    private final int methodCount;

    // length methodCount*METHOD_SHORTS_LENGTH.
    // Per method, in the following order:
    //
    //   METHOD_SHORT_METHOD_IN_CLASS_HANDLE -- index of the method in ClassHandle.
    //   METHOD_SHORT_MODIFIERS -- reflection modifiers plus extended modifiers.
    private final short[] methodShorts;
    /**
     * Offsets within each method's two-short group in methodShorts.
     */
    private final static int METHOD_SHORT_METHOD_IN_CLASS_HANDLE = 0;
    private final static int METHOD_SHORT_MODIFIERS = 1; // Modifiers in reflection format.
    private final static int METHOD_SHORTS_LENGTH = 2;

    /**
     * Purge states are set by prepareToPurge and retain, and cleared again by purge.
     */
    private final static int PURGE_UNDETERMINED = 0; // Not yet determined.
    private final static int PURGE_AGE = 1; // Candidate for age-based purging.
    private final static int PURGE_RETAIN = 2; // Retained, not to be purged.

    // Open-addressing hash table of method indices offset by 1,
    // keyed by the method's index in ClassHandle.
    private final short[] methodHashTable;

    private InstrumentedClassInstanceHandle instrumentedClassInstanceHandle;

    // Number of purge periods this handle has gone unused.
    private int age;

    // One of the PURGE_ constants.
    private int purge = PURGE_UNDETERMINED;

    /**
     * Defaults used by configurationChanged when no setting is present.
     */
    private static int DEFAULT_MAX_AGE = 10;
    private static int maxAge = DEFAULT_MAX_AGE;

    private static boolean DEFAULT_RETAIN_ANCESTORS = true;
    private static boolean retainAncestors = DEFAULT_RETAIN_ANCESTORS;

    /**
     * Both extended bits sit above the 14 bits that getModifiers keeps and still fit in a short.
     */
    private final static int EXT_SYNTHETIC = 1 << 14;
    // Synthetic method that calls a native method of the same class.
    private final static int EXT_SYNTHETIC_NATIVE_CALLER = 1 << 15;

    private final static Trace trace = Trace.getInstance(ClassInstanceHandle.class);
    private static final long serialVersionUID = 1L;

    /**
     * Registers for configuration changes, then loads the settings once so maxAge and
     * retainAncestors are set before any purge cycle runs.
     */
    static
    {
        final SystemConfiguration systemConfiguration = SystemConfiguration.getInstance();

        systemConfiguration.addConfigurationListener
            (new ConfigurationListener()
                {
                    public void configurationChanged(final Configuration configuration)
                    {
                        ClassInstanceHandle.configurationChanged(SystemConfiguration.getInstance());
                    }
                });

        configurationChanged(systemConfiguration);
    }

    // --------------------------------------------------------------------------------------

    static class SerialData implements Externalizable
    {
        private static final long serialVersionUID = 1L;

        /**
         * True when this object stands in for a handle through writeReplace, in which case
         * readResolve swaps it back; when false, readResolve keeps this SerialData itself.
         */
        private boolean replacement;

        private int hashCode;
        private transient ClassHandle classHandle;
        private String className;
        private int modifiers;
        private ClassInstanceHandle superclass;
        private ClassInstanceHandle[] interfaces;

        private int length;

        private int methodCount;
        /**
         * On the writing side it holds indices in the sender's ClassHandle, which readExternal
         * replaces with indices in the receiver's ClassHandle.
         */
        private short[] methodShorts;

        private InstrumentedClassInstanceHandle.SerialData instrumentedClassInstanceHandle;

        /** For externalization. */
        public SerialData()
        {
        }

        /**
         * The instrumented handle is captured only when one is attached; otherwise that field
         * stays null and is written as a null object.
         */
        SerialData(final ClassInstanceHandle classInstanceHandle, final boolean replacement)
        {
            this.replacement = replacement;
            this.hashCode = classInstanceHandle.hashCode;
            this.classHandle = classInstanceHandle.classHandle;

            this.className = classInstanceHandle.getClassName();

            this.modifiers = classInstanceHandle.modifiers;

            this.superclass = classInstanceHandle.superclass;
            this.interfaces = classInstanceHandle.interfaces;

            this.length = classInstanceHandle.length;

            this.methodCount = classInstanceHandle.methodCount;
            this.methodShorts = classInstanceHandle.methodShorts;

            if (classInstanceHandle.instrumentedClassInstanceHandle != null)
            {
                this.instrumentedClassInstanceHandle =
                    new InstrumentedClassInstanceHandle.SerialData
                        (classInstanceHandle.instrumentedClassInstanceHandle, this, false);
            }
        }

        /**
         * Asks the ClassHandle to turn this data back into a handle, which may create one through
         * the deserializing constructor.
         */
        public ClassInstanceHandle resolveClassInstanceHandle()
        {
            return classHandle.loadClassInstanceHandle(this);
        }

        /**
         * Fields are read in exactly the order writeExternal writes them, and the name and
         * signature trailer comes last. The ClassHandle must be resolved before that trailer is
         * read, because the trailer is used to remap each method index.
         */
        public void readExternal(final ObjectInput in)
            throws IOException, ClassNotFoundException
        {
            replacement = in.readBoolean();
            hashCode = in.readInt();
            className = in.readUTF();
            modifiers = in.readInt();

            // Ancestors were written through their own writeReplace, so they come back as handles
            // once readResolve has run.
            superclass = (ClassInstanceHandle) in.readObject();
            interfaces = (ClassInstanceHandle[]) in.readObject();

            length = in.readInt();

            methodCount = in.readInt();
            methodShorts = (short[]) in.readObject();

            instrumentedClassInstanceHandle = (InstrumentedClassInstanceHandle.SerialData) in.readObject();

            // className has to be read first, because it is the key used to find or create the
            // local ClassHandle.
            classHandle = HandleManager.getInstance().getClassHandle(className, true);

            // Method indices are local to the ClassHandle, so remap them by name and signature.
            for (int method=0, methodShortOffset=0;
                 method<methodCount;
                 ++method, methodShortOffset+=METHOD_SHORTS_LENGTH)
            {
                final String methodName = in.readUTF();
                final String signature = in.readUTF();

                final int methodInClassHandle = classHandle.getMethod(methodName, signature, true);

                // Only the index slot is rewritten; the modifiers slot keeps the value read with
                // the array.
                methodShorts[METHOD_SHORT_METHOD_IN_CLASS_HANDLE + methodShortOffset] = (short) methodInClassHandle;
            }
        }

        private Object readResolve()
            throws ObjectStreamException
        {
            if (!replacement)
            {
                return this;
            }

            return resolveClassInstanceHandle();
        }

        /**
         * Writes the fixed fields, then one name and signature pair per method, so the reader can
         * rebuild indices that are local to its own ClassHandle.
         */
        public void writeExternal(final ObjectOutput out)
            throws IOException
        {
            out.writeBoolean(replacement);
            out.writeInt(hashCode);
            out.writeUTF(className);
            out.writeInt(modifiers);

            out.writeObject(superclass);
            out.writeObject(interfaces);

            out.writeInt(length);

            out.writeInt(methodCount);
            out.writeObject(methodShorts);

            out.writeObject(instrumentedClassInstanceHandle);

            for (int method=0, methodShortOffset=0;
                 method<methodCount;
                 ++method, methodShortOffset+=METHOD_SHORTS_LENGTH)
            {
                // Masked to undo the short cast before looking up the name and signature.
                final int methodInClassHandle = methodShorts[METHOD_SHORT_METHOD_IN_CLASS_HANDLE + methodShortOffset] & 0xFFFF;
                final String methodName = classHandle.getMethodName(methodInClassHandle);
                final String signature = classHandle.getSignature(methodInClassHandle);
                out.writeUTF(methodName);
                out.writeUTF(signature);
            }
        }

        public int hashCode()
        {
            // Returns the digest hash of the handle it was taken from.
            return hashCode;
        }
    }

}
