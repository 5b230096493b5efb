package com.sydalia.javaperf.log.plugin;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.lib.aggregator.GlobalData;
import com.sydalia.javaperf.lib.aggregator.GlobalDataSerializer;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.ConfigManager;
import com.sydalia.javaperf.util.SslUtil;
import com.sydalia.shared.util.thin.FactoryThin;
import com.sydalia.shared.util.thin.InterfaceThinProducer;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Sends global data to the JR collector
 * @see GlobalData
 */
public class JRDataSender {

	private static final Trace trace;

	private static final String TRUE = "true";

	// Indepth J2EE home directory
	private static final String indepthJ2eeHomeProperty = BootstrapProperties.getInstance().getProperty("indepth.j2ee.home");

	// Flag indicating whether global data should also be persisted as files on disk
	private static boolean
			shouldPersistGlobalData = TRUE.equalsIgnoreCase(BootstrapProperties.getInstance().getProperty("indepth.jr.persistDataFiles", "false"));

	static {
	   // The class literal is resolved through classForName once and cached in jrDataSenderClass,
	   // so later reads skip the lookup.
	   trace = Trace.getInstance((JRDataSender.jrDataSenderClass == null) ? (jrDataSenderClass = classForName("com.sydalia.javaperf.log.plugin.JRDataSender")) : JRDataSender.jrDataSenderClass);
	}

	/**
	 * Sends global data to the collector
	 *
	 * @param   data  Data to be sent
	 */
	public void sendGlobalData(GlobalData data) throws Exception {

		// Serialize data to a byte array
		byte[] buffer = GlobalDataSerializer.instance().serializeData(data);


		if (ConfigManager.isSslMode()) {
			String JVMName = SslUtil.getInstanceRealName(data.jvmName);

			if(JVMName != null) {
				data.setJVMName(JVMName);
				// The buffer is serialized again after setJVMName ran, so the bytes sent carry the
				// JVM name resolved by the SSL lookup.
				buffer = GlobalDataSerializer.instance().serializeData(data);
				sendDataToJRCollector(buffer);
			} else {
				// When the real instance name cannot be resolved nothing is sent, yet the "Sent
				// data" message below is still logged.
				if (trace.isTraceLevelEnabled(TraceLevel.DEBUG))
					trace.log(TraceLevel.DEBUG, "JVM Name is null do not send global data (It can be because Infa didn't install instance yet)");
			}
		} else {
			// Send data to the collector
			sendDataToJRCollector(buffer);
		}
		if (trace.isTraceLevelEnabled(TraceLevel.DEBUG))
			trace.log(TraceLevel.DEBUG, "Sent data to the JR Collector for JVM: " + data.getJVMName() +
					", time slice start time:" + data.getStartTime() +
					", time slice end time: " + data.getEndTime());

		// This flag is read once at class load from indepth.jr.persistDataFiles; changing the
		// property later has no effect.
		if (shouldPersistGlobalData) {
			// Create file and serialize globaldata object
			serializeToFile(data);

			if (trace.isTraceLevelEnabled(TraceLevel.DEBUG))
				trace.log(TraceLevel.DEBUG, "Written global data file for JVM: " + data.getJVMName() +
						", time slice start time:" + data.getStartTime() +
						", time slice end time: " + data.getEndTime());

		}

    }

	/**
	 * Creates file and serializes global data object to this file
	 * @param   data  Data to be serialized to file
	 */
	private void serializeToFile(GlobalData data) {
		try {
			SimpleDateFormat dateFormat = new SimpleDateFormat("MMddyyyy_HHmmss");

			// The timestamp is taken as seconds and scaled to milliseconds, so 1700000000 becomes
			// 1700000000000 ms for the file name.
			File serializedFile    = new File(getGlobalDataFileDir(data.getJVMName()),
					data.getJVMName() + "_" + dateFormat.format(new Date(data.getTimeStamp()*1000))
					+ ".xml");
			// If a file with this name already exists, createNewFile leaves it and the stream
			// below overwrites its content.
			serializedFile.createNewFile();

			FileOutputStream fos = new FileOutputStream(serializedFile);
			fos.write(data.toString().getBytes());
			fos.flush();
			fos.close();

			if (trace.isTraceLevelEnabled(TraceLevel.DEBUG))
					trace.log(TraceLevel.DEBUG, "Saved serialized global data \n" + data.toString() + " \nto file " + serializedFile.getAbsolutePath());
		}
		catch (Throwable t) {
			// The fallback name uses the raw seconds value rather than the formatted date, so it
			// can differ from the file actually attempted.
			String fileName = getGlobalDataFileDir(data.getJVMName()) + File.separator + data.getJVMName() + "_" + data.getTimeStamp() + ".xml ";
			trace.log(TraceLevel.ERROR, "serializeToFile error: " + fileName, t);
		}
	}

	/**
	 * Returns globaldata file cache directory folder with jvmName subdirectory
	 * @param jvmName  Name of the JVM whose subdirectory is returned
	 */
	private File getGlobalDataFileDir (String jvmName) {

		String globalDataFolderName   = indepthJ2eeHomeProperty + File.separator + "cache" + File.separator + "globaldata";
		String jvmFolderName	      = globalDataFolderName + File.separator + jvmName;

		try {
			File globalDataCacheFolder  = new File(globalDataFolderName);
			// mkdir creates only one level, so the parent directories under the home property must
			// already exist; a false return is not checked.
			globalDataCacheFolder.mkdir();
			File jvmCacheFolder          = new File(jvmFolderName);
			jvmCacheFolder.mkdir();
			return jvmCacheFolder;
		}
		catch (Exception e){
			trace.log(TraceLevel.ERROR, "Error in getCacheDir \n" + e.toString());
		}
		return null;
	}

   /*
	* Sends data to the JR collector
	*/
	private void sendDataToJRCollector(byte[] bytesArray) throws Exception {
        InterfaceThinProducer jrProducer = FactoryThin.getProducer();
        // Data is always sent under the "data-jr" type with the fixed "9.5" label.
        jrProducer.sendData("data-jr", "9.5", bytesArray);
	}

   static Class jrDataSenderClass;

   // Loads a class by name, rethrowing any failure unchecked
   static Class classForName(String className) {
      try {
         try {
            return Class.forName(className);
         } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
         }
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   /**
    * The unchecked cast lets a checked Throwable be rethrown without a throws clause; the returned
    * type is only there so callers can write "throw".
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
