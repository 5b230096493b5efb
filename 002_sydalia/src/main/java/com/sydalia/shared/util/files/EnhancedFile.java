/*
 * Wraps a single path string and offers file operations on it: path normalisation and splitting
 * into folder and name, reading and writing contents, copying, deleting, comparing and permission
 * changes. The path is kept exactly as given, and every method builds fresh java.io.File objects
 * or streams from it, so the object holds no open handles or cached file state between calls. Path
 * splitting rests on getLastSlashIndex, which accepts both '/' and '\' on any platform. Permission
 * and short-name work runs external commands through Command and checks or parses their output,
 * and failures are wrapped in InfraException with the path in the message.
 */
package com.sydalia.shared.util.files;

import com.sydalia.shared.util.command.Command;
import com.sydalia.shared.util.command.CommandDynamicBufferStdHandles;
import com.sydalia.shared.util.communication.CommunicationRootFolder;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.os.LocalOsDetails;
import com.sydalia.shared.util.os.LocalOsDetailsPlain;
import com.sydalia.shared.util.streams.EnhancedInputStream;
import com.sydalia.shared.util.streams.EnhancedOutputStream;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.time.EnhancedTime;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;

public class EnhancedFile {

    /**
     * System property key read by getCurrentFolder; its value is the JVM's working directory.
     */
    public static final String USER_DIR = "user.dir";
    /**
     * Path as supplied by the caller, in either separator style; it is never normalised in place,
     * so getPath returns it unchanged.
     */
    private String m_name;

    public EnhancedFile(File file) {
        m_name = file.getPath();
    }

    public EnhancedFile(String name) {
        m_name = name;
    }

    /**
     * Formats a millisecond timestamp in the JVM's default time zone as yyyy.MM.dd_HH.mm.ss, which
     * uses only dots and an underscore, so the result can be part of a file name on Windows and
     * Unix.
     */
    public static String getDateForFileName(long time) {
        String date = new SimpleDateFormat("yyyy.MM.dd_HH.mm.ss").format(new Date(time));
        return date;
    }

    public static String getDateForFileName() {
        return getDateForFileName(System.currentTimeMillis());
    }

    /**
     * Current timestamp, an underscore and a random long; the long can be negative, giving a '-'
     * after the underscore, and two calls in the same second differ only by that random part.
     */
    public static String getRandomName() {
        return new StringBuffer().append(getDateForFileName()).append("_").append(new Random().nextLong()).toString();
    }

    public static String getCurrentFolder() {
        return System.getProperty(USER_DIR);
    }

    /**
     * Normalises without keeping the first character out of the slash collapse, apart from the UNC
     * case that the three-argument overload detects.
     */
    public String getStandardName(boolean secure, boolean specificOsSeparator) {
        return getStandardName(secure, specificOsSeparator, false);
    }

    /**
     * Builds a normalised copy: backslashes become '/', doubled slashes collapse, a relative path
     * gains './' when secure or loses leading './' otherwise, trailing '/' and a final '/.' are
     * trimmed, and on Windows '/' can be turned back into '\'. keepFirstCharacter leaves the first
     * character out of the '//' collapse.
     */
    public String getStandardName(boolean secure, boolean specificOsSeparator, boolean keepFirstCharacter) {
        if (!secure && m_name.startsWith("\\\\")) { // for UNC, make sure there still will be 2 initial "\\"
            keepFirstCharacter = true;
        }
        String name = new EnhancedString(m_name).replaceAll("\\", "/");
        if (keepFirstCharacter) {
            name = new StringBuffer().append(name.substring(0, 1)).append(new EnhancedString(name.substring(1)).replaceAll("//", "/")).toString();
        } else {
            name = new EnhancedString(name).replaceAll("//", "/");
        }

        if (secure) {
            if (!name.startsWith("/") && !name.startsWith(".")) {
                name = new StringBuffer().append("./").append(name).toString();
            }
        } else {
            // The length check keeps a bare './' from being emptied; for example './x/' becomes
            // 'x/' here and 'x' after the trailing-slash loop below, and '././x' loses both
            // prefixes.
            while ((name.length() > 2) && name.startsWith("./")) {
                name = name.substring(2);
            }
        }

        while (name.endsWith("/")) {
            name = name.substring(0, name.length() - 1);
        }
        // Only one trailing '/.' is removed: 'a/b/.' becomes 'a/b', while a path that is exactly
        // '/.' (length 2) is kept.
        if ((name.length() > 2) && name.endsWith("/.")) {
            name = name.substring(0, name.length() - 2);
        }
        // Backslashes come back only on Windows; elsewhere the '/' form is returned even when
        // specificOsSeparator is true.
        if (specificOsSeparator) {
            if (new LocalOsDetails().isWindowsMachine()) {
                name = new EnhancedString(name).replaceAll("/", "\\");
            }
        }
        return name;
    }

