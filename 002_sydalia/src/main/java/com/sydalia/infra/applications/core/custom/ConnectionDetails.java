package com.sydalia.infra.applications.core.custom;

import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbApptiersConnection;
import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Element;

/**
 * A connection of the drawing, from the producer tier to the consumer tier, named by their draw ids.
 */
public class ConnectionDetails {

	private TierDetails m_producer;
	private TierDetails m_consumer;
	/**
	 * Decides how an existing stored connection is looked up on save.
	 */
	private boolean m_isNew;

	public ConnectionDetails(TierDetails producer, TierDetails consumer, boolean isNew) {

		m_producer = producer;
		m_consumer = consumer;
		m_isNew = isNew;
	}

	/**
	 * An overload, not Object.equals; direction matters, so producer a to consumer b differs from
	 * b to a.
	 */
	public boolean equals(String producerId, String consumerId) {

		return m_producer.getId().equals(producerId) && m_consumer.getId().equals(consumerId);
	}

	public Element toXml() throws PssInternalException {

		// Only the draw ids are written; the new flag is not.
		Element result = new Element("connection");
		result.addContent(new Element("producer").setText(m_producer.getId()));
		result.addContent(new Element("consumer").setText(m_consumer.getId()));
		return result;
	}

	/**
	 * Stores the connection of the saved tiers, adding it when it is not stored yet.
	 */
	public DbApptiersConnection save() throws PssInternalException {

		DbAppTier producer = m_producer.getDbApptier();
		DbAppTier consumer = m_consumer.getDbApptier();
		// The lookup takes the consumer first, then the producer, as the constructor below does.
		DbApptiersConnection connection = DbApptiersConnection.load(consumer, producer, !m_isNew);
		if (connection == null) {
			connection = new DbApptiersConnection(consumer, producer, true);
			connection.add();
		}
		return connection;
	}
}
