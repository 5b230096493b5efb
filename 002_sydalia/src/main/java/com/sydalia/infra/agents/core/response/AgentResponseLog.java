/*
 * Parses an agent's log listing. The parent status parsing runs first, consuming the success line
 * and status line; the remaining lines are scanned for local and remote log entries, each becoming
 * a LogData that shares one ServersFiles instance. addResultXml writes the status elements and
 * then a rowset of the entries, sorted and filtered against the original request when there is
 * one.
 */
package com.sydalia.infra.agents.core.response;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.Iterator;
import java.util.LinkedList;

import org.jdom.Element;

/**
 * read log response from agent
 */
public class AgentResponseLog extends AgentResponseStatus 
{
   private static final String LOG = "LOG";
   private static final String REMOTE_LOG = "REMOTE_LOG";
	
	private LinkedList<LogData> m_logs = new LinkedList<LogData>();
	
	/**
	 * Add result to XML document
	 */
	public void addResultXml(Element response) throws PssInternalException
	{
		super.addResultXml(response);
		Element main = new Element("rowset");
		Iterator<LogData> itr = m_logs.iterator();
		while(itr.hasNext())
		{
			LogData logData = itr.next();
			Element logXml = logData.toXml();
			if(logXml != null)
				main.addContent(logXml);
		}
		if(getOriginalRequest() != null)
		{
			LinkedList<String> numeric = new LinkedList<String>();
			numeric.add("SIZE");
			XmlUtility xmlUtility = new XmlUtility();
			xmlUtility.setNumericFields(numeric);
			xmlUtility.handleSortAndFilter(main,getOriginalRequest(), true);
		}
		response.addContent(main);
	}	
	
	/**
	 * analyze response from agent
	 */
	protected void analyzeResponse(Throwable sendIvpError) throws PssInternalException
	{
		// If the agent reported failure, the parent throws here, so no log lines are read.
		super.analyzeResponse(sendIvpError);
		ServersFiles serversFiles = new ServersFiles();
		readLogs(serversFiles);
	}
	
	/**
	 * read log information
	 */
   private void readLogs(ServersFiles serversFiles) throws PssInternalException
   {
		while (true)
		{
			String line = readLine();
			// End of stream ends the listing; lines matching neither prefix, and prefixed lines
			// without a colon, are skipped.
			if (line == null)
				return;
			
			if (line.startsWith(LOG))
			{
				addLogData(serversFiles, line, null);
			}
			else if (line.startsWith(REMOTE_LOG))
			{
				int colonPosition = line.indexOf(":");
				if (colonPosition != -1)
				{
				   String server = line.substring(0, colonPosition);
				   // Example: "REMOTE_LOG srv1: LOG app: ./logs/a.log" yields server "srv1" and
				   // passes "LOG app: ./logs/a.log" on, which addLogData turns into id "app" and
				   // file "logs/a.log".
				   server = server.substring(REMOTE_LOG.length()).trim();
				   String otherDetails = line.substring(colonPosition+1).trim();
				   addLogData(serversFiles, otherDetails, server);
				}
			}
		}
   }

	/**
	 * add one remote/local log information
	 */
   private void addLogData(ServersFiles serversFiles, String line, String server) throws PssInternalException
   {
	int colonPosition = line.indexOf(":");
	if (colonPosition != -1)
	{
	   String logId = line.substring(0, colonPosition);
	   logId = logId.substring(LOG.length()).trim();
	   String logFile = line.substring(colonPosition+1).trim();
	   if(logFile.startsWith("./") || logFile.startsWith(".\\"))
	   		logFile = logFile.substring(2);
	   LogData log = new LogData(serversFiles, getAgent(),logId, logFile, server);
	   m_logs.add(log);
	}
   }
}
