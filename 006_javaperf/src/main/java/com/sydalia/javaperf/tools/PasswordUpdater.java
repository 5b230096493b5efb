/*
 * Reads a password type after -o and a new password after -p from the command line. It checks the
 * type against validKeyList and stores the password through the service plug-in's password
 * service. The stand-alone configuration is loaded before any argument is read.
 */
package com.sydalia.javaperf.tools;

import com.sydalia.javaperf.services.ServicePlugIn;
import com.sydalia.javaperf.util.ConfigManager;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * A command line tool to updated manually updated passwords in the configuration.
 *
 */
public class PasswordUpdater {

		/**
		 * These are the accepted values for -o, and printUsage lists the same entries, so adding a
		 * type here changes both the check and the usage text.
		 */
		protected static List validKeyList = Arrays.asList(new String[] {"db"});
		
		public static void main(String[] args) throws Exception {
			String keyType  = null;
			String password = null;
			
			ConfigManager.initializeStandAloneConfiguration();
			// A flag given as the last argument has no value and is ignored. A repeated flag keeps
			// its last value, e.g. "-o db -o x" leaves keyType as "x".
			for (int i = 0; i < args.length; i++) {
			    if ("-o".equals(args[i])) {
					if (args.length > i + 1) {
					    keyType = args[++i];
					}
			    } else if ("-p".equals(args[i])) {
			        if (args.length > i + 1) {
			            password = args[++i];
			        }
			    }
			}
				
		    // If either flag is missing, the usage text is printed and nothing is stored.
		    if (keyType == null || password == null) {
		        printUsage();
		        return;
		    }
		    
            int keyIndex = validKeyList.indexOf(keyType);
		    
		    if (keyIndex < 0) {
		        System.out.println("Invalid password type specified.");
		        printUsage();
		    } else {
		        try {
		            // Any failure from the lookup or the store is caught here and reported on
		            // standard output.
		            ServicePlugIn.getInstance().getPasswordService().setPassword( keyType, password );
			        System.out.println("Password successfully updated.\n");
		        } catch (Throwable t) {
			        System.out.println("Error updating the password.");
		            t.printStackTrace();
		        }
		    }
		}
		
		public static void printUsage() {
			System.out.println( "Usage: updatePassword -o <password_type> -p <new_password>");
	        System.out.print( "  where {password_type} is ");
	        Iterator it = PasswordUpdater.validKeyList.iterator();
	        while (it.hasNext()) {
	            System.out.print( "\"" + it.next() + "\"");
	            if (it.hasNext()) {
	                System.out.print( ", ");
	            }
	        }
	        System.out.println();
		}

	}
