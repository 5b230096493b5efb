package com.sydalia.javaperf.verifier.diagnostics;

import java.util.ArrayList;

/**
 * MessageContext holds an ArrayList of parameterizable messages, be they Error
 * messages, Trace messages or any other kind. A MessageContext can be held by a
 * VerifierContext instance for later retrieval and processing. Each
 * MessageContext is associated with an appropriate Verifier. This "owner"
 * association is the only relationship that the context has with a Verifier,
 * directly. A MessageContext does not do any processing on the "owner" verifier
 * or its messages.
 * 
 * @see VerifierContext
 */

public class MessageContext extends ArrayList
{

    public MessageContext(String verifierId)
    {
        // The result starts false until setResult is called, so an unset context counts as a
        // failure in the engine total.
        this.verifierId = verifierId;
    }

    public void setVerifierId(String verifierId)
    {
        this.verifierId = verifierId;
    }

    public String getVerifierId()
    {
        return this.verifierId;
    }

    public void setResult(boolean result)
    {
        this.result = result;
    }

    public boolean getResult()
    {
        return this.result;
    }

    private String verifierId;
    private boolean result;

}
