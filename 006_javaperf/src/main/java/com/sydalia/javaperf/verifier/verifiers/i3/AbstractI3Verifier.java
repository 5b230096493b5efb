/*
 * Common base for the I3 verifiers: getI3DriverAdapter builds a new I3DriverAdapter on each call,
 * from the inherited verifierContext and the given message context.
 */
package com.sydalia.javaperf.verifier.verifiers.i3;

import com.sydalia.javaperf.verifier.AbstractVerifier;
import com.sydalia.javaperf.verifier.diagnostics.MessageContext;

abstract class AbstractI3Verifier extends AbstractVerifier
{
  protected AbstractI3Verifier() {
  }

  protected I3DriverAdapter getI3DriverAdapter(MessageContext messageContext)
    throws Exception
  {
    return new I3DriverAdapter(verifierContext, messageContext);
  }
}
