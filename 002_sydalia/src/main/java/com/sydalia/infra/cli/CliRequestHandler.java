/*
 * Serves a CLI request that arrives as a map of string entries. Entries whose names start with
 * "cli-" become command-line style arguments, the CLI script runs in its in-I3FP mode, and any
 * output it gives for automatic runs is written to the output stream.
 */
package com.sydalia.infra.cli;

import com.sydalia.infra.actionitem.core.ActionItemScriptServerClass;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.OutputStream;
import java.util.LinkedList;
import java.util.Map;

public class CliRequestHandler extends ActionItemScriptServerClass {
    public static final String SERVICE_ID = "in-cli-handler";
    public static final String CLI_ARGUMENT = "cli-";
    public static final String CLI_PARAMETER_DYNAMIC =
        "cli-dynamic-parameter-to-replace";

    protected void doWork(Map<String, String> input, OutputStream out)
        throws PssInternalException {
        String[] arguments = getArguments(input);
        CliScript script = new CliScript(arguments);

        // When present, the value must be a decimal integer, or Integer.parseInt throws
        // NumberFormatException.
        String user = input.get("login-user-id");
        if (user != null) {
            script.setUserIdForAuthenticationBypass(
            Integer.parseInt(user));
        }

        // true marks an in-I3FP run: the start and done screen messages are skipped, and a failure
        // is logged before it is rethrown.
        script.doWork(true);
        String outputForAutomaticRun = script.getOutputForAutomaticRun();

        // A null result means nothing is written or flushed.
        if (outputForAutomaticRun != null) {
            try {
                out.write(new EnhancedString(outputForAutomaticRun).getBytes());
                out.flush();
            } catch (Exception e) {
                // Write or flush failures are wrapped in InfraException, with the cause kept.
                throw new InfraException(e, "error writing CLI result");
            }
        }
    }

    /**
     * Turns the "cli-" prefixed request entries into CLI arguments.
     */
    private String[] getArguments(Map<String, String> hashtable) {
        // Example: {"cli-action"="export", "other"="x"} gives ["-action", "export",
        // "-internal-action-items-auto-mode", "true"]. Entries without the prefix are dropped, and
        // argument pairs follow the map's key iteration order.
        LinkedList<String> arguments = new LinkedList<String>();
        for (String argumentName : hashtable.keySet()) {
            if (argumentName.startsWith(CLI_ARGUMENT)) {
                String value = hashtable.get(argumentName);

                // indexOf finds the dynamic marker anywhere in the name, so each such entry maps
                // to -parameter and several may appear.
                if (argumentName.indexOf(CLI_PARAMETER_DYNAMIC) != -1) {
                    //a dynamic parameter becomes a normal -parameter argument
                    argumentName = "parameter";
                } else {
                    //"cli-NAME" becomes -NAME
                    argumentName = argumentName.substring(CLI_ARGUMENT.length());
                }

                arguments.add("-" + argumentName);
                arguments.add(value);
            }
        }

        // This pair is always appended after all request entries.
        arguments.add("-internal-action-items-auto-mode");
        arguments.add("true");

        return arguments.toArray(new String[0]);
    }

}
