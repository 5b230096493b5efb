/*
 * Bootstraps the verifier from the command line and then profiles the local host. parseOptions
 * resolves the two home directories and fills in default modes, script paths and log file. It
 * loads the errors and diagnostics XML and puts all of it in verifierContext before the reporter
 * is created. verify then reports the oscommands environment profile and classifies the host as
 * collector, focal point or both by matching the local machine name against INDB install-type
 * rows. Progress and failures go to messageContext as TraceMessage entries, and verify records its
 * outcome there too.
 */
package com.sydalia.javaperf.verifier.verifiers.bootstrap;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.util.xml.XMLException;
import com.sydalia.javaperf.util.xml.xpath.XPathHelper;
import com.sydalia.javaperf.verifier.AbstractInitialVerifier;
import com.sydalia.javaperf.verifier.VerifierException;
import com.sydalia.javaperf.verifier.VerifierType;
import com.sydalia.javaperf.verifier.diagnostics.Diagnostics;
import com.sydalia.javaperf.verifier.diagnostics.Errors;
import com.sydalia.javaperf.verifier.diagnostics.TraceMessage;
import com.sydalia.javaperf.verifier.utils.I3FPUtils;
import com.sydalia.javaperf.verifier.verifiers.i3.I3DriverAdapter;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.UnrecognizedOptionException;
import org.jdom.Element;
import org.jdom.input.DOMBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class InitialVerifier extends AbstractInitialVerifier
{
	/**
	 * Runs the environment report before host classification, so the "hostname" that
	 * setHostVerifierType puts in verifierContext replaces the one seeded from oscommands. Both
	 * steps catch their own failures, and the finally records whatever result holds even if a call
	 * throws.
	 */
	public boolean verify()
		throws VerifierException
	{
		try
		{
			reportOSCommands();
			setHostVerifierType();
			result = true;
		}
		finally
		{
			messageContext.setResult(result);
		}
		return result;
	}


	@Override
	protected void parseOptions()
		throws VerifierException
	{
		try
		{
			// options must already hold what addOptions registered; the short letters read below
			// match the ones given there.
			cmdLine = parser.parse(options, args);

			//
			// Copy the option values into fields
			//
			errorScript = cmdLine.getOptionValue('e');
			diagScript = cmdLine.getOptionValue('d');
			diagMode = cmdLine.getOptionValue('m');
			outputMode = cmdLine.getOptionValue('o');
			instance = cmdLine.getOptionValue('k');
			logFile = cmdLine.getOptionValue('f');

			//
			//Pick off last indepth-j2ee-home specified
			//
			String homes[] = cmdLine.getOptionValues("indepth-j2ee-home");
			// The option is required and accepts several values, so the last one wins:
			// --indepth-j2ee-home /a --indepth-j2ee-home /b uses /b, made absolute.
			indepthJ2EEHome = new File(homes[homes.length - 1]).getAbsoluteFile();

			BootstrapProperties.getInstance().setProperty("indepth.j2ee.home", indepthJ2EEHome.getAbsolutePath());

			//
			// That leaves i3_home
			//
			String i3Home = cmdLine.getOptionValue("i3-home");
			// For example, an indepth-j2ee-home of /opt/app/j2ee/home gives an i3Home of /opt/app.
			if (i3Home == null)
			{
				// If it was not entered explicitly,
				//  derive it as the grandparent of indepth-j2ee-home
				//
				this.i3Home =
					indepthJ2EEHome.getParentFile().getParentFile();
				
			}
			else
			{
				this.i3Home = new File(i3Home).getAbsoluteFile();
			}
			
			//
			// scripts and logfiles are optional
			//  we therefore need to "pick them up" with defaults if they were not provided
			//
			diagMode =
				(diagMode == null ? DEFAULT_DIAG_MODE : diagMode);
			outputMode =
				(outputMode == null ? DEFAULT_OUTPUT_MODE : outputMode);
			// Default scripts resolve against indepth-j2ee-home, so /opt/app/j2ee/home yields
			// /opt/app/j2ee/home/install/config/InstallerResources.xml.
			errorScript =
				(errorScript == null
					? new File(indepthJ2EEHome, DEFAULT_ERROR_SCRIPT)
						.getAbsolutePath()
					: errorScript);
			diagScript =
				(diagScript == null
					? new File(indepthJ2EEHome, DEFAULT_DIAG_SCRIPT)
						.getAbsolutePath()
					: diagScript);
			//
			// Get the diagnostics working
			//
			verifierContext.put("diagnostic-mode", diagMode);
			verifierContext.put("output-mode", outputMode);
			verifierContext.setI3Home(this.i3Home);
			verifierContext.setIndepthJ2EEHome(indepthJ2EEHome);
			// The default log lives under i3Home, e.g. /opt/app/logs/j2ee.verifier.log, so i3Home
			// has to be resolved before this point.
			if (logFile == null)
				logFile = this.i3Home
					+ File.separator
					+ DEFAULT_LOG_FILE;
			verifierContext.setLogFile(logFile);
			//Load the errors and diagnostics scripts into the verifier context
			try
			{
				// A missing or malformed errors script is always fatal.
				errors = new Errors((Document) loadScript(errorScript));
			}
			catch (XMLException xe)
			{
				throw new VerifierException("Unable to load errors script: " + errorScript, xe);
			}
			try
			{
				diagnostics = new Diagnostics((Document) loadScript(diagScript));
			}
			catch (XMLException xe)
			{
				// A diagnostics failure is fatal only when the mode is exactly "Rules", which is
				// case-sensitive and also the default. In any other mode diagnostics stays null
				// and is left out of the context.
				if (diagMode.equals("Rules"))
					throw new VerifierException("Unable to load diagnostics script", xe);
			}

			// Errors and diagnostics must be in the context before createReporter runs below.
			verifierContext.put("errors", errors);
			if (diagnostics != null)
				verifierContext.put("diagnostics", diagnostics);

			//
			// Create the verifier reporter
			//
			createReporter();
			TraceMessage trace = new TraceMessage("Verifier Setup");
			trace.put("INDPETH_J2EE_HOME", indepthJ2EEHome);
			trace.put("I3_HOME", this.i3Home);
			trace.put("diagnostics-mode", diagMode);
			trace.put("output-mode", outputMode);
			messageContext.add(trace);
		}
		catch (UnrecognizedOptionException e)
		{
			// This handler sits ahead of the general one so an unknown flag yields the usage text.
			// Every other failure, including the VerifierExceptions thrown above, is rewrapped by
			// the next handler with the parsing prefix.
			throw new VerifierException(usage(), e);
		}
		catch (Throwable t)
		{
			throw new VerifierException("Error while parsing command line options: " + t.getMessage(), t);
		}
	}


	@Override
	protected void addOptions()
	{
		// OptionBuilder keeps static state that create() resets. Each option's settings are
		// therefore set right before its own create() call, and isRequired and hasArg are restated
		// every time.
		OptionBuilder.isRequired(true);
		OptionBuilder.hasArgs(); // will allow for several instances of this var
		OptionBuilder.withLongOpt("indepth-j2ee-home");
		OptionBuilder.withDescription("Identifies the INDEPTH_J2EE_HOME");
		// Created without a short name, like i3-home below, so both are reachable only by their
		// long form.
		options.addOption(OptionBuilder.create());
		OptionBuilder.isRequired(false);
		OptionBuilder.hasArg(true);
		OptionBuilder.withLongOpt("i3-home");
		OptionBuilder.withDescription("Identifies the I3_HOME");
		options.addOption(OptionBuilder.create());
		OptionBuilder.isRequired(false);
		OptionBuilder.hasArg(true);
		OptionBuilder.withLongOpt("errors-url");
		OptionBuilder.withDescription("Use an alternate errors script according to this URL");
		options.addOption(OptionBuilder.create("e"));
		OptionBuilder.isRequired(false);
		OptionBuilder.hasArg(true);
		OptionBuilder.withLongOpt("diagnostics-url");
		OptionBuilder.withDescription("Use an alternate diagnostics script according to this URL");
		options.addOption(OptionBuilder.create("d"));
		OptionBuilder.isRequired(false);
		OptionBuilder.hasArg(true);
		OptionBuilder.withLongOpt("diagnostics-mode");
		OptionBuilder.withDescription("[Simple | Rules]");
		options.addOption(OptionBuilder.create("m"));
		OptionBuilder.isRequired(false);
		OptionBuilder.hasArg(true);
		OptionBuilder.withLongOpt("logfile-url");
		OptionBuilder.withDescription("File name to write the Verifier log to (if output-mode == File)");
		options.addOption(OptionBuilder.create("f"));
		OptionBuilder.isRequired(false);
		OptionBuilder.hasArg(true);
		OptionBuilder.withLongOpt("output-mode");
		OptionBuilder.withDescription("[Console | File]");
		options.addOption(OptionBuilder.create("o"));
		OptionBuilder.isRequired(false);
		OptionBuilder.hasArg(true);
		OptionBuilder.withLongOpt("instance");
		OptionBuilder.withDescription("Instance to verify");
		options.addOption(OptionBuilder.create("k"));
	}


	/**
	 * Reads the oscommands file, a small system profile for the local server,
	 * and reports its non-empty values as environment settings.
	 * The "hostname" value is kept for later use.
	 * The file is deleted afterwards.
	 */
	private void reportOSCommands()
	{
		Iterator iter = null;
		File osCommands = new File(indepthJ2EEHome, DEFAULT_OS_COMMANDS);
		if (osCommands != null && osCommands.exists())
		{
			try
			{
				Node env = null;
				try
				{
					// A load failure is swallowed; env stays null and the skip message is reported
					// below.
					env = loadScript(osCommands.getPath());
				}
				catch (Throwable ignored)
				{
				}

				if (env != null)
				{
					try
					{
						DOMBuilder domBuilder = new DOMBuilder();
						Element e = null;
						Element rootElement = domBuilder.build((Document) env).getRootElement();
						if (rootElement != null)
						{
							// Each direct child of the root becomes one name/value entry, and
							// children whose trimmed text is empty are dropped.
							iter = rootElement.getChildren().iterator();
							TraceMessage envTrace = new TraceMessage("Environment Settings");
							while (iter != null && iter.hasNext())
							{
								e = (Element) iter.next();
								String name = e.getName();
								String value = e.getTextTrim();
								if (!"".equals(value))
                                    envTrace.put(name, value);
                                
							}
							//Seed the local host name context var with "hostname"
							localHostName = (String)envTrace.get("hostname");
							// A missing or empty hostname entry leaves "" in the context rather
							// than null.
							if(localHostName == null)
								localHostName = "";
							verifierContext.put("hostname", localHostName);
							messageContext.add(envTrace);
						}
						else
						{
							messageContext.add(new TraceMessage("unable to report on environment...skipping"));
						}
					}
					catch (Throwable t)
					{
						messageContext.add(new TraceMessage("unable to report on environment...skipping"));
					}
				}
				else
				{
					messageContext.add(new TraceMessage("unable to report on environment...skipping"));
				}
			}
			finally
			{
				try
				{
					// Runs whether or not reading succeeded, but only when the file existed; a
					// failed delete is ignored.
					osCommands.delete();
				}
				catch (Throwable ignored)
				{
				}
			}
		}
		else
		{
			//Nothing to read, report it
			messageContext.add(new TraceMessage("unable to report on environment...skipping"));
		}
	}

	/**
	 * Never throws. Any failure, including no matching rows, ends in the catch, which leaves the
	 * host AGNOSTIC and traces the message and stack trace.
	 */
	@Override
	protected void setHostVerifierType()
	{
		//determine whether the host is a collector, focal point, or both

		try {
			I3FPUtils i3fpUtils = new I3FPUtils(verifierContext);
			i3fpUtils.loadFile();
			// Overwrites the "hostname" seeded by reportOSCommands with the machine name from the
			// i3fp file.
			verifierContext.put("hostname", i3fpUtils.getLocalMachine());

			TraceMessage trace = new TraceMessage("i3fp.xml");
			trace.put("values", i3fpUtils.toString());
			messageContext.add(trace);

			I3DriverAdapter i3DriverAdapter = new I3DriverAdapter(verifierContext, messageContext);
			i3DriverAdapter.queryINDBInstallType();

			XPathHelper xpathHelper = XPathHelper.getInstance();
			Node rowsets = i3DriverAdapter.getResultNode();
			if (rowsets == null)
				throw new Exception("INDB returned null");
			// Any rowset error whose code is not '0' aborts classification; the message carries
			// the first error code.
			if (xpathHelper.evaluateAsBoolean(rowsets, "boolean(rowsets/rowset/error[string(code) != '0'])"))
				throw new Exception("INDB Error: " + xpathHelper.evaluateAsString(rowsets, "string(rowsets/rowset/error/code)"));
			Iterator irow = xpathHelper.query(rowsets, "rowsets/rowset/row");

			boolean isCollector = false;
			boolean isFocalPoint = false;
			while(irow.hasNext()) {
				Node row = (Node)irow.next();
				String hostName = xpathHelper.evaluateAsString(row, "string(INSM_NAME)");
				// Only rows whose INSM_NAME matches the local machine, ignoring case, count.
				// INLL_INIT_CODE is compared case-insensitively with the enum's toString.
				if(i3fpUtils.getLocalMachine().equalsIgnoreCase(hostName)) {
					String type = xpathHelper.evaluateAsString(row, "string(INLL_INIT_CODE)");
					if(type.equalsIgnoreCase(VerifierType.COLLECTOR.toString())) {
						isCollector = true;
					} else if(type.equalsIgnoreCase(VerifierType.FOCAL_POINT.toString())) {
						isFocalPoint = true;
					}
				}
			}

			// Example: one COLLECTOR row and one FOCAL_POINT row for this host give AGNOSTIC. No
			// matching row throws, and the catch then also sets AGNOSTIC.
			if(isCollector && isFocalPoint) {
				hostVerifierType = VerifierType.AGNOSTIC;
			} else if(isCollector) {
				hostVerifierType = VerifierType.COLLECTOR;
			} else if(isFocalPoint) {
				hostVerifierType = VerifierType.FOCAL_POINT;
			} else {
				throw new Exception("Unknown Host Type");
			}
			TraceMessage hostTypeTrace = new TraceMessage("Host Type Confirmed");
			hostTypeTrace.put("isCollector", isCollector);
			hostTypeTrace.put("isFocalPoint", isFocalPoint);
			hostTypeTrace.put("VerifierType", hostVerifierType.toString());
			messageContext.add(hostTypeTrace);
		} catch (Throwable t) {
			hostVerifierType = VerifierType.AGNOSTIC;
			TraceMessage trace = new TraceMessage("Unable to determine what type of host, defaulting to AGNOSTIC");
			trace.put("error-msg", t.getMessage());
			trace.putStackTrace("stacktrace", t);
			messageContext.add(trace);
		}
	}

	/**
	 * Default paths are relative: the scripts and the oscommands file resolve against
	 * indepth-j2ee-home, the log file against i3Home.
	 */
	private final String DEFAULT_ERROR_SCRIPT = "install/config/InstallerResources.xml";
	private final String DEFAULT_DIAG_SCRIPT = "config/verifier/diagnostics.xml";
	private final String DEFAULT_LOG_FILE = "logs/j2ee.verifier.log";
	private final String DEFAULT_DIAG_MODE = "Rules";
	private final String DEFAULT_OS_COMMANDS = "logs/oscommands.xml";
	private final String DEFAULT_OUTPUT_MODE = "File";
	private String instance = null;
	private List instances = null;
	private File indepthJ2EEHome = null;
	private File i3Home = null;
	private Errors errors = null;
	private Diagnostics diagnostics = null;
	/**
	 * Set by reportOSCommands from the hostname entry, or "" when that entry is missing or empty.
	 * It stays null if the file is absent or unreadable.
	 */
	private String localHostName = null;
}
