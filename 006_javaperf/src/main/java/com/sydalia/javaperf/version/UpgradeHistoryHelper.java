package com.sydalia.javaperf.version;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.upgrade.xml.history.Modification;
import com.sydalia.javaperf.upgrade.xml.history.UpgradeHistory;
import com.sydalia.javaperf.util.ExceptionHelper;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Map;

import org.exolab.castor.types.Date;

/**
 * Provides methods to load, update and persist the upgrade history
 * xml document.
 *
 */
public class UpgradeHistoryHelper
{
	
	/**
	 * UPGRADE_HISTORY_FILE_NAME indicates where the upgrade history
	 * xml is found
	 */
	public static final String UPGRADE_HISTORY_FILE_NAME = "products/j2ee/install/upgrade/log/upgrade_history.xml";
	
	/**
	 * To indicate the build number for the environment before an upgrade
	 */
	public static final String PRE_UPGRADE_BUILD_NUMBER = "PRE_UPGRADE_BUILD_NUMBER";
	
	/**
	 * To indicate the build number after an upgrade
	 */
	public static final String POST_UPGRADE_BUILD_NUMBER = "POST_UPGRADE_BUILD_NUMBER";
	
	/**
	 * To indicate the type of installation
	 */
	public static final String INSTALLATION_TYPE = "INSTALLATION_TYPE";
	
	/**
	 * To indicate a reference to the database instance
	 */
	public static final String DB_INSTANCE = "DB_INSTANCE";
	
	/**
	 * To indicate the ID of the JVM instance that was upgraded
	 */
	public static final String JVM_ID = "JVM_ID";
	
	/**
	 * Any other information, to help contextualize the modification
	 * recorded on the xml modifications
	 */
	public static final String DETAILS = "DETAILS";
	
	private static Trace trace = Trace.getInstance(UpgradeHistoryHelper.class);
	/**
	 * Set once when the class loads. If the helper returned null, every method that builds the
	 * file path throws NullPointerException.
	 */
	private static FileUtilities fileUtilities = FileUtilitiesHelper.getFileUtilities();
	
	/**
	 * Provides the java.io.File object that points to the upgrade history,
	 * computes the target location using FileUtilities and UPGRADE_HISTORY_FILE_NAME 
	 * 
	 * @return the java.io.File object
	 */
	private static File getUpgradeHistoryFile(){
		// appendPathSeparator makes the concatenation work whether or not I3 home ends with a
		// separator.
		String fileName = fileUtilities.appendPathSeparator(
				fileUtilities.getI3Home()) + UpgradeHistoryHelper.UPGRADE_HISTORY_FILE_NAME;
		return new File(fileName);
	}
	
	/**
	 * getString Fetches a value from a values Map as a String, if object is not present the method 
	 * returns a null value, otherwise the toString() of the stored object.   
	 * 
	 * @param values The Map to fetch values from
	 * @param key The value of the key to look in the values Map 
	 * 
	 * @return The String form of the value contained in the values Map if 
	 * present, null otherwise.
	 *  
	 */
	private static String getString(Map values, String key){
		Object value = values.get(key);
		String stringValue = null;
		if(value != null){
			stringValue = value.toString();
		}else{
			stringValue = null;
		}
		
		return stringValue;
	}
	
	/**
	 * getInt Fetches an int value from a values Map, if object is not present the method 
	 * returns a -1 value, all objects other than Integer will return -1.   
	 * 
	 * @param values The Map to fetch values from
	 * @param key The value of the key to look in the values Map 
	 * 
	 * @return A int primitive whose value is equals to the value contained in the values Map
	 *  if value is present, -1 otherwise.
	 *  
	 */
	private static int getInt(Map values, String key){
		int intValue = -1;
		Object value = values.get(key);
		// A value of any other type, such as a numeric String, gives -1 and is not parsed.
		if(value != null && value instanceof Integer){
			intValue = ((Integer) value).intValue();
		}else{
			intValue = -1;
		}
		return intValue;
	}	
	
