/*
 * Trace file handler that expands the variable apl.trace.file in the empty namespace to the
 * plug-in's log file path and passes every other variable to WindowFileHandler; it writes no
 * header.
 */
package com.sydalia.javaperf.apl.plugin;

import com.sydalia.javaperf.trace.plugin.WindowFileHandler;

import java.io.PrintWriter;

public class APLHandler extends WindowFileHandler 
{
  private final APLPlugIn aplPlugIn;
  
  public APLHandler(APLPlugIn aplPlugIn, String name)
  {
    super(name);

    this.aplPlugIn = aplPlugIn;
  }
  
  protected String expand(String namespace, String name, String[] arguments)
  {
    if ("".equals(namespace) && "apl.trace.file".equals(name))
    {
      return String.valueOf(aplPlugIn.getLogFile());
    }
    else
    {
      return super.expand(namespace, name, arguments);
    }
  }
  
  protected void printHeader(PrintWriter out)
  {
  }

}
