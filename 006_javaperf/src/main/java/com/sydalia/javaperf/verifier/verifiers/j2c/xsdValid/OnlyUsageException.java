/*
 * Checked exception with no members, declared by the XSDVerifier constructor.
 */
package com.sydalia.javaperf.verifier.verifiers.j2c.xsdValid;

@SuppressWarnings("serial")
public class OnlyUsageException extends Exception
{

}
