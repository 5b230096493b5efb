/*
 * Before the inherited cache extraction runs, copies a file and its ".rsa" companion from a source
 * folder into a relative "distribution" folder. Every instance shares one lock for this sequence.
 * Each copy is tried up to three times before the failure is reported with error number 17602.
 */
package com.sydalia.infra.files.core.actions;

import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.LocalFilesUtility;
import com.sydalia.shared.util.requests.progress.GuiApi;

import java.io.File;

/**
 * copy file inner distribution folder and then to cache folder.
 */

public class CopyToCacheSelf extends CopyToCache {

    /**
     * Static, so it serializes the sequence across all instances, not per object.
     */
    private static volatile Object m_lock = new Object();

    private String m_sourceFolder;
    /**
     * Kept here as well because the superclass field of the same name is private.
     */
    private String m_fileName;

    public CopyToCacheSelf(GuiApi guiApi, String sourceFolder, String fileName, String toFolder)
            throws PssInternalException {

        super(guiApi, fileName, toFolder);
        m_sourceFolder = sourceFolder;
        m_fileName = fileName;
    }

    protected void doUnsafeProcess() throws PssInternalException {
        // copies of all instances run one at a time
        synchronized (m_lock) {

            // Order matters: the file, then its ".rsa", then the extraction; a thrown failure
            // stops the later steps.
            copyToDistributionFolder("");
            copyToDistributionFolder(".rsa");
            super.doUnsafeProcess();
        }
    }

    private void copyToDistributionFolder(String extension) throws PssInternalException {
        String from = m_sourceFolder + File.separator + m_fileName + extension;
        // The target is relative to the working directory, with the same name and extension as the
        // source.
        String to = "distribution" + File.separator + m_fileName + extension;

        // Three attempts in total. After a first failure retries becomes 2, after a second it
        // becomes 1, and a third failure reaches 0 and throws. There is no wait between attempts.
        int retries = 3;
        while (true) {
            try {
                SetupLogger.getLogger().fine("start to copy file (" + from + ") to (" + to + ")");
                (new LocalFilesUtility()).copyFile(from, to);
                SetupLogger.getLogger().fine("finish to copy file  (" + from + ") to (" + to + ")");
                break;
            } catch (InfraException e) {
                if (--retries == 0) {
                    InfraException setupException = new InfraException(e, "failed copying file (" + m_fileName
                            + ")" + "from installation path (" + m_sourceFolder + ")");
                    setupException.setErrorNumber(17602);
                    setupException.setParameter("from", from);
                    setupException.setParameter("to", to);
                    // The last attempt's exception is the cause, and its message is copied into
                    // the "internal" parameter.
                    setupException.setParameter("internal", e.getMessage());
                    throw setupException;
                }
            }
        }
    }
}
