/*
 * Caches the extra tree parameters of all instances. The cache is built once by running the
 * GetInstanceInstallations query and passing each row to the technology handler produced for its
 * TECHNOLOGY_CODE. There are two separate caches: one is returned to the main thread and one to
 * other threads, chosen by MainThread.isMainThread in both getInstance and clearCache. clearCache
 * drops the reference, so the next getInstance runs the query again.
 */
package com.sydalia.infra.tree.core.technology;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.tree.TreeLogger;
import com.sydalia.shared.util.dbms.I3DbResultSetQuery;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashMap;

/**
 * Handle any additional parameters for instances that are not loaded in the I3Instance class.
 * 
 *
 */
public final class InstancesAdditionalParameters
{
	private static volatile InstancesAdditionalParameters m_instanceMain = null;
	private static volatile InstancesAdditionalParameters m_instanceProxy = null;
	/**
	 * Maps instance ID to parameters; it is filled only in the constructor and returned as is by
	 * getAdditionalParameters.
	 */
	private HashMap<Integer, Parameters> m_additionalParameters;

	/**
	 * Synchronized on the class, so two callers can't both build a missing cache at the same time.
	 */
	public static synchronized InstancesAdditionalParameters getInstance() throws PssInternalException
	{
		if (MainThread.isMainThread() == true)
		{
			if (m_instanceMain == null)
				m_instanceMain = new InstancesAdditionalParameters();
			return m_instanceMain;
		}
		if (m_instanceProxy == null)
			m_instanceProxy = new InstancesAdditionalParameters();
		return m_instanceProxy;
	}

	/**
	 * Clears cache 
	 */
	public static void clearCache() throws PssInternalException
	{
		if (MainThread.isMainThread() == true)
		{
			if (m_instanceMain != null)
			{
				synchronized (m_instanceMain)
				{
					m_instanceMain = null;
					TreeLogger.getLogger().finest("-1", "Instances additional parameters cache was cleared", null);
				}
			}
			return;
		}
		if (m_instanceProxy != null)
		{
			synchronized (InstancesAdditionalParameters.class)
			{
				m_instanceProxy = null;
				TreeLogger.getLogger().finest("-1", "Instances additional parameters cache was cleared", null);
			}
		}
	}

	private InstancesAdditionalParameters() throws PssInternalException
	{
		m_additionalParameters = new HashMap<>();
		handleAdditionalParameters();
	}

	private void handleAdditionalParameters() throws PssInternalException
	{
		// get installations related to instances
		I3DbResultSetQuery query = new I3DbResultSetQuery("GetInstanceInstallations", "in_tree.xml");
		try
		{
			HashMap<String, String> entry;
			while ((entry = query.getNext()) != null)
			{
				// Integer.parseInt throws NumberFormatException if INSTANCE_ID is not numeric,
				// which ends the load; the finally block still frees the query.
				Integer instanceId = Integer.parseInt(entry.get("INSTANCE_ID"));
				String code = entry.get("TECHNOLOGY_CODE");
				GeneralAdditionalParameters tech = new FactoryGeneralAdditionalParameters().produce(code);
				// Rows whose technology has no handler are skipped.
				if (tech != null)
					tech.handleParameters(instanceId, entry, m_additionalParameters);
			}
		}
		finally
		{
			query.free();
		}
	}

	public HashMap<Integer, Parameters> getAdditionalParameters()
	{
		return m_additionalParameters;
	}

}
