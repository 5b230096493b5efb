/*
 * Writes one data file per instance in the configured data directory and marks it complete with an
 * empty signature file. The constructor derives the name base_jvmId_startSeconds plus extension.
 * It then creates and opens the file only when fewer files with that prefix exist than
 * PersistorConfig's data size allows; otherwise fos and pw stay null and the print, println,
 * write, flush and close calls do nothing. closeDataStore releases the writer and stream, then
 * creates the signature file beside the data file. The static cleanupDataDirectory removes this
 * JVM's data files that have no matching signature file, and every setting comes from the shared
 * PersistorConfig singleton.
 */
package com.sydalia.javaperf.tac.persistors;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.I3CommonTime;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

/**
 * An instance owns a single file: text goes into it until closeDataStore closes it and writes the
 * signature, and only the constructor opens a file, so a closed instance is not reopened or
 * pointed at another file.
 */
public class EventWriter {

    private final static String UNDERSCORE = "_"; //$NON-NLS-1$
    private final static String INDENT = "   "; //$NON-NLS-1$
    /**
     * Raw stream under pw; null until openDataStore succeeds, and set back to null by
     * closeFileOutputStream.
     */
    private FileOutputStream fos;
    /**
     * Shared settings singleton that supplies the directory, JVM id, file limit and TAC interval;
     * assigned once in the constructor.
     */
    private PersistorConfig config = null;
    /**
     * UTF-8 writer over fos; every public write method checks it for null, so an instance that
     * never opened a file silently drops data.
     */
    private PrintWriter pw;
    /**
     * Separator read from bootstrap properties and used to join the data directory with file
     * names.
     */
    private String FILE_SEPARATOR = BootstrapProperties.getInstance().getProperty("file.separator");
    private String dataFileBaseName;
    private String dataFileExtension; //e.g. ".xml"
    private String dataFileName; //data file name without extension: base name, JVM id and start time in seconds
    private String fullyQualifiedDataFileName; // fully qualified path to data file, including extension
    private String signatureFileExtension; //data file signature files extension (ex: .tok or .xok)
    private Trace trace = Trace.getInstance(EventWriter.class);
    /**
     * Start time in whole seconds (milliseconds divided by 1000, truncated); it is the last
     * segment of the file name and the reference point for the age test in oldFileIsToOld.
     */
    private long fileStartTime;
    /**
     * The constructor's startTime unchanged, in milliseconds.
     */
    private long fileStartTimeMillis = 0;

    /**
     * startTime is in milliseconds. setDataFileName must run first because createNewDataStore and
     * openDataStore both use the path it builds.
     */
    protected EventWriter(String dataFileBaseName, String dataFileExtension, String signatureFileExtension,
            long startTime, long pollingInterval) {
        this.trace.log(TraceLevel.VERBOSE, "EventWriter initializing"); //$NON-NLS-1$
        this.config = PersistorConfig.getInstance();
        this.signatureFileExtension = signatureFileExtension;
        this.dataFileBaseName = dataFileBaseName;
        this.dataFileExtension = dataFileExtension;

        setDataFileName(startTime);
        // For example, a data size of 5 with 5 files of this prefix already present skips
        // creation, and a data size of 0 never opens a file.
        if (writerHasCapacity(this.config.getDataSize())) {
            createNewDataStore();
            openDataStore();
        }
        this.trace.log(TraceLevel.VERBOSE, "EventWriter initialization complete"); //$NON-NLS-1$
    }

    /**
     * Returns the raw millisecond start, not the value rounded down to the seconds used in the
     * file name.
     */
    public long getFileStartTimeMillis() {
        return this.fileStartTimeMillis;
    }

