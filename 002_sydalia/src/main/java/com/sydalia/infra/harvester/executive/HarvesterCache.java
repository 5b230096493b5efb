package com.sydalia.infra.harvester.executive;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.File;
import java.io.FileOutputStream;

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
			file.getAbsoluteFile().getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			try
			{
				out.write(new XmlPrinter(registry).toString().getBytes("UTF-8"));
			}
			finally
			{
				out.close();
			}
		}
		catch (Exception e)
		{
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
		return (Element) new XmlBuilder(file).getRoot().detach();
	}
}
