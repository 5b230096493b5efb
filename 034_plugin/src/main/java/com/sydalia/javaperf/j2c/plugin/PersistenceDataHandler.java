/*
 * Saves a sample to disk when it cannot be delivered. persistData reads its settings from the
 * bootstrap properties once and checks free space and the file count in
 * <home>/archive/PersistedGlobalData through isPossibleDataPersistance. That check falls back to
 * deleteOldPersistedFiles when the count limit is reached. The sample is then written as an .xml
 * file, followed by an empty .xok marker with the same base name. The settings live in static
 * fields shared by every caller, and in XML mode the sample's text is written (optionally
 * encrypted), while otherwise the object is serialized and Base64-encoded into a sample element.
 */
package com.sydalia.javaperf.j2c.plugin;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.services.ServicePlugIn;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.shared.util.files.FilesHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Comparator;

/**
 * This class handle the data persistence of the GlobalData in case the communication between the Collector and the FP
 * is failed.
 * The Global Data will be saved to the disk, one file per persisted sample, together with an '.xok' marker file.
 * Configuration parameters:
 * indepth.j2ee.version - text which shall appear in the persisted file name. default is "V8.5"
 * indepth.j2ee.maxNumberOfPersistedFiles - Maximum of number to be persisted on the file system. defaul value is 10000.
 * indepth.j2ee.minFreeSpaceLeft - Minimum free space at the file system where the collector expects to persist data. default value is : 300000 KB.
 * indepth.j2ee.numOfTSToDelete - Number of time stamps to be deleted from the file system. default value is 5.
 *
 */
public class PersistenceDataHandler {
  /**
   * Messages are logged under the PlugInCollector trace category, not under this class.
   */
  private static Trace trace = Trace.getInstance(PlugInCollector.class);
  /**
   * Read once when the class loads; it is the root of the folder path built in persistData.
   */
  private static String indepthJ2eeHomeProperty =  BootstrapProperties.getInstance().getProperty("indepth.j2ee.home");
  private static String version = "V8.5";
  /**
   * Counts every entry in the folder, and each successful persistData adds two (.xml and .xok), so
   * the default 10000 leaves room for about 5000 samples if nothing else is stored there; zero
   * turns persistence off in persistData.
   */
  private static int maxNumberOfPersistedFiles = 10000;
  /**
   * Compared in KB with the free space reported for "."; persistence is refused when free space is
   * at or below it.
   */
  private static long minFreeSpaceLeft = 300000;
  /**
   * Multiplied by the connected JVM count and by 2 in deleteOldPersistedFiles to get how many of
   * the oldest files to remove.
   */
  private static int numOfTSToDelete = 5;
  /**
   * Set by the first persistData call, even when a numeric property fails to parse, so the
   * properties are not read again.
   */
  private static boolean isConfigLoaded = false;
  /**
   * Produces <folder><sep>JE_<version>_<millis>_<host>_<jvm>, for example
   * .../PersistedGlobalData/JE_V8.5_123_host1_jvm1; persistData appends .xml or .xok to it.
   */
  private static MessageFormat fileNameFormat = new MessageFormat( new StringBuffer().append( "{0}" )
                                                                                    .append( File.separator )
                                                                                    .append( "JE_{1}_{2}_{3}_{4}" )
                                                                                    .toString() );

