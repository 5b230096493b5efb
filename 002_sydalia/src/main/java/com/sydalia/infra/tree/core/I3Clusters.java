package com.sydalia.infra.tree.core;

import com.sydalia.infra.parameters.list.ObjectWithParametersList;
import com.sydalia.shared.util.exception.PssInternalException;

import java.io.PrintStream;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.jdom.Element;

/**
 * A list of tree clusters, printed and filtered by their parameters like I3Instances.
 */
public class I3Clusters extends ObjectWithParametersList<I3Cluster>
	{
	private static final long serialVersionUID = 1L;

	/**
	 * Prints the clusters that the request's filters keep, sorted and paged as it asks.
	 */
	public void print(Element request, PrintStream out) throws PssInternalException
		{
		// Uses the list columns of I3Instances, so apptier and environment ids are filtered as
		// lists.
		handleListOrFilterRequest(request, out, null, null, I3Instances.COMPLEX_ITEMS, null);
		}

	/**
	 * Keeps only the clusters whose parameter has the value; for a list parameter, whose list
	 * holds it.
	 */
	public void filterByField(String fieldName, Object value) throws PssInternalException
		{
		String wanted = String.valueOf(value);
		for (Iterator<I3Cluster> iterator = iterator(); iterator.hasNext();)
			{
			String current = iterator.next().getParameters(null).getParameterValue(fieldName, false);
			// A cluster without the parameter is always removed; list parameters match a whole
			// entry, so "1" does not match "12".
			if (current == null || !(I3Instances.COMPLEX_ITEMS.contains(fieldName) ? contains(current, wanted) : current.equals(wanted)))
				{
				iterator.remove();
				}
			}
		}

	private static boolean contains(String list, String wanted)
		{
		StringTokenizer tokens = new StringTokenizer(list, ",");
		while (tokens.hasMoreTokens())
			{
			// Entries are trimmed, so "3, 5" holds "5".
			if (tokens.nextToken().trim().equals(wanted))
				{
				return true;
				}
			}
		return false;
		}

	/**
	 * Keeps only the clusters that hold at least one of the given instances.
	 */
	public void filterByInstances(I3Instances instances)
		{
		for (Iterator<I3Cluster> iterator = iterator(); iterator.hasNext();)
			{
			boolean found = false;
			for (I3Instance instance : iterator.next().getInstances())
				{
				// Stops at the first member found; each lookup scans the given instances in order.
				if (instances.getInstanceById(instance.getId()) != null)
					{
					found = true;
					break;
					}
				}
			if (!found)
				{
				iterator.remove();
				}
			}
		}
	}
