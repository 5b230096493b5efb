/*
 * Describes the instrumentation applied to a called method: an optional logger type, plus a logger
 * class, begin and end method names and an invocation type, all reported as CALLEE. The five
 * values are set once through the constructor and read back through getters. Serialization writes
 * one of three layouts chosen by the version already held on the instance. The stream itself
 * carries no version marker, so a reader must hold the same version as the writer. The two dump
 * methods append these values to a description printed by the base class.
 */
package com.sydalia.javaperf.runtime.instrumentation;

import com.sydalia.javaperf.runtime.Instrumentation;
import com.sydalia.javaperf.runtime.InstrumentationType;
import com.sydalia.javaperf.runtime.InstrumentedClassInstanceData;
import com.sydalia.javaperf.runtime.InstrumentedClassInstanceHandle;
import com.sydalia.javaperf.runtime.LoggerType;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PrintWriter;

/**
 * {@link Instrumentation} of a callee method, carrying the logger used for it.
 */
public class Callee extends Instrumentation {
  private static final long serialVersionUID = 1L;

  /**
   * Only the version 3 layout stores this; reading a version 1 or 2 stream leaves it null.
   */
  private LoggerType loggerType;
  private String loggerClassName;
  private String logBeginMethodName;
  private String logEndMethodName;
  private String invocationType;

  public Callee() {
  }

  public Callee(LoggerType loggerType, String loggerClassName,
      String logBeginMethodName, String logEndMethodName, String invocationType) {
    this.loggerType = loggerType;
    this.loggerClassName = loggerClassName;
    this.logBeginMethodName = logBeginMethodName;
    this.logEndMethodName = logEndMethodName;
    this.invocationType = invocationType;
    // Instances built with values always use the newest layout, the only one that carries the
    // logger type.
    this.version = 3;
  }

  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    // Version 1 holds the four strings as serialized objects. Version 2 holds each string as a
    // presence boolean followed by UTF text. Version 3 puts the logger type index as an int in
    // front of them. Any other version reads nothing and leaves the fields as they are.
    if (version == 1) {
      loggerClassName = (String) in.readObject();
      logBeginMethodName = (String) in.readObject();
      logEndMethodName = (String) in.readObject();
      invocationType = (String) in.readObject();
    } else if (version == 2) {
      loggerClassName = readUTF(in);
      logBeginMethodName = readUTF(in);
      logEndMethodName = readUTF(in);
      invocationType = readUTF(in);
    } else if (version == 3) {
      loggerType = LoggerType.findByIndex(in.readInt());
      loggerClassName = readUTF(in);
      logBeginMethodName = readUTF(in);
      logEndMethodName = readUTF(in);
      invocationType = readUTF(in);
    }
  }

  /**
   * Pairs with writeUTF: a false flag means the value was null and no text follows, so a null
   * invocation type costs a single byte.
   */
  private String readUTF(ObjectInput in) throws IOException {
    if (!in.readBoolean()) {
      return null;
    }

    return in.readUTF();
  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    if (version == 1) {
      out.writeObject(loggerClassName);
      out.writeObject(logBeginMethodName);
      out.writeObject(logEndMethodName);
      out.writeObject(invocationType);
    } else if (version == 2) {
      writeUTF(loggerClassName, out);
      writeUTF(logBeginMethodName, out);
      writeUTF(logEndMethodName, out);
      writeUTF(invocationType, out);
    } else if (version == 3) {
      // A null logger type is written as index 0; what index 0 maps back to is decided by
      // LoggerType.findByIndex when reading.
      out.writeInt(loggerType != null ? loggerType.index : 0);
      writeUTF(loggerClassName, out);
      writeUTF(logBeginMethodName, out);
      writeUTF(logEndMethodName, out);
      writeUTF(invocationType, out);
    }
  }

  private void writeUTF(String string, ObjectOutput out) throws IOException {
    // The flag is needed because ObjectOutput.writeUTF cannot carry a null string.
    boolean n = string != null;
    out.writeBoolean(n);
    if (n) {
      out.writeUTF(string);
    }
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
    if (that instanceof Callee) {
      return equals((Callee) that);
    }
    return super.equals(that);
  }

  /**
   * Null is unequal and the same reference is equal; beyond that no field is compared, so any two
   * Callee instances are equal, and hashCode stays consistent by using only the base hash.
   */
  public boolean equals(Callee that) {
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
    if (that instanceof Callee) {
      return compareTo((Callee) that);
    }
    return super.compareTo(that);
  }

  public int compareTo(Callee that) {
    if (that == this) {
      return 0;
    }
    if (that == null) {
      return 1;
    }
    return 0;
  }

  public LoggerType getLoggerType() {
    return loggerType;
  }

  public String getLoggerClassName() {
    return loggerClassName;
  }

  public String getLogBeginMethodName() {
    return logBeginMethodName;
  }

  public String getLogEndMethodName() {
    return logEndMethodName;
  }

  public String getInvocationType() {
    return invocationType;
  }

  @Override
  public InstrumentationType getInstrumentationType() {
    return InstrumentationType.CALLEE;
  }

  @Override
  protected void dumpDetailsOn(InstrumentedClassInstanceHandle handle, int method,
      PrintWriter out, String indent, boolean old) {
    // Without a logger class nothing is printed, not even brackets. The new format (old false)
    // wraps details in " (...)" even with no handle, while the old format opens with ", [" only
    // when a handle is given. The details are the logger type followed by the four strings in
    // parentheses.
    if (loggerClassName == null) return;
    if (!old) out.print(" (");
    else if (handle != null) out.print(", [");
    if (handle != null) {
      out.print(loggerType); out.print("(");
      if (loggerClassName != null) {
        out.print(loggerClassName); out.print(", "); out.print(logBeginMethodName); out.print(", "); out.print(logEndMethodName); out.print(", "); out.print(invocationType);
      }
      out.print(")");
    }
    if (!old) out.print(")");
    else out.print("]");
  }

  @Override
  protected void dumpDetailsOn(InstrumentedClassInstanceData data, int method, PrintWriter out,
      String indent, boolean old) {
    // Same output as the handle variant, with the data object taking the handle's role in deciding
    // whether details are printed.
    if (loggerClassName == null) return;
    if (!old) out.print(" (");
    else if (data != null) out.print(", [");
    if (data != null) {
      out.print(loggerType); out.print("(");
      if (loggerClassName != null) {
        out.print(loggerClassName); out.print(", "); out.print(logBeginMethodName); out.print(", "); out.print(logEndMethodName); out.print(", "); out.print(invocationType);
      }
      out.print(")");
    }
    if (!old) out.print(")");
    else out.print("]");
  }

}
