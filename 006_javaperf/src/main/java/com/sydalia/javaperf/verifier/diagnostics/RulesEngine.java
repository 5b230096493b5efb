package com.sydalia.javaperf.verifier.diagnostics;

import java.util.ArrayList;

/**
 * The RulesEngine is responsible for returning a DiagnosticResult, given a
 * certain MessageContext.
 * 
 * @see DiagnosticResult
 * @see DiagnosticEngine
 * @see MessageContext
 */

public class RulesEngine extends DiagnosticEngine
{

    /**
     * Returns a DiagnosticResult by running the supplied VerifierContext (and
     * its Message Contexts) against a Diagnostics instance.
     * 
     * @see VerifierContext
     * @see MessageContext
     * @see Diagnostics
     * @see Symptom
     * @see Symptoms
     * @see DiagnosticElement
     * @see Errors
     */

    public DiagnosticResult process() throws Exception
    {
        DiagnosticResult result = new DiagnosticResult();
        // Both lookups are cast without checks; a missing "diagnostics" entry makes diagnose()
        // throw a NullPointerException.
        diagnostics = (Diagnostics)verifierContext.get("diagnostics");
        errors = (Errors)verifierContext.get("errors");
        // Must run before diagnose() because it fills errorCodes, which the rules are matched
        // against.
        reportResults();
        result.setErrorCodes(errorCodes);
        result.setResult(totalResult);
        result.setVerifierResults(verifierResults);
        ArrayList diagnosticElements = diagnose();
        result.setDiagCodes(diagnosticElements);
        return result;
    }

    private ArrayList diagnose()
    {
        ArrayList list = null;
        // Returns the matching DiagnosticElement objects, or an empty list when none match.
        return diagnostics.matches(errorCodes);
    }

    private Diagnostics diagnostics;

}
