/*
 * Builds the text for one detected server type, a "+ type" line and a "+ SUCCESS" line, followed
 * by the same pair of lines for each version; getEvent returns just that text.
 */
package com.sydalia.javaperf.install.detectors;

import com.sydalia.javaperf.install.I3InputParams;
import com.sydalia.javaperf.install.I3OutputEvent;

public class Detector extends I3OutputEvent {

  private static final long serialVersionUID = 1L;
  private String type;
  private String[] versions;
  
  public Detector(I3InputParams inputParams) {
    super(inputParams);
  }
  
  public String getEvent() {
    StringBuffer buffer = new StringBuffer();
    buffer.append(getCodedMessage());
    return buffer.toString();
  }
  
  protected String getCodedMessage() {
    StringBuffer buffer = new StringBuffer("+");
    buffer.append(" ").append(type).append(NEWLINE);
    buffer.append("+").append(" ").append("SUCCESS");
    buffer.append(NEWLINE);
    // versions must be set before the event is read; with type "X" and versions {"a"} the text is
    // "+ X", "+ SUCCESS", "+ a", "+ SUCCESS", each line ended by NEWLINE.
    for (int i=0;i<versions.length;i++) {
      buffer.append("+").append(" ").append(versions[i]).append(NEWLINE);
      buffer.append("+").append(" ").append("SUCCESS").append(NEWLINE);
    }
    return buffer.toString();
  }

  public void setType(String type) {
    this.type = type;
  }

  public void setVersions(String[] versions) {
    this.versions = versions;
  }

}
