package com.sydalia.infra.eventviewer;

import com.sydalia.infra.db.DbServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One event of an event file: the text between its ===EVENT=== and ===ENDEVENT=== markers,
 * read as NAME=value lines, and the server it came from.
 */
public class EventItem
{
	static final String[] COLUMNS = { "SERVER_ID", "EVENT_TIME", "EVENT_TYPE", "EVENT_SOURCE", "EVENT_ID", "EVENT_TEXT" };

	private Map<String, String> m_values = new HashMap<String, String>();
	private DbServer m_server;

	public EventItem(String text, DbServer server)
	{
		m_server = server;
		// Splitting on an optional CR before the LF reads Unix and Windows line ends alike.
		for (String line : text.split("\r?\n"))
		{
			int pos = line.indexOf('=');
			// pos > 0 skips lines with no '=' and lines that start with '='. Names are trimmed and
			// upper-cased, so "event_id = 5" sets EVENT_ID to "5". A repeated name keeps its last
			// value.
			if (pos > 0)
				m_values.put(line.substring(0, pos).trim().toUpperCase(), line.substring(pos + 1).trim());
		}
	}

	/**
	 * @return the values in the order of DirectoryUpdater.listOfColumns, or null for a block that holds no event field
	 */
	public List<Object> getParamList()
	{
		if (m_values.isEmpty())
			return null;
		List<Object> params = new ArrayList<Object>();
		// SERVER_ID comes from the server, not from the text, so the loop starts at 1. A field the
		// block lacks is added as null in its place.
		params.add(String.valueOf(m_server.getId()));
		for (int i = 1; i < COLUMNS.length; i++)
			params.add(m_values.get(COLUMNS[i]));
		return params;
	}
}
