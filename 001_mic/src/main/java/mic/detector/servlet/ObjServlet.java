package mic.detector.servlet;

import java.io.PrintStream;
import java.lang.reflect.Method;

import talvinex.Signature;

import mic.detector.Detector;
import mic.detector.utils.IMonitoredObject;
import mic.detector.vendor.VendorFactory;

/**
 * This class represents servlet object found in web.xml file
 */
public class ObjServlet implements IMonitoredObject {

  private String strDeployedName;    // servlet name given in web.xml file
  private String strServletClassName;       // fully qualified name of servlet class
  private String strPath;       // path the servlet class is loaded from
  private String strDescription;     // description of this servlet
  private String strDisplayName; // display name of this servlet
  /**
   * Returned by getObjectType and written as add_info in the hook data.
   */
  private static String RESOURCETYPE = "2"; // servlet resource type
  /**
   * Shared by all instances and never reset; it numbers the monitor.register_class keys.
   */
  private static int nServletCounter = 0;

  public ObjServlet() {

  }

  /**
   * Create new ObjServlet instance with given parameters
   * @param strDeployedName        String
   * @param strServletClassName           String
   * @param strPath        String
   */
  public ObjServlet(String strDeployedName, String strServletClassName, String strPath) {
    this.strDeployedName      = strDeployedName;
    this.strServletClassName  = strServletClassName;
    this.strPath              = strPath;
  }

  /**
   * Create new ObjServlet instance
   * @param strDeployedName         String
   * @param strServleClassName          String
   * @param strDisplayName       String
   * @param strDescription  String
   */
  public ObjServlet( String strDeployedName,
      String strServleClassName,
      String strDisplayName,
      String strDescription ) {

    this.strDeployedName      = strDeployedName;
    this.strServletClassName  = strServleClassName;
    this.strDisplayName    = strDisplayName;
    this.strDescription    = strDescription;
  }

  /**
   * Setting deployed name
   * @param strDeployedName  String
   */
  public void SetDeployedName( String strDeployedName ) {
    this.strDeployedName = strDeployedName;
  }

  /**
   * Set servlet name
   * @param strServletClassName   String
   */
  public void SetServletClassName( String strServletClassName ) {
    this.strServletClassName = strServletClassName;
  }

  /**
   * Set service path
   * @param strPath  String
   */
  public void SetPath( String strPath ) {
    this.strPath = strPath;
  }

  /**
   * Set decription of this servlet
   * @param strDescription String
   */
  public void SetDescription( String strDescription ) {
    this.strDescription = strDescription;
  }

  /**
   * Set display name for this servlet
   * @param strDisplayName  String
   */
  public void SetDisplayName( String strDisplayName ) {
    this.strDisplayName = strDisplayName;
  }

  /**
   * Get path to this servlet (jar file name)
   * @return String  jar file
   */
  public String GetServletPath() {
    return strPath;
  }

  /**
   * Get deployment name of this servlet
   * @return String deployment name
   */
  public String GetDeployedName() {
    return strDeployedName;
  }

  /**
   * Get deployment short name of this servlet (suffix after last point)
   * @return String short name
   */
  public String GetShortDeployName() {
    // Text after the last dot, e.g. "a.b.Foo" gives "Foo"; with no dot the whole name is returned.
    // Throws if no deployed name is set.
    return strDeployedName.substring( strDeployedName.lastIndexOf( "." ) + 1 );
  }

  /**
   * Get full servlet class name
   * @return String full class name
   */
  public String GetServletClassName() {
    return this.strServletClassName;
  }

  /**
   * Returns summary of ObjServlet
   * @return String summary of ObjServlet
   */
  public String toString() {
    String out = "Deployed name : " + strDeployedName +
        ". Servlet full name " + strServletClassName +
        " Classpath to this servlet " + strPath +
        "\n---------------------------------------------------------------\n";
    return out;
  }

