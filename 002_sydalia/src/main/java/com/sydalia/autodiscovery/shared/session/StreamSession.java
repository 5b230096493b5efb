package com.sydalia.autodiscovery.shared.session;

import com.sydalia.autodiscovery.shared.SessionException;
import com.sydalia.autodiscovery.shared.TimeoutException;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.autodiscovery.shared.util.StringUtils;
import com.sydalia.shared.util.logger.Level;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

/**
 * StreamSession represents a generic session interface that is based on
 * initiating a session to a remotely and being able to run commands on the
 * remote machine by reading and writing streams.
 * 
 */
public abstract class StreamSession extends AbstractSession {
	private static final String CREATE_DIR_COMMAND = "mkdir -p";

	/**
	 * the session reader thread that is responsible for reading each time each
	 * command output
	 */
	protected SessionReaderThread m_sessionReaderThread;

	private boolean m_wrapLines = true;

	/**
	 * constructor
	 * 
	 * @param connectionProperties
	 * @param sessionType
	 * @param sessionConfig
	 * @throws SessionException
	 */
	protected StreamSession(ConnectionProperties connectionProperties,
			String sessionType, SessionConfig sessionConfig)
			throws SessionException {
		super(connectionProperties, sessionType, sessionConfig);

		m_sessionReaderThread = new SessionReaderThread(this);
	}

	/**
	 * get the session context
	 * 
	 * @return the session context
	 */
	public SessionContext getSessionContext() {
		return m_sessionContext;
	}

	/**
	 * set the flag that indicate wether the command being sent to the session
	 * will be wrapped or not.
	 * 
	 * @param wrapLines
	 *            indicate whether the commands should be wrapped or not
	 */
	public void setWrapLines(boolean wrapLines) {
		m_wrapLines = wrapLines;
	}

	/**
	 * read the input from the session until a certain output token encountered
	 * 
	 * @param endingReadToken :
	 *            the token which if its encountered that means the output has
	 *            finished being read
	 * @param readTimeout :
	 *            timeout for reading the output
	 * @param inputStream
	 *            the input stream to read from
	 * @param resultOutputStream
	 *            the stream which to write the read contents
	 * @throws SessionException
	 * @throws TimeoutException
	 */
	public void readInputUntil(String endingReadToken, long readTimeout,
			InputStream inputStream, OutputStream resultOutputStream)
			throws SessionException, TimeoutException {

		// setParams prepares the reader thread to read from the input stream
		// and write what it reads into the output stream until the
		// ending token is read.
		m_sessionReaderThread.setParams(endingReadToken, inputStream,
				resultOutputStream, m_sessionLogger);

		try {

			// The lock on the reader thread must be held before startReading, so a completion
			// notify cannot slip in before wait begins and be lost.
			synchronized (m_sessionReaderThread) {
				ADLogger.sharedlogger.log(Level.FINEST,
						ADLogger.NO_RESOURCE, "StreamSession starts a new "
								+ "reading session with endingReadToken:"
								+ endingReadToken, null);
				m_sessionReaderThread.startReading();
				ADLogger.sharedlogger
						.log(Level.FINEST, ADLogger.NO_RESOURCE,
								"StreamSession going to wait until timeout"
										+ " of " + readTimeout, null);

				// A readTimeout of 0 means no limit: wait(0) blocks until notified, and the loop
				// below only leaves on a timeout when readTimeout is non-zero.
				long remainingSleepTime = readTimeout;
				// indicate the elapsed time before current time
				long startTime = System.currentTimeMillis();
				// wait can return early or with no notify, so elapsed time is measured from the
				// start each pass. For example, a 5000 ms timeout with 1200 ms passed leaves 3800
				// ms for the next wait.
				while (true) {
					// wait until timeout expires or the reader thread
					// indicates that it has finished reading
					m_sessionReaderThread.wait(remainingSleepTime);
					long endTime = System.currentTimeMillis();
					long passedTime = endTime - startTime;
					// calculate the remaining time to sleep
					remainingSleepTime = readTimeout - passedTime;
					// Finishing takes priority over timing out, so a read that completes exactly
					// at the deadline still counts as success.
					if (m_sessionReaderThread.isFinished()
							|| remainingSleepTime <= 0 && readTimeout != 0) {
						break;
					} else {
						// if we woke up while we haven't finished with
						// the reader thread continue to wait
						ADLogger.sharedlogger.log(Level.FINER,
								ADLogger.NO_RESOURCE, "StreamSession Thread "
										+ "woke up "
										+ "but the reader thread hasn't "
										+ "finished "
										+ "nor timeout has arrived "
										+ "(remaining sleep time:"
										+ remainingSleepTime
										+ "). maybe system behaviour", null);
					}
				}
				ADLogger.sharedlogger.log(Level.FINEST,
						ADLogger.NO_RESOURCE, "StreamSession woke up from "
								+ "waiting", null);
			}
		} catch (InterruptedException interruptedException) {
			ADLogger.sharedlogger.log(Level.CONFIG, "1005006",
					new Object[] { this }, interruptedException);
		}

		// Reached after a timeout or an interrupt. Either way an unfinished reader is stopped, so
		// a later call can reuse the same reader thread.
		if (!m_sessionReaderThread.isFinished()) {
			// the wait ended and reading hasn't finished
			ADLogger.sharedlogger.log(Level.CONFIG, "1005007", new Object[] {
					this, endingReadToken, Long.toString(readTimeout) });
			ADLogger.sharedlogger.log(Level.FINEST, ADLogger.NO_RESOURCE,
					"StreamSession: going to stop reader thread", null);
			// stop the reader thread
			m_sessionReaderThread.stopReading();
			ADLogger.sharedlogger.log(Level.FINEST, ADLogger.NO_RESOURCE,
					"StreamSession: reader thread was stopped", null);
			throw new TimeoutException("Timeout exception is thrown. reader"
					+ " thread of session " + this + " is interrupted"
					+ " since ending token " + endingReadToken
					+ " wasn't found in output or "
					+ "hasn't finish the reading in " + readTimeout
					+ " milliseconds.");
		} else {
			// Errors caught on the reader thread are rethrown here on the caller's thread once
			// reading has finished.
			if (m_sessionReaderThread.hasError()) {
				ADLogger.sharedlogger.log(Level.WARNING, "1005008",
						new Object[] { this }, m_sessionReaderThread
								.getException());
				throw m_sessionReaderThread.getException();
			}
		}

	}

