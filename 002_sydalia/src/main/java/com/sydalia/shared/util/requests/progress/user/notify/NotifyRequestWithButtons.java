/*
 * Base for notifications that offer buttons: toXml appends the allowed-buttons XML to the base
 * element, and subclasses call super.toXml first, so the buttons come before their own content.
 */
package com.sydalia.shared.util.requests.progress.user.notify;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiButtons;

import org.jdom.Element;

public class NotifyRequestWithButtons extends NotifyRequest
{
	/**
	 * Must be non-null when toXml runs.
	 */
	private UiButtons m_allowedButtons;

	public NotifyRequestWithButtons( UiButtons allowedButtons )
	{
		m_allowedButtons = allowedButtons;
	}

	@Override
	public Element toXml() throws PssInternalException
	{
		Element result = super.toXml();
		result.addContent( m_allowedButtons.toXml() );
		return result;
	}
}
