package com.sydalia.javaperf.verifier;

/**
 * A verifier could not be created, configured or run.
 */
public class VerifierException extends Exception
{
    public VerifierException(String message)
    {
        super(message);
    }

    public VerifierException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
