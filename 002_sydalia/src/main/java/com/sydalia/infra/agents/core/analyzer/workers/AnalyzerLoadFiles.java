/*
 * Scans a configured folder for matching files and raises one UI message per problem found: old
 * files, too many files, too much total size, or a data file without its stamp partner.
 * analyzeOnLocalMachine loads the settings into fields and calls doWork. doWork clears the result
 * flags, runs check, which walks the folder and sets those flags, and then runs reportErrors. The
 * fields are shared by all of these steps, so the settings must be loaded before doWork runs.
 * Subclasses can call setFolder and doWork again to scan other folders with the same settings.
 */
package com.sydalia.infra.agents.core.analyzer.workers;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.StringUtil;
import com.sydalia.shared.util.ui.UiMessage;

import java.io.File;

public class AnalyzerLoadFiles extends AbstractRemoteIvpAnalyzer
{
    /**
     * These setting keys are also reused by updateSearchData as labels in the text attached to
     * every message, so renaming one changes both the lookup and the report.
     */
    private static final String IGNORE_ERRORS = "ignored-errors";
    private static final String MAX_FILES = "max-files";
    private static final String EXPIRATION = "expiration";
    private static final String RELATED_FILE_POSTFIX = "related-file-postfix";
    private static final String RELATED_FILE_STAMP = "related-file-stamp-postfix";
    private static final String RELATED_FILE_STARTER = "related-file-starter";
    private static final String INCLUDE_SUB_FOLDERS = "include-sub-folders";

    /**
     * Optional settings: each check below tests its field for null and skips itself when it is
     * null.
     */
    private Long m_ignoredErrors;
    private Long m_maxFiles;
    private Long m_maxSizeMega;
    private Long m_expiration;
    private String m_folder;
    private String m_relatedFilePostfix;
    private String m_relatedFileStampPostfix;
    private String m_relatedFileStarter;
    private boolean m_isIncludeSubFolders;

    // internal
    private long m_currentErrorsAmount;
    /**
     * Result flags set while scanning and read by reportErrors; doWork resets them before every
     * run.
     */
    private boolean m_isExpired;
    private boolean m_isOverSizeLimit;
    private boolean m_isOverFilesNumberLimit;
    private boolean m_isStampMissing;
    /**
     * Totals over relevant files only, reset by check at the start of each scan.
     */
    private long m_size;
    private long m_count;
    private String m_internalSearchData;

    public void analyzeOnLocalMachine() throws PssInternalException
    {
        // Only the folder is requested as mandatory; every other setting is read as optional.
        m_folder = getSettings().getSetting("folder", true);
        m_ignoredErrors = getSettings().getSettingLong(IGNORE_ERRORS, false);
        m_maxFiles = getSettings().getSettingLong(MAX_FILES, false);
        m_maxSizeMega = getSettings().getSettingLong("max-size-mega", false);
        m_expiration = getSettings().getSettingLong(EXPIRATION, false);
        m_relatedFilePostfix = getSettings().getSetting(RELATED_FILE_POSTFIX, false);
        m_relatedFileStampPostfix = getSettings().getSetting(RELATED_FILE_STAMP, false);
        m_relatedFileStarter = getSettings().getSetting(RELATED_FILE_STARTER, false);
        m_isIncludeSubFolders = getSettings().getSettingBooleanWithDefault(INCLUDE_SUB_FOLDERS, false);

        doWork();
    }

    /**
     * Lets a subclass retarget the next doWork without reloading the other settings.
     */
    protected void setFolder(String folder)
    {
        m_folder = folder;
    }

    protected void doWork() throws PssInternalException
    {
        // Without this reset, a second doWork on another folder would report the previous folder's
        // problems again.
        m_isExpired = false;
        m_isOverSizeLimit = false;
        m_isOverFilesNumberLimit = false;
        m_isStampMissing = false;
        m_currentErrorsAmount = 0;

        check();

        reportErrors();
    }

    private void check() throws PssInternalException
    {
        m_size = 0;
        m_count = 0;

        scanFolder(new File(m_folder));

        // The limit is in megabytes and must be strictly exceeded, e.g. max-size-mega 10 allows up
        // to 10485760 bytes.
        if (m_maxSizeMega != null)
        {
            if (m_size > (m_maxSizeMega.longValue() * 1024L * 1024L))
            {
                m_isOverSizeLimit = true;
            }
        }
        if (m_maxFiles != null)
        {
            if (m_count > m_maxFiles.longValue())
            {
                m_isOverFilesNumberLimit = true;
            }
        }
    }

