/*
 * Holds one command's status (command, start and completion times, result and message) in static
 * fields shared across the JVM, and writes it to a per-JVM file as a small XML-like block. init
 * must run first to set the file path. The setters fill the fields, saveStatus writes the text
 * from getStatus to the file, and readStatus returns the file's current text.
 */
package com.sydalia.javaperf.survey.plugin;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.util.io.Path;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Keeps track of command status.
 */

public class StatusManager {


    private static final String NEWLINE = BootstrapProperties.getInstance().getProperty("line.separator");
    private static final String FILESEP = BootstrapProperties.getInstance().getProperty("file.separator");

    private static final String STATUS_BEGIN_TAG = "<ai_command_status>";
    private static final String STATUS_END_TAG = "</ai_command_status>";
    private static final String START_TIME_BEGIN_TAG="<start_time>";
    private static final String START_TIME_END_TAG="</start_time>";
    private static final String COMPLETION_TIME_BEGIN_TAG="<completion_time>";
    private static final String COMPLETION_TIME_END_TAG="</completion_time>";
    private static final String MESSAGE_BEGIN_TAG="<message>";
    private static final String MESSAGE_END_TAG="</message>";
    private static final String RESULT_BEGIN_TAG="<result>";
    private static final String RESULT_END_TAG="</result>";
    private static final String COMMAND_BEGIN_TAG="<command>";
    private static final String COMMAND_END_TAG="</command>";

    /**
     * Static state: every caller in the JVM shares one status, and the last setter call wins.
     */
    private static String command = "";
    private static String startTime = "";
    private static String completionTime = "";
    private static String message = "";
    private static String result = "";


    /**
     * Empty until init runs; saveStatus and readStatus use whatever path is set at the time.
     */
    private static String fname = ""; //status file path
    /**
     * Public and not final, so any code can reassign these strings.
     */
    public static String SUCCESS = "SUCCESSFUL";
    public static String FAILED = "FAILED";
    public static String PROCESSING = "PROCESSING";


        /**
         * The path is jvmid, the platform file separator, then "adaptive_status.xml". The text
         * readStatus returns is not stored, so the fields keep their current values.
         */
        public static void init(String jvmid) {
            fname = jvmid+FILESEP+"adaptive_status.xml";
            readStatus();
        }

        public static void setCommand(String cmd) {
            command = cmd;
        }

        public static void setStartTime(String time) {
            startTime = time;
        }
        public static void setCompletionTime(String time) {
            completionTime = time;
        }
        public static void setMessage(String msg) {
            message = msg;
        }
        public static void setResult(String rst) {
            result = rst;
        }


        public static String getCommand() {
            return command;
        }
        public static String getStartTime() {
            return startTime;
        }
        public static String getCompletionTime() {
            return completionTime ;
        }
        public static String getMessage() {

            return message ;
        }
        public static String getResult() {

            return result;
        }

        /**
         * The whole block from getStatus is written in one println; an IOException is printed and
         * rethrown as a plain Exception naming the file.
         */
        public static void saveStatus() throws Exception {
            try {
                Writer fw = new Path(fname).createWriter();
                PrintWriter pw = new PrintWriter(fw);
                pw.println(getStatus());
                pw.flush();
                pw.close();

            } catch (IOException ex) {
              ex.printStackTrace();
              String message = "Failed to createEntry in: "+fname+" "+ex.getMessage();
              throw new Exception(message);
            }
        }

        /**
         * Joins lines with no separator, so line breaks are lost. Any exception, including a
         * missing file, is swallowed and the text read so far is returned, or "" if nothing was
         * read.
         */
        public static String readStatus() {
            String content = "";
            try {
                Reader fr = new Path(fname).createReader();
                BufferedReader br = new BufferedReader(fr);
                String line = br.readLine();
                while (line != null) {
                    content+=line;
                    line = br.readLine();
                }
                br.close();
                fr.close();

            } catch (Exception ex) {
                // a missing or unreadable status file yields the content read so far
            }
            return content;
        }

        /**
         * Produces seven lines: the ai_command_status tags wrapping the command, start_time,
         * completion_time, result and message elements in that order, joined by the platform line
         * separator.
         */
        public static String getStatus() {
            String status = STATUS_BEGIN_TAG+NEWLINE+
                            COMMAND_BEGIN_TAG+command+COMMAND_END_TAG+NEWLINE+
                            START_TIME_BEGIN_TAG+startTime+START_TIME_END_TAG+NEWLINE+
                            COMPLETION_TIME_BEGIN_TAG+completionTime+COMPLETION_TIME_END_TAG+NEWLINE+
                            RESULT_BEGIN_TAG+result+RESULT_END_TAG+NEWLINE+
                            MESSAGE_BEGIN_TAG+message+MESSAGE_END_TAG+NEWLINE+
                            STATUS_END_TAG;
            return status;
        }

        /**
         * Formats the current time in the default time zone as month, day, four-digit year,
         * 24-hour hour, minute and second, separated by underscores; a new formatter per call
         * means no formatter is shared between threads.
         */
        public static String getTime() {
            SimpleDateFormat dateFormat = new SimpleDateFormat("MM_dd_yyyy_HH_mm_ss");
            Date date=new Date();
            String dateStr=dateFormat.format(date);
            return dateStr;
        }
    }