    /**
     * Defaults to creating missing parent folders and keeping the modified time.
     */
    public void copyToFile(String toFileName) throws PssInternalException {
        copyToFile(toFileName, true);
    }

    public void copyToFile(String toFileName, boolean createFolders) throws PssInternalException {
        copyToFile(toFileName, createFolders, true);
    }

    /**
     * Parent folders of the target are created first so the copy does not fail on a missing
     * directory; the copy itself is delegated to LocalFilesUtility.
     */
    public void copyToFile(String toFileName, boolean createFolders, boolean keepModified) throws PssInternalException {
        if (createFolders) {
            new EnhancedFile(toFileName).createFoldersForFile();
        }
        new LocalFilesUtility().copyFile(m_name, toFileName, keepModified);
    }

    /**
     * Returns the index of the last '/' or '\' after ignoring one trailing separator, or -1 when
     * there is none. For 'a/b\c/' the trailing '/' is dropped, '/' is at 1 and '\' at 3, so 3 is
     * returned. Only the local copy is trimmed, so the index is also valid in m_name.
     */
    private int getLastSlashIndex() {
        String name = m_name;
        if (name.endsWith("/") || name.endsWith("\\")) {
            name = name.substring(0, name.length() - 1);
        }
        int slashIndex = name.lastIndexOf("/");
        int backSlashIndex = name.lastIndexOf("\\");
        if (slashIndex == -1) {
            return backSlashIndex;
        }
        if (backSlashIndex == -1) {
            return slashIndex;
        }
        int max = Math.max(slashIndex, backSlashIndex);
        return max;
    }

