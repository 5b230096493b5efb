package com.sydalia.javaperf.heatseeker.console;

/**
 * An interface for wizards that bring up several {@link Page}s in order.
 */
public interface Wizard
{
  /**
   * Returns the title of this <code>Wizard</code>.
   *
   * @return a title <code>String</code>.
   */
  public String getTitle();
  
  /**
   * Starts the process and returns the first {@link Page} in it.
   * 
   * @return a {@link Page}
   */
  public Page start();
}
