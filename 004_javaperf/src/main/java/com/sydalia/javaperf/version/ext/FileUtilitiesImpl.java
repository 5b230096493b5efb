/*
 * Copies, moves, sizes and deletes files, either on the local disk or read from a remote server
 * through FilesHandler, and builds the path strings those operations need. Every file operation
 * checks test mode first; when it is on, the operation only logs what it would have done, and
 * getFileSize returns 0. Remote operations list the source file's directory on the server and look
 * for the bare file name among the listing's keys before acting. Full local names are assembled by
 * joining a base directory, passed through appendPathSeparator, with a relative name. The path
 * helpers split on whichever of '/' or '\' appears last. Test mode starts from the
 * "indepth.j2ee.file.test" system property and can be changed later through setTestMode.
 */
package com.sydalia.javaperf.version.ext;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.FileUtil;
import com.sydalia.javaperf.version.FileUtilities;
import com.sydalia.shared.util.files.FileInfo;
import com.sydalia.shared.util.files.FilesHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Iterator;

public class FileUtilitiesImpl implements Serializable, FileUtilities {
    static final long serialVersionUID = 1L;
    /**
     * Per instance, so two instances can be in different modes even though they share one trace
     * logger.
     */
    private boolean testMode;
    /**
     * Resolves this class by name on first use and caches it in fileUtilitiesImplClass; that field
     * has no initializer, so it is still null here and classForName always runs once during class
     * initialisation.
     */
    private static Trace trace = Trace.getInstance(
        FileUtilitiesImpl.fileUtilitiesImplClass == null ?
            (FileUtilitiesImpl.fileUtilitiesImplClass =
            FileUtilitiesImpl.classForName("com.sydalia.javaperf.version.ext.FileUtilitiesImpl")) :
            FileUtilitiesImpl.fileUtilitiesImplClass);
    static Class fileUtilitiesImplClass;

    public FileUtilitiesImpl() {
        // Boolean.valueOf gives true only for "true" in any letter case; an unset property or any
        // other value leaves test mode off. Going through the setter means enabling it is logged.
        setTestMode(Boolean.valueOf(System.getProperty("indepth.j2ee.file.test")));
    }

    /**
     * @return true if test mode is enabled (initially taken from the
     * "indepth.j2ee.file.test" system property)
     */
    public boolean isTestMode() {
        return testMode;
    }

    /**
     * @param testMode true to indicate this is test mode (moveFile, delete and
     * copyFile don't actually work)
     */
    public void setTestMode(boolean testMode) {
        // Only enabling is logged; switching test mode off is silent.
        if(testMode) {
            trace.log(TraceLevel.INFO, "File test mode ENABLED");
        }
        this.testMode = testMode;
    }

    /**
     * @return the path to the j2ee root (ie: i3_home/products/j2ee)
     */
    public String getIndepthJ2EEHome(String i3Home) {
        // Example: "/opt/i3" becomes "/opt/i3/products/j2ee", while "C:\i3\" already ends in a
        // separator and becomes "C:\i3\products/j2ee". A null i3Home throws NullPointerException
        // from appendPathSeparator.
        return new StringBuffer().append(appendPathSeparator(i3Home)).append(
            "products/j2ee").toString();
    }

    /**
     * @return the value of the System property "I3_ROOT_FOLDER"
     */
    public String getI3Home() {
        // System.getProperty returns null when the property is not set, and passing that to
        // getIndepthJ2EEHome would throw.
        return System.getProperty("I3_ROOT_FOLDER");
    }

