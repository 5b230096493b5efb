/*
 * Keeps a per-cluster pool of instance ids in an XML file, split into ids tied to an instance name
 * and ids with no name. addInstance fills the pool from each DbInstance's translated id, and save
 * writes it out. The static updateParameters reloads the file, finds an id for an instance name
 * and stores it as "recovered-instance-id". The static removeId later reads that parameter back,
 * drops the id from the pool and rewrites the file. Instance names given to the static methods
 * start with the cluster name plus one separator character, which is stripped before any lookup.
 */
package com.sydalia.infra.cluster.core.install;

import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;

import org.jdom.Element;

/**
 * this adaptor handles a pool of ids of instances (proxies),
 * kept in a file per cluster
 */
public class ClusterRecoveredIdsPool 
{
	private final static String INSTANCE = "instance";

	private String m_clusterName;
	private TechnologyCode m_technologyCode;
	/**
	 * Maps an instance real name (without the cluster prefix) to its id; a later put with the same
	 * name replaces the earlier id.
	 */
	private HashMap<String, Integer> m_idsNamed = new HashMap<String, Integer>();
	/**
	 * Ids with no name, kept in insertion order; getId hands out the first one when a name has no
	 * entry in the named map.
	 */
	private LinkedList<Integer> m_idsNotNamed = new LinkedList<Integer>();
	
	/**
	 * note that dbproxy is not used to retrieve the ids,
	 * the translated ids of the instances are used instead
	 * @param clusterName
	 * @param technologyCode
	 * @param dbProxy
	 */
	public ClusterRecoveredIdsPool(String clusterName, TechnologyCode technologyCode, DbProxy dbProxy) 
	{
		m_clusterName = clusterName;
		m_technologyCode = technologyCode;
	}

	public ClusterRecoveredIdsPool(DbCluster dbCluster, DbProxy dbProxy) throws PssInternalException 
	{
		this(dbCluster.getName(), dbCluster.getTechnologyCode(), dbProxy);
	}

	public void delete() throws PssInternalException 
	{
		new File(getFilePath()).delete();
	}

	private String getFilePath() throws PssInternalException 
	{
		// The path is relative to the working directory and uses the technology code's string
		// form; for example, cluster "c1" gives "./products/i3fp/cluster/<code>_c1_ids.xml".
		return new StringBuffer().append("./products/i3fp/cluster/")
				.append(m_technologyCode).append("_").append(m_clusterName).append("_ids.xml").toString();
	}

	public void save() throws PssInternalException 
	{
		new XmlPrinter(toXml()).print(getFilePath());
	}

	private Element toXml() throws PssInternalException 
	{
		// Unnamed ids are written first with only an id attribute; named ones also get a name
		// attribute, which is how loadFromFile tells them apart. Named entries follow HashMap
		// iteration order.
		Element root = new Element("root");
		
		// process not name instances
		for (Integer id : m_idsNotNamed)
		{
			Element instance = new Element(INSTANCE);
			instance.setAttribute("id", id.toString());
			root.addContent(instance);
		}
		
		// process named instances
		for (String name : m_idsNamed.keySet()) 
		{
			Integer id = m_idsNamed.get(name);
			Element instance = new Element(INSTANCE);
			instance.setAttribute("id", id.toString());
			instance.setAttribute("name", name);
			root.addContent(instance);
		}
		
		return root;
	}

	private void loadFromFile() throws PssInternalException 
	{
		Element root = new XmlBuilder(getFilePath()).getRoot();
		for (Element instance : XmlUtility.getChildren(root, INSTANCE)) 
		{
			String idString = instance.getAttributeValue("id");
			String name = instance.getAttributeValue("name");
			// A non-numeric id attribute throws NumberFormatException here. Entries are added to
			// whatever the collections already hold rather than replacing it.
			int id = Integer.parseInt(idString);
			if (name == null) 
			{
				m_idsNotNamed.add(id);
			}
			else
			{
				m_idsNamed.put(name, id);
			}
		}
	}

