/*
 * Defines the installation code STCOL for the storage collector and reports it as not always
 * connected to an instance.
 */
package com.sydalia.storage.setup.components.types;

import com.sydalia.infra.setup.core.types.InstallationCode;

public class InstallationCodeStorageCollector extends InstallationCode {
    public InstallationCodeStorageCollector() {
        super("STCOL");
    }

    @Override
    public boolean isAlwaysConnectedToInstance() {
        return false;
    }

}
