package com.sydalia.pw.sdk;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.LogThreadGroupExtension;
import com.sydalia.shared.util.logger.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

//*********************************************
// Class Plugout
//*********************************************
/**
 * Plugout performs the stages of removing an already installed PropTree
 * from the system.
 *
 * Plugout must be run passing one of the four valid arguments:
 *   - Internal    (will delete the generated ddml files)
 *   - Publish     (will transfer information so FocalPoint could delete files)
 *   - Update      (just replies)
 *   - ActionItems (will return the actions required to finalize the remove process)
 *
 **/
public class Plugout implements Runnable {

  //
  // Constants for input parameters.
  // DO NOT CHANGE
  //
  private static final String ACTION_ITEMS_INPUT    = "ActionItems";
  /**
   * These values must match the stage names Plugin uses, since FocalPoint sends the same four
   * arguments to both.
   */
  private static final String UPDATE_INPUT          = "Update";
  /**
   * Matching is case-sensitive, through equals().
   */
  private static final String PUBLISH_INPUT         = "Publish";
  /**
   * Any other value is rejected in main() with "+FAIL invalid argument".
   */
  private static final String INTERNAL_INPUT        = "Internal";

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
   * Logger
   **/
  private Logger m_logger;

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
   * Constructor.
   *
   * @param stage The command to be performed (see constants defined in class)
   *
   * @return Void
   *
   * @exception SDKException Thrown in case of an error
   *
   **/
  protected Plugout( String stage )
    throws SDKException {

    // The stage is stored unchecked; run() reports an unknown value with code 2000359.
    m_stage = stage;

    // Retrieve the Product Technology Code from the input stream
    m_techCode = Util.retrieveTechCode( m_in );

  } // constructor


  /**
   * Method to set the the Plugout input stream
   *
   * @param is The inputstream to be used (not null)
   *
   * @return Void
   *
   **/
  protected static synchronized void setInputStream( InputStream is ) {

    // This must be set before a Plugout is built, because the constructor reads the tech code line
    // from this stream.
    m_in = is;

  } // end of setInputStream

  /**
   * Method to set the the Plugout output stream
   *
   * @param os The outputstream to be used (not null)
   *
   * @return Void
   *
   **/
  protected static synchronized void setOutputStream( OutputStream os ) {

    // The stream is shared and static, so all Plugout replies go to the last stream set here.
    m_os = os;

  } // end of setOutputStream


