/*
 * Represents a link from a consumer application apptier to a producer apptier, keyed by a string
 * built from both ids. The two-apptier constructor and the static load set both references before
 * any query runs. loadObject rebuilds them from the CONSUMER_ID and PRODUCER_ID columns as id-only
 * references. addFieldsForComplexId reuses fillObjectProperties, so the query identity is the pair
 * of consumer and producer ids.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashMap;

public class DbApplicationConnection extends DatabaseObjectKeyString
{
	private static final String QUERIES_FILE = "in_db_application_connection.xml";

	public static final String CONSUMER_ID = "CONSUMER_ID";
	public static final String PRODUCER_ID = "PRODUCER_ID";

	private DbApplicationApptier m_apptierConsumer;
	private DbApplicationApptier m_apptierProducer;

	public DbApplicationConnection(HashMap<String, String> row, String prefix) throws PssInternalException
	{
		super(row, prefix);
	}

	public DbApplicationConnection(String id, boolean addMode)
	{
		super(id, addMode);
	}

	/**
	 * The key joins the two ids with a hyphen: consumer 12 and producer 7 give "12-7".
	 */
	public DbApplicationConnection(DbApplicationApptier consumer, DbApplicationApptier producer, boolean addMode)
	{
		super(consumer.getId() + "-" + producer.getId(), addMode);
		this.m_apptierConsumer = consumer;
		this.m_apptierProducer = producer;
	}

	/**
	 * Both apptier references must be set, because fillObjectProperties calls getId on each. An
	 * object built from a string id alone has them null until loadObject runs.
	 */
	@Override
	protected void addFieldsForComplexId(Parameters queryParameters) throws PssInternalException
	{
		fillObjectProperties(queryParameters, true);
	}

	@Override
	protected void fillObjectProperties(Parameters properties, boolean isForDb) throws PssInternalException
	{
		properties.setParameter(CONSUMER_ID, m_apptierConsumer.getId());
		properties.setParameter(PRODUCER_ID, m_apptierProducer.getId());
	}

	@Override
	protected String getQueriesFile()
	{
		return QUERIES_FILE;
	}

	@Override
	protected boolean isUpdatable()
	{
		return true;
	}

	@Override
	protected boolean loadObject(HashMap<String, String> dbResult, UpdateVersion fromVersion) throws PssInternalException
	{
		final String consumenrId = dbResult.get(CONSUMER_ID);
		m_apptierConsumer = new DbApplicationApptier(Integer.parseInt(consumenrId), false);

		final String producerId = dbResult.get(PRODUCER_ID);
		m_apptierProducer = new DbApplicationApptier(Integer.parseInt(producerId), false);

		return true;
	}

	public DbApplicationApptier getConsumer() throws PssInternalException
	{
		load();
		return m_apptierConsumer;
	}

	public DbApplicationApptier getProducer() throws PssInternalException
	{
		load();
		return m_apptierProducer;
	}
	
	/**
	 * Builds the keyed object with both references already set and passes mandatory to
	 * loadObjectFromDb.
	 */
	public static DbApplicationConnection load(DbApplicationApptier consumer, DbApplicationApptier producer, boolean mandatory) throws PssInternalException
	{
		final DbApplicationConnection apptiersConnection = new DbApplicationConnection(consumer, producer, false);
		return (DbApplicationConnection) apptiersConnection.loadObjectFromDb(mandatory);
	}

	public static void cleanDeleted() throws PssInternalException
	{
		DatabaseObject.cleanDeleted(QUERIES_FILE);		
	}
}
