package com.sydalia.javaperf.runtime;

import com.sydalia.javaperf.util.StringBufferWriter;

import java.io.ObjectStreamException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 *  An enumerator whose values represent the different types of callee conditionals that 
 *  may be instrumented in a method.
 */
public final class CalleeConditionalType implements Serializable
{
   /** The serial version UID. */
   private static final long serialVersionUID = 1L;


   /**
    *  An enumerator value representing the type of a callee conditional that toggles the dynamic 
    *  enabling of the correlation of data collected by a callee away from the invocation instances 
    *  of that callee.
    */
   public static final CalleeConditionalType CORRELATION = 
      new CalleeConditionalType("CORRELATION", 0);

   /**
    *  An enumerator value representing the type of a callee conditional that toggles the dynamic 
    *  execution-timed logging (accumulation) of the results of calling a callee method.
    */
   public static final CalleeConditionalType LOGGING = 
      new CalleeConditionalType("LOGGING", 1);


   /**
    *  Returns a list containing the {@link CalleeConditionalType} associated
    *  with all of the callee-conditional types supported by this virtual machine.
    *  Each callee-conditional type is used to control the instrumentation and logging 
    *  of data collection on a per-called-method basis. 
    *
    *  @return A list containing all of the instrumented-conditional types supported
    *          by this virtual machine.
    */
   public static List getValues()
   {
      return values;
   }



   private CalleeConditionalType(String name, int index)
   {
      this.name = name;
      this.index = index;
   }

   /**
    * Deserialization builds a new object; this swaps it for the matching shared constant so ==
    * comparisons keep working.
    */
   private Object readResolve() throws ObjectStreamException
   {
      int index = values.indexOf(this);
      if (index >= 0)
      {
         return values.get(index);
      }
      // An index that matches no known type is returned as is, not rejected.
      return this;
   }

   public int hashCode()
   {
      // Each index is unique, so returning it keeps the hash code consistent with equals.
      return index;
   }

   public boolean equals(Object that)
   {
      if (that instanceof CalleeConditionalType)
      {
         return equals((CalleeConditionalType)that);
      }
      else // if that is not a CalleeConditionalType
      {
         return super.equals(that);
      }
   }

   public boolean equals(CalleeConditionalType that)
   {
      if (that == this)
      {
         return true;
      }
      if (that == null)
      {
         return false;
      }
      // Only the index decides equality; the name plays no part.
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
    * Must stay below the constants: static fields initialize in textual order, and an earlier list
    * would hold nulls.
    */
   private static final List values = Collections.unmodifiableList(Arrays.asList
   (
      new Object[] 
      {
         CORRELATION,
         LOGGING
      }
   )); 
}
