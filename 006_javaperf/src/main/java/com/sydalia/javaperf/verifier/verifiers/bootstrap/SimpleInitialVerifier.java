/*
 * Sets up the verifier from the same command-line options as InitialVerifier but runs no host
 * checks. parseOptions resolves the homes, defaults, scripts and log file into verifierContext and
 * creates the reporter; verify then just records success. The host type is not discovered here but
 * handed in by name through setHostVerifierType, which also traces it to messageContext.
 */
package com.sydalia.javaperf.verifier.verifiers.bootstrap;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.util.xml.XMLException;
import com.sydalia.javaperf.verifier.AbstractInitialVerifier;
import com.sydalia.javaperf.verifier.VerifierException;
import com.sydalia.javaperf.verifier.VerifierType;
import com.sydalia.javaperf.verifier.diagnostics.Diagnostics;
import com.sydalia.javaperf.verifier.diagnostics.Errors;
import com.sydalia.javaperf.verifier.diagnostics.TraceMessage;

import java.io.File;
import java.util.List;

import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.UnrecognizedOptionException;
import org.w3c.dom.Document;

public class SimpleInitialVerifier extends AbstractInitialVerifier
{
	@Override
	protected void addOptions()
	{
		// OptionBuilder keeps static state that create() resets, so each option's settings are set
		// right before its own create() call and restated every time.
		OptionBuilder.isRequired(true);
		OptionBuilder.hasArgs(); // will allow for several instances of this var
		OptionBuilder.withLongOpt("indepth-j2ee-home");
		OptionBuilder.withDescription("Identifies the INDEPTH_J2EE_HOME");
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
		// The short letters e, d, m, f, o and k given here are the ones parseOptions reads back
		// with getOptionValue.
		options.addOption(OptionBuilder.create("k"));
	}


	@Override
	protected void parseOptions()
		throws VerifierException
	{
		try
		{
			// options must already hold what addOptions registered.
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
			// The last value wins: --indepth-j2ee-home /a --indepth-j2ee-home /b uses /b, made
			// absolute.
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
			// Here the default log sits under indepth-j2ee-home, so /opt/app/j2ee/home gives
			// /opt/app/j2ee/home/logs/j2ee.verifier.log.
			if (logFile == null)
				logFile = indepthJ2EEHome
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
				// A diagnostics failure is fatal only when the mode is exactly "Rules", the
				// default. In any other mode diagnostics stays null and is left out of the
				// context.
				if (diagMode.equals("Rules"))
					throw new VerifierException("Unable to load diagnostics script", xe);
			}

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
			// Caught first so an unknown flag yields the usage text. Every other failure,
			// including the VerifierExceptions thrown above, is rewrapped by the next handler with
			// the parsing prefix.
			throw new VerifierException(usage(), e);
		}
		catch (Throwable t)
		{
			throw new VerifierException("Error while parsing command line options: " + t.getMessage(), t);
		}
	}


	/**
	 * Performs no checks: result is set true and recorded in messageContext on every call.
	 */
	public boolean verify()
		throws VerifierException
	{
		try
		{
			result = true;
		}
		finally
		{
			messageContext.setResult(result);
		}
		return result;
	}


	/**
	 * The caller supplies the host type by name rather than having it discovered, and the resolved
	 * type is traced as "Host Type Confirmed".
	 */
	public void setHostVerifierType(String hostVerifierType)
	{
		// The name is resolved through VerifierType.findByName before the trace reads
		// this.hostVerifierType.
		this.hostVerifierType = VerifierType.findByName(hostVerifierType);
		TraceMessage hostTypeTrace = new TraceMessage("Host Type Confirmed");
		hostTypeTrace.put("isCollector", VerifierType.AGNOSTIC.equals(hostVerifierType) || VerifierType.COLLECTOR.equals(hostVerifierType));
		hostTypeTrace.put("isFocalPoint", VerifierType.AGNOSTIC.equals(hostVerifierType) || VerifierType.FOCAL_POINT.equals(hostVerifierType));
		hostTypeTrace.put("VerifierType", this.hostVerifierType.toString());
		messageContext.add(hostTypeTrace);
	}


	/**
	 * Default paths are relative: the scripts and the log file all resolve against
	 * indepth-j2ee-home.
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
	private String localHostName = null;
}
