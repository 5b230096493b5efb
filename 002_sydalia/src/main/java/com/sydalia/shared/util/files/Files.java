/*
 * Collection of FileInfo entries keyed by path, filled either from a file-list XML answer or by
 * walking a local folder. The map is built once in the constructor. getMapFiles exposes it
 * directly, getFiles returns a copy, and toXml emits the entries sorted by name.
 */
package com.sydalia.shared.util.files;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlAnswer;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.jdom.Element;

public class Files {
    private Map<String, FileInfo> m_files;

    /**
     * The answer is checked for an error first, and then each file-info child under file-list
     * becomes a FileInfo keyed by its path; an entry whose size and time are both 0 makes
     * construction throw, since FileInfo is built in its throwing mode.
     */
    public Files(Element main) throws PssInternalException {
        m_files = new HashMap<String, FileInfo> ();

        try {
            XmlAnswer.checkNoError(main);
        } catch (Exception e) {
            throw new InfraException(e, "error in result from file-list");
        }

        Iterator<?> filesI = main.getChild("file-list").getChildren("file-info").iterator();
        while (filesI.hasNext()) {
            Element fileInfoElement = (Element) filesI.next();
            FileInfo fileInfo = new FileInfo(fileInfoElement);
            m_files.put(fileInfo.getPath(), fileInfo);
        }
    }
    
    public Files(String localPath, boolean recursive) throws PssInternalException {
        m_files = new HashMap<String, FileInfo> ();
        addFiles(localPath, recursive, "");
    }
    
    /**
     * Keys are paths relative to the starting folder with '/' separators: a.txt inside sub is
     * stored as 'sub/a.txt', while its FileInfo keeps only 'a.txt' as the name. A null listing, as
     * for a missing path or a plain file, adds nothing.
     */
    private void addFiles(String localPath, boolean recursive, String prefix) throws PssInternalException {
        File[] files = new File(localPath).listFiles();
        if (files == null) {
            return;
        }
        for (int i=0; i<files.length; i++) {
            File currentFile = files[i];
            FileInfo fileInfo = new FileInfo(currentFile);
            m_files.put(new StringBuffer().append(prefix).append(currentFile.getName()).toString(), fileInfo);
            if(recursive && currentFile.isDirectory()) {
                String newPrefix;
                if (prefix.length() == 0) {
                    newPrefix = new StringBuffer().append(currentFile.getName()).append("/").toString();
                }else {
                    newPrefix = new StringBuffer().append(prefix).append(currentFile.getName()).append("/").toString();
                }
                addFiles(currentFile.getPath(), recursive, newPrefix);
            }
        }
    }


    /**
     * The entries are copied into a Hashtable, so changes to the result do not affect this object.
     */
    @Deprecated
    public Hashtable<String, FileInfo> getFiles() {
        return new Hashtable<String, FileInfo> (m_files);
    }
    
    /**
     * Returns the internal map itself; changes made through it change this object.
     */
    public Map<String, FileInfo> getMapFiles() {
        return m_files;
    }

    public String toString() {
        return m_files.toString();
    }
    
    /**
     * Sorting uses FileInfo.compareTo, so the order is by case-insensitive name, and entries from
     * different folders with equal names can appear in either order.
     */
    public Element toXml() {
        LinkedList<FileInfo> files = new LinkedList<FileInfo>();
        files.addAll(m_files.values());
        Collections.sort(files);
        Element root = new Element("files");
        for (FileInfo info : files) {
            root.addContent(info.toXml());
        }
        return root;
    }
}