	/**
	 * read the input from the session until the primary command prompt is
	 * encountered in the output
	 * 
	 * @param readTimeout
	 *            timeout for reading the output
	 * @param inputStream
	 *            the input stream to read from
	 * @param resultOutputStream
	 *            the stream which to write the read contents
	 * @throws SessionException
	 * @throws TimeoutException
	 */
	public void readInputUntil(long readTimeout, InputStream inputStream,
			OutputStream resultOutputStream) throws SessionException,
			TimeoutException {
		// Most command output is read up to the primary prompt, which postLogin sets through PS1.
		readInputUntil(m_sessionContext.getPrimaryPrompt(), readTimeout,
				inputStream, resultOutputStream);
	}

	/**
	 * auxilary method that does any post login work needed
	 * 
	 * @throws SessionException
	 */
	protected void postLogin() throws SessionException {
		// Post-login commands are sent without reading their output. The sleep between them gives
		// the remote shell time to take each one in.
		List<String> commandsList = m_sessionContext.getPostLoginCommandsList();
		for (int i = 0; i < commandsList.size(); i++) {
			sendCommand(commandsList.get(i));
			try {
				Thread.sleep(m_sessionConfig.getSendCommandSleepTime());
			} catch (InterruptedException interruptedException) {
				ADLogger.sharedlogger.log(Level.WARNING, "1005032",
						new Object[] { commandsList.get(i) },
						interruptedException);
			}
		}

		// set the primary prompt to standard prompt
		sendCommand("PS1='" + m_sessionContext.getPrimaryPrompt() + "';PS2=''");

		// PS1 is set only here, so the sync cannot use interrupts. Ctrl-C would disturb a login
		// that has not settled yet.
		syncPromptSession(false, m_sessionConfig.getSyncPromptPostLoginTimeout());
	}

