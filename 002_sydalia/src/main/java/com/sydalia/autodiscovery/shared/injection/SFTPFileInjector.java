/*
 * Uploads files to a remote host over SFTP, using the SftpClient taken from an SSH session. The
 * constructor refuses any session that is not an SSHSession, and connectAndLogin then fetches the
 * client from it. That step must run before the inject, directory, permission and validity
 * methods, since they all go through m_sftpClient. Uploads and newly made directories both end
 * with a chmod to 755 through setPermissions, and directory creation relies on isDirExists (an
 * SFTP stat) before and after mkdirs. isValid proves the channel by uploading an empty temp file
 * and removing it with a shell command; close quits the client and clears the field.
 */
package com.sydalia.autodiscovery.shared.injection;

import com.sydalia.autodiscovery.shared.CopyFileException;
import com.sydalia.autodiscovery.shared.SessionException;
import com.sydalia.autodiscovery.shared.TimeoutException;
import com.sydalia.autodiscovery.shared.session.SSHSession;
import com.sydalia.autodiscovery.shared.session.Session;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.autodiscovery.shared.util.FileUtils;
import com.sydalia.shared.util.logger.Level;
import com.sshtools.j2ssh.SftpClient;
import com.sshtools.j2ssh.sftp.FileAttributes;

import java.io.File;
import java.io.IOException;

/**
 * This class implements the SFTP file injection logic.
 * 
 */
public class SFTPFileInjector extends AbstractFileInjector {

    /**
     * SftpClient is a client of the SftpSubsystem. This client interface
     * supports uploading and downloading to and from the remote file system, as
     * well as creating, renaming and removing directories. File and directory
     * permissions (chmod, chown, chgrp) are also supported, however their
     * success will depend on the server supporting the various SFTP extensions
     * or not).
     */
    SftpClient m_sftpClient = null;

    /**
     * Returned by getInjectorNiceName; AbstractSession.copyFile stores this value as the session's
     * injector name after a successful copy.
     */
    private static final String SFTP_INJECTOR = "SFTP";
    /**
     * octal representation of full permissions.
     */
    public static final int FULL_PERMISSIONS_OCTAL = 0777;
    /**
     * octal representation of owner write, everyone read and execute.
     */
    private static final int OWNER_WRITE_PERMISSIONS_OCTAL = 0755;

    /**
     * Constructor.
     * 
     * @param session
     *            - the session to use.
     * @throws SessionException
     *             on a session failure.
     * @throws CopyFileException
     *             on a file transfer failure.
     */
    protected SFTPFileInjector(Session session) throws SessionException,
            CopyFileException {
        super(session);
        // The superclass constructor has already run by now. connectAndLogin casts m_session to
        // SSHSession, so any other session type is logged at CONFIG and refused here with status
        // 9.
        if (!(session instanceof SSHSession)) {
            Object[] resourceArgs = new Object[] { getClass().getName(),
                    session.getSessionType() };
            ADLogger.sharedlogger
                    .log(Level.CONFIG, "1005023", resourceArgs);
            throw new CopyFileException("1005023", resourceArgs, 9);
        }
    }

    /**
     * Uploads one local file into the injector's target directory under the same base name, then
     * sets it to permissions 755. Only the final path element of sourceFile is kept, so
     * "/tmp/a/run.sh" lands as "<target dir>/run.sh". The isAscii flag is not used here, so every
     * transfer goes through the same put call.
     */
    protected void injectFile0(String sourceFile, boolean isAscii)
            throws SessionException, CopyFileException {
        // Timing starts before the path is built, and the elapsed time is only logged when the
        // upload and chmod both succeed.
        long startTime = System.currentTimeMillis();
        File localFile = new File(sourceFile);
        String fileName = localFile.getName();
        // The remote path is joined with "/" rather than File.separator because it names a path on
        // the server, not on the local machine.
        String remoteFileFullName = new StringBuffer().append(getFullPathTargetDir())
                .append("/").append(fileName).toString();
        try {
            m_sftpClient.put(localFile.getAbsolutePath(), remoteFileFullName);
            // If chmod fails, setPermissions throws CopyFileException (status 12), which is not an
            // IOException. It escapes this try, so the uploaded file stays on the server.
            setPermissions(remoteFileFullName, "755");
        } catch (IOException ex) {
            // ex.getCause() may be null, and it is passed to the message as it is. The throw below
            // reports status 10 for upload failures.
            Object[] resourceArgs = new Object[] { getClass().getName(),
                    sourceFile, getFullPathTargetDir(), m_hostName,
                    ex.getCause() };
            ADLogger.sharedlogger.log(Level.SEVERE, "1005002", resourceArgs, ex);
            throw new CopyFileException("1005002", resourceArgs, 10, ex);
        }
        // Elapsed milliseconds are logged as text; a transfer taking 1250 ms logs "1250".
        long endTime = System.currentTimeMillis();
        ADLogger.performanceLogger.log(
                Level.FINER,
                "1005026",
                new Object[] {
                        "Sftp",
                        new StringBuffer().append("injecting file ")
                                .append((new File(sourceFile))
                                        .getAbsolutePath()).toString(),
                        new StringBuffer().append("")
                                .append(endTime - startTime).toString() },
                null);
    }

