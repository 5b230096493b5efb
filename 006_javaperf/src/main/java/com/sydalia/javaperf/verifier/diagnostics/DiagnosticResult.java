package com.sydalia.javaperf.verifier.diagnostics;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * DiagnosticResult represents the result of running the DiagnosticEngine
 * against the current context, typically the MessageContext bearing various
 * verifier results plus the Diagnostics and Errors instances. This object
 * represents the outcome of the process. The data in the DiagnosticResult
 * is, in general, available for further processing.
 * 
 * @see DiagnosticEngine
 * @see MessageContext
 * @see VerifierContext
 * @see Diagnostics
 */

public class DiagnosticResult
{
    /**
     * The setters store the given references without copying, so the engine's own list and map are
     * shared with this result.
     */
    public void setResult(boolean result)
    {
        this.result = result;
    }

    public void setDiagCodes(ArrayList diagCodes)
    {
        this.diagCodes = diagCodes;
    }

    public void setErrorCodes(ArrayList errorCodes)
    {
        this.errorCodes = errorCodes;
    }

    public void setVerifierResults(HashMap verifierResults)
    {
        this.verifierResults = verifierResults;
    }

    /**
     * Returns the overall result as a boolean.
     * 
     */

    public boolean getResult()
    {
        return result;
    }

    /**
     * Returns the set of symptoms matched by Diagnostics as an <code>ArrayList</code>
     * of <code>DiagnosticElement</code> objects.
     * 
     * @see DiagnosticElement
     * @see Diagnostics
     */

    public ArrayList getDiagCodes()
    {
        // Holds DiagnosticElement objects rather than code strings, despite the name.
        return diagCodes;
    }

    /**
     * Returns the distinct error ids found in the messages of all verifiers,
     * as an <code>ArrayList</code> of <code>String</code> objects.
     * 
     * @see MessageContext
     */

    public ArrayList getErrorCodes()
    {
        return errorCodes;
    }

    /**
     * Returns the outcome of processing each verifier, as a HashMap, with the
     * verifier id as key and the result (true or false) as value.
     * 
     */

    public HashMap getVerifierResults()
    {
        return verifierResults;
    }

    private boolean result;
    private ArrayList diagCodes;
    private ArrayList errorCodes;
    private HashMap verifierResults;

}