	/**
	 * run a command on the session
	 * 
	 * @param command
	 *            the command to send to the session
	 * @param envp the environment variables to set before running the command
	 * @param workingDir the working dir to set before running the command
	 * @param timeout
	 *            the timeout used for reading the command output
	 * @param resultOutputStream
	 *            the output stream where the results should be stored
	 * @throws SessionException
	 * @throws TimeoutException
	 */
	public void runCommand(Command command, Properties envp, String workingDir, long timeout,
			OutputStream resultOutputStream) throws SessionException,
			TimeoutException {
		// The caller's original timeout is kept for error messages, because timeout below is
		// reduced by the time each setup step takes.
		long commnadTimeout = timeout;
		
		// set the working dir 
		if(workingDir != null) {
			long startTime = System.currentTimeMillis();
			runCommand("cd \"" + workingDir + "\"", null, timeout, (OutputStream)null);
			long endTime = System.currentTimeMillis();
			// need to calculate the new timeout for the next steps.
			if (timeout != 0) {
				// This takes the elapsed time off the budget. For example, 10000 ms with a cd
				// taking 300 ms leaves 9700 ms. A timeout of 0 stays unlimited.
				timeout = startTime - endTime + timeout;
				if (timeout < 0) {
					throw new TimeoutException("Unable to run command: "
							+ command.getCommandwithArgs() + ". " + "Timeout of " + commnadTimeout
							+ " ms occured on \"cd\" command for setting the working dir to:" + workingDir);
				}
			}
		}
		
		// set the environment variables
		if(envp != null) {
			// The variables become a single line such as A="1";B="2";, run as a shell command before
			// the real command. The order follows the Properties enumeration.
			Enumeration<?> envpEnum = envp.keys();
			StringBuffer sb = new StringBuffer();
			while(envpEnum.hasMoreElements()) {
				String key = (String)envpEnum.nextElement();
				String value = (String)envp.get(key);
				sb.append(key + "=\"" + value + "\";");
			}
			long startTime = System.currentTimeMillis();
			runCommand(sb.toString(), null, timeout, (OutputStream)null);
			long endTime = System.currentTimeMillis();
			// need to calculate the new timeout for the next steps.
			if (timeout != 0) {
				timeout = startTime - endTime + timeout;
				if (timeout < 0) {
					throw new TimeoutException("Unable to run command: "
							+ command.getCommandwithArgs() + ". " + "Timeout of " + commnadTimeout
							+ " ms occured on \"cd\" command for setting the environment variables");
				}
			}
		}
		
		// The working-dir and environment steps run as separate commands, so they only take effect
		// if the same shell session carries that state forward.
		runCommand(command.getCommandwithArgs(), command.getInputStream(), timeout,
				resultOutputStream);
	}

	/**
	 * run a command on the session
	 * 
	 * @param commandToRun
	 *            the command to send to the session
	 * @param commandInputStream
	 *            the input stream which might be needed for that command
	 * @param timeout
	 *            the timeout used for reading the command output
	 * @param resultOutputStream
	 *            the output stream where the results should be stored
	 * @throws SessionException
	 * @throws TimeoutException
	 */
	public void runCommand(String commandToRun, InputStream commandInputStream,
			long timeout, OutputStream resultOutputStream)
			throws SessionException, TimeoutException {
		// On a timeout the session is resynced before the error is rethrown. If the resync fails,
		// the session is closed, because its stream position is unknown.
		long startTime = System.currentTimeMillis();
		// send the command to the session
		ADLogger.sharedlogger.log(Level.FINER, ADLogger.NO_RESOURCE,
				"going to run command:" + commandToRun + " timeout is:"
						+ timeout, null);
		try {
			sendCommand(commandToRun, commandInputStream);
			readInputUntil(m_sessionContext.getPrimaryPrompt(), timeout,
					getInputStream(), resultOutputStream);
		} catch (TimeoutException t) {
			try {
				// This clears leftover output and any running process, so the next command's read
				// does not pick up this command's late output.
				syncPromptSession();
				throw new TimeoutException("Unable to run command: "
						+ commandToRun + " with timeout of: " + timeout, t
						.getCause());
			} catch (SessionException se) {
				// session connection is problematic we cannot get the session
				// to
				// the original state, so we are closing it
				ADLogger.sharedlogger.log(Level.SEVERE, "1005030", new Object[] {
						commandToRun, new Long(timeout), this, commandToRun });
				// After a failed resync the session cannot be trusted to line up reads with
				// commands, so it is closed before the error is thrown.
				close();
				throw new SessionException("Unable to run command: "
						+ commandToRun + " with timeout of: " + timeout
						+ " because of a severe problem trying to sync the "
						+ "session prompt.\n" + "The session is invalid and is "
						+ "going to be closed", se.getExceptionStatus(), se
						.getCause());
			}
		} catch (SessionException se) {
			throw new SessionException("Unable to run command: " + commandToRun
					+ " with timeout of: " + timeout, se.getExceptionStatus(),
					se.getCause());
		}

		ADLogger.performanceLogger.log(Level.FINER, ADLogger.NO_RESOURCE,
				"Running command: " + commandToRun + " execution time is: "
						+ (System.currentTimeMillis() - startTime)
						+ " milliseconds", null);
	}

