/*
 * Pairs a database server and its status, held by the Server base class, with one update and its
 * time, and turns them into named display parameters. getParameters adds the update's id, product
 * text, short description, GMT-formatted time and a combined installation text to the base
 * parameters. Installation records arrive only through addInstallationDetails, which must run
 * before getParameters for that text to be non-empty. Equality and hashing both go through
 * toString, so two pairs match when their base text and update text coincide.
 */
package com.sydalia.infra.update.core.server;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstallations;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.update.core.Update;
import com.sydalia.shared.util.collection.EnhancedSet;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.time.PsDateFormat;
import com.sydalia.shared.util.ui.UiLanguage;

/**
The pair <server,update>.
*/
public class ServerUpdatePair extends Server
{
	public static final String UPDATE_ID = "update-id";
	public static final String UPDATE_TIME = "update-time";
	public static final String INSTALLATIONS = "installations";
	public static final String PRODUCT = "product";
	/**
	 * May be null; getParameters then emits an empty id, product and description.
	 */
	private Update m_update;
	private long m_updateTime;
	/**
	 * Created lazily by the first addInstallationDetails call and null until then.
	 */
	private DbInstallations m_installations;
	public ServerUpdatePair(DbServer server, ServerStatus status, Update update, long updateDate) throws PssInternalException
	{
		super(server, status);
		m_update = update;
		m_updateTime = updateDate;
	}
	
	public Update getUpdate()
	{
		return m_update;
	}

	public long getUpdateTime()
	{
		return m_updateTime;
	}

	public String toString()
	{
		return super.toString() + " update " + m_update;
	}
	
	public boolean equals(Object other)
	{
		return equals((ServerUpdatePair)other);
	}
	
	public boolean equals(ServerUpdatePair other)
	{
		// Compares the full text, so m_updateTime and m_installations, which this class's toString
		// leaves out, play no part.
		return toString().equals(other.toString());	
	}
	
	public int hashCode()
	{
		// Hashes the same text that equals compares, so equal pairs get equal hash codes.
		return toString().hashCode();
	}

	public Parameters getParameters(Object configuration) throws PssInternalException
	{
		// The configuration must be a UiLanguage; the base class receives it unchanged.
		UiLanguage language = (UiLanguage)configuration;
		Parameters parameters = super.getParameters(configuration);
		String updateId = "";
		String product = "";
		String description = "";
		if (m_update != null)
		{
			updateId = m_update.getId().toString();
			product = m_update.getResources().getProduct().getResourceText(language);
			description = m_update.getShortDescription(language, true);
		}
		parameters.setParameter(UPDATE_ID, updateId);
		parameters.setParameter("description", description);
		parameters.setParameter(PRODUCT, product);
		parameters.setParameter(UPDATE_TIME, PsDateFormat.formatGMT(m_updateTime));
		parameters.setParameter(INSTALLATIONS, getInstallations((UiLanguage)configuration)); 
		return parameters;
	}

	private String getInstallations(UiLanguage language) throws PssInternalException
	{
		// With no installation details added, the parameter is an empty string.
		if (m_installations == null)
		{
			return "";
		}
		// A set, so two records whose product and type codes give the same translated text appear
		// only once.
		EnhancedSet<String> resultSet = new EnhancedSet<String>();
		for (DbInstallation dbInstallation : m_installations)
		{
			String description = ComponentInstallationType.getNiceTranslation(
					dbInstallation.getProduct().getCode(), dbInstallation.getType().getCode(), language);
			resultSet.add(description);
		}
		return resultSet.toNiceString();
	}

	public void addInstallationDetails(DbInstallation dbInstallation)
	{
		if (m_installations == null)
		{
			m_installations = new DbInstallations();
		}
		m_installations.add(dbInstallation);
	}

	/**
	 * Returns true when showByHighestVersion is set, when the server has failed, or when its
	 * status is up to date; otherwise false.
	 */
	public boolean isUpdateVersionRequired(boolean showByHighestVersion)
	{
		if (showByHighestVersion)
			return true;
		if (isFailed())
			return true;
		
		if (getStatus().isUpToDate())
			return true;
		
		return false;
	}
}
