package com.sydalia.javaperf.j2c.infra.utils;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class InfraUtils {
    // Maps a command name (first argument) to the command that handles it
    private static final Map commandProcessors;

    // Set when the requested command could not be run
    private boolean failed;

    static {
        Map tmp = new HashMap();
        tmp.put(SetRegistryValueCommand.MSG_SET_REGISTRY_VALUE, new SetRegistryValueCommand());
        tmp.put(InstallClusterInstance.MSG_INSTALL_CLUSTER_INSTANCE, new InstallClusterInstance());
        // Wrapped unmodifiable so the shared static table cannot change after class
        // initialization. Lookups match the exact, case-sensitive command name.
        commandProcessors = Collections.unmodifiableMap(tmp);
    }

    public static void main(String[] args) throws Exception {
        InfraUtils utils = new InfraUtils();
        utils.execute(args);
        if (utils.failed) {
            System.exit(1);
        }
    }

    public void usage(String message) {
        if (message != null) {
            System.err.println("\n" + message);
        }
    }

    /**
     * Execution continues even with fewer than two arguments. With none at all, args[0] throws
     * outside the try and escapes from main.
     */
    protected void execute(String[] args) throws IOException {
        if (args.length < 2) {
            usage(null);
        }
        String command = args[0];
        // Example: args {"setRegistryValue","a","b"} gives commandArgs {"a","b"}.
        int numRemainingArgs = args.length - 1;
        String commandArgs[] = new String[numRemainingArgs];
        System.arraycopy(args, 1, commandArgs, 0, numRemainingArgs);
        for (int i = 0; i < commandArgs.length; i++) {
            System.out.println("INFO: commandArgs " + i + " \"" + commandArgs[i] + "\"");
        }
        // Any failure, including an unknown command name, is printed here and not rethrown; main
        // then exits with a failure status.
        try {
            InfraUtilsCommand commandProcessor = (InfraUtilsCommand) commandProcessors.get(command);
            if (commandProcessor == null) {
                throw new Exception("Unrecognized request ID.");
            }
            commandProcessor.execute(commandArgs);
        } catch (Throwable t) {
            failed = true;
            t.printStackTrace();
            System.err.println(t.getMessage());
        }
    }
}