  /**
   * Try to delete some of the old persisted files.
   * In case we can't, return 0. Otherwise return the total size which was deleted.
   */
  private static long deleteOldPersistedFiles( File persistanceDir ){
  	long bytesDeleted = 0;

  	try{
	  	// listFiles returns null if the folder cannot be read; the sort then throws and the catch
	  	// below returns 0.
	  	File[] files   = persistanceDir.listFiles();
      // Sorts ascending by modification time so the oldest entries come first.
      Arrays.sort( files, new Comparator(){
        public int compare( Object a, Object b ){
          // The sign of the long difference is returned instead of casting it to int, which would
          // overflow for times more than about 24 days apart and flip the order.
          long diff = ((File)a).lastModified() - ((File)b).lastModified();
          return ( diff < 0 ) ? -1 : ( ( diff > 0 ) ? 1 : 0 );
        }
      });
      // Two files per time stamp (.xml and .xok) for each connected JVM: 3 JVMs with
      // numOfTSToDelete 5 gives 3*2*5 = 30 files. With no connected JVMs this is 0, nothing is
      // deleted and the method returns 0.
      int numOfFilesToDelete =   PlugInCollector.numOfConnectedJVMs * 2 * (new Integer(numOfTSToDelete)).intValue();

      // Clamped so the loop below never indexes past the end of the array.
      if( numOfFilesToDelete >= files.length ){
        numOfFilesToDelete = files.length;
        trace.log( TraceLevel.DEBUG, "Deleting all the files in persistence directory. It is recommended to adjust the persistence parameters" );
      }

      trace.log( TraceLevel.VERBOSE, new StringBuffer().append("Will try to delete files (At least ")
                                                       .append(numOfFilesToDelete )
                                                       .append( " files ) " )
                                                       .append( "Number of connected JVMs is: " )
                                                       .append( PlugInCollector.numOfConnectedJVMs )
                                                       .toString() );

      // The files are sorted by modification time, so the first entries are the oldest
      // samples.
      for( int j = 0; j < numOfFilesToDelete; j ++){
        // Entries removed in the meantime, or not writable, are skipped and not counted.
        if( ( files[j] != null ) && files[j].exists() && files[j].canWrite() ){
	  	   	 // The length is taken before deletion; .xok markers are empty, so only data files add
	  	   	 // to the total.
	  	   	 bytesDeleted += files[j].length();
	         files[j].delete();
	      }
      }
    }
    catch( Exception ex ){
    	 trace.log( TraceLevel.DEBUG, new StringBuffer().append("Got exception while trying to delete persisted files. " )
                                                  .append( ex )
                                                  .toString());
    	 // Bytes counted before the exception are dropped, so the caller sees failure even if some
    	 // files were already removed.
    	 bytesDeleted = 0;
    }

    trace.log( TraceLevel.VERBOSE, new StringBuffer().append( "Total bytes deleted: " )
                                                     .append( bytesDeleted ).toString() );
  	return bytesDeleted;
  }

  /**
   * Check if the number of persisted files are lower then the max files parameter.
   * In addition, the space left on the JVM device shall be more then the minimum expected parameter.
   */
  private static boolean isPossibleDataPersistance( String persistedDataFolderName ){

  	try{
  		long freeDiskSpace = 0;
	    File persistanceDir = new File( persistedDataFolderName );
      // list() returns null when the folder does not exist or cannot be read, for example when
      // mkdir in persistData failed because the archive folder is missing.
      String [] files = persistanceDir.list();

      if( files == null ){
      	return false;
      }

      // Free space is queried for the process's working directory "." and the value is compared as
      // KB.
      freeDiskSpace = (new FilesHandler( "localhost" )).freeSpace(".");
      trace.log( TraceLevel.VERBOSE, new StringBuffer().append( "Space left on JVM device is: " )
                                                       .append( freeDiskSpace )
                                                       .append( " KB. Minimum allowed left space is: " )
                                                       .append( minFreeSpaceLeft ).append( " KB" )
                                                       .toString());

      // Being equal to the limit also refuses persistence: with the default 300000, exactly 300000
      // KB free is not enough.
      if( freeDiskSpace <= minFreeSpaceLeft ){

        trace.log( TraceLevel.DEBUG, new StringBuffer().append( "Space left on JVM device is: " )
                                                       .append( freeDiskSpace )
                                                       .append( " KB. This is less then our limit: " )
                                                       .append( minFreeSpaceLeft ).append( " KB" )
                                                       .toString());

      	return false;
      }

      trace.log( TraceLevel.VERBOSE, new StringBuffer().append( "Already persisted files number is: " )
                                                       .append( files.length )
                                                       .append( ". Maximum files allowed is: " )
                                                       .append( maxNumberOfPersistedFiles )
                                                       .toString());

	  	// Below the limit one more sample is allowed even if its two files then pass it: 9999
	  	// entries pass the check and become 10001.
	  	if( files.length < maxNumberOfPersistedFiles){
	   		return true;
	    }
	    else{
	 			trace.log( TraceLevel.DEBUG, new StringBuffer().append( "We have reached the max limit of persisted files number: " )
	                                                         .append( files.length )
	                                                         .append( ". Maximum files allowed is: " )
	                                                         .append( maxNumberOfPersistedFiles )
	                                                         .append( ". Trying to delete the oldest files." )                                                         
	                                                         .toString());



	 			// Over the limit, persistence goes ahead only if deleting the oldest files removed
	 			// a non-zero number of bytes.
	 			if( deleteOldPersistedFiles( persistanceDir ) == 0 ){
	 				return false;
	 			}

	 			return true;
	    }
    }
    catch( Exception ex ){
    	trace.log( TraceLevel.DEBUG, new StringBuffer().append( "Got exception while trying to check if data persistance is possible" )
                                                     .append( ex )
                                                     .toString());


    }

    // Reached only after an exception in the checks above.
    return false;
  }