	/**
	 * makes sure that the session prompt is set to the primary prompt given by
	 * the context. For the sync to succeed it use a combination of sending
	 * ctrl-c, kill and suspend commands, sending commands with delimited output
	 * and waiting for the result.
	 * 
	 * @throws SessionException
	 */
	public void syncPromptSession() throws SessionException {
		// default timeout
		syncPromptSession(true, m_sessionConfig.getSyncPromptTimeout());
	}

	/**
	 * make sure the session prompt is set to the primary prompt given by the
	 * context. For the sync to succeed it sends commands with delimited output
	 * and waiting for the result. Note: for syncing the session in general
	 * the default syncPromptSession is better since it calls this method with
	 * useInterruptProcess ==true.
	 * 
	 * @param useInterruptProcess
	 *            indicate whether when the session gets an exception we should
	 *            try to sync the session by sending different commands (ctrl-c,
	 *            suspend, kill)
	 * @throws SessionException
	 */
	public void syncPromptSession(boolean useInterruptProcess)
			throws SessionException {
		// use the default timeout for syncing prompt
		syncPromptSession(useInterruptProcess, m_sessionConfig
				.getSyncPromptTimeout());
	}

	/**
	 * 
	 * make sure the session prompt is set to the primary prompt given by the
	 * context. For the sync to succeed it sends commands with delimited output
	 * and waiting for the result. Note: for syncing the session in general
	 * the default syncPromptSession is better since it calls this method with
	 * useInterruptProcess ==true.
	 * 
	 * @param useInterruptProcess
	 *            indicate whether when the session gets an exception we should
	 *            try to sync the session by sending different commands (ctrl-c,
	 *            suspend, kill)
	 * @param timeout the timeout to be used during the sync
	 * @throws SessionException
	 */
	public void syncPromptSession(boolean useInterruptProcess, long timeout)
			throws SessionException {

		ADLogger.sharedlogger
				.log(Level.FINEST, ADLogger.NO_RESOURCE,
						"starting syncPromptSession. timeout is: " + timeout
								+ " useInterruptProcess is: "
								+ useInterruptProcess, null);

		// First Ctrl-C is tried. If the prompt still cannot be confirmed, the code escalates to
		// suspend-and-kill. Status 8 is thrown only after both attempts fail.
		if (useInterruptProcess) {
			try {
				syncPromptSessionByCtrlC();
				syncPromptSessionBySpecialOutput(timeout);
			} catch (TimeoutException sessionException) {
				ADLogger.sharedlogger
						.log(
								Level.FINER,
								ADLogger.NO_RESOURCE,
								"syncPromptSession has got exception trying to sync with ctrl-c\n Trying to sync with ctrl-z",
								null);
				// we've got exception, try smarter syncing process

				// timeout occured, sync by sending ctrl-z and killing the
				// suspended job
				try {
					syncPromptSessionBySuspendKill(timeout);
					syncPromptSessionBySpecialOutput(timeout);
				} catch (TimeoutException sessionExc) {
					throw new SessionException("Unable to sync session prompt",
							8,
							sessionExc);
				}

			}
		} else {
			try {
				syncPromptSessionBySpecialOutput(timeout);
			} catch (TimeoutException e) {
				throw new SessionException("Unable to sync session prompt",
						8, e);
			}
		}
	}

