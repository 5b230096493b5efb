/*
 * Base class for named trace handlers, which take their level and properties from a trace
 * configuration and expand placeholder expressions. The configuration reaches the handler through
 * its own entry: the level string is expanded and looked up. Then each property is applied by
 * reflection to a matching setNAME(Configuration subtype, value) method; the value is expanded
 * with this handler as the Expander and converted to the parameter type. The base class keeps no
 * handler references, logs nothing and resolves no expression. Expand parses
 * "namespace:function,arg1,arg2" text before delegating.
 */
package com.sydalia.javaperf.trace.plugin;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.trace.plugin.xml.HandlerConfig;
import com.sydalia.javaperf.trace.plugin.xml.Property;
import com.sydalia.javaperf.util.Configuration;
import com.sydalia.javaperf.util.ConfigurationListener;
import com.sydalia.javaperf.util.Expander;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

public class Handler implements ConfigurationListener, Expander
{
  /**
   * The name is the key under which the configuration stores this handler's settings.
   */
  protected Handler(String name)
  {
    this.name = name;
  }

  public String getName()
  {
    return name;
  }

  /**
   * The base class keeps no references: this returns the immutable empty list, and the add and
   * remove methods below do nothing.
   */
  public List getHandlerReferences()
  {
    return Collections.EMPTY_LIST;
  }

  public void addHandlerReference(HandlerReference reference)
  {
  }

  public void removeHandlerReference(HandlerReference reference)
  {
  }

  public void removeAllHandlerReferences()
  {
  }

  /**
   * Any configuration that is not a TraceConfiguration, null included, is passed on as null, which
   * leaves the handler unchanged.
   */
  public void configurationChanged(Configuration newConfiguration)
  {
    TraceConfiguration newTraceConfiguration = null;
    if (newConfiguration instanceof TraceConfiguration)
    {
      newTraceConfiguration = (TraceConfiguration)newConfiguration;
    }
    configurationChanged(newTraceConfiguration);
  }
  
  protected void configurationChanged(TraceConfiguration newConfiguration)
  {
    HandlerConfig handlerConfig = null;
    if (newConfiguration != null)
    {
      // Finds this handler's own entry by its name.
      handlerConfig = newConfiguration.getHandlerConfig(name);
    }
    configurationChanged(newConfiguration, handlerConfig);
  }

  protected void configurationChanged(TraceConfiguration newConfiguration, HandlerConfig handlerConfig)
  {
    // With no entry for this handler, nothing changes, so a handler missing from a reloaded
    // configuration keeps its level and properties.
    if (handlerConfig == null)
    {
      return;
    }
    // The level text may hold expressions. A blank result sets level to null, which
    // HandlerReference treats as letting every level through.
    String levelName = newConfiguration.expand(handlerConfig.getLevel());
    if (levelName != null && !"".equals(levelName.trim()))
    {
      level = TraceLevel.findByName(levelName.trim());
    }
    else
    {
      level = null;
    }
    Enumeration propertyEnumeration = handlerConfig.enumerateProperty();
    if (propertyEnumeration == null)
    {
      return;
    }
    while (propertyEnumeration.hasMoreElements())
    {
      // Null properties are skipped. Names are trimmed, but values are passed raw and only
      // expanded inside setAttribute.
      Property p = (Property)propertyEnumeration.nextElement();
      if (p == null)
      {
        continue;
      }
      String propertyName = p.getName();
      if (propertyName != null)
      {
        propertyName = propertyName.trim();
      }
      String propertyValue = p.getValue();
      setAttribute(newConfiguration, propertyName, propertyValue);
    }
  }

  /**
   * Finds the first public method named "set" plus the property name, compared ignoring case,
   * whose two parameters begin with Configuration or a subtype of it. Example: property "level"
   * reaches setLevel(TraceConfiguration, String). The method returns silently when no such method
   * exists.
   */
  protected void setAttribute(TraceConfiguration configuration, String name, String value)
  {
    try
    {
      // Find set methods.
      Method setMethod = null;
      Class parameterTypes[] = null;
      String setMethodName = new StringBuffer().append("set").append(name).toString();
      Method[] methods = getClass().getMethods();
      int length = methods != null ? methods.length : 0;
      for (int i = 0; setMethod == null && i < length; i++)
      {
        if (methods[i] != null && setMethodName.equalsIgnoreCase(methods[i].getName()))
        {
          parameterTypes = methods[i].getParameterTypes();
          if (parameterTypes != null && parameterTypes.length == 2 && (configurationClass == null ? (configurationClass = classForName("com.sydalia.javaperf.util.Configuration")) : configurationClass).isAssignableFrom(parameterTypes[0]))
          {
            // setNAME(Configuration, ?) found.
            setMethod = methods[i];
          }
        }
      }
      if (setMethod == null)
      {
        return;
      }
      // Call matching method.
      Class parameterType2 = parameterTypes[1];
      // A null value is passed as is. Any other value is expanded with this handler as the
      // Expander, trimmed and converted: primitive types go through their wrapper's String
      // constructor, and any other type through its public (String) constructor. Example: "  42 "
      // for an int parameter becomes Integer 42.
      Object parameter2 = value;
      if (value == null)
      {
        // Pass null as a 2nd parameter.
      }
      else if (boolean.class.equals(parameterType2))
      {
        parameter2 = new Boolean(trim(configuration.expand(value, this)));
      }
      else if (byte.class.equals(parameterType2))
      {
        parameter2 = new Byte(trim(configuration.expand(value, this)));
      }
      else if (double.class.equals(parameterType2))
      {
        parameter2 = new Double(trim(configuration.expand(value, this)));
      }
      else if (float.class.equals(parameterType2))
      {
        parameter2 = new Float(trim(configuration.expand(value, this)));
      }
      else if (int.class.equals(parameterType2))
      {
        parameter2 = new Integer(trim(configuration.expand(value, this)));
      }
      else if (long.class.equals(parameterType2))
      {
        parameter2 = new Long(trim(configuration.expand(value, this)));
      }
      else
      {
        parameter2 = parameterType2.getConstructor(new Class[] {
          stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass
        }).newInstance(new Object[] {
          trim(configuration.expand(value, this))
        });
      }
      // Any failure in the lookup, the conversion or this call is caught by the empty catch below,
      // so a bad property is skipped with no report.
      setMethod.invoke(this, new Object[] {
        configuration, parameter2
      });
    }
    catch (Throwable t)
    {
    }
  }

