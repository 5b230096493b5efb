/*
 * Measures and applies the clock offset of one server against this process. getServerDiffOnce is
 * called once per round. Each successful call asks the server's "in-gmt-get" service for its GMT
 * time and keeps the smallest local-minus-remote difference seen so far. updateResults then stores
 * the kept offset with the UpdateServerTimeSync query and sends it to the server through
 * "in-gmt-set". It returns a "name diff~" fragment for the summary log.
 */
package com.sydalia.infra.time.core;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.time.CommonTimeLogger;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.xml.XmlAnswer;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.io.InputStream;

import org.jdom.Element;

public class ServerTimeDetails
{
	private DbServer m_mainServer;
	private DbServer m_server;
	private String m_serverName;
	private long m_diff;
	private boolean m_done;

	public ServerTimeDetails(DbServer server, DbServer mainServer) throws PssInternalException
	{
		m_server = server;
		m_mainServer = mainServer;
		m_done = false;
		m_serverName = m_server.getName();
	}
	
	public long getServerDiffOnce()
	{
		CommonTimeLogger.logFine("starting server:" + "(" + m_serverName + ")");
		try
		{
			// The main server is never queried but is still marked done, so its offset stays 0,
			// and 0 is what gets stored and sent.
			if (!m_mainServer.equals(m_server))
			{
				getServerDiffOnceSafe();
			}
			m_done = true;
		}
		catch (Exception error)
		{
			CommonTimeLogger.logWarning(1001002, "cannot get server offset", error,
				new Object[] { m_serverName });
		}
		
		return m_diff;
	}

	private synchronized void getServerDiffOnceSafe() throws PssInternalException
	{
		String dummy = "<root><get-gmt/></root>";
		ClientData data = new ClientData(new EnhancedString(dummy).getInputStream());
	
		ClientRequestor requestor = new ClientRequestor(
			"in-gmt-get", "/server_id/" + m_server.getId());
		data = requestor.sendAndReceive(data);
		InputStream in = data.getReturnedInputStream();

		// Local time is read only after the reply arrives, so transit delay makes diff larger.
		long i3Gmt = System.currentTimeMillis();
		Element result = new XmlBuilder(in).getRoot();
	
		long localGMT = new Long(result.getChild("gmt-time").getText()).longValue();
	
		CommonTimeLogger.logFine("server (" + m_server.getName() + ") local time is (" + localGMT +
			"), i3time is (" + i3Gmt + ")");

		long diff = i3Gmt - localGMT;
		findBestDiff(diff,localGMT);
	}
	
	private void findBestDiff(long diff, long localGMT)
	{
		// Before the first success any value is taken; after that, only a value no larger than the
		// kept one replaces it. For example, samples of 120, 80 and 95 leave 80, the round least
		// inflated by delay.
		if (m_done && (m_diff < diff))
		{
			// do nothing
		}
		else
		{
			m_diff = diff;
		}
	}
	
	public String updateResults() throws PssInternalException
	{
		// A server that never succeeded returns empty text and nothing is written for it.
		if (!m_done)
		{
			return "";
		}
		
		// A database failure propagates; a failed push to the server is only logged.
		updateDiffInDb();
		
		try
		{
			updateDiffInServer();
		}
		catch (Exception error)
		{
			String errmsg = "failed syncronizing server offset";
			CommonTimeLogger.logWarning(1001002, errmsg, error, new Object[] {m_server.getName()});
		}
	
		return m_server.getName() + " " + m_diff + "~";
	}
	
	private void updateDiffInServer() throws PssInternalException
	{
		String input = Long.toString(m_diff);
		ClientData data = new ClientData(new EnhancedString(input).getInputStream());
	
		ClientRequestor requestor = new ClientRequestor(
			"in-gmt-set", "/server_id/" + m_server.getId());
		data = requestor.sendAndReceive(data);
		InputStream in = data.getReturnedInputStream();
	
		Element result = new XmlBuilder(in).getRoot();
		XmlAnswer.checkNoErrorAllLevels(result);
	}
	
	private void updateDiffInDb() throws PssInternalException
	{
		Parameters hash = new Parameters();
	
		hash.setParameter("id", m_server.getId());
		hash.setParameter("diff", m_diff);
	
		I3DbQuery.runAndCheck("UpdateServerTimeSync",
			"in_common_time.xml", hash);
	}
}
