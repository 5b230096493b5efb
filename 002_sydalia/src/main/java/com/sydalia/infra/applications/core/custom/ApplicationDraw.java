/*
 * Keeps an editable in-memory copy of one environment's application tiers and the
 * producer-to-consumer connections between them, for a drawing editor that passes it through XML
 * and the user session. The constructor wraps each stored tier in a TierDetails under a generated
 * draw id. It then resolves both ends of each stored connection through a database-id-to-draw-id
 * map, so tiers must load before connections. Adding, renaming, deleting, moving and connecting
 * change only the two in-memory collections. Nothing reaches the database until saveEnvironment
 * writes tiers, then connections, and removes stored rows the drawing no longer holds.
 */
package com.sydalia.infra.applications.core.custom;

import com.sydalia.infra.applications.core.InterfaceLocation;
import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbAppTiers;
import com.sydalia.infra.db.DbApptiersConnection;
import com.sydalia.infra.db.DbApptiersConnections;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbTechnologies;
import com.sydalia.infra.db.DbTechnology;
import com.sydalia.infra.setup.core.entities.EntityTier;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.technology.AvailableTechnologies;
import com.sydalia.infra.setup.core.types.technology.TechnologiesCodes;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.configuration.ProxyConfiguration;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeTechnology;
import com.sydalia.shared.util.roles.core.users.User;
import com.sydalia.shared.util.session.Session;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import org.jdom.Element;

public class ApplicationDraw {

	/**
	 * These define the slot grid for automatic placement: 5 columns across and 3 rows down a 0 to
	 * 100 drawing range.
	 */
	private static final int APPTIERS_IN_WIDTH = 5;
	private static final int APPTIERS_IN_HEIGHT = 3;

	private DbEnvironment m_dbEnvironment;
	private User m_user;
	/**
	 * The map is keyed by TierDetails.getId(), the draw id exchanged with the client, not by
	 * database id.
	 */
	private HashMap<String, TierDetails> m_drawApptiers;
	private LinkedList<ConnectionDetails> m_drawConnections;
	
	public ApplicationDraw(User user, DbEnvironment dbEnvironment) throws PssInternalException {

		m_dbEnvironment = dbEnvironment;
		m_user = user;
		m_drawConnections = new LinkedList<ConnectionDetails>();

		// Tiers must be loaded first, because each connection end is looked up in this map and
		// then in m_drawApptiers.
		HashMap<Integer, String> databaseIdToDrawId = loadAppTiersByEnvironment();
		loadConnectionsByEnvironment(databaseIdToDrawId);		

		
	}

	private void loadConnectionsByEnvironment(HashMap<Integer, String> databaseIdToDrawId) throws PssInternalException {
		
		for (Iterator iter = m_dbEnvironment.getAppTiersConnections().iterator(); iter.hasNext();) {
			
			DbApptiersConnection dbConnection = (DbApptiersConnection) iter.next();
			// If a connection's producer or consumer is not among this environment's tiers, the
			// draw id here is null and getApptier throws.
			String producerId = databaseIdToDrawId.get(Integer.valueOf(dbConnection.getProducer().getId()));
			String consumerId = databaseIdToDrawId.get(Integer.valueOf(dbConnection.getConsumer().getId()));
			TierDetails producer = getApptier(producerId);
			TierDetails consumer = getApptier(consumerId);
			// Connections read from the database pass false as the third argument, while those
			// created by addConnection pass true.
			ConnectionDetails connection = new ConnectionDetails(producer, consumer, false);
			m_drawConnections.add(connection);
		}
		
	}

	private HashMap<Integer, String> loadAppTiersByEnvironment() throws PssInternalException {

		HashMap<Integer, String> databaseIdToDrawId = new HashMap<Integer, String>();
		m_drawApptiers = new HashMap<String, TierDetails>();
		for (Iterator iter = m_dbEnvironment.getTiersSortedByOrder().iterator(); iter.hasNext();) {
			
			DbAppTier dbAppTier = (DbAppTier) iter.next();
			TierDetails details = new TierDetails(dbAppTier);
			m_drawApptiers.put(details.getId(), details);
			databaseIdToDrawId.put(Integer.valueOf(dbAppTier.getId()), details.getId());
		}
		return databaseIdToDrawId;
		
	}

