/*
 * Notification that asks for free space: toXml appends an empty free-space-mb element to the base
 * NotifyRequest element and adds nothing else.
 */
package com.sydalia.shared.util.requests.progress.user.notify;

import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Element;

public class NotifyRequestFreeSpace extends NotifyRequest
{
	public static final String FREE_SPACE = "free-space-mb";

	@Override
	public Element toXml() throws PssInternalException
	{
		Element result = super.toXml();
		result.addContent( new Element( FREE_SPACE ) );
		return result;
	}
}
