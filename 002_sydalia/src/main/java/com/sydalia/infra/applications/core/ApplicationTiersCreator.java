package com.sydalia.infra.applications.core;

import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbApplicationApptier;
import com.sydalia.infra.db.DbApplicationApptiers;
import com.sydalia.infra.db.DbApplicationConnection;
import com.sydalia.infra.db.DbApplicationType;
import com.sydalia.infra.db.DbApptiersConnection;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.setup.core.entities.EntityTier;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashMap;

/**
 * Creates in an environment the tiers that its application type defines, where the type places
 * them, and connects them as the type connects them.
 */
public class ApplicationTiersCreator {

	private DbEnvironment m_dbEnvironment;
	/**
	 * Null means every tier that the application type defines.
	 */
	private DbApplicationApptiers m_apptiers;

	/**
	 * @param apptiers the tiers of the type to create, or null for all of them
	 */
	public ApplicationTiersCreator(DbEnvironment dbEnvironment, DbApplicationApptiers apptiers) {
		m_dbEnvironment = dbEnvironment;
		m_apptiers = apptiers;
	}

	public void createTiers() throws PssInternalException {
		DbApplicationType type = m_dbEnvironment.getApplicationType();
		DbApplicationApptiers apptiers = m_apptiers != null ? m_apptiers : type.getApplicationApptiers();
		// Maps each type tier id to the tier created for it, so the type's connections can be
		// translated to environment tiers.
		HashMap<Integer, DbAppTier> created = new HashMap<Integer, DbAppTier>();
		for (DbApplicationApptier apptier : apptiers) {
			DbAppTier dbAppTier = new EntityTier(apptier.getName(), m_dbEnvironment, apptier.getTechnologyCode()).add(false);
			dbAppTier.setOriginalApptierApplication(apptier);
			dbAppTier.setLocationX(apptier.getLocationX());
			dbAppTier.setLocationY(apptier.getLocationY());
			// Stored again because the origin and location are set after the tier was added.
			dbAppTier.update();
			created.put(apptier.getId(), dbAppTier);
		}
		// Only connections whose two ends were both created in this call are made; with a subset,
		// links to tiers outside it are skipped.
		for (DbApplicationConnection connection : type.getApplicationConnections()) {
			DbAppTier consumer = created.get(connection.getConsumer().getId());
			DbAppTier producer = created.get(connection.getProducer().getId());
			// An existing connection is kept, so running twice adds no duplicate.
			if (consumer != null && producer != null && DbApptiersConnection.load(consumer, producer, false) == null) {
				new DbApptiersConnection(consumer, producer, true).add();
			}
		}
	}
}
