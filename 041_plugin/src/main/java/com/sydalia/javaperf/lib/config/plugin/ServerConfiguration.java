/*
 * Keeps a map from server name to path, read from "servers/server" elements that each hold "name"
 * and "path" children, and written back in the same layout. getServerNames reloads under the
 * persistence lock and returns names from a copied list, while getServerPath reads the map as the
 * last load left it. During parsing, processXMLContext resets two scratch fields at each server
 * element and processXMLValue pairs them.
 */
package com.sydalia.javaperf.lib.config.plugin;

import com.sydalia.javaperf.lib.xml.XMLWriter;
import com.sydalia.javaperf.lib.xml.persistence.XMLFileBasedPersistentObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.xml.sax.Attributes;

public class ServerConfiguration extends XMLFileBasedPersistentObject implements com.sydalia.javaperf.lib.config.ServerConfiguration
{
	protected File configFile;
	private final Map serverList = new HashMap();
	private String serverNameTmp;
	private String pathTmp;

	public ServerConfiguration(File configFile)
	{
		this.configFile = configFile;
	}

	protected File getFile()
	{
		return configFile;
	}

	public synchronized Iterator getServerNames()
	{

		try
		{
			lock();
			load();
			if (serverList == null) return null;
			return new ArrayList(serverList.keySet()).iterator();
		}
		finally
		{
			unlock();
		}

	}

	/**
	 * Does not call load(), so a name that is unknown, or asked for before any load, gives null.
	 */
	public synchronized String getServerPath(String serverName)
	{
		return (String) serverList.get(serverName);
	}

	protected void write(XMLWriter writer)
	{
		synchronized (serverList)
		{
			writer.start("servers");
			Iterator i = serverList.keySet().iterator();
			while (i.hasNext())
			{
				String name = (String) i.next();
				String path = (String) serverList.get(name);
				writer.start("server");
				writer.start("name");
				writer.write(name);
				writer.end();
				writer.start("path");
				writer.write(path);
				writer.end();
				writer.end();
			}
			writer.end();
		}

	}

	protected void processXMLBegin()
	{
		serverList.clear();
	}


	protected void processXMLContext(String context, Attributes atts)
	{
		if ("/servers/server".equals(context))
		{
			serverNameTmp = null;
			// Starting the path at "" means a server with a name but no path element is stored
			// with an empty path, not null.
			pathTmp = "";
		}
	}


	protected void processXMLValue(String context, String value)
	{
		if ("/servers/server/name".equals(context))
		{
			serverNameTmp = value;
			if (!serverList.containsKey(serverNameTmp))
			{
				serverList.put(serverNameTmp, "");
			}
		}
		else if ("/servers/server/path".equals(context))
		{
			pathTmp = value;
		}
		// This put makes the result independent of child order. With name "a" then path "/p", the
		// name step stores a->"" and the path step stores a->"/p". With path first, nothing is
		// stored until the name arrives, and then a->"/p" is stored.
		if (serverNameTmp != null)
		{
			serverList.put(serverNameTmp, pathTmp);
		}
	}


	protected void processXMLEnd()
	{
	}
}
