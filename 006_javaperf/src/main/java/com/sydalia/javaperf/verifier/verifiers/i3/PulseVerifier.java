/*
 * Checks that the Pulse service, reported as Alerts, answers a ping through I3DriverAdapter. A
 * null response gives ALERTS002, a rejected error code gives ALERTS003, and any exception gives
 * ALERTS001. The finally block always passes the outcome to messageContext.setResult.
 */
package com.sydalia.javaperf.verifier.verifiers.i3;

import com.sydalia.javaperf.util.xml.xpath.XPathHelper;
import com.sydalia.javaperf.verifier.VerifierException;
import com.sydalia.javaperf.verifier.diagnostics.ErrorMessage;
import com.sydalia.javaperf.verifier.diagnostics.TraceMessage;

import java.util.Iterator;

import org.w3c.dom.Node;

public class PulseVerifier extends AbstractI3Verifier
{
  public boolean verify()
    throws VerifierException
  {
    try {
      I3DriverAdapter i3DriverAdapter = getI3DriverAdapter(this.messageContext);
      i3DriverAdapter.queryPulse();
      XPathHelper xpathHelper = XPathHelper.getInstance();

      Node rowsets = i3DriverAdapter.getResultNode();
      if (rowsets == null)
      {
        ErrorMessage error = new ErrorMessage("ALERTS002");
        error.put("rowsets", "null");
        this.messageContext.add(error);
        this.result = false;
        return this.result;
      }

      // Each expression is true when some error element has a code other than the one it names.
      // With one error element, codes 2010, 2002 and 0 pass and any other code, say 9, gives
      // ALERTS003; a response with no error element passes.
      if ((xpathHelper.evaluateAsBoolean(rowsets, "rowsets/rowset/error[string(code) != '2010']")) && (xpathHelper.evaluateAsBoolean(rowsets, "rowsets/rowset/error[string(code) != '2002']")) && (xpathHelper.evaluateAsBoolean(rowsets, "rowsets/rowset/error[string(code) != '0']")))
      {
        ErrorMessage error = new ErrorMessage("ALERTS003");
        error.put("Error #", xpathHelper.evaluateAsString(rowsets, "string(rowsets/rowset/error/code)"));
        error.put("Error Description", xpathHelper.evaluateAsString(rowsets, "string(rowsets/rowset/error/description)"));
        this.messageContext.add(error);
        this.result = false;
        return this.result;
      }

      Iterator irow = xpathHelper.query(rowsets, "rowsets/rowset/row");
      while (irow.hasNext())
      {
        Node row = (Node)irow.next();
      }

      this.result = true;

      this.messageContext.add(new TraceMessage("Alerts is accessible"));
    }
    catch (Throwable t)
    {
      ErrorMessage error = new ErrorMessage("ALERTS001");
      error.putStackTrace("stacktrace", t);
      this.messageContext.add(error);
      this.result = false;
    } finally {
      this.messageContext.setResult(this.result);
    }
    return this.result;
  }
}
