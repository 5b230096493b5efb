package com.sydalia.shared.util.requests.progress.user.notify;

import com.sydalia.shared.util.collection.Code;

/**
 * The icon that the GUI shows beside a message that asks the user for an answer.
 */
public class NotifyRequestIcon extends Code
{
	public static final NotifyRequestIcon ERROR = new NotifyRequestIcon("error");
	public static final NotifyRequestIcon WARNING = new NotifyRequestIcon("warning");
	public static final NotifyRequestIcon QUESTION = new NotifyRequestIcon("question");
	public static final NotifyRequestIcon INFORMATION = new NotifyRequestIcon("information");

	/**
	 * The constructor is private, so ERROR, WARNING, QUESTION and INFORMATION are the only icons
	 * there can be.
	 */
	private NotifyRequestIcon(String code)
	{
		super(code);
	}

	protected String getResourceTextPrefix()
	{
		return "IN_NOTIFY_ICON_";
	}
}