	public Element toXml() throws PssInternalException {

		Element application = new Element("application");
		// All tier elements come before any connection element. Tiers follow HashMap iteration
		// order, not tier order, and connections follow insertion order.
		toXmlApptiers(application);
		toXmlConnections(application);
		return application;
		
	}

	private void toXmlConnections(Element application) throws PssInternalException {

		for (Iterator iter = m_drawConnections.iterator(); iter.hasNext();) {
			
			ConnectionDetails connection = (ConnectionDetails) iter.next();			
			application.addContent(connection.toXml());
		}
		
	}

	private void toXmlApptiers(Element application) throws PssInternalException {

		for (Iterator iter = m_drawApptiers.values().iterator(); iter.hasNext();) {
			
			TierDetails details = (TierDetails) iter.next();
			application.addContent(details.toXml());
		}
		
	}

	public void saveToSession(Element request) throws PssInternalException {

		GuiApi.getSession(request).setSessionObjectByClass(this);
		
	}

	/**
	 * Returns the draw stored by saveToSession, which is kept in the request's session under the
	 * ApplicationDraw class.
	 */
	public static ApplicationDraw loadFromSession(Element request) throws PssInternalException {

		Session session = GuiApi.getSession(request);        
		ApplicationDraw draw = (ApplicationDraw) session.getSessionObject(ApplicationDraw.class,true);
		return draw;
	}


	public TechnologiesCodes getAvailableTechnologies() throws PssInternalException {

		TechnologiesCodes technologiesCodes = new TechnologiesCodes();
		for (Iterator iter = DbTechnologies.loadAll().iterator(); iter.hasNext();) {
			
			DbTechnology dbTechnology = (DbTechnology) iter.next();
			TechnologyCode technologyCode = dbTechnology.getTechnologyCode();
			if (isOkForAdd(technologyCode)) {
				
				technologiesCodes.add(technologyCode);
			}
		}
		
		return technologiesCodes;
	}

	/**
	 * The order of checks matters. Auto-added technologies are always refused, and show-all then
	 * accepts everything else before the permission, database-type and template checks run, so
	 * with show-all on even template technologies are offered.
	 */
	private boolean isOkForAdd(TechnologyCode technologyCode) throws PssInternalException {

		if (technologyCode.isAutoAdded()) {
			
			return false;
		}
		
		if (AvailableTechnologies.isShowAll()) {
			
			return true;
		}
		
		if (!m_user.hasPermission(UserPermissionsManager.ADMINISTRATE_INSTALL, ResourceTypeTechnology.getInstance().getResourceById(technologyCode))) {
			
			return false;
		}
		
		if (!isOkForAddByProxy(technologyCode)) {
			
			return false;
		}
		
		// Template technologies are not offered for manual add.
		if ( technologyCode.isPartOfTemplate() ) {
			
			return false;			
		}
		
		return true;
	}

	/**
	 * Oracle environments need Oracle support and all others need SQL Server support, because the
	 * if after else acts as else-if. For example, a non-Oracle proxy with a technology lacking SQL
	 * Server support gives false.
	 */
	private boolean isOkForAddByProxy(TechnologyCode technologyCode) throws PssInternalException {

		ProxyConfiguration proxy = new ProxyConfiguration(m_dbEnvironment.getProxy());
		if (proxy.isOracleEnvironment()) {
			
			if (!technologyCode.isSupportForPwOracle()) {
				
				return false;
			}
		}
		else 
		
		if (!technologyCode.isSupportForPwSqlServer()) {
			
			return false;
		}
		
		return true;
	}

