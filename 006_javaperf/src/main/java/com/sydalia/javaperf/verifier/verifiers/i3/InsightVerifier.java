/*
 * Checks that the Insight service answers a ping through I3DriverAdapter. A missing response gives
 * INSGT002, an error code outside the accepted ones gives INSGT003, and any exception gives
 * INSGT001. The finally block always passes the outcome to messageContext.setResult.
 */
package com.sydalia.javaperf.verifier.verifiers.i3;

import com.sydalia.javaperf.util.xml.xpath.XPathHelper;
import com.sydalia.javaperf.verifier.VerifierException;
import com.sydalia.javaperf.verifier.diagnostics.ErrorMessage;
import com.sydalia.javaperf.verifier.diagnostics.TraceMessage;

import java.util.Iterator;

import org.w3c.dom.Node;

public class InsightVerifier extends AbstractI3Verifier
{
  public boolean verify()
    throws VerifierException
  {
    try
    {
      I3DriverAdapter i3DriverAdapter = getI3DriverAdapter(this.messageContext);
      i3DriverAdapter.queryInsight();
      XPathHelper xpathHelper = XPathHelper.getInstance();

      Node rowsets = i3DriverAdapter.getResultNode();
      if (rowsets == null)
      {
        ErrorMessage error = new ErrorMessage("INSGT002");
        error.put("rowsets", "null");
        this.messageContext.add(error);
        this.result = false;
        return this.result;
      }

      // Each expression is true when some error element has a code other than the one it names.
      // With a single error the check therefore fails only for codes outside 2010, 1005 and 0.
      // Code 1005 makes the second test false and passes, code 7 fails with INSGT003, and a
      // response with no error element passes.
      if ((xpathHelper.evaluateAsBoolean(rowsets, "rowsets/rowset/error[string(code) != '2010']")) && (xpathHelper.evaluateAsBoolean(rowsets, "rowsets/rowset/error[string(code) != '1005']")) && (xpathHelper.evaluateAsBoolean(rowsets, "rowsets/rowset/error[string(code) != '0']")))
      {
        ErrorMessage error = new ErrorMessage("INSGT003");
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

      this.messageContext.add(new TraceMessage("Insight is accessible"));
    }
    catch (Throwable t)
    {
      ErrorMessage error = new ErrorMessage("INSGT001");
      error.putStackTrace("stacktrace", t);
      this.messageContext.add(error);
      this.result = false;
    } finally {
      this.messageContext.setResult(this.result);
    }
    return this.result;
  }
}
