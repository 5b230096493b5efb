package com.sydalia.javaperf.verifier.diagnostics;

import com.sydalia.javaperf.verifier.VerifierContext;

/**
 * Returns a SimpleEngine when no diagnostic mode is set, null otherwise.
 * The returned engine has no VerifierContext set.
 */

public class DiagnosticsFactory
{
    /**
     * Unlike DEFactory, this returns an engine only when no mode is set, and never sets its
     * context.
     */
    public static DiagnosticEngine getDiagnosticEngine(VerifierContext vCntx)
    {
        DiagnosticEngine de = null;
        String diagMode = (String)vCntx.get("diagnostic-mode");
        if (diagMode == null)
        {
            de = new com.sydalia.javaperf.verifier.diagnostics.SimpleEngine();
        }
        return de;
    }
}
