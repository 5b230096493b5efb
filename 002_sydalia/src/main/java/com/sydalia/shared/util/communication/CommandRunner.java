package com.sydalia.shared.util.communication;

import com.sydalia.infra.communication.CommunicationLogger;
import com.sydalia.infra.communication.core.MessageParms;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.os.LocalOsDetails;
import com.sydalia.shared.util.os.LocalOsDetailsPlain;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * Builds a shell command line from XML configuration and runs it in the working folder, piping
 * input to stdin and returning stdout with stderr merged.
 */
public class CommandRunner {

	private final static String ARG = "arg";
	private String[] m_cmdArray = null;
	private String[] m_envArray = null;
	private String m_product;
	private String m_msgCode;
	private String m_clientAddress;
	private String m_workingFolder;
	private String m_cleanCommand;
	
	public CommandRunner(Element commandConfig, String product, String theMsgCode, String theClientAddress, String workingFolder) throws PssInternalException {
		m_msgCode = theMsgCode;
		m_clientAddress = theClientAddress;
		m_product = product;
		if (workingFolder == null) {
			m_workingFolder = CommunicationRootFolder.getRootFolder();
		} else {
			m_workingFolder = workingFolder;
		}
		collectCmdLine(commandConfig);
		collectEnvironment(commandConfig);
		// check validity
		securityCheck(m_cmdArray[0]);
		// wrap command with env settings and shell
		combineArrays();
	}
	
	private void collectCmdLine(Element commandConfig) throws CommunicationException {
		String osTagName;
		Element osElement, cmdlineElement;
		List<?> argsList;
		Iterator<?> argsIterator;
		StringBuffer cleanCommand;
		Element arg;

		// get tag based on current OS
		osTagName = getCmdLineTag(commandConfig);
		osElement = commandConfig.getChild(osTagName);
		if (osElement == null) throw new CommunicationException("missing " + osTagName + " in entries file for service id " + m_msgCode);

		// get cmd
		cmdlineElement = osElement.getChild("command");
		// The number of "arg" children fixes the array size; the iterator below assumes the list
		// does not change meanwhile.
		argsList = osElement.getChildren(ARG);
		
		cleanCommand = new StringBuffer();
		m_cmdArray = new String[1 + argsList.size()];
		// The command is always made relative to the working folder by prefixing "./".
		m_cmdArray[0] = "." + File.separator + cmdlineElement.getText();
		cleanCommand.append(m_cmdArray[0]);
		argsIterator = argsList.iterator();
		for (int i=1; i<m_cmdArray.length; i++) {
			arg = (Element) argsIterator.next();
			m_cmdArray[i] = arg.getText();
			cleanCommand.append(" " + m_cmdArray[i]);
		}
		m_cleanCommand = cleanCommand.toString();
	}
	
	public String getCleanCommand() {
		return m_cleanCommand;
	}
	
	private void collectEnvironment(Element commandConfig) {
		Element envElement, e;
		List<?> varsList;
		Iterator<?> varsIterator;
		String name, value;

		// get env
		envElement = commandConfig.getChild("env");
		if (envElement == null) return;
		
		varsList = envElement.getChildren();
		m_envArray = new String[varsList.size()];
		varsIterator = varsList.iterator();
		for (int i=0; i<m_envArray.length; i++) {
			e = (Element) varsIterator.next();
			// Each env child must have "name" and "value" children.
			name = e.getChild("name").getText();
			value = e.getChild("value").getText();
			m_envArray[i] = name + "=" + value;
		}
	}

	private void securityCheck(String cmd) throws CommunicationException {
		// Rejecting ".." keeps the relative command from leaving the working folder; the file must
		// also exist there.
		if (cmd.indexOf("..") != -1)
		{
			throw new CommunicationException("security restriction: use of '..' in command line in disallowed");
		}
		if (! new File(m_workingFolder + File.separator + cmd).exists()) {
			throw new CommunicationException("cmdline file not found: " + m_cmdArray[0]);
		}
	}
	
	/*
	 * keeps the entries of the first array (shell & switch) as separate elements
	 * and joins the second array (cmd & args) into a single shell command string
	 * returns array to be used by runtime exec
	 */
	private String[] specialJoinArray(String[] a,String[] b)
	{
		String all = "";
		String run = "";
		String[] ret;
		
		// The result is the shell, its switch and one string holding the whole command, e.g.
		// {"/bin/ksh", "-c", "export A=1;./run x 2>&1"}.
		ret = new String[a.length + 1];
		
		// join first array (OS command + shell switch)
		int curr = 0;
		for (int i=0; i<a.length; i++)
		{
			all = all + "\"" + a[i] + "\" ";
			ret[curr++] = a[i];
		}
		
		// join second array (cmd + args)
		for (int i=0; i<b.length; i++)
		{
			// Arguments are joined with spaces and no quoting, so the shell splits and interprets
			// them again.
			run = run + b[i] + " ";
		}

		// since this is shell command, redirect error stream to std out
		// in this version we don't distinguish between the twos
		run = run + "2>&1";
		ret[curr++] = run;
		all = all + "\"" + run + "\"";
		new CommunicationLogger(m_product).logFine(m_msgCode, m_clientAddress, "running command: " + all);
		return ret;
	}

