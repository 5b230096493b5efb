package com.sydalia.javaperf.runtime;

import com.sydalia.javaperf.util.StringBufferWriter;

import java.io.ObjectStreamException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 *  An enumerator whose values represent the different types of caller accumulators that may be 
 *  associated with a method. A caller accumulator is always associated with an instrumented
 *  caller-callee pair.
 */
public final class CallerAccumulatorType implements Serializable
{
   /** The serial version UID. */
   private static final long serialVersionUID = 1L;


    /**
    *  An enumerator value representing the type of a caller accumulator that serves to count 
    *  the number of times that a method has called another specific method.
    */
   public static final CallerAccumulatorType INVOCATION_COUNT = 
      new CallerAccumulatorType("INVOCATION_COUNT", 0);

   /**
    *  An enumerator value representing the type of a caller accumulator that serves to 
    *  accumulate, and count the number of, execution-time counter measurements associated 
    *  with a caller-callee method invocation.
    */
   public static final CallerAccumulatorType EXECUTION_TIME =
      new CallerAccumulatorType("EXECUTION_TIME", 1);


   /**
    *  Returns a list containing the {@link CallerAccumulatorType} associated
    *  with all of the caller-accumulator types supported by this virtual machine.
    *  Each caller-accumulator type is used to collect and measure data on a 
    *  per-call basis. 
    *
    *  @return A list containing all of the caller-accumulator types supported
    *          by this virtual machine.
    */
   public static List getValues()
   {
      // The list is unmodifiable and ordered by index, so getValues().get(t.index) yields t.
      return values;
   }



   private CallerAccumulatorType(String name, int index)
   {
      this.name = name;
      this.index = index;
   }

   /**
    * Replaces a deserialized copy with the shared constant of equal index, so == keeps holding
    * across serialization.
    */
   private Object readResolve() throws ObjectStreamException
   {
      int index = values.indexOf(this);
      if (index >= 0)
      {
         return values.get(index);
      }
      // An unknown index falls through and the freshly read object is kept.
      return this;
   }

   public int hashCode()
   {
      // Indexes are distinct per value, so this hash agrees with the index-based equals.
      return index;
   }

   public boolean equals(Object that)
   {
      if (that instanceof CallerAccumulatorType)
      {
         return equals((CallerAccumulatorType)that);
      }
      else // if that is not a CallerAccumulatorType
      {
         return super.equals(that);
      }
   }

   public boolean equals(CallerAccumulatorType that)
   {
      if (that == this)
      {
         return true;
      }
      if (that == null)
      {
         return false;
      }
      // Names are ignored here; two values with one index are equal.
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
    * Kept after the constants so they are already built when this list is filled.
    */
   private static final List values = Collections.unmodifiableList(Arrays.asList
   (
      new Object[] 
      {
         INVOCATION_COUNT,
         EXECUTION_TIME
      }
   )); 
}
