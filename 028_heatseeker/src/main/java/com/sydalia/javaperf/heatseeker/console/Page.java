package com.sydalia.javaperf.heatseeker.console;

import java.awt.Component;
import java.io.IOException;
import java.net.URL;

/**
 * An interface for the pages of a {@link Wizard}.
 */
public interface Page
{
  /**
   * Returns the title of this <code>Page</code>.
   *
   * @return a title <code>String</code>.
   */
  public String getTitle();
  
  /**
   * Returns the help-page for this <code>Page</code>.
   *
   * @return an <code>URL</code> to a help page.
   */
  public URL getHelpURL() throws IOException;
  
  /**
   * Returns the GUI-component for this <code>Page</code>.
   *
   * @return a <code>Component</code> that represents this
   *   <code>Page</code>.
   */
  public Component getComponent();
}
