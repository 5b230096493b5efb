package com.sydalia.shared.util.agents;

import com.sydalia.shared.util.files.EnhancedFile;

import java.util.Date;

/**
 * announces on std.out that the jvm is up and running or that it is stopping.
 *
 */

public class JvmUtil {

    /**
     * This is the name of a property that identifies a process as one of these JVMs.
     */
    public static final String PROPERTY_JVM = "PRECISE_JVM";
    
    /**
     * call this from a main() to indicate that the jvm has started and everything is running.
     * it writes to std.out and so should not be used when logging.
     * 
     * @param productDisplayName 
     */
    public static void announceJVMUp(String productDisplayName) {
        announceJVMUp(productDisplayName, null);
    }
    
    /**
     * opposed to the up function, this is called when the java process is terminated.
     * @param productDisplayName
     */
    public static void announceJVMDown(String productDisplayName) {
    	announceJVMDown(productDisplayName, null);
    }
    
    /**
     * call this from a main() to indicate that the jvm has started and everything is running.
     * it writes to std.out and so should not be used when logging.
     * 
     * @param productDisplayName
     * @param additionalInformation optional additional information, printed when not null
     */
    public static void announceJVMUp(String productDisplayName, String additionalInformation) {
    	// The output is written straight to standard output and flushed, so a process that watches
    	// the console can see the banner at once.
    	System.out.println();
        System.out.println("--------------------------------------------------");
        System.out.println("- " + productDisplayName + " started successfully ");
        System.out.println("-        " + new Date().toString());
        System.out.println("-        in folder : " + EnhancedFile.getCurrentFolder());
        if (additionalInformation != null)
        	System.out.println(additionalInformation);
        System.out.println("--------------------------------------------------");
        System.out.println();
        System.out.flush();
    }
    
    /**
     * opposed to the up function, this is called when the java process is terminated.
     * @param productDisplayName
     * @param additionalInformation optional additional information, printed when not null
     */
    public static void announceJVMDown(String productDisplayName, String additionalInformation) {
    	// The down banner leaves out the folder line that the up banner prints. The output is
    	// flushed so it appears even if the process ends right after.
    	System.out.println();
        System.out.println("--------------------------------------------------");
        System.out.println("- " + productDisplayName + " is stopping");
        System.out.println("-        " + new Date().toString());
        if (additionalInformation != null)
        	System.out.println(additionalInformation);
        System.out.println("--------------------------------------------------");
        System.out.println();
        System.out.flush();
    }
}
