package com.sydalia.shared.pw;

import java.io.File;
import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Responsible for managing settings xml file used for administration
 * of statistics collection.
 */
public class SettingsHandler
{
  /**
   * <code>purge</code> tag
   */
  public static final String PURGE_TAG = "purge";

  /**
   * <code>summary</code> tag
   */
  public static final String SUMMARY_TAG = "summary";

  /**
   * <code>technologies</code> tag
   */
  public static final String TECHNOLOGIES_TAG = "technologies";

  /**
   * <code>technology</code> tag
   */
  public static final String TECHNOLOGY_TAG = "technology";

  /**
   * <code>code</code> tag
   */
  public static final String CODE = "code";

  /**
   * <code>tech-specific-defaults</code> tag
   */
  public static final String TECH_SPECIFIC_DEFAULTS_TAG = "tech-specific-defaults";

  /**
   * <code>defaults</code> tag
   */
  public static final String DEFAULTS_TAG = "defaults";

  /**
   * <code>t</code> tag
   */
  public static final String SLICE_TAG = "t";

  /**
   * <code>h</code> tag
   */
  public static final String HOUR_TAG = "h";

  /**
   * <code>d</code> tag
   */
  public static final String DAY_TAG = "d";

  /**
   * <code>w</code> tag
   */
  public static final String WEEK_TAG = "w";

  /**
   * <code>m</code> tag
   */
  public static final String MONTH_TAG = "m";

  /**
   * <code>sts-load</code> tag
   */
  public static final String STS_LOAD_TAG = "sts-load";

  /**
   * <code>slice-size</code> tag
   */
  public static final String SLICE_SIZE_TAG = "slice-size";
  
  /**
   * File name
   */
  private static final String FILE = "products/pw/etc/settings.xml";

  /**
   * Delimiter used by API to navigate through xml file.
   */
  private static final String DELMITER = "\\";

  /*
   * Attributes 
   */

  private Document doc = null;
  
  /**
   * Constructor
   */
  public SettingsHandler() throws JDOMException, IOException
  {
    SAXBuilder builder = new SAXBuilder();
    // Do not resolve external entities while parsing the settings file.
    builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
    builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

    // The path is relative, so the file is resolved against the process working directory.
    doc = builder.build(new File(FILE));
  }

  /**
   * Method uses a path separated by delimiter to navigate through 
   * a configuration file.
   * 
   * @param path a path to the desired element.
   * @return an element specified by a path.
   */
  public Element getElement(String path)
  {
    // The path is split on single backslashes, and each part names a child of the previous
    // element, starting below the root. An empty path returns the root itself.
    StringTokenizer tokenizer = new StringTokenizer(path, DELMITER);
    String token = null;
    Element currElement = doc.getRootElement();
    
    while (tokenizer.hasMoreTokens())
    {
      token = tokenizer.nextToken();      
      // getChild returns only the first child with that name, so repeated sibling tags after the
      // first cannot be reached.
      currElement = currElement.getChild(token);
      
      // A missing step throws an unchecked exception instead of returning null, so callers do not
      // have to check the result.
      if (currElement == null) 
      {
        throw new NoSuchElementException("path requested: " + path + " not found in file");
      }
    }
    
    return currElement;
  }
  
  /**
   * For testing only.
   */
  public static void main(String[] args) throws Exception
  {
    SettingsHandler st = new SettingsHandler();
    // In Java source "\\" is a single backslash, so this path walks root, then purge, then
    // technologies.
    Element el = st.getElement("purge\\technologies");
    
    new XMLOutputter(Format.getPrettyFormat()).output(el, System.out);
    
  }
}
