package com.sydalia.autodiscovery.shared.session;

import java.io.InputStream;

/**
 * Class contains a command "sent" over a <code>Session</code> to a remote
 * host.
 */
public class Command {

	// running command name
	private String m_commandName = "";

	// the command arguments.
	private String m_arguments[];

	// optional input stream to send over the session to the remote host.
	private InputStream m_inputStream;

	/**
	 * constructs a <code>Command</code> object with a command.
	 * <p>
	 * constructs a new <code>Command</code> instance without any arguments and
	 * a default (no) input stream
	 * 
	 * @param command
	 *            command to be sent
	 */
	public Command(String command) {
		this(command, null, null);
	}
	
	/**
	 * constructs a <code>Command</code> object with a command and arguments.
	 * <p>
	 * constructs a new <code>Command</code> instance with a <code>command</code> and <code>arguments</code>
	 * and a default (no) input stream
	 * 
	 * @param command command to be sent
	 * @param args list of command arguments
	 */
	public Command(String command, String[] args) {
		this(command, args, null);
	}

	/**
	 * constructs a <code>Command</code> object with a command, arguments, and input stream.
	 * 
	 * @param command command to be sent
	 * @param args list of command arguments, <code>null</code> for none
	 * @param inputStream input which will be sent to the command
	 */
	public Command(String command, String[] args, InputStream inputStream) {

		m_commandName = command;
		// A null argument list becomes an empty array, so m_arguments is never null.
		m_arguments = args != null ? args : new String[0];
		m_inputStream = inputStream;
	}

	/**
	 * returns the command "bundled" with arguments.
	 * <p>
	 * 
	 * @return returns the command (name) bundled with arguments.
	 * 
	 */
	public String getCommandwithArgs() {

		String args = "";
        for (int i = 0; i < m_arguments.length; i++) {
            // Arguments are joined with single spaces and never quoted. For example, "dir" with
            // {"/b","C:\x"} gives "dir /b C:\x", and no arguments gives the name alone.
            args = new StringBuffer(args).append(" ").append(m_arguments[i]).toString();
        }
        return new StringBuffer(m_commandName).append(args).toString();
	}

	/**
	 * return the optional input stream which will be sent
	 * over the connection.
	 * 
	 * @return <code>InputStream</code> for the command, or <code>null</code> if none
	 */
	public InputStream getInputStream() {

		return m_inputStream;

	}

	/**
	 * @return the command name prefixed with "command: ", or an empty string if there is no command name.
	 */
    public String toString() {
		// Only a null name gives an empty string. An empty name still gives "command: ".
		if (m_commandName == null) {
			return "";
		}
		else {
			return new StringBuffer("command: ").append(m_commandName).toString();
		}
	}

	public void setCommand(String command, String arguments[]) {

		// The input stream set at construction is kept.
		m_commandName = command;
		m_arguments = arguments != null ? arguments : new String[0];
	}

}
