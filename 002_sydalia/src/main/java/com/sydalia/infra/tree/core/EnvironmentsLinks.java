package com.sydalia.infra.tree.core;

import java.util.LinkedList;

/**
 * The environment links of an instance, the first being the one of the instance's own row.
 */
public class EnvironmentsLinks extends LinkedList<EnvironmentLink>
	{
	private static final long serialVersionUID = 1L;
	private static final String SEPARATOR = ",";

	/** The links as the tree shows them, "environment / tier", separated by commas. */
	public String getDisplayEnvironmentLinks()
		{
		StringBuffer result = new StringBuffer();
		for (EnvironmentLink link : this)
			{
			append(result, link.getDisplayName());
			}
		return result.toString();
		}

	/** The ids of the linked application tiers, separated by commas. */
	public String getApptiersIds()
		{
		StringBuffer result = new StringBuffer();
		for (EnvironmentLink link : this)
			{
			// Tier and environment ids follow the list order, so their n-th entries belong to the
			// same link.
			append(result, String.valueOf(link.getTierId()));
			}
		return result.toString();
		}

	/** The ids of the linked environments, separated by commas. */
	public String getEnvironmentsIds()
		{
		StringBuffer result = new StringBuffer();
		for (EnvironmentLink link : this)
			{
			append(result, String.valueOf(link.getEnvironmentId()));
			}
		return result.toString();
		}

	/**
	 * The separator goes before every value but the first: one link gives "a", three give "a,b,c",
	 * none gives "".
	 */
	private static void append(StringBuffer result, String value)
		{
		if (result.length() > 0)
			{
			result.append(SEPARATOR);
			}
		result.append(value);
		}
	}
