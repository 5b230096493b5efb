/*
 * Base for instrumentations placed at a call site, which name the called method by an int callee
 * index and may carry a logger descriptor. Subclasses supply the instrumentation type and the
 * offset, mask and value of their bits in a packed caller set. Serialization keeps two layouts:
 * version 1 stores only the callee, while version 2 is marked by a leading -2 and carries the
 * version, callee and descriptor. Equality and ordering combine the instrumentation type with the
 * callee index. The dump methods print the callee either as a bare index or resolved to a class,
 * method and signature.
 */
package com.sydalia.javaperf.runtime.instrumentation;

import com.sydalia.javaperf.runtime.Instrumentation;
import com.sydalia.javaperf.runtime.InstrumentationType;
import com.sydalia.javaperf.runtime.InstrumentedClassInstanceData;
import com.sydalia.javaperf.runtime.InstrumentedClassInstanceHandle;
import com.sydalia.javaperf.runtime.LoggerDescriptor;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PrintWriter;

/**
 * Base {@link Instrumentation} for caller transfer of control instrumentations.
 */
public abstract class Caller extends Instrumentation {
  private static final long serialVersionUID = 1L;

  protected Caller() {
  }

  protected Caller(int callee, LoggerDescriptor loggerDescriptor) {
    this.callee = callee;
    this.loggerDescriptor = loggerDescriptor;
  }

  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    // The first int tells the layouts apart: any value other than -2 is itself the callee of a
    // version 1 stream, so 7 gives callee 7, version 1 and no descriptor.
    callee = in.readInt();
    if (callee != -2) {
      version = 1;
      return;
    }

    // The version int is stored as read and not checked; the callee and the descriptor follow in
    // that order.
    version = in.readInt();
    callee = in.readInt();
    loggerDescriptor = (LoggerDescriptor) in.readObject();
  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    // The version 1 layout writes only the bare callee, so the descriptor is not stored.
    if (version == 1) {
      out.writeInt(callee);
      return;
    }

    // -2 marks the versioned format
    out.writeInt(-2);
    // Every version other than 1 is written out as version 2.
    out.writeInt(2);
    out.writeInt(callee);
    out.writeObject(loggerDescriptor);
  }

  @Override
  public int hashCode() {
    // Shift binds tighter than XOR, so this is super.hashCode() ^ (callee << 8); callee 3 mixes in
    // 768.
    return super.hashCode() ^ callee << 8;
  }

  @Override
  public boolean equals(Object that) {
    if (that == this) {
      return true;
    }
    if (that instanceof Caller) {
      return equals((Caller) that);
    }
    return super.equals(that);
  }

  /**
   * Two callers are equal when their instrumentation types match, or are both null, and they name
   * the same callee; the descriptor is not compared.
   */
  public boolean equals(Caller that) {
    if (that == this) {
      return true;
    }
    if (that == null) {
      return false;
    }
    InstrumentationType thisType = getInstrumentationType();
    InstrumentationType thatType = that.getInstrumentationType();
    if (!(thisType == thatType || (thisType != null && thisType.equals(thatType)))) {
      return false;
    }
    return callee == that.callee;
  }

  @Override
  public int compareTo(Object that) {
    if (that instanceof Caller) {
      return compareTo((Caller) that);
    }
    return super.compareTo(that);
  }

  public int compareTo(Caller that) {
    if (that == this) {
      return 0;
    }
    if (that == null) {
      return 1;
    }
    InstrumentationType thisType = getInstrumentationType();
    InstrumentationType thatType = that.getInstrumentationType();
    if (thisType == null) {
      return thatType != null ? thatType.index : 0;
    }
    // Orders by type first, then by callee index, so two callers of one type with callees 2 and 5
    // compare as -3.
    int difference = thisType.compareTo(thatType);
    if (difference == 0) {
      difference = callee - that.callee;
    }
    return difference;
  }

  public int getCallee() {
    return callee;
  }

  public LoggerDescriptor getLoggerDescriptor() {
    return loggerDescriptor;
  }

  public abstract int getBitOffset();
  public abstract int getBitMask();
  public abstract int getBitValue();

  @Override
  protected void dumpDetailsOn(InstrumentedClassInstanceHandle handle, int method,
      PrintWriter out, String indent, boolean old) {
    if (!old) out.print(" (");
    else if (handle != null) out.print(", ");
    // A negative callee, including the default -1, prints the invalid marker. Otherwise the new
    // format without a handle, or with a negative method, prints only the index. In the remaining
    // cases the handle resolves the class, method and signature.
    if (callee < 0) out.print(getInvalidCallee());
    else if (!old && (handle == null || method < 0)) {
      out.print("<callee #"); out.print(callee); out.print(">");
    } else if (handle != null) {
      out.print(handle.getClassName(method, callee));
      out.print("."); out.print(handle.getMethodName(method, callee));
      out.print(handle.getSignature(method, callee));
    }
    if (loggerDescriptor != null) {
      out.print(": "); out.print(loggerDescriptor);
    }
    if (!old) out.print(")");
  }

  @Override
  protected void dumpDetailsOn(InstrumentedClassInstanceData data, int method, PrintWriter out,
      String indent, boolean old) {
    if (!old) out.print(" (");
    else if (data != null) out.print(", ");
    if (callee < 0) out.print(getInvalidCallee());
    else if (!old && (data == null || method < 0)) {
      out.print("<callee #"); out.print(callee); out.print(">");
    } else if (data != null) {
      // Unlike the handle variant, the index is printed before the resolved name.
      out.print("<callee #"); out.print(callee); out.print(">");
      out.print(": "); out.print(data.getClassName(method, callee));
      out.print("."); out.print(data.getMethodName(method, callee));
      out.print(data.getSignature(method, callee));
    }
    if (loggerDescriptor != null) {
      out.print(": "); out.print(loggerDescriptor);
    }
    if (!old) out.print(")");
  }

  protected String getInvalidCallee() {
    return "<invalid>";
  }

  /**
   * Defaults to the versioned layout; readExternal sets it to 1 when it reads an old stream.
   */
  protected int version = 2;
  /**
   * -1 means no callee and is printed as invalid.
   */
  protected int callee = -1;
  protected LoggerDescriptor loggerDescriptor;
}
