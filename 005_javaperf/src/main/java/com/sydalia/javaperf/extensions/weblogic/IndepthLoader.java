package com.sydalia.javaperf.extensions.weblogic;

import com.sydalia.javaperf.log.CommandServerLoader;
import com.sydalia.javaperf.util.ConfigManager;

import java.io.IOException;
import java.util.StringTokenizer;

/**
 * Reads the configuration directory from the indepth.j2ee.server system
 * property or, when that is not set, from an indepth.j2ee.server=value
 * command line argument. This class will initialize the configuration manager
 * and the command server.
 */
public class IndepthLoader {

   /**
    * Main entry point.
    * 
    */
	public static void main(java.lang.String[] args) {

	    //look for system property with the configuration directory.
	    String configurationDirectory = System.getProperty("indepth.j2ee.server");

	 	// The system property takes precedence, and arguments are scanned only when it is absent.
	 	// If several arguments match, the last one wins.
	 	if (null == configurationDirectory) {
	    	try {
	    		for (int i = 0; i < args.length; i++) {
	    			StringTokenizer st = new StringTokenizer(args[i], "=");
	    			// An argument without "=" is skipped, and the scan goes on with the next one.
	    			if (st.countTokens() < 2)
	    				continue;
	    			String key = st.nextToken();
	    			String value = st.nextToken();
	    			if ("indepth.j2ee.server".equals(key))
	    		    	configurationDirectory = value;
	    		}
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	}
	 	}
	    // This runs even when no directory was found, so null can reach initializeConfiguration.
	    // The command server starts only after the configuration loads.
	    try {
	    	ConfigManager.initializeConfiguration(configurationDirectory);
	        CommandServerLoader.initializeCommandServer();
	    } catch (IOException ioe) {
	    	System.err.println("\nError initializing Precise/Indepth:\n(" + ioe.getMessage() + ")\n");
	    }
	    
	}
	
}
