package com.sydalia.infra.setup.core.types.technology;

import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbEnvironments;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeEnvironment;
import com.sydalia.shared.util.roles.core.users.User;
import com.sydalia.shared.util.ui.UiLanguage;

import org.jdom.Element;

/**
 * The technologies that the setup offers a user to install: those installed through the setup
 * (for a cluster, those that a cluster may hold), when the user may install in some environment.
 */
public class AvailableTechnologies
{
	/** the setup setting that offers every technology, whatever the proxy's database supports */
	public static final String SETTING_SHOW_ALL = "show-all-technologies";

	private TechnologiesCodes m_technologies = new TechnologiesCodes();

	/**
	 * Leaves the list empty when the user may install in no environment.
	 */
	public AvailableTechnologies(User user, boolean isCluster) throws PssInternalException
	{
		if (!isInstallAllowed(user))
		{
			return;
		}
		// Keeps the registered order; only technologies installed through the setup are offered.
		for (TechnologyCode technology : RegisteredProducts.getInstance().getTechnologies().getAll())
		{
			if (!technology.isSetupInstall())
			{
				continue;
			}
			// For a cluster, only technologies flagged to show when adding a cluster are offered.
			if (isCluster && !technology.isShowInAddCluster())
			{
				continue;
			}
			m_technologies.add(technology);
		}
	}

	/**
	 * True as soon as the user holds the install permission on any one environment; false when
	 * there are no environments.
	 */
	private static boolean isInstallAllowed(User user) throws PssInternalException
	{
		for (DbEnvironment dbEnvironment : DbEnvironments.loadAll())
		{
			if (user.hasPermission(UserPermissionsManager.ADMINISTRATE_INSTALL, ResourceTypeEnvironment.getInstance().getResourceById(dbEnvironment.getId())))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * @return whether every technology is offered in every environment
	 */
	public static boolean isShowAll() throws PssInternalException
	{
		return SetupRegistrySettings.getInstance().getSettingBoolean(SETTING_SHOW_ALL);
	}

	public Element toXml(UiLanguage language, Element request) throws PssInternalException
	{
		return m_technologies.toXml("technologies", language);
	}
}
