package mic.detector.servlet;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import mic.detector.ejb.XMLDD;
import mic.detector.utils.ArchiveUtils;
import mic.detector.utils.DetectUtils;
import mic.detector.utils.DetectorProperties;

/**
 * This class unzip Ear file and parse all found war files in order to detect servlet classes.
 */
public class WarFileReader implements DetectorProperties {

  /**
   * This function extracts WAR file from EAR archive and store it in special temporary directory
   *
   * @param earName EAR file name
   * @param warName WAR entry name inside the EAR
   * @return String new WAR full path
   */
  public static String extractWarsFromEAR( String earName, String warName ) {
    // Returns the extracted path, or "" on any failure inside the method; never null.
    if ( DEBUG_DETECTOR )
      System.out.println( "WarFileReader.extractWarsFromEAR ear is : " + earName + " war is : " + warName );
    File earFile = new File( earName );

    // War files are extracted into a temporary directory
    // beside the parent directory of the EAR

    String tmpDirName = new File( earFile.getParent() ).getParent() +
                              File.separator +
                              "merc_tmp";
    // The directory is two levels above the EAR, e.g. /a/b/app.ear gives /a/merc_tmp, shared by
    // all EARs under /a.
    File    tmpDirFile = new File( tmpDirName );

    // mkdirs returns false for an existing directory, so existence is checked too.
    if ( ! tmpDirFile.mkdirs() && ! tmpDirFile.exists() ) {
      System.out.println( "WarFileReader.extractWarsFromEAR: Failed to create temporary directory: " +
                            tmpDirName );
      return "";
    }

    try {

      String strNormalizedName = warName.replace( '\\', '/' );
      int dirsep = strNormalizedName.lastIndexOf('/');
      if ( dirsep == -1 )
        dirsep = 0;
      // Keeps the name from the last slash on, e.g. "mods/app.war" appends "/app.war"; with no
      // slash the whole name is used.
      String strWarFileName = tmpDirName + File.separator + strNormalizedName.substring( dirsep );
      File tmpWarFile = new File( strWarFileName );

      System.out.println( "Extracting war file ... " + warName );
      ArchiveUtils.extractEntry( earFile, warName, tmpWarFile );

      return strWarFileName;
    }
    catch (Exception exc) {
      System.out.println( "WarFileReader.extractWarsFromEAR: exception occued when extracting " + earName );
      exc.printStackTrace();
    }
    return "";
  }

  /**
   * Read war file and detect all servlets
   *
   * @param warFileName WAR file to be checked
   * @return Vector vector of ObjServlet objects
   */
  public static Vector GetServletFromWar( String warFileName ) {
    if( DEBUG_DETECTOR )
      System.out.println( "WarFileReader.GetServletFromWar war file name : " + warFileName );
    try {
      Object xmlDescr = null;
      String strClassesDir = null;
      File warFile = new File( warFileName );

      // A file is read as a WAR archive, anything else as an expanded web application directory.
      if( warFile.isFile() ) {
      // let us consider that this is the archive

        InputStream is = ArchiveUtils.getInputStream( warFileName, "WEB-INF/web.xml" );
        if ( is == null )
          return null;

        xmlDescr = is;
        String strRootDir = null;

        strRootDir = warFile.getName();
        // "shop.war" gives "shop"; a name without ".war" throws here and the method returns null.
        strRootDir = strRootDir.substring( 0, strRootDir.lastIndexOf( ".war" ) );

        File classesDir = new File(warFile.getParent() + File.separator + strRootDir );
        ArchiveUtils.extractDirectoryEntry( warFile, "WEB-INF/classes",
                                            classesDir);

        // Classes are extracted beside the WAR, e.g. /x/shop.war to /x/shop/WEB-INF/classes, and
        // this directory becomes each servlet's load path.
        strClassesDir = classesDir.getAbsolutePath() + File.separator + "WEB-INF" + File.separator + "classes";

      } else {
        // this is a directory
        String webDescriptor = warFileName + File.separator +
            "WEB-INF" + File.separator + "web.xml";

        File xmlFile = new File( webDescriptor );
        // A missing web.xml throws and the method returns null.
        InputStream is = new FileInputStream( xmlFile );
        xmlDescr = is;
        strClassesDir = warFileName + File.separator + "WEB-INF" + File.separator + "classes";
      }

      Vector vServlets = XMLDD.parseWebDescriptor( xmlDescr, strClassesDir );
      if( vServlets == null ) {
        return null;
      }

      return vServlets;
    } catch( Exception exc ) {
      System.out.println( "GetServletFromWar.checkXMLDD: Exception while reading: " + warFileName );
      System.out.println( exc.getMessage() );
      exc.printStackTrace();
    }
    return null;
  }

  /**
   * Returns defined classes in jar files
   * @param strJarName String
   * @return Vector
   */
  public static Vector ReadClassesFromJar( String strJarName ) {
    // Any failure yields an empty vector, never null.
    try {
      Vector vExcRE = null;

      InputStream is = ArchiveUtils.getManifestInputStream( strJarName );
      vExcRE = DetectUtils.grep( new InputStreamReader( is ), ".class", false );

      // Turn the manifest lines into class names
      Vector vClasses = new Vector();

      for( int i = 0; i < vExcRE.size(); i++ ) {
        String strName = (String)vExcRE.elementAt( i );
        // Drops a six-character prefix such as "Name: " and turns slashes into dots, e.g. "Name:
        // com/x/A.class" gives "com.x.A".
        strName = strName.substring( 6 ).replace( '/', '.' );
        strName = strName.substring( 0, strName.lastIndexOf( ".class" ) );

        vClasses.add( strName );
      }

      return( vClasses );
    } catch( Exception exc ) {
      return( new Vector() );
    }
  }
}