    /**
     * Copies between two local paths, each made from a base directory plus a relative name.
     * Example: base "/data" and name "in/a.txt" give "/data/in/a.txt". Missing directories on the
     * destination side are created, and an existing destination file is overwritten.
     */
    public void copyLocalFile(String sourceFileName,
                              String destinationFileName,
                              String sourceBaseDir,
                              String destinationBaseDir) throws Exception {
        if(!isTestMode()) {
            String fullSourceName = new StringBuffer().append(
                appendPathSeparator(sourceBaseDir)).append(sourceFileName).toString();
            String fullDestName = new StringBuffer().append(
                appendPathSeparator(destinationBaseDir)).append(destinationFileName).toString();
            trace.log(TraceLevel.DEBUG,
                      new StringBuffer().append("copyLocalFile: ").append(fullSourceName).append(
                          " -> ").append(fullDestName).toString());
            FileInputStream sourceFile = null;
            FileOutputStream destFile = null;
            try {
                // Opening the source first means a missing source throws FileNotFoundException
                // before any destination directory or file is created.
                sourceFile = new FileInputStream(fullSourceName);
                // first be sure the destination path exists and create the
                // file.
                File destinationPath = new File(getPath(fullDestName));
                // The mkdirs result is ignored because it is also false when the directory already
                // exists; a real failure surfaces when the file below is created or opened.
                destinationPath.mkdirs();
                File destinationFile = new File(fullDestName);
                // Returns false, without error, when the file already exists; the FileOutputStream
                // below then truncates it, so old content is replaced.
                destinationFile.createNewFile();

                destFile = new FileOutputStream(fullDestName);
                // A false result from rawCopy is turned into an Exception so callers see a failed
                // copy.
                boolean success = FileUtil.rawCopy(sourceFile, destFile);
                if(!success) {
                    trace.log(TraceLevel.DEBUG,
                              new StringBuffer().append("copyLocalFile(").append(
                                  sourceFileName).append(") FAILED!").toString());
                    throw new Exception(new StringBuffer().append("copyLocalFile(").append(
                        sourceFileName).append(") FAILED!").toString());
                } else {
                    trace.log(TraceLevel.DEBUG,
                              new StringBuffer().append("copyLocalFile(").append(
                                  sourceFileName).append(") SUCCESS").toString());
                }
            } finally {
                // Close errors are logged and not rethrown, so they never replace an exception
                // raised in the try block.
                if(sourceFile != null) {
                    try {
                        sourceFile.close();
                    } catch(Throwable dt) {
                        trace.log(TraceLevel.ERROR,
                                  new StringBuffer().append("Unable to close FileInputStream: ").
                                  append(sourceFileName).toString(), dt);
                    }
                }
                if(destFile != null) {
                    try {
                        destFile.close();
                    } catch(Throwable ft) {
                        trace.log(TraceLevel.ERROR,
                                  new StringBuffer().append(
                                      "Unable to close FileOutputStream: ").append(destinationFileName).
                                  toString(), ft);
                    }
                }
            }
        } else {
            trace.log(TraceLevel.DEBUG,
                      new StringBuffer().append("TEST_MODE: copyLocalFile skipping ").append(
                          appendPathSeparator(sourceBaseDir)).append(sourceFileName).
                      append(" (destination: ").append(appendPathSeparator(destinationBaseDir)).
                      append(destinationFileName).append(")").toString());
        }
    }

    /**
     * Asks the source server for the size of sourceFileName by listing its directory there.
     * Returns -1 when the name is not in the listing and 0 in test mode. sourceBaseDir is used
     * only in the test-mode log message.
     */
    public long getFileSize(String sourceFileName,
                            String sourceServerName,
                            int sourceServerPort,
                            String sourceBaseDir) throws Exception {
        if(!isTestMode()) {
            trace.log(TraceLevel.DEBUG,
                      new StringBuffer().append("getFileSize: ").append(sourceFileName).toString());
            long fileSize = -1;
            // A new handler is built from the server name and port on every call.
            FilesHandler fh = new FilesHandler(sourceServerName, sourceServerPort);
            // list the files in the source directory to make sure the file exists.
            Hashtable serverFiles = fh.listFiles(getPath(sourceFileName)).getFiles();
            // search through the file names and see if we find the source
            // file name (without path) as a key
            Iterator files = serverFiles.keySet().iterator();
            // Listing keys are compared against the bare name. Example: "logs/app.log" lists
            // "logs" and looks for "app.log". A name without a separator lists ".".
            String fileNameWithoutPath = getFileNameWithoutPath(sourceFileName);
            // The loop stops once a match has set fileSize away from -1, so later keys are not
            // examined.
            while(fileSize == -1 && files.hasNext()) {
                String fileName = (String)files.next();
                if(fileNameWithoutPath.equals(fileName)) {
                    FileInfo fileInfo = (FileInfo)serverFiles.get(fileName);
                    fileSize = fileInfo.getSize();
                    trace.log(TraceLevel.DEBUG,
                              new StringBuffer().append("Size of ").append(sourceFileName).append(" on server ").append(
                                  sourceServerName).append(" = ").append(fileSize).append(" bytes").toString());
                }
            }
            return fileSize;
        } else {
            trace.log(TraceLevel.DEBUG,
                      new StringBuffer().append("TEST_MODE: getFileSize skipping ").append(
                          appendPathSeparator(sourceBaseDir)).append(sourceFileName).toString());
            return 0;
        }
    }

