/*
 * Maps a dependency between a major and a minor instance to a stored row, keyed by
 * "<majorId>-<minorId>". Besides the two instances it holds each side's translated id and a proxy,
 * given explicitly or taken from the instances when the pair is built. fillObjectProperties writes
 * all five values and addFieldsForComplexId reuses it, so lookups by key bind the same five
 * parameters as writes. loadObject rebuilds the fields from their columns, and the static load
 * builds a pair from two instances and reads its match.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashMap;

public class DbInstanceDependency extends DatabaseObjectKeyString
	{
	
	private static final String QUERIES_FILE = "in_db_instance_dependency.xml";
	
	public static final String MAJOR = "DEPENDENCY_MAJOR_INSTANCE";
	public static final String MINOR = "DEPENDENCY_MINOR_INSTANCE";
	public static final String MAJOR_TID = "DEPENDENCY_MAJOR_INSTANCE_TID";
	public static final String MINOR_TID = "DEPENDENCY_MINOR_INSTANCE_TID";
	public static final String PROXY =  "DEPENDENCY_PROXY_ID";

	private DbInstance m_major;
	private DbInstance m_minor;
	private int m_majorTranslatedId;
	private int m_minorTranslatedId;
	private DbProxy m_proxy;

	public DbInstanceDependency(String id, boolean addMode)
		{
		super(id, addMode);
		}

	/**
	 * The key is ordered: swapping major and minor gives a different key, e.g. 4 and 9 give "4-9"
	 * rather than "9-4".
	 */
	public DbInstanceDependency(DbInstance major, DbInstance minor, int majorTid, int minorTid, DbProxy proxy, boolean addMode) throws PssInternalException
		{
		super(major.getId() + "-" + minor.getId(), addMode);
		
		m_major = major;
		
		m_minor = minor;
		
		m_proxy = proxy;
		
		m_majorTranslatedId = majorTid;
		
		m_minorTranslatedId = minorTid;
		}
	
	public DbInstanceDependency(DbInstance major, DbInstance minor, boolean addMode) throws PssInternalException
		{
		// The translated ids are copied as ints at construction, and the proxy is taken from the
		// major instance, never the minor.
		this(major, minor, major.getTranslatedId(), minor.getTranslatedId(), major.getProxy(), addMode);
		}
	
	protected void addFieldsForComplexId(Parameters queryParameters) throws PssInternalException
		{
		// Passes isForDb as true, so every column, not only the two instance ids, takes part in
		// identifying the row.
		fillObjectProperties(queryParameters, true);
		}
	
	protected void fillObjectProperties(Parameters properties, boolean isForDb) throws PssInternalException
		{
		properties.setParameter(MAJOR, m_major.getId());
		properties.setParameter(MINOR, m_minor.getId());
		properties.setParameter(MAJOR_TID, m_majorTranslatedId);
		properties.setParameter(MINOR_TID, m_minorTranslatedId);
		properties.setParameter(PROXY, m_proxy.getId());
		}
		
	protected String getQueriesFile()
		{
		return QUERIES_FILE;
		}

	protected boolean isUpdatable()
		{
		return true;
		}

	/**
	 * The translated ids are read from their own columns, separate from the instance ids.
	 */
	protected boolean loadObject(HashMap<String, String> dbResult, UpdateVersion fromVersion) throws PssInternalException
		{
		String majorId = dbResult.get(MAJOR);
		m_major = new DbInstance(Integer.parseInt(majorId), false);
		
		String minorId = dbResult.get(MINOR);
		m_minor = new DbInstance(Integer.parseInt(minorId), false);

		String translatedMajorId = dbResult.get(MAJOR_TID);
		m_majorTranslatedId = Integer.parseInt(translatedMajorId);
		
		String translatedMinorId = dbResult.get(MINOR_TID);
		m_minorTranslatedId = Integer.parseInt(translatedMinorId);		
		
		// Parsed inline unlike the ids above; a missing or non-numeric column throws
		// NumberFormatException in the same way.
		int proxyId = Integer.parseInt(dbResult.get(PROXY));
		m_proxy = new DbProxy(proxyId, false);
	
		return true;
		}
	
	// getters/setters
	
	public DbInstance getMajorInstance() throws PssInternalException
		{
		load();
		return m_major;
		}

	public DbInstance getMinorInstance() throws PssInternalException
		{
		load();
		return m_minor;
		}
	
	/**
	 * If load() fills fields from a stored row, calling it first keeps that from replacing the
	 * value being set; each setter here uses the same order.
	 */
	public void setProxy(DbProxy dbProxy) throws PssInternalException
		{
		load();
		m_proxy = dbProxy;
		}
	
	public DbProxy getProxy() throws PssInternalException
		{
		load();
		return m_proxy;
		}

	public void setMajorTranslatedId(int majorTranslatedId) throws PssInternalException
		{
		load();
		m_majorTranslatedId = majorTranslatedId;
		}
	
	public int getMajorTranslatedId() throws PssInternalException
		{
		load();
		return m_majorTranslatedId;
		}
	
	public void setMinorTranslatedId(int minorTranslatedId) throws PssInternalException
		{
		load();
		m_minorTranslatedId = minorTranslatedId;
		}
	
	public int getMinorTranslatedId() throws PssInternalException
		{
		load();
		return m_minorTranslatedId;
		}	
	
	// access methods

	public static DbInstanceDependency load(DbInstance majorInstance, DbInstance minorInstance, boolean mandatory) throws PssInternalException
		{
		DbInstanceDependency dbInstanceDependency = new DbInstanceDependency(majorInstance, minorInstance, false);
		return (DbInstanceDependency)dbInstanceDependency.loadObjectFromDb(mandatory);
		}

	public static void cleanDeleted() throws PssInternalException
		{
		DatabaseObject.cleanDeleted(QUERIES_FILE);
		}

	}
