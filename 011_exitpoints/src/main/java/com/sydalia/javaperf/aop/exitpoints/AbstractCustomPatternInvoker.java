package com.sydalia.javaperf.aop.exitpoints;

import com.sydalia.javaperf.aop.plugin.AbstractMethodAspect;
import com.sydalia.javaperf.runtime.ByteCode;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AbstractCustomPatternInvoker extends AbstractMethodAspect 
{
  private static final Trace trace = Trace.getInstance(AbstractCustomPatternInvoker.class);
  
  protected static final char ARGS_SEPARATOR = ',';
  protected static final char STRING_LITERAL_BOUND = '"';
  /**
   * Groups: 1 is the argument index (optional minus sign, possibly empty digits), 2 is the method
   * name, 3 is the raw text between the parentheses.
   */
  protected static final String INJECT_METHOD_PATTERN = "\\$\\{\\s*(-?\\d*)\\s*\\}\\s*\\.\\s*(.*)\\s*\\((.*)\\)";
  protected static final String RETURN_ARG_PATTERN_NUM = "\\$\\{-1\\}";
  protected static final String RETURN_ARG_PATTERN_TEXT = "\\$\\{\\s*return\\s*\\}";
  protected static final String THIS_ARG_PATTERN_NUM = "\\$\\{0\\}";
  protected static final String THIS_ARG_PATTERN_TEXT = "\\$\\{\\s*this\\s*\\}";
  /**
   * Index -1 selects the intercepted method's return value; 0 and up select call arguments.
   */
  protected static final int RETURN_VAL_ARG_NO = -1;
  
  protected int argNo;
  protected String methodName;
  protected Class[] methodSignature;
  
  // The parsed arguments of the invoked method; a copy of it is passed
  // on each invocation
  protected Object[] invocationArguments;
  
  // The classes that are currently supported.
  protected static final Set supportedArgumentsTypes = new HashSet();
  
  /**
   * Only these types can appear in the injected method's signature, because parseArg can build
   * literals only for them; double is absent, so such a signature is refused by the constructor.
   */
  static 
  {
    supportedArgumentsTypes.add(boolean.class);
    supportedArgumentsTypes.add(Boolean.class);
    supportedArgumentsTypes.add(char.class);
    supportedArgumentsTypes.add(Character.class);
    supportedArgumentsTypes.add(byte.class);
    supportedArgumentsTypes.add(Byte.class);
    supportedArgumentsTypes.add(short.class);
    supportedArgumentsTypes.add(Short.class);
    supportedArgumentsTypes.add(int.class);
    supportedArgumentsTypes.add(Integer.class);
    supportedArgumentsTypes.add(float.class);
    supportedArgumentsTypes.add(Float.class);
    supportedArgumentsTypes.add(long.class);
    supportedArgumentsTypes.add(Long.class);
    supportedArgumentsTypes.add(String.class);
  }
  
  /**
   * Created a new instance, based on injection pattern and injection method signature.
   * @param injectPattern - the injection pattern - ${return}.getColor() for example
   * @param injectMethodSignature - the injection method signature - getColor()
   */
  public AbstractCustomPatternInvoker(String injectPattern, String injectMethodSignature) throws Exception
  {
    super();
    // First we need to verify the arguments are supported, and that the
    // pattern is valid
    methodSignature = verifyClasses(ByteCode.methodSignatureToClassArray(injectMethodSignature));
    parseInvocationPattern(injectPattern, methodSignature);
  }
  
  /**
   * Invokes the method specified in the customizer.
   * @param arguments - the arguments.
   * @param returnValue - the return value. If 'null' then this is the pre-invoke run.
   */
  protected Object invokeMethod(Object[] arguments, Object returnValue)
  {
    // Any reflection failure, such as a missing method or an exception in the target, is logged at
    // DEBUG and turned into a null result, so the intercepted call is not disturbed.
    try
    {
      // First lets see if both arg length is OK and the current relevant argument
      // is also valid. If not, it means the argument is not present currently 
      // (or no return value yet), so we need to stop the processing.
      if ((argNo >= arguments.length) || 
          (((argNo == RETURN_VAL_ARG_NO) && (returnValue == null)) ||
          ((argNo != RETURN_VAL_ARG_NO) && (arguments[argNo] == null))))
      {
        trace.log(TraceLevel.DEBUG, "Invocation argument not present");
        return null;
      }
    
      // Check if using return or normal arg
      Object invokeObject;
      if (argNo == RETURN_VAL_ARG_NO)
      {
        invokeObject = returnValue;
      }
      else
      {
        // Now that we know we don't get a ArrayIndexOutOfBoundsException,
        // we can get the current argument
        invokeObject = arguments[argNo];
      }
      
      // And get the relevant 'getColor()' method, and invoke it
      Method invokeMethod = invokeObject.getClass().getMethod(methodName, methodSignature);
      Object[] args = fillArgumentsArray();
      return invokeMethod.invoke(invokeObject, args);
    }
    catch(Exception ex)
    {
      trace.log(TraceLevel.DEBUG, "Failed to inject color", ex);
    }
    return null;
  }
  
  /**
   * Clones the 'invocationArguments' to make sure we get an up to date array
   * each time
   */
  protected Object[] fillArgumentsArray()
  {
    // A shallow copy, so subclasses can write per-call values into the result without altering the
    // parsed template.
    return invocationArguments.clone();
  }
  
  /**
   * Verifies the supplied classes are supported ones (based on static
   * 'supportedArgumentsTypes' field). Will throw exception if needed.
   * @param classes - the classes to verify
   * @return the classes that were verified - for convenience it allows returning
   * the same object back
   */
  private Class[] verifyClasses(Class[] classes) throws Exception
  {
    for (int curClass=0 ; curClass<classes.length ; curClass++)
    {
      if (!supportedArgumentsTypes.contains(classes[curClass]))
      {
        throw new Exception("Unsupported class in method signature: " + classes[curClass].getName());  
      }
    }
    
    return classes;
  }
  
  /**
   * Parses the invocation pattern, binding it to the exact passed signature
   * classes, since the invoked method might be overloaded.
   * @param pattern the pattern to parse.
   * @param signatureClasses the classes that are in the pattern.
   */
  private void parseInvocationPattern(String pattern, Class[] signatureClasses) throws Exception
  {
    // Replace "${this}" pattern with "${0}", since that what we support
    // This is a convinience method so we can use 'this' in the pattern and
    // still be 'parse safe' (and don't need to treat it manually at runtime)
    pattern = pattern.replaceAll(THIS_ARG_PATTERN_TEXT, THIS_ARG_PATTERN_NUM);
    
    // Same as above - replace "${return}" pattern with "${-1}" pattern as that
    // is the one that is supported/understood
    pattern = pattern.replaceAll(RETURN_ARG_PATTERN_TEXT, RETURN_ARG_PATTERN_NUM);
    
    // Now just get what the argument number is for this pattern
    Pattern p = Pattern.compile(INJECT_METHOD_PATTERN);
    // find() rather than matches(), so text before the "${" is ignored.
    Matcher m = p.matcher(pattern);
    if (!m.find())
    {
      throw new Exception("Invalid injection pattern.");
    }
    
    // An empty index group, as in "${}.m()", makes parseInt throw NumberFormatException, which
    // fails construction.
    argNo = Integer.parseInt(m.group(1));
    methodName = m.group(2).trim();
    // Values below -1 are refused; values past the actual argument count are caught only at
    // invocation time.
    if (argNo < RETURN_VAL_ARG_NO)
    {
      throw new Exception("Invalid argument for invocation: " + argNo);
    }
    
    // Now get the method args that we need to build, and fill the suitable
    // array, after validating the actual number of arguments.
    invocationArguments = new Object[signatureClasses.length];
    // An empty argument list yields no entries, so a pattern "()" matches a no-argument
    // signature in the count check below.
    List args = (m.group(3).trim().length() == 0) ? new ArrayList() : parseMethodArguments(m.group(3));
    if (args.size() != invocationArguments.length)
    {
      throw new Exception("Invalid invocation pattern - number of arguments doesn't match signature");
    }
    
    // OK seems all is good and, and all we have left is to assign the invocation
    // arguments and verify that they are legitimate
    // thus, parseArg() will throw if there are illegal arguments...
    Iterator argsIterator = args.iterator();
    int curArgNo = 0;
    while (argsIterator.hasNext())
    {
      String value = (String)argsIterator.next();
      // Called virtually, so a subclass can claim tokens (such as a color placeholder) before
      // standard literal parsing.
      Object curArg = parseArg(value, curArgNo, signatureClasses);
      invocationArguments[curArgNo] = curArg;
      curArgNo++;
    }
  }
  
   
  /**
   * Parses a single argument, and asserts it matches the required one.
   * @param value
   * @param argNo
   * @param signatureClasses
   * @return the parsed argument value
   */
  protected Object parseArg(String value, int argNo, Class[] signatureClasses) throws Exception
  {
    // An empty argument is not allowed
    if (value.length() == 0)
    {
      throw new Exception("Missing argument no' " + argNo);  
    }
    
    // If this is the 'null' string return null instead of the 'null' value.
    if (value.equalsIgnoreCase("null"))
    {
      // Any case of "null" becomes null, even for primitive types; invoking with null for a
      // primitive parameter then fails at call time and is logged.
      return null;
    }
    
    // OK - and now let's check the argument class and make sure
    // it all works out
    if (signatureClasses[argNo] == boolean.class || signatureClasses[argNo] == Boolean.class)
    {
      // Boolean.valueOf accepts any text, giving false for anything other than "true" in any case.
      return Boolean.valueOf(value);
    }
    else if (signatureClasses[argNo] == char.class || signatureClasses[argNo] == Character.class)
    {
      if (value.length() != 1)
      {
        throw new Exception("Invalid characted argument: " + value);
      }
      return new Character(value.charAt(0));
    }
    else if (signatureClasses[argNo] == byte.class || signatureClasses[argNo] == Byte.class)
    {
      // Byte, Short, Integer, Float and Long parsing throw NumberFormatException on bad or
      // out-of-range text, which fails construction; for example "300" for a byte.
      return Byte.valueOf(value);
    }
    else if (signatureClasses[argNo] == short.class || signatureClasses[argNo] == Short.class)
    {
      return Short.valueOf(value);
    }      
    else if (signatureClasses[argNo] == int.class || signatureClasses[argNo] == Integer.class)
    {
      return Integer.valueOf(value);
    }
    else if (signatureClasses[argNo] == float.class || signatureClasses[argNo] == Float.class)      
    {
      return Float.valueOf(value);
    }
    else if (signatureClasses[argNo] == long.class || signatureClasses[argNo] == Long.class) 
    {
      return Long.valueOf(value);
    }
    else if (signatureClasses[argNo] == String.class) 
    {
      if ((value.startsWith("\"")) && (value.endsWith("\"")))
      {
        // Only the outer quotes are removed; no escape sequences are processed. A single character
        // '"' would pass both checks and reach substring(1, 0), which throws.
        return new String(value.substring(1, value.length()-1));
      }
      else
      {
        throw new Exception("Invalid String literal: " + value + ", must start and end with \"");
      }
    }
    else
    {
      throw new Exception("Unsupported argument type");  
    }
  }
  
  /**
   * Gets the method arguments as a list of strings (according to specification)
   * @param argString - the arguments part of a pattern such as
   * ${return}.getColor(${color}, 1, 2), as extracted using INJECT_METHOD_PATTERN
   * @return the arguments provided in argString, as a list of strings.
   */
  private List parseMethodArguments(String argString)
  {
    List ret = new ArrayList();
    
    // OK how does this work.
    // Keep go over the string, and encounter all the commas outside string
    // literals. Then just extract the substrings and return the arguments.
    boolean inStringLiteral = false;
    int curLoc;
    int curArgStart = 0;
    for (curLoc=0 ; curLoc<argString.length() ; curLoc++)
    {
      char curChar = argString.charAt(curLoc);
      // Quotes toggle literal state, so commas inside "a,b" do not split arguments; an unbalanced
      // quote makes all later commas part of one argument.
      if (curChar == STRING_LITERAL_BOUND)
      {
        // Toggle in string literal, because we just recognized the boundary
        inStringLiteral = !inStringLiteral;
      }
      else if (curChar == ARGS_SEPARATOR)
      {
        if (inStringLiteral == false)
        {
          ret.add(argString.substring(curArgStart, curLoc).trim());
          curArgStart=curLoc+1;
        }
      }
    }
    
    // The text after the last separator is always added, so the list has one more entry than there
    // are top-level commas.
    ret.add(argString.substring(curArgStart, curLoc).trim());
    
    return ret;
  }
  
}