  /**
   * Sets parameters for this servlet object
   * @param strProperty String
   * @param strValue String
   */
  public void SetProperty( String strProperty, String strValue ) {

    // Names follow the servlet element children of web.xml; any other child is printed and
    // ignored.
    if( strProperty.equals( "servlet-name" ) ) {
      strDeployedName = strValue;

    } else if( strProperty.equals( "display-name" ) ) {
      strDisplayName = strValue;

    } else if( strProperty.equals( "description" ) ) {
      strDescription = strValue;

    } else if( strProperty.equals( "servlet-class" ) ) {
      strServletClassName = strValue;

    } else {
      System.out.println( "ObjServlet. Unsuported property : " + strProperty +
          " value : " + strValue );
    }
  }

  /**
   * Get type of this servlet object
   * @return String servlet type
   */
  public String getObjectType() {
    return( RESOURCETYPE );
  }

  /**
   * Write servlet data to stream
   * @param fout PrintStream
   * @param method String
   * @param cb_class String
   */
  public void WriteHookData( PrintStream fout, String method, String cb_class ) {
    // Class name and method are joined with no separator, so any separator must come with method.
    fout.println( "[" + strServletClassName + method + "]" );
    fout.println( ";--------------------------------------------------------" );
    fout.println( "class      = " + strServletClassName );
    fout.println( "method     = !.*" );
    fout.println( "signature  = !.*" );
    fout.println( "cb_class   = " + cb_class );
    fout.println( "general_cb = true" );
    fout.println( "add_info = " + this.getObjectType() );
    fout.println( "" );
  }

  /**
   * Write data to stream to be used for monitoring of servlet classes
   * @param fout PrintStream
   */
  public void WriteMonitorData( PrintStream fout ) {
    // Incremented before the class is loaded, so a failed load still uses up a number and keys
    // stay unique across calls, e.g. the third call writes monitor.register_class.3.
    nServletCounter ++;
    try {
      Class cls = null;
      try {
        cls = Detector.getDetectCL().loadClass( strServletClassName, strPath );
      } catch( Exception e ) {
        System.out.println( e );
        e.printStackTrace();
      }
      if( cls == null ) {
        System.out.println( "ObjServlet.registerMonitor: Failed to load class " +
            strServletClassName + " . Try to add " + strPath +
            " to Classpath." );
        return;
      }

      // Write method list
      String strMethod = strServletClassName;
      // Only methods declared by this class, not inherited ones, in no guaranteed order. All go on
      // one line: the class name, then per method ":name(", the parameter signatures, ")" and the
      // return signature.
      Method methods[] = cls.getDeclaredMethods();

      for( int i = 0; i < methods.length; i++ ) {
        Method method = methods[i];
        strMethod += ":" + method.getName() + "(";

        // Add all params in this list
        Class params[] = method.getParameterTypes();
        for( int j = 0; j < params.length; j++ ) {
          Class param = params[j];
          strMethod += Signature.class2signature( param );
        }

        strMethod += ")";

        // Add return value types
        Class retType = method.getReturnType();
        strMethod += Signature.class2signature( retType );
      }
      fout.println( "monitor.register_class." + nServletCounter + " = " + strMethod );
    }
    catch( Throwable e ) {
      System.out.println( "ObjServlet.registerMonitor: Error occured while " +
          "registering servlet (#" + nServletCounter + ") " +
          strServletClassName  + " from jar " + strPath + " : " );
      System.out.println( e );
    }
  }

  /**
   * Write class hook line to stream
   * @param fout PrintStream
   */
  public void WriteCJHook( PrintStream fout ) {
    // Writes the class name with an empty value.
    fout.println( strServletClassName + "=" );
  }

  /**
   * Returns true only when the class loads from strPath and VendorFactory.isInstanceOf reports it
   * as an HttpServlet; any load failure or error returns false.
   */
  public static boolean IsServletClass( String strClassName, String strPath ) {
    try {
      Class cls = Detector.getDetectCL().loadClass( strClassName, strPath );
      if( VendorFactory.isInstanceOf( cls, "javax.servlet.http.HttpServlet" ) ) {
        return( true );
      } else {
        return( false );
      }
    } catch( Exception e ) {
      System.out.println( e );
      e.printStackTrace();
    } catch( Throwable e ) {
      System.out.println( "Exception in ObjServlet: " + e + "\nTry to add this class or class it depends of to the classpath" );
    }
    return( false );
  }
}
