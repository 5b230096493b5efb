package com.sydalia.pw.sdk;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.LogThreadGroupExtension;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.registry.RegistryElement;
import com.sydalia.shared.util.registry.RegistryRequestBuilder;
import com.sydalia.shared.util.registry.RegistryResponseHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

//*********************************************
// Class Plugin
//*********************************************
/**
 * Plugin performs the stages of installing a PropTree into the system.
 *
 * Plugin must be run passing one of the four valid arguments:
 *   - Internal    (will generate the ddml files out of the PropTree eTD)
 *   - Publish     (will tell the FocalPoint which files to transfer)
 *   - Update      (just replies)
 *   - ActionItems (will return the actions required to finalize the install process)
 *
 **/
public class Plugin implements Runnable {

  /**
   * Constants for input parameters.
   * DO NOT CHANGE
   **/
  public static final String ACTION_ITEMS_INPUT    = "ActionItems";
  /**
   * Stage names are matched case-sensitively with equals() in both main() and run(), so the
   * FocalPoint caller must send exactly these spellings.
   */
  public static final String UPDATE_INPUT          = "Update";
  public static final String PUBLISH_INPUT         = "Publish";
  public static final String INTERNAL_INPUT        = "Internal";
  
  /**
   * Logger.
   **/
  private Logger m_logger = null;

  /**
   * Variable to hold the Product Technology Code.
   **/
  private String m_techCode;

  /**
   * Variable to hold the output stream.
   * Static because will be used by the static method setOutputStream().
   **/
  private static OutputStream m_os = System.out;

  /**
   * DDML xsl template used to transform the eTD file of the PropTree into
   * a ddml file.
   **/
  private static final String DDML_TMPL = "products/pw/bin/etd_ddml.xsl";

  /**
   * DDML xsl template used to transform the eTD file of the PropTree into
   * a ddml Control file.
   **/
  private static final String DBMS_DDMLS_TMPL = "products/pw/bin/etd_dbms_ddmls.xsl";

  /**
   * Variable to hold the transformerFactory.
   * Used for obtaining the xsl transformation file.
   **/
  private TransformerFactory m_transformFactory = null;

  /**
   * Variable to hold the stage destination to be served
   **/
  private String m_stage;

  /**
   * Variable to hold the input stream.
   * Static because will be used by the static method setInputStream().
   **/
  private static InputStream m_in = System.in;

  /**
   * Variable to hold the xml document of the eTD file to be translated.
   **/
  private StreamSource m_streamSource;

  /**
   * Constructor.
   *
   * @param stage The stage to be performed (see constants defined in class)
   *
   * @return Void
   *
   * @exception SDKException Thrown in case of an error happens
   *
   **/
  protected Plugin( String stage )
    throws SDKException {

    // The stage is stored unchecked here; run() checks it again and reports an unknown value with
    // code 2000358.
    m_stage = stage;

    // Retrieve the Product Technology Code from the input stream
    m_techCode = Util.retrieveTechCode( m_in );

    // Instantiate the TransformerFactory that will transform the eTD into
    // ddml and ddml Control files
    m_transformFactory = TransformerFactory.newInstance();

  } // end of constructor

  /**
   * Method to set the the Plugin input stream
   *
   * @param is The inputstream to be used (not null)
   *
   * @return Void
   *
   * @exception No exception thrown
   *
   **/
  protected static synchronized void setInputStream( InputStream is ) {

    // The stream is static, so it must be set before the constructor runs, because the constructor
    // reads the tech code from it.
    m_in = is;

  } // end of setInputStream

  /**
   * Method to set the the Plugin output stream
   *
   * @param os The outputstream to be used (not null)
   *
   * @return Void
   *
   * @exception No exception thrown
   *
   **/
  protected static synchronized void setOutputStream( OutputStream os ) {

    // All stages and main() write their replies to this shared static stream, so a change here
    // redirects output for every later Plugin.
    m_os = os;

  } // end of setOutputStream

