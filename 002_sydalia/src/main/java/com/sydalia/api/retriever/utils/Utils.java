package com.sydalia.api.retriever.utils;

import com.sydalia.api.retriever.query.InfoObject;
import com.sydalia.shared.ddml.tables.StatisticsTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Helpers of the retriever's translation and formatting.
 */
public class Utils
{
	/**
	 * @return the text with each apostrophe doubled, for a string literal of SQL
	 */
	public static String strForDB(String str)
	{
		// Example: O'Brien becomes O''Brien, so the quote no longer ends the SQL literal.
		return str.replace("'", "''");
	}

	/**
	 * Completes a date given as yyyy-MM-dd, yyyy-MM-dd HH:mm or yyyy-MM-dd HH:mm:ss to
	 * yyyy-MM-dd HH:mm:ss; any other text is returned trimmed.
	 */
	public static String adjustDateValue(String dateStr)
	{
		String date = dateStr.trim();
		// Only the length is checked, not the format: 10 characters counts as a bare date and 16
		// as one with hours and minutes.
		if (date.length() == 10)
		{
			return date + " 00:00:00";
		}
		if (date.length() == 16)
		{
			return date + ":00";
		}
		return date;
	}

	/**
	 * @return the date as a timestamp literal of the database: {ts 'date'}
	 */
	public static String dateToPres(String dateStr)
	{
		return "{ts '" + dateStr + "'}";
	}

	/**
	 * @return the name of a summary level number (0 S, 1 T5, 2 T, 3 H, 4 G, 5 D, 6 W, 7 M), or
	 *         null for another number
	 */
	public static String summeryLevelNumToString(int summaryLevel)
	{
		// Guards the array bounds, so negative or too-large levels give null instead of an
		// exception.
		if (summaryLevel < 0 || summaryLevel >= StatisticsTable.SUMMARY_LITERALS.length)
		{
			return null;
		}
		return StatisticsTable.SUMMARY_LITERALS[summaryLevel];
	}

	/**
	 * @return the number of a summary level name (case ignored), 0 for none or an unknown one
	 */
	public static int summeryLevelStringToNum(String summaryLevel)
	{
		for (int i = 0; i < StatisticsTable.SUMMARY_LITERALS.length; i++)
		{
			if (StatisticsTable.SUMMARY_LITERALS[i].equalsIgnoreCase(summaryLevel))
			{
				return i;
			}
		}
		// A null name matches no literal and also ends here with 0.
		return 0;
	}

	/**
	 * @return the text with each %name% of a parameter replaced by the parameter's value
	 */
	public static String translateLogicalNames(String str, HashMap<String, String> params)
	{
		String result = str;
		for (Iterator<Map.Entry<String, String>> iter = params.entrySet().iterator(); iter.hasNext();)
		{
			Map.Entry<String, String> param = iter.next();
			// A parameter whose value is null leaves its %name% in the text unchanged.
			if (param.getValue() != null)
			{
				// Replacements run in the HashMap's order, so a value that itself holds %other%
				// may or may not be replaced.
				result = result.replace("%" + param.getKey() + "%", param.getValue());
			}
		}
		return result;
	}

	/**
	 * Adds to the target list a copy of each entry of the source list: info objects and string
	 * arrays are copied, other entries are shared.
	 */
	public static void createCopyArrayList(ArrayList<Object> source, ArrayList<Object> target)
	{
		for (Object entry : source)
		{
			if (entry instanceof InfoObject)
			{
				target.add(((InfoObject) entry).createCopy());
			}
			else if (entry instanceof String[])
			{
				// The clone is shallow: the array is new, but its strings are shared.
				target.add(((String[]) entry).clone());
			}
			else
			{
				target.add(entry);
			}
		}
	}
}
