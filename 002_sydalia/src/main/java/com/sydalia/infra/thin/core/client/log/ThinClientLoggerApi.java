/*
 * Thin-client logger that appends level-filtered text records to a log file and, when no base
 * folder is set, also echoes them to standard error. The static folder set by setFolder is shared
 * by every instance: it prefixes the log path and enables reading the level from
 * var/<configurationName> under it. Each instance reads that configuration once, on the first log
 * call made after a folder is set; until then the level stays CONFIG.
 */
package com.sydalia.infra.thin.core.client.log;

import com.sydalia.infra.thin.ThinConsts;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.thin.InterfaceThinLogger;
import com.sydalia.shared.util.thin.ThinLogLevel;
import com.sydalia.shared.util.time.EnhancedTime;

import java.io.File;

public class ThinClientLoggerApi
    implements InterfaceThinLogger
{
    // /////////////////////////////////////
    // static

    private static volatile String m_folder;

    public static void setFolder(String folder)
    {
        m_folder = folder;
    }

    /**
     * Clears the shared folder; instances that have already read their configuration keep that
     * level.
     */
    public static void reset()
    {
        m_folder = null;
    }

    // /////////////////////////////////////
    // instance

    private String m_configurationName;
    private String m_fileName;
    private String m_typeSuffix;
    private ThinLogLevel m_level;
    /**
     * Stays false while no folder is set, so checkConfiguration is tried again on each log call
     * until a folder exists.
     */
    private boolean m_checkedConfiguration;
    private String m_instance;

    public ThinClientLoggerApi(String technology, String configurationName, String fileName, String instanceName)
    {
        m_typeSuffix = technology;
        m_configurationName = configurationName;
        m_fileName = fileName;
        m_level = ThinLogLevel.CONFIG;
        m_checkedConfiguration = false;
        m_instance = instanceName;
    }

    public void log(ThinLogLevel level, Throwable e, String message)
    {
        if (!m_checkedConfiguration)
        {
            checkConfiguration();
        }
        if (!m_level.includes(level))
        {
            return;
        }
        // Record layout is the level, the time and the message, followed by the exception's
        // message and stack trace when one is given.
        String record = level + " " + new EnhancedTime().getTimeForTextMessage(true) + " " + message + "\n";
        if (e != null)
        {
            record += PssInternalException.getMessageStackTrace(e, true) + "\n";
        }
        // Without a folder, the path stays relative to the working directory.
        String file = ThinConsts.getVarFolder(m_instance, m_typeSuffix) + m_fileName;
        if (m_folder != null)
        {
            file = m_folder + "/" + file;
        }
        boolean loggedToStderr = false;
        try
        {
            new EnhancedFile(file).createWithData(record, true);
        }
        catch (Throwable logError)
        {
            // If writing fails, the write error is put in front of the record, and both go to
            // standard error exactly once.
            record = PssInternalException.getMessageStackTrace(logError, true) + "\n" + record;
            logToStderr(record);
            loggedToStderr = true;
        }
        // With no folder, every record is echoed to standard error; the flag stops the failure
        // path above from printing it twice.
        if ((m_folder == null) && (!loggedToStderr))
        {
            logToStderr(record);
        }
    }

    private void checkConfiguration()
    {
        if (m_folder == null)
        {
            return;
        }
        // Marked as checked before the file test, so a missing or unreadable configuration is not
        // tried again and the level stays CONFIG.
        m_checkedConfiguration = true;
        String file = m_folder + "/" + "var/" + m_configurationName;
        if (!new File(file).exists())
        {
            return;
        }
        try
        {
            String level = new EnhancedFile(file).getAllData();
            m_level = ThinLogLevel.produce(level);
        }
        catch (Exception e)
        {
            logToStderr(PssInternalException.getMessageStackTrace(e, true));
        }

    }

    private static void logToStderr(String record)
    {
        System.err.print(record);
    }

    public void fine(String message)
    {
        log(ThinLogLevel.FINE, null, message);
    }

    public void info(String message)
    {
        log(ThinLogLevel.INFO, null, message);
    }

    public void warn(Throwable e, String message)
    {
        log(ThinLogLevel.WARNING, e, message);
    }

    public void severe(Throwable e, String message)
    {
        log(ThinLogLevel.SEVERE, e, message);
    }

}
