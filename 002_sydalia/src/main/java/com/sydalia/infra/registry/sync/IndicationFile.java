package com.sydalia.infra.registry.sync;

import com.sydalia.shared.util.collection.EnhancedSet;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.StringTokenizer;

/**
 * this class represents a control file which tells the scheduler whether or not it has to load the registry files to the proxies.
 */
public class IndicationFile
{

	private String m_path;

	//list of proxies whose registry has to be updated.
	private LinkedList<Integer> m_proxies = null;

	/**
	 * create an indication file from its path.
	 *
	 * @param path path to the file.
	 * @param loadfile whether or not existing file is to be loaded immediatly.
	 *
	 * @throws PssInternalException
	 */
	public IndicationFile(String path, boolean loadfile) throws PssInternalException
	{
		m_path = path;
		
		// The list starts empty so an unloaded file, or one never saved, reports no proxies.
		m_proxies = new LinkedList<Integer>();
		if(loadfile) load();
	}

	/**
	 * create an indication file from a file object.
	 *
	 * @param file file object of the indication file.
	 * @param loadfile whether or not the file is to be immediatly loaded.
	 *
	 * @throws PssInternalException
	 */
	public IndicationFile(File file, boolean loadfile) throws PssInternalException
	{
		this(file.getPath(), loadfile);
	}

	/**
	 * get all proxies that are listed & ready to be updated from the indication file.
	 *
	 * @return list of proxy ids
	 * @throws PssInternalException
	 */
	public LinkedList<Integer> getProxies() throws PssInternalException
	{
		// The live list is returned, so callers that change it change what save() writes.
		return m_proxies;
	}

	/**
	 * add a proxy to the objects' list.
	 * does not update the indication file on disk.
	 * @param i proxy id
	 */
	public void addProxy(int i)
	{
		// Duplicates are kept; adding the same proxy twice lists it twice.
		m_proxies.add(i);
	}

	/**
	 * load the up to date content of the indication file.
	 * saves the loaded data to the object.
	 * @throws PssInternalException
	 */
	private void load() throws PssInternalException
	{
		String data = new EnhancedFile(m_path).getAllData();
		// Ids may be split by any whitespace; an empty file gives an empty list.
		StringTokenizer tok = new StringTokenizer(data);
		while(tok.hasMoreElements())
		{
			String proxystring = tok.nextToken();
			// A token that is not an integer throws NumberFormatException.
			Integer proxy = new Integer(proxystring);
			m_proxies.add(proxy);
		}//while(tok.hasMoreElements())
	}//load

	/**
	 * save current list of proxies to the path.
	 * @throws PssInternalException
	 */
	public void save() throws PssInternalException
	{
		// The text built here is not written; the file gets one id per line from toNiceString,
		// e.g. proxies 3 and 7 give "3\n7".
		StringBuffer data = new StringBuffer();
		boolean first = true;
		Iterator iter = m_proxies.iterator();
		while(iter.hasNext())
		{
			if(first)
			{
				first = false;
			}//if(first)
			else
			{
				data.append("\n");
			}//else

			Integer proxy = (Integer)iter.next();

			data.append(proxy);
		}//while(iter.hasNext())

		new EnhancedFile(m_path).createWithData(EnhancedSet.toNiceString("\n",m_proxies));

	}//save
}//IndicationFile
