package com.sydalia.pulse.pulsefocal.action;

/**
 * The column titles of a metric's table in action messages: one for each of the ten items and
 * one for the value.
 */
public class ActionsTableHeader
{
	public static final int NUM_OF_ITEMS = 10;

	/**
	 * Slots that are never set stay null; getHeader turns them into an empty string.
	 */
	private String[] m_headers = new String[NUM_OF_ITEMS];

	/** The title of the value column; empty until the settings give one. */
	public String Value = "";

	public ActionsTableHeader()
	{
	}

	/** The first NUM_OF_ITEMS titles of the list, and the value column's title. */
	public ActionsTableHeader(java.util.List<String> headers, String value)
	{
		// Titles past the tenth are dropped. A shorter list leaves the remaining slots null.
		for (int i = 0; i < NUM_OF_ITEMS && i < headers.size(); i++)
		{
			m_headers[i] = headers.get(i);
		}
		Value = value;
	}

	public void setHeader(int index, String header)
	{
		// An index outside 0 to 9 throws ArrayIndexOutOfBoundsException.
		m_headers[index] = header;
	}

	/**
	 * @return the title of the item column (from 0), or an empty string when there is none
	 */
	public String getHeader(int index)
	{
		return (m_headers[index] == null) ? "" : m_headers[index];
	}

	public String getValueHeader()
	{
		return Value;
	}
}
