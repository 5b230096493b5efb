/*
 * Reports XSLT transformation errors, fatal errors and warnings by printing the message and
 * location to standard output; none of the three methods throws.
 */
package mic.detector.utils;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

public class ParserErrorHandler implements ErrorListener {
  public void error(TransformerException exc) {
    System.out.println("XMLParser:parsing error - " + exc.getMessageAndLocation());
  }

  public void fatalError(TransformerException exc) {
    System.out.println("XMLParser:parsing fatalError - " + exc.getMessageAndLocation());
  }

  public void warning(TransformerException exc) {
    System.out.println("XMLParser:parsing warning - " + exc.getMessageAndLocation());
  }
}
