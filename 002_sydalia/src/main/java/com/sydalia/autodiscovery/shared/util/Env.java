package com.sydalia.autodiscovery.shared.util;

import com.sydalia.shared.util.os.LocalOsDetailsPlain;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class Env {

	/**
	 * The type constants have distinct bit values. A value of -1 in the cached type means it is
	 * not yet determined.
	 */
	public final static int OS_TYPE_UNIX = 0x1;
	public final static int OS_TYPE_WINDOWS = 0x2;

	private static final String TEST_MODE = "testMode";

	private static int m_osType = -1;
	private static String m_osName = null;
	private static String m_localHostName = null;
	/** Will be set using the System property testMode. If it is set to true,
	 * the system will be in testMode, i.e we are in JUnit mode. */
	private static boolean m_testMode = false;


	static {
		// check if the system is in Test Mode and set the private field accordingly.
		String testMode = System.getProperty(TEST_MODE);
		// The property is read once when the class loads and matches "true" in any case. Setting
		// it later has no effect.
		if (testMode != null && testMode.equalsIgnoreCase("true")){
			m_testMode = true;
			ADLogger.sharedlogger.finer("in tests mode. "+TEST_MODE+" property was "+ testMode, new Object[0]);
		}
	}

	public static int getLocalOsType(){

		// The OS is counted as Windows if its name contains "win" or "nt". Every other OS is
		// counted as Unix.
		if(m_osType < 0){
			String osName = getLocalOsName();
			//Make sure it is considered as Windows OS
			if(osName.indexOf("win") > -1 || osName.indexOf("nt") > -1){
				m_osType =  OS_TYPE_WINDOWS;
			}else{
				m_osType = OS_TYPE_UNIX;
			}	
		}

		return m_osType;
	}

	public static boolean isLocalOSWindows(){		
		int getLocalOSType = getLocalOsType();
		return (getLocalOSType == Env.OS_TYPE_WINDOWS);
	}
	
	public static boolean isLocalOSUNIX(){
		int getLocalOSType = Env.getLocalOsType();
		return (getLocalOSType == Env.OS_TYPE_UNIX);
	}

	public static String getLocalOsName(){
		if(m_osName == null){
			m_osName = LocalOsDetailsPlain.getOsName();
		}
		return m_osName;
	}
	
	/**
	 * If the local host cannot be resolved, "localhost" is used. That value is cached, so later
	 * calls do not try again.
	 */
	public static String getLocalHostName(){
		if(m_localHostName == null){
			InetAddress addr;
			try {
				addr = InetAddress.getLocalHost();
				m_localHostName = addr.getHostName();
			} catch (UnknownHostException e) {
				ADLogger.sharedlogger.finer("Could not determine local Hostname. Setting default value localhost. StackTrace:"+e);
				m_localHostName = "localhost";
			}
			
		}
		
		return m_localHostName;
	}

	public static boolean isTestMode() {
		return m_testMode;
	}
	
	public static OSPlatform.OSFlavor getLocalUnixSpecificType(){
		String osName = getLocalOsName();
		OSPlatform.OSFlavor rc = OSPlatform.translateOSNameToFlavor(osName);		
		return rc;
	}

}
