package com.sydalia.javaperf.plugin.lib.persistence;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

public class PropertyFileBasedPersistentObject extends FileBasedPersistentObject {
    protected PropertyFileBasedPersistentObject(File file) {
        this.file = file;
    }
    protected File getFile() throws PersistenceException {
        return file;
    }
    protected void load(File file) throws PersistenceException {
        properties.clear();
        super.load(file);
    }
    /**
     * Overrides the stream level and never calls super, so the reader hook is not reached. Lines
     * are decoded as ASCII rather than with the default charset.
     */
    protected void load(File file, InputStream in) throws IOException {
        String line = "";
        String key = "";
        String value = "";
        BufferedReader br = new BufferedReader(new InputStreamReader(in, "ASCII"));
        while((line = br.readLine()) != null) {
            line = line.trim();
            // Blank lines and lines starting with # are skipped.
            if(line.length() > 0 && !line.startsWith("#")) {
                int keySignPos = line.indexOf(':');
                // A colon at position 0 leaves the key empty, so such a line is treated as
                // continuation text.
                if(keySignPos > 0) {
                    // A new key line first stores the previous pair. Text collected before any key
                    // is dropped here, because the key is still empty.
                    if(key.length() > 0) {
                        value = value.trim();
                        properties.setProperty(key, value);
                    }
                    key = line.substring(0, keySignPos).trim();
                    value = "";
                    // The text after the colon is kept untrimmed here; it is trimmed only when
                    // stored.
                    if(line.length() > keySignPos + 1) {
                        value = line.substring(keySignPos + 1);
                    }
                }
                else {
                    // Any line without a colon is appended to the current value, whether or not
                    // the previous line ended in a backslash. For "a: x\" followed by "  y", the
                    // value goes " x" to " xy" and is stored as "xy".
                    value += line;
                }
                // a trailing backslash continues the value on the next line
                if(value.endsWith("\\")) {
                    value = value.substring(0, value.length() - 1);
                }
            }
        }
        // Stores the last pair. A file with no key lines leaves properties empty.
        if(key.length() > 0) {
            value = value.trim();
            properties.setProperty(key, value);
        }
        // Closing br also closes in.
        br.close();
    }
    public String getProperty(String name) {
        // Returns null when the name is still absent after the reload.
        String returnString = properties.getProperty(name);
        if(returnString == null) {
            // A miss calls the inherited no-argument load and then looks again, so each lookup of
            // a name that stays absent repeats the load call.
            load();
            returnString = properties.getProperty(name);
        }
        return returnString;
    }
    protected final File file;
    protected final Properties properties = new Properties();
}
