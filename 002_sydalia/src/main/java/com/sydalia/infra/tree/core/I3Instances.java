package com.sydalia.infra.tree.core;

import com.sydalia.infra.parameters.list.ObjectWithParametersList;
import com.sydalia.shared.util.exception.PssInternalException;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.jdom.Element;

/**
 * A list of tree instances, printed and filtered by their parameters.
 */
public class I3Instances extends ObjectWithParametersList<I3Instance>
	{
	private static final long serialVersionUID = 1L;

	/** The parameters that hold comma separated lists. */
	static final List<String> COMPLEX_ITEMS = Arrays.asList(I3Instance.APPTIERS_IDS, I3Instance.ENVIRONMENTS_IDS);

	/**
	 * Prints the instances that the request's filters keep, sorted and paged as it asks.
	 */
	public void print(Element request, PrintStream out) throws PssInternalException
		{
		handleListOrFilterRequest(request, out, null, null, COMPLEX_ITEMS, null);
		}

	/**
	 * Keeps only the instances whose parameter has the value; for a list parameter, whose list
	 * holds it.
	 */
	public void filterByField(String fieldName, Object value) throws PssInternalException
		{
		// Compared as text, so an Integer 5 matches "5".
		String wanted = String.valueOf(value);
		for (Iterator<I3Instance> iterator = iterator(); iterator.hasNext();)
			{
			String current = iterator.next().getParameters(null).getParameterValue(fieldName, false);
			if (!matches(fieldName, current, wanted))
				{
				iterator.remove();
				}
			}
		}

	private static boolean matches(String fieldName, String current, String wanted)
		{
		// An instance without the parameter never matches and is removed.
		if (current == null)
			{
			return false;
			}
		if (!COMPLEX_ITEMS.contains(fieldName))
			{
			return current.equals(wanted);
			}
		StringTokenizer tokens = new StringTokenizer(current, ",");
		while (tokens.hasMoreTokens())
			{
			// Whole trimmed entries only: "12, 5" holds "5" but not "1".
			if (tokens.nextToken().trim().equals(wanted))
				{
				return true;
				}
			}
		return false;
		}

	/**
	 * The instance of that id, or null.
	 */
	public I3Instance getInstanceById(int instanceId)
		{
		// Returns the first instance with that id in list order.
		for (I3Instance instance : this)
			{
			if (instance.getId() == instanceId)
				{
				return instance;
				}
			}
		return null;
		}
	}
