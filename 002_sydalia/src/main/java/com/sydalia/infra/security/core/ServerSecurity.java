/*
 * Talks to one remote server about its security setup. The setup-file methods read infra/setup.xml
 * from the server through FilesHandler, or start from an empty "setup" element if the file is
 * absent. They replace its "crypt" child with the given one, then either send it in an
 * "update-setup-file-crypt" request or print it to a local folder. Other requests go either to the
 * "in-crypt-update" communication service, whose XML answer is checked for errors, or as shell
 * commands over a Unix or Windows server connection, judged by a marker word in the output.
 */
package com.sydalia.infra.security.core;

import com.sydalia.infra.security.SecurityLogger;
import com.sydalia.infra.transport.ServerConnection;
import com.sydalia.infra.transport.ServerConnectionUnix;
import com.sydalia.infra.transport.ServerConnectionWindows;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.streams.EnhancedInputStream;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.xml.XMLAnswerException;
import com.sydalia.shared.util.xml.XmlAnswer;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.InputStream;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class ServerSecurity
{
	private Integer             m_serverId;
	private String              m_serverFullName;
	private int                 m_serverPort;
	/**
	 * Install-key mode for communication requests only; the setup-file methods take their own flag
	 * instead.
	 */
	private boolean             m_cryptXor;
	private I3fpSecurityPath m_serverFiles;

	public ServerSecurity(Integer i_serverId, String i_serverAlias, String i_serverFullName, int i_serverPort, boolean i_cryptXor)
	{
		m_serverId = i_serverId;
		m_serverFullName = EnhancedString.lower(i_serverFullName);
		m_serverPort = i_serverPort;
		m_cryptXor = i_cryptXor;
		m_serverFiles = new I3fpSecurityPath(EnhancedString.lower(i_serverAlias));
	}

	public void updateServerSetupFile(Element i_crypt, boolean i_Xor) throws PssInternalException
	{
		SecurityLogger.getLogger().fine("Update setup file for server: " + m_serverFullName);
		Element request = new Element("root");
		request.addContent(new Element("operation").setText("update-setup-file-crypt"));

		Element setup = getSetupFileFromServer(i_crypt, i_Xor);
		// The root of a parsed document already has a parent; detaching it lets jdom accept it as
		// content of the request element.
		setup.detach();

		request.addContent(setup);
		SecurityLogger.getLogger().fine("send Update setup file for server: " + m_serverFullName);
		sendRequestViaCommunication(request);
	}

	public void updateServerSetupFileLocalFolder(Element i_crypt, boolean i_Xor) throws PssInternalException
	{
		Element setup = getSetupFileFromServer(i_crypt, i_Xor);
		// Writes the merged setup to setup.xml in the server's local folder instead of sending it.
		new XmlPrinter(setup).print(getServerLocalSetupFilePath());
	}

	public String getServerLocalSetupFilePath()
	{
		return m_serverFiles.getServersFolder() + "/" + "setup.xml";
	}

	private Element getSetupFileFromServer(Element i_crypt, boolean i_Xor) throws PssInternalException
	{
		FilesHandler handler = new FilesHandler(m_serverFullName, m_serverPort);
		handler.setInstallKeyMode(i_Xor);

		Element setup = new Element("setup");
		if (handler.fileExists("infra/setup.xml"))
		{
			setup = new XmlBuilder(handler.getFileInputStream("infra/setup.xml")).getRoot();
		}
		// removeChild drops the first "crypt" child only, and the given element is appended at the
		// end, so a single existing crypt section is replaced.
		setup.removeChild("crypt");
		setup.addContent(i_crypt);
		return setup;
	}

	public void sendRequestViaAdUnix(String i_telnetUser, String i_telnetPassword, String i_workingFolder, String i_command, Element i_stdin) throws PssInternalException
	{
		SecurityLogger.getLogger().fine("Running via AD");
		ServerConnection serverConnection = null;
		serverConnection = new ServerConnectionUnix(m_serverId, m_serverFullName, i_telnetUser, i_telnetPassword, true);
		try
		{
			// The cd command gets a placeholder "none" on standard input, and its output is not
			// checked.
			String inputString = "none";
			InputStream in = new EnhancedString(inputString).toInputStream();
			String result = serverConnection.runCommand("cd " + i_workingFolder, in, 30000);

			// The request XML is serialized and fed to the real command as standard input, with
			// the same 30000 timeout value as the cd command.
			inputString = new XMLOutputter().outputString(i_stdin);
			in = new EnhancedString(inputString).toInputStream();
			result = serverConnection.runCommand(i_command, in, 30000);

			// Success means only that the word "success" appears somewhere in the output.
			if (result.indexOf("success") == -1)
				throw new InfraException(null, "Unable to execute command. Error details:" + result);
		}
		finally
		{
			// The connection is freed whether the commands succeed or throw.
			serverConnection.free();
		}
	}

	public void sendRequestViaAdWindows(String i_telnetUser, String i_telnetPassword, String i_workingFolder, String i_command) throws PssInternalException
	{
		SecurityLogger.getLogger().fine("Running via AD");
		ServerConnection serverConnection = null;
		serverConnection = new ServerConnectionWindows(m_serverId, m_serverFullName, i_telnetUser, i_telnetPassword, false);

		try
		{
		// The /D switch lets cmd change drive as well as folder.
		String result = serverConnection.runCommand("cd /D " + i_workingFolder, 30000);
		result = serverConnection.runCommand(i_command, 30000);
		// The echoed command and the prompt are stripped before checking for "Done"; on failure
		// the cleaned output is attached as the "details" parameter.
		result = formatResult(result, i_command);

		if (result.indexOf("Done") == -1)
		{
			InfraException e = new InfraException(null, "done missing");
			e.setErrorNumber(18010);
			e.setParameter("details", result);
			throw e;
		}
		}
		finally
		{
			serverConnection.free();
		}
	}


	/**
	 * The order matters: removing lone backspaces first would leave CR-LF pairs behind. With
	 * command "cmd", "cmd\b\r\nDone" becomes "\b\r\nDone" and then "Done".
	 */
	private String formatResult(String i_result, String i_command)
	{

		i_result = new EnhancedString(i_result).replaceAll(i_command, ""); // remove command from the result
		i_result = new EnhancedString(i_result).replaceAll("\b\r\n", "");  // remove \b carriage-return and new line that came from the control line
		i_result = new EnhancedString(i_result).replaceAll("\b", "");       // remove all \b control charecter (they are not always followed by carriage-return and new line, because we can have more than one \b in a row).
		i_result = new EnhancedString(i_result).replaceAll("autodiscoverysession>", "");
		return i_result;
	}

	public void sendRequestViaCommunication(Element i_input) throws PssInternalException
	{
		SecurityLogger.getLogger().fine("Running via Communication");
		// Sends to the "in-crypt-update" service on the server's port, with a 300000 timeout set
		// before the call.
		ClientRequestor requestor = new ClientRequestor("in-crypt-update", m_serverFullName, m_serverPort);
		requestor.setInstallKeyMode(m_cryptXor);

		ClientData cd = new ClientData(new Document(i_input));
		requestor.setTimeout(300000);
		cd = requestor.sendAndReceive(cd);

		InputStream ret = cd.getReturnedInputStream();

		String result = new EnhancedInputStream(ret).loadToString();

		// The answer is parsed as XML and checked for errors at every level; any error becomes an
		// InfraException carrying the full answer text.
		XmlBuilder builder = XmlBuilder.loadString(result);
		try
		{
			XmlAnswer.checkNoErrorAllLevels(builder.getRoot());
		}
		catch (XMLAnswerException e)
		{
			throw new InfraException(e, "error returned from update on server " + m_serverFullName + " (" + result + ")");
		}
	}
}
