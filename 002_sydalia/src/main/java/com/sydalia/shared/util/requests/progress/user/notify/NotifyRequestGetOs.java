/*
 * Notification that asks for the operating system: toXml appends an empty get-os element to the
 * base NotifyRequest element and nothing else.
 */
package com.sydalia.shared.util.requests.progress.user.notify;

import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Element;

public class NotifyRequestGetOs extends NotifyRequest
{
	public static final String GET_OS = "get-os";

	@Override
	public Element toXml() throws PssInternalException
	{
		Element result = super.toXml();
		result.addContent( new Element( GET_OS ) );
		return result;
	}
}
