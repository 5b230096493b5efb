package com.sydalia.infra.cluster.core.install;

import com.sydalia.shared.util.communication.CommunicationRootFolder;
import com.sydalia.shared.util.communication.SiteConfigParms;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.locking.SynchronizedAction;
import com.sydalia.shared.util.os.OsProcessesByInsight;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.File;
import java.util.Set;

import org.jdom.Element;

/**
 * this class manages the current instances numbers that are allocated on each server
 * for defining the folder names and the instance names,
 * there is an instances.xml in relative folder "./infra/cluster/&lt;technology&gt;_&lt;clustername&gt;
 * the file contain the names and the pids and the instance ids information.
 * instance is free if process with the pid is not found in the user process list.
 */
public class ClusterServerInstancesPool 
{
	private final static String NAME = "name";
	private final static String PID = "pid";
	private final static String INSTANCE_ID = "instance-id";
	private final static String FREE = "free";
	
	private static volatile SynchronizedAction m_sync = new SynchronizedAction();
	private LockingFile m_lockingFile;
	private String m_technologyCode;
	private String m_clusterName;
	
	public ClusterServerInstancesPool(String technologyCode, String clusterName) throws PssInternalException
	{
		m_clusterName = clusterName;
		m_technologyCode = technologyCode;
	}
	
	/**
	 * allocates instance name
	 * locks the file, searches for the first instance that is free,
	 * or allocates a new one
	 * @return the allocated instance name
	 */
	public String allocateInstanceName(Long pid) throws PssInternalException
	{
		lock();
		try
		{
			releaseByPids();
			return getInstanceNameLocked(pid);
		}
		finally
		{
			release();
		}
	}

	private void releaseByPids() throws PssInternalException 
	{
		File instancesFile = getInstancesFile();
		if (!instancesFile.exists())
		{
			return;
		}
		Set<Long> processes = null;
		Element root = new XmlBuilder(instancesFile).getRoot();
		for (Element instance : XmlUtility.getChildren(root))
		{
			String currentId = instance.getAttributeValue(PID);
			
			// only take the instances that have content
			if (currentId == null)
			{
				continue;
			}
			
			
			// fetch the processes lazily, only when needed
			if (processes == null)
			{
				// The process list is read at most once per call and only if some entry has a pid.
				processes = new OsProcessesByInsight().getProcesses().keySet();
			}
			
			long currentIdLong = Long.parseLong(currentId);
			// A pid absent from the current process list marks its slot free; slots are never
			// deleted, only flagged for reuse.
			if (!processes.contains(currentIdLong))
			{
				instance.setAttribute(FREE, "true");
			}
		}
		
		// save
		saveInstancesFile(root, instancesFile);
	}

	private String getFolder() 
	{
		String folder = new StringBuffer().append("./infra/cluster/").append(m_technologyCode).append("_").append(m_clusterName).toString();
		folder = CommunicationRootFolder.getFullPath(folder);
		return folder;
	}

	private File getInstancesFile() 
	{
		String instancesFile = new StringBuffer().append(getFolder()).append("/instances.xml").toString();
		return new File(instancesFile);
	}
	
	private String getInstanceNameLocked(Long pid) throws PssInternalException 
	{
		File instancesFile = getInstancesFile();
		
		int currentInstance = 1;
		// handle file not existing
		Element root;
		if (instancesFile.exists())
		{
			// fetch the instances
			root = new XmlBuilder(instancesFile).getRoot();
			
			// search for first instance that is free
			while (!isFree(root, currentInstance))
			{
				currentInstance++;
			}
		}
		else
		{
			root = new Element("root");
		}

		String name = addInstance(root, currentInstance, pid, false, null);

		// Save it
		saveInstancesFile(root, instancesFile);
		return name;
	}
	
	/**
	 * no auto generation mode, used for updating from database
	 * @param fulllInstanceName 
	 * @throws PssInternalException 
	 */
	public void addUniqueInstanceName(String fulllInstanceName) throws PssInternalException
	{
		File instancesFile = getInstancesFile();

		// handle file not existing
		Element root;
		// fetch the instances
		if (instancesFile.exists())
		{
			root = new XmlBuilder(instancesFile).getRoot();
		}
		else
		{
			root = new Element("root");
		}

		// Number 0 is only used for the element tag "__0"; every name added this way shares that
		// tag, while lookups still go by the name attribute.
		addInstance(root, 0, null, false, fulllInstanceName);

		// create folders for if need to
		new EnhancedFile(instancesFile).createFoldersForFile();
		
		// Save it
		saveInstancesFile(root, instancesFile);
	}

