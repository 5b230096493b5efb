package com.sydalia.javaperf.runtime;

import com.sydalia.javaperf.util.StringBufferWriter;

import java.io.ObjectStreamException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 *  An enumerator whose values represent the different types of callee accumulators that 
 *  may be associated with a method.
 */
public final class CalleeAccumulatorType implements Serializable
{
   /** The serial version UID. */
   private static final long serialVersionUID = 1L;


   /**
    *  An enumerator value representing the type of a callee accumulator that serves to count 
    *  the number of times that a method has been invoked.
    */
   public static final CalleeAccumulatorType INVOCATION_COUNT = 
      new CalleeAccumulatorType("INVOCATION_COUNT", 0);

   /**
    *  An enumerator value representing the type of a callee accumulator that serves to 
    *  accumulate, and count the number of, execution-time counter measurements of a method.
    */
   public static final CalleeAccumulatorType EXECUTION_TIME =
      new CalleeAccumulatorType("EXECUTION_TIME", 1);

   /**
    *  An enumerator value representing the type of a callee accumulator that serves to 
    *  accumulate, and count the number of, data-collection-time counter measurements of 
    *  a method.
    */
   public static final CalleeAccumulatorType DATA_COLLECTION_TIME =
      new CalleeAccumulatorType("DATA_COLLECTION_TIME", 2);

   /**
    *  An enumerator value representing the type of a callee accumulator that serves to count 
    *  the number of method-attachable counter measurements that have been recorded for a method. 
    *  These measurements are also accumulated within the method's data-collection-time 
    *  callee accumulator.
    */
   public static final CalleeAccumulatorType DATA_COLLECTION_COUNT =
      new CalleeAccumulatorType("DATA_COLLECTION_COUNT", 3);


   /**
    *  Returns a list containing the {@link CalleeAccumulatorType} associated
    *  with all of the callee-accumulator types supported by this virtual machine.
    *  Each callee-accumulator type is used to collect and measure data on a 
    *  per-called-method basis. 
    *
    *  @return A list containing all of the callee-accumulator types supported
    *          by this virtual machine.
    */
   public static List getValues()
   {
      // The returned list is unmodifiable, so callers cannot add or remove types; its order
      // matches the index of each value.
      return values;
   }



   private CalleeAccumulatorType(String name, int index)
   {
      this.name = name;
      this.index = index;
   }

   /**
    * Deserialization builds a fresh object, so this maps it back onto the shared constant whose
    * index matches, keeping identity comparison with == valid.
    */
   private Object readResolve() throws ObjectStreamException
   {
      int index = values.indexOf(this);
      if (index >= 0)
      {
         return values.get(index);
      }
      // A stream value whose index matches no constant is kept as its own instance rather than
      // rejected.
      return this;
   }

   /**
    * The index is unique per value, so it serves directly as a hash code consistent with equals.
    */
   public int hashCode()
   {
      return index;
   }

   public boolean equals(Object that)
   {
      if (that instanceof CalleeAccumulatorType)
      {
         return equals((CalleeAccumulatorType)that);
      }
      else // if that is not a CalleeAccumulatorType
      {
         return super.equals(that);
      }
   }

   public boolean equals(CalleeAccumulatorType that)
   {
      if (that == this)
      {
         return true;
      }
      if (that == null)
      {
         return false;
      }
      // Equality rests on index alone, so two values with the same index but different names
      // compare equal.
      return index == that.index;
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

   public void dumpOn(PrintWriter out, String indent)
   {
      out.print(name);
   }



   public final String name;
   public final int index;
   /**
    * This is declared after the constants, so static initialization has already built them by the
    * time the list is filled; moving it above them would fill the list with nulls.
    */
   private static final List values = Collections.unmodifiableList(Arrays.asList
   (
      new Object[] 
      {
         INVOCATION_COUNT,
         EXECUTION_TIME,
         DATA_COLLECTION_TIME,
         DATA_COLLECTION_COUNT
      }
   )); 
}
