package com.sydalia.javaperf.util.runtime;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

/**
 * Perform a set of OS dependent operations.
 * 
 */
class WindowsOsOperations extends OsOperations {
    /**
     * Given a directory, search for the requested command file,
     * guarded to ensure the hit is really the given command file and
     * not some file that's just happened to match the given
     * signature.
     *
     * @param directory file indicating the directory to search.
     * @param command string indicating the command file to search.
     *
     * @return a File indicating the located command, or null if the
     * system was unable to locate it.
     */
    public File findCommand(File directory, String command) {
        File hit=super.findCommand(directory, command);
        
        if (hit!=null)
            return hit;

        // Looks up PATHEXT case-insensitively in the shared default environment, which on the
        // first call spawns "cmd /c set".
        Map environment=Command.getDefaultEnvironment();

        if (environment==null)
            return super.findCommand(directory, command);
                
        Iterator ienvironment=environment.entrySet().iterator();
        String[] pathext=null;
        
        while((pathext==null)&&(ienvironment.hasNext())) {
            Map.Entry entry=(Map.Entry)ienvironment.next();
            String key=(String)entry.getKey();
            
            if ("PATHEXT".equalsIgnoreCase(key)) {
                // PATHEXT is split with the platform path separator, e.g. ".COM;.EXE" gives
                // {".COM",".EXE"}, and each entry is appended to the command until one exists.
                pathext=toPathArray((String) entry.getValue());
            }
        }

        if (pathext==null)
            return super.findCommand(directory, command);

        
        int pathextCount=(pathext!=null) ? pathext.length : 0;

        for(int i=0; (hit==null)&&(i<pathextCount); i++) {
            String ncommand=command+pathext[i];

            hit=super.findCommand(directory, ncommand);
        }
        
        return hit;
    }

    /**
     * Given a directory, search for the requested command file,
     * guarded to ensure the hit is really the given command file and
     * not some file that's just happened to match the given
     * signature.  This variant will test a list of extensions after
     * it's initial attempt is unsuccessful.
     *
     * @param directory file indicating the directory to search.
     * @param command string indicating the command file to search.
     * @param extensions array of strings indiccating the extensions
     * to test when attempting a new match.
     *
     * @return a File indicating the located command, or null if the
     * system was unable to locate it.
     */
    public File findCommand(File directory, String command, String[] extensions) {
        // The order is: a plain hit, then the PATHEXT extensions, then the caller's extensions.
        File hit=super.findCommand(directory, command);
        
        if (hit!=null)
            return hit;

        hit=findCommand(directory, command);

        if (hit==null)
            hit=super.findCommand(directory, command, extensions);

        return hit;
    }
}
