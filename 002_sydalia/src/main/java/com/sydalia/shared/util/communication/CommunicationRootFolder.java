/*
 * Keeps the process-wide root folder used to build full paths. A value from setRootFolder wins;
 * otherwise the first lookup caches the I3_ROOT_FOLDER system property, or the current folder if
 * that property is unset.
 */
package com.sydalia.shared.util.communication;

import com.sydalia.shared.util.files.EnhancedFile;

import java.io.File;

public class CommunicationRootFolder {
    private static String rootFolder;
    private static boolean readProperty = false;
    private static boolean wasSet = false;

    public static void setRootFolder(String folder) {
        rootFolder = folder;
        wasSet = true;
    }

    public static boolean rootFolderWasSet() {
        return wasSet;
    }

    /**
     * Reads the property at most once, and never if setRootFolder was called first.
     */
    private static void check() {
        if (!wasSet && !readProperty) {
            getProperty();
        }
    }

    public static String getFullPath(String file) {
        check();
        return rootFolder + File.separator + file;
    }

    public static String getRootFolder() {
        check();
        return rootFolder;
    }

    private static void getProperty() {
		String val = System.getProperty("I3_ROOT_FOLDER");
    	if (val != null) {
    		rootFolder = val;
    	} else {
    		rootFolder = EnhancedFile.getCurrentFolder();
    	}
		readProperty = true;
    }

}
