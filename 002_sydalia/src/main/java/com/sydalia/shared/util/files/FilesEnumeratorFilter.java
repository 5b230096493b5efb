/*
 * FilenameFilter that accepts a name when it starts with the prefix, ends with the suffix or
 * contains the infix, any one match being enough. Null patterns are skipped, and with all three
 * null it accepts only directories, and only when they are included.
 */
package com.sydalia.shared.util.files;

import com.sydalia.shared.util.string.EnhancedString;

import java.io.File;
import java.io.FilenameFilter;

public class FilesEnumeratorFilter implements FilenameFilter {
  
    private String m_prefix;
    private String m_infix;
    private String m_suffix;
    private boolean m_caseSensitive;
    private boolean m_includeDirs = false;
  
    public FilesEnumeratorFilter(String prefix, String infix, String suffix, boolean isCaseSensitive, boolean isIncludeDirs) {
        m_infix = infix;
        m_prefix = prefix;
        m_suffix = suffix;
        m_caseSensitive = isCaseSensitive;
        m_includeDirs = isIncludeDirs;
    }
  
    /**
     * With case sensitivity off, the name and the patterns are lower-cased; the patterns are
     * lowered in the fields themselves, so later calls see them already lowered. Example: with
     * prefix 'log', suffix '.TXT' and case-insensitive matching, 'Report.txt' fails the prefix and
     * passes the suffix.
     */
    public boolean accept(File dir, String name) {
        if (m_includeDirs) {
            // Directories are accepted before any pattern test, so their names need not match.
            if (new File(new StringBuffer().append(dir.toString()).append("/").append(name).toString()).isDirectory()) {
                return true;
            }
        }
        
        if (!m_caseSensitive) {
            name = EnhancedString.lower(name);
        }

        if (m_prefix != null) {
            if (!m_caseSensitive) {
                m_prefix = EnhancedString.lower(m_prefix);
            }
            if (name.startsWith(m_prefix)) {
                return true;
            }
        }
        
        if (m_suffix != null) {
            if (!m_caseSensitive) {
                m_suffix = EnhancedString.lower(m_suffix);
            }
            if (name.endsWith(m_suffix)) {
                return true;
            }
        }
        
        if (m_infix != null) {
            if (!m_caseSensitive) {
                m_infix = EnhancedString.lower(m_infix);
            }
            if (name.indexOf(m_infix) != -1) {
                return true;
            }
        }

        return false;
    }
}
