/*
 * Holds an immutable value whose fields are all final and set once by the constructor. Equality
 * compares all five fields, while the hash uses only the logger class name, so equal descriptors
 * always hash alike. Descriptors that differ only in type, method names or invocation type fall
 * into the same hash bucket.
 */
package com.sydalia.javaperf.runtime;

import com.sydalia.javaperf.util.Utilities;

import java.io.Serializable;

/**
 * Names the logger that an instrumented callee calls: its type, its class, the methods that it
 * calls before and after the callee, and the invocation type that it reports.
 */
public final class LoggerDescriptor implements Serializable
{
  private static final long serialVersionUID = 1L;

  public LoggerDescriptor(LoggerType loggerType, String loggerClassName, String logBeginMethodName,
                          String logEndMethodName, String invocationType)
  {
    this.loggerType = loggerType;
    this.loggerClassName = loggerClassName;
    this.logBeginMethodName = logBeginMethodName;
    this.logEndMethodName = logEndMethodName;
    this.invocationType = invocationType;
  }

  public LoggerType getLoggerType()
  {
    return loggerType;
  }

  public String getLoggerClassName()
  {
    return loggerClassName;
  }

  public String getLogBeginMethodName()
  {
    return logBeginMethodName;
  }

  public String getLogEndMethodName()
  {
    return logEndMethodName;
  }

  public String getInvocationType()
  {
    return invocationType;
  }

  public int hashCode()
  {
    // A null class name hashes to 0.
    return loggerClassName != null ? loggerClassName.hashCode() : 0;
  }

  public boolean equals(Object object)
  {
    if (object == this)
      return true;
    if (!(object instanceof LoggerDescriptor))
      return false;
    LoggerDescriptor that = (LoggerDescriptor)object;
    // Logger types are compared by identity, which still holds after deserialization because
    // LoggerType.readResolve returns the shared constant for any known index.
    return loggerType == that.loggerType
      && Utilities.equals(loggerClassName, that.loggerClassName)
      && Utilities.equals(logBeginMethodName, that.logBeginMethodName)
      && Utilities.equals(logEndMethodName, that.logEndMethodName)
      && Utilities.equals(invocationType, that.invocationType);
  }

  public String toString()
  {
    return "LoggerDescriptor[" + loggerType + ", " + loggerClassName + ", " + logBeginMethodName
      + ", " + logEndMethodName + ", " + invocationType + "]";
  }

  private final LoggerType loggerType;
  private final String loggerClassName;
  private final String logBeginMethodName;
  private final String logEndMethodName;
  private final String invocationType;
}