	/**
	 * jvmId and collectorHost become part of the file name, and isXmlMode selects the text or the
	 * serialized form; failures after the configuration step are logged, not thrown.
	 */
	public static void persistData( Object data, String jvmId, boolean isXmlMode, String collectorHost ) {

  	/*
  	 * if it is first time we are run then load the configuration
  	 */
  	try{
  	// Each property overrides its default only when it is set; a value parsed before a bad one is
  	// kept.
  	if( isConfigLoaded == false ){
  		if( BootstrapProperties.getInstance().getProperty("indepth.j2ee.version" ) != null ){
	  		version = BootstrapProperties.getInstance().getProperty("indepth.j2ee.version" );
	  	}

	  	if( BootstrapProperties.getInstance().getProperty("indepth.j2ee.maxNumberOfPersistedFiles" ) != null){
	  		// A non-numeric value throws NumberFormatException here. It is caught below and the
	  		// settings not yet read keep their defaults.
	  		maxNumberOfPersistedFiles = (new Integer( BootstrapProperties.getInstance().getProperty("indepth.j2ee.maxNumberOfPersistedFiles") )).intValue();
	  	}

	  	if( BootstrapProperties.getInstance().getProperty("indepth.j2ee.minFreeSpaceLeft") != null){
	  		// Parsed as a long number of KB; a non-numeric value stops here and leaves
	  		// numOfTSToDelete at its default.
	  		minFreeSpaceLeft = (new Long(  BootstrapProperties.getInstance().getProperty("indepth.j2ee.minFreeSpaceLeft") )).longValue();
	  	}

	  	if( BootstrapProperties.getInstance().getProperty("indepth.j2ee.numOfTSToDelete") != null){
	  		numOfTSToDelete = (new Integer( BootstrapProperties.getInstance().getProperty("indepth.j2ee.numOfTSToDelete") )).intValue();
	  	}

	  	isConfigLoaded = true;
	  }
  	}
  	catch( NumberFormatException nfe ){
  		trace.log( TraceLevel.ERROR, new StringBuffer().append( "Invalid numeric persistence property " )
  		                                               .append( nfe.getMessage() )
  		                                               .toString());
  		// Marked loaded even after a bad value, so the error is logged once and the defaults stay
  		// for the rest of the run.
  		isConfigLoaded = true;
  	}

	  String encodedXML = null;

		try {

  		// Zero disables persistence before any folder is created.
  		if( maxNumberOfPersistedFiles == 0 ){
  			trace.log( TraceLevel.DEBUG, "File will not be persisted - maxNumberOfPersistedFiles is zero" );
  			return;
  		}

  	  // Builds <home>/archive/PersistedGlobalData; a null home property gives a path that begins
  	  // with "null".
  	  String persistedDataFolderName = new StringBuffer().append( indepthJ2eeHomeProperty )
                                  													 .append( File.separator )
                                                             .append( "archive" )
                                                             .append( File.separator )
                                                             .append( "PersistedGlobalData" )
                                                             .toString();

      File persistedDataFolder = new File( persistedDataFolderName );
      // mkdir creates only the last folder and its result is ignored; an existing folder is fine,
      // while a missing archive folder makes the check below fail.
      persistedDataFolder.mkdir();

      trace.log( TraceLevel.VERBOSE, "Communication failure between Collector and FP. Will try to persist data" );

      // This check may delete the oldest samples as a side effect.
      if( isPossibleDataPersistance(persistedDataFolderName ) == false ){
      	trace.log( TraceLevel.ERROR, "Can't save Global Data to disk " );
      	return;
      }

      // The time is passed as a String so MessageFormat does not insert grouping separators into
      // the number; the File argument is formatted through its toString.
      Object[] nameArgs = { persistedDataFolder,
													  version,
													  (new Long(System.currentTimeMillis())).toString(),
                            collectorHost,
                            jvmId
													};

  		/* Create a FileWriter                 */
      FileWriter data_file = new FileWriter( new StringBuffer().append( (new String(fileNameFormat.format(nameArgs))) ).append( ".xml" ).toString() );
      String successMsg;

      if( isXmlMode ){
      	// The encryption mode is read here and read again for the success message.
      	if( PlugInCollector.getEncryptionMode() ){
      		/* encrypt sample if needed */
          encodedXML =  new StringBuffer().append( "<sample encrypted=\"true\">" )
          																.append( ((ServicePlugIn.getInstance()).getEncryptionService()).encryptBASE64(data.toString().getBytes("UTF-8")) )
          																.append( "</sample>\r\n")
          																.toString();

          // The sample text is encoded as UTF-8 before encryption, and the Base64 result is
          // wrapped in a sample element marked encrypted.
          data_file.write( encodedXML );
      	}
      	else{
      	  // FileWriter writes the text with the default charset.
      	  data_file.write( data.toString() );
      	}

      	// Closed before the .xok marker is created, so the marker appears only after the data file
      	// is complete.
      	data_file.close();

      	successMsg = (PlugInCollector.getEncryptionMode() == true) ? new String( new StringBuffer().append( "Successfully persisted Global Data (xml format, enc mode - TRUE) into file: " )
                                                                                                     .append( new String(fileNameFormat.format(nameArgs)) )
    			                                                                                               .toString())
    			                                                  : new String( new StringBuffer().append( "Successfully persisted Global Data (xml format, enc mode - FALSE) into file: " )
                                                                                                     .append( new String(fileNameFormat.format(nameArgs)) )
    			                                                                                               .toString());
      }
      else{

      /** Java's Serialization Functionality   **/
	  	ByteArrayOutputStream  baos = new ByteArrayOutputStream();
      // data must be Serializable; otherwise writeObject throws an IOException, the I/O catch logs
      // it, and the already created .xml file is left without a .xok marker.
      ObjectOutputStream oos  = new ObjectOutputStream(baos);

      oos.writeObject(data);
      oos.flush();

      byte buffer[]  = baos.toByteArray();
      // The size attribute holds the serialized byte count, before Base64 expands it by about a
      // third.
      int  readBytes = buffer.length;

      /** Base64 Algorithem **/
      String encodedString = org.apache.xerces.impl.dv.util.Base64.encode(buffer);

      encodedXML = new StringBuffer().append( "<sample type=\"BIN\" size=\"" )
      															 .append( readBytes )
      															 .append( "\" binary_data=\"" )
      															 .append( encodedString )
      															 .append( "\">" )
      															 .append( "</sample>\r\n" )
      															 .toString();

  		data_file.write( encodedXML );
      // As in XML mode, the data file is closed before the marker is created.
      data_file.close();

      successMsg = new String( new StringBuffer().append( "Successfully persisted Global Data (binary format) into file: " )
                                                 .append( new String(fileNameFormat.format(nameArgs)) )
                                                 .toString());

      }

      // The empty marker shares the data file's base name because the same nameArgs, with their
      // single time stamp, are formatted again.
      FileWriter file_OK = new FileWriter( new StringBuffer().append( (new String(fileNameFormat.format(nameArgs))) ).append(".xok").toString() );
      file_OK.close();

      trace.log( TraceLevel.DEBUG, successMsg );
		}
		catch( IOException ioe ) {
			// Any I/O failure, including one from creating the marker, ends here and leaves a
			// partly written .xml file in place.
			trace.log( TraceLevel.ERROR, new StringBuffer().append( "I/O exception in persistData " )
	                                                   .append( ioe.getMessage() )
	                                                   .toString());
		}
		catch(Exception e) {
		  trace.log( TraceLevel.ERROR, new StringBuffer().append( "Global error in persistData function \n" )
		                                                 .append( e.toString() )
		                                                 .toString());
		}
	}

}
