/*
 * Holds one instance's translated id, its latest data time and the set of SSL servers that report
 * it, read from an "instance" XML element. One constructor ties it to a single reporting server;
 * the other resolves "server" child ids against a full server list. update merges it into a map
 * keyed by id: the stored entry keeps the larger time and gains any new servers. toXml writes id,
 * time and one "server" child per server.
 */
package com.sydalia.infra.thin.core.server.available;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.HashMap;

import org.jdom.Element;

public class ThinAvailableInstance
{	
	
	public static final String INSTANCE = "instance";
	
	private static final String ID = "id";
	private static final String SERVER = "server";
	private static final String TIME = "time";
	
	private int m_translatedId;
	private long m_lastDataTime;
	private DbServers m_sslServers;
	
	public ThinAvailableInstance(Element xml, DbServer server) throws PssInternalException
	{
		init(xml);
		m_sslServers.add(server);
	}

	/**
	 * A server id for which getById returns null is skipped, so an instance read back from XML can
	 * hold fewer servers than were written.
	 */
	public ThinAvailableInstance(Element xml, DbServers allServers) throws PssInternalException
	{
		init(xml);
		for (Element data:XmlUtility.getChildren(xml, SERVER))
		{
			int id = Integer.parseInt(data.getText());
			DbServer server = allServers.getById(id, false);
			if (server == null)
			{
				continue;
			}
			m_sslServers.add(server);
		}
	}

	private void init(Element xml) throws PssInternalException
	{
		// Both values are mandatory, and the server set is created here, so init must run before
		// either constructor adds servers.
		m_translatedId = XmlUtility.getChildTextMandatoryAsInt(xml, ID);
		m_lastDataTime = XmlUtility.getChildTextMandatoryAsLong(xml, TIME);
		
		m_sslServers = new DbServers();
	}
	
	public long getLastDataTime()
	{
		return m_lastDataTime;
	}

	public boolean isSslAvailable() throws PssInternalException
	{
		if (m_sslServers.size() == 0)
		{
			return false;
		}
		
		return true;
	}

	/**
	 * If no entry exists, this object itself is stored and later merges change it. Example: stored
	 * time 100 with {A}, this has 150 with {B}, so the stored entry becomes 150 with {A, B}.
	 */
	public void update(HashMap<Integer, ThinAvailableInstance> result)
	{
		ThinAvailableInstance existing = result.get(m_translatedId);
		if (existing == null)
		{
			result.put(m_translatedId, this);
			return;
		}
		
		existing.m_lastDataTime = Math.max(m_lastDataTime, existing.m_lastDataTime);
		existing.m_sslServers.addIfNotExist(m_sslServers);
	}

	public void setServerDown(DbServer server) throws PssInternalException
	{
		m_sslServers.remove(server);
	}

	/**
	 * Returns true only when this removal left the instance with no servers.
	 */
	public boolean removeServerBeforeUpdate(DbServer server)
	{
		m_sslServers.remove(server);
		if (m_sslServers.size() == 0)
		{
			return true;
		}
		
		return false;
	}

	/**
	 * With dbServers null, only id and time are written, which is the form the server side uses.
	 */
	public static Element toXml(Integer id, Long time, DbServers dbServers)
	{
		Element result = new Element(INSTANCE);

		result.addContent(new Element(ID).setText(id.toString()));
		result.addContent(new Element(TIME).setText(time.toString()));

		if (dbServers != null)
		{	
			for(DbServer server : dbServers)
			{
				result.addContent(new Element(SERVER).setText(Integer.toString(server.getId())));
			}
		}
		
		
		return result ;
	}

	public Element toXml()
	{
		return toXml(m_translatedId, m_lastDataTime, m_sslServers);
	}
}
