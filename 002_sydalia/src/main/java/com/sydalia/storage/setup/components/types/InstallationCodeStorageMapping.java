/*
 * Defines the installation code STMAP for storage mapping and reports it as always connected to an
 * instance.
 */
package com.sydalia.storage.setup.components.types;

import com.sydalia.infra.setup.core.types.InstallationCode;

public class InstallationCodeStorageMapping extends InstallationCode {
    public InstallationCodeStorageMapping() {
    super("STMAP");
}

    @Override
    public boolean isAlwaysConnectedToInstance() {
        return true;
    }
}