	/**
	 * auxilary method for trying to sync the session prompt using some weird
	 * commands like moving to the background for ctr-z and killing the proccess
	 * 
	 * @throws SessionException
	 */
	private void syncPromptSessionBySuspendKill(long timeout)
			throws SessionException {

		ADLogger.sharedlogger
				.log(Level.FINEST, ADLogger.NO_RESOURCE,
						"syncPromptSessionBySuspendKill is sending ctrl-z (suspend)"
								+ " and kill to the session", null);

		// change control-z to a string
		byte[] ctrlz = { 26 };
		// Ctrl-Z suspends a foreground job that ignored Ctrl-C, so the kill commands below can
		// reach it as the current job (%%).
		sendCommand(new String(ctrlz));

		try {
			Thread.sleep(m_sessionConfig.getSendCommandSleepTime());
		} catch (InterruptedException interruptedException) {
			ADLogger.sharedlogger.log(Level.WARNING, "1005031", new Object[] {},
					interruptedException);
		}

		// A plain kill is tried first. kill -9 follows in case the suspended job ignores the
		// normal signal.
		sendCommand("kill %%;kill -9 %%");

	}

	/**
	 * auxilary method for trying to sync the session prompt by using ctrl-c
	 * 
	 * @throws SessionException
	 */
	private void syncPromptSessionByCtrlC() throws SessionException {

		ADLogger.sharedlogger
				.log(Level.FINEST, ADLogger.NO_RESOURCE,
						"syncPromptSessionByCtrlC is sending ctrl c"
								+ " to the session", null);

		// change control-c to a string
		byte[] ctrlc = { 3 };

		// send ctrl-c command
		sendCommand(new String(ctrlc));
		try {
			Thread.sleep(m_sessionConfig.getSendCommandSleepTime());
		} catch (InterruptedException interruptedException) {
			ADLogger.sharedlogger.log(Level.WARNING, "1005029", new Object[] {},
					interruptedException);
		}

		// after ctrl-c send ctrl-c again to verify we have a prompt and no
		// question is asked from the session
		sendCommand(new String(ctrlc));
		// The extra Ctrl-Cs dismiss any prompt or question left on the terminal after the first
		// interrupt.
		sendCommand(new String(ctrlc));
	}

	/**
	 * auxilary method for trying to sync the session prompt by sending a
	 * command with special output like expr that should return when used
	 * correctly the result of the expression.
	 * 
	 * @throws SessionException
	 * @throws TimeoutException
	 */
	protected void syncPromptSessionBySpecialOutput(long timeout)
			throws SessionException, TimeoutException {

		// send a simple command so the session prompt is printed at least once
		sendCommand("echo done");

		// using expr shouldn't print the wrong prompt
		long now = System.currentTimeMillis() % 10000;
		// A time-based operand makes the expected answer differ between syncs, so old output from
		// an earlier sync cannot match. For example, now=4321 gives the token "4322", a line
		// separator, then the prompt.
		String expr = "expr 1 + " + now;
		sendCommand(expr);

		// read result of expression.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The command line echoes "expr 1 + 4321", not "4322", so only real output followed by a
		// fresh prompt ends the read.
		readInputUntil(now + 1 + getLineSeparetor()
				+ m_sessionContext.getPrimaryPrompt(), timeout,
				getInputStream(), baos);

		ADLogger.sharedlogger.log(Level.FINEST, ADLogger.NO_RESOURCE,
				"StreamSession: ending sync propmt session."
						+ " result after waiting for expr is:"
						+ baos.toString(), null);

	}

	/**
	 * send a command to the session. the write method must be overwriten by its
	 * concrete class. by default no sleep time is performed after sending a
	 * command
	 * 
	 * @param command
	 *            the command to send
	 * @throws SessionException
	 */
	public void sendCommand(String command) throws SessionException {
		sendCommand(command, null, true, false);
	}

	/**
	 * send a command to the session. the write method must be overwriten by its
	 * concrete class. by default no sleep time is performed after sending a
	 * command
	 * 
	 * @param command
	 *            the command to send
	 * @param addNewLine
	 *            whether the command string needs to be added a new line
	 *            character
	 * @throws SessionException
	 */
	public void sendCommand(String command, boolean addNewLine)
			throws SessionException {
		sendCommand(command, null, addNewLine, false);
	}

	/**
	 * send a command to the session. the write method must be overwriten by its
	 * concrete class. by default no sleep time is performed after sending a
	 * command
	 * 
	 * @param command the command to send to the session
	 * @throws SessionException
	 */
	public void sendCommand(String command, InputStream commandInputStream)
			throws SessionException {
		sendCommand(command, commandInputStream, true, false);
	}

