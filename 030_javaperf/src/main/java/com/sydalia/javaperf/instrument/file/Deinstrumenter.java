package com.sydalia.javaperf.instrument.file;

import com.sydalia.javaperf.instrument.InstrumenterContext;
import com.sydalia.javaperf.instrument.InstrumenterListener;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.ConfigManager;
import com.sydalia.javaperf.util.FileUtil;
import com.sydalia.javaperf.util.URLUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Deinstruments files that have been instrumented, by restoring
 * the backups made when they were registered.
 */
public class Deinstrumenter implements InstrumenterListener {

    /**
     * The file suffix used to denote that the file has
     * already been backed up.  Ex. if the file named
     * <nobr>"build/foo.jar"</nobr> were instrumented,
     * the original file would be backed up to
     * <nobr>"build/foo.jar" + BACKUP_FILE_SUFFIX</nobr>
     * (i.e. <nobr>"build/foo.jar.precise.orig"</nobr>).
     */
    public static final String BACKUP_FILE_SUFFIX = ".precise.orig";

    private ArrayList _registeredFiles;
    private String _logFileName;
    private static final Trace trace = Trace.getInstance(Deinstrumenter.class);
    
    
    /**
     * Specify "-keep" to restore instrumented files from their backups
     * while keeping the backups.  By default, the backups are moved back
     * into place (i.e. restore instrumented files to their original state
     * and delete the backups).
     */
    public static void main(String[] args)
        throws Exception {
        // Only arguments starting with "-" are accepted; any other option is ignored unless it is
        // "-keep".
        for (int i = 0; i < args.length; i++) {
            if (!args[i].startsWith("-")) {
                throw new Exception("Unrecognized option: " + args[i]);
            }
            else if (args[i].equalsIgnoreCase("-keep")) {
                // With "-keep" the backups are copied back and left in place, and no count is
                // printed.
                new Deinstrumenter().deinstrument(/*purge*/false);
                return;
            }
        }

        // Default:

        Deinstrumenter d = new Deinstrumenter();
        int count = d.deinstrument(/*purge*/true);
        System.err.println("\nDeinstrumented " + count + " files.\n");
    }
    

    /**
     * Create a Deinstrumenter.
     */
    public Deinstrumenter() {
        setLogFileName(ConfigManager.getDeinstrumenterLogFileName());
        open();
    }

    
    /**
     * Open the Deinstrumenter.
     */
    public void open() {
        // A missing log means nothing was registered before, so the registry stays empty.
        if (!new File(getLogFileName()).exists()) {
            // Nothing recorded yet, wait for files to be registered...
            return;
        }
        
        BufferedReader reader = null;
        try {
            reader = newReader();

            String filename = reader.readLine();
            while (filename != null) {
                // Names are stored without the backup suffix, so a log line "a.jar.precise.orig"
                // registers "a.jar".
                getFileRegistry().add(normalize(filename));
                filename = reader.readLine();
            }                        
        }
        catch (IOException ioe) {
            // A read failure leaves whatever names were read so far in the registry.
            trace.log(TraceLevel.WARNING,
                "\nUnable to deinstrument using \n'" + getLogFileName() + "':\n" +
                "(" + ioe.getMessage() + ")\n");
        }
        finally {
            if (reader != null) {
                try { reader.close(); } catch (Exception e) {} // swallow exception
            }
        }
    }


    /**
     * Register the archive or directory (e.g. JAR)
     * with the Deinstrumenter and create a backup of it.
     * (The Deinstrumenter uses the backup to restore the
     * instrumented file when the Instrumenter is removed).
     */
    public void registerClass(String className) {
        try {
            URL classURL = ClassFinder.getClassURL(className);
            String fileName = URLUtil.getJARFilename(classURL);
            registerFile(fileName);
        }
        catch(Exception e) {
            trace.log(
                TraceLevel.WARNING,
                "\nUnable to register '" + className + "' " +
                "for deinstrumentation:\n" +
                "(" + e.getMessage() + ")\n");
            
        }
    }

    
    /**
     * Register the archive or directory (e.g. JAR)
     * with the Deinstrumenter and create a backup of it.
     * (The Deinstrumenter uses the backup to restore the
     * instrumented file when the Instrumenter is removed).
     */
    public void registerFile(String fileName) {
        if (!requiresDeinstrumentation(fileName)) {
            // Ignore files that are in the config temp directory...
            return;
        }

        try {
            // A file is backed up at most once per registry; a second registration is a no-op.
            if (getFileRegistry().contains(fileName)) {
                // Already registered and backed up...
                return;
            }            
            // The backup must succeed before the name is recorded, so a failed copy leaves the
            // file unregistered.
            backupFile(fileName);                
            // Register it so that we can restore it later...
            getFileRegistry().add(fileName);
        }
        catch(Exception e) {
            trace.log(
                TraceLevel.WARNING,
                "\nUnable to register '" + fileName + "' " +
                "for deinstrumentation:\n" +
                "(" + e.getMessage() + ")\n");
        }
    }


