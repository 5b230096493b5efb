/*
 * Formats a failed move/rename outcome as a "+FAIL" line followed by the inherited coded message,
 * which holds the code and message the caller set.
 */
package com.sydalia.javaperf.install.moverename;

import com.sydalia.javaperf.install.I3InputParams;

public class MoveRenameErrorEvent extends MoveRenameEvent {

  private static final long serialVersionUID = 1L;

  public MoveRenameErrorEvent(I3InputParams p) {
    super(p);
  }
  
  public String getEvent() {
    StringBuffer buffer = new StringBuffer("+");
    buffer.append("FAIL").append(NEWLINE);
    buffer.append(getCodedMessage());
    return buffer.toString();
  }

}
