/*
 * Reports verifier results to standard output as lines that start with "+", while banners,
 * separators and summaries go to the syserr stream inherited from BaseReporter. On success a
 * single "+SUCCESS" line is the whole report. On failure it prints "+FAIL" and passes the same
 * results to a FileReporter on the context's log file. It then reports the initial verifier's
 * messages, then those of every other failed verifier, then a summary. The context's "errors"
 * entry must hold an Errors mapping, because printMessage uses it to turn error ids into resource
 * ids.
 */
package com.sydalia.javaperf.verifier;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.util.StringUtilities;
import com.sydalia.javaperf.verifier.diagnostics.DiagnosticResult;
import com.sydalia.javaperf.verifier.diagnostics.Errors;
import com.sydalia.javaperf.verifier.diagnostics.Message;
import com.sydalia.javaperf.verifier.diagnostics.MessageContext;

import java.util.Date;
import java.util.Iterator;

public class I3Reporter extends BaseReporter {
    public I3Reporter(VerifierContext vCntx) {
        super(System.out, vCntx);
    }

    public void printBanner() {
        syserr.println(line);
        syserr.println("J2EE Verifier: " + sdf.format(new Date()));
        syserr.flush();
    }

    protected void printBeginVerifier(String verifierId) {
        syserr.println(line);
        syserr.println("[Beginning " + StringUtilities.upper(verifierId) + " Verifier] " + sdf.format(new Date()));
        syserr.flush();
    }

    protected void printLINE() {
        syserr.println(line);
        syserr.flush();
    }

    protected void printSummary(String results) {
        syserr.println(line);
        syserr.println(results);
        syserr.println(line);
        syserr.flush();
    }

    /**
     * This method is responsible for generating the report based
     * on the results from the DiagnosticEngine.
     *
     * @param results DiagnosticResult
     * @throws Exception if the log file report cannot be written
     */
    public void reportResults(DiagnosticResult results) throws Exception {
        if (results.getResult()) {
            println(PLUS + SUCCESS);
        } else {
            // errors is assigned only here, and printMessage needs it for any message that carries
            // an errorId.
            this.results = results;
            verifierResults = results.getVerifierResults();
            errors = (Errors)vCntx.get("errors");

            println(PLUS + FAIL);

            // The log file must already be set in the context, because the full results are
            // written there before the console report continues.
            FileReporter fileReporter = new FileReporter(vCntx, vCntx.getLogFile());
            fileReporter.reportResults(results);

            MessageContext initialMC = vCntx.getMessageContext("initial_verifier");
            reportResult(initialMC);

            // Keys are copied to an array first. Each verifier whose result is false is reported,
            // except initial_verifier, which was already reported above.
            String[] keys = (String[])verifierResults.keySet().toArray(new String[0]);
            for (int i = 0; i < keys.length; i++) {
                Boolean passed = (Boolean)verifierResults.get(keys[i]);
                if (!passed.booleanValue()) {
                    MessageContext mCntx = vCntx.getMessageContext(keys[i]);
                    if (!mCntx.getVerifierId().equals("initial_verifier")) {
                        reportResult(mCntx);
                    }
                }
            }

            printSummary(getSummary());
        }
    }

    public void printMessage(Message msg) {
        //if msg has key errorId, use the errors mapping to
        //figure out the i3 resource id, else print
        //the msg key values pairs
        String errorId = null;
        if ((errorId = (String)msg.get("errorId")) != null) {
            //get the i3 message id
            String i3ResourceId = errors.getI3ResourceId(errorId);
            StringBuffer buf = new StringBuffer();
            //print the i3 message
            println(PLUS + i3ResourceId + COLON + msg.getCustomMessage());
            //next output the params
            insertParams(msg, buf);
            println(buf.toString());
        } else {
            syserr.println(msg.dump());
        }
    }

    protected void insertParams(Message msg, StringBuffer buffer) {
        if (msg != null && !msg.isEmpty()) {
            Iterator keys = msg.keySet().iterator();
            String name, value;
            while (keys != null && keys.hasNext()) {
                name = (String)keys.next();
                if (msg.get(name) != null) {
                    value = msg.get(name).toString();
                } else {
                    value = "(null)";
                }
                // Only parameters whose %name% placeholder occurs in the custom message are
                // listed, and a null value prints as "(null)". For example, message "Cannot open
                // %file%" with entries file=a.xml and errorId=E1 yields the single line "+PARAM
                // file=a.xml".
                if (msg.getCustomMessage().indexOf("%" + name + "%") != -1) {
                    buffer.append(PLUS).append(PARAM).append(" ").append(name).
                    append("=").append(value).append(NEWLINE);
                }
            }
        }
    }

    protected final String PLUS = "+";
    protected final String SUCCESS = "SUCCESS";
    protected final String FAIL = "FAIL";
    protected final String PARAM = "PARAM";
    protected final String COLON = ":";

    protected Errors errors;
    protected final String NEWLINE = BootstrapProperties.getInstance().getProperty("line.separator");
}
