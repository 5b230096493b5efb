package com.sydalia.infra.license.core;

import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.collection.Code;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * The license limits, from the licenses that the agents require and the licenses applied to the
 * Infra DB: per technology, the servers that hold a valid license for it (the limit) against the
 * servers that require one (the current amount); and the same for the CPUs of those servers. A
 * server whose CPU count cannot be read counts as one CPU.
 */
public class LicenseLimits {
	private LinkedList<LicenseLimit> m_list = new LinkedList<LicenseLimit>();

	public LicenseLimits() throws PssInternalException {
		Licenses licenses = new Licenses();
		licenses.loadAll();

		// technology code -> technology, and its servers (proxy id and name) and licensed servers
		LinkedHashMap<String, Code> technologies = new LinkedHashMap<String, Code>();
		HashMap<String, HashSet<String>> servers = new HashMap<String, HashSet<String>>();
		HashMap<String, HashSet<String>> licensed = new HashMap<String, HashSet<String>>();
		// server -> its CPUs, for every server and for the licensed ones
		HashMap<String, Integer> cpus = new HashMap<String, Integer>();
		HashMap<String, Integer> licensedCpus = new HashMap<String, Integer>();

		for (AgentLicense license : licenses.getList()) {
			TechnologyCode technologyCode = license.getProductCode().getTechnologyCode();
			// Licenses are grouped by the product's technology, or by the product itself when it
			// has no technology.
			Code technology = technologyCode != null ? technologyCode : license.getProductCode();
			String code = technology.getCode();
			// A server is keyed by proxy id and name, as in "7_alpha", so the same name under two
			// proxies counts as two servers.
			String server = license.getProxyId() + "_" + license.getServerName();
			if (!technologies.containsKey(code)) {
				technologies.put(code, technology);
				servers.put(code, new HashSet<String>());
				licensed.put(code, new HashSet<String>());
			}
			servers.get(code).add(server);
			// The last license seen for a server sets its CPU count. Each server's CPUs are
			// counted once, however many technologies it serves.
			cpus.put(server, getCpus(license.getServerCpus()));
			if (license.isValid()) {
				licensed.get(code).add(server);
				// This copies the count just stored, so a licensed server's CPUs equal its entry
				// in cpus.
				licensedCpus.put(server, cpus.get(server));
			}
		}

		for (String code : technologies.keySet()) {
			// The limit is the number of licensed servers, and the current amount is the number of
			// all servers that require a license.
			m_list.add(new LicenseLimit(technologies.get(code), licensed.get(code).size(), servers.get(code).size()));
		}
		// The CPU limit is added only when at least one required license was loaded.
		if (!cpus.isEmpty()) {
			m_list.add(new LicenseLimit(LicenseLimit.CPUS, sum(licensedCpus), sum(cpus)));
		}
	}

	private static int getCpus(String cpus) {
		try {
			// Zero or negative counts become 1, and so do a null and text that is not a number:
			// "4" gives 4, "0" gives 1.
			return Math.max(1, Integer.parseInt(cpus.trim()));
		} catch (Exception e) {
			return 1;
		}
	}

	private static int sum(HashMap<String, Integer> cpus) {
		int result = 0;
		for (Integer count : cpus.values()) {
			result += count.intValue();
		}
		return result;
	}

	public List<LicenseLimit> getList() {
		return m_list;
	}

	/**
	 * @return true when any limit is exceeded
	 */
	public boolean isExceeded() {
		for (LicenseLimit limit : m_list) {
			if (limit.isExceeded()) {
				return true;
			}
		}
		return false;
	}
}