    /**
     * Reads sourceFileName from the remote server and writes it under destinationBaseDir on the
     * local disk. The source name is sent to the server unchanged, and sourceBaseDir appears only
     * in the test-mode log message. A name missing from the server's directory listing causes
     * FileNotFoundException before anything local is touched.
     */
    public void copyFile(String sourceFileName,
                         String destinationFileName,
                         String sourceServerName,
                         int sourceServerPort,
                         String sourceBaseDir,
                         String destinationBaseDir) throws Exception {
        if(!isTestMode()) {
            String fullDestName = new StringBuffer().append(
                appendPathSeparator(destinationBaseDir)).append(destinationFileName).toString();
            trace.log(TraceLevel.DEBUG,
                      new StringBuffer().append("copyFile: ").append(sourceFileName).append(
                          " -> ").append(fullDestName).toString());
            InputStream sourceFile = null;
            FileOutputStream destFile = null;
            try {
                FilesHandler fh = new FilesHandler(sourceServerName, sourceServerPort);
                // list the files in the source directory to make sure the file exists.
                Hashtable serverFiles = fh.listFiles(getPath(sourceFileName)).getFiles();
                // search through the file names and see if we find the source
                // file name (without path) as a key
                Iterator files = serverFiles.keySet().iterator();
                // Set by the first key equal to the bare source name; the loop ends as soon as it
                // becomes true.
                boolean fileExists = false;
                String fileNameWithoutPath = getFileNameWithoutPath(sourceFileName);
                while(!fileExists && files.hasNext()) {
                    String fileName = (String)files.next();
                    if(fileNameWithoutPath.equals(fileName)) {
                        fileExists = true;
                        FileInfo fileInfo = (FileInfo)serverFiles.get(fileName);
                        trace.log(TraceLevel.DEBUG,
                                  new StringBuffer().append("Copying ").append(sourceFileName).append(
                                      " from server: ").append(sourceServerName).append(" (").append(
                                      fileInfo.getSize()).append(" bytes)...").toString());
                    }
                }
                boolean success = false;
                // The stream variables are still null at this point, so the finally block has
                // nothing to close.
                if(!fileExists) {
                    trace.log(TraceLevel.WARNING,
                              new StringBuffer().append("Unable to copyFile(").append(
                                  sourceFileName).append(
                                  "); file does not exist on server ").append(sourceServerName).
                              toString());
                    throw new FileNotFoundException(sourceFileName);
                } else {
                    // The log reports whether the stream is null; whatever is returned is passed
                    // to rawCopy as it is.
                    sourceFile = fh.getFileInputStream(sourceFileName);
                    trace.log(TraceLevel.DEBUG,
                              new StringBuffer().append("Got FileInputStream for ").append(
                                  sourceFileName).append("; stream null? ").append(sourceFile == null ?
                                  "YES" : "NO").toString());
                    // first be sure the destination path exists and create the
                    // file.
                    File destinationPath = new File(getPath(fullDestName));
                    destinationPath.mkdirs();
                    File destinationFile = new File(fullDestName);
                    // The result is only logged: false means the file already existed, and the
                    // FileOutputStream below truncates it anyway.
                    boolean fileCreated = destinationFile.createNewFile();
                    trace.log(TraceLevel.DEBUG,
                              new StringBuffer().append(fullDestName).append(
                                  " createNewFile() returned: ").append(fileCreated).toString());
                    destFile = new FileOutputStream(fullDestName);
                    // As in copyLocalFile, a false result becomes an Exception.
                    success = FileUtil.rawCopy(sourceFile, destFile);
                    if(!success) {
                        trace.log(TraceLevel.DEBUG,
                                  new StringBuffer().append("copyFile(").append(sourceFileName).
                                  append(") FAILED!").toString());
                        throw new Exception(new StringBuffer().append("copyFile(").append(
                            sourceFileName).append(") FAILED!").toString());
                    } else {
                        trace.log(TraceLevel.DEBUG,
                                  new StringBuffer().append("copyFile(").append(sourceFileName).
                                  append(") SUCCESS").toString());
                    }
                }
            } finally {
                // Close failures are logged rather than thrown, so an exception from the copy or
                // the existence check still reaches the caller.
                if(sourceFile != null) {
                    try {
                        sourceFile.close();
                    } catch(Throwable dt) {
                        trace.log(TraceLevel.ERROR,
                                  new StringBuffer().append("Unable to close InputStream: ").
                                  append(sourceFileName).toString(), dt);
                    }
                }
                if(destFile != null) {
                    try {
                        destFile.close();
                    } catch(Throwable ft) {
                        trace.log(TraceLevel.ERROR,
                                  new StringBuffer().append(
                                      "Unable to close FileOutputStream: ").append(destinationFileName).
                                  toString(), ft);
                    }
                }
            }
        } else {
            trace.log(TraceLevel.DEBUG,
                      new StringBuffer().append("TEST_MODE: copyFile skipping ").append(
                          appendPathSeparator(sourceBaseDir)).append(sourceFileName).
                      append(" (destination: ").append(appendPathSeparator(destinationBaseDir)).
                      append(destinationFileName).append(")").toString());
        }
    }


