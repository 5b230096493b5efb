/*
 * Maps the link between an instance and an installation to a stored row, keyed by
 * "<instanceId>-<installationId>", with each side's translated id and a proxy alongside. Unlike
 * the sibling link classes it overrides how queries are built. getQueryById binds the two objects
 * through QuickBind into a query from its own queries file, and deletes go through the same
 * builder. fillObjectProperties writes all five values and also supplies the lookup parameters,
 * while loadObject parses them back from their columns.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.dbms.QuickBind;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashMap;

public class DbInstanceInstallation extends DatabaseObjectKeyString
	{

	private static final String QUERIES_FILE = "in_db_instance_installation.xml";
	
	public static final String INSTANCE = "CONNECTION_INSTANCE";
	public static final String TINSTANCE = "CONNECTION_TINSTANCE";
	
	public static final String INSTALLATION = "CONNECTION_INSTALLATION";
	public static final String TINSTALLATION = "CONNECTION_TINSTALLATION";
	
	public static final String PROXY = "PROXY";

	private DbInstance m_instance;
	private DbInstallation m_installation;
	private int m_instanceTranslatedId;
	private int m_installationTranslatedId;
	/**
	 * Proxy written under the PROXY column; set by the constructors or by loadObject.
	 */
	private DbProxy m_proxy;

	public DbInstanceInstallation(String id, boolean addMode)
		{
		super(id, addMode);
		}

	/**
	 * Declares no checked exception because it only calls getId() on both sides; the delegating
	 * constructor below also calls getTranslatedId and getProxy, which can throw
	 * PssInternalException.
	 */
	public DbInstanceInstallation(DbInstance instance, DbInstallation installation, int instanceTid, int installationTid, DbProxy proxy, boolean addMode)
		{
		super(instance.getId() + "-" + installation.getId(), addMode);
		m_instance = instance;
		m_instanceTranslatedId = instanceTid;
		m_installation = installation;
		m_installationTranslatedId = installationTid;
		m_proxy = proxy;
		}
	
	public DbInstanceInstallation(DbInstance instance, DbInstallation installation, boolean addMode) throws PssInternalException
		{
		// The proxy comes from the instance, not the installation.
		this(instance, installation, instance.getTranslatedId(), installation.getTranslatedId(), instance.getProxy(), addMode);
		}
	
	protected void addFieldsForComplexId(Parameters queryParameters) throws PssInternalException
		{
		fillObjectProperties(queryParameters, true);
		}
	
	protected void fillObjectProperties(Parameters properties, boolean isForDb) throws PssInternalException
		{
		properties.setParameter(INSTANCE, m_instance.getId());
		properties.setParameter(TINSTANCE, m_instanceTranslatedId);
		properties.setParameter(INSTALLATION, m_installation.getId());
		properties.setParameter(TINSTALLATION, m_installationTranslatedId);
		properties.setParameter(PROXY, m_proxy.getId());
		}
	
	
	/**
	 * The name selects the query in the file; the bound variables are built from the two objects
	 * alone rather than from fillObjectProperties.
	 */
	protected I3DbQuery getQueryById(String name) throws PssInternalException
		{
		QuickBind bind = new QuickBind();
		bind.add(m_instance);
		bind.add(m_installation);
		I3DbQuery query = new I3DbQuery(name, QUERIES_FILE, bind.getVariables());
		return query;
		}

	protected I3DbQuery getQueryDelete(String name) throws PssInternalException
		{
		// Deleting matches the same instance-installation pair that a lookup by id would.
		return getQueryById(name);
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
		String installationId = dbResult.get(INSTALLATION);
		m_installation = new DbInstallation(Integer.parseInt(installationId), false);
		
		String instanceId = dbResult.get(INSTANCE);
		m_instance = new DbInstance(Integer.parseInt(instanceId), false);

		String installationTranslatedId = dbResult.get(TINSTALLATION);
		m_installationTranslatedId = Integer.parseInt(installationTranslatedId);
		
		String instanceTranslatedId = dbResult.get(TINSTANCE);
		m_instanceTranslatedId = Integer.parseInt(instanceTranslatedId);
		
		
		// This column name has no prefix, unlike the others; a missing or non-numeric value throws
		// NumberFormatException.
		int proxyId = Integer.parseInt(dbResult.get(PROXY));
		m_proxy = new DbProxy(proxyId, false);
		
		return true;
		}
	
	// getters/setters
	
	public DbInstallation getInstallation() throws PssInternalException
		{
		load();
		return m_installation;
		}
	
	public DbInstance getInstance() throws PssInternalException
		{
		load();
		return m_instance;
		}
	
	// access methods

	public static DbInstanceInstallation load(DbInstance instance, DbInstallation installation, boolean mandatory) throws PssInternalException
		{
		DbInstanceInstallation dbInstanceInstallation = new DbInstanceInstallation(instance, installation, false);
		return (DbInstanceInstallation)dbInstanceInstallation.loadObjectFromDb(mandatory);
		}

	public static void cleanDeleted() throws PssInternalException
		{
		DatabaseObject.cleanDeleted(QUERIES_FILE);
		}

	}
