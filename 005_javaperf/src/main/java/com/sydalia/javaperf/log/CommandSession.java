/*
 * A daemon thread serves one socket client with a line protocol. It greets the client with the JVM
 * id, reads CR/LF-terminated lines and maps the first letter of each line to a static call on
 * CommandServer, such as logging switches, buffer flushes, RMI start, loop interval or survey
 * commands. CommandServer's session-alive flag stays true while commands run and is cleared on
 * quit or on a read failure, after which run closes the socket and the logger connection.
 */
package com.sydalia.javaperf.log;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.survey.interfaces.AdminInterface;
import com.sydalia.javaperf.survey.interfaces.PluginManagerFactory;
import com.sydalia.javaperf.survey.plugin.StatusManager;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.StringUtilities;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.StringTokenizer;

class CommandSession extends Thread {
	private String jvmId;
	private Socket client;
	private DataInputStream fromClient;
	private DataOutputStream toClient;
	private static final char CR = 0x0d;
	private static final char LF = 0x0a;
	/**
	 * The leading empty string makes this string concatenation; CR + LF alone would add the two
	 * chars as ints.
	 */
	private static final String CRLF = "" + CR + LF;
	private static Trace trace = Trace.getInstance(CommandSession.class);
	private static final String fileSep = BootstrapProperties.getInstance().getProperty("file.separator");

	/**
	 * The greeting is written during construction, so a failed write makes the constructor throw
	 * before the thread can be started.
	 */
	CommandSession(Socket client, DataOutputStream tc, DataInputStream fc, String jid) throws Exception {
		super("Memory Sampler session");
		this.client = client;
		toClient = tc;
		fromClient = fc;
		jvmId = jid;
		setDaemon(true);
		String text = new StringBuffer().append("CmdServer   ").append(jvmId).toString();
		sendLine(text);
	}

