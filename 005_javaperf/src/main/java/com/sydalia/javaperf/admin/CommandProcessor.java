/*
 * Command-line entry for the admin tool. main sets the shared debug flag from the bootstrap
 * "debug" property, and parseArgs turns option/value pairs into a map. invoke then uses "-T" to
 * pick the controller; for JECOL, the CollectorController constructor does all the work.
 */
package com.sydalia.javaperf.admin;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.util.StringUtilities;

import java.util.HashMap;

public class CommandProcessor
{
  /**
   * Package-wide switch that CollectorController and ProcExec copy when they are constructed, so
   * it must be set before they are created.
   */
  static boolean debug = false;

  public CommandProcessor()
  {
  }

  public static void main(String args[])
  {
    try
    {
      CommandProcessor c = new CommandProcessor();

      //Work with the Debugging Setting
      String debug = BootstrapProperties.getInstance().getProperty("debug");

      // Only "true" or "false", in any case, change the flag; a missing or other value leaves it
      // false.
      if (debug != null)
      {
        if (debug.equalsIgnoreCase("true"))
        {
          c.setDebug(true);
        }
        else if (debug.equalsIgnoreCase("false"))
        {
          c.setDebug(false);
        }
      }

      c.invoke(c.parseArgs(args));
    }
    catch(ControllerException e)
    {
      System.err.println(e.getMessage());
    }

  }


  protected void setDebug(boolean debugging)
  {
    debug = debugging;
  }


  /** Dispatches the parsed arguments to the controller for the install type. */
  private void invoke(HashMap hm) throws ControllerException
  {
    String installType = (String)hm.get("-T");
    String operationType = (String)hm.get("-O");


    if (debug)
    {
      System.out.println("Operation Type: "+operationType);
      System.out.println("Install Type: "+installType);
    }

    if ((installType != null) && (operationType != null))
    {
      if (installType.equalsIgnoreCase("JECOL"))
      {
        CollectorController cc = new CollectorController(hm, operationType);
      }
      else if (installType.equalsIgnoreCase("FP"))
      {
      }
    }
    else
    {
      throw new ControllerException("Install type and operation type must be specified");
    }
  }

  //Handle Parsing
  private HashMap parseArgs(String[] args) throws ControllerException
  {
    int x = 0;
    int len = args.length;

    if (debug)
    {
      for (int kk = len; kk>0; kk--)
      {
          System.out.println(args[kk-1]);
      }
    }

    // Options must come in pairs, so an odd count is rejected before the loop reads args[x+1].
    if ((len % 2) != 0)
    {
      throw new ControllerException("Invalid Argument List");
    }

    HashMap hm = new HashMap();
    while (x<len)
    {
      // Both key and value pass through StringUtilities.upper, and a repeated option keeps its
      // last value, e.g. "-O start -O stop" keeps the stop value.
      hm.put(StringUtilities.upper(args[x]), StringUtilities.upper(args[x+1]));
      x = x + 2;
    }

    if (debug)
    {
      System.out.println(hm);
    }

    return hm;
  }
}