	/**
	 * The tier exists only in memory until saveEnvironment runs. Its display name gets a numeric
	 * suffix if already taken, and it is placed in a free grid slot before it joins the map.
	 */
	public TierDetails addApptier(String technology, UiLanguage language) throws PssInternalException {

		TechnologyCode technologyCode = RegisteredProducts.getInstance().produceTechnology(technology);
		String name = technologyCode.getResourceText(language);
		name = getAvailableName(name);

		DbAppTier dbAppTier = new DbAppTier();
		dbAppTier.setName(name);
		dbAppTier.setTechnology(technologyCode);
		TierDetails details = new TierDetails(dbAppTier);
		// This must run before the put below. Otherwise the new tier would be among the existing
		// tiers and would always overlap itself.
		setApptierFreeLocation(dbAppTier);
		m_drawApptiers.put(details.getId(), details);
		return details;

	}

	private void setApptierFreeLocation(DbAppTier dbAppTier) throws PssInternalException {

		DbAppTiers dbAppTiers = new DbAppTiers();		
		for (Iterator iter = m_drawApptiers.values().iterator(); iter.hasNext();) {
			
			TierDetails details = (TierDetails) iter.next();
			dbAppTiers.add(details.getDbApptier());
		}
		setApptierFreeLocation(dbAppTier, dbAppTiers, true);
	}

	/**
	 * With forward true it scans column by column (every row of column 0, then column 1, and so
	 * on); otherwise it scans backwards from the bottom-right slot. It stops at the first slot
	 * that overlaps no existing tier. If all 15 slots are taken, the tier goes to 0,0, which may
	 * overlap others.
	 */
	public static void setApptierFreeLocation(InterfaceLocation tier, LinkedList<? extends InterfaceLocation> existingTiers, boolean forward) throws PssInternalException {

		if (forward) {
			
			for (int x = 0; x < APPTIERS_IN_WIDTH; x++) {
				
				for (int y = 0; y < APPTIERS_IN_HEIGHT; y++) {
					
					if (setApptierFreeLocation(tier, existingTiers, x, y)) {
						
						return;
					}
				}
			}
		}
		else {
			
			for (int x = APPTIERS_IN_WIDTH - 1; x >= 0; x--) {
				
				for (int y = APPTIERS_IN_HEIGHT - 1; y >= 0; y--) {
					
					if (setApptierFreeLocation(tier, existingTiers, x, y)) {
						
						return;
					}
				}
			}
		}
		
		tier.setLocationX(0);
		tier.setLocationY(0);
	}

	/**
	 * The tier is moved to the slot's coordinates before testing, so a failed probe leaves it
	 * there until the next probe or the 0,0 fallback overwrites it. Columns give x = 6, 26, 46,
	 * 66, 86 and rows give y = 0, 33, 66; for example, slot 2,1 gives 6 + 200/5 = 46 and 100/3 =
	 * 33.
	 */
	private static boolean setApptierFreeLocation(InterfaceLocation tier, LinkedList<? extends InterfaceLocation> existingTiers, int xSquare, int ySquare) throws PssInternalException {

		int x = 6 + xSquare * 100 / APPTIERS_IN_WIDTH;
		int y = ySquare * 100 / APPTIERS_IN_HEIGHT;
		tier.setLocationX(x);
		tier.setLocationY(y);		
		for (Iterator iter = existingTiers.iterator(); iter.hasNext();) {
			
			InterfaceLocation existing = (InterfaceLocation) iter.next();
			if (isOverlapping(tier,existing)) {
				
				return false;
			}
		}
		
		return true;
	}

	private static boolean isOverlapping(InterfaceLocation  tier1, InterfaceLocation tier2) throws PssInternalException {

		if (!isOverlapping(tier1.getLocationX(), tier2.getLocationX(), APPTIERS_IN_WIDTH)) {
			
			return false;
		}
		
		if (!isOverlapping(tier1.getLocationY(), tier2.getLocationY(), APPTIERS_IN_HEIGHT)) {
			
			return false;
		}
		
		return true;
	}

