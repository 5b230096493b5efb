/*
 * Identifies an invocation by class name, an optional method name and optional captured-argument
 * text. Its hash is computed once, cached, and reset by initialize. Equality compares all three
 * fields with null treated as a value, and it matches only objects whose class is exactly
 * ClassMethod. getFullName and getShortName render the same three parts as text.
 */
package com.sydalia.javaperf.lib.aggregator;

import java.io.Serializable;

public class ClassMethod extends InvocationIdentifier implements Cloneable, Serializable
{
  private static final long serialVersionUID = -483804181320179840L;
  public String className;
  public String methodName;
  public String capturedArguments;
  /**
   * -1 means "not computed". Only initialize resets it; direct writes to the public fields do not.
   * A real hash equal to -1 is simply recomputed on every call.
   */
  private int hashCode = -1;

  public ClassMethod()
  {
  }

  /**
   * A null methodName marks an identifier that names only a class.
   */
  private boolean isClassMethod()
  {
    return (methodName != null);
  }

  public Object clone()
  {
    ClassMethod other = new ClassMethod();
    other.className = this.className;
    other.methodName = this.methodName;
    other.capturedArguments = this.capturedArguments;
    // The cached hash is copied as well, because the copy's fields are equal.
    other.hashCode = this.hashCode;

    return other;
  }

  public ClassMethod(String className, String methodName, Object capturedArguments)
  {
    initialize(className, methodName, capturedArguments);
  }

  /**
    * Reset elements and set given one
    */
  void initialize(String className, String methodName, Object capturedArguments)
  {
    // The base class's initialize runs before these fields are set. An empty method name is stored
    // as null, so "" and null compare and hash alike. The arguments are kept only as their
    // toString text.
    super.initialize();
    this.className = className;
    this.methodName = (methodName == null || methodName.length() == 0) ? null : methodName;

    this.capturedArguments = (capturedArguments == null ? null : capturedArguments.toString());

    hashCode = -1;
  }

  /**
   * For example, className "A" with methodName "m" gives 0*31+65 = 65 and then 65*31+109 = 2124.
   * Null fields are skipped rather than counted as 0.
   */
  public int hashCode()
  {
    if (hashCode == -1)
    {
      hashCode = 0;

      if (className != null)
      {
        hashCode = hashCode * 31 + className.hashCode();
      }

      if (methodName != null)
      {
        hashCode = hashCode * 31 + methodName.hashCode();
      }

      if (capturedArguments != null)
      {
        hashCode = hashCode * 31 + capturedArguments.hashCode();
      }
    }

    return hashCode;
  }

  public boolean equals(Object o)
  {
    if (o == null)
    {
      return false;
    }

    if (this == o)
    {
      return true;
    }

    // The exact class test means subclasses are never equal to a ClassMethod. On the first call
    // the Class object is loaded and cached through the short-circuit assignment, and later calls
    // reuse it.
    if (o.getClass() == classMethodClass || (classMethodClass == null && o.getClass() == (classMethodClass = loadClass("com.sydalia.javaperf.lib.aggregator.ClassMethod"))))
    {
      ClassMethod cm = (ClassMethod) o;

      if (methodName != null && !methodName.equals(cm.methodName))
      {
        return false;
      }

      if (methodName == null && cm.methodName != null)
      {
        return false;
      }

      if (className != null && !className.equals(cm.className))
      {
        return false;
      }

      if (className == null && cm.className != null)
      {
        return false;
      }

      if (capturedArguments != null && !capturedArguments.equals(cm.capturedArguments))
      {
        return false;
      }

      if (capturedArguments == null && cm.capturedArguments != null)
      {
        return false;
      }

      return true;
    } else
    {
      return false;
    }
  }

  /**
   * Filled lazily by equals and shared by all instances.
   */
  static Class classMethodClass;

  public String toString()
  {
    return getFullName();
  }

  /**
   * Example: "com.x.Foo", "bar" and "7" give "com.x.Foo.bar_7". Without a method it gives
   * "com.x.Foo_7".
   */
  public String getFullName()
  {
    StringBuffer sb;
    if (!isClassMethod())
    {
      sb = new StringBuffer(className);
    } else
    {
      sb = new StringBuffer(className).append('.').append(methodName);
    }

    if (capturedArguments != null)
    {
      sb.append('_').append(capturedArguments);
    }

    return sb.toString();
  }

  /**
   * The package is removed only when there is a method name: "com.x.Foo" with "bar" gives
   * "Foo.bar", while "com.x.Foo" alone stays unchanged.
   */
  public String getShortName()
  {
    int classNameStart = className.lastIndexOf('.');
    StringBuffer sb;

    if (isClassMethod() && classNameStart != -1)
    {
      sb = new StringBuffer(className.substring(classNameStart + 1));
    } else
    {
      sb = new StringBuffer(className);
    }

    if (isClassMethod())
    {
      sb.append('.').append(methodName);
    }

    if (capturedArguments != null)
    {
      sb.append('_').append(capturedArguments);
    }

    return sb.toString();
  }

  public String getClassName()
  {
    return className;
  }

  public String getMethodName()
  {
    return methodName;
  }

  /**
   * Turns the checked ClassNotFoundException into a NoClassDefFoundError, keeping the cause, so
   * equals does not have to declare an exception.
   */
  static Class loadClass(java.lang.String className)
  {
    try
    {
      return Class.forName(className);
    } catch (ClassNotFoundException e)
    {
      NoClassDefFoundError error = new NoClassDefFoundError();
      error.initCause(e);
      throw error;
    }
  }
}
