package com.sydalia.javaperf.replay.plugin.model;

import com.sydalia.javaperf.replay.plugin.ThreadAction;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

/**
 * Abstract implementation
 */
public abstract class AbstractALogModel implements ALogModel {
    // the file we're representing
    protected File file;

    // start / end
    protected long startTime;
    protected long endTime;
    protected String jvmId;

    /**
     * cons
     */
    public AbstractALogModel(File file) throws IOException {
        this.file = file;

        // if the file is not null, open it and do the dirty work
        if (file != null) {
            parseFile(file);
        }
    }


    /**
     * Return the file we're parsing
     */
    public File getFile() {
        return file;
    }

    /**
     * The start-time the file was opened
     */
    public long getStartTime() {
        return startTime;
    }


    /**
     * The end-time the file was closed
     */
    public long getEndTime() {
        return endTime;
    }


    /**
     * The JVM ID that generated the a_logger file
     */
    public String getJvmID() {
        return jvmId;
    }


    ///////////////////////////////////////////////////////////////////////////
    //  local
    ///////////////////////////////////////////////////////////////////////////


    /**
     * Parse the file
     */
    protected void parseFile(File alogFile) throws IOException {
        // make sure the file is there
        if (!alogFile.exists()) {
            // Checked before the name is parsed so a missing file gives FileNotFoundException
            // rather than a format error.
            throw new FileNotFoundException();
        }
        // get the info out of the filename
        parseFilename(alogFile.getName());

        // notify we've started
        fireParseStart();

        // open file and start reading
        BufferedReader br = new BufferedReader(new FileReader(alogFile));

        // start reading actions, parsing as we go
        String line;

        // Every line becomes one action; blank lines are not skipped.
        try {
            while ((line = br.readLine()) != null) {
                ThreadAction action = new ThreadAction(line);
                fireActionRead(action);
            }
        } finally {
            br.close();
        }

        fireParseComplete();
    }

    /**
     * Parse a filename
     */
    protected void parseFilename(String filename) throws IOException {
        // a_logger_<jvmid>_<start_time>_<end_time>.log
        if (filename.startsWith("a_logger_") && filename.endsWith(".log")) {
            // rip out a_logger_ and .log
            StringBuffer sb = new StringBuffer(filename);
            // 9 is the length of "a_logger_" and 4 the length of ".log".
            sb.delete(0, 9);
            sb.delete(sb.length()-4, sb.length());

            // now find the last _
            int ix = sb.lastIndexOf("_");
            // Parsed from the right, so the jvm id may itself contain underscores; e.g.
            // "a_logger_my_jvm_100_200.log" gives jvmId "my_jvm", startTime 100, endTime 200.
            if (ix > -1) {
                // we've found it...assume it is the end time
                try {
                    // A non-numeric part ends in the IOException below, but endTime may already be
                    // set.
                    endTime = Long.parseLong(sb.substring(ix+1, sb.length()));
                    sb.delete(ix, sb.length());
    
                    // loop around again, assume it is start time
                    ix = sb.lastIndexOf("_");
                    if (ix > -1) {
                        // we've got the start time
                        startTime = Long.parseLong(sb.substring(ix+1, sb.length()));
                        sb.delete(ix, sb.length());
    
                        // the rest is the jvmId
                        jvmId = sb.toString();
                        return;
                    }
                } catch (NumberFormatException nfe) {
                    // ignore
                }
            }
        }

        // Reached on a wrong prefix or suffix, missing underscores, or a number that does not
        // parse.
        throw new IOException("File not in a_logger_<jvmid>_<start_time>_<end_time> format");
    }

    /**
     * Notification that we're starting up
     */
    protected abstract void fireParseStart();

    /**
     * Notification that a single action line was read
     */
    protected abstract void fireActionRead(ThreadAction action) throws IOException;

    /**
     * Notification that we're finishing
     */
    protected abstract void fireParseComplete();
}
