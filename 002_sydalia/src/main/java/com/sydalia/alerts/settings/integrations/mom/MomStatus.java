package com.sydalia.alerts.settings.integrations.mom;

/**
 * The statuses that MomConnector reports: 0 nothing done, 1 success, 1xx a request that failed or
 * timed out, 2xx a refusal of the MOM server (forwardee exists, communication, authentication),
 * 3xx a wrong answer or an Inform API error.
 */
public class MomStatus
{
	/**
	 * @return the status itself below 100, else its hundred (for example 203 gives 200)
	 */
	public static int getStatusGroup(int status)
	{
		if (status < 100)
		{
			return status;
		}
		// Integer division drops the last two digits: 203 / 100 = 2, and 2 * 100 = 200. Statuses
		// below 100, such as 1, are returned as they are.
		return (status / 100) * 100;
	}
}
