/*
 * Creates thin-client components and caches the producers and scheduled senders in static maps, so
 * repeated requests with the same key get back the same instance. The available-instances client
 * and loggers are not cached here: each getLogger call builds a new logger. The two caching
 * getters are synchronized on the class, so their look-up-then-create step cannot produce two
 * instances for one key. cleanCache resets only the producer map.
 */
package com.sydalia.shared.util.thin;

import com.sydalia.infra.thin.core.client.ThinProducer;
import com.sydalia.infra.thin.core.client.log.ThinClientLoggerApi;
import com.sydalia.infra.thin.core.client.schedule.ThinScheduledSender;
import com.sydalia.infra.thin.core.server.available.ThinAvailableInstancesClient;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

import java.util.HashMap;

public class FactoryThin {
	// ---------------------------- member variables
	// ----------------------------
	// used for producers
	private static volatile HashMap<String, InterfaceThinProducer> m_producers = new HashMap<String, InterfaceThinProducer>();
	private static volatile HashMap<String, InterfaceThinScheduledSender> m_schedulers = new HashMap<String, InterfaceThinScheduledSender>();

	// ---------------------------- static methods ----------------------------

	// sets the properties required in order to use the client-side producer
	public static void setProperties(String folder, String instanceName) {
		System.setProperty("PRECISE_SSL_FOLDER", folder);
		System.setProperty("PRECISE_SSL_INSTANCE", instanceName);
	}

	public static synchronized InterfaceThinProducer getProducer(String technology, String folder, String instanceName) throws PssInternalException {
		final String TECHNOLOGY = EnhancedString.lower(technology);//normalize technology to lower-case
		// The key is the lower-cased technology, a space, then the instance name. For example,
		// ("SQL", f, "a") gives "sql a". The folder is not in the key, so a later call with
		// another folder returns the producer built first.
		final String KEY = new StringBuffer().append(TECHNOLOGY).append(" ").append(instanceName).toString();
		InterfaceThinProducer result = m_producers.get(KEY);
		if (result == null) {
			result = new ThinProducer(TECHNOLOGY, folder, instanceName);
			m_producers.put(KEY, result);
		}
		return result;
	}

	public static synchronized InterfaceThinScheduledSender getScheduledSender(String technology, String folder, String instanceName, long graceTimeMilliseconds, String requestType,
			String applicationVersion) throws PssInternalException {
		// Technology is used as given here, not lower-cased, so "SQL" and "sql" give separate
		// senders. The folder, grace time and application version are not in the key, so the first
		// call's values stay for that key.
		final String KEY = new StringBuffer().append(technology).append(" ").append(instanceName).append(" ").append(requestType).toString();
		InterfaceThinScheduledSender result = m_schedulers.get(KEY);
		if (result == null) {
			result = new ThinScheduledSender(technology, folder, instanceName, graceTimeMilliseconds, requestType, applicationVersion);
			m_schedulers.put(KEY, result);
		}
		return result;
	}

	// clears the producer cache
	public static void cleanCache() {
		// Only the producer map is replaced, so later getProducer calls build new producers. The
		// scheduled-sender map is left as it is.
		m_producers = new HashMap<String, InterfaceThinProducer>();
	}

	public static InterfaceThinAvailableInstances getAvailableInstances() throws PssInternalException {
		return ThinAvailableInstancesClient.getInstance();
	}

	public static InterfaceThinLogger getLogger(String technology, String configurationName, String fileName, String instanceName) {
		return new ThinClientLoggerApi(technology, configurationName, fileName, instanceName);
	}
}
