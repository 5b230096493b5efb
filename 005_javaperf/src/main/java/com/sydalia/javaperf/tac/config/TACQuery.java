/*
 * Copies the TAC configuration from the registry into a local tac.xml file. main requires exactly
 * one argument, the target directory, and either prints usage or calls query. query wraps
 * fetchTacXml, which sends one get request for the registry path and reads the error code and
 * description from the response. It then detaches the tac element and passes it to
 * writeTacXmlToCache, which writes it as indented UTF-8. Exceptions are caught and logged through
 * the shared trace at each stage rather than thrown, so callers get no signal of success or
 * failure.
 */
package com.sydalia.javaperf.tac.config;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.RegistryRequestBuilder;
import com.sydalia.shared.util.registry.RegistryResponseHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Retrieves <code>tac.xml</code> from the registry and
 * writes it to the local filesystem.
 */
public class TACQuery {

    /**
     * Path sent in the single get request in fetchTacXml; the response's get element is expected
     * to carry a tac child holding the configuration.
     */
    private static final String TAC_REGISTRY_PATH =
        "/registry/products/insight/tac/";
    private static final String CONFIG_FILE_NAME = "tac.xml";

    private static Trace trace = Trace.getInstance(TACXMLLoader.class);
    private static String configDirectory;
    
    
    /**
     * @param args the directory in which the <code>tac.xml</code> file
     *             will be written.
     */
    public static void main(String[] args) {
        // Any other argument count, including none, prints the usage text and returns without
        // contacting the registry.
        if (args.length != 1) {
            usage();
        } else {
            query(args[0]);
        }
    }

    /**
     * Fetches <code>tac.xml</code> from the registry and writes it locally.
     * @param configDir the local directory in which to write
     *                  <code>tac.xml</code>.
     */
    public static void query(String configDir) {
            // Catching Exception means unchecked failures from the fetch, such as a missing child
            // element in the response, are logged here instead of propagating to main.
            try {
                trace.log(TraceLevel.VERBOSE, "Begin loading tac.xml...");
                fetchTacXml(configDir);
                trace.log(TraceLevel.VERBOSE, "Completed loading tac.xml!");
            }
            catch (Exception e) {
                trace.log(TraceLevel.ERROR,"TACXMLLoader.test() Failed.", e);
            }
    }

    private static void usage() {
        System.out.println("java com.sydalia.javaperf.tac.config.TACQuery [configDir]");
        System.out.println("    where [configDir] = the local directory where the");
        System.out.println("                        "+CONFIG_FILE_NAME+" file will be written.");
    }

    private static void fetchTacXml(String cacheDirectory) {
        try {
            RegistryRequestBuilder requestBldr =
                    new RegistryRequestBuilder(1);
            requestBldr.addGet(
                    1,
                    TAC_REGISTRY_PATH);
            RegistryResponseHandler responseHdlr =
                    requestBldr.sendRequestToFocal();
            Element rootElement =
                    responseHdlr.getResponse();
            // The response root is expected to hold a get element with an error child (code and
            // description) and a tac child; JDOM's getChild returns null for an absent child, so a
            // missing element ends in a NullPointerException caught in query.
            Element getElement =
                    rootElement.getChild("get");
            Element errorElement =
                    getElement.getChild("error");
            String errorCode =
                    errorElement.getChild(
                            "code").getText();
            // A non-zero code is only logged; execution still goes on to read and write the tac
            // element.
            if (!errorCode.equals("0")) {
                String errorMsg =
                        errorElement.getChild(
                                "description").getText();
                trace.log(TraceLevel.ERROR, 
                    "Found " + CONFIG_FILE_NAME + " error code " + errorCode +
                            " with explanation: " + errorMsg);
            }
            Element tacElement =
                    getElement.getChild("tac");
            // Detaching removes the tac element from the response tree before it is written out on
            // its own.
            tacElement.detach();
            writeTacXmlToCache(tacElement, cacheDirectory);
        } catch (PssInternalException re) {
            trace.log(TraceLevel.ERROR, "Failed to retrieve " + CONFIG_FILE_NAME + " from registry.", re);
        }
    }

    private static void writeTacXmlToCache(
            Element tacElement, 
            String cacheDirectory) {
        
        PrintWriter writer = null;
        
        try {
            // The compact base collapses whitespace; adding a two-space indent and the line
            // separator from the bootstrap properties makes the output indented, one element per
            // line.
            Format xmlformat = Format.getCompactFormat();
            xmlformat.setLineSeparator(BootstrapProperties
                    .getInstance()
                    .getProperty("line.separator"));
            xmlformat.setEncoding("UTF-8");
            xmlformat.setIndent("  ");
            xmlformat.setTextMode(Format.TextMode.NORMALIZE);
            XMLOutputter outputter = new XMLOutputter(xmlformat);
            // Creates or overwrites cacheDirectory/tac.xml; if the directory does not exist,
            // FileOutputStream throws and the failure is logged below.
            FileOutputStream outStream =
                new FileOutputStream(new File(cacheDirectory, CONFIG_FILE_NAME));
            writer = new PrintWriter(outStream, true);
            outputter.output(tacElement, writer);
        } catch (Exception e) {
            trace.log(TraceLevel.ERROR,
                "Failed to write " +
                cacheDirectory + "/" + CONFIG_FILE_NAME, e);
        } finally {
            // Closing flushes the written XML to the file; any exception from close is swallowed,
            // including the one raised when writer was never assigned.
            try { writer.close(); } catch (Exception e) { /* ignore */ }
        }
    }
}
