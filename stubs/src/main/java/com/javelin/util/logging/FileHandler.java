/*
 * Stand-in for com.javelin.util.logging.FileHandler, a JDK 1.3-era copy of java.util.logging that
 * no registry serves. Writes records to the file named by the pattern; when the file reaches the
 * limit, the next name is allocated and a new file opened. Subclasses change the naming and the
 * opening through init, allocateFileName and newFile.
 */
package com.javelin.util.logging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileHandler extends StreamHandler {

    protected String pattern;
    protected int limit;
    protected int count;
    protected int countIndex;
    protected File file;
    protected String fileName;

    public FileHandler() {
        init(XMLFormatter.class.getName(), Level.ALL, "%h/java%u.log", 0, 1);
    }

    public FileHandler(String pattern) throws IOException {
        this(pattern, 0, 1);
    }

    public FileHandler(String pattern, int limit, int count) throws IOException {
        init(XMLFormatter.class.getName(), Level.ALL, pattern, limit, count);
        this.pattern = pattern;
        this.limit = limit;
        this.count = count;
        open();
    }

    protected void init(String defaultFormatter, Level defaultLevel, String defaultPattern, int defaultLimit, int defaultCount) {
        pattern = defaultPattern;
        limit = defaultLimit;
        count = defaultCount;
        setLevel(defaultLevel);
        try {
            setFormatter((Formatter) Class.forName(defaultFormatter).newInstance());
        } catch (Exception e) {
            setFormatter(new XMLFormatter());
        }
    }

    private void open() throws IOException {
        try {
            fileName = allocateFileName();
            newFile(fileName);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("cannot open log file for pattern " + pattern + ": " + e.getMessage());
        }
    }

    /** The pattern, with %h the user's home, %g the file's number and %% a percent sign. */
    protected String allocateFileName() throws Exception {
        String name = pattern.replace("%h", System.getProperty("user.home")).replace("%%", "%");
        if (name.indexOf("%g") >= 0) {
            name = name.replace("%g", String.valueOf(countIndex));
        } else if (count > 1) {
            name = name + "." + countIndex;
        }
        if (++countIndex >= count) {
            countIndex = 0;
        }
        return name;
    }

    /** Opens the named file for writing (a new file when rotating by count) and returns it. */
    public File newFile(String myFileName) throws Exception {
        file = new File(myFileName);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        setOutputStream(new FileOutputStream(file, count <= 1));
        publishHead();
        return file;
    }

    public synchronized void publish(LogRecord record) {
        super.publish(record);
        if (limit > 0 && file != null && file.length() >= limit) {
            try {
                open();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