    /**
     * Takes the text after the last separator: for 'a/b\c/' that is 'c/' from m_name, and the
     * trailing separator is then removed to give 'c'. A path with no separator is returned whole.
     */
    public String getFileWithoutFolder() {
        int endOfPathIndex = getLastSlashIndex();

        String result;
        if (endOfPathIndex == -1) {
            result = m_name;
        } else {
            result = m_name.substring(endOfPathIndex + 1);
        }

        if (result.endsWith("/") || result.endsWith("\\")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * Name of the immediate parent folder: 'a/b/c.txt' gives directory 'a/b' and then 'b'.
     */
    public String getLastDirectoryName() throws PssInternalException {
        return new EnhancedFile(getDirectory()).getFileWithoutFolder();
    }

    /**
     * Everything before the last separator, so 'a/b/c.txt' gives 'a/b' and '/c.txt' gives an empty
     * string; null means the path has no separator, which createFolders treats as nothing to
     * create.
     */
    public String getDirectory() {
        int endOfPathIndex = getLastSlashIndex();
        if (endOfPathIndex == -1) {
            return null;
        }
        return m_name.substring(0, endOfPathIndex);
    }

    /**
     * Reads the whole file into a String through EnhancedInputStream.loadToString; any failure,
     * including a missing file, is rethrown as InfraException naming the path.
     */
    public String getAllData() throws PssInternalException {
        try {
            FileInputStream in = new FileInputStream(m_name);
            String result = new EnhancedInputStream(in).loadToString();
            return result;
        } catch (Exception e) {
            throw new InfraException(e, new StringBuffer().append("error loading file data (").append(m_name).append(")").toString());
        }
    }

    /**
     * The caller owns the returned stream and must close it.
     */
    public FileInputStream getInputStream() throws PssInternalException {
        try {
            return new FileInputStream(m_name);
        } catch (Exception e) {
            throw new InfraException(e, new StringBuffer().append("error openning file (").append(m_name).append(")").toString());
        }
    }

    public LineNumberReader getLineNumberReader() throws PssInternalException {
        return new EnhancedInputStream(getInputStream()).getLineNumberReader();
    }

    /**
     * append true writes after the existing contents; false truncates the file. The caller must
     * close the stream.
     */
    public FileOutputStream getOuputStream(boolean append) throws PssInternalException {
        try {
            return new FileOutputStream(m_name, append);
        } catch (Exception e) {
            throw new InfraException(e, new StringBuffer().append("error openning file (").append(m_name).append(")").toString());
        }
    }

    public FileOutputStream getOuputStream() throws PssInternalException {
        return getOuputStream(false);
    }

    /**
     * UTF-8 PrintStream over getOuputStream(append), built by EnhancedOutputStream.
     */
    public PrintStream getUtf8PrintStream(boolean append) throws PssInternalException {
        return new EnhancedOutputStream(getOuputStream(append)).getUtf8PrintStream();
    }
    
    /**
     * Creates every missing parent folder of this path; a bare file name with no separator creates
     * nothing.
     */
    public void createFoldersForFile() throws PssInternalException {
        String folder = getDirectory();
        createFolders(folder);
    }

    public void createWithData(String data) throws PssInternalException {
        createWithData(data, false);
    }

    /**
     * Overwrites the file with the current time as formatted by
     * EnhancedTime.getTimeForTextMessage.
     */
    public void createWithTimestampData() throws PssInternalException {
        createWithData(new EnhancedTime().getTimeForTextMessage(), false);
    }

    /**
     * Writing is delegated to EnhancedString.saveToFile; unlike the InputStream overload, parent
     * folders are not created here.
     */
    public void createWithData(String data, boolean append) throws PssInternalException {
        new EnhancedString(data).saveToFile(m_name, append);
    }

    /**
     * Creates parent folders, then creates or truncates the file and copies the stream into it;
     * open or copy errors become InfraException naming the target.
     */
    public void createWithData(InputStream in) throws PssInternalException {
        createFoldersForFile();
        try {
            FileOutputStream out = new FileOutputStream(m_name);
            new EnhancedInputStream(in).copyTo(out);
        } catch (Exception e) {
            throw new InfraException(e, new StringBuffer().append("failed copying stream to ").append(m_name).toString());
        }
    }

    /**
     * Case-insensitive check of the '.xml' ending only; contents are not inspected.
     */
    public boolean isXml() {
        return EnhancedString.lower(m_name).endsWith(".xml");
    }

    /**
     * Passes '777' to makeWritable, which on Unix applies it recursively with chmod.
     */
    public void makeWritableToAll() throws PssInternalException {
        makeWritable("777");
    }

    public void makeWritableDefault() throws PssInternalException {
        makeWritable(getDefaultPermissions());
    }

    /**
     * On Unix this is a recursive chmod with the given mode; elsewhere the mode is ignored and
     * attrib clears read-only and hidden flags recursively.
     */
    public void makeWritable(String permissions) throws PssInternalException { // chmod for unix
        if (new LocalOsDetails().isUnixMachine()) {
            chmod(permissions);
            return;
        }

        // The opening quote is closed only after the optional '\*.*' is appended, so for a folder
        // the command becomes attrib /S -R -H "folder\*.*" with the wildcard inside the quotes.
        String changePermissionCommand = new StringBuffer().append("attrib /S -R -H \"").append(m_name).toString();
        if (new File(m_name).isDirectory()) {
            changePermissionCommand = new StringBuffer().append(changePermissionCommand).append("\\*.*").toString();
        }
        changePermissionCommand = new StringBuffer().append(changePermissionCommand).append("\"").toString();
        Command command = new Command(changePermissionCommand);
        command.run();
        command.waitForCompletion();

        // Output is read after completion but not examined; unlike chmod, no exception follows
        // from it.
        command.getAllResult();
    }

    /**
     * Mode read from infra/permissions/chmod.txt under the communication root folder, trimmed of
     * surrounding whitespace and newlines; when that file is absent the mode is '770'.
     */
    private String getDefaultPermissions() throws PssInternalException {
        String path = CommunicationRootFolder.getFullPath("infra/permissions/chmod.txt");
        if (!new File(path).exists()) {
            return "770";
        }
        String mode = new EnhancedFile(path).getAllData();
        mode = mode.trim();
        return mode;
    }

    public void chmodToDefault() throws PssInternalException {
        chmod(getDefaultPermissions());
    }

    /**
     * Runs 'chmod -R <permissions> <path>' and waits for it; any non-blank output is treated as an
     * error and thrown together with the command line. On non-Unix machines it returns without
     * doing anything.
     */
    public void chmod(String permissions) throws PssInternalException {
        if (! new LocalOsDetails().isUnixMachine()) {
            return;
        }

        String commandLine = new StringBuffer().append("chmod -R ").append(permissions).append(" ").append(m_name).toString();
        Command command = new Command(commandLine);
        command.run();
        command.waitForCompletion();
        String result = command.getAllResult();
        if (result != null) {
            result = result.trim();
        }
        if (result != null && result.length() > 0) {
            throw new InfraException(null, new StringBuffer().append("error returned from (").append(commandLine).append("): ").append(result).toString());
        }
    }

    /**
     * Keys the folder's entries by name in a HashMap, so two entries with the same name collapse
     * into one (the later wins) and the returned order is unspecified; the result is the values
     * view of that map.
     */
    public Collection<File> listFilesJreBugBypass() throws PssInternalException {
        HashMap<String, File> files = new HashMap<String, File>();
        for (File file : new File(m_name).listFiles()) {
            files.put(file.getName(), file);
        }
        return files.values();
    }

    public boolean exists() {
        return new File(m_name).exists();
    }

    /**
     * Removes every carriage return and rewrites the file, so CRLF line ends become LF; the whole
     * file is held in memory.
     */
    public void pc2Unix() throws PssInternalException {
        String data = getAllData();
        data = new EnhancedString(data).replaceAll("\r", "");
        createWithData(data);
    }

    /**
     * Returns at most the last requiredBytes bytes: for a 1000-byte file and 200 required, 800
     * bytes are skipped and the remaining 200 read. A file no larger than requiredBytes is read
     * whole.
     */
    public String getTail(long requiredBytes) throws PssInternalException {
        File file = new File(m_name);
        long fileBytesSize = file.length();
        if (fileBytesSize <= requiredBytes) {
            return getAllData();
        }

        long skip = fileBytesSize - requiredBytes;
        FileInputStream in = getInputStream();
        try {
            in.skip(skip);
        } catch (Exception e) {
            throw new InfraException(null, new StringBuffer().append("unable to skip ").append(skip).append(" bytes").toString());
        }

        String result = new EnhancedInputStream(in).loadToString();
        return result;
    }

    /**
     * Creates the folder and any parents. mkdirs returns false both when creation failed and when
     * the path already exists, so the checks below tell these apart: a missing path is a failure,
     * an existing directory is success, and an existing file is an error. A null folder is
     * ignored.
     */
    public static void createFolders(String folder) throws InfraException {
        if (folder == null) {
            return;
        }

        File file = new File(folder);
        if (file.mkdirs()) {
            return;
        }

        if (!file.exists()) {
            throw new InfraException(null, new StringBuffer().append("unable to create folder: ").append(folder).append(". check diskspace & permissions").toString());
        }
        if (file.isDirectory()) {
            return;
        } // else, exists but not as a directory
        throw new InfraException(null, new StringBuffer().append("unable to create folder: ").append(folder).append(" since it already exists as a file").toString());
    }

    /**
     * The boolean from File.delete is not used; success is judged by the path being gone
     * afterwards, so deleting a path that never existed succeeds.
     */
    public void delete() throws PssInternalException {
        File file = new File(m_name);
        file.delete();
        if (file.exists()) {
            throw new InfraException(null, new StringBuffer().append("delete file ").append(m_name).append(" failed").toString());
        }
    }

    public String getPath() {
        return m_name;
    }

    /**
     * Gets the Windows 8.3 short form by running 'dir /x' on the normalised path followed by '*.*'
     * and parsing the listing; other systems get the path back unchanged. The folder is the text
     * after 'Directory of' up to the next CR, and the short name is the text after the first
     * '<DIR>' up to the next CR or space. Each step that cannot find its marker throws with the
     * output so far.
     */
    public String getEightPointThree() throws PssInternalException {
        if (!LocalOsDetailsPlain.isWindows()) {
            return m_name;
        }

        String name = getStandardName(false, true);
        String commandLine = new StringBuffer().append("dir /x \"").append(name).append("*.*\"").toString();
        CommandDynamicBufferStdHandles command = new CommandDynamicBufferStdHandles(commandLine);
        command.run();
        String result = command.getAllResult();

        String prefix1 = "Directory of";
        int position = result.indexOf(prefix1);
        if (position == -1) {
            throw new InfraException(null, new StringBuffer().append("unable to parse result 1:\n").append(result).toString());
        }
        result = result.substring(position + prefix1.length());
        result = result.trim();

        position = result.indexOf("\r");
        if (position == -1) {
            throw new InfraException(null, new StringBuffer().append("unable to parse result 2:\n").append(result).toString());
        }
        String beginning = result.substring(0, position);

        String prefix2 = "<DIR>";
        position = result.indexOf(prefix2);
        if (position == -1) {
            throw new InfraException(null, new StringBuffer().append("unable to parse result 3:\n").append(result).toString());
        }
        result = result.substring(position + prefix2.length());
        result = result.trim();

        position = Math.min(result.indexOf("\r"), result.indexOf(" "));
        if (position == -1) {
            throw new InfraException(null, new StringBuffer().append("unable to parse result 4:\n").append(result).toString());
        }
        String end = result.substring(0, position);
        // Joins with exactly one '\' whether or not the folder line already ends with one.
        if (beginning.endsWith("\\")) {
            return new StringBuffer().append(beginning).append(end).toString();
        } else {
            return new StringBuffer().append(beginning).append("\\").append(end).toString();
        }
    }

    /**
     * Compares contents with f2: two missing paths count as equal, one missing or either a
     * directory as unequal, equal File paths as equal without reading, and different lengths as
     * unequal. Otherwise both are read byte by byte through buffers, and the final read on in2
     * rejects a second file that is longer than the first by the time it is read.
     */
    public boolean contentEquals(File f2) throws PssInternalException {
        File f1 = new File(m_name);
        if (f1.exists() != f2.exists()) {
            return false;
        }

        if (!f1.exists()) {
            return true;
        }

        if (f1.isDirectory() || f2.isDirectory()) {
            return false;
        }

        if (f1.equals(f2)) {
            return true;
        }

        if (f1.length() != f2.length()) {
            return false;
        }

        InputStream in1 = null;
        InputStream in2 = null;
        try {
            in1 = new BufferedInputStream(new FileInputStream(f1));
            in2 = new BufferedInputStream(new FileInputStream(f2));

            int expectedByte = in1.read();
            while (expectedByte != -1) {
                if (expectedByte != in2.read()) {
                    return false;
                }
                expectedByte = in1.read();
            }
            if (in2.read() != -1) {
                return false;
            }
            return true;
        } catch (Exception e) {
            throw new InfraException(e, new StringBuffer().append("error comparing files ").append(f1.getAbsolutePath()).append(" and ").append(f2.getAbsolutePath()).toString());
        } finally {
            if (in1 != null) {
                try {
                    in1.close();
                } catch (Exception e) {
                }
            }
            if (in2 != null) {
                try {
                    in2.close();
                } catch (Exception e) {
                }
            }
        }
    }

}
