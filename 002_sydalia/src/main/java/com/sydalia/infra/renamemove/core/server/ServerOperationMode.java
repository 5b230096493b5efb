package com.sydalia.infra.renamemove.core.server;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.util.collection.Code;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * The server operation that a setup runs within (the "server-operation" parameter): none, or the
 * rename or relocation of a server, which re-runs the setups of what is installed on it.
 */
public class ServerOperationMode extends Code
{
	public static final String PARAMETER = "server-operation";

	public static final ServerOperationMode NONE = new ServerOperationMode("none");
	public static final ServerOperationMode RENAME = new ServerOperationMode("rename");
	public static final ServerOperationMode RELOCATE = new ServerOperationMode("relocate");

	private ServerOperationMode(String code)
	{
		super(code);
	}

	/**
	 * @return the mode that the parameters name; NONE when they name none
	 */
	public static ServerOperationMode produce(Parameters parameters) throws PssInternalException
	{
		// A missing parameter counts as NONE.
		String code = parameters.getParameterValueWithDefault(PARAMETER, NONE.getCode());
		// Each mode must be listed here, or produce rejects its code.
		ServerOperationMode[] modes = {NONE, RENAME, RELOCATE};
		for (ServerOperationMode mode : modes)
		{
			if (mode.getCode().equals(code))
			{
				return mode;
			}
		}
		// An unknown code fails rather than falling back to NONE.
		throw new InfraException(null, "unknown server operation (" + code + ")");
	}

	/**
	 * @return whether a setup may run again over what is already installed, as it does while a
	 *         server is renamed or relocated
	 */
	public boolean isAllowRerun()
	{
		// Every mode but NONE runs over an existing installation.
		return !equals(NONE);
	}

	/**
	 * @return whether parameters that the operation changes (such as server names) are let
	 *         through without the checks that a user's edit of them gets
	 */
	public boolean isIgnoreParametersChange()
	{
		return !equals(NONE);
	}

	protected String getResourceTextPrefix()
	{
		return "SERVER_OPERATION_";
	}
}
