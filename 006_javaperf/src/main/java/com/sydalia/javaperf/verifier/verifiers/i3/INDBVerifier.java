/*
 * Checks that the JVM IDs known locally agree with the instance records stored in INDB. configure
 * builds the J2CUtils holding the local JVMs, so it has to run before verify. verifyWorker queries
 * INDB, rejects error responses, and copies the INDB ID, server name and monitored flag from each
 * row for this host onto the matching JVM. checkConfiguredJVMIDsAgainstINDB then compares
 * configuration state and host names for each JVM. verify turns any exception into INDB001 and
 * always hands the final result to the message context.
 */
package com.sydalia.javaperf.verifier.verifiers.i3;

import com.sydalia.javaperf.util.xml.xpath.XPathHelper;
import com.sydalia.javaperf.verifier.VerifierContext;
import com.sydalia.javaperf.verifier.VerifierException;
import com.sydalia.javaperf.verifier.diagnostics.ErrorMessage;
import com.sydalia.javaperf.verifier.diagnostics.TraceMessage;
import com.sydalia.javaperf.verifier.utils.J2CUtils;

import java.util.Iterator;

import org.w3c.dom.Node;

public class INDBVerifier extends AbstractI3Verifier
{
  public static final String INDB_HOST_NAME = "INDB_HOST_NAME";

  public static final String INCE_MONITORED = "INCE_MONITORED";
  private J2CUtils j2cUtils;

  /**
   * If configure was not called, j2cUtils is null and the resulting exception is reported here as
   * INDB001 with a false result.
   */
  public boolean verify()
    throws VerifierException
  {
    try
    {
      this.result = verifyWorker();
    }
    catch (Throwable t) {
      ErrorMessage error = new ErrorMessage("INDB001");
      error.putStackTrace("stacktrace", t);
      error.put("msg", "An unexpected error ocurred.");
      this.messageContext.add(error);
      this.result = false;
    } finally {
      this.messageContext.setResult(this.result);
    }
    return this.result;
  }

  private boolean verifyWorker()
    throws Exception
  {
    I3DriverAdapter i3DriverAdapter = getI3DriverAdapter(this.messageContext);
    i3DriverAdapter.queryINDB();
    XPathHelper xpathHelper = XPathHelper.getInstance();

    Node rowsets = i3DriverAdapter.getResultNode();
    if (rowsets == null) {
      ErrorMessage error = new ErrorMessage("INDB002");
      error.put("rowsets", "null");
      this.messageContext.add(error);
      this.result = false;
      return this.result;
    }

    // Any error element whose code is not '0' fails the check; only the text of the first error's
    // code and description is reported.
    if (xpathHelper.evaluateAsBoolean(rowsets, "boolean(rowsets/rowset/error[string(code) != '0'])")) {
      ErrorMessage error = new ErrorMessage("INDB003");
      error.put("Error #", xpathHelper.evaluateAsString(rowsets, "string(rowsets/rowset/error/code)"));
      error.put("Error Description", xpathHelper.evaluateAsString(rowsets, "string(rowsets/rowset/error/description)"));
      this.messageContext.add(error);
      this.result = false;
      return this.result;
    }

    // An empty hostname turns off host filtering, so rows from every server are applied to the
    // local JVMs.
    String localHostName = (String)this.verifierContext.get("hostname");
    if ((localHostName == null) || ("".equals(localHostName.trim()))) {
      this.messageContext.add(new TraceMessage("Unable to determine hostname, verifier may report erroneous errors for JVMIDs residing on a different host"));
      localHostName = "";
    }
    Iterator irow = xpathHelper.query(rowsets, "rowsets/rowset/row");
    while (irow.hasNext()) {
      Node row = (Node)irow.next();
      String indbID = xpathHelper.evaluateAsString(row, "string(INST_ID)");
      String jvmID = xpathHelper.evaluateAsString(row, "string(INST_NAME)");
      String serverName = xpathHelper.evaluateAsString(row, "string(SERV_NAME)");
      String monitored = xpathHelper.evaluateAsString(row, "string(MONITORED)");
      // A row is kept only when its SERV_NAME equals the local hostname ignoring case: with local
      // "node7", a row from "NODE7" is applied and one from "node8" is skipped. Full names are
      // compared here, not short names.
      if ((!serverName.equalsIgnoreCase(localHostName)) && (!"".equals(localHostName))) continue;
      // Attaches the row's INST_ID, SERV_NAME and MONITORED values to the JVM that j2cUtils
      // returns for INST_NAME; checkConfiguredJVMIDsAgainstINDB reads them back as INDB ID and
      // attributes.
      J2CUtils.JVM jvm = this.j2cUtils.getJVM(jvmID);
      jvm.setINDBID(indbID);
      jvm.setAttribute("INDB_HOST_NAME", serverName);
      jvm.setAttribute("INCE_MONITORED", monitored);
    }

    this.result = checkConfiguredJVMIDsAgainstINDB();
    if (this.result) this.messageContext.add(new TraceMessage("INDB is accessible"));

    return this.result; }

