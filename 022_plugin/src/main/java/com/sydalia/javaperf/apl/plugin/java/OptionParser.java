package com.sydalia.javaperf.apl.plugin.java;

import com.sydalia.javaperf.apl.plugin.command.ArgumentCursor;

/**
 * Reads one option from the cursor. On success it consumes that option's arguments.
 */
public interface OptionParser {
    
    
    /**
     * Parses an option.
     * 
     * @param argumentCursor
     *          the argument cursor; assumed not null.
     * @return
     *          the option or null if no option could be parsed.
     */
    public Option parseOption(ArgumentCursor argumentCursor);
    
}
