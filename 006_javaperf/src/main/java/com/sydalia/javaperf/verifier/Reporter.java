package com.sydalia.javaperf.verifier;

import com.sydalia.javaperf.verifier.diagnostics.DiagnosticResult;

/**
 * Reporters are chosen through ReporterFactory by output mode.
 */
public interface Reporter {
    /**
     * This method is responsible for generating the report based
     * on the results from the DiagnosticEngine.
     *
     * @param results DiagnosticResult
     * @throws Exception if the report cannot be written
     */
    public void reportResults(DiagnosticResult results) throws Exception;

    public void printBanner();

    /**
     * Prints a String then a line feed
     *
     * @param message - The message to print
     */
    public void println(String message);
}