    private void scanFolder(File myFolder)
    {
        File[] files = myFolder.listFiles();
        if (files == null)
        {
            // folder missing or not readable
            return;
        }
        for (File file : files)
        {
            // Directories are never counted themselves; their contents are scanned only when
            // include-sub-folders is set.
            if (file.isDirectory())
            {
                if (m_isIncludeSubFolders)
                {
                    scanFolder(file);
                }
                continue;
            }
            // Only files that pass the name filters add to size and count and are checked for
            // stamp and age.
            if (isFileRelevant(file.getName()))
            {
                m_size += file.length();
                m_count += 1;

                checkFile(file);
            }
        }
    }

    private void checkFile(File file)
    {
        // Each failing check calls isIgnoreError separately, so one file that both lacks a stamp
        // and is expired uses up two units of the ignore allowance.
        if (isStampMissing(file))
        {
            if (!isIgnoreError())
            {
                m_isStampMissing = true;
            }
        }

        if (isExpired(file))
        {
            if (!isIgnoreError())
            {
                m_isExpired = true;
            }
        }
    }

    /**
     * Counts every error seen during the run and ignores only while the count stays below the
     * limit. With ignored-errors 3, errors 1 and 2 are ignored and the third raises the flag; 0 or
     * 1 ignores none.
     */
    private boolean isIgnoreError()
    {
        if (m_ignoredErrors == null)
        {
            return false;
        }

        m_currentErrorsAmount += 1;

        if (m_currentErrorsAmount < m_ignoredErrors.longValue())
        {
            return true;
        }

        return false;
    }

    private boolean isExpired(File file)
    {
        if (m_expiration == null)
        {
            return false;
        }
        // Expiration is in milliseconds, e.g. 3600000 marks a file last modified two hours ago as
        // expired; exactly at the limit also counts as expired.
        if ((file.lastModified() + m_expiration.longValue()) > System.currentTimeMillis())
        {
            return false;
        }
        return true;
    }

    private boolean isStampMissing(File file)
    {
        if (m_relatedFileStampPostfix == null || m_relatedFilePostfix == null)
        {
            return false;
        }

        // The expected stamp path is built by swapping the data postfix for the stamp postfix in
        // the file's full path, then tested for existence.
        if (file.getName().endsWith(m_relatedFilePostfix))
        {
            String stampFileName = StringUtil.findAndReplace(file.getPath(), m_relatedFilePostfix,
                m_relatedFileStampPostfix);
            if (!new File(stampFileName).exists())
            {
                return true;
            }
        }
        if (file.getName().endsWith(m_relatedFileStampPostfix))
        {
            String dataFileName = StringUtil.findAndReplace(file.getPath(), m_relatedFileStampPostfix,
                m_relatedFilePostfix);
            if (!new File(dataFileName).exists())
            {
                return true;
            }
        }

        return false;
    }

    private boolean isFileRelevant(String name)
    {
        // Each filter applies only when its setting is present; with neither setting, every file
        // is relevant.
        if ((m_relatedFilePostfix != null) && (!name.endsWith(m_relatedFilePostfix)))
        {
            return false;
        }
        if ((m_relatedFileStarter != null) && (!name.startsWith(m_relatedFileStarter)))
        {
            return false;
        }
        return true;
    }

    private void reportErrors() throws PssInternalException
    {
        // Built first because addErrorMessage attaches it to every message.
        updateSearchData();

        if (m_isExpired)
        {
            addErrorMessage(11766);
        }
        if (m_isOverFilesNumberLimit)
        {
            addErrorMessage(11767);
        }
        if (m_isOverSizeLimit)
        {
            addErrorMessage(11768);
        }
        if (m_isStampMissing)
        {
            addErrorMessage(11769);
        }
    }

    private void updateSearchData()
    {
        // Produces text such as " max-files : 20 include-sub-folders : false"; absent settings are
        // left out.
        StringBuffer builder = new StringBuffer();

        addInternalData(builder, m_ignoredErrors, IGNORE_ERRORS);
        addInternalData(builder, m_expiration, EXPIRATION);
        addInternalData(builder, m_maxFiles, MAX_FILES);
        addInternalData(builder, m_maxSizeMega, "max-size-mega");
        addInternalData(builder, m_relatedFilePostfix, RELATED_FILE_POSTFIX);
        addInternalData(builder, m_relatedFileStampPostfix, RELATED_FILE_STAMP);
        addInternalData(builder, m_relatedFileStarter, RELATED_FILE_STARTER);
        builder.append(" " + INCLUDE_SUB_FOLDERS + " : " + m_isIncludeSubFolders);

        m_internalSearchData = builder.toString();
    }

    private void addInternalData(StringBuffer builder, Object value, String text)
    {
        if (value != null)
        {
            builder.append(" " + text + " : " + value);
        }
    }

    private void addErrorMessage(int error) throws PssInternalException
    {
        // The same message is added once per run, however many files triggered the flag.
        UiMessage message = new UiMessage(error);
        message.setParameter("folder", m_folder);
        message.setParameter("internal-search", m_internalSearchData);
        addMessage(message);
    }
}
