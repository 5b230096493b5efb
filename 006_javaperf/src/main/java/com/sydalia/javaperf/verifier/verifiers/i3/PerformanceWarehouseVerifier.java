/*
 * Checks that the Performance Warehouse answers by running the adapter's queryPWH request and
 * inspecting the returned document. A null response gives PW002 and any exception gives PW001, and
 * the finally block always passes the outcome to messageContext.setResult.
 */
package com.sydalia.javaperf.verifier.verifiers.i3;

import com.sydalia.javaperf.util.xml.xpath.XPathHelper;
import com.sydalia.javaperf.verifier.VerifierException;
import com.sydalia.javaperf.verifier.diagnostics.ErrorMessage;
import com.sydalia.javaperf.verifier.diagnostics.TraceMessage;

import org.w3c.dom.Node;

public class PerformanceWarehouseVerifier extends AbstractI3Verifier
{
  public boolean verify()
    throws VerifierException
  {
    try
    {
      I3DriverAdapter i3DriverAdapter = getI3DriverAdapter(this.messageContext);
      i3DriverAdapter.queryPWH();
      XPathHelper xpathHelper = XPathHelper.getInstance();

      Node rowsets = i3DriverAdapter.getResultNode();
      if (rowsets == null)
      {
        ErrorMessage error = new ErrorMessage("PW002");
        error.put("rowsets", "null");
        this.messageContext.add(error);
        this.result = false;
        return this.result;
      }

      // Success needs the root element to be rowsets with connection-pool set to 'pw'; any other
      // root or pool value gives PW003, and error elements are not examined here.
      if (!xpathHelper.evaluateAsBoolean(rowsets, "rowsets[@connection-pool = 'pw']"))
      {
        ErrorMessage error = new ErrorMessage("PW003");
        this.messageContext.add(error);
        this.result = false;
        return this.result;
      }

      this.result = true;

      this.messageContext.add(new TraceMessage("Performance Warehouse is accessible"));
    }
    catch (Throwable t) {
      ErrorMessage error = new ErrorMessage("PW001");
      error.putStackTrace("stacktrace", t);
      this.messageContext.add(error);
      this.result = false;
    } finally {
      this.messageContext.setResult(this.result);
    }
    return this.result;
  }
}
