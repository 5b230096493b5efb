package com.sydalia.javaperf.heatseeker.console;

import java.awt.Component;
import java.io.IOException;
import java.net.URL;

/**
 * A context that supplies a title, a help page and a GUI component.
 */
public interface PageContext
{
  /**  
   * Return the title for display within the GUI.
   * @return the title string 
   */
  public String getTitle();

  /**
   * Return the help URL.
   * @return the help URL
   */
  public URL getHelpURL() throws IOException;

  /**
   * Return the GUI component
   * @return the component
   */
  public Component getComponent();
}
