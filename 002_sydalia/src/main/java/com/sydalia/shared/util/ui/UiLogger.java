/*
 * Loads the ui helpers' logger on the first getLogger call and returns that one instance after;
 * synchronized so concurrent first calls load it once.
 */
package com.sydalia.shared.util.ui;

import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;

/**
 * The logger of the shared ui helpers.
 */
public class UiLogger
{
	private static Logger m_log = null;

	public static synchronized Logger getLogger()
	{
		if (m_log == null)
		{
			m_log = LogService.loadLogger("com.sydalia.shared.ui", null, "IN", "INBA", null, null, false, null);
		}
		return m_log;
	}
}