    /**
     * Deletes this JVM's data files that have no signature file; data files are matched by the name
     * containing "_" plus jvmId plus "_", signature files by the name containing "_" plus jvmId.
     */
    public static void cleanupDataDirectory(String dataDirectory, final String jvmId) {

        try {
            String sigKey1 = "tok"; //$NON-NLS-1$
            String sigKey2 = "xok"; //$NON-NLS-1$

            Trace
                    .getInstance(EventWriter.class)
                    .log(
                            TraceLevel.INFO,
                            "Clearing data directory: " + dataDirectory); //$NON-NLS-1$
            Trace.getInstance(EventWriter.class).log(TraceLevel.INFO,
                    "Using JVMID " + jvmId + " as criteria"); //$NON-NLS-1$ //$NON-NLS-2$
            File dataDir = new File(dataDirectory);
            if (dataDir != null && dataDir.isDirectory()) {
                // Signature filter: names ending in tok or xok that contain an underscore plus
                // jvmId anywhere; the extension is matched without its dot.
                File[] signatureFiles = dataDir.listFiles(new FilenameFilter() {
                    public boolean accept(File dir, String name) {
                        boolean isSignature = false;
                        if ((name != null) && name.length() > 0) {
                            if (name.endsWith("tok") || name.endsWith("xok")) { //$NON-NLS-1$ //$NON-NLS-2$
                                if ((name.indexOf("_" + jvmId) > -1)) { //$NON-NLS-1$
                                    isSignature = true;
                                }
                            }
                        }
                        return isSignature;
                    }
                });

                // Data filter for this JVM: non-empty names that do not end in tok or xok and
                // contain jvmId between underscores. listFiles returns null for an unreadable
                // path, which the null checks below handle.
                File[] allFiles = dataDir.listFiles(new FilenameFilter() {
                    public boolean accept(File dir, String name) {
                        boolean isData = true;
                        if ((name == null) || name.length() == 0
                                || name.endsWith("tok") || name.endsWith("xok") //$NON-NLS-1$ //$NON-NLS-2$
                                || (name.indexOf("_" + jvmId + "_") == -1)) { //$NON-NLS-1$ //$NON-NLS-2$
                            isData = false;
                        }
                        return isData;
                    }
                });

                File file;

                if (allFiles != null && allFiles.length > 0) {
                    // With no signature files at all, every data file of this JVM counts as
                    // incomplete and is deleted.
                    if (signatureFiles == null || signatureFiles.length == 0) {
                        for (int i = 0; i < allFiles.length; i++) {
                            file = allFiles[i];
                            if (file != null) {
                                file.delete();
                            }
                        }
                    } else {
                        //determine which data files have signature files
                        // if we cannot find a signature file, delete the data file
                        // because it is not complete
                        for (int i = 0; i < allFiles.length; i++) {
                            file = allFiles[i];
                            // Matching is by truncated name through fileIsInListOfFiles. The
                            // result of delete is ignored, so a file that cannot be removed stays
                            // without any report.
                            if (!fileIsInListOfFiles(file, signatureFiles)) //dont have a sig file for data file, delete data file
                            {
                                if (file != null) {
                                    file.delete();
                                }
                            }
                        }
                    }
                }
            }

        } catch (Throwable t) {
            // Any failure, including one raised while reading a malformed name, is logged and
            // swallowed so the caller continues.
            t.printStackTrace();
            Trace
                    .getInstance(EventWriter.class)
                    .log(
                            TraceLevel.ERROR,
                            "An error occured while cleaning up the data directory.  Will attempt to continue.", //$NON-NLS-1$
                            t);
        }

    }

    /**
     * Static form of the capacity test: true when fewer than capacity files named base_jvm_ plus
     * anything plus the extension exist. A capacity of 0 is therefore never met, while an
     * unreadable directory counts as empty.
     */
    public static boolean writerHasCapacity(String dataHome, String jvm,
            int capacity, String dataFileBaseName, String dataFileExtension) {
        int dataCount = getDataCount(dataHome, jvm, dataFileBaseName,
                dataFileExtension);
        return (dataCount < capacity);
    }

    /**
     * Closes only the PrintWriter, which also closes fos beneath it. Unlike closeDataStore it
     * leaves pw set and creates no signature file, so cleanupDataDirectory later treats the data
     * file as incomplete.
     */
    public void close() {

        try {

            if (this.pw != null) {
                this.pw.close();
            }
        } catch (Throwable t) {
            this.trace.log(TraceLevel.ERROR,
                    "An error occured while attempting to close the writer", t); //$NON-NLS-1$
        }
    }

    /**
     * PrintWriter reports I/O failures through checkError instead of throwing, so this catch only
     * sees runtime errors.
     */
    public void flush() {

        try {
            if (this.pw != null) {
                this.pw.flush();
            }
        } catch (Throwable t) {
            this.trace
                    .log(TraceLevel.ERROR,
                            "An error occured while attempting to flush the writer", //$NON-NLS-1$
                            t);
        }
    }