    /**
     * Deinstrument all of registered files.
     * @return The number of files deinstrumented.
     */
    public int deinstrument(boolean purge) {

        if (getFileRegistry().size() == 0) {
            return 0;
        }
        int count = 0;
        Iterator fileIter = getFileRegistry().iterator();
        while (fileIter.hasNext()) {
            String fileName = (String)fileIter.next();
            try {                
                deinstrument(fileName, purge);
                // Only successfully restored files leave the registry; failures stay and are
                // written back to the log by close().
                fileIter.remove();

                trace.log(
                    TraceLevel.INFO,
                    "Deinstrumented '" + fileName + "'.");

                count++;
            }
            catch(Exception e) {                
                trace.log(
                    TraceLevel.WARNING,
                    "\nUnable to deinstrument '" + fileName + "': \n" +
                    "(" + e.getMessage() + ")\n");
            }
        }

        // Rewrites the log with the files still pending, so a later run can retry them.
        close();
        return count;
    }

    
    /**
     * Close the Deinstrumenter.
     */
    public void close() {

        PrintWriter writer = null;
        try {
            // The log is truncated and rewritten from the in-memory registry on every close.
            writer = newWriter();
            Iterator fileIter = getFileRegistry().iterator();
            while (fileIter.hasNext()) {
                String fileName = (String)fileIter.next();
                writer.println(fileName);
            }
            writer.flush();
            trace.log(
                TraceLevel.INFO,
                "Recorded instrumented file names in '" + getLogFileName() + "'.");
        }
        catch (IOException ioe) {
            trace.log(TraceLevel.WARNING,
                "Unable to record instrumented file names", ioe);
        }
        finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    
    public void instrumented(InstrumenterContext instrumenterContext) {
        registerClass(instrumenterContext.getClassName());
    }
    
 
    /**
     * Deinstruments the specified file, if possible, by copying
     * its backup into its place.
     * @param fileName A file name (e.g. "foo.jar" or "foo.class")
     * @param purge True to delete the backed up file, false to leave it intact.
     * @throws IOException if unable to copy the backed up file into place.
     * This usually indicates that the file's parent directory is read-only.
     */
    protected void deinstrument(String fileName, boolean purge)
        throws IOException {
        boolean status = false;
        File backup = new File(fileName + BACKUP_FILE_SUFFIX);
        File original = new File(fileName);
        // Restoring needs an existing backup; without one the file is left instrumented and an
        // exception reports it.
        if (backup.exists()) {
            if (purge) {
                // Rename backup to original name, to really uninstrument...
                status = FileUtil.rename(backup, original);                            
            }
            else {
                // Copy backup to original name (so that subsequent applications don't need to backup)...
                status = FileUtil.copy(backup, original);
            }
            if (!status) {
                throw new IOException("Permission denied.");
            }
        }
        else {
            throw new IOException(
                "'" + backup.getCanonicalPath() + "' does not exist.");
        }
        return;
    }


    /**
     * Make a backup of the file, if it hasn't been backed up already.
     * The backup is used during deinstrumentation, i.e. to restore
     * the file during deinstrumentation, the backup is copied
     * back into place.
     * @param fileName A file name (e.g. "foo.jar" or "foo.class")
     */
    protected void backupFile(String fileName)
        throws IOException {        
        File backup = new File(fileName + BACKUP_FILE_SUFFIX);
        File original = new File(fileName);
        // The first backup is never overwritten, so it always holds the uninstrumented file.
        if (!backup.exists()) {
            // Backup the original...
            if (!FileUtil.copy(original, backup)) {
                throw new IOException("Permission denied.");
            }
        }
        else {
           // A backup already exists, make sure that
           // the original is pristine by restoring it from the backup...
           if (!FileUtil.copy(backup, original)) {
               throw new IOException("Permission denied.");
           }
           trace.log(
               TraceLevel.INFO,
               "Restored '" + backup.getCanonicalPath() +
               "' to '" + original.getCanonicalPath() + "'.");                    
        }     
    }


    /**
     * Find out if the specified file requires deinstrumentation.
     */
    protected boolean requiresDeinstrumentation(String fileName) {
        File file = new File(fileName);
        File tempDir = new File(ConfigManager.getConfigTempDirectoryName());
        try {
            fileName = file.getCanonicalPath();
            String tempDirName = tempDir.getCanonicalPath();
            // Files under the config temp directory are excluded from backup and restore.
            if (fileName.startsWith(tempDirName)) {
                return false;
            }
        }
        catch(IOException ioe) {
            // Ignore, assume file needs deinstrumentation...
            return true;
        }
        return true;
    }


    /**
     * Normalizes the specified file name into its original name,
     * i.e. this removes the backup file name suffix from the name.
     * Returns the original name if a suffix wasn't present.
     */
    protected String normalize(String filename) {
        int i = filename.indexOf(BACKUP_FILE_SUFFIX);
        // A suffix at position 0 is left alone, so a name that is only the suffix is not emptied.
        if (i > 0) {
            filename = filename.substring(0, i);
        }
        return filename;
    }

    
    /**
     * Set the name of the log file to write to.
     * @param fileName File name.
     */
    protected void setLogFileName(String fileName) {
        _logFileName = fileName;
    }


    /**
     * Get the name of the log file to write to.
     * @return File name.
     */
    protected String getLogFileName() {
        return _logFileName;
    }
    

    /**
     * Get the registry of resources (i.e. files)
     * that have been instrumented.
     * @return A collection of file name strings.
     */
    protected ArrayList getFileRegistry() {
        // Created lazily so the registry is never null.
        if (_registeredFiles == null) {
            _registeredFiles = new ArrayList();
        }
        return _registeredFiles;
    }


    /**
     * Get a new reader for the log file, throwing an exception
     * if it's not writable.
     */
    protected BufferedReader newReader()
        throws IOException {
        
        File f = new File(getLogFileName());
        // Reading requires write access because the same file is rewritten later by close().
        if (!f.canWrite()) {
            throw new IOException("Write permission required to record changes.");
        }
        FileInputStream fin = new FileInputStream(f);
        return new BufferedReader(new InputStreamReader(fin));
    }
    

    /**
     * Get a new writer for the log file, overwriting its contents.
     */
    protected PrintWriter newWriter()
        throws IOException {
        FileOutputStream fos = new FileOutputStream(getLogFileName(), /*append*/false);
        return new PrintWriter(fos, /*autoFlush*/false);
    }
    

}