    /**
     * Utility method used to strip off the leading path information from the
     * given file name
     *
     * @param fileName the name of the file
     * @return the base file name, without path information
     */
    public String getFileNameWithoutPath(String fileName) {
        // Both separator styles are searched, and the later position wins. Examples: "a/b\c.txt"
        // gives "c.txt"; "c.txt" has no separator, so the index is -1 and substring(0) returns the
        // whole name; "dir/" gives an empty string.
        int index1 = fileName.lastIndexOf("/");
        int index2 = fileName.lastIndexOf("\\");
        int maxIndex = index1;
        if(index2 > index1) {
            maxIndex = index2;
        }
        return fileName.substring(maxIndex + 1);
    }

    /**
     * Returns the leading path information from the given file name
     *
     * @param fileName path and name of the file
     * @return File path ("." if no path information is available)
     */
    public String getPath(String fileName) {
        // Uses the same last-separator rule as getFileNameWithoutPath. Examples: "a/b\c.txt" gives
        // "a/b", and "c.txt" gives ".". A name whose only separator is at the start, such as
        // "/c.txt", gives an empty string because maxIndex is 0.
        int index1 = fileName.lastIndexOf("/");
        int index2 = fileName.lastIndexOf("\\");
        int maxIndex = index1;
        if(index2 > index1) {
            maxIndex = index2;
        }
        if(maxIndex == -1) {
            return ".";
        }
        return fileName.substring(0, maxIndex);
    }

    /**
     * Adds '/' even when the path otherwise uses '\'. Example: "C:\x" becomes "C:\x/". An empty
     * path becomes "/", and a null path throws NullPointerException.
     */
    public String appendPathSeparator(String path) {
        if(!path.endsWith("/") && !path.endsWith("\\")) {
            return new StringBuffer().append(path).append("/").toString();
        } else {
            return path;
        }
    }