  /**
   * Method to do the transformation of the source into a file
   *
   * @param streamSource Source for transformation (not null)
   * @param tmpl XSL template to be used (not null / not void)
   * @param dest Name of the file with the new transformation (not null;
   * replaced if it exists)
   *
   * @return Void
   *
   * @exception SDKException Thrown in case of an error happens
   *
   **/
  private void transform( StreamSource streamSource,
                          String       tmpl,
                          String       dest )
    throws SDKException {

    // Only FileNotFoundException, TransformerFactoryConfigurationError and TransformerException
    // are mapped here; an SDKException from deleteFile passes through unchanged.
    try {

      // Check if the destination file exists
      File f = new File( dest );
      // An existing file is removed before writing, so a failed delete stops the transform with
      // code 2510240 instead of writing over the old file.
      if ( f.exists() ) {

        // If it does, delete it
        Util.deleteFile( dest );

      }

      // Create the transformer
      Transformer t = m_transformFactory.newTransformer( new StreamSource( tmpl ) );

      // Do the transformation
      t.transform( streamSource, new StreamResult(new FileOutputStream( dest ) ) );

      // All went fine. Return
      return;

    } catch ( FileNotFoundException e ) {

      // Error. File was not found
      throw new SDKException( "2000353",
                              null,
                              new String[]{dest},
                              null,
                              e );

    } catch ( TransformerFactoryConfigurationError e ) {

      // Error. Executing plugin stage
      throw new SDKException( "2000358",
                              null,
                              new String[]{m_techCode,m_stage},
                              null,
                              e );

    } catch ( TransformerException e ) {

      // Error. Executing plugin stage
      throw new SDKException( "2000358",
                              null,
                              new String[]{m_techCode,m_stage},
                              null,
                              e );

    }

  } // end of transform

  /**
   * Method to execute the Plugin into the Internal stage.
   * That method will retrieve the PropTree eTD from the registry and
   * generate the ddml files out of it.
   *
   * @param void
   *
   * @return Void
   *
   * @exception SDKException Thrown in case of an error happens
   *
   **/
  private void internal()
    throws SDKException {

    // Compute registry and publish locations
    String REG_DIR    = Util.pluginRegDir(m_techCode);
    // This path is used only as the message parameter for registry errors; the lookup itself reads
    // the path from pluginRegDir.
    String etd        = Util.pluginEtdFile(m_techCode);
    String publishDir = Util.techPublishDir(m_techCode);

    // Log the stage that is being executed
    m_logger.fine( new StringBuffer().append( "Starting internal stage for " ).
                                       append( m_techCode ).
                                       toString() );

    // The publish directory must exist before transform() opens its FileOutputStream, or the write
    // fails with code 2000353.
    try {
      // Make the directory that will contain the generated ddml files
      Util.mkdir( publishDir );

      // Build a rrb for retrieving the staged PropTree into the PSRegistry
      RegistryRequestBuilder rrb = new RegistryRequestBuilder();
      // A single get of the tech code's external registry entry; the reply is expected to nest the
      // result as get/<techCode>/etd.
      rrb.addGet(
                  1,
                  REG_DIR );

      // Any missing level in get/<techCode>/etd makes the getChild chain below throw
      // NullPointerException, which neither catch clause here handles.
      RegistryResponseHandler rh = rrb.sendRequestToFocal();

      // Get the staged PropTree
      RegistryElement registryElement =
                      (RegistryElement)(rh.getResponse());

      // Extract the etd element out of the response
      Element etdElement = registryElement.getChild("get").
                                    getChild(m_techCode).
                                    getChild("etd");


      // Create a new Element that just include the extracted etd
      Element etdNew = (Element)etdElement.clone();

      // Detach the extracted etd
      etdNew.detach();

      // Create the ddml file
      m_streamSource = new StreamSource( new StringReader(
                                            new XMLOutputter().outputString(etdNew)) );

      // A StreamSource over a Reader can be consumed only once, so a new one is built from the
      // same etd before the second transform.
      transform( m_streamSource, DDML_TMPL,
                 Util.publishedFileName(Util.ddmlFileName(m_techCode),m_techCode) );

      // For tech code "XY" this file is products/pw/plug-in/dist_files/XY/ps_pwXY_db_entities.xml.
      m_logger.finer( new StringBuffer().append( "ddml file created for " ).
                                         append( m_techCode ).
                                         toString() );

      // Create the ddml Control file
      m_streamSource = new StreamSource( new StringReader(
                                            new XMLOutputter().outputString(etdNew)) );

      // The control file name needs a registry lookup of the selected dbms, so a registry failure
      // here is reported as 2000354 after the ddml file has already been written.
      transform( m_streamSource, DBMS_DDMLS_TMPL,
                 Util.publishedFileName(Util.ddmlControlFileName(m_techCode),m_techCode) );

      // The control file name holds the lower-cased tech code and the dbms value, for example
      // pwxy_<dbms>_ddmls.xml.
      m_logger.finer( new StringBuffer().append( "ddml control file created for " ).
                                         append( m_techCode ).
                                         toString() );

      // All went fine, so, reply to FocalPoint that stage have finished correctly
      m_os.write( "+OK".getBytes("UTF-8") );
      // "+OK" is written only after both files exist, so FocalPoint sees success only when the
      // whole stage has finished.
      m_os.flush();


    } catch( IOException e ) {

      // Error. Executing plugin stage
      throw new SDKException( "2000358",
                              null,
                              new String[]{m_techCode,m_stage},
                              null,
                              e );

    } catch ( PssInternalException e ) {

      // Error. Retrieving registry information
      throw new SDKException( "2000354",
                              null,
                              new String[]{etd},
                              null,
                              e );

    }

  } // end of internal()