	/**
	 * send a command to the session. the write method must be overwriten by its
	 * concrete class. by default no sleep time is performed after sending a
	 * command
	 * 
	 * @param command
	 *            the command to send
	 * @param commandInputStream
	 *            the input stream which might be needed for that command
	 * @param addNewLine
	 *            whether the command string needs to be added a new line
	 *            character
	 * @throws SessionException
	 */
	public void sendEncryptedCommand(String command,
			InputStream commandInputStream, boolean addNewLine)
			throws SessionException {
		sendCommand(command, commandInputStream, addNewLine, true);
	}

	/**
	 * send a command to the session. the write method must be overwriten by its
	 * concrete class. by default no sleep time is performed after sending a
	 * command
	 * 
	 * @param command
	 *            the command to send
	 * @param commandInputStream
	 *            the input stream which might be needed for that command
	 * @param addNewLine
	 *            whether the command string needs to be added a new line
	 *            character
	 * @throws SessionException
	 */
	public void sendCommand(String command, InputStream commandInputStream,
			boolean addNewLine, boolean isEncrypted) throws SessionException {

		SessionConfig sessionConfig = this.getSessionConfig();

		// this is the main part of the code that handles the input
		// stream section of the command (the part which usually
		// comes from standard in)
		Writer resultWriter = new StringWriter();
		// the written string, is the content passed as input to the command.
		String writtenStr = "";
		// handle the command InputStream. we present it as an input
		// to the command by using << AD_ISEOF

		if (commandInputStream != null) {
			// The input is sent as a here-document. \, $ and ` are escaped because the unquoted
			// AD_ISEOF delimiter lets the shell interpret them inside the body.
			resultWriter = new StringWriter();
			try {
				StringUtils.readInputStreamToWriter(commandInputStream,
						resultWriter, sessionConfig.getEncoding());
			} catch (IOException ex) {
				// command input stream couldn't be read
				throw new SessionException(
						"Unable to read input stream to writer",
						1, ex);
			}
			writtenStr = resultWriter.toString();
			// escape \ characters
			writtenStr = StringUtils.replaceAll(writtenStr, "\\", "\\\\");
			// escape $ characters
			writtenStr = StringUtils.replaceAll(writtenStr, "$", "\\$");
			// escape ` characters
			writtenStr = StringUtils.replaceAll(writtenStr, "`", "\\`");
			int maxLineSize = sessionConfig.getMaxLineSize();
			// The input body is always wrapped, no matter what m_wrapLines says. Only the command
			// line obeys that flag.
			writtenStr = wrapLines(writtenStr, maxLineSize);
		}

		// then make sure the command given and the input have some combination
		// like <<EOF
		if (writtenStr.length() > 0) {

			// The "<< AD_ISEOF" redirection has to sit before the trailing newline. This strips
			// only one character, which is right for "\n" but not for a two-character separator.
			if (command.endsWith(getNewLineCharacter())) {
				command = command
						.substring(0, command.length() - 1)
						+ " << AD_ISEOF"
						+ getNewLineCharacter();
			} else {
				command = command + " << AD_ISEOF" + getNewLineCharacter();
			}
		} else {
			if (!command.endsWith(getNewLineCharacter()) && addNewLine) {
				command = command + getNewLineCharacter();
			}
		}

		// Wrapping happens after the here-document redirection is added, so the redirection text
		// counts toward the line length.
		if (m_wrapLines) {
			int maxLineSize = sessionConfig.getMaxLineSize();
			command = wrapLines(command, maxLineSize);
		}

		// the command text as it may appear in logs and error messages
		String loggedCommand = isEncrypted ? "*** encrypted command ***" : command;

		try {
			OutputStream output = this.getOutputStream();
			if (output == null) {
				// should throw an exception if we don't have a valid output
				// stream
				ADLogger.sharedlogger.log(Level.SEVERE, "1005010", new Object[] {
						this, loggedCommand });
				throw new SessionException("unable to write command:" + loggedCommand
						+ " to session ouputstream since it isn't available", 2);
			}

			if (isEncrypted) {
				if (ADLogger.finerActive(m_sessionLogger))
					m_sessionLogger.log(Level.FINER, ADLogger.NO_RESOURCE,
							"*** encrypted command ***", null);

				if (ADLogger.finestActive(ADLogger.sharedlogger))
					ADLogger.sharedlogger.log(Level.FINEST,
							ADLogger.NO_RESOURCE, "session " + this
									+ " is sending *** encrypted command ***",
							null);
			} else {

				if (ADLogger.finerActive(m_sessionLogger))
					m_sessionLogger.log(Level.FINER, ADLogger.NO_RESOURCE,
							command, null);

				if (ADLogger.finestActive(ADLogger.sharedlogger))
					ADLogger.sharedlogger.log(Level.FINEST,
							ADLogger.NO_RESOURCE, "session " + this
									+ " is sending command:" + command, null);
			}

			// write command
			output.write(command.getBytes(sessionConfig.getEncoding()));
			// The command is flushed before the here-document body, so the shell receives the
			// redirection line first.
			output.flush();

			// write the input stream content (if exists)
			if (writtenStr.length() > 0) {
				// write written string
				output.write(writtenStr.getBytes(sessionConfig.getEncoding()));
				output.flush();
				// at the end of the InputStream, write the AD_ISEOF string (used
				// in the command before)
				output.write((getNewLineCharacter() + "AD_ISEOF" + getNewLineCharacter())
						.getBytes(sessionConfig.getEncoding()));
				output.flush();
				if (!isEncrypted && ADLogger.finerActive(m_sessionLogger))
					m_sessionLogger.log(Level.FINER, ADLogger.NO_RESOURCE,
							"command InputStream is:" + writtenStr
									+ "\nAD_ISEOF\n", null);
				if (!isEncrypted && ADLogger.finestActive(ADLogger.sharedlogger))
					ADLogger.sharedlogger.log(Level.FINEST,
							ADLogger.NO_RESOURCE, "session " + this
									+ " is sending command InputStream:"
									+ writtenStr + "\nAD_ISEOF\n", null);
			}

		} catch (UnsupportedEncodingException ex) {
			throw new SessionException("unable to write command:" + loggedCommand
					+ " to session stream due to unsupported encoding "
					+ sessionConfig.getEncoding(),
					2, ex);
		} catch (IOException ex) {
			throw new SessionException("unable to write command:" + loggedCommand
					+ " to session stream due to IO exception",
					2, ex);
		}
	}

