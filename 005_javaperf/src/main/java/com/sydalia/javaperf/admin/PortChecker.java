/*
 * Checks whether a TCP port accepts connections. parseOpts fills the static fields from option
 * pairs, setValues may override host and port from an XML document fetched by URL, and isPortAlive
 * tries one connection. main exits with 1 for open, 0 for closed and -1 for bad options, while
 * run_main returns the answer as a boolean.
 */
package com.sydalia.javaperf.admin;

import java.net.Socket;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.jaxen.XPath;
import org.jaxen.dom.DOMXPath;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class PortChecker
{
  /**
   * Shared by every call in the JVM and never reset, so a later run_main call keeps values from
   * earlier calls for options it does not pass.
   */
  private static String 
    host = null,
    port = null,
    xmlUrl = null,
    xpathHost = null,
    xpathPort = null;
  
  public static void main(String[] args)
  {
    int result = 1;
    int portNumber = 0;
    
    try {
      parseOpts(args);
      setValues();
      portNumber = Integer.parseInt(port);
    } catch (Exception ex) {
      System.out.println(ex.getMessage());
      usage();
      System.exit(-1);
    }
    
    // A missing port, with no XPath for it either, makes parseInt throw above, inside the option
    // error handling.
    if (!isPortAlive(host, portNumber))
        result = 0;
    
    System.exit(result);
  }
  
  /**
   * Same steps as main, but the answer comes back as the return value instead of an exit, so other
   * code can call it.
   */
  public static boolean run_main(String[] args)
  {
    int portNumber;
    try {
      parseOpts(args);
      setValues();
      portNumber = Integer.parseInt(port);
    } catch (Exception ex) {
      System.out.println(ex.getMessage());
      usage();
      return false;
    }
    
    if (!isPortAlive(host, portNumber))
        return false;
    
    return true;    
  }
  
  final public static void usage() {
    
    System.out.println("Usage:");
    System.out.println("   java com.sydalia.javaperf.admin.PortChecker [options]");
    System.out.println();
    System.out.println("Where [options] can be:");
    System.out.println("   -h <host> -p <port>      (i.e. -h localhost -p 1234)");    
    System.out.println("or");
    System.out.println("   -u <url/to/some/xml/file> -xh <XPath expression for host> -xp <XPath expression for port>");
    System.out.println();
    System.out.println("If no host is set, localhost is assumed.");
    
    
  }  
  
  /**
   * Any exception counts as closed, including an unknown host or a port outside 0..65535.
   */
  final private static boolean isPortAlive(String host, int port) {    
    boolean result = false;
    
      try {
          Socket s = new Socket(host, port);
          s.close();
          result = true;
      } catch (Exception ignored) {
      }
      
      return result;
  }
  
  final private static void setValues() throws Exception {    
    Document doc = null;    
    if (null != xmlUrl) {
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      // the XML comes from a caller-supplied URL, so external entities are not resolved
      dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      dbf.setExpandEntityReferences(false);
      DocumentBuilder db = dbf.newDocumentBuilder();
      doc = db.parse(new InputSource(new URL(xmlUrl).openStream()));      
      // XPath results replace -p and -h values, and the XPath host also replaces the localhost
      // default. The cast needs an expression that yields a String; anything else throws
      // ClassCastException, which the callers report as an option error.
      if (null != xpathPort) {
        XPath xpa = new DOMXPath(xpathPort);      
        port = (String) xpa.evaluate(doc);
      }

      if (null != xpathHost) {
        XPath xpa = new DOMXPath(xpathHost);      
        host = (String) xpa.evaluate(doc);
      }
    }
  }
  
  final private static void parseOpts(String[] args) throws Exception {
    if (args.length == 0)
      throw new Exception("No arguments provided.");
    
    // Reads options in pairs, e.g. "-h db1 -p 1521" sets host and port while "-q 1" fails as
    // unknown. An option given last without a value throws ArrayIndexOutOfBoundsException, which
    // is reported like any other option error.
    for (int i = 0 ; i < args.length ; i += 2) {      
      String arg = args[i];      
      if ("-h".equals(arg))
        host = args[i+1];
      else if ("-p".equals(arg))
        port = args[i+1];
      else if ("-u".equals(arg))
        xmlUrl = args[i+1];
      else if ("-xh".equals(arg))
        xpathHost = args[i+1];
      else if ("-xp".equals(arg))
        xpathPort = args[i+1];      
      else
        throw new Exception("Unknown argument: " + arg);
    }
    
    // Applied before setValues, so localhost stays only when neither -h nor a host XPath gives a
    // value.
    if (null == host) {
      host = "localhost";
    }

  }
}
