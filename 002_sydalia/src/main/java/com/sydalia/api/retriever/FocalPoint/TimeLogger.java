package com.sydalia.api.retriever.FocalPoint;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Time logger for performance
 * 
 */
public class TimeLogger {
    private static FileWriter m_logFileWriter = null;

    private static ArrayList<Long> m_timeStack = null;

    private static int m_index = 0;

    private static String m_productId = null;

    private static boolean m_initialized = false;

    private static final String TIME_LOGGER_FILE_NAME_ENDING = ".retriever.performance.out";

    private static final String LOG_DIR = "logs";

    /**
     * Clear time stack
     * 
     */
    public synchronized static void clear() {
        // Before a successful initialize, clear does nothing.
        if (m_initialized) {
            m_timeStack.clear();
            m_index = 0;
        }
    }

    /**
     * Close down timer
     * 
     * @see java.lang.Object#finalize()
     */
    protected void finalize() {
        try {
            if (m_logFileWriter != null) {
                m_logFileWriter.close();
            }
            m_timeStack.clear();
            m_initialized = false;
        } catch (Exception ex) {
        }

        m_logFileWriter = null;
        m_timeStack = null;
        m_productId = null;
        m_initialized = false;

    }

    /**
     * Initialize timer
     * 
     * @param productId
     * @return True if successful, false otherwise
     */
    public static synchronized boolean initialize(String productId) {
        if (!m_initialized) {
            try {
                m_productId = productId;
                m_timeStack = new ArrayList<Long>();
                // If opening the file fails, everything is reset so that later calls can try
                // again.
                initLogFileWriter();
                m_initialized = true;
            } catch (Exception e) {
                m_logFileWriter = null;
                m_timeStack = null;
                m_productId = null;
                m_initialized = false;
            }
        }
        return m_initialized;
    }

    private static void initLogFileWriter() throws Exception {
        String perfLogFileName = new StringBuffer().append(LOG_DIR).append(
                File.separator).append("api.").append(
                m_productId.substring(2, 4)).append(
                TIME_LOGGER_FILE_NAME_ENDING).toString();
        // The file is opened in append mode so earlier runs are kept; the path is relative to the
        // working directory.
        m_logFileWriter = new FileWriter(perfLogFileName, true);
    }

    /**
     * Appends a line to the performance log file.
     * 
     * @param str
     */
    public static synchronized void writeString(String str) {
        try {
            if (m_initialized) {
                try {
                    m_logFileWriter.write(new StringBuffer().append(str)
                            .append("\n").toString());
                    m_logFileWriter.flush();
                } catch (Exception e) {
                    // do nothing
                }
            }
        } catch (Exception ex) {
        }

    }

    /**
     * Insert start time into time stack
     * 
     * @return The index location of the current time in the time stack
     */
    public static synchronized int start() {
        int index = -1;
        try {
            if (m_initialized) {
                // Each start gets its own slot, so indexes grow until clear is called; -1 means
                // timing is off.
                m_timeStack.add(m_index, new Long(Calendar.getInstance()
                        .getTime().getTime()));
                index = m_index++;
            }
        } catch (Exception ex) {
        }

        return index;
    }

    /**
     * Calculate time and write to log file or string buffer
     * 
     * @param index
     * @param logString
     * @param buff
     */
    public static synchronized void end(int index, String logString,
            StringBuffer buff) {
        try {
            // A -1 from start skips timing; an index from before clear may throw, and that
            // exception is swallowed.
            if (index >= 0) {
                String str;
                // The elapsed milliseconds are shown in seconds; e.g. 1500 ms prints "1.5
                // seconds".
                float delta = (Calendar.getInstance().getTime().getTime() - m_timeStack
                        .get(index).longValue()) / (float) 1000.0;
                str = new StringBuffer().append(logString).append(
                        Float.toString(delta)).append(" seconds\n").toString();

                // Check to see if we should write to the file or a string
                // buffer
                if (buff != null) {
                    buff.append(str);
                } else {
                    m_logFileWriter.write(str);
                    m_logFileWriter.flush();
                }
            }
        } catch (Exception ex) {
        }
    }
}