    /**
     * Null data is skipped rather than printed as the text null, and any call made while pw is
     * null is ignored.
     */
    public void print(String data) {

        try {
            if (this.pw != null && (data != null)) {
                this.pw.print(data);
            }
        } catch (Throwable t) {
            this.trace
                    .log(TraceLevel.ERROR,
                            "An error occured while attempting to print to the writer", //$NON-NLS-1$
                            t);
        }
    }

    /**
     * Same null rules as print; PrintWriter then appends the platform line separator.
     */
    public void println(String data) {
        try {
            if (this.pw != null && (data != null)) {
                this.pw.println(data);
            }
        } catch (Throwable t) {
            this.trace
                    .log(TraceLevel.ERROR,
                            "An error occured while attempting to print to the writer", //$NON-NLS-1$
                            t);
        }
    }

    /**
     * For a String this has the same effect as print, with the same null handling.
     */
    public void write(String data) {
        try {
            if (this.pw != null && (data != null)) {
                this.pw.write(data);
            }
        } catch (Throwable t) {
            this.trace
                    .log(TraceLevel.ERROR,
                            "An error occured while attempting to print to the writer", //$NON-NLS-1$
                            t);
        }
    }

    /**
     * Order matters: the writer is flushed and closed first so buffered text reaches the file,
     * then the raw stream is closed, and only then is the signature created.
     */
    protected void closeDataStore() {
        try {
            closePrintWriter();
            closeFileOutputStream();
            this.trace
                    .log(TraceLevel.DEBUG,
                            "   " //$NON-NLS-1$
                                    + "Successfully closed printwriter and outputstream for: " + this.dataFileName); //$NON-NLS-1$
        } catch (Exception e) {
            this.trace
                    .log(TraceLevel.ERROR,
                            "Unknown and unexpected exception in closing the TAC datastore ", //$NON-NLS-1$
                            e);
        } finally {
            // Runs even if closing failed, so a signature is written whenever the data file
            // exists, whether or not its contents were fully flushed.
            markClosedFileWithToken();
        }
    }

    private void closePrintWriter() {
        try {

            if (this.pw != null) {
                this.trace.log(TraceLevel.VERBOSE,
                        INDENT + "Closing data file PrintWriter."); //$NON-NLS-1$
                // The explicit flush pushes buffered UTF-8 text to fos before closing. Setting pw
                // to null afterwards turns later print calls into no-ops.
                this.pw.flush();
                this.pw.close();
                this.pw = null;
            }
        } catch (Exception e) {
            this.trace.log(TraceLevel.ERROR,
                    "Unknown and unexpected exception in closing the TAC printwriter ", //$NON-NLS-1$
                    e);
        }
    }

    private void closeFileOutputStream() {
        try {

            if (this.fos != null) {
                this.trace.log(TraceLevel.VERBOSE,
                        INDENT + "Closing data file OutputStream."); //$NON-NLS-1$
                // When pw was open, closing it has already closed this stream. Clearing the field
                // lets a repeated closeDataStore skip this step.
                this.fos.close();
                this.fos = null;
            }
        } catch (IOException ioe) {
            this.trace.log(TraceLevel.ERROR,
                    "IOException in closing the TAC file output stream ", ioe); //$NON-NLS-1$
        }
    }

    /**
     * The signature uses the data file's name with the signature extension in place of the data
     * extension. For example, base_j1_12345.xml gets base_j1_12345.xok in the same directory, and
     * nothing is created if the data file is missing.
     */
    private void markClosedFileWithToken() {
        try {
            if (this.fullyQualifiedDataFileName != null) {
                File dataFile = new File(this.fullyQualifiedDataFileName);
                if (dataFile.exists()) {
                    dataFile = null;
                    File signature = new File(this.config.getDataDir()
                            + FILE_SEPARATOR + this.dataFileName
                            + this.signatureFileExtension);
                    // createNewFile leaves an existing signature untouched and returns false
                    // rather than failing.
                    signature.createNewFile();
                    signature = null;
                    this.trace.log(TraceLevel.DEBUG, "   Successfully created token file: " + this.dataFileName //$NON-NLS-1$
                            + this.signatureFileExtension);
                }
            }
        } catch (IOException ioe) {
            this.trace.log(TraceLevel.ERROR,
                    "IOException in creating signature file.", ioe); //$NON-NLS-1$
        } catch (Exception e) {
            this.trace.log(TraceLevel.ERROR,
                    "Unknown and Unexpected Exception in creating signature file.", //$NON-NLS-1$
                    e);
        }
    }