	public void addInstance(DbInstance dbInstance, String instanceRealName) throws PssInternalException
	{
		m_idsNamed.put(instanceRealName, getProxyId(dbInstance));
	}

	/**
	 * @param dbInstance
	 * @return the translated id of the instance
	 * @throws PssInternalException
	 * an instance must have a translated id, no need to load dbProxy
	 */
	private int getProxyId(DbInstance dbInstance) throws PssInternalException 
	{
		int id = dbInstance.getTranslatedId();
		return id;
	}

	public void addInstance(DbInstance dbInstance) throws PssInternalException
	{
		m_idsNotNamed.add(getProxyId(dbInstance));
	}

	private static ClusterRecoveredIdsPool getPool(Parameters parameters, DbCluster cluster) throws PssInternalException
	{
		DbProxy dbProxy = DbProxy.loadById(parameters.getParameterValueAsInteger("detected-proxy-id", true), true);
		ClusterRecoveredIdsPool pool = new ClusterRecoveredIdsPool(cluster, dbProxy);
		// A missing file makes getPool return null, and both static callers treat that as nothing
		// to do.
		if (!new File(pool.getFilePath()).exists())
		{
			return null;
		}
		pool.loadFromFile();
		return pool;
	}
	
	public static void updateParameters(Parameters parameters, DbCluster cluster, String instanceName) throws PssInternalException
	{
		ClusterRecoveredIdsPool pool = getPool(parameters, cluster);
		if (pool == null)
		{
			return;
		}
		
		// note that instance name is prefixed by the cluster name unlike the ones in pool, the cluster name is removed from it
		Integer id = pool.getId(instanceName);
		if (id == null)
		{
			return;
		}
		parameters.setParameter("recovered-instance-id", id.intValue());
	}

	private String getRealNameFromInstanceName(String instanceName)
	{
		if (instanceName == null)
		{
			return null;
		}
		
		// remove cluster name from it
		instanceName = instanceName.substring(m_clusterName.length() + 1);
		return instanceName;
	}
	
	private Integer getId(String instanceName) throws PssInternalException
	{
		instanceName = getRealNameFromInstanceName(instanceName);
		
		Integer id = m_idsNamed.get(instanceName);
		if (id != null)
		{
			return id;
		}

		if (m_idsNotNamed.size() > 0)
		{
			return m_idsNotNamed.getFirst();
		}
		
		return null;
	}

	public static void removeId(Parameters parameters, DbCluster cluster, String instanceName)
			throws PssInternalException
	{
		ClusterRecoveredIdsPool pool = getPool(parameters, cluster);
		if (pool == null)
		{
			return;
		}

		// Reads the id that updateParameters stored earlier for this installation.
		Integer id = parameters.getParameterValueAsInteger("recovered-instance-id", false);
		
		// null is ok if not found
		if (id == null)
		{
			return;
		}
		
		pool.removeId(instanceName, id);
	}

	private void removeId(String instanceName, Integer id) throws PssInternalException
	{
		instanceName = getRealNameFromInstanceName(instanceName);

		// The Integer is removed by value, not by index. Otherwise the stripped name must be in
		// the named map or an InfraException naming the file is thrown; the named entry is removed
		// by name without comparing its id.
		if (m_idsNotNamed.contains(id))
		{
			m_idsNotNamed.remove(id);
		}
		else
		{
			if (!m_idsNamed.containsKey(instanceName))
			{
				throw new InfraException(null, new StringBuffer().append("cannot find id ").append(id).append(" in ").append(getFilePath()).toString());
			}
			m_idsNamed.remove(instanceName);
		}
		
		// update file
		save();
	}

	public void loadExisting() throws PssInternalException
	{
		// A missing file leaves the pool empty and raises no error.
		if (!new File(getFilePath()).exists())
		{
			return;
		}
		
		loadFromFile();
	}
}
