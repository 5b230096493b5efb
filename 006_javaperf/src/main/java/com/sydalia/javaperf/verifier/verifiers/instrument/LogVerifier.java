/*
 * Scans the instrumenter trace logs/j2ee.j2c.trc under the I3 home, credits every run it finds to
 * one JVM ID, and then reports per JVM whether that JVM is configured and when it was last
 * instrumented. Run start times go into a list kept as an attribute on the JVM object. Parsed
 * system properties are gathered into one trace message. configure must run first, since it builds
 * the J2CUtils used to look up the JVM. Any Throwable becomes INSTR001 and a false result.
 */
package com.sydalia.javaperf.verifier.verifiers.instrument;

import com.sydalia.javaperf.verifier.AbstractLogVerifier;
import com.sydalia.javaperf.verifier.VerifierContext;
import com.sydalia.javaperf.verifier.VerifierException;
import com.sydalia.javaperf.verifier.diagnostics.ErrorMessage;
import com.sydalia.javaperf.verifier.diagnostics.TraceMessage;
import com.sydalia.javaperf.verifier.utils.J2CUtils;
import com.sydalia.javaperf.verifier.utils.LogUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Node;

public class LogVerifier extends AbstractLogVerifier
{
	public boolean verify() 
		throws VerifierException
	{
		this.result = true;
		try 
		{
			File logFile = new File(verifierContext.getI3Home(), "logs/j2ee.j2c.trc").getAbsoluteFile();
			if (logFile == null || logFile.exists() != true)
			{	
				ErrorMessage error = new ErrorMessage("SETUP001");
				error.put("path", logFile.getCanonicalPath());
				super.messageContext.add(error);
				this.result = false;
				return this.result;
			}
						
			// Verify the log file retaining the JVMIDs
			scanInstrumenterLogFile(logFile);
			reportInstrumentationRuns();
		
			super.messageContext.add(new TraceMessage("Instrumenter logs verified"));
		}
		catch (Throwable t)
		{
			ErrorMessage error = new ErrorMessage("INSTR001");
			error.putStackTrace("stacktrace", t);
			super.messageContext.add(error);
			this.result = false;			
		}
		finally 
		{
			super.messageContext.setResult(this.result);
		}
		return this.result;
	}