	/**
	 * get the session output stream to which we write commands
	 * 
	 * @return a stream representing the session output
	 */
	protected abstract OutputStream getOutputStream();

	/**
	 * get the session input stream from which we get read the response from the
	 * session
	 * 
	 * @return a stream representing the session input
	 */
	public abstract InputStream getInputStream();

	/**
	 * wrap command lines in order to make sure that the commands aren't too
	 * long (according to some configured max line size)
	 * 
	 * @param command
	 *            the command to wrap
	 * @param maxLineSize
	 *            the maximum size each line should get
	 * @return the wrapped command
	 */
	private static String wrapLines(String command, int maxLineSize) {
		StringBuffer buf = new StringBuffer(command);
		int i = 1;
		// Breaks fall at multiples of maxLineSize measured on the original length, while buf grows
		// by two characters with each insert. With maxLineSize 0 this loop never ends.
		while ((i * maxLineSize) < command.length()) {
			int position = i * maxLineSize;
			// sometimes the char at the break position is \ or \r so we need
			// to move back until the break doesn't split such a sequence
			while ((buf.charAt(position) == '\\' || buf.charAt(position) == '\r'
					|| buf.charAt(position - 1) == '\r' || buf
					.charAt(position - 1) == '\\')
					&& position > 0) {
				position--;
			}
			// A backslash-newline is a shell line continuation, so the wrapped command is still
			// read as one line.
			buf.insert(position, "\\\n");
			i++;
		}
		String wrappedCommand = buf.toString();
		return wrappedCommand;
	}

	/**
	 * return the command to create the dir, this is being separated to
	 * subclasses mainly because this cpmmand has different name in windows.
	 * 
	 * @return the command to create the dir
	 */
	protected String getDirCreateCommand() {
		// by default return unix style dir command
		return CREATE_DIR_COMMAND;
	}

	/**
	 * get the post login timeout to be used.
	 * 
	 * @return the post login timeout to be used
	 */
	protected abstract long getPostLoginTimeout();

	/**
	 * get the new line character sign for generating a new line in the session.
	 * In unix this will be just '\n' but in windows this will be '\r\n'.
	 * 
	 * @return the new line character
	 */
	protected String getNewLineCharacter() {
		// by default return unix style '\n'
		return "\n";
	}

}
