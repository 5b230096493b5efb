package com.sydalia.javaperf.apl.plugin.java;

import com.sydalia.javaperf.apl.plugin.command.Path;

/**
 * An option whose value is a path.
 */
public interface PathOption
    extends Option {

    
    /**
     * Answers the path specified by this classpath option.
     * 
     * @return
     *          the path specified by this classpath option; not null.
     */
    public Path getPath();
    
    
    /**
     * Sets the path specified by this classpath option.
     * 
     * @param path
     *          the path to set or null to clear it.
     */
    public void setPath(Path path);

}
