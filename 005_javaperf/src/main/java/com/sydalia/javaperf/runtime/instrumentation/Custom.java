/*
 * Instrumentation named by a free-form type string, which is the only state it serializes, hashes,
 * compares and prints. Instances with the same string are equal and sort in the string's natural
 * order.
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
 * {@link Instrumentation} identified by a custom type name.
 */
public class Custom extends Instrumentation {
  private static final long serialVersionUID = 1L;

  /**
   * Must be non-null before use: writeUTF, hashCode, equals and compareTo all dereference it. An
   * instance from the no-arg constructor holds null here until readExternal fills it.
   */
  private String type;

  public Custom() {
  }

  public Custom(String type) {
    this.type = type;
  }

  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    // A single UTF string matching writeExternal, with no presence flag ahead of it, unlike
    // Callee.
    type = in.readUTF();
  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    out.writeUTF(type);
  }

  @Override
  public int hashCode() {
    // Mixing in the string hash keeps hashCode consistent with equals, which compares the type
    // strings.
    return super.hashCode() ^ type.hashCode();
  }

  @Override
  public boolean equals(Object that) {
    if (that == this) {
      return true;
    }
    if (that instanceof Custom) {
      return equals((Custom) that);
    }
    return super.equals(that);
  }

  public boolean equals(Custom that) {
    if (that == this) {
      return true;
    }
    if (that == null) {
      return false;
    }
    return type.equals(that.type);
  }

  @Override
  public int compareTo(Object that) {
    if (that instanceof Custom) {
      return compareTo((Custom) that);
    }
    return super.compareTo(that);
  }

  public int compareTo(Custom that) {
    if (that == this) {
      return 0;
    }
    if (that == null) {
      return 1;
    }
    // Natural string order, so "alpha" sorts before "beta"; other Instrumentation kinds fall back
    // to the base comparison.
    return type.compareTo(that.type);
  }

  public String getType() {
    return type;
  }

  @Override
  public InstrumentationType getInstrumentationType() {
    return InstrumentationType.CUSTOM;
  }

  @Override
  protected void dumpDetailsOn(InstrumentedClassInstanceHandle handle, int method,
      PrintWriter out, String indent, boolean old) {
    // The new format prints " (type)" even without a handle; the old format prints ", type" only
    // when a handle is given.
    if (!old) out.print(" (");
    else if (handle != null) out.print(", ");
    if (!old || handle != null) out.print(type);
    if (!old) out.print(")");
  }

  @Override
  protected void dumpDetailsOn(InstrumentedClassInstanceData data, int method, PrintWriter out,
      String indent, boolean old) {
    if (!old) out.print(" (");
    else if (data != null) out.print(", ");
    if (!old || data != null) out.print(type);
    if (!old) out.print(")");
  }

}
