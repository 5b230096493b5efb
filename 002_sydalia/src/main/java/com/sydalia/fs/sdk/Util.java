package com.sydalia.fs.sdk;

import java.io.InputStream;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

/**
 * The files and registry places of the Foresight plug-in of a technology. The steps that the
 * warehouse plug-in shares are handed on to its Util; the names of the Foresight files are kept
 * here. A name made of the technology code takes the code in lower case.
 */
public final class Util {

  private static final String LANGUAGE_DIR = "products/foresight/etc/language/";
  private static final String RESOURCE_POSTFIX = "-txtResource.xml";
  private static final String TITLES_PREFIX = "titles-";

  /**
   * @return the technology code of the first line of the input, "tech_code CODE"
   */
  public static String retrieveTechCode( InputStream is ) throws SDKException {
    try {
      // Any failure of the warehouse Util becomes an SDKException with this message code and the
      // cause.
      return com.sydalia.pw.sdk.Util.retrieveTechCode( is );
    } catch( Exception e ) {
      throw new SDKException( "2510244", null, null, null, e );
    }
  }

  public static void mkdir( String fileName ) throws SDKException {
    try {
      com.sydalia.pw.sdk.Util.mkdir( fileName );
    } catch( Exception e ) {
      // The file name is passed as the message's argument.
      throw new SDKException( "2510239", null, new String[]{fileName}, null, e );
    }
  }

  /**
   * Deletes the file, or the folder with all that it holds.
   */
  public static void deleteFile( String fileName ) throws SDKException {
    try {
      com.sydalia.pw.sdk.Util.deleteFile( fileName );
    } catch( Exception e ) {
      throw new SDKException( "2510240", null, new String[]{fileName}, null, e );
    }
  }

  public static String newLine() {
    return com.sydalia.pw.sdk.Util.newLine();
  }

  public static String pluginRegDir( String tech_code ) {
    return com.sydalia.pw.sdk.Util.pluginRegDir( tech_code );
  }

  public static String pluginEtdFile( String tech_code ) {
    return com.sydalia.pw.sdk.Util.pluginEtdFile( tech_code );
  }

  /**
   * @return the folder of the files that the plug-in publishes to the warehouse
   */
  public static String techPublishDir( String tech_code ) {
    // Unlike the other names here, the technology code is used as given, not in lower case.
    return "products/foresight/plug-in/dist_files/" + tech_code + "/";
  }

  public static String publishedFileName( String fileName, String tech_code ) {
    return techPublishDir( tech_code ) + fileName;
  }

  /**
   * @return the DDML of the technology's Foresight tables
   */
  public static String ddmlFileName( String tech_code ) {
    // For the code "OR" this gives "ps_fsor_db_entities.xml".
    return "ps_fs" + EnhancedString.lower( tech_code ) + "_db_entities.xml";
  }

  /**
   * @return the DDML control file of the technology for the DBMS of the warehouse, such as
   *         "fsor_oracle_ddmls.xml"
   */
  public static String ddmlControlFileName( String tech_code ) throws PssInternalException {
    String pwControlFileName = com.sydalia.pw.sdk.Util.ddmlControlFileName( tech_code );
    // The warehouse name's first two characters, "pw", are replaced by "fs":
    // "pwor_oracle_ddmls.xml" becomes "fsor_oracle_ddmls.xml".
    return "fs" + pwControlFileName.substring( "pw".length() );
  }

  /**
   * @return the tables of the technology for the user-defined reports, read with the other
   *         "-db.xml" files of the dbDef folder
   */
  public static String udrDbFileName( String tech_code ) {
    return EnhancedString.lower( tech_code ) + "-db.xml";
  }

  /**
   * @return the objects tree of the technology for the user-defined reports
   */
  public static String udrTreeFileName( String tech_code ) {
    return EnhancedString.lower( tech_code ) + "-tree.xml";
  }

  public static String caProfileFileName( String tech_code ) {
    return "sdk-caProfile-" + EnhancedString.lower( tech_code ) + ".vm";
  }

  public static String caLoadBalFileName( String tech_code ) {
    return "sdk-caLoadBalance-" + EnhancedString.lower( tech_code ) + ".vm";
  }

  /**
   * @return the Velocity command that parses the file into a template
   */
  public static String vmParseCommand( String fileName ) {
    // For "sdk-caProfile-or.vm" this gives #parse("sdk-caProfile-or.vm").
    return "#parse(\"" + fileName + "\")";
  }

  /**
   * @return the file of the translations that the dictionaries read: the name followed by
   *         "-txtResource.xml", such as "or-txtResource.xml"
   */
  public static String resourceFileName( String name ) {
    // For the name "OR" this gives "or-txtResource.xml".
    return EnhancedString.lower( name ) + RESOURCE_POSTFIX;
  }

  /**
   * @return the translations of the technology for the user-defined reports
   */
  public static String udrResourceFileName( String tech_code ) {
    return EnhancedString.lower( tech_code ) + "-udrTxtResource.xml";
  }

  /**
   * @param titlesFileName the resource file of a "titles-LANG" element, such as
   *        "titles-en-txtResource.xml"
   * @return the folder of the language's translations, such as
   *         "products/foresight/etc/language/en/"
   */
  public static String resourceLocalDir( String titlesFileName ) {
    // Only the lengths of the prefix and the postfix are cut away; the name is not checked for
    // them. For "titles-en-txtResource.xml", the "en" between them is kept.
    String language = titlesFileName.substring( TITLES_PREFIX.length(), titlesFileName.length() - RESOURCE_POSTFIX.length() );
    return LANGUAGE_DIR + language + "/";
  }
}
