/*
 * Reporter that writes to the standard error stream, using the given verifier context.
 */
package com.sydalia.javaperf.verifier;

/**
 * ConsoleReporter
 */
public class ConsoleReporter extends BaseReporter
{

    public ConsoleReporter(VerifierContext vCntx)
    {
        super(System.err, vCntx); // OutputStream == System.err
    }

}