  /**
   * Returns the part before the first '.' (character code 46), or the whole name when there is
   * none: "node7.lan" gives "node7", "node7" stays "node7", and null gives null.
   */
  private String shortHostName(String host) {
    String result = null;

    if (host == null) {
      return null;
    }

    int idx = host.indexOf(46);
    if (idx >= 0)
      result = host.substring(0, idx);
    else {
      result = host;
    }

    return result;
  }

  /**
   * Checks only JVMs whose ID does not end in "_TEMPLATE" and whose INCE_MONITORED attribute is
   * exactly "T", skipping the rest. Every check runs for each JVM, so one JVM can produce several
   * errors and all mismatches are reported, not just the first.
   */
  private boolean checkConfiguredJVMIDsAgainstINDB() {
    boolean valid = true;

    Iterator ijvm = this.j2cUtils.getJVMs().iterator();
    while (ijvm.hasNext()) {
      J2CUtils.JVM jvm = (J2CUtils.JVM)ijvm.next();
      if (jvm.getJVMID().endsWith("_TEMPLATE")) continue;

      if (!"T".equals(jvm.getAttribute("INCE_MONITORED"))) {
        continue;
      }

      this.messageContext.add(new TraceMessage(jvm.getJVMID()));
      // INDB004 means the JVM is configured locally but no INDB row for this host gave it an ID;
      // INDB005 means INDB has an ID for it but it is not configured locally.
      if ((jvm.isConfigured()) && (jvm.getINDBID() == null)) {
        valid = false;
        ErrorMessage error = new ErrorMessage("INDB004");
        error.put("JVMID", jvm.getJVMID());
        error.put("INDB", jvm.getINDBID());
        this.messageContext.add(error);
      }
      else if ((!jvm.isConfigured()) && (jvm.getINDBID() != null)) {
        valid = false;
        ErrorMessage error = new ErrorMessage("INDB005");
        error.put("JVMID", jvm.getJVMID());
        error.put("INDB", jvm.getINDBID());
        this.messageContext.add(error);
      }

      J2CUtils j2cUtils1 = this.j2cUtils;
      String j2eeHostName = (String)jvm.getAttribute("J2EE_HOST_NAME");
      String indbHostName = (String)jvm.getAttribute("INDB_HOST_NAME");
      String j2eeShortHostName = shortHostName(j2eeHostName);
      String indbShortHostName = shortHostName(indbHostName);
      // Passes when both names are present and match ignoring case, either in full or by short
      // name: "node7.lan" and "NODE7" pass through "node7", while a missing J2EE_HOST_NAME always
      // gives INDB006. The null checks come first, so a null from shortHostName is never compared.
      if ((j2eeHostName != null) && (indbHostName != null) && ((j2eeHostName.equalsIgnoreCase(indbHostName)) || (j2eeShortHostName.equalsIgnoreCase(indbShortHostName)))) continue;
      valid = false;
      ErrorMessage error = new ErrorMessage("INDB006");
      error.put("JVMID", jvm.getJVMID());
      error.put("INDB_HOST_NAME", indbHostName);
      J2CUtils j2cUtils2 = this.j2cUtils;
      error.put("J2EE_HOST_NAME", j2eeHostName);
      this.messageContext.add(error);
    }

    return valid;
  }

  /**
   * A failure to build J2CUtils is rethrown as a VerifierException carrying the cause's message.
   */
  public void configure(Node verifierNode, VerifierContext ctx)
    throws VerifierException
  {
    super.configure(verifierNode, ctx);
    try
    {
      this.j2cUtils = new J2CUtils(ctx);
    } catch (Exception e) {
      throw new VerifierException("An Error occured searching for JVMIDs: " + e.getMessage(), e);
    }
  }
}