  /**
   * Method that indicates files that FocalPoint should publish.
   *
   * @param void
   *
   * @return Void
   *
   * @exception SDKException Thrown in case of an error happens
   *
   **/
  private void publish()
    throws SDKException {

    // Log the stage that is being executed
    m_logger.fine( new StringBuffer().append( "Starting publish stage for " ).
                                       append( m_techCode ).
                                       toString() );
    // Lines 352 to 376 write one XML reply with no separators between elements; it follows the
    // "+SUCCESS" status line.
    try {

      // Generate output for Focalpoint
      m_os.write(new StringBuffer().append( "+SUCCESS" ).append( Util.newLine() ).toString().getBytes("UTF-8"));
      // The element names and attributes make up the reply format FocalPoint reads, so they must
      // be kept as they are.
      m_os.write("<publish-plug-in>".getBytes("UTF-8"));

      // Add transfer information
      m_os.write("<file-transfer>".getBytes("UTF-8"));

      // The src value is the bare file name, which matches the name internal() writes under the
      // tech publish directory.
      m_os.write(new StringBuffer().append( "< file src=\"" ).
                                append( Util.ddmlFileName(m_techCode) ).
                                append( "\" dest_server=\"PW\" dest=\"products/dbms/files/tables_definition\" />" ).
                                toString().getBytes("UTF-8"));

      // The control file name comes from a registry lookup, so the reply can stop here with
      // 2000354 after earlier parts have already been written to the stream.
      m_os.write(new StringBuffer().append( "< file src=\"" ).
                                append( Util.ddmlControlFileName(m_techCode) ).
                                append( "\" dest_server=\"PW\" dest=\"products/dbms/files/tables_definition\" />" ).
                                toString().getBytes("UTF-8"));

      // The file list and the messages block must stay in one publish-plug-in element.
      m_os.write("</file-transfer>".getBytes("UTF-8"));

      // Add messages information
      m_os.write("<messages>".getBytes("UTF-8"));

      // This action name asks FocalPoint to install the transferred ddml files.
      m_os.write("<message action=\"install ddml\" />".getBytes("UTF-8"));

      m_os.write("</messages>".getBytes("UTF-8"));

      // The flush is needed because the stream may buffer, and the caller reads the reply only
      // after the process writes it.
      m_os.write("</publish-plug-in>".getBytes("UTF-8"));
      // The reply is flushed once, after the whole document has been written.
      m_os.flush();

    } catch ( IOException e ) {

      // Error. Executing plugin stage
      throw new SDKException( "2000358",
                              null,
                              new String[]{m_techCode,m_stage},
                              null,
                              e );

    } catch ( PssInternalException e ) {

      // Error. Retrieving registry information
      throw new SDKException( "2000354",
                              null,
                              new String[]{"products/dbms/files/tables_definition"},
                              null,
                              e );

    }

  } // end of publish

