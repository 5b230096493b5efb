package com.sydalia.javaperf.runtime;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Typesafe enumeration of the kinds of logger that a callee is instrumented with. Index 0 stands
 * for no logger type, so the indexes start at 1.
 */
public final class LoggerType implements Serializable
{
  private static final long serialVersionUID = 1L;

  public static final LoggerType SERVLET = new LoggerType("SERVLET", 1);
  public static final LoggerType EJB = new LoggerType("EJB", 2);
  public static final LoggerType JDBC = new LoggerType("JDBC", 3);
  public static final LoggerType CUSTOM = new LoggerType("CUSTOM", 4);

  /**
   * Returns the logger type with the given index, or null for 0 and any unknown index.
   */
  public static LoggerType findByIndex(int index)
  {
    for (int i = 0; i < values.size(); i++)
    {
      LoggerType loggerType = (LoggerType)values.get(i);
      // The index, not the name, identifies a type.
      if (loggerType.index == index)
        return loggerType;
    }
    return null;
  }

  public static List getValues()
  {
    return values;
  }

  public final String name;
  public final int index;

  private LoggerType(String name, int index)
  {
    this.name = name;
    this.index = index;
  }

  private Object readResolve() throws ObjectStreamException
  {
    // Known indexes resolve to the constants, so == comparisons keep working after
    // deserialization; an unknown index keeps the instance that was read.
    LoggerType loggerType = findByIndex(index);
    return loggerType != null ? loggerType : this;
  }

  public String toString()
  {
    return name;
  }

  // must follow the constants so that they are initialized first
  private static final List values = Collections.unmodifiableList(Arrays.asList(new Object[] {
    SERVLET, EJB, JDBC, CUSTOM
  }));
}
