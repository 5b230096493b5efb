/*
 * Command-line entry point that loads an XML verifier script, runs the verifiers it lists and
 * reports the outcome. Parsing takes out the script location and keeps every other argument,
 * stored in the shared VerifierContext under "args" for the verifiers. The script's
 * initial_verifier runs before the others and supplies both the Reporter and the host verifier
 * type. Those two values decide which further verifiers are built, and all of them are built
 * before any of them runs. Finally a DiagnosticEngine built from the same context produces a
 * result, which the reporter prints.
 */
package com.sydalia.javaperf.verifier;

import com.sydalia.javaperf.util.StringUtilities;
import com.sydalia.javaperf.util.xml.XMLException;
import com.sydalia.javaperf.util.xml.xpath.XPathException;
import com.sydalia.javaperf.util.xml.xpath.XPathHelper;
import com.sydalia.javaperf.verifier.diagnostics.DEFactory;
import com.sydalia.javaperf.verifier.diagnostics.DiagnosticEngine;
import com.sydalia.javaperf.verifier.diagnostics.DiagnosticResult;
import com.sydalia.javaperf.verifier.diagnostics.ErrorMessage;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.Parser;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Main {
    public static void main(String[] args) {
        PrintStream out = System.out;
        PrintStream err = System.err;
        try {
            Main main = new Main(args);
            main.run();
        } catch (ParseException pe) {
            usage();
        } catch (VerifierException ve) {
            err.println(ve.getMessage());
            ve.printStackTrace(err);
        } catch (Throwable t) {
            err.println(t.getMessage());
            t.printStackTrace(err);
        }
    }

    public Main(String[] args) throws ParseException {
        parseOptions(args);

        if (script == null) {
            usage();
        }
    }

    private void parseOptions(String[] _args) throws ParseException {
        int		length =  _args == null ? 0 : _args.length;
        // Fewer than two arguments cannot hold the script option and its value, so usage exits the
        // process.
        if (length < 2) {
            usage();
        }
        String 	currArg;
        ArrayList argsList = new ArrayList();
        for (int i = 0; i < length; i++) {
            currArg = _args[i];
            if ("-s".equals(currArg) || "--script-url".equals(currArg)) {
                // The value after -s or --script-url is consumed here, and advancing i makes the
                // loop skip it.
                script = _args[++i];
            } else {
                //every argument other than the script option is kept so
                //the verifiers can read their own options from it
                if ("--output-mode".equals(currArg)) {
                    // The output mode is only read here: both the option and its value stay in the
                    // argument list for the verifiers. For example, "--script-url v.xml
                    // --output-mode I3" gives script "v.xml", outputMode "I3" and args
                    // ["--output-mode", "I3"].
                    outputMode = _args[i + 1];
                }
                argsList.add(_args[i]);
            }
        }

        //copy the remaining arguments into args
        args = new String[argsList.size()];
        int i = 0;
        for (Iterator argIterator = argsList.iterator(); argIterator.hasNext(); i++) {
            currArg = (String)argIterator.next();
            args[i] = currArg;
        }
    }

    private static void usage() {
        System.err.println("You must specify the --script-url option:");
        System.err.println("java com.sydalia.javaperf.verifier.Main --script-url path/to/verifier.xml");
        System.exit(1);
    }

    private void run() throws VerifierException {
        try {
            Node	scriptNode = null;
            try {
                scriptNode = loadScript(script);
            } catch (XMLException xe) {
                throw new VerifierException("Unable to load verifier script", xe);
            }

            // The script location and the remaining arguments reach every verifier through the
            // shared context.
            verifierContext.put("script", script);
            verifierContext.put("args", args);

            XPathHelper         xpath = XPathHelper.getInstance();

            Iterator			verifierNodes = getVerifierNodes(scriptNode);
            //initialize verifierList
            verifierList = new ArrayList();

            //call getBootstrapVerifier() to get the verifier that runs before
            //all the other verifiers, that is the initial_verifier
            Verifier bootstrapVerifier = getBootstrapVerifier(verifierNodes);
            // getBootstrapVerifier advances the shared iterator up to the initial_verifier node.
            // The selection loop below therefore sees only the verifier nodes that come after it
            // in the script.
            if (bootstrapVerifier == null) {
                throw new Exception("Unable to find the Initial Verifier, the verifier.xml file may be corrupt.");
            }
            // The initial verifier's class must be an AbstractInitialVerifier, and a failing
            // verify or cast is rethrown as a VerifierException. reporter stays null until this
            // block succeeds, and the error handlers below check for that.
            try {
                //run the initial verifier
                bootstrapVerifier.verify();
                //get the reporter
                reporter = ((AbstractInitialVerifier)bootstrapVerifier).getReporter();
                //get the host verifier type
                hostVerifierType = ((AbstractInitialVerifier)bootstrapVerifier).getHostVerifierType();
                //print the banner
                reporter.printBanner();
            }
            catch (Exception e) {
                throw new VerifierException("The InitialVerifier was unable to run: " +
                                            e.getMessage(), e);
            }

            while (verifierNodes.hasNext()) {
                Node	verifierNode = (Node)verifierNodes.next();
                String vType = xpath.evaluateAsString(verifierNode, "string(@type)");
                String ivp = xpath.evaluateAsString(verifierNode, "string(@ivp)");
                // Each node is filtered by its type and ivp attributes against the host type.
                // Matching nodes are built and configured through VerifierFactory but are not yet
                // run.
                if (isRunVerifier(vType, ivp)) {
                    Verifier v = VerifierFactory.getVerifier(verifierNode, verifierContext);
                    verifierList.add(v);
                }
            }

            Verifier v;
            // Verifiers run in script order, only after all of them have been built. A
            // VerifierException from any of them stops the remaining ones and is reported below.
            for (Iterator verifiers = verifierList.iterator(); verifiers.hasNext();) {
                v = (Verifier)verifiers.next();
                v.verify();
            }

            //now process the Message and MessageContext objects and report
            //on the results
            DiagnosticEngine    diagnosticsEngine = DEFactory.getDiagnosticEngine(verifierContext);
            // The engine gets the same context the verifiers were configured with, and its result
            // goes to the reporter chosen by the initial verifier.
            DiagnosticResult dResult = diagnosticsEngine.process();
            reporter.reportResults(dResult);
        } catch (VerifierException e) {
            // Failures are formatted as a VER001 ErrorMessage carrying the cause's stack trace.
            // They go through the reporter when one exists, otherwise straight to standard error,
            // and they are not rethrown.
            ErrorMessage error = new ErrorMessage("VER001");
            error.putStackTrace("stacktrace", e.getCause());
            error.put("Unexpected Verifier Exception", e.getMessage());
            if (reporter != null) {
                reporter.println(error.dump());
            } else {
                System.err.print(error.dump());
            }
        } catch(Throwable t) {
            ErrorMessage error = new ErrorMessage("VER001");
            error.putStackTrace("stacktrace", t);
            error.put("Unexpected Exception", t.getMessage());
            if (reporter != null) {
                reporter.println(error.dump());
            } else {
                System.err.print(error.dump());
            }
        }
    }

    private boolean isRunVerifier(String vType, String ivp) {
        // An AGNOSTIC host runs every verifier. Otherwise the verifier's type must match the host
        // type, and in I3 output mode, compared ignoring case, its ivp attribute must also equal
        // "true" ignoring case. For example, with host FP, type "FP" and mode I3, a missing ivp
        // reads as the empty string and the verifier is skipped.
        if (hostVerifierType.equals(VerifierType.AGNOSTIC)) {
            return true;
        } else if (hostVerifierType.equals(VerifierType.findByName(StringUtilities.upper(vType)))) {
            //make the check for -output-mode=I3, if this is the case combine
            //this check with the ivp flag in the verifier.xml
            if (outputMode != null && outputMode.equalsIgnoreCase("I3")) {
                if (ivp.equalsIgnoreCase("true")) {
                    return true;
                }
            } else {
                return true;
            }
        }
        return false;
    }

    private Iterator getVerifierNodes(Node scriptNode)	throws VerifierException {
        Iterator verifiers = null;
        try {
            // The path is relative to the parsed document node, so the script's root element must
            // be j2ee-verifier.
            verifiers = XPathHelper.getInstance().query(scriptNode, "j2ee-verifier/verifiers/verifier");
        } catch (XPathException xpe) {
            throw new VerifierException("Unable to parse verification script", xpe);
        }
        return verifiers;
    }

    /**
     This method is responsible for creating the Verifier that is always run first
     in the verifier process. That is, the InitialVerifier. It has to be run first
     since it determines the host type used to select the subsequent verifiers.
     @param verifierNodes Iterator
     @return Verifier
     */
    private Verifier getBootstrapVerifier(Iterator verifierNodes) throws Exception {
        Node verifierNode = null;
        Verifier candidate = null;
        XPathHelper xpath = XPathHelper.getInstance();
        if (verifierNodes == null) {
            return candidate;
        }
        String verifierId;
        while (verifierNodes.hasNext()) {
            verifierNode = (Node)verifierNodes.next();
            verifierId = xpath.evaluateAsString(verifierNode, "string(@id)");
            // The id comparison ignores case. Nodes before the match are passed over, and null is
            // returned if no node has that id.
            if ("initial_verifier".equalsIgnoreCase(verifierId)) {
                candidate = VerifierFactory.getVerifier(verifierNode, verifierContext);
                break;
            }
        }
        return candidate;
    }

    private Node loadScript(String scriptName) throws XMLException {
        Node script = null;
        try {
            DocumentBuilderFactory dbf  = DocumentBuilderFactory.newInstance();
            // keep external entities and DTDs from being loaded
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder         db  = dbf.newDocumentBuilder();
            // InputSource treats the string as a system identifier, so the parser resolves the
            // script name as a URI or file path.
            script = db.parse(new InputSource(scriptName));
        } catch (ParserConfigurationException pce) {
            throw new XMLException("Invalid parser configuration", pce);
        } catch (IOException ioe) {
            throw new XMLException("Unable to open " + scriptName + " script", ioe);
        } catch (SAXException se) {
            throw new XMLException("Unable to parse " + scriptName + " script", se);
        }
        return script;
    }

    private static Options			options = null;
    private static Parser			parser = null;
    private        CommandLine		cmdLine = null;
    private        String[]			args = null;
    private        ArrayList		verifierList = null;
    private        Reporter			reporter = null;
    private        VerifierContext  verifierContext = new VerifierContext();
    /**
     * Host type from the initial verifier. isRunVerifier depends on it, so it must be set before
     * any node is filtered.
     */
    private VerifierType hostVerifierType = null;

    /* COMMAND LINE OPTIONS */

    private String script = null;
    private String outputMode = null;
}
