/*
 * Tracks progress through one input file set identified by a signature file. manage points the
 * wrapper at that signature file and loads any saved record count from a sibling state file;
 * stepToRecord lets a subclass skip records already handled. doCommit then either finalizes the
 * set or writes the current record number back to the state file. The data, state and signature
 * files share a base name and differ only by extension, derived through getFileFromTok. On
 * finalizing, each sibling is deleted, renamed with an error, debug or old extension, or moved to
 * an error or debug directory, depending on the error and debug flags and the delete settings.
 */
package com.sydalia.api.dataloader.inputmanagement;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.Configurable;
import com.sydalia.api.sharedutil.configuration.ConfigurationException;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;
import com.sydalia.api.sharedutil.utilities.Logger;
import com.sydalia.api.sharedutil.utilities.fileutilimp.FileCleanupUtil;
import com.sydalia.api.sharedutil.utilities.fileutilimp.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public abstract class AbstractFileStateWrapper implements Configurable {
    protected String dataFileExt;
    protected String signatureFileExt;
    protected String stateFileExt;
    protected String errorFileExt;
    protected String oldFileExt;
    protected boolean deleteFiles;
    protected boolean deleteErrorFiles;
    protected String debugFileExt;
    protected String debugFilesDir;
    protected boolean deleteDebugFiles;

    protected String inputEncoding;
    /**
     * Record count read from the state file by loadState; stepToRecord skips records until
     * recordNumber reaches it.
     */
    protected int stateRecordNumber = 0;
    /**
     * Current record position that storeState writes to the state file; manage resets it to 0, and
     * this class reads it but never advances it.
     */
    protected int recordNumber = 0;
    /**
     * Set by markLoaded; doCommit uses it to choose between finalizing the file set and only
     * saving progress; manage does not clear it.
     */
    protected boolean loaded = false;
    /**
     * True from manage until a finalizing doCommit; while it is false doCommit does nothing.
     */
    protected boolean inProcess = false;
    /**
     * Set by handleError; makes deleteFile keep the files under the error extension unless
     * deleteErrorFiles is set.
     */
    protected boolean isErrorFile = false;
    protected boolean isSaveToDegubFile = false;
    /**
     * The signature file given to manage; the names of the data and state files are derived from
     * its name.
     */
    protected File managedFile;
    protected RecordProcessor recordProcessor;
    /**
     * Directory that doMaintenance scans for leftover state and signature files.
     */
    protected String fileDirPath;


    /**
     * Age in milliseconds passed to FileCleanupUtil by doMaintenance: 1000 * 60 * 60 * 24 =
     * 86,400,000 ms.
     */
    protected long leftedFileReadyForDeletePeriod = 1000 * 60 * 60 * 24; // 24
                                                                          // hours
                                                                          // (Default)

    protected long outputMaxFiles;
    /**
     * Together with outputMaxFiles, these are the limits checked on the error destination before
     * an error file is moved there; init defaults both to 0.
     */
    protected long outputMaxDirSize;

    /**
     * Destination directory for renamed error files; when null, error files stay next to the
     * original.
     */
    protected String errorFilesDir;

    public AbstractFileStateWrapper() {
        super();
    }

    /**
     * Sets every setting directly, without a configuration; counters and flags keep their field
     * defaults.
     */
    public AbstractFileStateWrapper(String dataFileExtIn, String signatureFileExtIn, String stateFileExtIn,
            String errorFileExtIn, String oldFileExtIn, String inputEncodingIn, boolean deleteFilesIn,
            boolean deleteErrorFilesIn, String fileDirPathIn, RecordProcessor recordProcessorIn,
            long outputMaxFilesIn, long outputMaxDirSizeIn, String errorFilesDirIn, String debugFileExtIn,
            String debugFilesDirIn, boolean deleteDebugFilesIn) {
        super();
        this.recordProcessor = recordProcessorIn;
        this.dataFileExt = dataFileExtIn;
        this.signatureFileExt = signatureFileExtIn;
        this.stateFileExt = stateFileExtIn;
        this.errorFileExt = errorFileExtIn;
        this.oldFileExt = oldFileExtIn;
        this.inputEncoding = inputEncodingIn;
        this.deleteFiles = deleteFilesIn;
        this.deleteErrorFiles = deleteErrorFilesIn;
        this.fileDirPath = fileDirPathIn;
        this.outputMaxFiles = outputMaxFilesIn;
        this.outputMaxDirSize = outputMaxDirSizeIn;
        this.errorFilesDir = errorFilesDirIn;
        this.debugFileExt = debugFileExtIn;
        this.debugFilesDir = debugFilesDirIn;
        this.deleteDebugFiles = deleteDebugFilesIn;
    }

    /**
     * Reads the record processor and the files section; the encoding falls back to the JVM
     * file.encoding property and then to UTF-8, and the flags default to deleting data and debug
     * files while keeping error files.
     */
    public void init(Conf conf) {

        // InstanceFactory builds the processor from the nested record-processor section; the cast
        // fails if it builds another type.
        this.recordProcessor = (RecordProcessor) InstanceFactory.newInstance(conf.getConf("record-processor"));
        Conf confFiles = conf.getConf("files");
        this.dataFileExt = confFiles.getString("data-file-ext");
        this.signatureFileExt = confFiles.getString("signature-file-ext");
        this.stateFileExt = confFiles.getString("state-file-ext");
        this.errorFileExt = confFiles.getString("error-file-ext");
        this.oldFileExt = confFiles.getString("old-file-ext");
        this.inputEncoding = confFiles.getString("input-encoding",
                System.getProperties().getProperty("file.encoding", "UTF-8"));
        this.deleteFiles = confFiles.getBoolean("delete-files", true);
        this.deleteErrorFiles = confFiles.getBoolean("delete-error-files", false);
        this.fileDirPath = confFiles.getString("file-dir-path");
        this.outputMaxFiles = confFiles.getLong("output-max-files", 0);
        this.outputMaxDirSize = confFiles.getLong("output-max-dir-size", 0);
        this.errorFilesDir = confFiles.getString("error-files-dir", null);
        this.debugFilesDir = confFiles.getString("debug-files-dir", null);
        // file extension used for debug files
        this.debugFileExt = confFiles.getString("debug-file-ext", null);
        this.deleteDebugFiles = confFiles.getBoolean("delete-debug-files", true);

        // Keeping debug files needs a distinct target: with no debug extension and no debug
        // directory, deleteFile would rename a debug file to its own name in its own directory.
        if (!deleteDebugFiles && (debugFileExt == null && debugFilesDir == null)) {
            throw new ConfigurationException("In order for delete-debug-files to be false "
                    + "you should set debug-file-ext or debug-files-dir parameter " + "as well.");
        }

    }

    public abstract boolean hasNext() throws Exception;

    /**
     * @return the next record of the files.
     * @throws Exception
     */
    public abstract Record process() throws Exception;

    /**
     * Close the object.
     */
    public void close() {
    }

    /**
     * set the file for processing
     *
     * @param f
     *            a file to process
     * @throws Exception
     */
    public void manage(File f) throws Exception {

        // A null file leaves the previous file, counters and flags as they were.
        if (f == null) {
            return;
        }
        this.managedFile = f;
        // Both counters restart before loadState, so a file without a state file starts from
        // record 0.
        this.recordNumber = 0;
        this.stateRecordNumber = 0;

        this.inProcess = true;

        loadState();

    }

    /**
     * @return a new instance of this object so atomic process methods will be
     *         thread safe.
     */
    public abstract AbstractFileStateWrapper createNew();

    /**
     * trust the state and step to the next unprocessed record
     *
     * @throws Exception
     */
    protected void stepToRecord() throws Exception {

        // Calls process() to discard records already committed by an earlier run, stopping at
        // stateRecordNumber or when hasNext reports no more data; only IOException is wrapped, and
        // other exceptions propagate as they are.
        try {
            while (recordNumber < stateRecordNumber && hasNext()) {
                process();
            }
        }
        catch (IOException ioe) {
            Logger.severe("9010025", new Integer(stateRecordNumber), new Integer(recordNumber));
            throw new InputManagementException(ioe);
        }

    }

    /**
     * does the commit actions on the current file.
     *
     * @throws InputManagementException
     */
    public void doCommit() throws InputManagementException {

        // A loaded file is finalized and inProcess drops, so later commits are ignored; a file
        // that is not yet loaded only has its record number saved, so a restart can resume from
        // it.
        if (inProcess) {
            if (loaded) {
                deleteFiles();
                inProcess = false;
            } else {
                storeState();
            }
        }

    }

    /**
     * marks the file as an error file.
     */
    public void handleError() {
        // Read only when the files are finalized in deleteFile, so the flag applies to the whole
        // file set, not to one record.
        isErrorFile = true;
    }

    public void handleDebug() {
        isSaveToDegubFile = true;
    }

    /**
     * writes the current record number to the state file.
     *
     * @throws InputManagementException
     */
    protected void storeState() throws InputManagementException {

        FileWriter fw = null;

        // The state file name is the signature name with its extension swapped, e.g. a.sig with
        // extensions sig and st gives a.st.
        File stateFile = getFileFromTok(managedFile, signatureFileExt, stateFileExt);

        try {
            stateFile.createNewFile();

            // FileWriter replaces the whole file, so after this write it holds only the decimal
            // record number.
            fw = new FileWriter(stateFile);
            fw.write(String.valueOf(recordNumber));
            fw.close();
            fw = null;
        }
        catch (IOException ioe) {
            // Closes the writer before the failure is logged and rethrown as
            // InputManagementException.
            if (fw != null) {
                try {
                    fw.close();
                    fw = null;
                }
                catch (IOException ioe1) {
                    fw = null;
                }
            }
            Logger.severe("9010022", this.toString());
            throw new InputManagementException(ioe);
        }
    }

    /**
     * loads the state from storage.
     */
    protected void loadState() {

        BufferedReader br = null;
        File stateFile = getFileFromTok(managedFile, signatureFileExt, stateFileExt);
        // Without a state file, stateRecordNumber keeps the 0 set by manage.
        if (stateFile.exists()) {
            try {
                br = new java.io.BufferedReader(new java.io.FileReader(stateFile));
                // Only the first line is read, and it must be a decimal integer; an empty file
                // makes readLine return null, the conversion throws, and the error is logged while
                // the count stays 0.
                stateRecordNumber = new Integer(br.readLine()).intValue();
                br.close();
                br = null;
            }
            catch (Exception e) {
                Logger.severe("9010023", stateFile.getName(), e);
                try {
                    br.close();
                    br = null;
                }
                catch (Exception exc) {
                    br = null;
                }
            }
        }
    }

    /**
     * delete the processed files
     */
    private void deleteFiles() {

        // Derived from the signature name in the same way as the state file.
        File dataFile = getFileFromTok(managedFile, signatureFileExt, dataFileExt);
        File stateFile = getFileFromTok(managedFile, signatureFileExt, stateFileExt);

        // The signature file is handled first, then the state file if it exists, then the data
        // file; a missing data file logs a warning, while a missing signature file does not.
        deleteFile(managedFile, signatureFileExt);

        if (stateFile.exists()) {
            deleteFile(stateFile, stateFileExt);
        }

        deleteFile(dataFile, dataFileExt);
    }

    private void deleteFile(File delFile, String fileExtention) {

        // Used only by the error branch below; the debug and old-extension branches compute their
        // own targets.
        String destDirPath = (errorFilesDir != null) ? errorFilesDir : delFile.getParent();

        if (delFile.exists()) {

            // Order of precedence: keeping an error file wins over deleteFiles; next, deleteFiles
            // either deletes the file or moves it as a debug file; otherwise the file is renamed
            // in place with oldFileExt.
            if (isErrorFile && !deleteErrorFiles) {
                // Make room in the destination directory when it has reached its limits
                if (FileUtil.isDirectoryReachMaxCapacity(destDirPath, outputMaxFiles, outputMaxDirSize)) {
                    // The cleanup pattern joins this file's extension and the error extension,
                    // e.g. dat and err give dat.err, which matches names the rename below
                    // produces.
                    FileUtil.handleDirectoryOutOfCapacity(destDirPath, fileExtention + "." + errorFileExt,
                            outputMaxFiles, outputMaxDirSize);
                }

                // The error extension is appended, not swapped in: x.dat becomes x.dat.err.
                File newFile = new java.io.File(destDirPath, delFile.getName() + "." + errorFileExt);
                delFile.renameTo(newFile);
                newFile = null;

            } else if (deleteFiles) {

                if (isSaveToDegubFile && !deleteDebugFiles) {
                    // Without debugFileExt the name stays the same, so the file only moves into
                    // debugFilesDir.
                    String debugExtension = (debugFileExt != null) ? "." + debugFileExt : "";
                    String destDebugDirPath = (debugFilesDir != null) ? debugFilesDir : delFile.getParent();

                    File newFile = new java.io.File(destDebugDirPath, delFile.getName() + debugExtension);
                    delFile.renameTo(newFile);
                    newFile = null;
                } else {
                    delFile.delete();
                }

            } else {
                // When deletion is off, the file stays in place with oldFileExt appended, e.g.
                // x.dat becomes x.dat.old.
                File newFile = new java.io.File(delFile.getParent(), delFile.getName() + "." + oldFileExt);
                delFile.renameTo(newFile);
                newFile = null;
            }

        } else {
            // file does not exist; a missing signature file is not reported.
            if (!fileExtention.equals(signatureFileExt)) {
                Logger.warning("9010024", delFile.getName());
            }
        }
        delFile = null;
    }

    /**
     * @return true if the file found is OK
     */
    public boolean fileOK() {
        // The base implementation accepts every file.
        return true;
    }

    /**
     * get a file from a tok file name in the same directory.
     * 
     * @param tokFile
     * @return File
     */
    protected File getFileFromTok(File tokFile, String tokExt, String dstExt) {

        String tokFileName = tokFile.getName();
        // Assumes the name ends with tokExt: exactly tokExt.length() characters are cut before
        // dstExt is added, e.g. a.sig with sig and dat gives a.dat; a name shorter than tokExt
        // throws.
        String newFileName = tokFileName.substring(0, tokFileName.length() - tokExt.length()) + dstExt;
        return new File(tokFile.getParent(), newFileName);
    }

    /**
     * @return the current file name
     */
    public String getFileName() {

        // Returns an empty string when no file has been managed.
        String fileName = "";
        if (managedFile != null) {
            fileName = managedFile.getName();
        }
        return fileName;
    }

    /**
     * This text is what storeState logs when writing the state fails.
     */
    public String toString() {

        String printString;

        printString = "File name: ";

        if (managedFile != null) {
            printString += managedFile.getName();
        } else {
            printString += "is null";
        }

        printString += ",  record number: " + recordNumber + (isErrorFile ? "(Errored File)" : "")
                + (isSaveToDegubFile ? " (Save Debug File)" : "");

        return printString;

    }

    /**
     * method to call to mark file as laoded.
     */
    public void markLoaded() {
        loaded = true;
    }

    /**
     * @param context
     */
    public void doMaintenance(Object context) {

        // The context argument is ignored; the cleanup covers only the state and signature
        // extensions in fileDirPath.
        FileCleanupUtil.deleteLeftedFiles(fileDirPath, stateFileExt, signatureFileExt, leftedFileReadyForDeletePeriod);

    }

    public int getRecordNumber() {
        return recordNumber;
    }

}