    public void close() throws SessionException {
        // quit is only called on an open client. The field is nulled either way, so a later
        // isValid call takes its null branch and reports "injector was closed".
        if (!m_sftpClient.isClosed()) {
            ADLogger.sharedlogger
                    .finer(new StringBuffer().append(
                            "closing the sftp injector to host: ").append(
                            m_hostName).toString());
            try {
                m_sftpClient.quit();
            } catch (IOException ex) {
                // A failing quit is logged at FINER and swallowed, so close still completes and
                // clears the client.
                ADLogger.sharedlogger.finer("Unable to close sftp session.", ex);
            }
        }
        m_sftpClient = null;
    }

    /**
     * Returns true only when the temp-file upload succeeds. A null or closed client, or a failed
     * put, all give false without throwing.
     */
    public boolean isValid() throws SessionException {
        boolean rc = false;
        String localTempFileName, remoteTempFileName;
        if (m_sftpClient != null) {
            if (!m_sftpClient.isClosed()) {
                long startTime = System.currentTimeMillis();
                // The same unique name is used on both sides, so the cleanup in the finally block
                // removes exactly the file that was uploaded.
                String fileName = FileUtils.generateUniqueFileName();
                localTempFileName = new StringBuffer().append(
                        getSessionConfig().getLocalTempFolder()).append(
                        File.separator).append(fileName).toString();
                // The probe goes to the configured Unix remote inject folder, not to the
                // injector's target directory.
                remoteTempFileName = new StringBuffer().append(
                        getSessionConfig().getUnixRemoteInjectFolder())
                        .append("/").append(fileName).toString();

                try {
                    File localFile = new File(localTempFileName);
                    // An empty local file is enough for the probe; the return value of
                    // createNewFile is not checked.
                    localFile.createNewFile();
                    ADLogger.sharedlogger
                            .log(
                                    Level.FINER,
                                    ADLogger.NO_RESOURCE,
                                    new StringBuffer()
                                            .append(
                                                    "SftpFileInjector injecting file for validating injector for host: ")
                                            .append(m_hostName).toString(),
                                    new Object[] {});
                    m_sftpClient.put(localTempFileName, remoteTempFileName);
                    ADLogger.sharedlogger
                            .log(
                                    Level.FINER,
                                    ADLogger.NO_RESOURCE,
                                    new StringBuffer()
                                            .append(
                                                    "SftpFileInjector succedded injecting temp file. Injector valid for host: ")
                                            .append(m_hostName).toString(),
                                    new Object[] {});
                    rc = true;
                } catch (IOException ex) {
                    // An upload failure is logged at CONFIG only; rc stays false and no exception
                    // leaves the method.
                    ADLogger.sharedlogger.log(Level.CONFIG, "1005034",
                            new Object[] { "sftp", m_hostName, ex.getCause() },
                            ex);
                } finally {
                    // Runs after both success and failure: the local temp file is deleted and the
                    // remote one is removed with "rm -f", which does not complain if the upload
                    // never created it. The command output collected in sb is not read.
                    StringBuffer sb = new StringBuffer();
                    FileUtils.deleteFile(localTempFileName);
                    try {
                        // Only TimeoutException is handled here; a SessionException from
                        // runCommand propagates out of isValid.
                        m_session.runCommand(new StringBuffer().append("rm -f ").append(
                                remoteTempFileName).toString(), getSessionConfig().
                                getInjectionRunCommandTimeout(), sb);
                    } catch (TimeoutException ex) {
                        ADLogger.sharedlogger.log(Level.FINER,
                                ADLogger.NO_RESOURCE,
                                new StringBuffer().append(
                                        "Could not cleanup after isValid check. Tried to remove ").append(
                                        remoteTempFileName).toString(),
                                new Object[] {}, ex);
                    }
                }
                // Reached after both outcomes of the probe, so the validation time is logged
                // whether rc is true or false.
                long endTime = System.currentTimeMillis();
                ADLogger.performanceLogger.log(
                        Level.FINER,
                        "1005026",
                        new Object[] {
                                "Sftp",
                                "validation check(is valid)",
                                new StringBuffer().append("").append(
                                        endTime - startTime).toString() }, null);

            } else {
                ADLogger.sharedlogger.log(Level.CONFIG, "1005034", new Object[] {
                        "sftp", m_hostName, "injector was closed" });
            }
        } else {
            // A null client means connectAndLogin has not run yet, or close has already cleared
            // it.
            ADLogger.sharedlogger.log(Level.CONFIG, "1005034", new Object[] {
                    "sftp", m_hostName, "injector was closed" });
        }
        return rc;
    }

