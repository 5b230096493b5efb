/*
 * Looks up message texts by numeric id in the move_rename section of an XML resource file under
 * the given home directory. The file is parsed once, with external entities turned off where the
 * parser allows it, and converted to a JDOM tree. The tree's root is then kept in a static field
 * for every later lookup. getMessage returns the trimmed text, null when no entry matches, or
 * "Unknown error" when the file cannot be loaded.
 */
package com.sydalia.javaperf.install.moverename;

import com.sydalia.javaperf.util.xml.XMLException;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.jdom.Element;
import org.jdom.input.DOMBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class MessageResourceHelper {

  /**
   * An exception has occurred.
   */
  public static final int ERROR_GENERAL = 4600;

  /**
   * Replacement failed.
   */
  public static final int ERROR_REPLACEMENT_FAILED = 4601;

  /**
   * Archive file (or agent) is corrupt.
   */
  public static final int ERROR_ARCHIVE_AGENT_CORRUPT = 4602;

  /**
   * Running the fingerprint script.
   */
  public static final int MSG_RUN_FP_SCRIPT = 4603;

  private static final String DEFAULT_ERROR_SCRIPT = "install/config/InstallerResources.xml";

  /**
   * Filled on the first load; later calls reuse it even when they pass a different home directory.
   */
  private static Element rootElement;

  public static String getMessage(String i3Home, int id) {
    Element msg = null;
    try {
      msg = getMessageElement(i3Home, id);
      if (msg == null) return null;
      return msg.getTextTrim();
    } catch (XMLException e) {
      return "Unknown error";
    }
  }

  protected static Element getMessageElement(String i3Home, int id) throws XMLException {
    List children = getRootElement(i3Home).getChild("move_rename").getChildren();
    Element candidate = null;
    for (Iterator iter = children.iterator(); iter != null && iter.hasNext();) {
      candidate = (Element) iter.next();
      // Ids are compared as decimal strings, so id 4601 matches an element whose id attribute is
      // "4601"; the first match in document order wins.
      if (candidate.getAttributeValue("id").equals("" + id)) {
        return candidate;
      }
    }
    return null;
  }

  protected static Element getRootElement(String i3Home) throws XMLException {
    if (rootElement == null) {
      // The resource path is resolved against the home directory and made absolute before it is
      // handed to the parser.
      String resourceScript = new File(i3Home, DEFAULT_ERROR_SCRIPT).getAbsolutePath();
      rootElement = new DOMBuilder().build(
          (Document) loadScript(resourceScript)).getRootElement();
    }
    return rootElement;
  }

  private static Node loadScript(String scriptName) throws XMLException {
    DocumentBuilder db;
    Node script = null;
    try {
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      // External entities are not resolved
      try {
        // If the factory rejects either feature, parsing still goes ahead with the parser's
        // default entity handling.
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      } catch (ParserConfigurationException unsupported) {
        // parser without these features
      }
      db = dbf.newDocumentBuilder();
      // The path is passed as the input source's system id, so the parser opens the file itself;
      // open and parse failures are wrapped in XMLException together with the path.
      script = db.parse(new InputSource(scriptName));
    } catch (ParserConfigurationException pce) {
      throw new XMLException("Invalid parser configuration", pce);
    } catch (IOException ioe) {
      throw new XMLException("Unable to open " + scriptName + " script", ioe);
    } catch (SAXException se) {
      throw new XMLException("Unable to parse " + scriptName + " script", se);
    }

    return script;
  }
}