  /**
   * Method that does nothing and just replies.
   *
   * @param void
   *
   * @return Void
   *
   * @exception SDKException Thrown in case of an error happens
   *
   **/
  private void update()
    throws SDKException {

    // Log the stage that is being executed
    m_logger.fine( new StringBuffer().append( "Starting update stage for " ).
                                       append( m_techCode ).
                                       toString() );
    // This stage does no work; it only replies "+OK" so the install sequence can go on.
    try {

      // Generate output for Focalpoint
      m_os.write( "+OK".getBytes("UTF-8") );
      // Without the flush, the reply could stay buffered after the thread ends.
      m_os.flush();

    } catch ( IOException e ) {

      // Error. Executing plugin stage
      throw new SDKException( "2000352",
                              null,
                              null,
                              null,
                              e );

    }

  } // end of update


  /**
   * Method to indicate FocalPoint possible actions to be executed after plugin.
   * It sends back a message indicating that a FocalPoint restart is needed.
   *
   * @param void
   *
   * @return Void
   *
   * @exception SDKException Thrown in case of an error happens
   *
   **/
  private void actionItems()
    throws SDKException {

    // Log the stage that is being executed
    m_logger.fine( new StringBuffer().append( "Starting action items stage for " ).
                                       append( m_techCode ).
                                       toString() );
    // The reply ends with the "=== done ===" line, which marks the end of the action item list.
    try {

      // Generate output for Focalpoint
      m_os.write(new StringBuffer().append(   "+8214: Restart PW Focal Point" ).
                                    append( Util.newLine() ).toString().getBytes("UTF-8"));
      // Each line uses the platform line separator from Util.newLine().
      m_os.write(new StringBuffer().append( "=== done ===" ).
                                    append( Util.newLine() ).toString().getBytes("UTF-8"));
      // Both lines are flushed together so the action list arrives complete.
      m_os.flush();

    } catch ( IOException e ) {

      // Error. Executing plugin stage
      throw new SDKException( "2000352",
                              null,
                              null,
                              null,
                              e );

    }

  } // actionItems

