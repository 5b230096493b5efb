package com.sydalia.javaperf.util.runtime;

import java.io.File;
import java.io.IOException;

/**
 * Perform a set of OS dependent operations.
 * 
 */
public abstract class OsOperations {
    /**
     * Get the instance of the OS specific OsOperations provider.
     *
     * @return the OS specific OsOperations.
     */
    public static OsOperations getInstance() {
        // Lazily created under the lock; the choice of provider is fixed for the life of the JVM.
        synchronized(instanceLock) {
            if (instance==null)
                instance=createInstance();
        }
    
        return instance;
    }

    /**
     * Create an instance of the OS specific OsOperations.
     * 
     * @return an OS specific OsOperations.
     */
    private static OsOperations createInstance() {
        Os os=Os.getInstance();
        
        if (os.isFamily("windows"))
            return new WindowsOsOperations();
            
        return new DefaultOsOperations();
    }

    /**
     * Construct an OsOperation instance.
     */
    protected OsOperations() {
    }

    /**
     * Given a path string representing a set of platform specific
     * path elements, converts it into a set of path elements.
     *
     * @param path A string path composed of path elements specific to
     * the underlying OS.
     *
     * @return an array of strings where each element is a path
     * element specific to the underlying OS, or null if the given
     * path is null.
     */
    public String[] toPathArray(String path) {
        // Empty elements between separators are kept, e.g. "a::b" gives {"a","","b"}; a trailing
        // separator adds no element, so "a:" gives {"a"} and "" gives an empty array.
        if (path==null)
            return null;

        int length=path.length();
        String separator=File.pathSeparator;
        int separatorLength=separator.length();
        int count=0;

        // First pass counts the elements, second pass extracts them.
        for(int start=0; (start<length); ) {
            // Both passes walk the string the same way, so count always equals the number of
            // elements filled in.
            int end=path.indexOf(separator, start);

            if (end<0)
                end=length;

            count++;
            start=end+separatorLength;
        }
        
        String[] elements=new String[count];
        
        for(int i=0, start=0; (start<length); i++) {
            int end=path.indexOf(separator, start);

            if (end<0)
                end=length;
                
            elements[i]=path.substring(start, end);
            start=end+separatorLength;
        }

        return elements;
    }
    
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
        File file=null;
        
        // The canonical form only checks that the path resolves; the absolute, non-canonical file
        // is what gets returned.
        File lfile=new File(directory, command);

        try {
            // Check the canonicalization to verify the output
            // and the input match.  We may have a pure match
            // by name of the file, but we may not have a
            // canonical match.
            
            File cfile=lfile.getCanonicalFile();

            if (cfile==null) {
                // This is really bad.
                return null;
            }

            // A file that does not exist gives null; if canonicalisation throws, file is still
            // null, so the method returns null.
            file=lfile.getAbsoluteFile();
            
            // For symbolic links it needs to exist.
            
            if (file.exists()) {
                return file;
            }

            return null;
        } catch(IOException cause) {
        }
        
        return file;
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
        File file=null;

        file=findCommand(directory, command);

        if (file==null) {
            int extLength=extensions.length;
            
            // Extensions are appended as given, e.g. "java" with ".exe" gives "java.exe", and are
            // tried in order until the first hit.
            for(int i=0; (file==null)&&(i<extLength); i++)
                file=findCommand(directory, command+extensions[i]);
        }
        
        return file;
    }

    /////////
    
    private static OsOperations instance;
    private static Object instanceLock=new Object() {};
}
