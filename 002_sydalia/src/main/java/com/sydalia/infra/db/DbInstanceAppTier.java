/*
 * Maps one link between an instance and an app tier to a stored row, keyed by the string
 * "<instanceId>-<apptierId>". The three constructors build that key from an id string, from the
 * two objects, or from a query row. loadObject rebuilds both sides from their id columns and the
 * deleted indication. fillObjectProperties writes them back with both translated ids and the app
 * tier's proxy id. Getters call load() before returning a field, and the static load pairs two
 * objects and reads their match through loadObjectFromDb.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.util.dbms.DbField;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashMap;

public class DbInstanceAppTier extends DatabaseObjectKeyString
	{

	private static final String QUERIES_FILE = "in_db_instance_apptier.xml";
	
	public static final String INSTANCE = "CONNECTION_INSTANCE";
	public static final String TINSTANCE = "CONNECTION_TINSTANCE";
	
	public static final String APPTIER = "CONNECTION_APPTIER";
	public static final String TAPPTIER = "CONNECTION_TAPPTIER";
	
	public static final String PROXY = "CONNECTION_PROXY";
	
	/**
	 * Private with no setter, so the deleted flag is only set in loadObject and is written out as
	 * an indication through DbField.
	 */
	private static final String DELETED = "CONNECTION_DELETED";

	private DbInstance m_instance;

	private DbAppTier m_apptier;
	
	private boolean m_deleted;
	
	/**
	 * Leaves m_instance and m_apptier null until loadObject fills them, so fillObjectProperties
	 * and addFieldsForComplexId need a load to have happened first.
	 */
	public DbInstanceAppTier(String id, boolean addMode)
		{
		super(id, addMode);
		}

	public DbInstanceAppTier(DbInstance instance, DbAppTier apptier, boolean addMode) throws PssInternalException
		{
		super(instance.getId() + "-" + apptier.getId(), addMode);
		m_instance = instance;
		m_apptier = apptier;
		}
									
	public DbInstanceAppTier(HashMap<String, String> row) throws PssInternalException
		{
		super(row, "");
		m_instance = new DbInstance(row, "");
		m_apptier = new DbAppTier(row);
		// Resets the key to the composite form, e.g. instance 3 and app tier 15 give "3-15",
		// matching the other constructors.
		setKey(m_instance.getId() + "-" + m_apptier.getId());
		}
	
	/**
	 * Only the two ids identify the row; translated ids, proxy and deleted flag are left out of
	 * the lookup.
	 */
	protected void addFieldsForComplexId(Parameters queryParameters) throws PssInternalException
		{
		queryParameters.setParameter(INSTANCE, m_instance.getId());
		queryParameters.setParameter(APPTIER, m_apptier.getId());
		}
	
	protected void fillObjectProperties(Parameters properties, boolean isForDb) throws PssInternalException
		{
		properties.setParameter(INSTANCE, m_instance.getId());
		properties.setParameter(TINSTANCE, m_instance.getTranslatedId());
		properties.setParameter(APPTIER, m_apptier.getId());
		properties.setParameter(TAPPTIER, m_apptier.getTranslatedId());

		properties.setParameter(PROXY, m_apptier.getProxy().getId());
		properties.setParameter(DELETED, DbField.toIndication(m_deleted));
		}

	protected String getQueriesFile()
		{
		return QUERIES_FILE;
		}

	protected boolean isUpdatable()
		{
		return true;
		}
	
	protected boolean loadObject(HashMap<String, String> dbResult, UpdateVersion fromVersion) throws PssInternalException
		{
		String apptierId = dbResult.get(APPTIER);
		// Integer.parseInt throws NumberFormatException when the column is missing or not numeric;
		// the proxy column is not read here.
		m_apptier = new DbAppTier(Integer.parseInt(apptierId), false);

		String instanceId = dbResult.get(INSTANCE);
		m_instance = new DbInstance(Integer.parseInt(instanceId), false);
		
		String deleted = dbResult.get(DELETED);
		m_deleted = new DbField(deleted).getIndication();
		
		return true;
		}

	// getters/setters
	
	public DbAppTier getAppTier() throws PssInternalException
		{
		load();
		return m_apptier;
		}
	
	public DbInstance getInstance() throws PssInternalException
		{
		load();
		return m_instance;
		}
	
	public boolean getIsDeleted() throws PssInternalException
		{
		load();
		return m_deleted;
		}
	
	// access members
	
	public static DbInstanceAppTier load(DbInstance dbInstance, DbAppTier dbApptier, boolean mandatory) throws PssInternalException
		{
		DbInstanceAppTier dbInstanceApptier = new DbInstanceAppTier(dbInstance, dbApptier, false);
		return (DbInstanceAppTier)dbInstanceApptier.loadObjectFromDb(mandatory);
		}
	
	public static void cleanDeleted() throws PssInternalException
		{
		DatabaseObject.cleanDeleted(QUERIES_FILE);
		}

	}
