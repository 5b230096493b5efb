package com.sydalia.fs.shared;

import java.util.HashMap;

/**
 * The summary values that the last run of a report stored (PS_FSSV_SUMMARY_VALUES), by key.
 */
public class SummaryValues
{
	private HashMap<String, Double> m_values;

	public SummaryValues(HashMap<String, Double> values)
	{
		// The map is held as given, not copied, so later changes to it show here.
		m_values = values;
	}

	/** The value stored under the key, or null. */
	public Double getValue(String key)
	{
		return m_values.get(key);
	}
}
