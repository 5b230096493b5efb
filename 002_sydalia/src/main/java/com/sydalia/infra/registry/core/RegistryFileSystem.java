package com.sydalia.infra.registry.core;

import com.sydalia.shared.util.locking.SafeFile;

/**
 * An operation of the registry on its files: a registry path names folders, and an .xml file
 * whose elements continue the path.
 */
public abstract class RegistryFileSystem {

    /** The request that the operation carries out. */
    protected RegistryRequest m_registryReq;

    /**
     * Subclasses reach the request through the protected field.
     */
    public RegistryFileSystem(RegistryRequest regReq) {
        m_registryReq = regReq;
    }

    /**
     * Operations test paths through these two, so an override changes how every operation tells
     * files from folders.
     */
    protected boolean isFile(SafeFile file) {
        return file.isFile();
    }

    protected boolean isDir(SafeFile file) {
        return file.isDirectory();
    }
}
