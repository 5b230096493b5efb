package com.sydalia.javaperf.admin.plugin;

/**
 * Abstract base class for an InstroScope application server admin plugin
 * implementation.  Derivitive implementations must implement the
 * interface methods in this class.
 */
public abstract class AbstractAdminJ2CPlugIn extends AdminJ2CPlugIn
{
    /**
     * Package-private parent constructor means subclasses must sit in this package or extend this
     * class.
     */
    protected AbstractAdminJ2CPlugIn()
    {
    }
}