	private void combineArrays() throws PssInternalException {
		String shell;
		String shellSwitch;
		String varSet;
		String cmdSep;
		
		if (new LocalOsDetails().isWindowsMachine()) {
			String folder = System.getenv("windir");
			shell = folder + "\\system32\\cmd.exe";
			shellSwitch = "/c";
			varSet = "set ";
			cmdSep = "&";
		} else {
			shell = "/bin/ksh";
			shellSwitch = "-c";
			varSet = "export ";
			cmdSep = ";";
		}
		
		// add env to command
		if (m_envArray != null) {
			String set;
			
			for (int i=0; i<m_envArray.length; i++) {
				set = varSet + m_envArray[i] + cmdSep;
				// Each setting is prepended, so the last variable in the list ends up first in the
				// command string.
				m_cmdArray[0] = set + m_cmdArray[0];
			}
		}
		
		// add shell command
		String newArray[] = new String[2];
		newArray[0] = shell;
		newArray[1] = shellSwitch;
		m_cmdArray = specialJoinArray(newArray,m_cmdArray);
	}

	public String getCommand() throws CommunicationException {
		String ret = "";
		for (int i=0; i<m_cmdArray.length; i++)
		{
			// This quotes from the third element on, to match the single command string built by
			// specialJoinArray.
			if (i == 2) ret = ret + "\"";
			ret = ret + m_cmdArray[i] + " ";
		}
		ret = ret + "\"";
		return ret;
	}
	
	public InputStream runCommand(InputStream input) throws PssInternalException {
		BufferedInputStream cmdIn;
		BufferedOutputStream cmdOut;
		Process process;
		Runtime rt;

		rt = Runtime.getRuntime();
		try {
			process = rt.exec(m_cmdArray,null, new File(m_workingFolder));
		} catch (Exception e) {
			throw new InfraException(e, "error running command");
		}
		cmdIn = new BufferedInputStream(process.getInputStream());
		cmdOut = new BufferedOutputStream(process.getOutputStream());
		final BufferedOutputStream stdin = cmdOut;
		final InputStream source = input;
		// send all to command (possibly zero buffer) from a separate thread, so the output
		// can be read while the input is still being written
		Thread writer = new Thread() {
			public void run() {
				int n;
				try {
					// Input is copied in 64,000-byte chunks; closing stdin afterwards signals end of input
					// to the command.
					byte[] buffer = new byte[64 * 1000]; 
					while ((n = source.read(buffer)) != -1) {
						stdin.write(buffer,0,n);
					}
					stdin.close();
				} catch (IOException e) {
					// client disconnected. not problem, since we still need to collect the output and return
					new CommunicationLogger(m_product).logFine("Command line for msgcode (" + m_msgCode + ") did not read all input from stdin. Continue to run command anyway", e);
					try {
						stdin.close();
					} catch (IOException e3) {
						new CommunicationLogger(m_product).logFine("error closing input stream", e3);
					}
				}
			}
		};
		writer.setDaemon(true);
		writer.start();
		try {
			// ignore errors.
			// we don't know how the user command is written.
			// he might chose to return errors in regular stream and put '0' return code
			// so all errors either goes into std stream or ignored
			process.getErrorStream().close();
		} catch (Exception e2) {
			new CommunicationLogger(m_product).logFine("error closing error stream", e2);
		}
		return cmdIn;
	}
	
	/**
	 * A generic "cmdline" tag takes precedence over the OS-specific tags.
	 */
	private String getCmdLineTag(Element elem) {
		
		if (elem == null) return "cmdline";
		if (elem.getChild("cmdline") != null) {
			return "cmdline";
		}
		if (LocalOsDetailsPlain.isWindows()) {
			return "win-cmdline";
		}
		return "unix-cmdline";
	}
	
	public static InputStream runLocal(String data, String serviceId, Integer i3XmlLen) throws PssInternalException {
		InputStream in;
		
		in = new EnhancedString(data).getInputStream();
		return runLocal(in, serviceId, i3XmlLen);
	}
	
	public static InputStream runLocal(InputStream input, String serviceId, Integer i3XmlLen) throws PssInternalException {
		MessageParms parms;
		Element cmdXml;
		CommandRunner runner;
		
		parms = new MessageParms(serviceId);
		if (! parms.getAction().equals("CMD")) {
			throw new InfraException(null, "Internal error - cmd not found for service id (" + serviceId + ")");
		}
		cmdXml = parms.getCmdParms();
		addI3XmlLen(cmdXml, i3XmlLen);
		runner = new CommandRunner(cmdXml, "IN", serviceId, "local", null);
		return runner.runCommand(input);
	}

	/*
	 * add env variable I3_XML_LEN to command
	 */
	private static void addI3XmlLen(Element parms, Integer i3XmlLen) throws PssInternalException {
		Element env, var;
		
		// A null length adds no variable; otherwise I3_XML_LEN is appended to the env section,
		// which is created if missing.
		if (i3XmlLen == null) return;
		
		env = parms.getChild("env");
		if (env == null) {
			env = new Element("env");
			parms.addContent(env);
		}
		
		var = new Element("var");
		var.addContent(new Element("name").setText("I3_XML_LEN"));
		var.addContent(new Element("value").setText(new Integer(i3XmlLen).toString()));
		env.addContent(var);
	}

}