	private void saveInstancesFile(Element root, File instancesFile) throws PssInternalException 
	{
		new XmlPrinter(root).print(instancesFile);
		new EnhancedFile(instancesFile).chmodToDefault();
	}

	private String addInstance(Element root, int currentInstance, Long pid, boolean free, String fullInstanceName) throws PssInternalException 
	{
		String elementName = getInstanceElementName(currentInstance);

		if (fullInstanceName == null)
		{
			// Generate unique name to for the instance
			fullInstanceName = getGeneratedInstanceName(currentInstance);
		}
		
		// look up an existing element by the name
		Element instance = locateInstanceElement(root, fullInstanceName, null);
		
		if (instance == null)
		{
			instance = new Element(elementName);
			root.addContent(instance);
			
			// name is set once for element
			instance.setAttribute(NAME, fullInstanceName);
		}
		instance.setAttribute(FREE, Boolean.toString(free));
		if (pid != null)
		{
			instance.setAttribute(PID, pid.toString());
		}
		return fullInstanceName;
	}

	private boolean isFree(Element root, int currentInstance) throws PssInternalException 
	{
		String elementName = getInstanceElementName(currentInstance);
		Element child = root.getChild(elementName);
		
		if (child == null)
		{
			// the name may already be in use under another element tag
			child = locateInstanceElement(root, getGeneratedInstanceName(currentInstance), null);
		}
		
		if (child == null)
		{
			// this must be a new instance
			return true;
		}
		
		// check if free
		if (XmlUtility.getAttributeMandatoryAsBoolean(child, FREE))
		{
			return true;
		}
		
		return false;
	}

	private String getGeneratedInstanceName(int currentInstance) throws PssInternalException
	{
		// make sure instance number is 3 characters length
		String idFormatted = new StringBuffer().append("00").append(currentInstance).toString();
		// Pads to three digits: 7 becomes "007", 42 becomes "042"; from 1000 up only the last
		// three digits remain, so 1001 gives "001" and can repeat an earlier name.
		idFormatted = idFormatted.substring(idFormatted.length() - 3);
		return new StringBuffer().append(m_clusterName).append("_")
		.append(new SiteConfigParms().getLocalName())
		.append("_").append(idFormatted).toString();
	}

	private String getInstanceElementName(int currentInstance) 
	{
		return new StringBuffer().append("__").append(currentInstance).toString();
	}

	public void releaseInstance(int instanceId) throws PssInternalException 
	{
		releaseInstance(null, instanceId);
	}

	public void releaseInstance(String instanceName) throws PssInternalException 
	{
		releaseInstance(instanceName, null);
	}
	
	/**
	 * releases instance and sets value for free equal true
	 * @param instanceName
	 * @throws PssInternalException
	 */
	private void releaseInstance(String instanceName, Integer instanceId) throws PssInternalException 
	{
		lock();
		try
		{
			File instancesFile = getInstancesFile();
			
			// handle file not existing
			Element root;
			if (instancesFile.exists())
			{
				// fetch the instances
				root = new XmlBuilder(instancesFile).getRoot();
			}
			else
			{
				throwNotFoundError(instanceName, instanceId);
				// Not reached, throwNotFoundError always throws; the return only ends the branch
				// for the compiler.
				return;
			}
			
			// loops over elements and search by name or id
			Element instance = locateInstanceElement(root, instanceName, instanceId);
			if (instance == null)
			{
				throwNotFoundError(instanceName, instanceId);
				return;
			}
			
			instance.setAttribute(FREE, "true");
			
			saveInstancesFile(root, instancesFile);
		}
		finally
		{
			release();
		}
	}

