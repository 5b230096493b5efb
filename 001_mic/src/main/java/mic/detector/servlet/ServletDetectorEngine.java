package mic.detector.servlet;

import java.util.Vector;

import mic.detector.Detector;

/**
 * This class detects servlets through the vendor service provider
 * and hooks their classes.
 */
public class ServletDetectorEngine extends Detector {

  /**
   * Detects servlets reported by the service provider
   */
  public ServletDetectorEngine() {

    // All detection runs in the constructor; without a provider nothing is hooked.
    if( getServiceProvider() == null ) {
      System.out.println( "No servlet provider defined " );
      return;
    }
    Vector servlets = null;
    try {
      servlets = getServiceProvider().getAllServlets();
    } catch( Exception exe ) {
      System.out.println( "ServletDetectorEngine exception occured " + exe );
    }

    // A provider exception leaves servlets null and also ends here.
    if( servlets == null ) {
      System.out.println( "No servlets were found" );
      return;
    }

    System.out.println( "-------------------- " + servlets.size() + " servlets were found --------------------" );

    String strPreviousPath = "";
    for( int i = 0; i < servlets.size(); i++ ) {
      // Every entry must be an ObjServlet or the cast throws.
      ObjServlet servlet = (ObjServlet)servlets.get( i );
      System.out.println( servlet.toString() );

      int shortName = 0;
      String strNewPath = servlet.GetServletPath();
      // A class loader source is added only for a non-empty path that is not the previous
      // servlet's path.
      if( ( strPreviousPath != strNewPath ) && strNewPath.length() > 0 )
        detect_cloader.addSource( strNewPath );

      strPreviousPath = strNewPath;

      hooks_generator.hookClass( servlet.GetServletClassName(), servlet );
    }
  }

  /**
   * Get Vendor specific service provider
   * @return IServletServiceProvider
   */
  public IServletServiceProvider getServiceProvider() {
    return( (IServletServiceProvider)vendor_support );
  }

  /**
   * Perform check on found jar file; does nothing for servlets
   * @param strFileName String
   */
  public void checkEntry( String strFileName ) {
  }
}
