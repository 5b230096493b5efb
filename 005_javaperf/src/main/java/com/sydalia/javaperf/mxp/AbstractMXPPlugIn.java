package com.sydalia.javaperf.mxp;

/**
 * Base class for MXP plug-in implementations.
 */
public abstract class AbstractMXPPlugIn extends MXPTopLevelPlugIn
{
    /**
     * Subclasses get a no-argument constructor because MXPTopLevelPlugIn's constructor is
     * protected.
     */
    protected AbstractMXPPlugIn()
    {}
}
