package com.sydalia.javaperf.admin;

/**
 * Base class of the application server admin plug-in implementations.
 */
public abstract class AbstractAdminPlugIn extends AdminPlugIn {
    /**
     * Protected, so subclasses in other packages can reach AdminPlugIn's package-private
     * constructor.
     */
    protected AbstractAdminPlugIn() {
    }
}
