/*
 * Keeps one process-wide map from translated instance id to a merged ThinAvailableInstance, seeded
 * from ./infra/thin/available.xml when first created. prepare asks every SSL server for its
 * available instances, merges the replies into the map, writes the file back, then checks whether
 * any consumer server's listener is up. The query methods read the map under the same lock as
 * prepare. Creation and prepare both call verifyNotMainThread first.
 */
package com.sydalia.infra.thin.core.server.available;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.util.communication.CommunicationConnectException;
import com.sydalia.shared.util.communication.CommunicationVerifier;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.thin.InterfaceThinAvailableInstances;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.File;
import java.util.HashMap;

import org.jdom.Element;

public class ThinAvailableInstancesClient implements InterfaceThinAvailableInstances
{
	/**
	 * Created lazily by the synchronized getInstance, so only one client exists per process.
	 */
	private static volatile ThinAvailableInstancesClient m_instance;
	
	/**
	 * No method here removes entries; a server going down only empties their server sets.
	 */
	private HashMap<Integer, ThinAvailableInstance> m_instances;
	/**
	 * Reset and recomputed by each prepare call.
	 */
	private boolean m_consumerUp;

	public static synchronized ThinAvailableInstancesClient getInstance() throws PssInternalException
	{
		if (m_instance == null)
		{
			m_instance = new ThinAvailableInstancesClient();
		}
		
		return m_instance;
	}
	
	private ThinAvailableInstancesClient() throws PssInternalException
	{
		MainThread.verifyNotMainThread();
		
		m_instances = new HashMap<Integer, ThinAvailableInstance>();
		
		loadFromFile();
	}



	/**
	 * A missing file leaves the map empty. Entries in the file with the same id are merged as they
	 * are read.
	 */
	private void loadFromFile() throws PssInternalException
	{
		File file = new File("./infra/thin/available.xml");
		if (!file.exists())
		{
			return;
		}
		
		DbServers servers = DbServers.loadAll(true, false);
		Element root = new XmlBuilder(file).getRoot();
		for (Element data:XmlUtility.getChildren(root))
		{
			ThinAvailableInstance instance = new ThinAvailableInstance(data, servers);
			instance.update(m_instances);
		}
	}

	/**
	 * Writes every entry, including ones left with no servers, and overwrites the file that
	 * loadFromFile reads.
	 */
	public void saveToFile() throws PssInternalException
	{
		Element root = new Element("available");
		for (ThinAvailableInstance instance:m_instances.values())
		{
			root.addContent(instance.toXml());
		}
		
		new XmlPrinter(root).print("./infra/thin/available.xml");		
	}
	
	/**
	 * Merging runs before saving, so the file reflects this round. The consumer flag is cleared
	 * first, so it is true only if a listener answered during this call.
	 */
	public synchronized void prepare() throws PssInternalException
	{
		MainThread.verifyNotMainThread();
		
		DbServers allServers = DbServers.loadAll(true, false);
		DbServers sslServers = allServers.filterBySsl(true);
		
		for (DbServer server:sslServers)
		{
			updateAvailableInstances(server, m_instances);
		}
		
		saveToFile();
		
		m_consumerUp = false;
		DbServers consumerServers = allServers.filterByConsumer(true);
		for (DbServer server:consumerServers)
		{
			CommunicationVerifier verifier = new CommunicationVerifier();
			if (verifier.isListenerUp(server))
			{
				m_consumerUp = true;
				break;
			}
		}
	}	
	
	/**
	 * A connect error is not thrown: this server is removed from every entry and the map is left
	 * otherwise unchanged. Any other failure is wrapped in an InfraException naming the server.
	 */
	public static void updateAvailableInstances(DbServer server, HashMap<Integer, ThinAvailableInstance> instances)
			throws PssInternalException
	{
		Element response;
		try
		{
			Requestor requestor = new Requestor("in-thin-simple", server);
			requestor.addRequest("get-available-instances");
			requestor.sendRequests();
			
			response = requestor.getFirstResponse();
		}
		catch(Exception e)
		{
			if (!CommunicationConnectException.isConnectError(e))
			{
				throw new InfraException(e, "error getting instances from server " + server.getName());
			}
			
			for (ThinAvailableInstance instance:instances.values())
			{
				instance.setServerDown(server);
			}
			
			return;
		}
		
		updateAvailableInstances(server, instances, response);
	}

	/**
	 * Each "instance" child becomes an instance tied to this one server and is merged, so replies
	 * only add servers or raise times.
	 */
	private static void updateAvailableInstances(DbServer server, HashMap<Integer, ThinAvailableInstance> instances,
			Element response)
			throws PssInternalException
	{
		for (Element instanceXml:XmlUtility.getChildren(response, ThinAvailableInstance.INSTANCE))
		{
			ThinAvailableInstance instance = new ThinAvailableInstance(instanceXml, server);
			instance.update(instances);
		}
	}

	public synchronized boolean isFound(int instanceIdInProxy) throws PssInternalException 
	{
		ThinAvailableInstance instance = m_instances.get(instanceIdInProxy);
		if (instance == null)
		{
			return false;
		}
		
		return true;
	}

	/**
	 * An unknown id yields 0.
	 */
	public synchronized long getLastDataTime(int instanceIdInProxy) throws PssInternalException 
	{
		ThinAvailableInstance instance = m_instances.get(instanceIdInProxy);
		if (instance == null)
		{
			return 0;
		}
		
		return instance.getLastDataTime();
	}

	/**
	 * Unknown ids report false, as do ids whose server set has emptied.
	 */
	public synchronized boolean isSslAvailable(int instanceIdInProxy) throws PssInternalException 
	{
		ThinAvailableInstance instance = m_instances.get(instanceIdInProxy);
		if (instance == null)
		{
			return false;
		}
		
		return instance.isSslAvailable();
	}

	public synchronized boolean isAnyConsumerUp() throws PssInternalException 
	{
		return m_consumerUp;
	}

}
