package com.sydalia.infra.setup.core.maintenance;

import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * While the system is in maintenance mode (set through RequestSetMaintenanceMode), setups and
 * instance installations are refused. The mode is kept by the JVM that serves the setups.
 */
public class MaintenanceMode
{
	/**
	 * Static, so the mode is shared by the whole JVM. Volatile, so a change made on one thread is
	 * seen by the setup threads without locking.
	 */
	private static volatile boolean m_maintenance = false;

	public static void updateMode(boolean maintenance)
	{
		SetupLogger.trace("maintenance mode set to " + maintenance);
		m_maintenance = maintenance;
	}

	public static boolean isMaintenance()
	{
		return m_maintenance;
	}

	/**
	 * @throws PssInternalException when the system is in maintenance mode
	 */
	public static void verify() throws PssInternalException
	{
		// The check is a snapshot: a setup already past it goes on even if maintenance mode is set
		// just after.
		if (m_maintenance)
		{
			throw new InfraException(null, "the system is in maintenance mode, setup is not allowed");
		}
	}
}
