/*
 * Registers one ClassLoaderInstrumenter as a system class instrumenter when the launcher
 * initialises this plug-in.
 */
package com.sydalia.javaperf.launcher.plugin;

import com.sydalia.javaperf.instrument.Instrumenter;
import com.sydalia.javaperf.launcher.AbstractLauncherPlugIn;

public class LauncherPlugIn extends AbstractLauncherPlugIn {

    protected void initialize() throws Exception {
        Instrumenter.addSystemClassInstrumenter(new ClassLoaderInstrumenter());
    }
    
}
