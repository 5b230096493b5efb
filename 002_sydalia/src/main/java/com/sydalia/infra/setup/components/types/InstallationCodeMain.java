/*
 * Installation code for the main installation, given a fixed code string and not always connected
 * to an instance.
 */
package com.sydalia.infra.setup.components.types;

import com.sydalia.infra.setup.core.types.InstallationCode;

public class InstallationCodeMain extends InstallationCode {
    public InstallationCodeMain() {
        super("MN");
    }

    @Override
    public boolean isAlwaysConnectedToInstance() {
        return false;
    }
}
