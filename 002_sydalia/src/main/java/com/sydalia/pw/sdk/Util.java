package com.sydalia.pw.sdk;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.RegistryElement;
import com.sydalia.shared.util.registry.RegistryRequestBuilder;
import com.sydalia.shared.util.registry.RegistryResponseHandler;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;

//*********************************************
// Class Util
//*********************************************
/**
 * SDK Utility class methods.
 * Used by Plugin/Plugout classes.
 *
 */
public final class Util {

  /**
   * Method to retrieve the technology code from the FocalPoint
   *
   * @param is InputStream (not null)
   *
   * @return Technology code received
   *
   * @exception SDKException Thrown in case of an error happens
   *
   **/
  public static synchronized String retrieveTechCode( InputStream is ) throws SDKException {

    // The expected input is one line such as "tech_code XY", which yields "XY".
    String token = null;
    StringBuffer stdin = null;

    // Every failure here, including end of stream, a missing space or a wrong keyword, is reported
    // as 2510244.
    try {

      // The reader is not closed, because closing it would close the caller's stream.
      BufferedReader in = new BufferedReader( new InputStreamReader(is) );

      // Expected input line: "tech_code <code>"
      stdin = new StringBuffer( in.readLine() );

      // If there is no space, indexOf returns -1 and substring throws, which the catch turns into
      // 2510244.
      token = stdin.substring( 0, stdin.indexOf( " " ) );
      if ( ! token.equals( "tech_code" ) ) {
        throw new Exception();
      }

      // Everything after the first space is returned as it stands, so "tech_code A B" yields "A B"
      // and "tech_code " yields "".
      token = stdin.substring( stdin.indexOf( " " ) + 1 );

      return token;

    } catch( Exception e ) {

      // Error. Can not retrieve tech_code
      throw new SDKException( "2510244",
                              null,
                              null,
                              new String[]{(stdin==null?"":stdin.toString())},
                              null );
    }

  } // end of retrieveTechCode

  /**
   * Method to create a directory. If it already exists, do nothing.
   *
   * @param fileName Directory name to be created (not null)
   *
   * @return Void
   *
   * @exception SDKException Thrown in case of an error happens
   *
   **/
  public static synchronized void mkdir( String fileName )
    throws SDKException {

    // An existing path counts as success even when it is a plain file, not a directory.
    File file = new File( fileName );

    if (file.exists()) {
      return;
    }

    // mkdirs also creates missing parent directories and returns false on failure.
    if ( !( new File( fileName ) ).mkdirs() ) {

      // Error. Creating directory
      throw new SDKException( "2510239",
                              null,
                              new String[]{fileName},
                              null,
                              null );

    }

  } // end of mkdir

  /**
   * Method to delete a file or a directory.
   *
   * @param fileName File to be deleted (not null)
   *
   * @return Void
   *
   * @exception SDKException Thrown in case of an error happens
   *
   **/
  public static synchronized void deleteFile( String fileName )
    throws SDKException {

    // A missing path is not an error, so repeated deletes are harmless.
    File file = new File( fileName );

    // Delete file
    if (file.exists()) {

      // Delete directory contents first
      if ( file.isDirectory() ) {

        // listFiles returns null if the directory cannot be read, which would make the loop below
        // throw NullPointerException.
        File[] ff = file.listFiles();

        for (int i =0 ; i < ff.length ; i ++) {

          // Children are deleted depth-first, because File.delete removes only empty directories.
          deleteFile( ff[i].getPath() );

        }
      }

      // A failed delete stops at the first entry that cannot be removed, leaving the earlier
      // deletes done.
      if ( !file.delete() ) {

        // Error. Deleting file or directory
        throw new SDKException( "2510240",
                                null,
                                new String[]{fileName},
                                null,
                                null );
      }

    }

  } // end of deleteFile

  /**
   * Method to retrieve the location were the files will be published
   * Used both in Plugout and Plugin
   *
   * @param tech_code Technology Code (not null, not void)
   *
   * @return String containing the location
   *
   **/
  public static synchronized String techPublishDir( String tech_code ) {

    // The trailing slash lets publishedFileName append a bare file name, for example
    // products/pw/plug-in/dist_files/XY/ plus name.
    return new StringBuffer().append( "products/pw/plug-in/dist_files" ).
                                      append("/").append(tech_code).append("/").toString();

  } // end of techPublishDir

