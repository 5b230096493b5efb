package com.sydalia.infra.applications.core.install;

import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbInstallRecommend;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.util.collection.EnhancedSet;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessage;

import java.util.LinkedList;

/**
 * Why an install was recommended: the reason code of the recommendation row is the resource id of
 * its text, and the instances whose monitoring suggested it are its sources.
 */
public class Reason
{
	private int m_resourceId;
	private Parameters m_parameters;
	/**
	 * The first entry is the instance of the row the reason was built from; append adds only
	 * others.
	 */
	private LinkedList<DbInstance> m_sourceInstances = new LinkedList<DbInstance>();

	public Reason(DbInstallRecommend dbInstallRecommend) throws PssInternalException
	{
		m_resourceId = dbInstallRecommend.getReason();
		m_parameters = dbInstallRecommend.getParameters();
		// Every reason starts with exactly one source.
		m_sourceInstances.add(DbInstance.loadById(dbInstallRecommend.getSourceInstance(), true));
	}

	public int getResourceId()
	{
		return m_resourceId;
	}

	public DbInstance getSourceInstance()
	{
		return m_sourceInstances.getFirst();
	}

	/**
	 * Adds the sources of a reason with the same resource id.
	 */
	public void append(Reason reason)
	{
		// Instances already listed, by equals, are skipped; the order of first appearance is kept.
		for (DbInstance instance : reason.m_sourceInstances)
		{
			if (!m_sourceInstances.contains(instance))
			{
				m_sourceInstances.add(instance);
			}
		}
	}

	public String getText(UiLanguage uiLanguage, boolean htmlFormat) throws PssInternalException
	{
		EnhancedSet<String> sources = new EnhancedSet<String>();
		for (DbInstance instance : m_sourceInstances)
		{
			// The descriptions, joined with ", ", fill the source-instances parameter of the
			// message text.
			sources.add(instance.getNiceDescription());
		}
		// Only the first row's parameters are used; appended reasons bring their sources but not
		// their parameters.
		UiMessage message = new UiMessage(m_resourceId, m_parameters);
		message.setParameter("source-instances", sources.toNiceString(", "));
		return message.getText(uiLanguage, htmlFormat);
	}

	/**
	 * True when one of the source instances belongs to the app tier.
	 */
	public boolean isMatchBySourceApptier(DbAppTier apptier) throws PssInternalException
	{
		for (DbInstance instance : m_sourceInstances)
		{
			for (DbAppTier sourceApptier : instance.getAppTiers().getApptiers())
			{
				// Tiers are compared by id.
				if (sourceApptier.getId() == apptier.getId()) return true;
			}
		}
		return false;
	}

	/**
	 * The user may see the reason when he may view one of its source instances.
	 */
	public boolean hasPermission(UserPermissionsManager permissions) throws PssInternalException
	{
		// View permission on any one source is enough.
		for (DbInstance instance : m_sourceInstances)
		{
			if (permissions.hasPermission(UserPermissionsManager.RESOURCE_TYPE_INSTANCE, instance.getId(),
					UserPermissionsManager.ADMINISTRATE_VIEW)) return true;
		}
		return false;
	}
}
