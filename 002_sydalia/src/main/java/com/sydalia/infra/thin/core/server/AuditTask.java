/*
 * Writes the audit log with AuditLog.dump, but only when ThinServerListener.isRequired() is true,
 * and logs any exception as a warning.
 */
package com.sydalia.infra.thin.core.server;

import com.sydalia.infra.thin.ThinServerLogger;
import com.sydalia.infra.thin.core.server.security.AuditLog;

public class AuditTask implements Runnable
{
public void run()
	{
	try
		{
		if (ThinServerListener.isRequired() == false)
			{
			return;
			}
		AuditLog.dump();
		}
	catch (Exception e)
		{
		ThinServerLogger.getLogger().warning("1000024", "audit failed", null, e);
		}
	}
}