	private Element locateInstanceElement(Element root, String instanceName, Integer instanceId) 
	{
		for (Element instance : XmlUtility.getChildren(root))
		{
			if (instanceName == null)
			{
				String currentId = instance.getAttributeValue(INSTANCE_ID);
				
				// only take the instances that have content
				if (currentId == null)
				{
					continue;
				}
				
				int currentIdInt = Integer.parseInt(currentId);
				// Compares an Integer with an int, so a null instanceId here would throw
				// NullPointerException; id lookups always pass a non-null id.
				if (instanceId == currentIdInt)
				{
					return instance;
				}
			}
			else
			{
				// Every child must carry a name attribute or this throws NullPointerException.
				if (instance.getAttributeValue(NAME).equals(instanceName))
				{
					return instance;
				}
			}
		}
		return null;
	}

	private void throwNotFoundError(String instanceName, Integer instanceId) throws PssInternalException 
	{
		// sometimes there only id
		String instanceDescription = "instance ";
		if (instanceName != null)
		{
			instanceDescription = new StringBuffer().append(instanceDescription).append("name ").append(instanceName).append(" ").toString();
		}
		if (instanceId != null)
		{
			instanceDescription = new StringBuffer().append(instanceDescription).append("id ").append(instanceId).append(" ").toString();
		}

		instanceDescription = new StringBuffer().append(instanceDescription).append("of cluster ").append(m_clusterName).append(" technology ").append(m_technologyCode).toString();

		throw new InfraException(null, new StringBuffer().append(instanceDescription).append(" not in use").toString());
	}

	/**
	 * updates the id because id is known only after finishing the installing
	 * 
	 * @param instanceName
	 * @param instanceId
	 * @throws PssInternalException
	 */
	public void updateInstanceId(String instanceName, int instanceId) throws PssInternalException
	{
		lock();
		try
		{
			File instancesFile = getInstancesFile();
			
			Element root;
			// fetch the instances
			if (instancesFile.exists())
			{
				root = new XmlBuilder(instancesFile).getRoot();
			}
			else
			{
				throwNotFoundError(instanceName, instanceId);
				return;
			}
			
			// loops over elements and search by name
			Element instance = locateInstanceElement(root, instanceName, null);
			if (instance == null)
			{
				throwNotFoundError(instanceName, instanceId);
				return;
			}
			
			instance.setAttribute(INSTANCE_ID, Integer.toString(instanceId));
			saveInstancesFile(root, instancesFile);
		}
		finally
		{
			release();
		}
	}
	
	/**
	 * any allocation or release can be locked at given time, others involved installation will
	 * wait 
	 * @throws PssInternalException 
	 */
	private void lock() throws PssInternalException
	{
		// The static lock serializes threads in this VM; the file lock below serializes other
		// processes. Order is in-VM first, then file.
		m_sync.lock();
		
		try
		{
			// lock file in order to disable other processes outside of the vm from updating
			String folder = getFolder();
			new File(folder).mkdirs();
			m_lockingFile = new LockingFile(new StringBuffer().append(folder).append("/locking").toString());
			m_lockingFile.lock(true);
		}
		catch (Exception e)
		{
			// The in-VM lock is given back if the file lock fails, otherwise later callers would
			// block forever.
			m_sync.release();
			
			throw new InfraException(e, "lock failed");
		}
	}
	
	/**
	 * releases the allocation
	 * @throws PssInternalException 
	 */
	private void release() throws PssInternalException
	{
		// m_lockingFile is an instance field, so each pool object must pair every lock() with one
		// release() and not be shared across threads.
		m_lockingFile.release();
		m_lockingFile = null;
		m_sync.release();
	}

	/**
	 * @param instanceName
	 * @return instanceId or null if not found
	 * @throws PssInternalException
	 */
	public Integer getInstanceIdCached(String instanceName) throws PssInternalException 
	{
		lock();
		try
		{
			File instancesFile = getInstancesFile();
			
			if (!instancesFile.exists())
			{
				return null;
			}

			// fetch the instances
			Element root = new XmlBuilder(instancesFile).getRoot();
			
			Element instance = locateInstanceElement(root, instanceName, null);
			
			if (instance == null)
			{
				return null;
			}
			
			String id = instance.getAttributeValue(INSTANCE_ID);
			if (id == null)
			{
				return null;
			}

			return Integer.parseInt(id);
		}
		finally
		{
			release();
		}
	}
}
