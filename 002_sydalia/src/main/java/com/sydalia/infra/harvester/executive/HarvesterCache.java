/*
 * Writes harvester configuration to a file as XML and reads it back. createCache and
 * getRegistryCache store and load any element, and the server-list methods turn each
 * ServerProperties into a "server" element of attributes and back again through them. A missing
 * file reads as null, so callers can tell no cache apart from an empty one.
 */
package com.sydalia.infra.harvester.executive;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;

import com.sydalia.shared.util.harvester.HarvestProperties;
import com.sydalia.shared.util.harvester.ServerProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * A copy on disk of the harvester's configuration as the registry last gave it, read back when the
 * registry cannot be reached.
 */
public class HarvesterCache
{
	public void createCache(Element registry, String cachePath) throws PssInternalException
	{
		try
		{
			File file = new File(cachePath);
			// The absolute path is taken so that a bare file name, whose getParentFile is null,
			// still gets a parent folder; mkdirs leaves existing folders as they are.
			file.getAbsoluteFile().getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			try
			{
				// The XML is written as UTF-8 bytes. The FileOutputStream replaces any earlier
				// cache, and the finally block closes it even when printing fails.
				out.write(new XmlPrinter(registry).toString().getBytes("UTF-8"));
			}
			finally
			{
				out.close();
			}
		}
		catch (Exception e)
		{
			// Any failure while opening, writing or closing surfaces as one InfraException that
			// names the path.
			throw new InfraException(e, "failed writing harvester cache " + cachePath);
		}
	}

	/**
	 * The cached configuration, or null when there is no cache.
	 */
	public Element getRegistryCache(String cachePath) throws PssInternalException
	{
		File file = new File(cachePath);
		if (!file.exists())
			return null;
		// The root is detached so it has no parent document and the caller can add it elsewhere.
		return (Element) new XmlBuilder(file).getRoot().detach();
	}

	/**
	 * Writes the servers' properties as the last good list, one "server" element each.
	 */
	public void createCacheFromSrvList(List<ServerProperties> servers, String cachePath) throws PssInternalException
	{
		Element root = new Element("servers");
		for (ServerProperties server : servers)
		{
			HarvestProperties properties = server.getProperties();
			root.addContent(new Element("server")
				.setAttribute("name", server.getServerName())
				.setAttribute("port", String.valueOf(server.getServerPort()))
				.setAttribute("retries", String.valueOf(server.getRetriesNum()))
				.setAttribute("source", properties.getSourcePath())
				.setAttribute("destination", properties.getDestinationPath())
				.setAttribute("data-postfix", properties.getDataPostfix())
				.setAttribute("stamp-postfix", properties.getStampPostfix())
				.setAttribute("max-files", String.valueOf(properties.getMaxFilesInFolder()))
				.setAttribute("delete-only", String.valueOf(properties.getNonUpgradedServerDeleteOnly())));
		}
		// Every value goes through String.valueOf, so the numbers and the boolean become text that
		// getCacheSrvList parses back.
		createCache(root, cachePath);
	}

	/**
	 * The servers' properties of the last good list, or null when there is no cache.
	 */
	public List<ServerProperties> getCacheSrvList(String cachePath) throws PssInternalException
	{
		Element root = getRegistryCache(cachePath);
		if (root == null)
			return null;
		List<ServerProperties> servers = new ArrayList<ServerProperties>();
		for (Iterator i = root.getChildren("server").iterator(); i.hasNext();)
		{
			Element server = (Element) i.next();
			// Integer.parseInt throws NumberFormatException on a missing or non-numeric attribute.
			// Boolean.valueOf ignores case and reads anything other than "true", including a
			// missing value, as false.
			servers.add(new ServerProperties(server.getAttributeValue("name"),
				Integer.parseInt(server.getAttributeValue("port")), Integer.parseInt(server.getAttributeValue("retries")),
				server.getAttributeValue("source"), server.getAttributeValue("destination"),
				server.getAttributeValue("data-postfix"), server.getAttributeValue("stamp-postfix"),
				Integer.parseInt(server.getAttributeValue("max-files")),
				Boolean.valueOf(server.getAttributeValue("delete-only")).booleanValue()));
		}
		return servers;
	}
}
