/*
 * Records the position of a method argument, from 0 to 255, that is to be propagated. The range
 * check in the constructor keeps the value within the one byte that writeExternal writes, and
 * readExternal masks it back into 0–255. The position alone drives hashing, equality and ordering.
 * The two dumpDetailsOn overloads print it in the same way for a handle or a data object.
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
 * Instrumentation that propagates a method argument.
 * 
 * @see Instrumentation
 */
public class ArgumentPropagation
  extends Instrumentation
{
  private static final long serialVersionUID = 1L;

  private int argument;

  /**
   * Default constructor for use by the externalization mechanism.
   */
  public ArgumentPropagation()
  {
    super();
  }
  
  /**
   * Constructor.
   * @param argument Argument to propagate, from 0 to 255.
   */
  public ArgumentPropagation(int argument)
  {
    // A value outside 0–255 would be cut to its low byte by writeByte and read back as a different
    // position, so it is rejected here.
    if (argument < 0 || argument > 255)
      throw new IllegalArgumentException(Integer.toString(argument));
    
    this.argument = argument;
  }

  public void readExternal(ObjectInput input)
      throws IOException, ClassNotFoundException
  {
    // The mask turns the sign-extended byte back into 0–255. For example, 255 reads back as -1 and
    // is masked to 255.
    argument = input.readByte() & 255;
  }

  public void writeExternal(ObjectOutput output)
      throws IOException
  {
    output.writeByte(argument);
  }

  public int hashCode()
  {
    // Argument 4 XORs 0x400 into the base hash, which leaves the low byte of that hash unchanged.
    return super.hashCode() ^ (argument << 8);
  }

  public boolean equals(Object that)
  {
    if (that == this)
      return true;
    
    if (that instanceof ArgumentPropagation)
      return equals((ArgumentPropagation) that);

    return super.equals(that);
  }
  
  public boolean equals(ArgumentPropagation that)
  {
    if (that == this)
      return true;
    
    if (that == null)
      return false;
    
    return argument == that.argument;
  }
  
  public int compareTo(Object that)
  {
    if (that instanceof ArgumentPropagation)
      return compareTo((ArgumentPropagation) that);
    
    return super.compareTo(that);
  }
  
  public int compareTo(ArgumentPropagation that)
  {
    if (that == this)
      return 0;
    
    if (that == null)
      return 1;
    
    // Both values are within 0–255, so the difference stays between -255 and 255. For example, 3
    // against 10 gives -7.
    return argument - that.argument;
  }
  
  public InstrumentationType getInstrumentationType()
  {
    return InstrumentationType.ARGUMENT_PROPAGATION;
  }
  
  public final int getArgument()
  {
    return argument;
  }

  protected void dumpDetailsOn(InstrumentedClassInstanceHandle data,
      int tuple, PrintWriter output, String indent, boolean debug)
  {
    // Non-debug output is " (N)". Debug output is ", N", but only when data is non-null; otherwise
    // nothing is printed.
    if (!debug)
      output.print(" (");
    else if (data != null)
      output.print(", ");
    
    if (!debug || data != null)
      output.print(argument);
    
    if (!debug)
      output.print(")");
  }

  protected void dumpDetailsOn(InstrumentedClassInstanceData data, int tuple,
      PrintWriter output, String indent, boolean debug)
  {
    // Same formatting as the handle overload, applied to an InstrumentedClassInstanceData.
    if (!debug)
      output.print(" (");
    else if (data != null)
      output.print(", ");
    
    if (!debug || data != null)
      output.print(argument);
    
    if (!debug)
      output.print(")");
  }
}
