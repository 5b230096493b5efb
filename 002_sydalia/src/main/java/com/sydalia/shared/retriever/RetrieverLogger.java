package com.sydalia.shared.retriever;

import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.os.LocalOsDetails;

/**
 * A singleton that returns a Logger object. It checks for a system property
 * called "PRECISE_JVM" that should contain the JVM identifier. The identifier is
 * used for the name of the logger. If the system property isn't defined, the
 * identifier is taken from the java command; if that fails too, the
 * logger ID will be "unknown".
 * 
 */
public class RetrieverLogger
{
  private static final String PRODUCTS = "products\\";

  private static Logger m_log = null;

  /**
   * Returns a Logger object. e.g.
   * com.sydalia.shared.OMDE.retriever where OMDE is the JVM identifier.
   * 
   * @return the logger for the current package.
   */
  public static Logger getLogger()
  {
    // The logger is created on the first call and reused afterwards, so its name is fixed by the
    // identifier found at that moment.
    if (m_log == null)
    {
      m_log = LogService.loadLogger("com.sydalia.shared." + getIdentifier() + ".retriever", null, "IN", "INBA", null,
	  null, false, null);
    }
    return m_log;
  }

  /**
   * Order of precedence is PRECISE_JVM, then the main class from sun.java.command, then on Windows
   * a folder name from java.library.path, else "unknown".
   */
  private static String getIdentifier()
  {
    String identifier = System.getProperty("PRECISE_JVM");
    if (identifier != null)
    {
      return identifier;
    }

    // Retrieve the product name from the java command
    identifier = System.getProperty("sun.java.command");
    if (identifier == null)
    {
      LocalOsDetails localOsDetails = new LocalOsDetails();
      if (localOsDetails.isWindowsMachine())
      {
	// Takes the folder after "products\", e.g. "C:\x\products\ABC\bin" gives "ABC".
	String path = System.getProperty("java.library.path");
	int products = path.indexOf(PRODUCTS);
	if (products > 0)
	{
	  identifier = path.substring(products + PRODUCTS.length());
	  int slash = identifier.indexOf("\\");
	  if (slash > 0)
	  {
	    identifier = identifier.substring(0, slash);
	  }
	}
      }
    }
    else
    {
      // e.g. "com.a.Main arg" gives "Main".
      identifier = identifier.trim();

      // Remove everything after the first space
      int space = identifier.indexOf(' ');
      if (space > 0)
      {
	identifier = identifier.substring(0, space);
      }

      // Remove any package information
      int point = identifier.lastIndexOf('.');
      if (point > 0)
      {
	identifier = identifier.substring(point + 1);
      }
    }

    if (identifier == null)
    {
      identifier = "unknown";
    }
    return identifier;
  }
}
