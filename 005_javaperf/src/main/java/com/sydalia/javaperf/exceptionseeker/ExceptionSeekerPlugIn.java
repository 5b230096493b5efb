/*
 * Fetches the shared exception-seeker plug-in from PlugInManager by a fully qualified class name
 * and casts it to this type. The package-private constructor keeps direct subclasses inside this
 * package.
 */
package com.sydalia.javaperf.exceptionseeker;

import com.sydalia.javaperf.plugin.AbstractPlugIn;
import com.sydalia.javaperf.plugin.PlugInManager;

public abstract class ExceptionSeekerPlugIn extends AbstractPlugIn {

    public static ExceptionSeekerPlugIn getInstance() {
        return (ExceptionSeekerPlugIn) PlugInManager.getInstance()
                .getPlugIn(
                        "com.sydalia.javaperf.exceptionseeker.plugin.ExceptionSeekerPlugIn");
    }

    /**
     * Constructs the ExceptionSeekerPlugIn.
     */
    ExceptionSeekerPlugIn() {
    }

}