    protected void connectAndLogin(String userName, String password)
            throws SessionException, CopyFileException {
        // userName and password are not used; the client comes from the SSH session as it stands.
        m_sftpClient = ((SSHSession) m_session).getSftpClient();
    }

    public String toString() {
        return new StringBuffer().append("SFTP Injector.\nSession: ").append(
                m_session).toString();
    }

    /**
     * Creates the directory only if it is missing. It then checks again with stat, because the
     * result of mkdirs is not relied on. If the directory still does not exist, status 11 is
     * thrown; otherwise it is set to 755. Only the creation path is timed and logged; an existing
     * directory returns at once.
     */
    protected void createTargetDir0(String fullPathDir) throws SessionException,
            CopyFileException {
        long startTime = System.currentTimeMillis();
        if (!isDirExists(fullPathDir)) {
            m_sftpClient.mkdirs(fullPathDir);
            if (!isDirExists(fullPathDir)) {
                // The resource arguments are directory, host, class and reason, in that order.
                Object[] resourceArgs = new Object[] { fullPathDir, m_hostName,
                        getClass().getName(), "creation failed" };
                ADLogger.sharedlogger.log(Level.SEVERE, "1005004",
                        resourceArgs);

                throw new CopyFileException("1005004", resourceArgs, 11);
            } else {
                setPermissions(fullPathDir, "755");
            }
            long endTime = System.currentTimeMillis();
            ADLogger.performanceLogger.log(
                    Level.FINER,
                    "1005026",
                    new Object[] {
                            "Sftp",
                            new StringBuffer().append("creating dir ").append(
                                    fullPathDir).toString(),
                            new StringBuffer().append("").append(
                                    endTime - startTime).toString() }, null);
        }
    }

    /**
     * Only the strings "777" and "755" are accepted, and they map to octal 0777 and 0755 for chmod. Any
     * other value is refused with status 12, without being logged and without any call to the
     * server.
     */
    protected void setPermissions(String target, String permissions)
            throws SessionException, CopyFileException {
        if (permissions.equals("777") || permissions.equals("755")) {
            int mode = permissions.equals("777") ? FULL_PERMISSIONS_OCTAL
                    : OWNER_WRITE_PERMISSIONS_OCTAL;
            try {
                m_sftpClient.chmod(mode, target);
            } catch (IOException ex) {
                // ex.getCause() may be null. The mode is logged as a decimal string, so 0755
                // appears as "493".
                Object[] resourceArgs025 = new Object[] { getClass().getName(),
                        Integer.toString(mode), target,
                        m_hostName, ex.getCause() };
                ADLogger.sharedlogger.log(Level.SEVERE, "1005025",
                        resourceArgs025, ex);
                throw new CopyFileException("1005025", resourceArgs025, 12, ex);
            }
        } else {
            Object[] resourceArgs025 = new Object[] { getClass().getName(),
                    Integer.toString(FULL_PERMISSIONS_OCTAL), target,
                    m_hostName,
                    "only full permissions allowed for sftp since it is using octal base" };
            throw new CopyFileException("1005025", resourceArgs025, 12);
        }
    }

    /**
     * A failed stat is treated as "does not exist" and logged at FINER. A path that exists but is
     * not a directory also returns false, so createTargetDir0 would call mkdirs on it and then
     * fail with status 11.
     */
    protected boolean isDirExists(String targetDir) {
        boolean rc = false;
        FileAttributes dirAttributes = null;
        try {
            dirAttributes = m_sftpClient.stat(targetDir);
        } catch (IOException ex) {
            ADLogger.sharedlogger
                    .finer(new StringBuffer()
                            .append(
                                    "SFTP: Stat method failed. Probably Directory does not exist which is correct behaviour. StackTrace:")
                            .append(ex).toString());
        }
        if ((dirAttributes != null) && dirAttributes.isDirectory()) {
            rc = true;
        }
        return rc;
    }

    public String getInjectorNiceName() {
        return SFTP_INJECTOR;
    }
}
