/*
 * Pairs one application tier with a string draw id so the drawing editor can refer to tiers,
 * including unsaved ones. One constructor wraps a stored or newly built tier. The other parses a
 * client apptier element into a detached dummy tier that only carries values. toXml reports name,
 * technology, position and whether rename and delete are allowed, and save writes the tier to the
 * database.
 */
package com.sydalia.infra.applications.core.custom;

import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.setup.core.entities.EntityTier;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.Random;

import org.jdom.Element;

public class TierDetails {

	public static final String ID = "apptier-id";
	private static final String RENAME_ENABLED = "rename-enabled";
	private static final String DELETE_ENABLED = "delete-enabled";
	private String m_id;
	private DbAppTier m_dbAppTier;
	
	public TierDetails(DbAppTier dbAppTier) throws PssInternalException {

		m_dbAppTier = dbAppTier;
		// Ids look like ORIG_Web_ followed by a random long, which makes it unlikely that two
		// tiers with one name share an id.
		m_id = "ORIG_" + dbAppTier.getName() + "_" + new Random().nextLong();
	}

	public TierDetails(Element apptier) throws PssInternalException {

		m_id = XmlUtility.getChildTextMandatory(apptier, ID);
		// This dummy tier is never saved. ApplicationDraw only copies its x and y onto the
		// matching tier.
		m_dbAppTier = new DbAppTier(0,false);
		m_dbAppTier.setDummyObject(true);
		String name = XmlUtility.getChildTextMandatory(apptier, "apptier-name");
		m_dbAppTier.setName(name);
		String technology = XmlUtility.getChildTextMandatory(apptier, "technology-code");
		TechnologyCode technologyCode = RegisteredProducts.getInstance().produceTechnology(technology);
		m_dbAppTier.setTechnology(technologyCode);
		int x = XmlUtility.getChildTextMandatoryAsInt(apptier, "x");
		m_dbAppTier.setLocationX(x);
		int y = XmlUtility.getChildTextMandatoryAsInt(apptier, "y");
		m_dbAppTier.setLocationY(y);			
	}

	public Element toXml() throws PssInternalException {

		Element result = new Element("apptier");
		result.addContent(new Element(ID).setText(m_id));
		result.addContent(new Element("apptier-name").setText(m_dbAppTier.getName()));
		result.addContent(new Element("technology-code").setText(m_dbAppTier.getTechnologyCode().getCode()));
		result.addContent(new Element(RENAME_ENABLED).setText(Boolean.toString(isRenameAllowed())));
		result.addContent(new Element(DELETE_ENABLED).setText(Boolean.toString(isDeleteAllowed())));
		result.addContent(new Element("x").setText(Integer.toString(m_dbAppTier.getLocationX())));
		result.addContent(new Element("y").setText(Integer.toString(m_dbAppTier.getLocationY())));
		return result;
	}

	/**
	 * A saved tier that has instance tiers, or any tier with an original apptier application,
	 * cannot be deleted. The add-mode test comes first, so unsaved tiers skip the instance lookup.
	 */
	private boolean isDeleteAllowed() throws PssInternalException {

		if (!m_dbAppTier.isAddMode() && m_dbAppTier.getInstanceAppTiers().size() > 0) {
			
			return false;
		}
		
		if (m_dbAppTier.getOriginalApptierApplication() != null) {
			
			return false;
		}
		
		return true;
	}

	/**
	 * Besides template technologies, renaming is refused for a saved TECHNOLOGY_OTHER tier that
	 * has instance tiers, and for a tier with an original apptier application.
	 */
	private boolean isRenameAllowed() throws PssInternalException {

		// Template technologies cannot be renamed.
		if ( m_dbAppTier.getTechnologyCode().isPartOfTemplate()) {
			return false;
		}
		
		if (!m_dbAppTier.isAddMode() && RegisteredProductInsight.TECHNOLOGY_OTHER.equals(m_dbAppTier.getTechnologyCode()) && m_dbAppTier.getInstanceAppTiers().size() > 0) {
			
			return false;
		}
		
		if (m_dbAppTier.getOriginalApptierApplication() != null) {
			
			return false;
		}
		
		return true;
	}

	public void updateLocation(TierDetails updated) throws PssInternalException {

		m_dbAppTier.setLocationX(updated.m_dbAppTier.getLocationX());
		m_dbAppTier.setLocationY(updated.m_dbAppTier.getLocationY());
	}

	/**
	 * In add mode, the tier is created through EntityTier, its position is copied onto the new
	 * row, and the new row replaces the held one, so later calls update instead of adding again.
	 * Other tiers are only updated.
	 */
	public DbAppTier save(DbEnvironment dbEnvironment) throws PssInternalException {

		if (m_dbAppTier.isAddMode()) {
			
			EntityTier entity = new EntityTier(m_dbAppTier.getName(),dbEnvironment, m_dbAppTier.getTechnologyCode());
			DbAppTier handledApptier = entity.add(false);
			handledApptier.setLocationX(m_dbAppTier.getLocationX());
			handledApptier.setLocationY(m_dbAppTier.getLocationY());		
			handledApptier.update();
			m_dbAppTier = handledApptier;
		}
		else {
			m_dbAppTier.update();
		}
		
		return m_dbAppTier;
	}

	public DbAppTier getDbApptier() {

		return m_dbAppTier;
	}

	public String getId() {

		return m_id;
	}

	/**
	 * An unchanged name returns without validation; otherwise EntityTier.validateName must pass
	 * before the name is set.
	 */
	public void rename(String newName) throws PssInternalException {

		if (m_dbAppTier.getName().equals(newName)) {
			
			return;
		}
		
		EntityTier.validateName(newName, null, m_dbAppTier.getTechnologyCode());
		m_dbAppTier.setName(newName);
	}

	public String toString() {

		return m_id;
	}

}
