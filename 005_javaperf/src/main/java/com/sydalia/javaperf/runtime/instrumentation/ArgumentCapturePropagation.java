/*
 * A marker instrumentation with no fields of its own: nothing is written or read when it is
 * externalized. As a result, any two instances are equal, compare as 0 and share the base
 * Instrumentation hash. Only the type returned by getInstrumentationType tells it apart from other
 * instrumentations.
 */
package com.sydalia.javaperf.runtime.instrumentation;

import com.sydalia.javaperf.runtime.Instrumentation;
import com.sydalia.javaperf.runtime.InstrumentationType;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Instrumentation that propagates captured arguments.
 * 
 * @see Instrumentation
 */
public class ArgumentCapturePropagation
  extends Instrumentation
{
  private static final long serialVersionUID = 1L;

  /**
   * Default constructor for use by the externalization mechanism.
   */
  public ArgumentCapturePropagation()
  {
    super();
  }
  
  /**
   * The body is empty because there is no state to restore, so the instance occupies zero bytes in
   * the external stream.
   */
  public void readExternal(ObjectInput input)
      throws IOException, ClassNotFoundException
  {
  }

  public void writeExternal(ObjectOutput output)
      throws IOException
  {
  }

  public int hashCode()
  {
    return super.hashCode();
  }

  public boolean equals(Object that)
  {
    if (that == this)
      return true;
    
    if (that instanceof ArgumentCapturePropagation)
      return equals((ArgumentCapturePropagation) that);

    return super.equals(that);
  }
  
  /**
   * Any non-null ArgumentCapturePropagation is equal to this one, because no field could differ
   * between them.
   */
  public boolean equals(ArgumentCapturePropagation that)
  {
    if (that == this)
      return true;
    
    if (that == null)
      return false;
    
    return true;
  }
  
  public int compareTo(Object that)
  {
    if (that instanceof ArgumentCapturePropagation)
      return compareTo((ArgumentCapturePropagation) that);
    
    return super.compareTo(that);
  }
  
  public int compareTo(ArgumentCapturePropagation that)
  {
    if (that == this)
      return 0;
    
    if (that == null)
      return 1;
    
    // All instances sort as equal, which agrees with equals returning true for any non-null
    // instance.
    return 0;
  }
  
  public InstrumentationType getInstrumentationType()
  {
    return InstrumentationType.ARGUMENT_CAPTURE_PROPAGATION;
  }
}
