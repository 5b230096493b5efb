/*
 * Finds a named file on installation media by probing the given path and two fixed subfolders
 * beneath it, then checks that a version marker file sits in whichever folder held it.
 * doUnsafeProcess drives the work: locateFolderInCd sets m_sourceFolder as it probes, and
 * verifySourceFolderVersion reads that field, so the search must run first. Each failure raises an
 * InfraException carrying an error number and named message parameters.
 */
package com.sydalia.infra.files.core.actions;

import com.sydalia.infra.files.core.distribution.DistributionSource;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.process.GuiInteractiveWrapperStandardLog;

import java.io.File;

/**
 * Description:   locate product file in the CD and verify the CD version<br>
 */
public class LocateFileSelfCopy extends GuiInteractiveWrapperStandardLog {
    /**
     * Media root from the caller; null means none was given and is reported as a separate error.
     */
    private String m_cdPath;
    private String m_fileName;
    /**
     * Set by locateFolderInCd to each candidate in turn, so after a failed search it holds the
     * last folder tried.
     */
    private String m_sourceFolder;
    private String m_cdVersion;

    public LocateFileSelfCopy(GuiApi guiApi, String cdPath, String fileName, String cdVersion) throws PssInternalException {
        super(guiApi, SetupLogger.getLogger());
        // Ignore is switched off here, while skip follows the general-ignore registry setting.
        setIncludeIgnore(false);
        setIncludeSkip(SetupRegistrySettings.getInstance().getSettingGeneralIgnore());
        m_cdPath = cdPath;
        m_fileName = fileName;
        m_cdVersion = cdVersion;
    }

    protected void doUnsafeProcess() throws PssInternalException {
        // The null test comes first so the probe never builds paths from a null root.
        if ((m_cdPath == null) || (!locateFolderInCd())) {
            InfraException e = new InfraException(null,"cannot find file in CD");
            // A missing root, or one still holding the placeholder text, gets 17596; a real path
            // where the file was absent gets 17601.
            if ((m_cdPath == null) || (m_cdPath.equals("--- this field should be updated by the user ---"))) {
                e.setErrorNumber(17596);
            }
            else {
                e.setErrorNumber(17601);
            }

            e.setParameter("file",m_fileName);
            if (m_cdPath == null) {
                // With no root given, the distribution root is reported as the path.
                e.setParameter("path", DistributionSource.getInstance().getFolderRoot());
            }
            else {
                e.setParameter("path",m_cdPath);
            }

            e.setParameter("source", DistributionSource.getInstance().getFolderRoot());

            e.setParameter("installer", DistributionSource.getInstance().getFolderInstaller());
            throw e;
        }
        else {
            // Runs only after a successful probe, because it relies on m_sourceFolder naming the
            // folder that held the file.
            verifySourceFolderVersion();
        }
    }

    public static String getDefaultVersionFile() {
        return("ver9.6.3.txt");
    }

    private void verifySourceFolderVersion() throws PssInternalException {
        String versionFile = null;
        // compile version file, and check if it exists
        // if not, this is the wrong CD
        if (m_cdVersion==null) {
            versionFile = getDefaultVersionFile();
       }
       else {
           // For example, version 9.7 yields ver9.7.txt, looked up directly inside the found
           // folder; null falls back to the default name.
           versionFile = new StringBuffer().append("ver")
                                           .append(m_cdVersion)
                                           .append(".txt").toString();
       }

        File source = new File(new StringBuffer()
                               .append(m_sourceFolder)
                               .append("/")
                               .append(versionFile).toString());
        if (!source.exists()) {
            InfraException e = new InfraException(null,"wrong CD version");
            e.setErrorNumber(17588);
            e.setParameter("path", m_cdPath);
            e.setParameter("version", m_cdVersion);
            throw e;
        }
    }

    /**
     * Returns true at the first folder holding the file: with root /cd and file a.zip it checks
     * /cd/a.zip, then /cd/distribution/a.zip, then /cd/I3/distribution/a.zip.
     */
    private boolean locateFolderInCd() throws PssInternalException {
        m_sourceFolder = m_cdPath;
        String path = m_sourceFolder + File.separator + m_fileName;
        SetupLogger.getLogger().finest(new StringBuffer().append("checking path ")
                                                         .append(path).toString());
        File test = new File(path);
        if (test.exists()) {
            return(true);
        }
        else {
            // test CD path/DISTRIBUTION
            m_sourceFolder = m_cdPath + File.separator + "distribution";
            path = m_sourceFolder + File.separator + m_fileName;
            SetupLogger.getLogger().finest(new StringBuffer().append("checking path ")
                                                             .append(path).toString());

            test = new File(path);
            if (test.exists()) {
                return(true);
            }
            else {
                // test CD path/I3/DISTRIBUTION
                m_sourceFolder = m_cdPath +
                                    File.separator + "I3" +
                                    File.separator + "distribution";
                path = m_sourceFolder + File.separator + m_fileName;
                SetupLogger.getLogger().finest(new StringBuffer().append("checking path ")
                                                                 .append(path).toString());
                test = new File(path);
                if (test.exists()) {
                    return(true);
                }
                else {
                    return(false);
                }
            }
        }
    }

    protected void handleSkipIgnore(PssInternalException e) {
        // Only logs a trace line naming the file; nothing is rethrown.
        SetupLogger.trace(new StringBuffer().append("skipping locating of file (")
                                             .append(m_fileName).append(")").toString());
    }

    public String getSourceFolder() {
        // Null until a search has run; meaningful only after doUnsafeProcess succeeds.
        return m_sourceFolder;
    }
}
