/*
 * Survey instrumentation carrying one flag, whether correlation is enabled. The flag is serialized
 * as a single boolean and appears in dumps only when it is set. Equality, hashing and ordering do
 * not consult the flag, so two Survey instances that differ only in correlation are equal.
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
 * Survey {@link Instrumentation}, optionally with correlation enabled.
 */
public class Survey extends Instrumentation {
  private static final long serialVersionUID = 1L;

  /**
   * False by default, including after the no-arg constructor until readExternal sets it.
   */
  private boolean correlation;

  public Survey() {
  }

  public Survey(boolean correlation) {
    this.correlation = correlation;
  }

  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    correlation = in.readBoolean();
  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    out.writeBoolean(correlation);
  }

  @Override
  public int hashCode() {
    return super.hashCode();
  }

  @Override
  public boolean equals(Object that) {
    if (that == this) {
      return true;
    }
    if (that instanceof Survey) {
      return equals((Survey) that);
    }
    return super.equals(that);
  }

  /**
   * Any non-null Survey matches, and hashCode stays consistent with that by using only the base
   * hash.
   */
  public boolean equals(Survey that) {
    if (that == this) {
      return true;
    }
    if (that == null) {
      return false;
    }
    return true;
  }

  @Override
  public int compareTo(Object that) {
    if (that instanceof Survey) {
      return compareTo((Survey) that);
    }
    return super.compareTo(that);
  }

  public int compareTo(Survey that) {
    if (that == this) {
      return 0;
    }
    if (that == null) {
      return 1;
    }
    return 0;
  }

  public boolean isCorrelationEnabled() {
    return correlation;
  }

  @Override
  public InstrumentationType getInstrumentationType() {
    return InstrumentationType.SURVEY;
  }

  @Override
  protected void dumpDetailsOn(InstrumentedClassInstanceHandle handle, int method,
      PrintWriter out, String indent, boolean old) {
    // Nothing is printed when correlation is off. When it is on, the new format appends "
    // (CORRELATION)" whether or not a handle is given, while the old format appends ",
    // CORRELATION" only if a handle is present.
    if (!correlation) return;
    if (!old) out.print(" (CORRELATION)");
    else if (handle != null) out.print(", CORRELATION");
  }

  @Override
  protected void dumpDetailsOn(InstrumentedClassInstanceData data, int method, PrintWriter out,
      String indent, boolean old) {
    // Same rule, with the data object in place of the handle.
    if (!correlation) return;
    if (!old) out.print(" (CORRELATION)");
    else if (data != null) out.print(", CORRELATION");
  }

}
