/*
 * Installation code DNREM, reported as not always connected to an instance, in contrast with
 * DNCOL, which returns true.
 */
package com.sydalia.dotnet.setup.components.types;

import com.sydalia.infra.setup.core.types.InstallationCode;

public class InstallationCodeDotNetRemoteCollector extends InstallationCode {
    public InstallationCodeDotNetRemoteCollector() {
        super("DNREM");
    }

    @Override
    public boolean isAlwaysConnectedToInstance() {
        return false;
    }
}
