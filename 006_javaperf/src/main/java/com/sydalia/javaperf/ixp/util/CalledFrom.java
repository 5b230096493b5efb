package com.sydalia.javaperf.ixp.util;

/**
 * This class will create the calledFrom object, which contains the reference to the class.method
 */

public class CalledFrom
{
  /** The method name */
  String methodName;

  /** The full class name of the class associated with the methodName */
  String className;

  /** The method signature */
  String signature;

  /** An optional message */
  String message;

  String invokermethodName;

  String invokerclassName;

  String invokersignature;

  /**
   * This constructor will initilaize the class variables.
   */
  public CalledFrom(String className, String methodName, String signature, String invokerclassName, String invokermethodName,
      String invokersignature)
  {
    super();
    this.className = className;
    this.methodName = methodName;
    this.signature = signature;
    this.invokerclassName = invokerclassName;
    this.invokermethodName = invokermethodName;
    this.invokersignature = invokersignature;

  }

  /**
   * returns the key, which contains the concatination of the invoker class name, method name and signature
   */
  String getKey()
  {
    StringBuffer Key = new StringBuffer();

    // The key is made only from the invoker's class, method and signature, for example
    // "a.B.run()V"; the called method's fields play no part. A null part becomes the text "null".
    Key.append(invokerclassName);
    Key.append(".");

    Key.append(invokermethodName);
    Key.append(invokersignature);

    return Key.toString();

  }

}
