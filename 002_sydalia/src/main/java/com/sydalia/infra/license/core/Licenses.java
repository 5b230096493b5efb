/*
 * Loads the required and the applied licenses through the license queries and pairs each required
 * row with all applied rows in an AgentLicense. The resulting list can then be narrowed by proxy,
 * environment, user permission or valid feature.
 */
package com.sydalia.infra.license.core;

import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.dbms.QuickBind;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeProxy;
import com.sydalia.shared.util.ui.UiLanguage;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

/**
 * The licenses that the agents require, each matched against the licenses applied to the Infra
 * DB: valid, about to expire, expired or not licensed.
 */
public class Licenses {
	public static final String QUERIES_FILE = "in_license.xml";

	private UiLanguage m_language;
	private LinkedList<AgentLicense> m_licenses = new LinkedList<AgentLicense>();

	public Licenses() {
		this(UiLanguage.DEFAULT);
	}

	public Licenses(UiLanguage language) {
		m_language = language;
	}

	private static LinkedList<HashMap<String, String>> load(String queryName) throws PssInternalException {
		// Each query is bound with the variables of a new QuickBind. The loop copies each row into
		// a column-to-value map until no row is left.
		I3DbQuery query = new I3DbQuery(queryName, QUERIES_FILE, new QuickBind().getVariables());
		LinkedList<HashMap<String, String>> rows = new LinkedList<HashMap<String, String>>();
		while (query.skipToNextRow()) {
			rows.add(query.getCurrentRowValues());
		}
		return rows;
	}

	/**
	 * Loads the license of every agent that requires one.
	 */
	public void loadAll() throws PssInternalException {
		// The applied licenses are loaded once and handed to every AgentLicense to match against.
		LinkedList<HashMap<String, String>> applied = load("GetAppliedLicenses");
		for (HashMap<String, String> required : load("GetRequiredLicenses")) {
			m_licenses.add(new AgentLicense(required, applied, m_language));
		}
	}

	/**
	 * A filtered list keeps this list's language and holds the same AgentLicense objects.
	 */
	private Licenses newList() {
		return new Licenses(m_language);
	}

	public Licenses filterByProxy(int proxyId) {
		Licenses result = newList();
		for (AgentLicense license : m_licenses) {
			if (license.getProxyId() == proxyId) {
				// Adds straight to the new list's field, so this list is left unchanged.
				result.m_licenses.add(license);
			}
		}
		return result;
	}

	public Licenses filterByEnvironment(DbEnvironment environment) throws PssInternalException {
		Licenses result = newList();
		for (AgentLicense license : m_licenses) {
			if (license.isEnvironmentRelated(environment)) {
				result.m_licenses.add(license);
			}
		}
		return result;
	}

	public List<AgentLicense> getList() {
		// Returns the live list, not a copy.
		return m_licenses;
	}

	/**
	 * @return the licenses of the proxies that the user may view
	 */
	public List<AgentLicense> getList(UserPermissionsManager user) throws PssInternalException {
		LinkedList<AgentLicense> result = new LinkedList<AgentLicense>();
		for (AgentLicense license : m_licenses) {
			if (user.hasPermission(ResourceTypeProxy.getInstance(), license.getProxyId(),
					new Permission[] { UserPermissionsManager.ADMINISTRATE_VIEW })) {
				result.add(license);
			}
		}
		return result;
	}

	/**
	 * @return a rowset of the valid licenses of the features
	 */
	public Document getAllValidLicenses(LinkedList<String> features) throws PssInternalException {
		loadAll();
		Element rowset = new Element("rowset");
		for (AgentLicense license : m_licenses) {
			// A license is reported only when it is valid, has a feature, and that feature's code
			// is in the list. For example, features ["A"] keeps a valid license of feature A and
			// drops one with no feature.
			if (license.isValid() && license.getFeatureCode() != null && features.contains(license.getFeatureCode().getCode())) {
				rowset.addContent(license.listLicenseForUiReport());
			}
		}
		return new Document(rowset);
	}
}
