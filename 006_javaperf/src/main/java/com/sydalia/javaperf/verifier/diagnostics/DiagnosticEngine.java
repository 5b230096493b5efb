package com.sydalia.javaperf.verifier.diagnostics;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.verifier.VerifierContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The DiagnosticEngine is responsible for returning a DiagnosticResult, given
 * a certain MessageContext. A suitable subclass of DiagnosticEngine is
 * instantiated by the DEFactory depending on the current context.
 * 
 * @see DEFactory
 * @see DiagnosticResult
 * @see VerifierContext
 * @see MessageContext
 * @see Message
 */

public abstract class DiagnosticEngine
{

    /**
     * Constructs a DiagnosticEngine
     */

    public DiagnosticEngine()
    {
        // The total starts true and is ANDed with each verifier result, so an engine with no
        // reported contexts reports success.
        totalResult = true;
        verifierResults = new HashMap();
        errorCodes = new ArrayList();
    }

    /**
     * Returns a <code>DiagnosticResult</code> by processing the current
     * <code>MessageContext</code>.
     * 
     * @throws Exception
     * @see DiagnosticResult
     * @see MessageContext
     */
    public abstract DiagnosticResult process() throws Exception;

    /**
     * Sets the <code>VerifierContext</code> of this
     * <code>DiagnosticEngine</code>. This VerifierContext may be accessed
     * by any subclass of DiagnosticEngine.
     * 
     * @see VerifierContext
     */

    public void setVerifierContext(VerifierContext verifierContext)
    {
        this.verifierContext = verifierContext;
    }

    /**
     * Records this verifier's result by id; a later context with the same id replaces the map
     * entry, but its false result stays in the total.
     */
    protected boolean computeTotal(MessageContext mCtx)
    {
        boolean result = mCtx.getResult();
        verifierResults.put(mCtx.getVerifierId(), Boolean.valueOf(result));
        totalResult = totalResult && result;
        return totalResult;
    }

    protected void reportResults()
    {
        // The initial verifier is reported first and skipped in the loop, so its error codes lead
        // the list and are not counted twice.
        MessageContext initialMC = verifierContext.getMessageContext("initial_verifier");
        reportResult(initialMC);
        Iterator iter = verifierContext.getMessageContextIter();
        while (iter != null && iter.hasNext())
        {
            MessageContext mCntx = (MessageContext)iter.next();
            // Assumes every stored context has a non-null verifier id.
            if (mCntx.getVerifierId().equals("initial_verifier"))
            {
                continue;
            }
            reportResult(mCntx);
        }
    }

    /**
     * Needs errors set before it runs; both process() methods load it from the context first.
     */
    private void reportResult(MessageContext mCntx)
    {
        computeTotal(mCntx);

        Message[] messages = (Message[])mCntx.toArray(new Message[0]);
        for (int i = 0; i < messages.length; i++)
        {
            String errorId = (String)messages[i].get("errorId");
            if (errorId != null)
            {
                // The custom message is overwritten with the looked-up text, which is null when
                // the id is unknown.
                messages[i].setCustomMessage(errors.getErrorMessage(errorId));
                // Keeps errorCodes free of duplicates while preserving first-seen order.
                if (!errorCodes.contains(errorId))
                {
                    errorCodes.add(errorId);
                }
            }
        }
    }

    protected VerifierContext verifierContext;
    protected boolean totalResult;
    protected HashMap verifierResults;
    protected ArrayList errorCodes;
    protected Errors errors;
    protected String lineSeparator = BootstrapProperties.getInstance().getProperty("line.separator");
}
