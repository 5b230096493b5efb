/*
 * Stores availability SLA thresholds, a red and a yellow value, for one instance under an integer
 * id. Objects are found either by id through loadById, or by instance through loadByInstance,
 * which runs the GetSlaByInstance query to get the id. addOrUpdate and addIfNotExist use that
 * instance lookup to decide between inserting a new row and updating the existing one under its
 * stored key. loadObject parses the id, instance and thresholds back from a row, and
 * fillObjectProperties writes them with the instance's technology code.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashMap;

public class DbInstanceSlaAvailability extends DatabaseObjectKeyInteger
	{
	
	private static final String QUERIES_FILE = "in_db_instance_sla_availability.xml";
	
	public static final String ID = "SLA_ID";
	public static final String TECHNOLOGY = "SLA_TECHNOLOGY_CODE";
	public static final String INSTANCE = "SLA_INSTANCE_ID";
	public static final String RED = "SLA_RED";
	public static final String YELLOW = "SLA_YELLOW";

	private DbInstance m_instance;
	private int m_id;
	private double m_red;
	private double m_yellow;
	
	public DbInstanceSlaAvailability(HashMap<String, String> row, String prefix) throws PssInternalException
		{
		super(row, prefix);
		}
	
	/**
	 * Relies on the superclass no-argument constructor; fields stay at their defaults (id 0,
	 * thresholds 0.0, no instance) until set.
	 */
	public DbInstanceSlaAvailability() throws PssInternalException
		{
		}
	
	public DbInstanceSlaAvailability(int id, boolean addMode)
		{
		super(id, addMode);
		}
	
	protected String getQueriesFile()
		{
		return QUERIES_FILE;
		}
	
	protected String getIdField()
		{
		return ID;
		}
	
	protected void fillObjectProperties(Parameters properties, boolean isForDb) throws PssInternalException
		{
		properties.setParameter(ID, m_id);
		// The technology code is taken from the instance at write time; loadObject does not read
		// it back.
		properties.setParameter(TECHNOLOGY, m_instance.getTechnologyCode());
		properties.setParameter(INSTANCE, m_instance.getId());
		properties.setParameter(RED, m_red);
		properties.setParameter(YELLOW, m_yellow);
		}
	
	protected boolean isUpdatable()
		{
		return true;
		}

	protected boolean loadObject(HashMap<String, String> dbResult, UpdateVersion fromVersion) throws PssInternalException
		{
		m_id = Integer.parseInt(dbResult.get(ID));
		
		String instance = dbResult.get(INSTANCE);
		m_instance = new DbInstance(Integer.parseInt(instance), false);

		String red = dbResult.get(RED);
		// Double.parseDouble throws NullPointerException on a missing column and
		// NumberFormatException on non-numeric text.
		m_red = Double.parseDouble(red);

		String yellow = dbResult.get(YELLOW);
		m_yellow = Double.parseDouble(yellow);	
		
		return true;
		}


	// getters/setters
	
	public void setRed(double red) throws PssInternalException
		{
		load();
		m_red = red;
		}
	
	public double getRed() throws PssInternalException
		{
		load();
		return m_red;
		}
	
	public void setYellow(double yellow) throws PssInternalException
		{
		load();
		m_yellow = yellow;
		}
	
	public double getYellow() throws PssInternalException
		{
		load();
		return m_yellow;
		}

	public void setInstance(DbInstance dbInstance) throws PssInternalException
		{
		load();
		m_instance = dbInstance;
		}
	
	public DbInstance getInstance() throws PssInternalException
		{
		load();
		return m_instance;
		}

	// access members
	
	private static Integer findIdByInstance(DbInstance dbInstance) throws PssInternalException
		{
		Parameters queryParameters = new Parameters();
		queryParameters.setParameter(INSTANCE, dbInstance.getId());
		I3DbQuery query = new I3DbQuery("GetSlaByInstance", QUERIES_FILE, queryParameters);
		// Only the first matching row is used; any further rows for the same instance are ignored.
		if(query.skipToNextRow() != true)
			{
			return null;
			}

		String id = query.getCurrentRowColumnValue(ID);
		return new Integer(id);
		}

	public static DbInstanceSlaAvailability loadByInstance(DbInstance dbInstance, boolean mandatory) throws PssInternalException
		{
		Integer id = findIdByInstance(dbInstance);
		if(id == null)
			{
			if(mandatory)
				{
				throw new DatabaseException(null, "instance (" + dbInstance.getId() + ") sla not found in INFRA DB");
				}
			
			return null;
			}

		// Returns an object built from the found id with addMode false, without calling
		// loadObjectFromDb as loadById does.
		return new DbInstanceSlaAvailability(id.intValue(), false);
		}	

	public static DbInstanceSlaAvailability loadById(int id, boolean mandatory) throws PssInternalException
		{
		DbInstanceSlaAvailability dbInstanceSlaAvailability = new DbInstanceSlaAvailability(id, false);
		return (DbInstanceSlaAvailability)dbInstanceSlaAvailability.loadObjectFromDb(mandatory);
		}

	public boolean addOrUpdate() throws PssInternalException
		{
		return this.addOrUpdateIfRequired(true);
		}
	
	public boolean addIfNotExist() throws PssInternalException
		{
		return this.addOrUpdateIfRequired(false);
		}	
	
	/**
	 * Needs m_instance set, since the lookup calls getId() on it. Returns true only when a new row
	 * was inserted; e.g. if the instance already has SLA id 12, update true adopts key 12, updates
	 * and returns false, while update false leaves the row alone and also returns false.
	 */
	private boolean addOrUpdateIfRequired(boolean update) throws PssInternalException
		{
		// try to extract object
		DbInstanceSlaAvailability dbSlaAvailability = loadByInstance(m_instance, false);
		if(dbSlaAvailability == null)
			{
			// not found - let's insert a new one
			this.add();
			return true;
			}
		
		if(update)
			{
			// found - take over the stored object's key
			super.setKey(new Integer(dbSlaAvailability.getId()));
			
			// update
			this.update();
			}
		
		return false;
		}
	
	public static void cleanDeleted() throws PssInternalException
		{
		DatabaseObject.cleanDeleted(QUERIES_FILE);
		}
	
	}
