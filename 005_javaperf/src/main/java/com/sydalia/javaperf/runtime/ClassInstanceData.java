/*
 * Holds a snapshot of one class: its name, hash code, modifiers, superclass and interface chain,
 * each method's name, signature and packed modifier bits, and any instrumented-class data. It is
 * built either from a ClassInstanceHandle or by reading a fixed field order from an
 * ObjectInputStream. Superclass and interface entries are themselves ClassInstanceData objects, so
 * a snapshot forms a tree that the dump methods walk recursively. Per-method data lives in flat
 * arrays indexed by method number, and the same index is passed to InstrumentedClassInstanceData
 * when the instrumented values are printed.
 */
package com.sydalia.javaperf.runtime;

import com.sydalia.javaperf.util.StringBufferWriter;
import com.sydalia.javaperf.util.StringUtilities;
import com.sydalia.javaperf.util.Utilities;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 *  An instance of the class <code>ClassInstanceData</code> stores the known information about 
 *  a single class: its name, hash code, modifiers, superclass, interfaces and methods, 
 *  together with its instrumented-class data, if any.
 */
public final class ClassInstanceData implements Serializable
{
   private static final long serialVersionUID = 1L;



   /**
    * Extended method flags sit in the upper 16 bits of each packed modifier word, above the
    * standard Java modifier bits kept in the lower 16.
    */
   private static final int EXT_SYNTHETIC = 0x00010000;
   private static final int EXT_SYNTHETIC_NATIVE_CALLER = 0x00020000;

   /**
    * Each method takes METHOD_OBJECTS_LENGTH (2) consecutive slots in methodObjects: the name,
    * then the signature. For method 3 the name is at index 6 and the signature at 7.
    */
   private static final int METHOD_OBJECT_METHOD_NAME = 0;
   private static final int METHOD_OBJECT_SIGNATURE = 1;
   private static final int METHOD_OBJECTS_LENGTH = (1 + METHOD_OBJECT_SIGNATURE);

   /**
    * Each method takes one int in methodInts, holding the standard and extended modifiers OR'ed
    * together.
    */
   private static final int METHOD_INT_MODIFIERS = 0;
   private static final int METHOD_INTS_LENGTH = (1 + METHOD_INT_MODIFIERS);



   private final int hashCode;
   private final String className;

   private final int modifiers;
   private final ClassInstanceData superclass;
   private final ClassInstanceData[] interfaces;
   /**
    * Transient and built lazily by getInterfaces, so it starts out null after Java deserialization
    * and is rebuilt on first use.
    */
   private transient List interfaceList;

   private final int methodCount;
   private final Object[] methodObjects;
   private final int[] methodInts;

   private final InstrumentedClassInstanceData instrumentedClassInstanceData;



   /**
    * Copies everything from the handle at once. Superclass and interface handles are converted
    * through getClassInstanceData, so a null superclass handle becomes a null superclass.
    */
   ClassInstanceData(ClassInstanceHandle classInstanceHandle)
   {
      hashCode = classInstanceHandle.hashCode();
      className = classInstanceHandle.getClassName();

      modifiers = classInstanceHandle.getModifiers();
      superclass = getClassInstanceData(classInstanceHandle.getSuperclass());

      List interfaces = classInstanceHandle.getInterfaces();
      int interfaceCount = interfaces.size();
      this.interfaces = new ClassInstanceData[interfaceCount];
      for (int i = 0; i < interfaceCount; i++)
      {
         this.interfaces[i] = getClassInstanceData((ClassInstanceHandle)interfaces.get(i));
      }

      methodCount = classInstanceHandle.getMethodCount();
      methodObjects = new Object[(METHOD_OBJECTS_LENGTH * methodCount)];
      methodInts = new int[(METHOD_INTS_LENGTH * methodCount)];
      int methodObjectOffset = 0;
      int methodIntOffset = 0;
      for (int imethod = 0; imethod < methodCount; imethod++)
      {
         methodObjects[METHOD_OBJECT_METHOD_NAME + methodObjectOffset] = 
            classInstanceHandle.getMethodName(imethod);
         methodObjects[METHOD_OBJECT_SIGNATURE + methodObjectOffset] = 
            classInstanceHandle.getSignature(imethod);
         methodObjectOffset += METHOD_OBJECTS_LENGTH;

         // Standard and extended modifiers are merged into one int, and getModifiers(int) and
         // getExtendedModifiers(int) split them apart again with masks.
         methodInts[METHOD_INT_MODIFIERS + methodIntOffset] = 
            classInstanceHandle.getModifiers(imethod) |
            classInstanceHandle.getExtendedModifiers(imethod);
         methodIntOffset += METHOD_INTS_LENGTH;
      }

      // The instrumented data is built last, after every method slot is filled, and it receives
      // this object as an argument.
      InstrumentedClassInstanceHandle instrumentedClassInstanceHandle = 
         classInstanceHandle.getInstrumentedClassInstanceHandle();
      if (instrumentedClassInstanceHandle != null)
      {
         instrumentedClassInstanceData = 
            instrumentedClassInstanceHandle.getInstrumentedClassInstanceData(this);
      }
      else
      {
         instrumentedClassInstanceData = null;
      }
   }

