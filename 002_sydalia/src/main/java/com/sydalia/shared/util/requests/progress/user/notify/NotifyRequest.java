package com.sydalia.shared.util.requests.progress.user.notify;

import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Element;

/**
 * A request to the user, sent to the GUI in the progress answer; subclasses add what they ask.
 */
public class NotifyRequest
{
	public static final String USER_ACTION = "user-action";

	public Element toXml() throws PssInternalException
	{
		// The base class asks nothing, and subclasses add their content to this element.
		return new Element(USER_ACTION);
	}
}
