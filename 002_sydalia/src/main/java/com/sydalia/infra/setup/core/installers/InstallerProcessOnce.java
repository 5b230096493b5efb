package com.sydalia.infra.setup.core.installers;

import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * An installer that runs once for a setup process however many components ask for it: two such
 * installers of the same class and process are equal, and Installers keeps only the first.
 */
public abstract class InstallerProcessOnce extends InstallerProcess {

    public InstallerProcessOnce(SetupProcess process) throws PssInternalException {
        super(process);
    }

    /**
     * Such installers keep no data of their own, so by default nothing is deleted on uninstall.
     */
    protected void doDelete() throws PssInternalException {
    }

    public boolean equals(Object other) {
        // The exact class must match, so a subclass instance is never equal to its parent's. The
        // process is compared by identity.
        return other != null && other.getClass() == getClass()
                && ((InstallerProcessOnce) other).getSetupProcess() == getSetupProcess();
    }

    public int hashCode() {
        // Hashes by class alone, which agrees with equals; installers of one class for different
        // processes share a hash but stay unequal.
        return getClass().hashCode();
    }
}