   private static ClassInstanceData getClassInstanceData(ClassInstanceHandle classInstanceHandle)
   {
      if (classInstanceHandle == null)
      {
         return null;
      }
      else
      {
         return classInstanceHandle.getClassInstanceData();
      }
   }



   /**
    * Reads the fields in a fixed order: class name, hash code, modifiers, a superclass-present
    * flag followed by a recursively read superclass, the interface count with a presence flag and
    * recursive read for each interface, the method count with name, signature and packed modifiers
    * per method, and finally an instrumented flag. The writer must emit exactly this order, or
    * every later read is misaligned.
    */
   public ClassInstanceData(ObjectInputStream in) throws IOException, ClassNotFoundException
   {
      /*
       *  Read the class and method data.
       */
      className = in.readUTF();
      hashCode = in.readInt();

      modifiers = in.readInt();
      boolean superclassExists = in.readBoolean();
      // The superclass is read inline by a recursive call, so its whole chain is read before this
      // class's interfaces.
      superclass = (superclassExists ? new ClassInstanceData(in) : null);
      int interfaceCount = in.readInt();
      interfaces = new ClassInstanceData[interfaceCount];
      for (int i = 0; i < interfaceCount; i++)
      {
         boolean interfaceExists = in.readBoolean();
         interfaces[i] = (interfaceExists ? new ClassInstanceData(in) : null);
      }

      methodCount = in.readInt();
      methodObjects = new Object[(METHOD_OBJECTS_LENGTH * methodCount)];
      methodInts = new int[(METHOD_INTS_LENGTH * methodCount)];
      int methodObjectOffset = 0;
      int methodIntOffset = 0;
      for (int imethod = 0; imethod < methodCount; imethod++)
      {
         methodObjects[METHOD_OBJECT_METHOD_NAME + methodObjectOffset] = in.readUTF();
         methodObjects[METHOD_OBJECT_SIGNATURE + methodObjectOffset] = in.readUTF();
         methodObjectOffset += METHOD_OBJECTS_LENGTH;

         methodInts[METHOD_INT_MODIFIERS + methodIntOffset] = in.readInt();
         methodIntOffset += METHOD_INTS_LENGTH;
      }



      /*
       *  Read the instrumented-class data, if any.
       */
      boolean instrumented = in.readBoolean();
      if (instrumented)
      {
         // Receives this partly built object. Every field except instrumentedClassInstanceData is
         // already set at this point.
         instrumentedClassInstanceData = new InstrumentedClassInstanceData(this, in);
      }
      else
      {
         instrumentedClassInstanceData = null;
      }
   }

   private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
   {
      in.defaultReadObject();
   }

   private void writeObject(ObjectOutputStream out) throws IOException
   {
      out.defaultWriteObject();
   }



   /**
    * Returns the stored hash code from the handle or the stream, not one computed from the fields,
    * so it agrees with equals, which compares that same value.
    */
   public int hashCode()
   {
      return hashCode;
   }

   public boolean equals(Object that)
   {
      if (that instanceof ClassInstanceData)
      {
         return equals((ClassInstanceData)that);
      }
      else // if that is not a ClassInstanceData
      {
         return super.equals(that);
      }
   }

   /**
    * Two snapshots are equal when both the stored hash code and the class name match. Modifiers,
    * methods and instrumented data are not compared.
    */
   public boolean equals(ClassInstanceData that)
   {
      if (that == this)
      {
         return true;
      }
      if (that == null)
      {
         return false;
      }
      return ((hashCode == that.hashCode) &&
              (Utilities.equals(className, that.className)));
   }



