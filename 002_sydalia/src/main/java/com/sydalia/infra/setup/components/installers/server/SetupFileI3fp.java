package com.sydalia.infra.setup.components.installers.server;

import com.sydalia.infra.db.DbServer;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.FilesHandler;

/**
 * The setup file of the FocalPoint machine, which also holds the FocalPoint's names and the ports
 * of its GUI server (tomcat).
 */
public class SetupFileI3fp extends SetupFile
{
	private static final String I3FP_NAME = "i3fp-name";
	private static final String I3FP_FULL_NAME = "i3fp-full-name";
	private static final String GUI_PORT = "tomcat-port";
	private static final String GUI_CONTROL_PORT = "tomcat-shutdown-port";

	/**
	 * @param local reads the setup file of this machine (the only kind there is)
	 */
	public SetupFileI3fp(boolean local) throws PssInternalException
	{
		// local is not read. The file is always this machine's.
		super(LOCAL_FILE);
	}

	/**
	 * The setup file of the FocalPoint on the server.
	 */
	public SetupFileI3fp(DbServer i3fp) throws PssInternalException
	{
		super(i3fp);
	}

	/**
	 * The setup file of the FocalPoint whose listener answers at the address and port.
	 */
	public SetupFileI3fp(String address, int port) throws PssInternalException
	{
		// When no setup file is found there, this is an empty setup whose getters give null.
		super(read(new FilesHandler(address, port)));
	}

	public String getBrand()
	{
		return getText(BRAND);
	}

	public String getI3fpName()
	{
		return getText(I3FP_NAME);
	}

	public String getI3fpFullName()
	{
		return getText(I3FP_FULL_NAME);
	}

	public int getGuiPort()
	{
		// getText gives null for a missing or empty port, and parseInt then throws a
		// NumberFormatException. The same holds for the control port.
		return Integer.parseInt(getText(GUI_PORT));
	}

	public void setGuiPort(int port)
	{
		// The element is added when missing.
		setText(GUI_PORT, String.valueOf(port));
	}

	public int getGuiControlPort()
	{
		return Integer.parseInt(getText(GUI_CONTROL_PORT));
	}

	public void setGuiControlPort(int port)
	{
		setText(GUI_CONTROL_PORT, String.valueOf(port));
	}
}
