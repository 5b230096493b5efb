/*
 * Represents a link from a consumer apptier to a producer apptier, keyed by a string built from
 * both tier ids. The two-tier constructor sets the key and both references together. A lookup by
 * that key reuses fillObjectProperties, so the tier ids, their translated ids and the producer's
 * proxy id all become query parameters. loadObject rebuilds only the two tiers, from their numeric
 * id columns.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashMap;

public class DbApptiersConnection extends DatabaseObjectKeyString
{
	private static final String QUERIES_FILE="in_db_apptiers_connection.xml";

	public static final String CONSUMER_ID="CONSUMER_ID";
	public static final String CONSUMER_TID="CONSUMER_TID";
	public static final String PRODUCER_ID="PRODUCER_ID";
	public static final String PRODUCER_TID="PRODUCER_TID";
	public static final String PROXY="PROXY";
	
	private DbAppTier m_apptierConsumer;
	
	private DbAppTier m_apptierProducer;
	
	public DbApptiersConnection(String id, boolean addMode) {
        super(id, addMode);
	}


	public DbApptiersConnection(DbAppTier consumer, DbAppTier producer, boolean addMode) {
        // For consumer 12 and producer 7 the key is "12-7". Swapping the tiers gives a different
        // key.
        super(consumer.getId()+"-"+producer.getId(), addMode);
        m_apptierConsumer=consumer;
        m_apptierProducer=producer;
	}


	@Override
	protected void addFieldsForComplexId(Parameters queryParameters) throws PssInternalException {
		// true marks the values as database-bound, the same flag a row write would use.
		fillObjectProperties(queryParameters, true);		
	}

	@Override
	protected void fillObjectProperties(Parameters properties, boolean isForDb) throws PssInternalException {
		properties.setParameter(CONSUMER_ID, m_apptierConsumer.getId());
		properties.setParameter(CONSUMER_TID, m_apptierConsumer.getTranslatedId());
		properties.setParameter(PRODUCER_ID, m_apptierProducer.getId());
		properties.setParameter(PRODUCER_TID, m_apptierProducer.getTranslatedId());
		properties.setParameter(PROXY, m_apptierProducer.getProxy().getId());
		
	}


	@Override
	protected String getQueriesFile() {
		return QUERIES_FILE;
	}


	@Override
	protected boolean isUpdatable() {
		return true;
	}

	@Override
	protected boolean loadObject(HashMap<String, String> dbResult, UpdateVersion fromVersion) throws PssInternalException 
	{
		String consumenrId=dbResult.get(CONSUMER_ID);
		// parseInt throws NumberFormatException if the column is missing or not numeric. Each tier
		// is created from its id alone, with addMode false.
		m_apptierConsumer=new DbAppTier(Integer.parseInt(consumenrId), false);
		String producerId=dbResult.get(PRODUCER_ID);
		m_apptierProducer=new DbAppTier(Integer.parseInt(producerId), false);
		
		return true;
	}

	public DbAppTier getConsumer() throws PssInternalException {
		
		load();
		
		return m_apptierConsumer;
	}
	

	public DbAppTier getProducer() throws PssInternalException {
		
		load();
		
		return m_apptierProducer;
	}


	public static DbApptiersConnection load(DbAppTier consumer, DbAppTier producer, boolean mandatory) throws PssInternalException 
	{
		DbApptiersConnection apptiersConnection=new DbApptiersConnection(consumer, producer, false);
		
		return (DbApptiersConnection)apptiersConnection.loadObjectFromDb(mandatory);		
	}
	
    public static void cleanDeleted() throws PssInternalException
    {
    	DatabaseObject.cleanDeleted(QUERIES_FILE);
    }

}
