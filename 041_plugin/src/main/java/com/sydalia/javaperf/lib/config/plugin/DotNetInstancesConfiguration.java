/*
 * Keeps a name-to-id map of instances that is read from an XML file and written back as an
 * "instances" element, with one "instance" child per entry carrying the id and name as attributes.
 * Readers take the persistence lock and reload the file, then hand back iterators over a snapshot.
 * The parse callbacks clear the map at the start of a load and refill it from each instance
 * element.
 */
package com.sydalia.javaperf.lib.config.plugin;

import com.sydalia.javaperf.lib.xml.XMLWriter;
import com.sydalia.javaperf.lib.xml.persistence.XMLFileBasedPersistentObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.xml.sax.Attributes;

public class DotNetInstancesConfiguration extends XMLFileBasedPersistentObject implements com.sydalia.javaperf.lib.config.DotNetInstancesConfiguration
{
	protected File configFile;
	// instance name -> instance id
	private final Map instancesList = new HashMap();

	public DotNetInstancesConfiguration(File configFile)
	{
		this.configFile = configFile;
	}

	protected File getFile()
	{
		return configFile;
	}

	/**
	 * Reloads the file under the persistence lock before iterating. The iterator is over a copy
	 * of the map, so a later reload does not change it.
	 */
	public synchronized Iterator getInstancesIds()
	{

		try
		{
			lock();
			load();
			if (instancesList == null) return null;
			return new HashMap(instancesList).values().iterator();
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Works the same way as the id getter. The key set comes from a copied map, so removing
	 * through this iterator leaves the stored names unchanged.
	 */
	public synchronized Iterator getInstancesNames()
	{

		try
		{
			lock();
			load();
			if (instancesList == null) return null;
			return new HashMap(instancesList).keySet().iterator();
		}
		finally
		{
			unlock();
		}

	}

	protected void write(XMLWriter writer)
	{
		synchronized (instancesList)
		{
			writer.start("instances");
			Iterator i = instancesList.keySet().iterator();
			while (i.hasNext())
			{
				String name = (String) i.next();
				String id = (String) instancesList.get(name);
				writer.start("instance");
				writer.setAttribute("id", id);
				writer.setAttribute("name", name);

				writer.end();
			}
			writer.end();
		}

	}

	protected void processXMLBegin()
	{
		instancesList.clear();
	}


	protected void processXMLContext(String context, Attributes atts)
	{
		if ("/instances/instance".equals(context))
		{
			// Attributes are read with an empty namespace URI. A missing attribute gives null and
			// is stored as such. When a name repeats, the id from the last element parsed wins.
			String name = atts.getValue("", "name");
			String id = atts.getValue("", "id");
			instancesList.put(name, id);
		}
	}


	protected void processXMLValue(String context, String value)
	{


	}


	protected void processXMLEnd()
	{
	}
}
