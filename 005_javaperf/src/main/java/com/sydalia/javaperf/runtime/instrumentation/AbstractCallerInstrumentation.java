/*
 * Holds the index of a called method for instrumentations that describe a call, in the field
 * callee, which stays -1 until a constructor or readExternal sets it. The index is written as a
 * single int when externalized, and it takes part in hashing, equality and ordering together with
 * the type that subclasses report through getInstrumentationType. The two dumpDetailsOn overloads
 * print the callee in one of three forms: as a placeholder text, as a "<callee #N>" number, or as
 * a class name, method name and signature looked up by (method, callee) through the given handle
 * or data object.
 */
package com.sydalia.javaperf.runtime.instrumentation;

import com.sydalia.javaperf.runtime.Instrumentation;
import com.sydalia.javaperf.runtime.InstrumentationType;
import com.sydalia.javaperf.runtime.InstrumentedClassInstanceData;
import com.sydalia.javaperf.runtime.InstrumentedClassInstanceHandle;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PrintWriter;

/**
 * Abstract base class for the Caller* class of {@link Instrumentation}'s.
 */
abstract class AbstractCallerInstrumentation
  extends Instrumentation
{
  private static final long serialVersionUID = 1L;
  
  /**
   * -1 marks a callee that was never set, and the dump methods print getInvalidCallee() for any
   * negative value.
   */
  protected int callee = -1;
  
  /**
   * Default constructor used by subclasses.
   */
  protected AbstractCallerInstrumentation()
  {
    super();
  }
  
  /**
   * Constructor.
   * @param callee The index of the methoddef that is being called.
   */
  protected AbstractCallerInstrumentation(int callee)
  {
    this.callee = callee;
  }
  
  public void readExternal(ObjectInput input)
      throws IOException, ClassNotFoundException
  {
    callee = input.readInt();
  }

  public void writeExternal(ObjectOutput output)
      throws IOException
  {
    output.writeInt(callee);
  }

  public int hashCode()
  {
    // The callee is shifted left 8 bits before it is XORed into the base hash, so the low byte of
    // that hash is left unchanged. For example, callee 3 XORs in 0x300 (768).
    return super.hashCode() ^ (callee << 8);
  }

  public boolean equals(Object that)
  {
    if (that == this)
      return true;
    
    if (that instanceof AbstractCallerInstrumentation)
      return equals((AbstractCallerInstrumentation) that);

    return super.equals(that);
  }

  public boolean equals(AbstractCallerInstrumentation that)
  {
    if (that == this)
      return true;
    
    if (that == null)
      return false;

    InstrumentationType type1 = getInstrumentationType();
    InstrumentationType type2 = that.getInstrumentationType();

    // The types count as equal when both references are the same object, which covers both being
    // null, or when type1 is non-null and equals type2.
    if (type1 != type2 && (type1 == null || !type1.equals(type2)))
      return false;

    return callee == that.callee;
  }
  
  public int compareTo(Object that)
  {
    if (that instanceof AbstractCallerInstrumentation)
      return compareTo((AbstractCallerInstrumentation) that);
    
    return super.compareTo(that);
  }
  
  public int compareTo(AbstractCallerInstrumentation that)
  {
    if (that == this)
      return 0;
    
    if (that == null)
      return 1;
    
    InstrumentationType type1 = getInstrumentationType();
    InstrumentationType type2 = that.getInstrumentationType();

    if (type1 == null)
      return type2 == null 
          ? 0 
          : type2.index;

    // Ordering is by instrumentation type first, and the callee index only breaks ties within one
    // type.
    int cmp = type1.compareTo(type2);
    
    if (cmp != 0)
      return cmp;

    // Callee -1 compared with callee 5 gives -6, so an unset callee sorts before any set one.
    return callee - that.callee;
  }
  
  public int getCallee()
  {
    return callee;
  }

  protected void dumpDetailsOn(InstrumentedClassInstanceHandle handle,
      int method, PrintWriter output, String indent, boolean old)
  {
    // When old is false the output is wrapped as " (...)". When old is true, only a ", " separator
    // is printed, and only if a handle exists.
    if (!old)
      output.print(" (");
    else if (handle != null)
      output.print(", ");
    
    if (callee < 0)
      output.print(getInvalidCallee());
    else if (!old && (handle == null || method < 0)) {
      output.print("<callee #");
      output.print(callee);
      output.print(">");
    }
    else if (handle != null) {
      output.print(handle.getClassName(method, callee));
      output.print(".");
      output.print(handle.getMethodName(method, callee));
      output.print(handle.getSignature(method, callee));
    }
    
    if (!old)
      output.print(")");
  }

  protected void dumpDetailsOn(InstrumentedClassInstanceData data, int method,
      PrintWriter output, String indent, boolean old)
  {
    if (!old)
      output.print(" (");
    else if (data != null)
      output.print(", ");
    
    if (callee < 0)
      output.print(getInvalidCallee());
    else if (!old && (data == null || method < 0)) {
      output.print("<callee #");
      output.print(callee);
      output.print(">");
    }
    else if (data != null) {
      output.print(data.getClassName(method, callee));
      output.print(".");
      output.print(data.getMethodName(method, callee));
      output.print(data.getSignature(method, callee));
    }
    
    if (!old)
      output.print(")");
  }
  
  /**
   * Subclasses can override this to print something else for a negative callee.
   */
  protected String getInvalidCallee()
  {
    return "<invalid>";
  }
}