  /**
   * Method to retrieve the registry location of the Plugin
   *
   * @param tech_code Technology Code (not null, not void)
   *
   * @return String containing the location
   *
   **/
  public static synchronized String pluginRegDir( String tech_code ) {

    // For "XY" this gives /registry/external/XY/.
    return new StringBuffer().append( "/registry/external" ).
                                      append("/").append(tech_code).append("/").toString();

  } // end of pluginRegDir

  /**
   * Method to retrieve the registry location of the Plugin Techcode eTD
   *
   * @param tech_code Technology Code (not null, not void)
   *
   * @return String containing the location
   *
   **/
  public static synchronized String pluginEtdFile( String tech_code ) {

    // For "XY" this gives /registry/external/etd/XY/.
    return new StringBuffer().append( "/registry/external/etd" ).
                                      append("/").append(tech_code).append("/").toString();

  } // end of pluginEtdFile

  /**
   * Method to retrieve the published file name
   * Used both in Plugout and Plugin
   *
   * @param fileName Original file name (not null, not void)
   * @param tech_code Technology Code (not null, not void)
   *
   * @return String containing the location
   *
   **/
  public static synchronized String publishedFileName( String fileName,
                                                       String tech_code ) {

    // This relies on techPublishDir ending in "/".
    return new StringBuffer().append( techPublishDir( tech_code ) ).append(fileName).toString();

  } // end of publishedFileName

  /**
   * Method to retrieve the ddml file name generated out of the PropTree
   * eTD file
   *
   * @param tech_code Technology Code (not null, not void)
   *
   * @return String containing the ddml file name
   *
   **/
  public static synchronized String ddmlFileName( String tech_code ) {

    // The tech code keeps its case here, unlike in ddmlControlFileName.
    return new StringBuffer().append("ps_pw" ).
                                      append( tech_code ).
                                      append( "_db_entities.xml" ).toString();

  } // end of ddmlFileName

  /**
   * Method for retrieving the ddml Control file name generated out of the
   * PropTree eTD file.
   *
   * @param tech_code Technology Code (not null, not void)
   *
   * @return String containing the ddml Control file name
   *
   **/
  public static synchronized String ddmlControlFileName( String tech_code )
    throws PssInternalException {

    // Location in the SRE for the selected DDMS database dbms
    final String PW_DBMS_REG_ENTRY = "/registry/products/pw/focalpoint/database/dbms";

    // Build a rrb for retrieving the selected DDMS database dbms
    RegistryRequestBuilder rrb = new RegistryRequestBuilder();

    // Every call makes a registry round trip, so each use of this name queries FocalPoint again.
    rrb.addGet( 1, PW_DBMS_REG_ENTRY );

    // A failed request surfaces as PssInternalException to the caller.
    RegistryResponseHandler rh = rrb.sendRequestToFocal();

    // Get the registry element
    RegistryElement regEl = (RegistryElement)(rh.getResponse());

    // A missing get/dbms child throws NullPointerException rather than PssInternalException.
    String dbmsKind = regEl.getChild("get").getChild("dbms").getText();

    // Lower the technology Code
    String tc = EnhancedString.lower(tech_code);

    // For "XY" with dbms value D this gives pwxy_D_ddmls.xml.
    return new StringBuffer().append( "pw" ).
                              append( tc ).
                              append( "_" ).
                              append( dbmsKind ).
                              append( "_ddmls.xml" ).toString();

  } // end of ddmlControlFileName

  /**
   * Method to retrieve the correct platform new line to write in the outputstream.
   *
   * @param void
   *
   * @return String containing native platform new line separator
   *
   **/
  public static String newLine() {
    // "\n" is kept as the default if the property lookup throws.
    String newLine = "\n";
    try {
      // getProperty returns null when the property is unset, and callers would then append the
      // text "null".
      newLine = System.getProperty("line.separator");
    } catch (Exception e) {
    }
    // Callers put this separator after the "+SUCCESS" status line and after each action item line.
    return newLine;
  }



} // end of class