	/**
	 * Branches are tested in order, so a line matching no earlier letter reaches the t/f check and
	 * otherwise gets the help text. Any Exception raised inside is printed and swallowed, so a bad
	 * command does not end the session.
	 */
	private void execute(String cmd) throws Exception {
		AdminInterface survey_plugin = null;
		try {
			if (first(cmd, 'a')) {
				// The second character is compared case-sensitively: "at" turns event logging on,
				// while "af" or "aT" turn it off.
				if (cmd.charAt(1) == 't') {
					CommandServer.setLoggerEventLogging(true);
				} else {
					CommandServer.setLoggerEventLogging(false);
				}
			} else if (first(cmd, 'p')) {
				CommandServer.flushBuffers();
			} else if (first(cmd, 'r')) {
				try {
					trace.log(TraceLevel.INFO, this, "rmi", new Object[] { "starting", "host", CommandServer._host, "port",
							new Integer(CommandServer._port) });
					LogPlugIn.getInstance().startRMIJVMConnection(CommandServer._jvmid, CommandServer._host, CommandServer._port);
				} catch (Throwable t) {
					trace.log(TraceLevel.ERROR, this, "unexpected", t, new Object[] { "starting", "host", CommandServer._host, "port",
							new Integer(CommandServer._port) });
				}
			} else if (first(cmd, 'l') && cmd.charAt(1) == '=') {
				// "l=500" sets the loop interval to 500; a non-numeric value throws
				// NumberFormatException, which the outer catch prints.
				int ival = Integer.parseInt(cmd.substring(2));
				CommandServer.setLoopInterval(ival);
			} else if (first(cmd, 's') && cmd.charAt(1) == '=') {
				// first token is the survey command, the rest are its arguments
				String commandStr = cmd.substring(2);
				// Example: "s=shs a b" gives command "shs" and args {"a","b",null,null,null};
				// tokens past the fifth argument are dropped.
				String[] args = new String[5];
				String command = "";
				StringTokenizer st = new StringTokenizer(commandStr);
				int i = 0;
				while (st.hasMoreTokens()) {
					String temp = st.nextToken();
					if (i == 0) {
						command = temp;
					} else if (i - 1 < args.length) {
						args[i-1] = temp;
					}
					i++;
				}
				String errMsg = "";
				try {
					survey_plugin = PluginManagerFactory.getSurveyPluginManager(true);
				} catch (Exception anyex) {
					anyex.printStackTrace();
					errMsg = "  Additional info: " + anyex.getMessage();
				} catch (Error anyer) {
					anyer.printStackTrace();
					errMsg = "  Additional info: " + anyer.getMessage();
				}
				// errMsg holds the thrown text when the lookup failed and stays empty when it
				// returned null; either way the failure is stored as a status and no survey
				// command runs.
				if (survey_plugin == null) {
					System.err.println("PSJE[ERROR] Survey PluginManager.getPluginManager == null." + errMsg);
					terminateCommandWithFailed(jvmId, command, "Survey getPluginManager == null, likely cause is unexpected OutOfMemoryError." + errMsg);
					return;
				}
				// Commands match ignoring case and map to codes 0 to 4 in the order shs, ehs, chs,
				// aai, aac; any other command does nothing. After ehs the TAC exclude file is also
				// written when a TAC manager exists.
				if (command.equalsIgnoreCase("shs")) {
					survey_plugin.executeCommand(0, args);
				} else if (command.equalsIgnoreCase("ehs")) {
					survey_plugin.executeCommand(1, args);
					String server = BootstrapProperties.getInstance().getProperty("indepth.j2ee.server");
					if (CommandServer.getTACManager() != null) {
						if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
							trace.log(TraceLevel.DEBUG, "Writing TAC exclude file to " + server + " for process id " + CommandServer.GetProcessID());
						}
						CommandServer.getTACManager().writeAdaptiveExcludeFile(server);
					}
				} else if (command.equalsIgnoreCase("chs")) {
					survey_plugin.executeCommand(2, args);
				} else if (command.equalsIgnoreCase("aai")) {
					survey_plugin.executeCommand(3, args);
				} else if (command.equalsIgnoreCase("aac")) {
					survey_plugin.executeCommand(4, args);
				}
			} else if (first(cmd, 'n')) {
				CommandServer.refreshTACConfig();
			} else {
				boolean e = first(cmd, 't');
				if (e || first(cmd, 'f')) {
					CommandServer.diagnostic(new StringBuffer().append("Logging set to ").append(e).toString());
					CommandServer.setLoggerEnabled(e);
				} else {
					help();
				}
			}
		} catch (Exception aanyex) {
			aanyex.printStackTrace();
		}
	}
	
	/**
	 * Saves a FAILED status under <j2ee home>/config/<jvm> with start and completion at the same
	 * current time. Null arguments and any Exception or Error are only traced at DEBUG, so nothing
	 * is thrown to the caller.
	 */
	private void terminateCommandWithFailed(String jvmId, String command, String msg) {
		try {
			if (jvmId == null) {
				throw new Exception("terminateCommandWithFailed called with null jvmId");
			}
			if (command == null) {
				throw new Exception("terminateCommandWithFailed called with null command");
			}
			String thisJvm = jvmId;
			// The id is cut at the first "_0" when it ends with "_0" and that first match lies
			// past index 1: "server1_0" becomes "server1", while "a_0" stays unchanged.
			int thisIdx = jvmId.indexOf("_0");
			if (jvmId.endsWith("_0") && thisIdx > 1) {
				thisJvm = jvmId.substring(0, thisIdx);
			}
			String jvmpath = "" + BootstrapProperties.getInstance().getProperty("indepth.j2ee.home") + fileSep + "config" + fileSep + thisJvm;
			StatusManager.init(jvmpath);
			if (command.equalsIgnoreCase("shs")) {
				StatusManager.setCommand("Start");
			} else if (command.equalsIgnoreCase("ehs")) {
				StatusManager.setCommand("Stop");
			} else if (command.equalsIgnoreCase("chs")) {
				StatusManager.setCommand("Cancel");
			} else if (command.equalsIgnoreCase("aai") || command.equalsIgnoreCase("aac")) {
				StatusManager.setCommand("Configure");
			} else {
				command = new StringBuffer().append(command).append(" this command is UNKNOWN").toString();
				StatusManager.setCommand(command);
			}
			StatusManager.setStartTime(StatusManager.getTime());
			StatusManager.setCompletionTime(StatusManager.getTime());
			StatusManager.setResult(StatusManager.FAILED);
			StatusManager.setMessage(msg);
			StatusManager.saveStatus();
			trace.log(TraceLevel.DEBUG, new StringBuffer().append("terminateCommandWithFailed completed normally jvm=").append(jvmpath).append(" command=").append(command).append("\n").append(StatusManager.readStatus()).toString());
		} catch (Exception e) {
			trace.log(TraceLevel.DEBUG, new StringBuffer().append("terminateCommandWithFailed unexpected Exception ").append(e.getMessage()).toString(), e);
		} catch (Error er) {
			trace.log(TraceLevel.DEBUG, new StringBuffer().append("terminateCommandWithFailed unexpected Error ").append(er.getMessage()).toString(), er);
		}
	}

	/**
	 * True when s is non-empty and the first character of StringUtilities.lower(s) equals lower,
	 * so an empty line matches no letter and ends in help.
	 */
	private boolean first(String s, char lower) {
		return s.length() > 0 && StringUtilities.lower(s).charAt(0) == lower;
	}

	private void help() throws Exception {
		String[] helpText = {
			"", 
			"Memory Sampler Server.", 
			"", 
			"Enter m to retrieve heap stats, or q to quit", 
			""
		};

		for (int i = 0; i < helpText.length; i++) {
			sendLine(helpText[i]);
		}
	}


	/**
	 * Quit is handled here so the loop can break, and it also disables the logger. An IOException,
	 * including premature EOF, marks the session dead and stops the loop; other exceptions
	 * propagate to run.
	 */
	private void readAndExecuteCmds()
		throws Exception {
		while (true) {
			try {
				String cmd = readCommand();
				CommandServer.diagnostic(new StringBuffer().append("CommandServer.readAndExecuteCmds(").append(cmd).append(")").toString());

				if (first(cmd, 'q')) {
					trace.log(TraceLevel.INFO, "Command server received quit command");
					CommandServer.setSessionAlive(false);
					CommandServer.setLoggerEnabled(false);
					break;
				}

				execute(cmd);
			} catch (IOException e) {
				trace.log(TraceLevel.ERROR, new StringBuffer().append("Exception while command server was executing commands: ").append(e.toString()).toString());
				CommandServer.setSessionAlive(false);
				break;
			}
		}
	}

	/**
	 * Reads one byte at a time until LF and returns the text without it; CR is dropped wherever it
	 * appears, so "p\r\n" and "p\n" read alike. Each byte is cast straight to a char.
	 */
	private String readCommand() throws Exception {
		StringBuffer cmd = new StringBuffer();
		while (true) {
			int c = fromClient.read();

			if (c == -1) {
				throw new IOException("premature EOF");
			}
			switch (c) {
			case LF:
				CommandServer.diagnostic(
					new StringBuffer().append("Receive ").append(cmd.toString()).toString());
				return cmd.toString();
			case CR:
				continue;

			default:
				cmd.append((char) c);

			}
		}
	}

	/**
	 * The finally block runs on quit, EOF and any Throwable; Throwables are first passed to
	 * CommandServer.reportException.
	 */
	public void run() {
		CommandServer.diagnostic("In CommandSession");

		try {
			CommandServer.setSessionAlive(true);
			readAndExecuteCmds();
		} catch (Throwable any) {
			CommandServer.reportException(any);
		} finally {
			try {
				client.close();
				CommandServer.closeLoggerConnection();
			} catch (Exception any) {
				CommandServer.reportException(any);
			}
		}
	}

	/**
	 * Each line gets CRLF appended and is encoded with the platform default charset.
	 */
	private void sendLine(String text) throws Exception {
		toClient.write(new StringBuffer().append(text).append(CRLF).toString().getBytes());
	}

}
