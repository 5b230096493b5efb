/*
 * Abstract base that adds nothing to LauncherPlugIn beyond a protected no-argument constructor.
 */
package com.sydalia.javaperf.launcher;

public abstract class AbstractLauncherPlugIn extends LauncherPlugIn {

    /*
     ******************************************************
     * Constructor
     ******************************************************
     */

    /**
     * Create a new instance
     */
    protected AbstractLauncherPlugIn() {
        super();
    }
    
}
