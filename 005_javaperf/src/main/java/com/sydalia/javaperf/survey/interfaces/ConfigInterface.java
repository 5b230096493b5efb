/*
 * Exposes the survey plugin class name and a debug flag.
 */
package com.sydalia.javaperf.survey.interfaces;

public interface ConfigInterface {
  
  public String getPluginName();
  public boolean getDebug();
  public void setDebug(boolean flag);
  
  
  
  
}
