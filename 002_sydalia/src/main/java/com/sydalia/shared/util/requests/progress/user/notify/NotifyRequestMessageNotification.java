/*
 * Notification that carries a message and an icon on top of the allowed buttons. Because toXml
 * builds on the NotifyRequestWithButtons element, the output holds the buttons first, then the
 * message, then an icon element whose text is the icon's code.
 */
package com.sydalia.shared.util.requests.progress.user.notify;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiButtons;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.ui.UiMessageXml;

import org.jdom.Element;

public class NotifyRequestMessageNotification extends NotifyRequestWithButtons
{
	public static final String ICON = "icon";
	private UiMessage m_message;
	private NotifyRequestIcon m_icon;

	/**
	 * Uses NotifyRequestIcon.ERROR when no icon is given.
	 */
	public NotifyRequestMessageNotification( UiButtons allowedButtons, UiMessage message )
	{
		this( allowedButtons, message, NotifyRequestIcon.ERROR );
	}

	public NotifyRequestMessageNotification( UiButtons allowedButtons, UiMessage message, NotifyRequestIcon icon )
	{
		super( allowedButtons );
		m_message = message;
		m_icon = icon;
	}

	@Override
	public Element toXml() throws PssInternalException
	{
		Element result = super.toXml();
		// The message is always written under the name "error", whatever the icon, so readers must
		// look it up by that name.
		result.addContent( UiMessageXml.toXml( m_message, "error" ) );
		result.addContent( new Element( ICON ).setText( m_icon.getCode() ) );
		return result;
	}
}
