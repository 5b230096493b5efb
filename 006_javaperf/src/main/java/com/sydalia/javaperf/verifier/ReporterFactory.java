/*
 * Chooses the Reporter named by the context's "output-mode" entry, which must be exactly
 * "Console", "I3" or "File"; any other value, or no value, returns null. If the log file cannot be
 * opened in File mode, a ConsoleReporter is returned instead and the failure is printed through it
 * as a VER001 message.
 */
package com.sydalia.javaperf.verifier;

import com.sydalia.javaperf.verifier.diagnostics.ErrorMessage;

public class ReporterFactory {

    public static Reporter getReporter(VerifierContext vCntx) {
        Reporter reporter = null;
        String outputMode = (String)vCntx.get("output-mode");
        if ("Console".equals(outputMode)) {
            reporter = new ConsoleReporter(vCntx);
        }
        if ("I3".equals(outputMode)) {
            reporter = new I3Reporter(vCntx);
        } else if ("File".equals(outputMode)) {
            try {
                reporter = new FileReporter(vCntx, vCntx.getLogFile());
            } catch (Exception e) {
                reporter = new ConsoleReporter(vCntx);
                ErrorMessage error = new ErrorMessage("VER001");
                error.setCustomMessage("Unable to create log file, using Console: " + e.getMessage());
                error.putStackTrace("ReporterStackTrace", e);
                reporter.println(error.dump());
            }
        }

        return reporter;
    }
}