    /**
     * Instance shortcut that uses the configured directory and JVM id with this writer's base name
     * and extension.
     */
    private int getDataCount() {
        return getDataCount(this.config.getDataDir(), this.config.getJvmId(),
                this.dataFileBaseName, this.dataFileExtension);
    }

    /**
     * Counts files whose name starts with base "_" jvm "_" and ends with the extension; an
     * unreadable directory yields 0.
     */
    private static int getDataCount(String dataHome, String jvm, String dataFileBaseName, String dataFileExtension) {
        File dataDir = new File(dataHome);
        int dataCount = 0;
        if (dataDir != null) {

            File[] dataFiles = dataDir.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    boolean isData = false;
                    // With base trace, jvm j1 and extension .xml, trace_j1_12345.xml counts, but
                    // trace_j10_12345.xml and trace_j1_12345.xok do not.
                    if (name.startsWith(dataFileBaseName + "_" + jvm + "_") //$NON-NLS-1$ //$NON-NLS-2$
                            && name.endsWith(dataFileExtension)) {
                        isData = true;
                    }
                    return isData;
                }
            });

            if (dataFiles != null && dataFiles.length > 0) {
                dataCount = dataFiles.length;
            }
        }
        return dataCount;
    }

    /**
     * Example: base trace, JVM id j1 and startTime 12345678 ms give fileStartTime 12345 and
     * dataFileName trace_j1_12345. With extension .xml the full path is the data directory, the
     * separator, then trace_j1_12345.xml. Two writers started within the same second produce the
     * same name.
     */
    private void setDataFileName(long startTime) {
        this.fileStartTimeMillis = startTime;
        this.fileStartTime = startTime / 1000;
        this.dataFileName = this.dataFileBaseName + UNDERSCORE
                + this.config.getJvmId() + UNDERSCORE
                + String.valueOf(this.fileStartTime);
        this.fullyQualifiedDataFileName = this.config.getDataDir()
                + FILE_SEPARATOR + this.dataFileName + this.dataFileExtension;

        this.trace.log(TraceLevel.DEBUG,
                INDENT + "Creating the trace datafile name"); //$NON-NLS-1$

        this.trace.log(TraceLevel.VERBOSE,
                "      I3CommonTime = "+I3CommonTime.getTime()); //$NON-NLS-1$
        this.trace.log(TraceLevel.VERBOSE,
                "      rounded fileStartTimeMillis = "+fileStartTimeMillis); //$NON-NLS-1$
        this.trace.log(TraceLevel.VERBOSE,
                      "      fileStartTime = "+this.fileStartTime); //$NON-NLS-1$
        this.trace.log(TraceLevel.DEBUG,
                INDENT
                        + "Setting file name to " + this.fullyQualifiedDataFileName); //$NON-NLS-1$
    }

    /**
     * Instance cleanup for this base name and JVM id. A data file is deleted only when it has no
     * signature with the same stem (compared ignoring case), is not the current file, and is at
     * least three TAC intervals older than this writer's start.
     */
    private void cleanDataDirectory() {

        boolean filesMatch = false;
        boolean dataFilesExist = false;
        boolean signatureFilesExist = false;

        try {
            File dataDir = new File(this.config.getDataDir());

            File[] dataFiles = dataDir.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    boolean isData = false;
                    if (name.startsWith(EventWriter.this.dataFileBaseName + "_" //$NON-NLS-1$
                            + EventWriter.this.config.getJvmId())
                            && name.endsWith(EventWriter.this.dataFileExtension)) {
                        isData = true;
                    }
                    return isData;
                }
            });

            if (dataFiles != null && dataFiles.length > 0) {
                dataFilesExist = true;
                this.trace.log(TraceLevel.VERBOSE,
                        "Number of existing data files = " //$NON-NLS-1$
                                + dataFiles.length);
            } else {
                this.trace.log(TraceLevel.VERBOSE, "No existing data files."); //$NON-NLS-1$
            }

            File[] signatureFiles = dataDir.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    boolean isSignature = false;
                    if (name.startsWith(EventWriter.this.dataFileBaseName + "_" //$NON-NLS-1$
                            + EventWriter.this.config.getJvmId())
                            && name.endsWith(EventWriter.this.signatureFileExtension)) {
                        isSignature = true;
                    }
                    return isSignature;
                }
            });

            if (signatureFiles != null && signatureFiles.length > 0) {
                signatureFilesExist = true;
                this.trace.log(TraceLevel.VERBOSE,
                        "Number of existing signature files = " //$NON-NLS-1$
                                + signatureFiles.length);
            } else {
                this.trace.log(TraceLevel.VERBOSE, "No existing signature files."); //$NON-NLS-1$
            }

            if (dataFilesExist) {

                int numDataFiles = dataFiles.length;
                for (int dataCtr = 0; dataCtr < numDataFiles; dataCtr++) {

                    File dataFile = dataFiles[dataCtr];
                    String dataName = dataFile.getName();

                    // The stem is the name up to the first occurrence of the extension, so
                    // trace_j1_12345.xml becomes trace_j1_12345.
                    dataName = dataName.substring(0, dataName
                            .indexOf(this.dataFileExtension));

                    this.trace.log(TraceLevel.VERBOSE, dataCtr
                            + " Inspecting dataName = " + dataName); //$NON-NLS-1$

                    // The inner loop recomputes filesMatch for each data file: it ends true on the
                    // first matching signature and false otherwise. With no signature files it
                    // stays false throughout.
                    if (signatureFilesExist) {
                        int numSignatureFiles = signatureFiles.length;
                        for (int signatureCtr = 0; signatureCtr < numSignatureFiles; signatureCtr++) {
                            File signatureFile = signatureFiles[signatureCtr];
                            String signatureName = signatureFile.getName();

                            signatureName = signatureName.substring(0,
                                    signatureName
                                            .indexOf(this.signatureFileExtension));

                            this.trace.log(TraceLevel.VERBOSE, signatureCtr
                                    + " Inspecting signatureName = " //$NON-NLS-1$
                                    + signatureName);
                            if (dataName.equalsIgnoreCase(signatureName)) {
                                this.trace.log(TraceLevel.VERBOSE, dataName
                                        + " == " + signatureName); //$NON-NLS-1$
                                filesMatch = true;
                                break;
                            }
                            this.trace.log(TraceLevel.VERBOSE, dataName
                                    + " != " + signatureName); //$NON-NLS-1$
                            filesMatch = false;
                        }

                    }

                    this.trace.log(TraceLevel.VERBOSE,
                            "Comparing to current dataFileName = " //$NON-NLS-1$
                                    + this.dataFileName);
                    // Age is tested for every data file before the other conditions are checked. A
                    // stem whose last segment after an underscore is not a number throws
                    // NumberFormatException, which the outer catch logs, ending the scan of the
                    // remaining files.
                    boolean tooOld = oldFileIsToOld(dataName);
                    // All three conditions must hold, so the current file and any file younger
                    // than the threshold are kept even without a signature.
                    if (!filesMatch
                            && !this.dataFileName.equalsIgnoreCase(dataName)
                            && tooOld) {
                        this.trace.log(TraceLevel.VERBOSE,
                                "No matching signature file for " + dataName); //$NON-NLS-1$
                        this.trace.log(TraceLevel.VERBOSE,
                                "Data file name != current data file name (" //$NON-NLS-1$
                                        + this.dataFileName
                                        + " != " + dataName + ")"); //$NON-NLS-1$ //$NON-NLS-2$
                        this.trace
                                .log(
                                        TraceLevel.VERBOSE,
                                        "Data file is older than 3 time the TAC interval."); //$NON-NLS-1$
                        this.trace.log(TraceLevel.DEBUG,
                                "Deleting data file " + dataName); //$NON-NLS-1$
                        dataFile.delete();
                    } else {
                        // The reasons are built and logged only when DIAGNOSTIC is enabled.
                        if (this.trace
                                .isTraceLevelEnabled(TraceLevel.DIAGNOSTIC)) {
                            this.trace.log(TraceLevel.DIAGNOSTIC,
                                    "Not deleting data file because:"); //$NON-NLS-1$
                            this.trace.log(TraceLevel.DIAGNOSTIC,
                                    "!filesMatch=" + (!filesMatch)); //$NON-NLS-1$
                            this.trace.log(
                                    TraceLevel.DIAGNOSTIC,
                                    "!this.dataFileName.equalsIgnoreCase(dataName)=" //$NON-NLS-1$
                                            + (!this.dataFileName
                                                    .equalsIgnoreCase(dataName)));
                            this.trace
                                    .log(TraceLevel.DIAGNOSTIC,
                                            "tooOld=" + tooOld); //$NON-NLS-1$
                        }
                    }
                }

            }
        } catch (Throwable t) {
            this.trace.log(TraceLevel.ERROR, "TACPersistor.removeIncompleteData()",
                    t);
        }
    }

    /**
     * Compares names cut just after the first character that follows the first dot. So
     * base_j1_12345.xml and base_j1_12345.xok both reduce to base_j1_12345.x and match, as do .txt
     * and .tok names, while a name without a dot reduces to its first character.
     */
    private static boolean fileIsInListOfFiles(File fileToFind,
            File[] filesToSearch) {

        String file;
        String compareToFile;
        boolean foundMatch = false;
        // The only caller passes a non-null, non-empty signature list; fileToFind's truncated name
        // is recomputed on each pass with the same result.
        for (int i = 0; i < filesToSearch.length; i++) {
            file = filesToSearch[i].getName();
            compareToFile = fileToFind.getName();
            file = file.substring(0, (file.indexOf(".") + 2)); //$NON-NLS-1$
            compareToFile = compareToFile.substring(0, (compareToFile
                    .indexOf(".") + 2)); //$NON-NLS-1$
            if (file.equals(compareToFile)) {
                foundMatch = true;
                break;
            }
        }
        return foundMatch;
    }

    /**
     * createNewFile creates the file only if it is absent, so an existing file of the same name is
     * kept. An IOException, such as from a missing parent directory, is logged, and openDataStore
     * still attempts the open afterwards.
     */
    private void createNewDataStore() {
        try {
            File file = new File(this.fullyQualifiedDataFileName);
            file.createNewFile();
        } catch (IOException ex) {
            this.trace.log(TraceLevel.ERROR, INDENT
                    + "IOException in creating data file " //$NON-NLS-1$
                    + this.fullyQualifiedDataFileName, ex);
        }
    }

    /**
     * The difference is converted from seconds to milliseconds to compare with the interval.
     * Example: with the 900000 ms default the threshold is 2700000 ms, so a file stamped 2700 s
     * before this writer's start is too old and one stamped 2699 s before is not. A file newer
     * than this writer gives a negative difference and is kept.
     */
    private boolean oldFileIsToOld(String dataName) {

        this.trace.log(TraceLevel.VERBOSE,
                "Testing the file with name: " + dataName + " to see if it is too old."); //$NON-NLS-1$
        // Taking the segment after the last underscore finds the timestamp even when the base name
        // or JVM id itself contains underscores.
        long dataNameTimeStamp = Long.parseLong(dataName.substring(dataName
                .lastIndexOf("_") + 1)); //$NON-NLS-1$
        long difference = (this.fileStartTime - dataNameTimeStamp) * 1000;
        this.trace.log(TraceLevel.VERBOSE,
                "     The file is this old:  " + difference); //$NON-NLS-1$
        this.trace.log(TraceLevel.VERBOSE,
                "     The threshold is::  " + 3 * this.config.getTacInterval()); //$NON-NLS-1$
        boolean tooOld = (difference >= (3 * this.config.getTacInterval()));

        this.trace.log(TraceLevel.VERBOSE, "     Returning: " + tooOld); //$NON-NLS-1$
        return tooOld;
    }

    /**
     * Files ending in .xml are opened with truncation and every other extension with append, so
     * reopening an existing name replaces an XML file but extends any other. The encoding is fixed
     * at UTF-8 whatever the platform default is, and on an IOException pw stays null, so later
     * writes are dropped.
     */
    private void openDataStore() {
        String name = ""; //$NON-NLS-1$
        try {
            if ((this.dataFileExtension != null)
                    && this.dataFileExtension.equals(".xml")) //$NON-NLS-1$
            {
                this.fos = new FileOutputStream(this.fullyQualifiedDataFileName,
                        false);
            } else {
                this.fos = new FileOutputStream(this.fullyQualifiedDataFileName,
                        true);
            }

            this.pw = new PrintWriter(new OutputStreamWriter(this.fos, "UTF-8")); //$NON-NLS-1$
        } catch (IOException ex) {
            this.trace.log(TraceLevel.ERROR, INDENT
                    + "IOException in opening the TAC datastore " + name, ex); //$NON-NLS-1$
        }
    }

    /**
     * Counts files before this writer's own file is created, so with a limit of n the file created
     * here can be the n-th.
     */
    private boolean writerHasCapacity(int size) {
        int dataCount = getDataCount();
        return (dataCount < size);
    }


}
