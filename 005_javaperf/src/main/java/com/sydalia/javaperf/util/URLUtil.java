/*
 * Parses resource URLs and exit-point object names held as strings. JAR URLs are split into
 * archive path and entry name, and names are cut down to host and port or to a URL without its
 * query. Invocation types or name suffixes are classed as HTTP, REST or web service. Every method
 * is static and reads only the constant lists below.
 */
package com.sydalia.javaperf.util;

import java.net.URL;

public class URLUtil
{
  public static final String EMPTY_STRING = "";
  public static final String[] WS_INVOCATION_TYPE = { "Web Service", "Service" };
  public static final String[] HTTP_INVOCATION_TYPE = { "HTTP Client" };
  /**
   * Matched case-sensitively as suffixes by isRESTRequest, leading space included, so "orders
   * (GET)" qualifies but "orders(GET)" and "orders (get)" do not.
   */
  public static final String[] REST_METHODS = { " (GET)", " (PUT)", " (POST)", " (HEAD)", " (DELETE)", " (OPTIONS)" };
  
  /**
   * Tests the full toString form, so "jar:file:/a.jar!/x/Y.class" is true: "file:" appears
   * anywhere and "!" sits past index 0.
   */
  public static boolean isJAREntry(URL url)
  {
    String fileName = url.toString();
    int headIndex = fileName.indexOf("file:");
    int separatorIndex = fileName.indexOf("!");
    if ((headIndex >= 0) && (separatorIndex > 0)) {
      return true;
    }
    return false;
  }
  
  /**
   * Works on getFile, which for a jar URL keeps the "file:/a.jar!/x/Y.class" part; skipping two
   * characters drops "!/" and yields "x/Y.class". URLs that are not JAR entries return getFile
   * unchanged.
   */
  public static String getJAREntryName(URL url)
  {
    String fileName = url.getFile();
    if (!isJAREntry(url)) {
      return fileName;
    }
    int separatorIndex = fileName.indexOf("!");
    if (separatorIndex > 0) {
      return fileName.substring(separatorIndex + 2);
    }
    return "";
  }
  
  /**
   * For "file:/a.jar!/x/Y.class" the prefix is cut only when "file:" starts the string, then
   * everything from "!" is dropped, giving "/a.jar".
   */
  public static String getJARFilename(URL url)
  {
    String fileName = url.getFile();
    if (!isJAREntry(url)) {
      return fileName;
    }
    int headIndex = fileName.indexOf("file:");
    if (headIndex == 0) {
      fileName = fileName.substring(headIndex + 5);
    }
    int separatorIndex = fileName.indexOf("!");
    if (separatorIndex > 0) {
      fileName = fileName.substring(0, separatorIndex);
    }
    return fileName;
  }
  
  public static String getDomainPortDestination(String objName)
  {
    StringBuffer sb = new StringBuffer();
    
    int endIndex = -1;
    int startIndex = objName.indexOf("//");
    if (startIndex > -1) {
      endIndex = objName.indexOf("/", startIndex + 2);
    } else {
      endIndex = objName.indexOf("/");
    }
    if ((endIndex > -1) && (startIndex > -1)) {
      sb.append(objName.substring(startIndex + 2, endIndex));
    } else if (endIndex > -1) {
      sb.append(objName.substring(0, endIndex));
    } else {
      sb.append(objName);
    }
    return sb.toString();
  }
  
  /**
   * Case-insensitive exact match against the list; a null type matches nothing and gives false.
   */
  public static boolean isHttp(String type)
  {
    boolean is = false;
    for (int i = 0; i < HTTP_INVOCATION_TYPE.length; i++) {
      if (HTTP_INVOCATION_TYPE[i].equalsIgnoreCase(type))
      {
        is = true;
        break;
      }
    }
    return is;
  }
  
  public static boolean isRESTRequest(String objName)
  {
    boolean is = false;
    if (objName == null) {
      return false;
    }
    for (int i = 0; i < REST_METHODS.length; i++) {
      if (objName.endsWith(REST_METHODS[i]))
      {
        is = true;
        break;
      }
    }
    return is;
  }
  
  /**
   * Only checks that "{", "}" and "//" all occur somewhere, in any order.
   */
  public static boolean isJAXWS(String objName)
  {
    if (objName == null) {
      return false;
    }
    return (objName.indexOf("{") > -1) && (objName.indexOf("}") > -1) && (objName.indexOf("//") > -1);
  }
  
  public static boolean isWSRequest(String type)
  {
    boolean is = false;
    for (int i = 0; i < WS_INVOCATION_TYPE.length; i++) {
      if (WS_INVOCATION_TYPE[i].equalsIgnoreCase(type))
      {
        is = true;
        break;
      }
    }
    return is;
  }
  
  public static boolean hasDomainAndPortForExitPoint(String objName, String type)
  {
    return (isHttp(type)) || (isRESTRequest(objName)) || (isWSRequest(type));
  }
  
  public static String getURL(String objName)
  {
    String url = null;
    if (objName != null)
    {
      String name = objName.toLowerCase();
      int httpIndex = name.indexOf("http");
      if (httpIndex > -1) {
        url = removeUrlParameters(objName.substring(httpIndex));
      }
    }
    return url;
  }
  
  public static String removeUrlParameters(String objName)
  {
    if (objName == null) {
      return "";
    }
    StringBuffer sb = new StringBuffer();
    int queryIndex = objName.indexOf("?");
    if (queryIndex > -1)
    {
      int paramIndex = objName.indexOf(" (");
      sb.append(objName.substring(0, queryIndex));
      if (paramIndex > -1) {
        sb.append(objName.substring(paramIndex));
      }
    }
    else
    {
      sb.append(objName);
    }
    return sb.toString();
  }
}
