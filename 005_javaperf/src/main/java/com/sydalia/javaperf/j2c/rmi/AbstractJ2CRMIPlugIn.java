package com.sydalia.javaperf.j2c.rmi;

/**
 * Base class of the RMI plug-in implementations; it gives them access to the package-private
 * constructor of J2CRMIPlugIn.
 */
public abstract class AbstractJ2CRMIPlugIn extends J2CRMIPlugIn {
    /**
     * Protected, so subclasses in other packages can reach J2CRMIPlugIn's package-private
     * constructor.
     */
    protected AbstractJ2CRMIPlugIn() {
    }
}
