/*
 * Base for verifiers driven by command-line style arguments. The constructor registers a fixed set
 * of options (help, errors and diagnostics script URLs, diagnostics mode, log file and output
 * mode) plus whatever the subclass adds. configure then pulls the argument array from the verifier
 * context and hands parsing to the subclass. The class also builds a usage string from those
 * options, loads XML scripts into DOM, and creates the Reporter from the context.
 */
package com.sydalia.javaperf.verifier;

import com.sydalia.javaperf.util.StringBufferWriter;
import com.sydalia.javaperf.util.xml.XMLException;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.Parser;
import org.apache.commons.cli.PosixParser;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * AbstractInitialVerifier
 */
public abstract class AbstractInitialVerifier extends AbstractVerifier
{
    /**
     * Command Line Options
     */
    protected Options options = null;
    /**
     * A PosixParser is created in the constructor. Nothing in this class assigns cmdLine, so it
     * stays null here.
     */
    protected Parser parser = null;
    protected CommandLine cmdLine = null;
    /**
     * Set only by createReporter, so getReporter returns null before that call.
     */
    protected Reporter reporter;
    /**
     * Arguments taken from the verifier context
     */
    protected String[] args = null;

    /**
     * Null until setHostVerifierType runs, which is the only place this class assigns it.
     */
    protected VerifierType hostVerifierType;

    /**
     * The url to the errors xml script
     */
    protected String errorScript = null;

    /**
     * The url to the diagnostics xml script
     */
    protected String diagScript = null;

    /**
     * The diagnostics mode, 'Simple' or 'Rules'
     */
    protected String diagMode = null;

    /**
     * The output mode, Console or File
     */
    protected String outputMode = null;

    /**
     * The log file name
     */
    protected String logFile = null;

    /**
     * Called from configure after args has been read from the context, so implementations can
     * parse args against options.
     */
    protected abstract void parseOptions() throws VerifierException;

    protected abstract void addOptions();

    private void addBaseOptions()
    {
        this.options.addOption("h", "help", false,
                "Display this help screen");

        // OptionBuilder keeps its settings in static state that create consumes. Each group of
        // calls must therefore directly precede its own create call, with no other option built in
        // between.
        OptionBuilder.isRequired(false);
        OptionBuilder.hasArg(true);
        OptionBuilder.withLongOpt("errors-url");
        OptionBuilder.withDescription(
                "Use an alternate errors script according to this URL");
        this.options.addOption(OptionBuilder.create("e"));

        OptionBuilder.isRequired(false);
        OptionBuilder.hasArg(true);
        OptionBuilder.withLongOpt("diagnostics-url");
        OptionBuilder.withDescription(
                "Use an alternate diagnostics script according to this URL");
        this.options.addOption(OptionBuilder.create("d"));

        OptionBuilder.isRequired(false);
        OptionBuilder.hasArg(true);
        OptionBuilder.withLongOpt("diagnostics-mode");
        OptionBuilder.withDescription(
                "[Simple | Rules]");
        this.options.addOption(OptionBuilder.create("m"));

        OptionBuilder.isRequired(false);
        OptionBuilder.hasArg(true);
        OptionBuilder.withLongOpt("logfile-url");
        OptionBuilder.withDescription(
                "File name to write the Verifier log to" +
                        " (if output-mode == File)");
        this.options.addOption(OptionBuilder.create("f"));

        OptionBuilder.isRequired(false);
        OptionBuilder.hasArg(true);
        OptionBuilder.withLongOpt("output-mode");
        OptionBuilder.withDescription(
                "[Console | File]");
        this.options.addOption(OptionBuilder.create("o"));

        // Runs inside the constructor, before any subclass field initializers have executed.
        // Overrides must not depend on subclass fields being set, although options is already
        // non-null here.
        addOptions();
    }

    public AbstractInitialVerifier()
    {
        options = new Options();
        parser = new PosixParser();

        addBaseOptions();
    }


    protected void setHostVerifierType()
    {
        this.hostVerifierType = VerifierType.AGNOSTIC;
    }

    public VerifierType getHostVerifierType()
    {
        return hostVerifierType;
    }

    protected Reporter createReporter()
    {
        reporter = ReporterFactory.getReporter(verifierContext);
        return reporter;
    }

    public Reporter getReporter()
    {
        return reporter;
    }

    protected String usage()
    {
        StringBuffer usage = new StringBuffer();
        HelpFormatter formatter = new HelpFormatter();

        StringBufferWriter sbw = new StringBufferWriter(usage);

        // The formatter prints the usage line at width 100 through the writer wrapping usage, and
        // the buffer's text is then returned.
        formatter.printUsage(sbw, 100,
                "java com.sydalia.javaperf.verifier.Main", options);

        return usage.toString();
    }

    protected Node loadScript(String scriptName) throws XMLException
    {
        Node script = null;

        try
        {
            DocumentBuilder db =
                    DocumentBuilderFactory.
                            newInstance().
                            newDocumentBuilder();

            // scriptName is used as a system identifier, so it may be any URL or path the parser
            // can resolve.
            script = db.parse(new InputSource(scriptName));
        }
        catch (ParserConfigurationException pce)
        {
            throw new XMLException("Invalid parser configuration", pce);
        }
        catch (IOException ioe)
        {
            throw new XMLException("Unable to open " +
                    scriptName + " script", ioe);
        }
        catch (SAXException se)
        {
            throw new XMLException("Unable to parse " +
                    scriptName + " script", se);
        }

        return script;
    }

    public void configure(Node verifierNode, VerifierContext ctx)
            throws VerifierException {

        // The base configuration runs first, so verifierContext, the message context and the node
        // arguments are in place before options are parsed.
        super.configure(verifierNode, ctx);

        // The context entry under args must be a String array or absent; any other type fails the
        // cast with a ClassCastException.
        args = (String[])ctx.get("args");
        parseOptions();
    }
}
