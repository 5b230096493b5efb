package com.sydalia.javaperf.runtime;

import com.sydalia.javaperf.util.StringBufferWriter;

import java.io.ObjectStreamException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 *  An enumerator whose values represent the different types of caller conditionals that 
 *  may be instrumented in a method's callees.
 */
public final class CallerConditionalType implements Serializable
{
   /** The serial version UID. */
   private static final long serialVersionUID = 1L;


   /**
    *  An enumerator value representing the type of a caller conditional that toggles the dynamic 
    *  execution-timed logging (accumulation) of the results of calling a callee method.
    */
   public static final CallerConditionalType LOGGING = 
      new CallerConditionalType("LOGGING", 0);


   /**
    *  Returns a list containing the {@link CallerConditionalType} associated
    *  with all of the caller-conditional types supported by this virtual machine.
    *  Each caller-conditional type is used to control the instrumentation and logging 
    *  of data collection on a per-caller-method basis. 
    *
    *  @return A list containing all of the caller-conditional types supported
    *          by this virtual machine.
    */
   public static List getValues()
   {
      return values;
   }



   private CallerConditionalType(String name, int index)
   {
      this.name = name;
      this.index = index;
   }

   /**
    * Resolves a deserialized object to the single shared LOGGING constant when indexes match, so
    * == still works.
    */
   private Object readResolve() throws ObjectStreamException
   {
      int index = values.indexOf(this);
      if (index >= 0)
      {
         return values.get(index);
      }
      // If no constant has this index, the deserialized object itself is returned.
      return this;
   }

   public int hashCode()
   {
      // The index serves as the hash code, matching the index-based equality.
      return index;
   }

   public boolean equals(Object that)
   {
      if (that instanceof CallerConditionalType)
      {
         return equals((CallerConditionalType)that);
      }
      else // if that is not a CallerConditionalType
      {
         return super.equals(that);
      }
   }

   public boolean equals(CallerConditionalType that)
   {
      if (that == this)
      {
         return true;
      }
      if (that == null)
      {
         return false;
      }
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
    * Declared after LOGGING on purpose; an earlier position would put a null into the list.
    */
   private static final List values = Collections.unmodifiableList(Arrays.asList
   (
      new Object[] 
      {
         LOGGING
      }
   )); 
}