  /**
   * Method that will be called when Plugin thread starts.
   * It will launch the Plugin correct method depending on the requested input argument.
   *
   * @param void
   *
   * @return Void
   *
   **/
  public void run() {

    // Set the thread name
    Thread.currentThread().setName( "PW SDK Plugin Procedure" );

    // Load the logger
    m_logger = LogService.loadLogger( "com.sydalia.pw.sdk",
                                      null,
                                      "PW",
                                      "FP",
                                      null,
                                      null,
                                      false,
                                      null );

    // If execution of the plugin be correct
    boolean succeed = true;

    // Every stage failure comes here as an SDKException; other runtime exceptions escape run()
    // without a "+FAIL" reply.
    try {
      // Check if the SDK is called to run Internal Stage
      if ( m_stage.equals( INTERNAL_INPUT ) ) {
        // Yes the SDK is called to run Internal Stage

        internal();

        // Check if the SDK is called to run Publish Stage
      } else if ( m_stage.equals( PUBLISH_INPUT ) ) {
        // Yes the SDK is called to run Publish Stage

        publish();

        // Check if the SDK is called to run Update Stage
      } else if ( m_stage.equals( UPDATE_INPUT ) ) {
        // Yes the SDK is called to run Update Stage

        update();

        // Check if the SDK is called to run ActionItems Stage
      } else if ( m_stage.equals( ACTION_ITEMS_INPUT ) ) {
        // Yes the SDK is called to run ActionItems Stage

        actionItems();
      } else {
        // main() already rejects unknown stages, so this branch is reached only when the
        // constructor is called directly with another value.
        throw new SDKException( "2000358",
                                null,
                                new String[]{m_techCode,m_stage},
                                null,
                                null );
      }


    }  catch ( SDKException e ) {

    //
    // This try - catch is just for logging messages
    //
    try {

      // If the logger throws, the "+FAIL" reply is not written, and only an IOException from the
      // write is swallowed.
      m_logger.severe( e.getCode(),
                       null,
                       e.getMsgParams(),
                       e );

      // Generate output for Focalpoint
      m_os.write( new StringBuffer().append( "+FAIL" ).append( " " ).append( e.getCode() ).
                                                      toString().getBytes("UTF-8") );

      // succeed becomes false only after the "+FAIL" reply is flushed; if the write throws
      // IOException, the run is still logged as successful.
      m_os.flush();

      // If execution of the plugin did not run correct
      succeed = false;

    } catch ( IOException ioe ) {}


  }

  // Log if method has executed correctly
  if ( succeed ) {
    // Code 2000350 records a successful Plugin stage; 2000358 records a failure.
    m_logger.info( "2000350",
                   null,
                   new String[]{m_techCode,m_stage} );
  } else {
    // The failure is logged a second time as info, after the severe entry above.
    m_logger.info( "2000358",
                   null,
                   new String[]{m_techCode,m_stage} );
  }

} // end of run

/**
 * Main of the class.
 * It will receive FocalPoint arguments for Plugin and run the Plugin thread
 *
 * @param args The stage to be performed
 *
 * @return Void
 *
 **/
public static void main( String args[] ) throws SDKException, IOException{

  // Argument errors are reported on the output stream with a "+FAIL" prefix and a normal return,
  // so the caller sees the reply instead of an exception.
  if ( args == null || args.length == 0 ) {

    // Error. Stage can not be null
    m_os.write( "+FAIL null arguments".getBytes("UTF-8") );
    m_os.flush();

    // Just return
    return;

  } else if ( args.length > 1 ) {

    // Error. Too many arguments
    m_os.write( "+FAIL too many arguments".getBytes("UTF-8") );
    // Exactly one stage argument is accepted.
    m_os.flush();

    // Just return
    return;

  } else if ( !args[0].equals(INTERNAL_INPUT )
         && !args[0].equals( PUBLISH_INPUT  )
         && !args[0].equals( UPDATE_INPUT   )
         && !args[0].equals( ACTION_ITEMS_INPUT) ) {

    // Error. Invalid argument
    m_os.write( new StringBuffer().append( "+FAIL invalid argument" ).
                                   append( " " ).
                                   append( args[0] ).
                                   toString().getBytes("UTF-8") );
    // The invalid value is echoed back, for example "+FAIL invalid argument Foo".
    m_os.flush();

    // Just return
    return;

  }

  // Fall back to the standard input
  if ( m_in == null ) {
    // The stream can be null only if setInputStream(null) was called, since its initial value is
    // System.in.
    setInputStream ( System.in );
  }

  // The thread will run in a new logging ThreadGroup
  String productLogFile = "pw.fp";

  // Logging for the stage thread is set up by this ThreadGroup, which is why the work runs in a
  // new thread instead of inside main.
  ThreadGroup pssThreadGroup = new LogThreadGroupExtension( productLogFile,
      "PW",
      "FP",
      null,
      null );

  // The constructor reads the tech code on this thread, so a bad first input line throws
  // SDKException out of main before any thread starts.
  new Thread( pssThreadGroup, new Plugin(args[0]) ).start();

} // end of main

} // end of class
