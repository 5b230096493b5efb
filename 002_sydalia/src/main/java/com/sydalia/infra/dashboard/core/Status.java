package com.sydalia.infra.dashboard.core;

import com.sydalia.shared.util.collection.Code;

/**
 * The status of a dashboard item, from OK up to HIGH; DOWNTIME and IGNORE for items that are not
 * watched. Each status is one instance, so statuses are compared by identity.
 */
public class Status extends Code
{
	/**
	 * The constructor is private, so these six are the only instances, which is what makes
	 * comparing by identity hold.
	 */
	public static final Status OK = new Status("OK");
	public static final Status LOW = new Status("LOW");
	public static final Status MEDIUM = new Status("MEDIUM");
	public static final Status HIGH = new Status("HIGH");
	public static final Status DOWNTIME = new Status("DOWNTIME");
	public static final Status IGNORE = new Status("IGNORE");

	private Status(String code)
	{
		super(code);
	}

	/**
	 * The icon the GUI shows for this status, named after the status.
	 */
	public String getIconId()
	{
		// For example HIGH gives status_high.
		return "status_" + getCode().toLowerCase();
	}
}
