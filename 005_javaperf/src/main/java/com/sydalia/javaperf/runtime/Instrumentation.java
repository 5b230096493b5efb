/*
 * Abstract base for externalizable instrumentation records, each named by an InstrumentationType
 * that sets its hash code and sort order. Subclasses supply the type and the readExternal and
 * writeExternal bodies; the two-argument readExternal stores a format version before delegating,
 * so a subclass can read it through getVersion. Text output goes through dumpOn in three steps,
 * type name, a details hook and an optional qualified method, with parallel overloads that take
 * either a class instance handle or class instance data; every toString variant routes into a
 * StringBufferWriter.
 */
package com.sydalia.javaperf.runtime;

import com.sydalia.javaperf.util.StringBufferWriter;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PrintWriter;

public abstract class Instrumentation implements Externalizable, Comparable
{
  private static final long serialVersionUID = 1L;

  protected Instrumentation()
  {
  }

  public int getVersion()
  {
    return version;
  }

  public abstract void readExternal(ObjectInput in) throws IOException, ClassNotFoundException;

  /**
   * The version is set before delegating, so the subclass's readExternal can branch on getVersion.
   */
  public void readExternal(ObjectInput in, int version) throws IOException, ClassNotFoundException
  {
    this.version = version;
    readExternal(in);
  }

  public abstract void writeExternal(ObjectOutput out) throws IOException;
  
  /**
   * All records of the same type share a hash, which equals allows because equality here is
   * identity.
   */
  public int hashCode()
  {
    return getInstrumentationType().index;
  }
  
  public boolean equals(Object that)
  {
    if (this == that)
      return true;
    // Only reached when the references differ, where Object.equals is identity too, so distinct
    // records are never equal.
    return super.equals(that);
  }

  /**
   * Other Instrumentation objects use type order; null sorts before this object (result 1), and
   * other objects are ordered by class name.
   */
  public int compareTo(Object that)
  {
    if (that instanceof Instrumentation)
      return compareTo((Instrumentation)that);
    if (that == this)
      return 0;
    if (that == null)
      return 1;
    return getClass().getName().compareTo(that.getClass().getName());
  }

  /**
   * Orders by type alone, so two distinct records of the same type compare as 0.
   */
  public int compareTo(Instrumentation that)
  {
    if (that == this)
      return 0;
    if (that == null)
      return 1;
    return getInstrumentationType().compareTo(that.getInstrumentationType());
  }

  public abstract InstrumentationType getInstrumentationType();
  
  public String toString()
  {
    StringBufferWriter out = new StringBufferWriter();
    // The cast picks the handle overload; with details false and index -1 the qualified method is
    // left out, so the output is the type name plus whatever the details hook prints.
    dumpOn((InstrumentedClassInstanceHandle)null, -1, out, "", false);
    return out.toString();
  }

  public String toString(InstrumentedClassInstanceHandle handle, int index, boolean details)
  {
    StringBufferWriter out = new StringBufferWriter();
    dumpOn(handle, index, out, "", details);
    return out.toString();
  }
  
  public String toString(InstrumentedClassInstanceHandle handle,
                         int index,
                         StringBuffer buffer,
                         String indent,
                         boolean details)
  {
    StringBufferWriter out = new StringBufferWriter(buffer);
    dumpOn(handle, index, out, indent, details);
    return out.toString();
  }
    
  public String toString(InstrumentedClassInstanceData data, int index, boolean details)
  {
    StringBufferWriter out = new StringBufferWriter();
    dumpOn(data, index, out, "", details);
    return out.toString();
  }
  
  public String toString(InstrumentedClassInstanceData data,
                         int index,
                         StringBuffer buffer,
                         String indent,
                         boolean details)
  {
    StringBufferWriter out = new StringBufferWriter(buffer);
    dumpOn(data, index, out, indent, details);
    return out.toString();
  }

  public void dumpOn(InstrumentedClassInstanceHandle handle, int index, PrintWriter out, boolean details)
  {
    dumpOn(handle, index, out, "", details);
  }
  
  /**
   * Type first, then the subclass hook, then the optional ", class.method" suffix; a subclass
   * changes the middle part by overriding dumpDetailsOn.
   */
  public void dumpOn(InstrumentedClassInstanceHandle handle, int index, PrintWriter out, String indent, boolean details)
  {
    dumpTypeOn(handle, index, out, indent, details);
    dumpDetailsOn(handle, index, out, indent, details);
    dumpQualifiedMethodOn(handle, index, out, indent, details);
  }
  
  protected void dumpTypeOn(InstrumentedClassInstanceHandle data, int index, PrintWriter out, String indent, boolean details)
  {
    // A null type prints "<unknown>" rather than failing.
    InstrumentationType type = getInstrumentationType();
    if(type == null)
      out.print("<unknown>");
    else
      out.print(type.name);
  }
  
  /**
   * Empty hook for subclasses to print their own fields.
   */
  protected void dumpDetailsOn(InstrumentedClassInstanceHandle data, int index, PrintWriter out, String indent, boolean details)
  {
  }
  
  /**
   * Only with details set and a non-null handle; index picks the method, so class A, method run
   * and signature ()V print as ", A.run()V".
   */
  protected void dumpQualifiedMethodOn(InstrumentedClassInstanceHandle data, int index, PrintWriter out, String indent, boolean details)
  {
    if (details && data != null)
    {
      out.print(", ");
      out.print(data.getClassName());
      out.print(".");
      out.print(data.getMethodName(index));
      out.print(data.getSignature(index));
    }
  }
          
  public void dumpOn(InstrumentedClassInstanceData data, int index, PrintWriter out, boolean details)
  {
    dumpOn(data, index, out, "", details);
  }
  
  /**
   * Same three-step output as the handle overload, taking its names from instance data.
   */
  public void dumpOn(InstrumentedClassInstanceData data, int index, PrintWriter out, String indent, boolean details)
  {
    dumpTypeOn(data, index, out, indent, details);
    dumpDetailsOn(data, index, out, indent, details);
    dumpQualifiedMethodOn(data, index, out, indent, details);
  }
  
  protected void dumpTypeOn(InstrumentedClassInstanceData data, int index, PrintWriter out, String indent, boolean details)
  {
    InstrumentationType type = getInstrumentationType();
    if(type == null)
      out.print("<unknown>");
    else
      out.print(type.name);
  }
  
  protected void dumpDetailsOn(InstrumentedClassInstanceData data, int index, PrintWriter out, String indent, boolean details)
  {
  }
  
  /**
   * Same rule as the handle version: nothing is printed unless details is set and data is
   * non-null.
   */
  protected void dumpQualifiedMethodOn(InstrumentedClassInstanceData data, int index, PrintWriter out, String indent, boolean details)
  {
    if (details && data != null)
    { 
      out.print(", ");
      out.print(data.getClassName());
      out.print(".");
      out.print(data.getMethodName(index));
      out.print(data.getSignature(index));
    }
  }
  
  /**
   * Stays 0 unless set through the two-argument readExternal.
   */
  protected int version;
}
