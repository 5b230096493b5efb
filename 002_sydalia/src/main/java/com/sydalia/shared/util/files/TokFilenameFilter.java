/*
 * Accepts a file name when it starts with the stored prefix (an empty prefix matches any start)
 * and ends with the stored suffix; unless matching is case-sensitive, both sides first pass
 * through EnhancedString.lower, the prefix and suffix once at construction and the name on each
 * call.
 */
package com.sydalia.shared.util.files;

import com.sydalia.shared.util.string.EnhancedString;

import java.io.File;
import java.io.FilenameFilter;

class TokFilenameFilter implements FilenameFilter {
    private String starter;
    private String ender;
    private boolean isCaseSensitive;
    
    /**
     * Always ignores case.
     */
    public TokFilenameFilter(String _starter, String _ender) {
        
        this.starter = EnhancedString.lower(_starter);
        this.ender = EnhancedString.lower(_ender);
        this.isCaseSensitive = false;
    }

    public TokFilenameFilter(String _starter, String _ender, boolean _isCaseSensitive) {
        
        this.starter = _isCaseSensitive ? _starter : EnhancedString.lower(_starter);
        this.ender = _isCaseSensitive ? _ender : EnhancedString.lower(_ender);
        this.isCaseSensitive = _isCaseSensitive;
    }

    public boolean accept(File dir, String name) {
        String lowerName = null;

        // When case is ignored, the prefix and suffix were lowered by the constructor.
        if (!this.isCaseSensitive)
            lowerName = EnhancedString.lower(name);
        else
            lowerName = name;
        
        // With prefix "" and suffix ".dat", "a.dat" is accepted and "a.dat.bak" is not.
        if ((this.starter.equals("") || lowerName.startsWith(this.starter)) && (lowerName.endsWith(this.ender)))
            return true;
        else
            return false;
    }
}
