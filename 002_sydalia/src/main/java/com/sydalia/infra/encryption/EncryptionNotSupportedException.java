/*
 * Turns an encryption failure into an exception whose type depends on the running JVM version.
 * Both public entry points go through verifySupported, which throws on every path, so callers can
 * treat the call as a throw.
 */
package com.sydalia.infra.encryption;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.jre.JreVersion;

public class EncryptionNotSupportedException extends InfraException
{
    /**
     * Private, so instances are only built inside verifySupported.
     */
    private EncryptionNotSupportedException(Throwable e, String message)
    {
	super(e, message);
    }

    public static void verifyPasswordSupported(Throwable e)
	throws PssInternalException
    {
	String message = "Use CLI to revert to XOR based encryption. See i3 installation guide document for more details.";
	verifySupported(e, message);
    }

    public static void verifyCommunicationSupported(Throwable e)
	throws PssInternalException
    {
	String message = "Use CLI to revert to XOR based communication encrpytion. Notice that you will need to manually copy infra/listener/etc/crypt folder from i3 FocalPoint server to this server after reverting to XOR based communication encrpytion. See i3 installation guide document for more details.";
	verifySupported(e, message);
    }

    private static void verifySupported(Throwable e, String message)
	throws PssInternalException
    {
	JreVersion version = new JreVersion();
	// On a JVM older than 1.4.2 the failure is reported as this type, with the detected version in
	// the text. Otherwise a generic InfraException wraps the cause.
	if (!version.is142OrHigher())
	{
	    StringBuffer errorDescription = new StringBuffer().
		append("AES encryption failed. This might have been caused due to enabling AES encryption on JVM version lower than 1.4.2. Current JVM version is (").
		append(version).append(").");
	    throw new EncryptionNotSupportedException(e, errorDescription.toString());
	}
	throw new InfraException(e, "error in encryption");
    }
}
