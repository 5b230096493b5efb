package com.sydalia.javaperf.tac.config;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.ConfigManager;

import java.util.ArrayList;

/**
 * 
 * 
 * This class provides an interface to the Oracle Apps Configuration information
 * programatically. It loads the info using OAConfigurationLoader.
 * It provides an easy access API to the parameters needed for
 * instrumentation server (j2eepp) configuration and run time.
 * 
 * 
 */
public class OAConfigurationManager {

	private final static Trace trace = Trace
			.getInstance(OAConfigurationManager.class);

	private static OAConfigurationManager singleton;

	private boolean tacOracleAppsEnabled;

	private OADomainMember domainMember;

	/**
	 * Any exception from loading leaves the flag false and domainMember null or partly set;
	 * callers only see the defaults of the getters below.
	 */
	private OAConfigurationManager() {
		try {
			tacOracleAppsEnabled = false;
			domainMember = OAConfigurationLoader.loadOAConfiguration();

			// Only enable TAC for Oracle Applications - Forms Listener
			// Servlet
			// collection mode. Any other mode will disable the
			// TAC
			// Module for Oracle Applications.
			if (domainMember != null
					&& domainMember.getOACollectionMode().equals(
							"forms_servlet")) {
				tacOracleAppsEnabled = true;
				trace.log(TraceLevel.VERBOSE,
						"TAC for Oracle Apps is enabled.");
			}

			// When domainMember is null this throws NullPointerException, which the catch below
			// swallows, so a missing configuration is never logged here.
			trace.log(TraceLevel.VERBOSE, domainMember.toString());

		} catch (Exception tace) {
			// If we don't load configuration, TAC is not enabled; just
			// ignore any exception.
		}
	}

	/**
	 * Return the Singleton instance of this class
	 * 
	 * @return OAConfigurationManger
	 */
	public static OAConfigurationManager getInstance() {
		// Not synchronized, so two threads arriving together can each build an instance and each
		// run the loader.
		if (singleton == null)
			singleton = new OAConfigurationManager();
		return singleton;
	}

	/**
	 * Return the data directory defined for the domain component
	 * 
	 * @return String
	 */
	public String getDataDirectory() {
		// The oa.data.dir system property takes precedence over the loaded configuration, even
		// when TAC is not enabled.
		if (System.getProperty("oa.data.dir") != null)
			return System.getProperty("oa.data.dir");
		else if (domainMember != null)
			return domainMember.getDataDirectory();
		else
			return null;
	}

	/**
	 * Return the maximum number of data files defined for the domain component
	 * 
	 * @return int
	 */
	public int getMaxDataFiles() {
		if (domainMember != null)
			return domainMember.getMaxDataFiles();
		else
			return 0;
	}

	/**
	 * Return if the TAC Oracle Apps Module is enabled.
	 * 
	 * @return boolean
	 */
	public boolean tacOracleAppsEnabled() {
		return tacOracleAppsEnabled;
	}

	/**
	 * Return the jvm id in the Oracle Applications Configuration.
	 * 
	 * @return String
	 */
	public String getJvmId() {
		if (domainMember != null)
			return domainMember.getJvmId();
		else
			return null;
	}

	/**
	 * Return the jvm name in the Oracle Applications Configuration.
	 * 
	 * @return String
	 */
	public String getJvmName() {
		if (domainMember != null)
			return domainMember.getJvmName();
		else
			return null;
	}
	
	 /**
     * Return the bytes filter defined for the domain component
     * @return long
     */
    public long getBytesFilter(){
    	// -1 is returned when nothing was loaded, so callers can tell "no configuration" apart
    	// from a configured zero.
    	if (domainMember != null)
    		return domainMember.getBytesFilter();
    	else
    		return -1;
    }
    
    /**
     * Return the time filter defined for the domain component
     * @return long
     */
    public long getTimeFilter(){
    	if (domainMember != null)
    		return domainMember.getTimeFilter();
    	else
    		return -1;
    }
    

	/**
	 * Return the arraylist of record types filter 
	 * @return arraylist of string
	 */
	public ArrayList getRecordTypes() {
		// Returns the member's own list, not a copy; changes made by the caller show up in the
		// member.
		if (domainMember != null)
			return domainMember.getRecordTypes();
		else
			return null;
	}

	/**
	 * Main routine for testing and debugging only.
	 * 
	 * @param args
	 */
	public static void main(String args[]) {
		try {
			ConfigManager.initializeStandAloneConfiguration("TAC");

			trace.log(TraceLevel.VERBOSE, "Calling OAConfigurationManager");

			// Builds an instance directly, bypassing the singleton, so each run of main loads the
			// configuration again.
			new OAConfigurationManager();
			System.out.println("Configuration Manager loaded");
		} catch (Throwable t) {
			System.err.println(t.getMessage());
			t.printStackTrace(System.err);
		}
	}
}
