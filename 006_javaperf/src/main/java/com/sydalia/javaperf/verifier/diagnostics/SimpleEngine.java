package com.sydalia.javaperf.verifier.diagnostics;

/**
 * The SimpleEngine is responsible for returning a DiagnosticResult, given a
 * certain MessageContext. It differs from the RulesEngine in that it does not
 * do a rules based diagnosis, instead, it just returns a set of errors
 * occurred, if any.
 * 
 * @see DiagnosticResult
 * @see DiagnosticEngine
 * @see MessageContext
 * @see RulesEngine
 */

public class SimpleEngine extends DiagnosticEngine
{

    /**
     * Returns a DiagnosticResult by simply inspecting the current
     * MessageContext (and all stored contexts) for any errors.
     * 
     * @see MessageContext
     */

    public DiagnosticResult process() throws Exception
    {
        DiagnosticResult result = new DiagnosticResult();
        // No diagnostics are loaded, so the diagnostic codes in the result stay null.
        errors = (Errors)verifierContext.get("errors");
        reportResults();
        result.setErrorCodes(errorCodes);
        result.setResult(totalResult);
        result.setVerifierResults(verifierResults);

        return result;
    }

}
