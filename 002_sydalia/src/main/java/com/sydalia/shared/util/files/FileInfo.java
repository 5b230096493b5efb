/*
 * Snapshot of one file's name, path, size, modification time and type, taken either from a
 * file-info XML element or from a local java.io.File. Values are fixed at construction, and
 * nothing reads the disk afterwards. Instances sort case-insensitively by name and serialise to a
 * shorter 'file' element.
 */
package com.sydalia.shared.util.files;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.time.EnhancedTime;

import java.io.File;

import org.jdom.Element;

public class FileInfo implements Comparable<FileInfo> {

    private String m_path;
    private String m_name;
    private long m_size;
    private long m_time;
    private boolean m_isDirectory;
    private boolean m_exists;
    private boolean m_isPipe;

    public FileInfo(Element main) throws PssInternalException {
        this(main, true);
    }
    
    /**
     * A size and a write-time both 0 mark a missing file: the constructor either throws or returns
     * early with m_exists false and both flags false. A missing file-path falls back to file-name,
     * and a missing or non-numeric size or time makes the Long constructor throw
     * NumberFormatException.
     */
    public FileInfo(Element main, boolean throwExIfFileNotFound) throws PssInternalException {
        m_path = main.getChildText("file-path"); 
        m_name = main.getChildText("file-name"); 
        if (m_path == null) {
            m_path = m_name;
        }
        m_size = new Long(main.getChildText("file-size")).longValue();
        m_time = new Long(main.getChildText("write-time")).longValue();
        if (m_size == 0 && m_time == 0) {
            m_exists = false;
            if (throwExIfFileNotFound) {
                throw new InfraException(null, new StringBuffer().append("file (").append(m_name).append(") does not exist").toString());
            } else {
                return;
            }
        }
        m_exists = true;
        // Scaled by 1000 only for XML input; the File constructor stores lastModified, which is in
        // milliseconds, as it is.
        m_time *= 1000;
        m_isDirectory = new Boolean(main.getChildText("is-directory")).booleanValue();
        // is-pipe is optional; when it is absent the pipe flag stays false.
        if (main.getChildText("is-pipe") != null) {
            m_isPipe = new Boolean(main.getChildText("is-pipe")).booleanValue();
        }
    }
    
    /**
     * m_path is left null here, unlike in the XML constructor.
     */
    public FileInfo(File file) throws PssInternalException {
        m_name = file.getName();
        m_size = file.length();
        m_time = file.lastModified();
        m_exists = true;
        m_isDirectory = file.isDirectory();
        m_isPipe = false;
    }
    
    public boolean exists() {
        return m_exists;
    }
    
    public String getName() {
        return m_name;
    }
    
    public String getPath() {
        return m_path;
    }
    
    public boolean isDirectory() {
        return m_isDirectory;
    }
    
    public long getSize() {
        return m_size;
    }
    
    public long getModifiedTime() {
        return m_time;
    }
    
    public boolean getIsPipe() {
        return m_isPipe;
    }

    public String toString() {
        return m_name;
    }
    
    /**
     * Uses different tag names from the input (name, size, time) and leaves out the path and pipe
     * flag, so this output cannot be fed back to the XML constructor.
     */
    public Element toXml() {
        Element file = new Element("file");
        file.addContent(new Element("name").setText(m_name));
        file.addContent(new Element("size").setText(Long.toString(m_size)));
        file.addContent(new Element("time").setText(new EnhancedTime(m_time).getTimeForTextMessage()));
        file.addContent(new Element("is-directory").setText(Boolean.toString(m_isDirectory)));
        return file;
    }

    /**
     * Orders by lower-cased name only, so two files with the same name in different folders
     * compare as equal.
     */
    public int compareTo(FileInfo other) {
        return EnhancedString.lower(m_name).compareTo(EnhancedString.lower(other.m_name));
    }    
}
