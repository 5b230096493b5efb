/*
 * Move/rename output event whose text is only the base class's coded message, with no status line
 * before it.
 */
package com.sydalia.javaperf.install.moverename;

import com.sydalia.javaperf.install.I3InputParams;
import com.sydalia.javaperf.install.I3OutputEvent;

public class MoveRenameEvent extends I3OutputEvent {

  private static final long serialVersionUID = 1L;

  public MoveRenameEvent(I3InputParams p) {
    super(p);
  }
  
  public String getEvent() {
    return getCodedMessage();
  }

}