  /**
   * Method to execute the Plugout into the Internal stage.
   * Deletes the generated ddml files.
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

    // The logger is created in run(), so this method must run on the Plugout thread after run()
    // has started.
    m_logger.fine( new StringBuffer().append( "Starting internal stage for " ).
                                       append( m_techCode ).
                                       toString() );

    // deleteFile removes a directory recursively, so the publish directory goes first and the
    // per-file deletes that follow are then no-ops, because the files lived inside it.
    try {

      // Delete the directory that contains the original generated ddml files
      Util.deleteFile( Util.techPublishDir(m_techCode) );

      // Delete the generated files
      Util.deleteFile( Util.publishedFileName(Util.ddmlFileName(m_techCode),m_techCode) );
      // The control file name needs a registry lookup, which can fail with PssInternalException,
      // mapped to 2000354.
      Util.deleteFile( Util.publishedFileName(Util.ddmlControlFileName(m_techCode),m_techCode) );

      // Generate output for Focalpoint
      m_os.write( "+OK".getBytes("UTF-8") );
      // "+OK" is written only after every delete has succeeded.
      m_os.flush();

    } catch ( SDKException e ) {

      // Error. Executing plugin stage
      throw e;

    } catch ( IOException e ) {

      // Error. Executing plugin stage
      throw new SDKException( "2000359",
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

  } // end of internal

  /**
   * Method that indicates files that FocalPoint should delete.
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
    // The reply is the "+SUCCESS" line followed by one publish-plug-out element with no
    // separators.
    try {

      // Generate output for Focalpoint
      m_os.write(new StringBuffer().append( "+SUCCESS" ).append( Util.newLine() ).toString().getBytes("UTF-8"));
      // Unlike the install reply, this one has no file-transfer block, only the uninstall message.
      m_os.write("<publish-plug-out>".getBytes("UTF-8"));

      // Add information so FocalPoint can know what files to delete
      m_os.write("<messages>".getBytes("UTF-8"));

      // This action name asks FocalPoint to remove the ddml it installed.
      m_os.write("<message action=\"uninstall ddml\" />".getBytes("UTF-8"));

      m_os.write("</messages>".getBytes("UTF-8"));

      m_os.write("</publish-plug-out>".getBytes("UTF-8"));
      // A single flush sends the whole reply.
      m_os.flush();

    } catch ( IOException e ) {

      // Error. Executing plugin stage
      throw new SDKException( "2000359",
                              null,
                              new String[]{m_techCode,m_stage},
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

    // This stage only answers "+OK".
    m_logger.fine( new StringBuffer().append( "Starting update stage for " ).
                                       append( m_techCode ).
                                       toString() );

    // Every exception from the write, not only IOException, is mapped to 2000352.
    try {

      // Generate output for Focalpoint
      m_os.write( "+OK".getBytes("UTF-8") );
      // Without the flush, the reply could stay buffered when the thread ends.
      m_os.flush();

    } catch ( Exception e ) {

      // Error. Executing plugout stage
      throw new SDKException( "2000352",
                              null,
                              null,
                              null,
                              e );

    }

  } // end of update



  /**
   * Method to indicate FocalPoint possible actions to be executed after plugout process.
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
    // The reply text is the same as Plugin's action items, ending with the "=== done ===" line.
    try {

      // Generate output for Focalpoint
      m_os.write(new StringBuffer().append(   "+8214: Restart PW Focal Point" ).
                                    append( Util.newLine() ).toString().getBytes("UTF-8"));
      // Each line ends with the platform line separator.
      m_os.write(new StringBuffer().append( "=== done ===" ).
                                    append( Util.newLine() ).toString().getBytes("UTF-8"));
      // Both lines are flushed together.
      m_os.flush();

    } catch ( Exception e ) {

      // Error. Executing plugout stage
      throw new SDKException( "2000352",
                              null,
                              null,
                              null,
                              e );

    }

  } // actionItems

  /**
   * Method that will be called when Plugout thread starts.
   * It will launch the Plugout correct method depending on the requested input argument.
   *
   * @param void
   *
   * @return Void
   *
   **/
  public void run() {

    // Set the thread name.
    Thread.currentThread().setName( "PW SDK Plugout Procedure" );

    // Load the logger
    m_logger = LogService.loadLogger( "com.sydalia.pw.sdk",
                                      null,
                                      "PW",
                                      "FP",
                                      null,
                                      null,
                                      false,
                                      null );

    // If execution of the plugout be correct
    boolean succeed = true;

    // Stage failures come here as SDKException; runtime exceptions leave run() without a "+FAIL"
    // reply.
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
      }  else {
        // main() already filters stage names, so this branch is reached only through direct
        // construction.
        throw new SDKException( "2000359",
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
      // If logging throws a runtime exception, no "+FAIL" reply is written.
      m_logger.severe( e.getCode(),
                       null,
                       e.getMsgParams(),
                       e );

      // Generate output for Focalpoint
      m_os.write( new StringBuffer().append( "+FAIL" ).append( " " ).append( e.getCode() ).
                                                      toString().getBytes("UTF-8") );

      // If the write throws IOException, succeed stays true and the run is logged as successful.
      m_os.flush();

      // If execution of the plugout did not run correct
      succeed = false;

    } catch ( IOException ioe ) {}

  }

  // Log if method has executed correctly
  if ( succeed ) {
    // Code 2000351 records a successful Plugout stage; 2000359 records a failure.
    m_logger.info( "2000351",
                   null,
                   new String[]{m_techCode,m_stage} );
  } else {
    // This info entry follows the severe one logged above.
    m_logger.info( "2000359",
                   null,
                   new String[]{m_techCode,m_stage} );
  }

} // end of run

/**
 * Main of the class.
 * It will receive FocalPoint arguments for Plugout and run the Plugout thread
 *
 * @param args The stage to be performed
 *
 * @return Void
 *
 **/
public static void main( String args[] ) throws SDKException, IOException{

  // Argument errors produce a "+FAIL" reply and a normal return instead of an exception.
  if ( args == null || args.length == 0 ) {

    // Error. Target can not be null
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

  } else if (    !args[0].equals( INTERNAL_INPUT )
         && !args[0].equals( PUBLISH_INPUT  )
         && !args[0].equals( UPDATE_INPUT   )
         && !args[0].equals( ACTION_ITEMS_INPUT ) ) {

    // Error. Invalid argument
    m_os.write( new StringBuffer().append( "+FAIL invalid argument" ).
                                   append( " " ).
                                   append( args[0] ).
                                   toString().getBytes("UTF-8") );
    // The rejected value is echoed back after "+FAIL invalid argument".
    m_os.flush();

    // Just return
    return;

  }

  //
  // Fall back to the standard input
  //
  if ( m_in == null ) {
    // This is reached only after setInputStream(null), since the field starts as System.in.
    setInputStream( System.in );
  }

  //
  // The thread will run in a new logging ThreadGroup
  //
  String productLogFile = "PW.fp";
  // The log file name here differs in case from Plugin's "pw.fp".
  ThreadGroup pssThreadGroup = new LogThreadGroupExtension( productLogFile,
      "PW",
      "FP",
      null,
      null );

  // The tech code is read on the main thread, so bad input throws out of main before the thread
  // starts.
  new Thread( pssThreadGroup, new Plugout(args[0]) ).start();

} // end of main

} // end of class
