/*
 * Command-line check of a build log. It reads the whole named log, lowercases it and searches it
 * for a fixed list of lowercase error phrases. The verdict is appended to the same log as INFO
 * lines, and the exit status carries the result. The status is 1 when the argument or file is
 * missing, when reading or writing fails, or when any phrase matches; otherwise main returns
 * normally with status 0.
 */
package com.sydalia.javaperf.util;

import com.sydalia.shared.util.files.EnhancedFile;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

public class CheckBuild{

    /**
     * Checks a build log file for a set of error strings.
     * The result of the check is appended to the log file, and the process
     * exits with code 1 if the log file is missing, cannot be read, or
     * contains one of the error strings.
     */

    private static String[] LOG_ERRORS = {
    		"build failed",
            "recv failed",
            "failed:",
            "writing java core file",
    		"error!!! stopping",
    		"the input line is too long",
    		"you must set java_home environment variable",
    		"error:",
			"no swap space",
			"cannot execute",
			"unable to load project file",
			"unknown user:",
			"unable to find",
			"fatal errors",
			"is not recognized as an internal or external command",
			"unable to create",
			"unknown - use 'client' command to create it",
			"could not create the java virtual machine",
			"the system cannot find the batch label specified"};
    		
    public static void main(String[] args){
        if(args.length < 1){
            System.out.println("CheckBuild: [ERROR] missing argument log filename");
            System.exit(1);
        }
        String logFileName = args[0];
        if(!new File(logFileName).exists()){
            System.out.println("CheckBuild: [ERROR] log file " + logFileName + " not found");
            System.exit(1);
        }

        String logData = "";
        BufferedWriter logFile = null;
        try{
            // The whole log is read before the append writer opens, so the INFO lines written
            // below are not part of the searched text.
            logData = new EnhancedFile(logFileName).getAllData();
            logFile = new BufferedWriter(new FileWriter(logFileName, true));
        }
        catch(Exception e){
            System.out.println("CheckBuild: [ERROR] " + e.getMessage());
            e.printStackTrace();
            System.exit(1);
        }

        try{
            logFile.write("CheckBuild: [INFO] checking log file " + logFileName);
            logFile.newLine();
            // Lowercasing makes the match case-insensitive; this works only because every phrase
            // in LOG_ERRORS is already lowercase, e.g. "BUILD FAILED" matches "build failed".
            logData = logData.toLowerCase();
            for(int i=0; i<LOG_ERRORS.length; i++){
                if(logData.indexOf(LOG_ERRORS[i]) != -1){
                    logFile.write("CheckBuild: [INFO] found error string \"" + LOG_ERRORS[i] + "\"");
                    logFile.newLine();
                    // Flush and close before System.exit, which would otherwise drop buffered
                    // text; only the first matching phrase is reported.
                    logFile.flush();
                    logFile.close();
                    System.exit(1);
                }
            }

            logFile.write("CheckBuild: [INFO] log file contains no errors");
            logFile.newLine();
            logFile.flush();
            logFile.close();
        }
        catch(Exception e){
            System.out.println("CheckBuild: [ERROR] " + e.getMessage());
            e.printStackTrace();
            System.exit(1);
        }
    }

}