	private static boolean isOverlapping(int location1, int location2, int amountPerSide) {

		// The threshold is a slot size less 10, using integer division: 100/5 - 10 = 10 on x and
		// 100/3 - 10 = 23 on y. Tiers at x 46 and 50 overlap on x, while adjacent slot columns (20
		// apart) never do.
		final int length = (100 / amountPerSide) - 10 ;	
		if (Math.abs(location2 - location1) < length) {
			
			return true;
		}
		
		return false;
	}

	/**
	 * It tries name, then name_1, name_2 and so on against every current tier name until one is
	 * unused. For example, with "Web" and "Web_1" present it returns "Web_2". The suffix always
	 * goes on the original name.
	 */
	private String getAvailableName(String name) throws PssInternalException {

		String currentName = name;
		int suffix = 0;
		while (true) {
			
			boolean found = false;
			for (Iterator iter = m_drawApptiers.values().iterator(); iter.hasNext();) {
				
				TierDetails details = (TierDetails) iter.next();
				if (details.getDbApptier().getName().equals(currentName)) {
					
					found = true;
					break;
				}
			}
			
			if (!found) {
				
				break;
			}
			else {
				
				suffix++;
				currentName = name + "_" + suffix;
			}
		}
		
		return currentName;
	}

	/**
	 * Only x and y are copied to the matching tier. Each apptier element must still carry an id,
	 * name, technology code, x and y, since TierDetails reads all of them as mandatory, and an
	 * unknown id throws.
	 */
	public void updateLocations(Element request) throws PssInternalException {

		Element application = XmlUtility.getChildMandatory(request, "application");
		for (Iterator iter = XmlUtility.getChildren(application, "apptier").iterator(); iter.hasNext();) {
			
			Element apptier = (Element) iter.next();
			updateApptierLocation(apptier);
		}
		
	}

	private TierDetails getApptier(String id) throws PssInternalException {

		TierDetails details = m_drawApptiers.get(id);
		if (details == null) {
			
			throw new InfraException(null, "apptier id " + id + " not found");
		}
		return details;
	}

	private void updateApptierLocation(Element apptier) throws PssInternalException {

		TierDetails details = new TierDetails(apptier);
		TierDetails existing = getApptier(details.getId());
		existing.updateLocation(details);
	}

	/**
	 * Tiers are saved and pruned before connections, so new tiers already have database rows when
	 * the connections are saved.
	 */
	public void saveEnvironment() throws PssInternalException {

		DbAppTiers handledApptiers = saveApptiers();
		deleteNotHandledApptiers(handledApptiers);		
		DbApptiersConnections handledConnections = saveConnections();
		deleteNotHandledConnections(handledConnections);
	}

	private void deleteNotHandledConnections(DbApptiersConnections handledConnections) throws PssInternalException {

		// Any stored connection not returned by saveConnections is deleted, which removes
		// connections dropped in the drawing.
		for (Iterator iter = m_dbEnvironment.getAppTiersConnections().iterator(); iter.hasNext();) {
			
			DbApptiersConnection connection = (DbApptiersConnection) iter.next();
			if (handledConnections.contains(connection)) {
				
				continue;
			}
			connection.delete();
		}
		
	}

	private DbApptiersConnections saveConnections() throws PssInternalException {

		DbApptiersConnections handledConnections = new DbApptiersConnections();
		for (Iterator iter = m_drawConnections.iterator(); iter.hasNext();) {
			
			ConnectionDetails connection = (ConnectionDetails) iter.next();
			DbApptiersConnection dbApptiersConnection = connection.save();
			handledConnections.add(dbApptiersConnection);
		}
		
		return handledConnections;
	}

	private DbAppTiers saveApptiers() throws PssInternalException {

		DbAppTiers handledApptiers = new DbAppTiers();		
		for (Iterator iter = m_drawApptiers.values().iterator(); iter.hasNext();) {
			
			TierDetails details = (TierDetails) iter.next();
			DbAppTier handledApptier = details.save(m_dbEnvironment);
			handledApptiers.add(handledApptier);
		}
		return handledApptiers;
	}

