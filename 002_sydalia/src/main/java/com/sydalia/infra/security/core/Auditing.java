package com.sydalia.infra.security.core;

import com.sydalia.infra.db.DbUser;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;

/**
 * The audit trail: who did what (setups, updates, registry changes), written to the audit log.
 */
public class Auditing
{
	private static Logger m_logger = null;

	/**
	 * The audit trail has its own logger (alias infra.audit), apart from the security log.
	 */
	private static synchronized Logger getLogger()
	{
		if (m_logger == null)
		{
			m_logger = LogService.loadLogger("com.sydalia.infra.security.audit", null, "IN", "FP", null, null, false, "infra.audit");
		}
		return m_logger;
	}

	/**
	 * Logs the activity of the user with the id, by the user's name when the user is known.
	 */
	public static void log(int userId, String activity) throws PssInternalException
	{
		DbUser user = DbUser.loadById(userId, false);
		// An unknown user is still logged, by id: user id 7 gives "user id 7".
		log(user == null ? "user id " + userId : user.getName(), activity);
	}

	public static void log(String userName, String activity)
	{
		// Each entry reads "user (NAME): ACTIVITY".
		getLogger().log(Level.INFO, null, "user (" + userName + "): " + activity, (Object[]) null);
	}
}
