/*
 * Looks for exception or out-of-memory lines in recent output of a configured log file. Only the
 * last 5 MB are read. Lines are skipped until a memory-status line stamped within the last day,
 * and the first matching line after that becomes the reported one.
 */
package com.sydalia.infra.agents.core.analyzer.workers;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.ui.UiMessage;

import java.io.File;
import java.io.LineNumberReader;

public class AnalyzerOutFile extends AbstractRemoteIvpAnalyzer
{
    private String m_errorLine;

    public void analyzeOnLocalMachine() throws PssInternalException
    {
        File logFile = new File(getSettings().getSetting("log", true));

        if (!logFile.exists())
        {
            return;
        }

        analyzeLog(logFile);

        if (m_errorLine == null)
        {
            return;
        }

        UiMessage message = new UiMessage(11580, "errors in out file");
        message.setParameter("file", logFile.getAbsolutePath());
        message.setParameter("line", m_errorLine);
        addMessage(message);
    }

    private void analyzeLog(File logFile) throws PssInternalException
    {
        boolean timeReached = false;

        // 5 * 1024 * 1024 = 5242880, the size of the tail that is read.
        String data = new EnhancedFile(logFile).getTail(5 * 1024 * 1024);

        LineNumberReader reader = new EnhancedString(data).getLineNumberReader();

        while (true)
        {
            String line;
            try
            {
                line = reader.readLine();
            }
            catch (Exception e)
            {
                throw new InfraException(e, "error reading line");
            }

            if (line == null)
            {
                return;
            }

            // Once a recent status line is found, timeReached never goes back to false, so every
            // later line is searched.
            if (!timeReached)
            {
                timeReached = checkTimeReached(line);
                continue;
            }

            // Scanning stops at the first hit; later errors are not reported.
            if (line.contains("Exception") || line.contains("OutOfMemory"))
            {
                m_errorLine = line;
                return;
            }
        }
    }

    private boolean checkTimeReached(String line)
    {
        if (!line.startsWith("Memory Status: time("))
        {
            return false;
        }
        // Takes the text between "time(" and the first comma as epoch milliseconds; no comma means
        // the line is ignored.
        String timeString = line.substring("Memory Status: time(".length());
        int endPosition = timeString.indexOf(",");
        if (endPosition == -1)
        {
            return false;
        }
        timeString = timeString.substring(0, endPosition);

        long time = Long.parseLong(timeString);

        long diff = System.currentTimeMillis() - time;

        // only the last day is checked
        if (diff > 86400000L)
        {
            return false;
        }

        return true;
    }
}
