/*
 * Reads a file name from the request stream and turns every forward slash into a backslash. It
 * rejects unsafe names, then passes the name as the argument to a batch script that copies a
 * service file and waits for it to finish. Any non-blank output from the script fails the request
 * with error 21355. Silence counts as success, and a setup-mode script output handler is then
 * completed on the response stream.
 */
package com.sydalia.infra.update.requests.internal;

import com.sydalia.shared.util.command.Command;
import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.communication.ServerClassInterface;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.setup.ScriptOutputHandler;
import com.sydalia.shared.util.streams.EnhancedInputStream;
import com.sydalia.shared.util.string.EnhancedString;

public class RequestServiceCopy implements ServerClassInterface
{
	public static final String SERVICE_ID = "in-service-copy";

	/**
	 * Characters that a command line can treat as operators, quoting, variable expansion or line
	 * breaks; any one of them in the file name rejects it.
	 */
	private static final String COMMAND_METACHARACTERS = "&|<>^\"%!\r\n\0";

	@Override
	public void serverClassFunction(ServerClassDataInterface myData) throws Exception
	{
		EnhancedInputStream requestInputStream = new EnhancedInputStream(myData.getInputStream());
		String serviceFileName = requestInputStream.loadToString();

		// Slashes are converted before the check so that a leading slash is caught by the
		// leading-backslash test; for example "/etc" becomes "\etc" and is rejected.
		serviceFileName = new EnhancedString(serviceFileName).replaceAll("/", "\\");
		checkFileSecure(serviceFileName);
		String psinServiceCopy = "infra\\bin\\psin_service_copy.bat " + serviceFileName;

		Command command = new Command(psinServiceCopy);
		command.run();
		// Waiting for completion first means all of the script's output has been collected before
		// it is checked.
		command.waitForCompletion();

		String result = command.getAllResult();
		checkResult(result, psinServiceCopy);

		ScriptOutputHandler scriptOutputHandler = new ScriptOutputHandler();
		scriptOutputHandler.setOutput(myData.getOutputStream());
		scriptOutputHandler.setSetupMode(true);
		scriptOutputHandler.done();
	}

	/**
	 * @param result
	 * @param commandLine
	 * @throws PssInternalException
	 */
	private void checkResult(String result, String commandLine) throws PssInternalException
	{
		// Whitespace-only output counts as success. Otherwise the message carries only the output,
		// while the internal parameter holds the full command line followed by the output.
		if (result.trim().length() == 0) return;

		InfraException infraException = new InfraException(21355, "copy service failed more details:" + result);
		String internal = commandLine + "\n" + result;
		infraException.setParameter("internal", internal);
		throw infraException;
	}

	/**
	 * @param serviceFileName
	 * @throws PssInternalException
	 */
	private void checkFileSecure(String serviceFileName) throws PssInternalException
	{
		// A name passes only if it does not start with a backslash, holds no ".." and has no
		// metacharacter; for example "svc.xml" passes, while "a&b" or "..\x" throw error 21354.
		if (!serviceFileName.startsWith("\\") && net.sourceforge.retroweaver.runtime.java.lang.String_.contains(serviceFileName, "..") == false && !hasCommandMetacharacter(serviceFileName)) return;
		InfraException infraException = new InfraException(21354, "file name is not secure:" + serviceFileName);
		infraException.setParameter("file-name", serviceFileName);
		throw infraException;
	}

	/**
	 * Scans left to right and returns true at the first character found in COMMAND_METACHARACTERS;
	 * an empty string yields false.
	 */
	private static boolean hasCommandMetacharacter(String value)
	{
		for (int i = 0; i < value.length(); i++) {
			if (COMMAND_METACHARACTERS.indexOf(value.charAt(i)) >= 0) return true;
		}
		return false;
	}
}
