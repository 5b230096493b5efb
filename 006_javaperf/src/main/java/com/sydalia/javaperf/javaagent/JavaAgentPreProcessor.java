package com.sydalia.javaperf.javaagent;

import com.sydalia.javaperf.javaagent.agents.DefaultJavaAgent;
import com.sydalia.javaperf.javaagent.agents.IBMJavaAgent;
import com.sydalia.javaperf.javaagent.agents.JavaAgent;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;

/**
 * This java agent pre processor is the main entry to bootstrap a j2ee java agent.
 * <p>
 * By default the precise installation root folder will be automatically detected from the bootstrap agent jar location
 * and the system variable "precise.home" will be setup
 */
public class JavaAgentPreProcessor
{
  
  /** the default agent class is the default precise agent, defined here if the property is not specified */
  public static final String DEFAULT_AGENT_CLASS = DefaultJavaAgent.class.getName();

  /**
   * Java agent entry point uses to bootstrap a j2ee precise java agent.
   */
  public static void premain(String agentArgs, Instrumentation inst)
  {
    //Detect the precise installation path and setup the "precise.home" system properties
    preciseDetectionFromAgentPath();
    
    //use the args has the java agent class to load
    try
    {
      // Detection runs before the agent is loaded, so the agent can read precise.home. Any
      // failure, including a bad class name, is printed and startup continues without an agent.
      JavaAgent javaAgent = (JavaAgent) Class.forName(findAgentClass(agentArgs)).newInstance();
      javaAgent.process(agentArgs, inst);
    }
    catch (Throwable t)
    {
      //print a message
      System.err.println("An unexpected error occurred during precise startup,\nPlease verify the java agent argument [" + agentArgs + "]");
      t.printStackTrace();
    }
  }

  /**
   * Finds the agent class to be used during this precise java agent initialisation
   * 
   * @param agentArgs the java agent arguments string
   * @return the name of the class to load, never null, by default {@link #DEFAULT_AGENT_CLASS}
   */
  public static String findAgentClass(String agentArgs)
  {
    //the class to use is the value of the java agent argument
    if(agentArgs == null) return DEFAULT_AGENT_CLASS;
    
    //remove the white space around, avoid a common error when this parameter is passed
    String argument = agentArgs.trim();
    
    // An argument that is blank or only whitespace falls back to the default agent.
    if(argument.length() == 0) return DEFAULT_AGENT_CLASS;
    
    if(DEFAULT_AGENT_CLASS.equals(argument))
    {
      //the user has entered the default class name 
      return DEFAULT_AGENT_CLASS;
    }
    
    if(IBMJavaAgent.class.getName().equals(argument))
    {
      //native IBM technology
      return argument;
    }
    
    //warn the user that this unknown agent will be used
    System.out.println("WARNING: the agent class used is unknown [" + argument + "], if a problem is occurring try to use the default agent instead [" + DEFAULT_AGENT_CLASS + "]");
    // Any other name is returned unchanged; whether it can be loaded is only checked later by
    // Class.forName.
    return argument;
  }
  
  /**
   * Detects the precise installation path and setup the "precise.home" system properties
   * <p>
   * Note: does nothing if the properties is already specified in the system properties
   */
  public  static void preciseDetectionFromAgentPath()
  {
    try
    {
      // Without a security manager the detection runs directly; otherwise it runs inside
      // doPrivileged so that reading and setting properties uses this code's permissions.
      if (System.getSecurityManager() == null)
      {
        //using no security manager 
        doPreciseDetectionFromAgentPath();
      }
      else
      {
        //in presence of a security manager use an access control
        AccessController.doPrivileged(new PrivilegedExceptionAction()
        {
          public Object run() throws Exception
          {
            //found out where precise is installed
            doPreciseDetectionFromAgentPath();
            return null;
          }
        });
      }
    }
    catch (SecurityException securityException)
    {
      System.err.println("A security exception occurred during precise installation path autodetection,\n" +
                         "Please modify your security policy file or add the parameter -Dprecise.home=<PreciseRoot> to the jvm arguments");
      securityException.printStackTrace();
    }
    catch (Throwable th)
    {
      System.err.println("An unexpected error occurred during precise installation path autodetection,\n" +
                         "Please add the parameter -Dprecise.home=<PreciseRoot> to the jvm arguments");
      th.printStackTrace();
    }
  }
  
  /**
   * Implementation of precise root dir detection
   */
  public static void doPreciseDetectionFromAgentPath() throws Exception
  {
    String indepthJ2eeServer = System.getProperty("indepth.j2ee.server");

    //skip the detection when an indepth j2ee server is specified
    if(indepthJ2eeServer != null)
    {
      // When indepth.j2ee.server is set, detection is skipped and precise.home is left unset.
      return;
    }
    
    //get the precise root property
    String  preciseHomePath = System.getProperty("precise.home");

    if (preciseHomePath != null)
    {
      //if already defined then there is nothing to do here
      return;
    }
    
    //guess the precise root owing to where precise is currently running, by identifying some common jars in the classpath
    String pathSeparator = File.pathSeparator;
    String path = System.getProperty("java.class.path");

    //find out the "products/j2ee/lib/" path
    int end = path.indexOf("indepthj2ee-agent.jar");
    int begin = path.lastIndexOf(pathSeparator, end);
    // The text between the separator before the jar and the jar name is its folder, e.g.
    // "x:/p/products/j2ee/lib/indepthj2ee-agent.jar" gives "/p/products/j2ee/lib/". A begin of -1
    // means the jar is the first entry.
    String productsJ2eeLibPath = path.substring(begin + 1, end);

    //compute the product/j2ee folder
    File preciseProductsJ2eeLib = new File(productsJ2eeLibPath).getAbsoluteFile().getCanonicalFile();
    File preciseProductsJ2ee = preciseProductsJ2eeLib.getParentFile();
    //now the precise products folder and the precise root folder
    File preciseProducts = preciseProductsJ2ee.getParentFile();
    // Three levels up from lib: lib to j2ee, j2ee to products, products to the installation root.
    File preciseHome = preciseProducts.getParentFile();
    preciseHomePath = preciseHome.getPath();

    System.out.println("Detected precise installation path is : " + preciseHomePath);

    //set the precise root property
    System.setProperty("precise.home", preciseHomePath);
  }
    

}