    /**
     * Renames a file within one base directory; both names are relative to baseDir. An existing
     * destination is deleted first, and a missing source causes FileNotFoundException.
     */
    public void moveLocalFile(String sourceFileName,
                              String destinationFileName,
                              String baseDir) throws Exception {
        if(!isTestMode()) {
            trace.log(TraceLevel.DEBUG,
                      new StringBuffer().append("moveFile: ").append(sourceFileName).append(
                          " -> ").append(destinationFileName).append(" (baseDir: ").append(baseDir).
                      append(")").toString());
            File sourceFile =
                new File(new StringBuffer().append(appendPathSeparator(baseDir)).append(sourceFileName).
                         toString());
            File destinationFile =
                new File(new StringBuffer().append(appendPathSeparator(baseDir)).append(destinationFileName).
                         toString());
            // getCanonicalPath may throw IOException, which is passed on to the caller before
            // anything is moved.
            trace.log(TraceLevel.DEBUG,
                      new StringBuffer().append("moveFile: ").append(sourceFile.getCanonicalPath()).
                      append(" -> ").append(destinationFile.getCanonicalPath()).toString());
            if(!sourceFile.exists()) {
                trace.log(TraceLevel.DEBUG,
                          new StringBuffer().append("moveFile(").append(sourceFileName).append(
                              ") FAILED").toString());
                throw new FileNotFoundException(new StringBuffer().append("moveFile(").append(
                    sourceFileName).append("): source file not found").toString());
            }
            // Removing the target first lets renameTo replace it. The delete result is not
            // checked, so a failed delete is only seen if renameTo then fails.
            if(destinationFile.exists()) {
                trace.log(TraceLevel.DEBUG,
                          new StringBuffer().append(destinationFile.getCanonicalPath()).append(
                              " exists; deleting").toString());
                destinationFile.delete();
            }
            // File.renameTo reports failure by returning false rather than throwing, so the result
            // is turned into an Exception here.
            boolean success = sourceFile.renameTo(destinationFile);
            if(!success) {
                trace.log(TraceLevel.DEBUG,
                          new StringBuffer().append("moveFile(").append(sourceFileName).append(
                              ") FAILED").toString());
                throw new Exception(new StringBuffer().append("moveFile(").append(sourceFileName).
                                    append(" -> ").append(destinationFileName).
                                    append(") FAILED").toString());
            } else {
                trace.log(TraceLevel.DEBUG,
                          new StringBuffer().append("moveFile(").append(sourceFileName).append(
                              ") SUCCESS").toString());
            }

        } else {
            trace.log(TraceLevel.DEBUG,
                      new StringBuffer().append("TEST_MODE: moveFile skipping ").append(
                          sourceFileName).append(" (destination: ").append(destinationFileName).
                      append(", baseDir: ").append(baseDir).append(")").toString());
        }
    }

    /**
     * Deletes one file or directory. With recursive set, a directory's children are deleted first,
     * depth-first, because File.delete fails on a directory that is not empty. An exception from
     * any child stops the walk, and entries already deleted stay deleted.
     */
    public void delete(String fileName, boolean recursive) throws Exception {
        if(!isTestMode()) {
            trace.log(TraceLevel.DEBUG,
                      new StringBuffer().append("deleting ").append(fileName).append(
                          " (recursive: ").append(recursive).append(")").toString());
            File target = new File(fileName);
            if(recursive && target.exists() && target.isDirectory()) {
                File[] files = target.listFiles();
                // listFiles returns null when the directory cannot be read; the loop is skipped,
                // and the delete of a non-empty directory below then fails.
                if(files != null && files.length > 0) {
                    for(int i = 0; i < files.length; i++) {
                        // Symbolic links are deleted as links, without descending into
                        // their targets.
                        delete(files[i].getAbsolutePath(), !Files.isSymbolicLink(files[i].toPath()));
                    }
                }
            }
            boolean success = target.delete();
            if(!success) {
                // The error depends on whether the file is still there: a missing file gives
                // FileNotFoundException, and one that could not be removed gives a plain
                // Exception.
                if(!target.exists()) {
                    trace.log(TraceLevel.DEBUG,
                              new StringBuffer().append("delete(").append(fileName).append(
                                  ") FAILED").toString());
                    throw new FileNotFoundException(new StringBuffer().append("delete(").append(
                        fileName).append("): file not found").toString());
                } else {
                    trace.log(TraceLevel.DEBUG,
                              new StringBuffer().append("delete(").append(fileName).append(
                                  ") FAILED").toString());
                    throw new Exception(new StringBuffer().append("delete(").append(fileName).append(
                        ") FAILED").toString());
                }
            } else {
                trace.log(TraceLevel.DEBUG,
                          new StringBuffer().append("delete(").append(fileName).append(
                              ") SUCCESS").toString());
            }
        } else {
            trace.log(TraceLevel.DEBUG,
                      new StringBuffer().append(
                          "TEST_MODE: delete() not actually deleting ").append(fileName).toString());
        }
    }

    /**
     * Loads the named class, reporting a missing class as NoClassDefFoundError.
     */
    static Class classForName (String className) {
		// Used by the static trace initializer.
		try {
			return Class.forName (className);
		} catch (ClassNotFoundException e) {
			// initCause returns Throwable, so the cast is needed to throw it as
			// NoClassDefFoundError with the original exception kept as its cause.
			throw (NoClassDefFoundError)new NoClassDefFoundError ().initCause (e);
		}
	}
}
