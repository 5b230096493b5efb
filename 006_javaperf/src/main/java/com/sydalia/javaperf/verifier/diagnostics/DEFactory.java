package com.sydalia.javaperf.verifier.diagnostics;

import com.sydalia.javaperf.verifier.VerifierContext;

/**
 * DEFactory returns an appropriate instance of any class implementing
 * DiagnosticEngine based on the current context.
 */

public class DEFactory
{

    /**
     * getDiagnosticEngine() returns an instance of <code>DiagnosticEngine</code>
     *
     * @param vCntx
     *             the <code>VerifierContext</code>.
     */

    public static DiagnosticEngine getDiagnosticEngine(VerifierContext vCntx)
    {
        // The mode is read from the context under "diagnostic-mode"; any value other than "Simple"
        // or "Rules", including a missing one, yields null.
        String diagMode = (String)vCntx.get("diagnostic-mode");
        DiagnosticEngine de = null;
        if ("Simple".equals(diagMode))
        {
            de = new SimpleEngine();
        }
        else if ("Rules".equals(diagMode))
        {
            de = new RulesEngine();
        }
        // Only a created engine gets the context, so callers must check for null before calling
        // process().
        if (de != null)
        {
            de.setVerifierContext(vCntx);
        }
        return de;
    }
}