	private void scanInstrumenterLogFile(File instrumenterLogFile) 
		throws IOException, ParseException
	{
		BufferedReader logFileReader = null;
		TraceMessage systemProperties = null;
		try
		{
			systemProperties = new TraceMessage("Instrumenter reported the following System Properties from the Application Server");
			
			boolean separator = false;
			Date date = null;
			InstrumentationRun instrumentationRun = null;
			String systemProperty = "";
			// The JVM ID is groups[1] as it stands on entry, before any matching in this method.
			String jvmID = this.groups[1];
			super.messageContext.add(new TraceMessage("Opening " + instrumenterLogFile + "..."));
			super.messageContext.add(new TraceMessage("Assuming JVM ID \"" + jvmID + "\""));
			J2CUtils.JVM jvm = this.j2cUtils.getJVM(jvmID);
			jvms.add(jvm);
			List instrumentationRuns = getInstrumentationRuns(jvm, true);
			
			logFileReader = this.createBufferedReader(instrumenterLogFile);
			// lines handled by a branch that continues leave the separator state untouched
			for(String line = ""; (line = logFileReader.readLine()) != null; )
			{ 				
				// A line of exactly 78 '=' characters arms the separator flag and detaches the
				// current run, so only a following 'Log started at' line can open the next run.
				if (matches("/^={78}$/", line))
				{
					separator = true;
					instrumentationRun = null;
					continue;
				}				
				else if (separator && matches("/^Log started at: (.*)$/", line)) 
				{
					// A start line counts only while the flag is still set, that is, when every
					// line since the '=' line took a branch that continues. A date not in the
					// English 'EEE MMM dd HH:mm:ss zzz yyyy' form throws ParseException out of the
					// scan.
					separator = false;
		
					date = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.ENGLISH).parse(this.groups[1]);
					instrumentationRun = new InstrumentationRun(date);
					instrumentationRuns.add(instrumentationRun);
					continue;
				}
				else if (matches("/^(.*)class_loader: \\[([0-9a-fA-F]*)\\](.*)$/", line)) 
				{
					super.messageContext.add(new TraceMessage("Class Loader: " + LogUtils.decode1(this.groups[2])));
					continue;
				}
				else if (matches("/^(.*)class_loader: \\[([0-9a-fA-F]*), (.*)\\](.*)$/", line)) 
				{
					super.messageContext.add(new TraceMessage("Class Path: " + this.groups[3]));
					continue;
				}
		
				else if (matches("/^(.*)system_property: \\[([0-9a-fA-F]*)\\](.*)$/", line)) 
				{
					// LogUtils.decode gives the name at index 0 and the value at index 1. Both are
					// trimmed, a null value becomes an empty string, and a null name drops the
					// entry.
					if (this.groups[2] != null)
					{
						String[] props = LogUtils.decode(this.groups[2]);
						props[0] = (props[0] == null ? null : props[0].trim()); 
						props[1] = (props[1] == null ? "" : props[1].trim());
						if (props[0] != null)
							systemProperties.put(props[0], props[1]);
					}
					continue;
				}
				else if (matches("/^(.*)system_property: \\[[.][.][.]([0-9a-fA-F]*)\\](.*)$/", line)) 
				{
					// A property split over several lines arrives as '[hex...]' (start),
					// '[...hex...]' (middle) and '[...hex]' (this end piece). The end piece
					// appends its hex, decodes the whole buffer like a single field and empties
					// the buffer. For example, '[4142...]', '[...43...]', '[...44]' leave 41424344
					// to decode. Since '.' is not a hex digit, fragments never match the
					// single-field pattern.
					if (this.groups[2] != null)
						systemProperty += this.groups[2];
					String[] props = LogUtils.decode(systemProperty);
					props[0] = (props[0] == null ? null : props[0].trim()); 
					props[1] = (props[1] == null ? "" : props[1].trim());
					if (props[0] != null)
						systemProperties.put(props[0], props[1]);
					systemProperty = "";
					continue;
				}
				else if (matches("/^(.*)system_property: \\[([0-9a-fA-F]*)[.][.][.]\\](.*)$/", line)) 
				{
					systemProperty = "";
					if (this.groups[2] != null)
						systemProperty = this.groups[2];
					continue;
				}
				else if (matches("/^(.*)system_property: \\[[.][.][.]([0-9a-fA-F]*)[.][.][.]\\](.*)$/", line)) 
				{
					if (this.groups[2] != null)
						systemProperty += this.groups[2];
					continue;
				}
				else if (matches("/^(.*):(.*)=(.*)\\<(.*)$/", line))
				{
					// Lines like 'x: a=b<c' also count as properties, here with name 'a' and value
					// 'b'. The greedy groups take the last ':', '=' and '<' that still allow a
					// match.
					String[] props = new String[2];
					props[0] = (this.groups[2] == null ? null : this.groups[2].trim()); 
					props[1] = (this.groups[3] == null ? "" : this.groups[3].trim());
					if (props[0] != null)
						systemProperties.put(props[0], props[1]);
					continue;
				}
				else if (matches("/^.*loading: [[](PlugIn.*), ([^],]*)[]].*$/", line))
				{
					// we are just going to use this info in an advisory manner
					super.messageContext.add(new TraceMessage("USING PLUGIN " + this.groups[1] + " (" + this.groups[2] + ")"));
				}
				// Only the plugin line and unmatched lines reach this point. They clear the flag,
				// so a start line after them opens no run.
				separator = false;
			} 

			if (systemProperties != null && systemProperties.isEmpty() != true)
				messageContext.add(systemProperties);
		}
		finally 
		{
			// Runs even when the scan throws, so the reader is released and the exception still
			// reaches verify.
			super.messageContext.add(new TraceMessage("Closing " + instrumenterLogFile + "..."));
			this.close(logFileReader);
			logFileReader = null;
		}
	}

	private void reportInstrumentationRuns() 
	{
		Iterator ijvm = this.jvms.iterator();
		while (ijvm.hasNext())
		{
			J2CUtils.JVM jvm = (J2CUtils.JVM) ijvm.next();
			reportInstrumentationRuns(jvm);
		}
	}

	private void reportInstrumentationRuns(J2CUtils.JVM jvm) 
	{
		String jvmID = jvm.getJVMID();
		super.messageContext.add(new TraceMessage("Reporting on JVM ID \"" + jvmID + "\""));
		InstrumentationRun latestInstrumentationRun = getLatestInstrumentationRun(jvm);
		// The two checks are independent, so an unconfigured JVM with no runs gets both INSTR005
		// and INSTR003.
		if (jvm.isConfigured() != true)
		{
			ErrorMessage error = new ErrorMessage("INSTR005");
			error.put("JVMID", jvm.getJVMID());
			super.messageContext.add(error);
			this.result = false;					
		}
		if (latestInstrumentationRun == null)
		{
			ErrorMessage error = new ErrorMessage("INSTR003");
			error.put("JVMID", jvm.getJVMID());
			super.messageContext.add(error);
			this.result = false;					
		}
		else
			super.messageContext.add(new TraceMessage("Latest instrumentation run: " + latestInstrumentationRun.getDate()));
	}

	/**
	 * The latest run is the last one appended, which is the last counted start line in the file,
	 * not the greatest date.
	 */
	private InstrumentationRun getLatestInstrumentationRun(J2CUtils.JVM jvm)
	{
		List instrumentationRuns = this.getInstrumentationRuns(jvm, false);
		if (instrumentationRuns == null || instrumentationRuns.size() == 0)
			return null;
		else
			return (InstrumentationRun) instrumentationRuns.get(instrumentationRuns.size() - 1);
	}
	
	/**
	 * With create false, a missing 'instrumentationRuns' attribute comes back as null instead of
	 * being created and stored.
	 */
	private List getInstrumentationRuns(J2CUtils.JVM jvm, boolean create)
	{
		List instrumentationRuns = (List) jvm.getAttribute("instrumentationRuns");
		if (instrumentationRuns == null && create == true)
		{
			instrumentationRuns = new LinkedList();
			jvm.setAttribute("instrumentationRuns", instrumentationRuns);
			return instrumentationRuns;
		}
		return instrumentationRuns;
	}
					
	
	public void configure(Node verifierNode, VerifierContext ctx) 
		throws VerifierException
	{
		super.configure(verifierNode, ctx);
		try 
		{
			j2cUtils = new J2CUtils(ctx);
		}
		catch (Exception e) 
		{
			throw new VerifierException("An Error occured searching for JVMIDs: " + e.getMessage(), e);
		}
	}

	private List jvms = new LinkedList();
	private J2CUtils j2cUtils;

	private static class InstrumentationRun
	{
		InstrumentationRun(Date date)
		{
			this.m_instrumentationRunDate = date;
		}

		public Date getDate()
		{
			return this.m_instrumentationRunDate;
		}
		
		private final Date m_instrumentationRunDate;
	}
}