   public String getClassName()
   {
      return className;
   }

   public int getClassHashCode()
   {
      return hashCode;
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
    * The class-file ACC_SUPER flag shares bit 0x0020 with the synchronized modifier, so
    * Modifier.isSynchronized tests that bit.
    */
   public boolean isSuper()
   {
      return Modifier.isSynchronized(modifiers);
   }

   public ClassInstanceData getSuperclass()
   {
      return superclass;
   }

   /**
    * Wraps the array without copying, in a read-only list that is made once and then reused.
    */
   public List getInterfaces()
   {
      if (interfaceList == null)
      {
         interfaceList = Collections.unmodifiableList(Arrays.asList(interfaces));
      }
      return interfaceList;
   }



   public int getMethodCount()
   {
      return methodCount;
   }

   /**
    * The method index is not range-checked here. An index at or beyond getMethodCount() reaches
    * past the slots filled for the methods and fails with an array index exception.
    */
   public String getMethodName(int method)
   {
      int methodObjectOffset = (method * METHOD_OBJECTS_LENGTH);
      return (String)methodObjects[METHOD_OBJECT_METHOD_NAME + methodObjectOffset];
   }

   public String getSignature(int method)
   {
      int methodObjectOffset = (method * METHOD_OBJECTS_LENGTH);
      return (String)methodObjects[METHOD_OBJECT_SIGNATURE + methodObjectOffset];
   }

   /**
    * Keeps only the low 16 bits, the standard modifiers. For a stored word of 0x00010009 this
    * returns 0x0009, that is public static.
    */
   public int getModifiers(int method)
   {
      int methodIntOffset = (method * METHOD_INTS_LENGTH);
      return (methodInts[METHOD_INT_MODIFIERS + methodIntOffset] & 0x0000ffff);
   }

   /**
    * Keeps only the high 16 bits. For a stored word of 0x00010009 this returns 0x00010000, which
    * makes isSynthetic true.
    */
   public int getExtendedModifiers(int method)
   {
      int methodIntOffset = (method * METHOD_INTS_LENGTH);
      return (methodInts[METHOD_INT_MODIFIERS + methodIntOffset] & 0xffff0000);
   }

   public boolean isAbstract(int method)
   {
      return Modifier.isAbstract(getModifiers(method));
   }

   public boolean isFinal(int method)
   {
      return Modifier.isFinal(getModifiers(method));
   }

   public boolean isNative(int method)
   {
      return Modifier.isNative(getModifiers(method));
   }

   /**
    * Tests the bit against the extended half only, so standard modifier bits never affect the
    * result.
    */
   public boolean isSyntheticNativeCaller(int method)
   {
      return ((getExtendedModifiers(method) & EXT_SYNTHETIC_NATIVE_CALLER) == EXT_SYNTHETIC_NATIVE_CALLER);
   }

   public boolean isPrivate(int method)
   {
      return Modifier.isPrivate(getModifiers(method));
   }

   public boolean isProtected(int method)
   {
      return Modifier.isProtected(getModifiers(method));
   }

   public boolean isPublic(int method)
   {
      return Modifier.isPublic(getModifiers(method));
   }

   public boolean isStatic(int method)
   {
      return Modifier.isStatic(getModifiers(method));
   }

   public boolean isStrict(int method)
   {
      return Modifier.isStrict(getModifiers(method));
   }

   public boolean isSynchronized(int method)
   {
      return Modifier.isSynchronized(getModifiers(method));
   }

   public boolean isSynthetic(int method)
   {
      return ((getExtendedModifiers(method) & EXT_SYNTHETIC) == EXT_SYNTHETIC);
   }



   public InstrumentedClassInstanceData getInstrumentedClassInstanceData()
   {
      return instrumentedClassInstanceData;
   }



   public String toString()
   {
      StringBufferWriter out = new StringBufferWriter();
      dumpOn(out, "");
      return out.toString();
   }

   public String toString(StringBuffer stringBuffer, String indent)
   {
      StringBufferWriter out = new StringBufferWriter(stringBuffer);
      dumpOn(out, indent);
      return out.toString();
   }

   public void dumpOn(PrintWriter out)
   {
      dumpOn(out, "");
   }

   /**
    * Writes a nested, brace-delimited text block. Each nesting level adds three spaces, and the
    * method, callee and superclass blocks are indented one, two and one levels deeper than the
    * class header.
    */
   public void dumpOn(PrintWriter out, String indent)
   {
      String nindent = (indent + "   ");
      String nnindent = (nindent + "   ");
      String nnnindent = (nnindent + "   ");

      String accessFlags = Modifier.toString(modifiers);
      out.print(accessFlags);
      if (accessFlags.length() > 0)
      {
         out.print(" ");
      }
      boolean isInterface = Modifier.isInterface(modifiers);
      // Interfaces print without the word "class", because Modifier.toString already includes
      // "interface" for them.
      if (!isInterface)
      {
         out.print("class ");
      }
      out.print(getClassName());
      out.println(" {");



      /*
       *  Output the data for this class's methods.
       */
      append(nindent, "hashCode", hashCode, out);
      // These two lengths print only for instrumented classes, and an uninstrumented class shows
      // just its hash code before its methods.
      if (instrumentedClassInstanceData != null)
      {
         append(nindent, "lengthBeforeInstrumentation", 
                instrumentedClassInstanceData.getLengthBeforeInstrumentation(), out);
         append(nindent, "lengthAfterInstrumentation", 
                instrumentedClassInstanceData.getLengthAfterInstrumentation(), out);
      }
      for (int imethod = 0; imethod < methodCount; imethod++)
      {
         out.print(nindent);
         out.print("method[");
         out.print(imethod);
         out.print("] = ");
         // The synthetic flag is not a standard modifier, so Modifier.toString cannot produce it
         // and it is printed separately.
         if (isSynthetic(imethod))
         {
            out.print("synthetic ");
         }
         String modifiers = Modifier.toString(getModifiers(imethod));
         out.print(modifiers);
         if (!"".equals(modifiers))
         {
            out.print(" ");
         }
         out.print(getMethodName(imethod));
         out.print(getSignature(imethod));
         out.println(" {");
         
         if (instrumentedClassInstanceData != null)
         {
            append(nnindent, "instrumentationSet", 
                   instrumentedClassInstanceData.getInstrumentationSet(imethod), out);
            append(nnindent, "instructionCount", 
                   instrumentedClassInstanceData.getInstructionCount(imethod), out);
            append(nnindent, "branchInstructionCount", 
                   instrumentedClassInstanceData.getBranchInstructionCount(imethod), out);
            append(nnindent, "backwardBranchInstructionCount", 
                   instrumentedClassInstanceData.getBackwardBranchInstructionCount(imethod), out);
            append(nnindent, "invokeInstructionCount", 
                   instrumentedClassInstanceData.getInvokeInstructionCount(imethod), out);
            append(nnindent, "callCorrelationEnabled", 
                   instrumentedClassInstanceData.isConditionalEnabled(imethod, 
                                                                      CalleeConditionalType.CORRELATION), out);
            append(nnindent, "loggingEnabled", 
                   instrumentedClassInstanceData.isConditionalEnabled(imethod, 
                                                                      CalleeConditionalType.LOGGING), out);
            // Each accumulator prints as its current value followed by its change in parentheses,
            // for example "invocationCount = 12 (+3);".
            append(nnindent, "invocationCount", 
                   (instrumentedClassInstanceData.getAccumulator(imethod, CalleeAccumulatorType.INVOCATION_COUNT) + 
                    " (+" + instrumentedClassInstanceData.getChangeInAccumulator(imethod, CalleeAccumulatorType.INVOCATION_COUNT) + ")"), out);
            append(nnindent, "executionTime", 
                   (instrumentedClassInstanceData.getAccumulator(imethod, CalleeAccumulatorType.EXECUTION_TIME) + 
                    " (+" + instrumentedClassInstanceData.getChangeInAccumulator(imethod, CalleeAccumulatorType.EXECUTION_TIME) + ")"), out);
            append(nnindent, "dataCollectionCount", 
                   (instrumentedClassInstanceData.getAccumulator(imethod, CalleeAccumulatorType.DATA_COLLECTION_COUNT) + 
                    " (+" + instrumentedClassInstanceData.getChangeInAccumulator(imethod, CalleeAccumulatorType.DATA_COLLECTION_COUNT) + ")"), out);
            append(nnindent, "dataCollectionTime", 
                   (instrumentedClassInstanceData.getAccumulator(imethod, CalleeAccumulatorType.DATA_COLLECTION_TIME) + 
                    " (+" + instrumentedClassInstanceData.getChangeInAccumulator(imethod, CalleeAccumulatorType.DATA_COLLECTION_TIME) + ")"), out);

            // Callees are listed inside their calling method's block. Each one shows its call
            // type, converted with StringUtilities.lower, then the target class, method and
            // signature, followed by caller-side flags and accumulators.
            int calleeCount = instrumentedClassInstanceData.getCalleeCount(imethod);
            for (int icallee = 0; icallee < calleeCount; icallee++)
            {
               out.print(nnindent);
               out.print("callee[");
               out.print(icallee);
               out.print("] = ");
               out.print(StringUtilities.lower(String.valueOf(instrumentedClassInstanceData.getCallType(imethod, icallee))));
               out.print(" ");
               out.print(instrumentedClassInstanceData.getClassName(imethod, icallee));
               out.print(".");
               out.print(instrumentedClassInstanceData.getMethodName(imethod, icallee));
               out.print(instrumentedClassInstanceData.getSignature(imethod, icallee));
               out.println(" {");

               append(nnnindent, "loggingEnabled", 
                      instrumentedClassInstanceData.isConditionalEnabled(imethod, icallee, 
                                                                         CallerConditionalType.LOGGING), out);
               append(nnnindent, "invocationCount", 
                      (instrumentedClassInstanceData.getAccumulator(imethod, icallee, CallerAccumulatorType.INVOCATION_COUNT) + 
                       " (+" + instrumentedClassInstanceData.getChangeInAccumulator(imethod, icallee, CallerAccumulatorType.INVOCATION_COUNT) + ")"), out);
               append(nnnindent, "executionTime", 
                      (instrumentedClassInstanceData.getAccumulator(imethod, icallee, CallerAccumulatorType.EXECUTION_TIME) + 
                       " (+" + instrumentedClassInstanceData.getChangeInAccumulator(imethod, icallee, CallerAccumulatorType.EXECUTION_TIME) + ")"), out);
               int indirectCaller = instrumentedClassInstanceData.getIndirectCaller(imethod, icallee);
               // A negative indirect-caller value means there is none, and then the line is left
               // out.
               if (indirectCaller >= 0)
               {
                  append(nnnindent, "indirectCaller", indirectCaller, out);
               }

               out.print(nnindent);
               out.println("};");
            }
         }

         out.print(nindent);
         out.println("};");
      }



      /*
       *  Print out this class's superclass, if any.
       */
      if (superclass != null)
      {
         out.print(nindent);
         out.print("extends ");
         // Recurses up the superclass chain. The nested dump uses nindent, so its closing brace
         // lines up with the "extends" line, and the ";" after it ends the entry.
         superclass.dumpOn(out, nindent);
         out.println(";");
      }



      /*
       *  Print out this class's interfaces, if any.
       */
      int interfaceCount = (interfaces != null ? interfaces.length : 0);
      for (int i = 0; i < interfaceCount; i++)
      {
         out.print(nindent);
         out.print(isInterface ? "extends " : "implements ");
         // Interfaces of an interface are shown as "extends", and those of a class as
         // "implements".
         interfaces[i].dumpOn(out, nindent);
         out.println(";");
      }



      /*
       *  Dump the class's footer line.
       */
      out.print(indent);
      out.print("}");
   }



   /**
    * The three append overloads print one "name = value;" line. The boolean and int forms print
    * primitives directly, and the Object form uses String.valueOf, so a null value prints as
    * "null".
    */
   private void append(String indent, String name, boolean value, PrintWriter out)
   {
      out.print(indent);
      out.print(name);
      out.print(" = ");
      out.print(value);
      out.println(";");
   }

   private void append(String indent, String name, int value, PrintWriter out)
   {
      out.print(indent);
      out.print(name);
      out.print(" = ");
      out.print(value);
      out.println(";");
   }

   private void append(String indent, String name, Object value, PrintWriter out)
   {
      out.print(indent);
      out.print(name);
      out.print(" = ");
      out.print(String.valueOf(value));
      out.println(";");
   }
}