  private static String trim(String s)
  {
    if (s == null)
    {
      return null;
    }
    return s.trim();
  }

  public TraceLevel getTraceLevel()
  {
    return level;
  }

  public void setTraceLevel(TraceLevel traceLevel)
  {
    level = traceLevel;
  }

  /**
   * Matches the setNAME(Configuration, value) shape that setAttribute looks for, so a property
   * named level also sets the threshold.
   */
  public void setLevel(TraceConfiguration traceConfiguration, String levelStr)
  {
    setTraceLevel(TraceLevel.findByName(levelStr));
  }

  public void log(HandlerReference handlerReference, long timeMillis, TraceLevel traceLevel, Trace trace, Object requestor, String message, Object[] arguments,
                  Throwable t, FormatterReference formatterReference)
  {
  }

  /**
   * Splits the text at the first ',' or ':'. If a ':' comes first, it ends the namespace, and the
   * function then runs to the next ','. Otherwise the namespace stays "" and the function runs to
   * the first ','. Whatever follows that ',' becomes the argument text; with no ',' the arguments
   * are null. Examples: "env:HOME" gives ("env", "HOME", null), and "a,b:c" gives ("", "a",
   * "b:c").
   */
  public String expand(String namespace_function_arguments)
  {
    String namespace = "";
    String function = null;
    String arguments = null;
    int length = namespace_function_arguments.length();
    int begin = 0;
    int end = 0;
    char cc = 0;
    while (end < length && ',' != (cc = namespace_function_arguments.charAt(end)) && ':' != cc)
    {
      end++;
    }
    if (cc == ':')
    {
      // Present namespace.
      namespace = namespace_function_arguments.substring(begin, end);
      begin = end + 1;
      while (end < length && ',' != (cc = namespace_function_arguments.charAt(end)))
      {
        end++;
      }
      function = namespace_function_arguments.substring(begin, end);
      begin = end + 1;
    }
    else
    {
      // Absent namespace.
      function = namespace_function_arguments.substring(begin, end);
      begin = end + 1;
    }
    if (cc == ',')
    {
      // Present arguments.
      arguments = namespace_function_arguments.substring(begin);
    }
    return expand(namespace, function, arguments);
  }
  
  /**
   * Splits the argument text in place on its own character array, copying each escaped character
   * down over its backslash. Example: "x\,y,z" yields ["x,y", "z"]. A trailing comma adds no empty
   * argument, but ",a" and "a,,b" yield empty strings, and a lone backslash at the very end is
   * kept. Null argument text stays null.
   */
  public String expand(String namespace, String function, String arguments)
  {
    String[] parsedArguments = null;
    if (arguments != null)
    {
      // Split on unescaped commas; a backslash escapes the next character.
      List parsedArgumentList = new LinkedList();
      char[] arguments_val = arguments != null ? arguments.toCharArray() : null;
      int length = arguments_val != null ? arguments_val.length : 0;
      int position_0 = 0;
      int begin = 0;
      int end = 0;
      char cc = 0;
      while (begin < length)
      {
        end = begin;
        position_0 = begin;
        while (end < length)
        {
          cc = arguments_val[end];
          if (cc == '\\' && end + 1 < length)
          {
            // End the current argument with the escaped character.
            end++; // skip escape token.
            arguments_val[position_0++] = arguments_val[end];
          }
          else if (cc == ',')
          {
            // End the current argument.
            break;
          }
          else
          {
            if (position_0 != end)
            {
              arguments_val[position_0] = arguments_val[end];
            }
            position_0++;
          }
          end++;
        }
        // position_0 - begin counts the characters kept after unescaping; the next begin then
        // skips past the comma.
        parsedArgumentList.add(new String(arguments_val, begin, position_0 - begin));
        begin = end + 1; // skip separator.
      }
      parsedArguments = (String[])parsedArgumentList.toArray(new String[parsedArgumentList.size()]);
    }
    return expand(namespace, function, parsedArguments);
  }

  // Subclasses provide the actual expansion.
  protected String expand(String namespace, String function, String[] arguments)
  {
    return null;
  }

  private final String name;
  /**
   * Threshold for this handler; null lets every level through unless a HandlerReference sets its
   * own threshold.
   */
  protected TraceLevel level;

  /**
   * Lazily cached classes for the reflective lookups in setAttribute.
   */
  static Class configurationClass;

  static Class stringClass;

  /**
   * Loads a class by name and rethrows ClassNotFoundException as NoClassDefFoundError, with the
   * original exception as its cause.
   */
  static Class classForName(String s)
  {
    try
    {
      return Class.forName(s);
    }
    catch (ClassNotFoundException x)
    {
      throw (java.lang.NoClassDefFoundError)new java.lang.NoClassDefFoundError().initCause(x);
    }
  }
  
}
