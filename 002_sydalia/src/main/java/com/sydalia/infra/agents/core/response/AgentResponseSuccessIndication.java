/*
 * Reads and checks the first line of an agent reply, which must equal SUCCESS or FAIL exactly; the
 * subclasses call isSuccess before reading anything else, since it consumes that line.
 */
package com.sydalia.infra.agents.core.response;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * read first line (+SUCESS/+FAIL) and parse it
 */
public abstract class AgentResponseSuccessIndication extends AgentResponse // NOPMD
{
	public static final String LINE_STATUS_SUCCESS = "SUCCESS";
	private static final String LINE_STATUS_FAIL = "FAIL";

	/**
	 * 
	 * @return true if success string found (+SUCCESS)
	 */
   protected boolean isSuccess() throws PssInternalException
	{
		String successIndication = readSuccessIndication();
		if (successIndication.equals(LINE_STATUS_SUCCESS))
			return true;
		if (successIndication.equals(LINE_STATUS_FAIL))
			return false;

		// Any other text, including different case or extra spaces, fails with the line quoted in
		// the message.
		throw new InfraException(null, "first line on agent response should be +SUCCESS or +FAIL. The first line was:\n"+successIndication);
	}

	/**
	 * get first line from stream
	 */
	private String readSuccessIndication() throws PssInternalException
	{
		String successIndication;
		try
		{
			successIndication = readLine();
		} catch (PssInternalException e) // NOPMD
		{
			// A read failure marks the agent's status unknown before the same exception is
			// rethrown.
			getAgent().updateStatusToUnknown();
			throw e;
		}
		// An empty reply gives null and is rejected here.
		if (successIndication == null)
			throw new InfraException(null, "missing +SUCCESS or +FAIL on agent response");
		return successIndication;
	}
}
