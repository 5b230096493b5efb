/*
 * Builds a support archive at var/support.zip, relative to the working directory, for diagnosing
 * an installation. createSupport opens the zip stream into m_zipOutputStream, which every add step
 * writes to, and closes it at the end. addFilesToZip first gathers shell command output and JVM
 * data into one text buffer, stored as support.out, and then copies matching files from the
 * config, var and logs trees. Each command runs through execCmdInput, which records a failure in
 * the text instead of throwing, so one missing tool does not stop the archive. m_isWindows must be
 * set before the collectors run.
 */
package com.sydalia.infra.thin.core.client;

import com.sydalia.infra.thin.core.client.log.ThinClientLoggerInfra;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.os.LocalOsDetailsPlain;
import com.sydalia.shared.util.streams.EnhancedInputStream;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.time.EnhancedTime;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ThinSupport
{
    /**
     * Printed before the absolute path of the finished archive, once the archive has been closed.
     */
    public static final String SUPPORT_CREATED = "Support file created at ";

    /**
     * Set at the start of createSupport and read by the instance collectors to choose Windows or
     * Unix commands; it is false until then.
     */
    private boolean m_isWindows;
    /**
     * Open only while createSupport runs; entries are written into it in call order, so only one
     * entry is in progress at a time.
     */
    private ZipOutputStream m_zipOutputStream;

    /**
     * Writes one entry named pathInZip that holds the bytes of filePath. putNextEntry also closes
     * any previous entry, so entries must be added one after another. Size and modification time
     * are taken from the file on disk before the copy.
     */
    private void addFileToZip(String pathInZip, String filePath)
            throws PssInternalException
    {
        pathInZip = new EnhancedFile(pathInZip).getStandardName(false, false);
        ZipEntry entry = new ZipEntry(pathInZip);
        File file = new File(filePath);
        entry.setSize(file.length());
        entry.setTime(file.lastModified());
        try
        {
            m_zipOutputStream.putNextEntry(entry);
        }
        catch (IOException e)
        {
            throw new InfraException(e, "failed creating entry for " + filePath + " as " + pathInZip);
        }
        EnhancedInputStream input = new EnhancedInputStream(new EnhancedFile(filePath).getInputStream());
        // The copy must leave the shared zip stream open, because later entries and the final
        // close in createSupport still write to it.
        input.setCloseOutputOnEnd(false);
        input.copyTo(m_zipOutputStream);
    }

    /**
     * If an add step throws, the method leaves before the close and before printing the path.
     */
    public void createSupport()
            throws PssInternalException
    {
        System.out.println("Creating support file...");
        // Must be set before addFilesToZip, because the collectors choose their commands from it.
        m_isWindows = LocalOsDetailsPlain.isWindows();
        EnhancedFile file = new EnhancedFile("var/support.zip");
        file.createFoldersForFile();
        m_zipOutputStream = new ZipOutputStream(file.getOuputStream());
        addFilesToZip();
        File output = new File("var/support.zip");
        try
        {
            // Closing writes the zip's central directory; without it the file cannot be read as a
            // zip.
            m_zipOutputStream.close();
        }
        catch (IOException e)
        {
            throw new InfraException(e, "failed closing zip file var/support.zip");
        }
        System.out.println(SUPPORT_CREATED + output.getAbsolutePath());
    }

    private void addFilesToZip()
            throws PssInternalException
    {
        // Runs first, so the temporary var/support_temp.out is already deleted when the var tree
        // is walked below.
        addSupportDetails();
        // Only .xml files are taken from the configuration tree, and the match ignores case.
        addFolderFiles("products/j2ee/config", ".xml", null);
        // Excluding .zip keeps var/support.zip, the archive being written, and any older archives
        // out of the copy.
        addFolderFiles("var/", null, ".zip");
        addFolderFiles("logs", null, ".zip");
    }

    private void addSupportDetails()
            throws PssInternalException
    {
        // All sections are gathered in one buffer in this order and written as a single
        // support.out entry.
        StringBuffer data = new StringBuffer();
        createGeneralProperties(data);
        addJvmData(data);
        createProcesses(data);
        createOsPatches(data);
        createNetwork(data);
        createFolderProperties(data);
        // The text goes through a temporary file because addFileToZip copies from a path on disk.
        File temp = new File("var/support_temp.out");
        new EnhancedFile(temp).createWithData(data.toString());
        addFileToZip("support.out", "var/support_temp.out");
        temp.delete();
    }
    
    public static void addJvmData(StringBuffer data) 
            throws PssInternalException
    {
        createJavaProperties(data);
        createEnvironmentVariables(data);
    }

    /**
     * Adds path itself if it is a file, or every file below it if it is a folder, storing each
     * under its own relative path. Both suffix tests run on the lower-cased name, so suffixes must
     * be given in lower case: with suffixInclude ".xml", "Server.XML" becomes "server.xml" and is
     * kept, while ".XML" would match nothing. A null suffix turns that test off, and a path that
     * does not exist is skipped.
     */
    private void addFolderFiles(String path, String suffixInclude, String suffixExclude)
            throws PssInternalException
    {
        File file = new File(path);
        if (file.isFile())
        {
            if ((suffixInclude != null) && (!EnhancedString.lower(file.getName()).endsWith(suffixInclude)))
            {
                return;
            }
            if ((suffixExclude != null) && (EnhancedString.lower(file.getName()).endsWith(suffixExclude)))
            {
                return;
            }
            addFileToZip(path, path);
            return;
        }
        if (!file.isDirectory())
        {
            return;
        }
        File[] files = file.listFiles();
        // listFiles returns null when the folder cannot be read, and that case is treated as
        // empty.
        if (files == null)
        {
            return;
        }
        for (File subFile : files)
        {
            addFolderFiles(subFile.getPath(), suffixInclude, suffixExclude);
        }
    }

    /**
     * Picks a package or patch listing command from the kernel name that uname -s prints. If no
     * known name appears in that output, command still holds "uname -s", and that command runs
     * again into the report.
     */
    private void createOsPatches(StringBuffer data)
            throws PssInternalException
    {
        // The uname output goes to a scratch buffer, so its header and text are used only for
        // matching and never reach the report.
        StringBuffer temp = new StringBuffer();
        String command = "uname -s";
        execCmdInput(temp, command);
        String os = temp.toString();
        if (os.indexOf("SunOS") != -1)
        {
            command = "/usr/bin/showrev -a";
        }
        else if (os.indexOf("AIX") != -1)
        {
            command = "/usr/sbin/instfix -ia";
        }
        else if (os.indexOf("HP-UX") != -1)
        {
            command = "/usr/sbin/swlist -v";
        }
        else if (os.indexOf("Linux") != -1)
        {
            command = "/bin/rpm -q -a";
        }
        execCmdInput(data, command);
    }

    /**
     * Starts each section of support.out with a framed title line.
     */
    private static void printBanner(String banner, StringBuffer data)
    {
        data.append("\n");
        data.append("---------------------------\n");
        data.append("      " + banner + "\n");
        data.append("--------------------------- \n\n");
    }

    /**
     * Records the current time and host name, plus the full uname line and uptime on Unix.
     */
    private void createGeneralProperties(StringBuffer data)
            throws PssInternalException
    {
        printBanner("general properties", data);
        data.append("-- Time:");
        data.append("\n");
        data.append(new EnhancedTime(System.currentTimeMillis()).getTimeForTextMessage());
        data.append("\n");
        String command = "hostname";
        execCmdInput(data, command);
        if (!m_isWindows)
        {
            command = "uname -a";
            execCmdInput(data, command);
            command = "uptime";
            execCmdInput(data, command);
        }
    }

    /**
     * Lists every JVM system property as its name, a space and its value, one per line, in the
     * iteration order of the property table.
     */
    private static void createJavaProperties(StringBuffer data)
    {
        printBanner("java properties", data);
        for (Object nameObject : System.getProperties().keySet())
        {
            String name = nameObject.toString();
            data.append(name + " " + System.getProperty(name) + "\n");
        }
    }

    /**
     * Records the working directory, a recursive listing of it and, on Unix, its free disk space;
     * every relative path in this class resolves against that directory.
     */
    private void createFolderProperties(StringBuffer data)
            throws PssInternalException
    {
        printBanner("Folder properties", data);
        String command;
        if (m_isWindows)
        {
            command = "cd";
        }
        else
        {
            command = "pwd";
        }
        execCmdInput(data, command);
        if (m_isWindows)
        {
            command = "dir /a /s";
        }
        else
        {
            command = "ls -lR";
        }
        // Both listing commands take the current directory as their argument, giving "dir /a /s ."
        // or "ls -lR .".
        command = command + " .";
        execCmdInput(data, command);
        if (!m_isWindows)
        {
            command = "df -k .";
            execCmdInput(data, command);
        }
    }

    /**
     * This method is static, so it checks the platform itself instead of reading m_isWindows,
     * which is never set for callers of addJvmData outside createSupport.
     */
    private static void createEnvironmentVariables(StringBuffer data)
            throws PssInternalException
    {
        printBanner("Environment variables", data);
        String command = "set";
        execCmdInput(data, command);
        if (!LocalOsDetailsPlain.isWindows())
        {
            command = "env";
            execCmdInput(data, command);
        }
    }

    /**
     * Records all sockets and the routing table with numeric addresses; on Unix, plain netstat
     * adds a listing with resolved names.
     */
    private void createNetwork(StringBuffer data)
            throws PssInternalException
    {
        printBanner("Network", data);
        String command = "netstat -na";
        execCmdInput(data, command);
        command = "netstat -nr";
        execCmdInput(data, command);
        if (!m_isWindows)
        {
            command = "netstat";
            execCmdInput(data, command);
        }
    }

    /**
     * On Windows only tasklist runs, called by its full path under windir. On Unix, vmstat and sar
     * each take three one-second samples, so this section takes several seconds; process lists and
     * IPC objects follow.
     */
    private void createProcesses(StringBuffer data)
            throws PssInternalException
    {
        printBanner("Running processes & semaphores ", data);
        if (m_isWindows)
        {
            String command = System.getenv("windir") + "\\system32\\" + "tasklist.exe";
            execCmdInput(data, command);
        }
        else
        {
            String command = "vmstat 1 3";
            execCmdInput(data, command);
            command = "sar 1 3";
            execCmdInput(data, command);
            command = "ps -aef";
            execCmdInput(data, command);
            command = "ps -efo \"pid,user,vsz,pcpu,args\"";
            execCmdInput(data, command);
            command = "ipcs -a";
            execCmdInput(data, command);
        }
    }

    /**
     * Runs through cmd.exe /c or ksh -c, so quotes and shell syntax in command work. Only standard
     * output is captured; standard error goes to the null device, so that a command writing much of
     * it cannot block on a full pipe. A header is always written first. On any failure it appends
     * "run command failed" (with no newline) and logs a warning instead of throwing.
     */
    private static void execCmdInput(StringBuffer data, String command)
            throws PssInternalException
    {
        try
        {
            data.append("\n-- " + command + ":\n");
            String[] commands = new String[3];
            if (LocalOsDetailsPlain.isWindows())
            {
                commands[0] = System.getenv("windir") + "\\system32\\" + "cmd.exe";
                commands[1] = "/c";
            }
            else
            {
                commands[0] = "/bin/ksh";
                commands[1] = "-c";
            }
            commands[2] = command;
            // Only the text read below is kept; the process's exit status is not examined.
            Process process = new ProcessBuilder(commands).redirectError(new File(LocalOsDetailsPlain.isWindows() ? "NUL" : "/dev/null")).start();
            BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = input.readLine()) != null)
            {
                data.append(line + "\n");
            }
            input.close();
        }
        catch (Exception e)
        {
            // The failure text is appended right after the header, so a reader can see which
            // command failed.
            data.append("run command failed");
            ThinClientLoggerInfra.getLogger("", "support").warn(e, "Unable to run command: " + command);
        }
    }
}