	/**
	 * A stored tier that no drawing tier returned from save is removed through
	 * EntityTier.remove(true), not a plain delete.
	 */
	private void deleteNotHandledApptiers(DbAppTiers handledApptiers) throws PssInternalException {

		for (Iterator iter = m_dbEnvironment.getTiersSortedByOrder().iterator(); iter.hasNext();) {
			
			DbAppTier dbAppTier = (DbAppTier) iter.next();
			if (handledApptiers.contains(dbAppTier)) {
				
				continue;
			}
			
			EntityTier entityAppTier = new EntityTier(dbAppTier);
			entityAppTier.remove(true);
		}
		
	}

	/**
	 * This drops each connection that has this tier at either end, testing it against every draw
	 * id in both directions. iter.remove keeps the outer loop valid, and the break stops further
	 * checks once that connection is gone.
	 */
	public void deleteApptier(String apptierId) throws PssInternalException {

		TierDetails details = getApptier(apptierId);
		for (Iterator iter = m_drawConnections.iterator(); iter.hasNext();) {
			
			ConnectionDetails connection = (ConnectionDetails) iter.next();
			for (Iterator ids = m_drawApptiers.keySet().iterator(); ids.hasNext();) {
				
				String otherId = (String) ids.next();
				if (connection.equals(details.getId(), otherId) || connection.equals(otherId, details.getId())) {
					
					iter.remove();
					break;
				}
			}
		}
		if (m_drawApptiers.remove(details.getId()) == null) {
			
			throw new InfraException(null, "failed removing apptier " + details);
		}
	}

	/**
	 * Uniqueness among the drawing's tiers is checked here; TierDetails.rename then applies its
	 * own validation.
	 */
	public void renameApptier(String apptierId, String newName) throws PssInternalException {

		TierDetails details = getApptier(apptierId);
		verifyNotExistingName(details, newName);
		details.rename(newName);
	}

	/**
	 * The renamed tier is skipped by identity, so keeping its own name is not a clash. A clash
	 * throws error 11666 with the name as a parameter.
	 */
	private void verifyNotExistingName(TierDetails renamed, String newName) throws InfraException, PssInternalException {

		for (Iterator iter = m_drawApptiers.values().iterator(); iter.hasNext();) {
			
			TierDetails details = (TierDetails) iter.next();
			if (details == renamed) {
				
				continue;
			}
			
			if (details.getDbApptier().getName().equals(newName)) {
				
				InfraException e = new InfraException(11666, "already exists");
				e.setParameter("name", newName);
				throw e;
			}
		}
		
	}

	/**
	 * Both ends must already be drawing tiers. No check is made for an existing connection between
	 * them.
	 */
	public void addConnection(String producerId, String consumerId) throws PssInternalException {

		TierDetails producerDetails = getApptier(producerId);
		TierDetails consumerDetails = getApptier(consumerId);
		ConnectionDetails connection = new ConnectionDetails(producerDetails, consumerDetails, true);
		m_drawConnections.add(connection);
		
	}

	public void deleteConnection(String producerId, String consumerId) throws PssInternalException {

		ConnectionDetails connection = getConnection(producerId, consumerId);
		m_drawConnections.remove(connection);
		
	}

	/**
	 * Direction counts: a producer of A and consumer of B will not match a B-to-A connection. The
	 * first match is returned; if there is none, it throws.
	 */
	private ConnectionDetails getConnection(String producerId, String consumerId) throws PssInternalException {

		for (Iterator iter = m_drawConnections.iterator(); iter.hasNext();) {
			
			ConnectionDetails connection = (ConnectionDetails) iter.next();
			if (connection.equals(producerId, consumerId)) {
				
				return connection;
			}
		}
		throw new InfraException(null, "connection producer " + producerId + " consumer " + consumerId + " not found");
	}

}
