/*
 * Installation code for the BA component, given a fixed code string and not always connected to an
 * instance.
 */
package com.sydalia.infra.setup.components.types;

import com.sydalia.infra.setup.core.types.InstallationCode;

public class InstallationCodeBa extends InstallationCode {
    public InstallationCodeBa() {
        super("INBA");
    }

    @Override
    public boolean isAlwaysConnectedToInstance() {
        return false;
    }
}
