/*
 * Output event that always yields one fixed end-of-uninstall progress line and is built without
 * input parameters.
 */
package com.sydalia.javaperf.install.uninstaller;

import com.sydalia.javaperf.install.I3OutputEvent;

public class UninstallEvent extends I3OutputEvent {

  private static final long serialVersionUID = 1L;
  protected final String SUCCESS = "+100 100 LASTSTEP END done";
  
  public UninstallEvent() {
    super();
  }

  /* (non-Javadoc)
   * @see com.sydalia.javaperf.install.I3OutputEvent#getEvent()
   */
  public String getEvent() {
    StringBuffer buffer = new StringBuffer();
    buffer.append(SUCCESS);
    return buffer.toString();
  }

}