	/**
	 * Loads the current upgrade_history values if present, otherwise 
	 * creates and empty UpgradeHistory object  
	 *  
	 * @return an instance of the UpgradeHistory object with the most recent
	 * values loaded from the disk persisted representation of the xml document. 
	 * In case of an exception or some other issue loading the UpgradeHistory 
	 * document, the method returns an empty UpgradeHistory object  
	 */
	public static UpgradeHistory getUpgradeHistory(){
		
		UpgradeHistory upgradeHistory  = null;
		FileReader fileReader = null;
		
		try{
			File upgradeHistoryFile = getUpgradeHistoryFile();
			// A missing file is not an error. It falls through to an empty history below.
			if(upgradeHistoryFile.exists()){
				fileReader = new FileReader(upgradeHistoryFile);
				upgradeHistory  = UpgradeHistory.unmarshal(fileReader);				
			}
		}catch (Throwable t){
			String message = "Error loading UpgradeHistory: " + 
					ExceptionHelper.getStackTrace(t);
			trace.log(TraceLevel.ERROR, message);
		}finally {
			if (fileReader != null){				
				// Errors while closing are ignored so they cannot replace the result or the logged
				// error.
				try{ fileReader.close(); } catch (Throwable t) { }
			}
		}
		if(upgradeHistory == null) {
			trace.log(TraceLevel.DEBUG, "No previous UpgradeHistory found, creating new history...");
			upgradeHistory = new UpgradeHistory();
		}
		return upgradeHistory;
	}
	
	/**
	 * appendNewHistory Creates a new Modification entry from the given values and
	 * adds it to the UpgradeHistory object in memory.
	 * 
	 * @param upgradeHistory An existing UpgradeHistory object or a new one.  Argument never null
	 * @param success A boolean value indicating the success of the upgrade 
	 * @param values A Map object containing all values to log, keyed by the constants of this class 
	 * 
	 */
	public static void appendNewHistory(UpgradeHistory upgradeHistory, boolean success, Map values){
		Modification modification = new Modification();
		// Timestamp is the time of the append call, not the time of the upgrade itself.
		modification.setTimestamp(new Date(new java.util.Date()));
		modification.setSuccess(success);
		
		modification.setInstallationType(getString(values,INSTALLATION_TYPE));
		
		modification.setDbInstance(getString(values,DB_INSTANCE));
		modification.setJvmId(getString(values,JVM_ID));
		// Missing or non-Integer build numbers are stored as -1.
		modification.setPreUpgradeBuildNumber(getInt(values,PRE_UPGRADE_BUILD_NUMBER));
		modification.setPostUpgradeBuildNumber(getInt(values,POST_UPGRADE_BUILD_NUMBER));
		
		modification.setDetails(getString(values,DETAILS));
		
		upgradeHistory.addModification(modification);

	}
	
	/**
	 * Persists the upgrade history in memory out to the upgrade history file 
	 * as a marshalled UpgradeHistory object. Null arguments are ignored.  
	 * 
	 * @param upgradeHistory The object to be marshalled into an xml formated object
	 */
	public static void persistUpgradeHistory(UpgradeHistory upgradeHistory){
		if(upgradeHistory!=null){
			FileWriter fileWriter = null;
			try{
				// false means overwrite: the whole history is rewritten on each persist. The
				// parent log directory must already exist.
				fileWriter = new FileWriter(getUpgradeHistoryFile().getCanonicalPath(), false);
				upgradeHistory.marshal(fileWriter);
			}catch(Throwable t){
				String message = "Error persisting UpgradeHistory: " + 
					ExceptionHelper.getStackTrace(t);
				trace.log(TraceLevel.ERROR, message);
			}finally{
				if (fileWriter != null){				
					try{ fileWriter.close(); } catch (Throwable t) { }
				}	
			}
		}
	}
	
}
