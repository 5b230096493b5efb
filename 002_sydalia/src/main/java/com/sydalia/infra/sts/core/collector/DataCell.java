package com.sydalia.infra.sts.core.collector;

/**
 * The data of one unit in a queue, with the number of times it was sent.
 */
public class DataCell
{
	private byte[] m_data;
	/**
	 * Starts at 0; only callers change it through setSentCount.
	 */
	private int m_sentCount;

	public DataCell(byte[] data)
	{
		m_data = data;
	}

	public byte[] getData()
	{
		return m_data;
	}

	public int getSentCount()
	{
		return m_sentCount;
	}

	public void setSentCount(int sentCount)
	{
		m_sentCount = sentCount;
	}
}
