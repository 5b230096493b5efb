/*
 * Reads the J2C log, j2c.log or else j2ee.j2c.trc in the logs directory under the I3 home, as
 * records made of 'key : value' lines. An ID line sets whether following messages are SEVERE, and
 * a Time line sets the date stamped on following connections. Msg lines are echoed when severe and
 * matched for accepted connections, missing JVM configuration and a failed license check.
 * Connections go into a global list or into a per-JVM list stored on the JVM object. After the
 * scan they are reported, and connected JVM IDs are checked against the configured ones. configure
 * must run first.
 */
package com.sydalia.javaperf.verifier.verifiers.j2c;

import com.sydalia.javaperf.verifier.AbstractLogVerifier;
import com.sydalia.javaperf.verifier.VerifierContext;
import com.sydalia.javaperf.verifier.VerifierException;
import com.sydalia.javaperf.verifier.diagnostics.ErrorMessage;
import com.sydalia.javaperf.verifier.diagnostics.TraceMessage;
import com.sydalia.javaperf.verifier.utils.J2CUtils;

import java.io.BufferedReader;
import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Node;

public class LogVerifier extends AbstractLogVerifier
{
	public boolean verify() 
		throws VerifierException
	{
		try 
		{
			// A missing logs directory gives SETUP001. If the directory is present but neither log
			// file exists, J2C003 reports the directory path. j2c.log is preferred when both files
			// exist.
			File logsFile = new File(verifierContext.getI3Home(), "logs");
			if (!logsFile.exists())
			{	
				ErrorMessage error = new ErrorMessage("SETUP001");
				error.put("path", logsFile.getCanonicalPath());
				super.messageContext.add(error);
				this.result = false;
				return this.result;
			}
			File j2cLogFile = new File(logsFile, "j2c.log");
			if (!j2cLogFile.exists())
			{
				j2cLogFile = new File(logsFile, "j2ee.j2c.trc");
				if (!j2cLogFile.exists())
				{
					ErrorMessage error = new ErrorMessage("J2C003");
					error.put("path", logsFile.getCanonicalPath());
					super.messageContext.add(error);
					this.result = false;
					return this.result;
				}
				else
					verify(j2cLogFile);
			}
			else
				verify(j2cLogFile);
				
			
			
		}
		catch (Throwable t)
		{
			ErrorMessage error = new ErrorMessage("J2C001");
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
	
	/**
	 * Exceptions here are caught locally as J2C001, so the outer catch sees only failures from the
	 * existence checks and path lookups. The boolean return is ignored; the caller reads
	 * this.result instead.
	 */
	private boolean verify(File j2cLogFile) 
		throws VerifierException
	{
		BufferedReader j2cLogFileReader = null;
		try
		{
			super.messageContext.add(new TraceMessage("Opening " + j2cLogFile));
			j2cLogFileReader = this.createBufferedReader(j2cLogFile);
			boolean isSevere  = false;
			Date date = null;
			// isSevere and date carry over from their ID and Time lines to every later line until
			// the next such line. date is null for connections seen before any Time line.
			for(String line = ""; (line = j2cLogFileReader.readLine()) != null; )
			{
				System.out.println("*****" + line);
				// Lines without ' : ' are skipped. Because group 1 is greedy, the split falls at
				// the last ' : ' in the line.
				String[] match = match("/^(.*) : (.*)$/", line); 
				if (match == null)
					continue;
				String logLevel = null;
				if (match[1].trim().equalsIgnoreCase("ID"))
				{
					// This expects "LEVEL - thread", the level up to the first '-'. Without a '-',
					// match returns null and the index throws, which ends up as J2C001.
					match = match("/^([^-]*)-(.*)$/", match[2]);
					logLevel = match[1].trim();
					if ("SEVERE".equals(logLevel))
						isSevere = true;
					else
						isSevere = false;
				}
				else if (match[1].trim().equalsIgnoreCase("Time"))
				{
					// The value is cut at its last space followed by 'GMT', and the part before it
					// is parsed as 'yyyy-MM-dd HH:mm:ss.SSS'. A value without that form throws,
					// which ends the scan as J2C001.
					match = match("/^(.*) (GMT.*)$/", match[2]);
					date = this.parseDate(match[1]);
				}
				else
				{
					String details = null;
					if (match[1].trim().equalsIgnoreCase("Msg"))
					{
						details = match[2];
						if (isSevere)
							super.messageContext.add(new TraceMessage(details));
						// 'accepted connection - logger (abc)' gives type 'logger' and JVM ID
						// 'abc'. With nested parentheses, the last pair holds the ID because group
						// 1 is greedy. A line without parentheses falls through to the global form
						// below.
						match = match("/^accepted connection - (.*) \\((.*)\\)$/", details);
						if (match != null)
						{
							String type = match[1];
							
							// the Archive Agent is not tied to a JVM
							if ("Archive Agent".equals(type))
							{
								addConnection(type, date);
							}
							else
							{							
								String jvmID = match[2];
								J2CUtils.JVM jvm = this.j2cUtils.getJVM(jvmID);
								// Skips the add when contains already finds this JVM, so the later
								// reports do not repeat it.
								if (!jvms.contains(jvm))
									jvms.add(jvm);
								addConnection(type, date, jvm);
							}
						}
						else 
						{
							match = match("/^accepted connection - (.*)$/", details);
							if (match != null)
							{
								String type = match[1];
								addConnection(type, date);
							}
							else 
							{
								match = match("/^No configuration found for jvmid (.*)$/", details);
								if (match != null)
								{
									// an instrumented process is using a jvmid for which, it appears,
									// no module configuration exists
									ErrorMessage error = new ErrorMessage("J2C005");
									error.put("JVM ID", match[1]);
									super.messageContext.add(error);									
								}
								else
								{
									match = match("/^ERROR: LICENSE VERIFICATION FAILED !! EXITING $/", details);
									if (match != null)
									{
										// the license check failed
										ErrorMessage error = new ErrorMessage("J2C011");
										super.messageContext.add(error);									
									}
								}
							}
						}
					}
				}
			}
			super.messageContext.add(new TraceMessage("Closing " + j2cLogFile));
			reportConnections();
			checkConnectedJVMsAgainstConfiguredJVMs();
			this.close(j2cLogFileReader);
			j2cLogFileReader = null;
			// The result is set to true whenever the scan and reports finish without throwing.
			// J2C005 and J2C011 errors added during the scan leave it unchanged.
			this.result = true;
			super.messageContext.add(new TraceMessage("J2C log verified"));
		}
		catch (Throwable t)
		{
			ErrorMessage error = new ErrorMessage("J2C001");
			error.putStackTrace("stacktrace", t);
			super.messageContext.add(error);
			this.result = false;			
		}
		finally
		{
		 	this.close(j2cLogFileReader);			
		}
		return this.result;
	}

	private Date parseDate(String date)
		throws ParseException
	{
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(date);
	}

	private void reportConnections() 
	{
		super.messageContext.add(new TraceMessage("Reporting connection details..."));
		// global connections, including Archive Agent
		reportConnection("Archive Agent", getOldestConnection("Archive Agent"));	
		reportConnection("Archive Agent", getMostRecentConnection("Archive Agent"));
		
		getVerifierContext();
		
		Iterator ijvm = this.jvms.iterator();
		while (ijvm.hasNext())
		{
			J2CUtils.JVM jvm = (J2CUtils.JVM) ijvm.next();
			super.messageContext.add(new TraceMessage("JVMID: " + jvm.getJVMID()));			
		
			super.messageContext.add(new TraceMessage("Connections received from JVM ID \"" + jvm.getJVMID() + "\""));
			// Only the CommandServer and logger types are reported per JVM. A missing connection
			// prints as null here, not as the 'No connections' text that reportConnection uses.
			super.messageContext.add(new TraceMessage("Oldest connection: " + getOldestConnection("CommandServer", jvm)));
			super.messageContext.add(new TraceMessage("Oldest connection: " + getOldestConnection("logger", jvm)));
			super.messageContext.add(new TraceMessage("Most recent connection: " + getMostRecentConnection("CommandServer", jvm)));
			super.messageContext.add(new TraceMessage("Most recent connection: " + getMostRecentConnection("logger", jvm)));			
		}
	}

	private void reportConnection(String type, Connection connection) {
		if (connection == null)
			super.messageContext.add(new TraceMessage("No connections from " + type));
		else
			super.messageContext.add(new TraceMessage("Connection from " + type + ": " + connection));
		
	}

	private void checkConnectedJVMsAgainstConfiguredJVMs() 
	{
		super.messageContext.add(new TraceMessage("Checking connected JVM ID's against configured JVM ID's..."));
		
		Iterator ijvm = this.jvms.iterator();
		while (ijvm.hasNext())
		{
			J2CUtils.JVM jvm = (J2CUtils.JVM) ijvm.next();
			String jvmID = jvm.getJVMID();
			// J2C005 is added for every connected JVM ID absent from the configured list, so an ID
			// that also appeared in a 'No configuration found' message can be reported twice.
			if (!this.j2cUtils.getConfiguredJVMIDs().contains(jvmID))
			{
				ErrorMessage error = new ErrorMessage("J2C005");
				error.put("JVM ID", jvmID);
				super.messageContext.add(error);
			}
		}
	}

	public void addConnection(String type, Date date)
	{
		connections.add(new Connection(type, date));		
	}

	public void addConnection(String type, Date date, J2CUtils.JVM jvm)
	{
		// Per-JVM connections are stored on the JVM object under this verifier's getID() plus
		// '.connections', created on first use, and they keep log order.
		List connections = (List) jvm.getAttribute(getID() + ".connections");
		if (connections == null)
		{
			connections = new LinkedList();
			jvm.setAttribute(getID() + ".connections", connections);
		}
		connections.add(new Connection(type, date));		
	}

	public Connection getOldestConnection(String type)
	{
		return this.getOldestConnection(type, this.connections);
	}

	public Connection getOldestConnection(String type, J2CUtils.JVM jvm)
	{
		return this.getOldestConnection(type, (List) jvm.getAttribute(getID() + ".connections"));
	}

	/**
	 * Returns the first connection of the type in list order, while getMostRecentConnection keeps
	 * the last. For [logger A, CommandServer B, logger C], the oldest logger is A and the most
	 * recent is C. The order is log order, not a date comparison, and a null list gives null.
	 */
	private Connection getOldestConnection(String type, List connections) 
	{
		if (connections == null)
			return null;
		Connection candidate = null;
		Iterator iconnection = connections.iterator();
		while (candidate == null && iconnection.hasNext())
		{
			Connection connection = (Connection) iconnection.next();
			if (connection.matches(type))
				candidate = connection;
		}
		return candidate;
	}

	public Connection getMostRecentConnection(String type)
	{
		return this.getMostRecentConnection(type, this.connections);
	}

	public Connection getMostRecentConnection(String type, J2CUtils.JVM jvm)
	{
		return this.getMostRecentConnection(type, (List) jvm.getAttribute(getID() + ".connections"));
	}

	private Connection getMostRecentConnection(String type, List connections) 
	{
		if (connections == null)
			return null;
		Connection candidate = null;
		Iterator iconnection = connections.iterator();
		while (iconnection.hasNext())
		{
			Connection connection = (Connection) iconnection.next();
			if (connection.matches(type))
				candidate = connection;
		}
		return candidate;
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

	private static class Connection 
	{
		private String type;
		private Date date;
		
		Connection(String type, Date date)
		{
			this.type = type;
			this.date = date;
		}
		
		public boolean matches(String type)
		{
			// Reference equality covers the case where both types are null; otherwise equals
			// decides.
			return this.type == type || (this.type != null && this.type.equals(type));
		}
		
		public String toString()
		{
			return this.type + " (" + this.date + ")";
		}
	}

	/**
	 * Connected JVMs in the order first seen, read by both reporting steps.
	 */
	private List jvms = new LinkedList();
	/**
	 * Connections with no JVM: the Archive Agent and connections accepted without a JVM ID in
	 * parentheses.
	 */
	private List connections = new LinkedList();
	private J2CUtils j2cUtils;
}
