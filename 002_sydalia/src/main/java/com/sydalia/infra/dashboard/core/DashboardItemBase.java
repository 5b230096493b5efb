package com.sydalia.infra.dashboard.core;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.list.InterfaceObjectWithParameters;
import com.sydalia.infra.sitemap.core.Criticality;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;

/**
 * One line of the dashboard: a component of a proxy, known by its key, with the problem,
 * criticality and category that the subclass works out when the item is loaded.
 */
public abstract class DashboardItemBase implements InterfaceObjectWithParameters {
	public static final String KEY = "key";
	public static final String PROXY_ID = "proxyId";
	public static final String PROXY_ALIAS = "proxyAlias";
	public static final String STATUS = "status";
	public static final String STATUS_ICON = "statusIcon";
	public static final String CRITICALITY = "criticality";
	public static final String CATEGORY = "category";
	public static final String PROBLEM = "problem";
	public static final String DESCRIPTION = "description";

	private UiLanguage m_language;
	private String m_proxyAlias;
	private int m_proxyId;
	private DashboardDetailType m_detailType;
	private String m_key;
	private DashboardProblem m_problem;
	private Criticality m_criticality;
	private String m_category;

	/**
	 * Problem, criticality and category stay null until load runs, so getStatus and getParameters
	 * need load first.
	 */
	protected DashboardItemBase(UiLanguage language, String proxyAlias, int proxyId, DashboardDetailType detailType, String key) {
		m_language = language;
		m_proxyAlias = proxyAlias;
		m_proxyId = proxyId;
		m_detailType = detailType;
		m_key = key;
	}

	protected abstract DashboardProblem loadProblem() throws PssInternalException;

	protected abstract Criticality loadCriticality() throws PssInternalException;

	protected abstract String loadCategory() throws PssInternalException;

	protected abstract String getItemDescription() throws PssInternalException;

	/**
	 * An item ignored on its proxy gets the IGNORE criticality; an item with no criticality of its
	 * own gets the default one.
	 */
	public void load(IgnoredItems ignored) throws PssInternalException {
		// The problem is loaded even for an ignored item, so an ignored item with no problem still
		// shows OK.
		m_problem = loadProblem();
		// An ignore takes the place of the item's own criticality: loadCriticality is then not
		// called.
		if (ignored.isIgnored(m_proxyId, m_key))
			m_criticality = Criticality.IGNORE;
		else
			m_criticality = loadCriticality();
		// Covers a subclass whose loadCriticality returns null.
		if (m_criticality == null)
			m_criticality = Criticality.produce(Criticality.CRITICALITY_DEFAULT);
		m_category = loadCategory();
	}

	/**
	 * OK when there is no problem, else the status of the item's criticality.
	 */
	public Status getStatus() {
		// Throws NullPointerException when load has not run, since m_problem is still null.
		if (m_problem.isOk())
			return Status.OK;
		return m_criticality.getStatus();
	}

	public Criticality getCriticality() {
		return m_criticality;
	}

	public String getCategory() {
		return m_category;
	}

	public DashboardDetailType getDetailType() {
		return m_detailType;
	}

	public String getKey() {
		return m_key;
	}

	public int getProxyId() {
		return m_proxyId;
	}

	public UiLanguage getLanguage() {
		return m_language;
	}

	public Parameters getParameters(Object configuration) throws PssInternalException {
		Parameters parameters = new Parameters();
		parameters.setParameter(KEY, m_key);
		parameters.setParameter(PROXY_ID, m_proxyId);
		parameters.setParameter(PROXY_ALIAS, m_proxyAlias);
		// Status code and icon both come from getStatus, so they always agree.
		parameters.setParameter(STATUS, getStatus().getCode());
		parameters.setParameter(STATUS_ICON, getStatus().getIconId());
		parameters.setParameter(CRITICALITY, m_criticality.getValue());
		parameters.setParameter(CATEGORY, m_category);
		parameters.setParameter(PROBLEM, m_problem.getText());
		// The description is asked of the subclass again on each call and is not kept.
		parameters.setParameter(DESCRIPTION, getItemDescription());
		return parameters;
	}
}
