/*
 * Reads the server entries for the resource named in the input's "resource" entry from the
 * detectors section of the script's root element. Each entry becomes a Detector event, and the
 * events' texts are joined into result. A null server list gives error 4104, and any exception
 * while reading or building the entries gives error 4103; in both cases result is replaced by that
 * single error event.
 */
package com.sydalia.javaperf.install.detectors;

import com.sydalia.javaperf.install.ErrorEvent;
import com.sydalia.javaperf.install.I3InputParams;
import com.sydalia.javaperf.install.I3Script;

import java.util.List;

import org.jdom.Element;

public class Detectors extends I3Script {

  private static final long serialVersionUID = 1L;
  private Detector[] detectors;
  
  public Detectors(I3InputParams input) throws Exception {
    super(input);
  }
  
  /* (non-Javadoc)
   * @see com.sydalia.javaperf.install.I3Script#run()
   */
  public String run() {
    try {
      String resourceName = (String)input.get("resource");
      List content = getDetectorContent();
      if (content == null) {
        ErrorEvent error = new ErrorEvent(input);
        error.setMessage(getErrorMessage(4104));
        error.setCode(4104);
        result = error.getEvent();
      } else {
        detectors = new Detector[content.size()];
        for (int i = 0; i < detectors.length; i++) {
          Element server = (Element)content.get(i);
          // Each server element needs a versions child; JDOM's getChild returns null when it is
          // absent, and the resulting NullPointerException is reported as error 4103.
          List vers = server.getChild("versions").getChildren("version");
          String[] versions = new String[vers.size()];
          detectors[i] = new Detector(input);
          detectors[i].setType(server.getAttributeValue("type"));
          for (int j=0;j<versions.length;j++) {
            Element version = (Element)vers.get(j);
            versions[j] = version.getTextTrim();
          }
          detectors[i].setVersions(versions);
          // Each detector's text is appended to what result already holds, so servers appear in
          // document order.
          result = result + detectors[i].getEvent();
        }
      }
    } catch (Exception e) {
      ErrorEvent error = new ErrorEvent(input,e);
      error.setMessage(getErrorMessage(4103));
      error.setCode(4103);
      result = error.getEvent();
    }
    
    return result;
  }
  
  private List getDetectorContent() {
    List content = null;
    String resourceName = (String)input.get("resource");
    Element uninstall = rootElement.getChild("detectors").getChild(resourceName);
    content = uninstall.getChildren("server");
    return content;
  }

}
