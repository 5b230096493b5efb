/*
 * Stores one string value at a registry path through QuickRegistry.setValue. It takes two
 * arguments: the path, then the value.
 */
package com.sydalia.javaperf.j2c.infra.utils;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;

public class SetRegistryValueCommand implements InfraUtilsCommand {
    public static final String MSG_SET_REGISTRY_VALUE = "setRegistryValue";

    public void execute(String[] commandArgs) throws Exception {
        if (commandArgs.length != 2) {
            usage();
        }
        String registryPath = commandArgs[0];
        String value = commandArgs[1];
        try {
            QuickRegistry.setValue(registryPath, value);
        } catch (PssInternalException e) {
            e.printStackTrace();
            throw e;
        }

    }

    private void usage() {
    }
}
