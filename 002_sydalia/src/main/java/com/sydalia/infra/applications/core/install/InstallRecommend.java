/*
 * Models a recommendation to install a technology on a given server and instance, built from one
 * database row and able to take in further rows for the same target as extra reasons. Reasons are
 * held by resource id: a reason whose id is already present is merged into the existing one
 * through Reason.append, and any other reason is added as a new entry. getParameters renders the
 * recommendation for list output, with the reason text in both an HTML form and a plain-text form.
 * The apptier and permission checks ask each reason in turn. Equality and hashing use the
 * "technology server instance" key, so rows for the same target collapse in hash collections and
 * can be combined with append.
 */
package com.sydalia.infra.applications.core.install;

import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbInstallRecommend;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.list.InterfaceObjectWithParameters;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.collection.EnhancedSet;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessage;

import java.util.HashMap;

public class InstallRecommend implements InterfaceObjectWithParameters
{
	public static final String		INSTANCE					= "INSTANCE";
	public static final String		SERVER						= "SERVER";
	public static final String		TECHNOLOGY					= "TECHNOLOGY";
	public static final String		TECHNOLOGY_NAME				= "TECHNOLOGY_NAME";
	
	public static final String		SOURCE_DESCRIPTION			= "SOURCE_DESCRIPTION";
	
	private DbProxy					m_proxy;
	
	private int						m_recommedId;
	private TechnologyCode			m_technology;
	private String					m_instanceName;
	private String					m_serverName;
	
	/**
	 * Keyed by each reason's resource id; the constructor adds one reason, so the map is never
	 * empty.
	 */
	private HashMap<Integer, Reason> m_reasons					= new HashMap<Integer, Reason>();
	
	public InstallRecommend(DbInstallRecommend dbInstallRecommend) throws PssInternalException
	{
		m_recommedId = dbInstallRecommend.getId();
		m_technology = dbInstallRecommend.getTechnology();
		m_serverName = dbInstallRecommend.getServerName();
		m_instanceName = dbInstallRecommend.getInstanceName();
		Reason reason = new Reason(dbInstallRecommend);
		// The proxy comes from the first reason's source instance; reasons appended later do not
		// change it.
		m_proxy = reason.getSourceInstance().getProxy();
		addReason(reason);
	}
	
	public Parameters getParameters(Object configuration) throws PssInternalException
	{
		UiLanguage uiLanguage = (UiLanguage) configuration;
		Parameters parameters = new Parameters();
		parameters.setParameter("RECOMMED_ID", m_recommedId);
		parameters.setParameter(InstallRecommend.TECHNOLOGY, m_technology);
		parameters.setParameter(InstallRecommend.SERVER, m_serverName);
		parameters.setParameter(InstallRecommend.INSTANCE, m_instanceName);
		parameters.setParameter(TECHNOLOGY_NAME, m_technology.getResourceText(uiLanguage));
		// Both parameters are built from the same message: SOURCE_DESCRIPTION in HTML form and
		// SOURCE_DESCRIPTION_TEXT as plain text.
		parameters.setParameter(SOURCE_DESCRIPTION, getReason(uiLanguage, true));
		parameters.setParameter("SOURCE_DESCRIPTION_TEXT", getReason(uiLanguage, false));
		return parameters;
	}
	
	private String getReason(UiLanguage uiLanguage, boolean htmlFormat) throws PssInternalException
	{
		UiMessage message = new UiMessage(17991, "source instance is...");
		message.setParameter("instance-name", m_instanceName);
		message.setParameter("instance-server-name", m_serverName);
		message.setParameter("instance-technology", m_technology);
		
		message.setParameter("reasons", getReasons(uiLanguage, htmlFormat));
		String text = message.getText(uiLanguage, htmlFormat);
		// In plain text each newline becomes a space so the description stays on one line, e.g.
		// "a\nb" becomes "a b".
		if (htmlFormat == false)
		{
			EnhancedString s = new EnhancedString(text);
			text = s.replaceAll("\n", " ");
		}
		return text;
	}
	
	private String getReasons(UiLanguage uiLanguage, boolean htmlFormat) throws PssInternalException
	{
		// Collected into a set, so reasons that render to the same text appear once, joined by the
		// separator for the chosen format.
		EnhancedSet<String> sources = new EnhancedSet<String>();
		for (Reason reason : m_reasons.values())
		{
			sources.add(reason.getText(uiLanguage, htmlFormat));
		}
		return sources.toNiceString(UiMessage.getSeparator(htmlFormat));
	}
	
	public String getDescription(UiLanguage uiLanguage) throws PssInternalException
	{
		UiMessage message = new UiMessage(17996, "item description");
		{
			message.setParameter("proxy", m_proxy.getAlias());
			message.setParameter("server", m_serverName);
			message.setParameter("instance", m_instanceName);
			message.setParameter("technology", m_technology.getResourceText(uiLanguage));
		}
		String text = message.getText(uiLanguage, false);
		return text;
	}
	
	public String toString()
	{
		return getKey();
	}
	
	/**
	 * The key is technology, server name and instance name joined by single spaces; a null name is
	 * appended as "null".
	 */
	public String getKey()
	{
		return new StringBuffer() //
				.append(m_technology) //
				.append(" ") //
				.append(m_serverName) //
				.append(" ") //
				.append(m_instanceName) //
				.toString();
	}
	
	/**
	 * The argument is cast to InstallRecommend without a check, so callers must pass that type.
	 */
	public boolean equals(Object object)
	{
		return equals((InstallRecommend) object);
	}
	
	public boolean equals(InstallRecommend other)
	{
		return toString().equals(other.toString());
	}
	
	public int hashCode()
	{
		return toString().hashCode();
	}
	
	public DbProxy getProxy()
	{
		return m_proxy;
	}
	
	public boolean isMatchBySourceApptier(DbAppTier apptier) throws PssInternalException
	{
		// A null apptier means no filtering, so every recommendation matches.
		if (null == apptier) return true;
		for (Reason reason : m_reasons.values())
		{
			if (true == reason.isMatchBySourceApptier(apptier)) return true;
		}
		return false;
	}
	
	public boolean isMatchByTechnology(TechnologyCode technology)
	{
		if (m_technology.equals(technology)) return true;
		return false;
	}
	
	/**
	 * Takes the first reason of the other recommendation, which is its only reason when it was
	 * built by the constructor.
	 */
	public void append(InstallRecommend recomend)
	{
		Reason reason = recomend.m_reasons.values().iterator().next();
		addReason(reason);
	}
	
	private void addReason(Reason reason)
	{
		// A reason with a resource id that is already held is merged into the existing reason
		// rather than stored a second time.
		Reason existingReason = m_reasons.get(reason.getResourceId());
		if (null == existingReason)
		{
			m_reasons.put(reason.getResourceId(), reason);
			return;
		}
		
		existingReason.append(reason);
	}
	
	public boolean hasPermission(UserPermissionsManager permissions) throws PssInternalException
	{
		// Permission is granted if any one reason grants it.
		for (Reason item : m_reasons.values())
		{
			if (item.hasPermission(permissions) == true) { return true; }
		}
		return false;
	}
}
