package com.sydalia.sybase.setup.components.entries.focal.verifiers;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptCollection;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Verifies that the Sybase client and its drivers are installed on a focal server, by running the
 * "sy-verify-focal" collection script there.
 */
public class VerifySybaseFocal
{
	private SetupProcess m_setupProcess;
	private String m_serverName;

	public VerifySybaseFocal(SetupProcess setupProcess, String serverName)
	{
		m_setupProcess = setupProcess;
		m_serverName = serverName;
	}

	/**
	 * @param silent when true a failed verification returns false; otherwise its error is thrown
	 * @return true when the Sybase client was verified on the server
	 */
	public boolean verify(boolean silent) throws PssInternalException
	{
		try
		{
			// This load sits inside the try, so in silent mode a failure here also returns false.
			DbServer server = DbServer.loadByProxyAndName(m_setupProcess.getProxy(), m_serverName, false, true);
			ScriptInput input = new ScriptInput();
			// Automatic input is off, so the script gets only the server line added below.
			input.setAutoInput(false);
			input.addLine("server", m_serverName);
			new ScriptCollection(m_setupProcess, "sy-verify-focal", input, server).invoke();
			// Reaching this line means the script ran without throwing, which counts as a
			// successful verification.
			return true;
		}
		catch (PssInternalException e)
		{
			if (silent)
			{
				return false;
			}
			throw e;
		}
	}
}
