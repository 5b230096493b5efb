/*
 * Builds the JDOM "application" element that the application screens read, either for a stored
 * environment or for an application type that has no environment yet. Each constructor sets the
 * language, adds the single text fields through addText, and then adds one apptier element per
 * listed tier through addApptier. The language has to be set before addApptier runs, because the
 * technology name is looked up in it. toXml hands out a deep copy, so a caller can attach the
 * result to its own document while this object keeps its element.
 */
package com.sydalia.infra.applications.core;

import com.sydalia.infra.applications.types.DatabaseVendorFactory;
import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbApplicationApptier;
import com.sydalia.infra.db.DbApplicationType;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.infra.tree.core.I3Clusters;
import com.sydalia.infra.tree.core.I3Instance;
import com.sydalia.infra.tree.core.I3Instances;
import com.sydalia.infra.tree.core.TreeNodeRoot;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.ui.UiLanguage;

import org.jdom.Element;

/**
 * What the application screens show of an environment, or of an application type before its
 * environment exists: the name, type and proxy, and each tier with its technology, place in the
 * drawing and number of instances (or clusters).
 */
public class ApplicationDetails {

	/**
	 * Children come out in the order they are added: the text fields first, then one apptier per
	 * listed tier, in the order the tiers are iterated.
	 */
	private Element m_application = new Element("application");
	private UiLanguage m_language;

	/**
	 * The stored environment; only the tiers the user may view are listed.
	 */
	public ApplicationDetails(DbEnvironment dbEnvironment, boolean isCluster, TreeNodeRoot treeNodeRoot, int userId,
			UiLanguage language) throws PssInternalException {
		// Set first, because addApptier reads it for the technology-name text of every tier.
		m_language = language;
		addText("application-id", Integer.toString(dbEnvironment.getId()));
		addText("application-name", dbEnvironment.getName());
		addText("application-type", dbEnvironment.getApplicationType().getName());
		addText("proxy-alias", dbEnvironment.getProxy().getAlias());
		addText("is-cluster", Boolean.toString(isCluster));
		// The user's permissions are built once and checked for every tier in the loop.
		UserPermissionsManager permissions = new UserPermissionsManager(userId);
		for (DbAppTier dbAppTier : dbEnvironment.getTiersSortedByOrder()) {
			// A tier the user may not view gets no apptier element at all, so the screen can list
			// fewer tiers than the environment has.
			if (!permissions.hasPermission(UserPermissionsManager.RESOURCE_TYPE_APPTIER, dbAppTier.getId(),
					UserPermissionsManager.ADMINISTRATE_VIEW)) {
				continue;
			}
			int count;
			// The count is of clusters in cluster mode and of instances otherwise. A new
			// collection is filled from the tree for each tier and filtered on that tier's id; for
			// example, a tier with id 7 that three instances list in APPTIERS_IDS gets a count of
			// 3.
			if (isCluster) {
				I3Clusters clusters = new I3Clusters();
				clusters.addAll(treeNodeRoot.getClusters());
				clusters.filterByField(I3Instance.APPTIERS_IDS, dbAppTier.getId());
				count = clusters.size();
			} else {
				I3Instances instances = new I3Instances();
				instances.addAll(treeNodeRoot.getInstances(true, false));
				instances.filterByField(I3Instance.APPTIERS_IDS, dbAppTier.getId());
				count = instances.size();
			}
			addApptier(Integer.toString(dbAppTier.getId()), dbAppTier.getName(), dbAppTier.getTechnologyCode(),
					dbAppTier.getLocationX(), dbAppTier.getLocationY(), count);
		}
	}

	/**
	 * The tiers the application type defines; a tier without a technology takes the database
	 * vendor when one is chosen.
	 */
	public ApplicationDetails(DbApplicationType dbApplicationType, String dbVendor, int userId, UiLanguage language)
			throws PssInternalException {
		m_language = language;
		addText("application-type", dbApplicationType.getName());
		// A null vendor writes no db-vendor element. An empty vendor is still written, but the
		// check below stops it from supplying a technology.
		if (dbVendor != null) {
			addText("db-vendor", dbVendor);
		}
		for (DbApplicationApptier apptier : dbApplicationType.getApplicationApptiers()) {
			TechnologyCode technology = apptier.getTechnologyCode();
			// The tier's own technology always wins. The vendor only fills a missing one, and only
			// when it is non-empty; otherwise the technology stays null.
			if (technology == null && dbVendor != null && dbVendor.length() > 0) {
				technology = new DatabaseVendorFactory().getByName(dbVendor);
			}
			// The count is always 0 here, because the tiers come from the type and not from an
			// environment with instances.
			addApptier(Integer.toString(apptier.getId()), apptier.getName(), technology, apptier.getLocationX(),
					apptier.getLocationY(), 0);
		}
	}

	private void addText(String name, String value) {
		m_application.addContent(new Element(name).setText(value));
	}

	private void addApptier(String id, String name, TechnologyCode technology, int x, int y, int count)
			throws PssInternalException {
		Element apptier = new Element("apptier");
		apptier.addContent(new Element("apptier-id").setText(id));
		apptier.addContent(new Element("apptier-name").setText(name));
		// A null technology gives empty code and name elements rather than leaving them out, so
		// every apptier carries the same seven children.
		apptier.addContent(new Element("technology-code").setText(technology == null ? "" : technology.getCode()));
		apptier.addContent(new Element("technology-name").setText(technology == null ? "" : technology.getResourceText(m_language)));
		apptier.addContent(new Element("x").setText(Integer.toString(x)));
		apptier.addContent(new Element("y").setText(Integer.toString(y)));
		apptier.addContent(new Element("count").setText(Integer.toString(count)));
		m_application.addContent(apptier);
	}

	public Element toXml() {
		return (Element) m_application.clone();
	}
}
